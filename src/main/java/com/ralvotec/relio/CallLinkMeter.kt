package com.ralvotec.relio

import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * A meter of the call's two media streams, up and down.
 *
 * Counts are kept per second since the meter started, for the last [keepSeconds] seconds,
 * next to the gaps between up frames and running totals for the whole call.
 */
class CallLinkMeter(private val startNs: Long, private val keepSeconds: Int = KEEP_SECONDS) {

    /** One second of the call.
     * Mutable because every frame updates the current one. */
    private class Row(val second: Long) {
        var upFrames: Int = 0
        var upMissing: Int = 0
        var upDropped: Int = 0
        var downIn: Int = 0
        var downSent: Int = 0
    }

    /**
     * Seconds are ascending with no holes, at most keepSeconds of them; row() finds a second by
     * its distance from the last.
     */
    private val rows = ArrayDeque<Row>()

    /** Up-stream gaps.
     * Each one has (at-ms, gap-ms) where "at-ms" is the previous arrival in milliseconds since start.*/
    private val gaps = ArrayDeque<LongArray>()

    var upFrames = 0L
        private set
    var upMissing = 0L
        private set
    var upDropped = 0L
        private set
    var downIn = 0L
        private set
    var downSent = 0L
        private set
    var upGaps = 0
        private set
    var upWorstGapMs = 0L
        private set
    var upRestarts = 0
        private set

    /**
     * 0 means no previous up arrival, so the next arrival records no gap.
     */
    private var lastUpNs = 0L

    /** The second [nowNs] falls in, created if it has to, trimmed as old ones retire. */
    private fun row(nowNs: Long): Row {
        // Times before startNs count as second 0. Example: 2.5 s after start gives second 2.
        val second = maxOf(0L, (nowNs - startNs) / 1_000_000_000L)
        val last = rows.lastOrNull()
        if (last != null && second <= last.second) {
            // The current or an earlier second: its own row, or the oldest kept one if it has retired.
            val i = rows.size - 1 - (last.second - second).toInt()
            return if (i >= 0) rows[i] else rows.first()
        }
        val from = when {
            last == null -> second
            // A pause of exactly keepSeconds is still filled with empty rows; the trim below then
            // drops the older ones.
            second - last.second > keepSeconds -> {
                // A long pause:
                // we do not fill out the gap with empty seconds but start over.
                rows.clear()
                second
            }
            else -> last.second + 1
        }
        for (s in from..second) {
            rows.addLast(Row(s))
            // keepSeconds must be at least 1: with 0 each new row is removed at once and
            // rows.last() throws.
            if (rows.size > keepSeconds) rows.removeFirst()
        }
        return rows.last()
    }

    /** One up frame has arrived.
     * [missing]: how many frames were lost before it (see [missing]). */
    @Synchronized
    fun upFrame(nowNs: Long, missing: Int) {
        val r = row(nowNs)
        r.upFrames++
        upFrames++
        if (missing > 0) {
            r.upMissing += missing
            upMissing += missing
        }
        // Both received and dropped up frames call this, so a gap is time with neither.
        arrival(nowNs)
    }

    /** One up frame was dropped. */
    @Synchronized
    fun upDropped(nowNs: Long) {
        val r = row(nowNs)
        r.upDropped++
        upDropped++
        arrival(nowNs)
    }

    /** Up frames were paused.
     * We forget the last arrival so the silence is not read as a stall. */
    @Synchronized
    fun upPaused() {
        lastUpNs = 0L
    }

    @Synchronized
    fun upRestart() {
        upRestarts++
    }

    /** Registers one up frame's arrival.
     * After a stall beyond [GAP_MS] this gap is saved. */
    private fun arrival(nowNs: Long) {
        val prev = lastUpNs
        if (prev > 0) {
            // The division truncates to whole ms, so only a gap of 46 ms or more is saved.
            val ms = (nowNs - prev) / 1_000_000L
            if (ms > GAP_MS) {
                upGaps++
                if (ms > upWorstGapMs) upWorstGapMs = ms
                // Example: arrivals 3000 ms and 3120 ms after start are stored as [3000, 120].
                gaps.addLast(longArrayOf((prev - startNs) / 1_000_000L, ms))
                // Only the newest MAX_GAPS are kept; upGaps and upWorstGapMs still cover every
                // gap.
                while (gaps.size > MAX_GAPS) gaps.removeFirst()
            }
        }
        lastUpNs = nowNs
    }

    /** One down frame came in; [sent] is added to the sent count when positive. */
    @Synchronized
    fun down(nowNs: Long, sent: Int) {
        val r = row(nowNs)
        r.downIn++
        downIn++
        if (sent > 0) {
            r.downSent += sent
            downSent += sent
        }
    }

    @Synchronized
    fun totals(): JSONObject = JSONObject()
        .put("upFrames", upFrames)
        .put("upMissing", upMissing)
        .put("upDropped", upDropped)
        .put("upRestarts", upRestarts)
        .put("upGaps", upGaps)
        .put("upWorstGapMs", upWorstGapMs)
        .put("downIn", downIn)
        .put("downSent", downSent)

    /** The whole meter as JSON:
     * columns, rows as [second, up_frames, up_missing, up_dropped, down_in, down_sent], gaps [[at_ms, gap_ms]] and the totals. */
    @Synchronized
    fun json(): JSONObject {
        val out = JSONObject()
            .put("columns", JSONArray(listOf("s", "upFrames", "upMissing", "upDropped", "downIn", "downSent")))
        val arr = JSONArray()
        for (r in rows) {
            arr.put(JSONArray(listOf(r.second, r.upFrames, r.upMissing, r.upDropped, r.downIn, r.downSent)))
        }
        out.put("seconds", arr)
        val g = JSONArray()
        for (e in gaps) g.put(JSONArray(listOf(e[0], e[1])))
        out.put("gaps", g)
        out.put("totals", totals())
        return out
    }

    /**
     * For missing(): 10 then 13 is a step of 3, so 2 were lost; a repeat, a step back or a step
     * over 0x8000 adds none.
     */
    companion object {
        /** How many seconds (one bucket each) we keep. */
        const val KEEP_SECONDS = 600

        /** We save the gaps between up frames from this long. */
        const val GAP_MS = 45L

        /** How many stalls we save. */
        const val MAX_GAPS = 60

        /** How many frames were lost for a step of [gap] between two received sequence numbers:
         * a step of 2 to 32768 means gap - 1 missing, any other step counts none. */
        fun missing(gap: Int): Int =
            if (gap in 2..0x8000) gap - 1 else 0
    }
}
