/*
 * Receives microphone feature frames streamed from a remote device over a MicLink and stores them
 * per segment, keyed by frame index. It serves them back on the local timeline through a
 * RemoteClock mapping. open must succeed before onFrames accepts anything. onFrames records holes
 * and, at most once per ACK_MS, sends an ACK listing recent holes. onState and linkDown switch
 * between open and stopped, and each stop is logged as a time interval. track, gapPct, recent and
 * levels all read frames through within.
 */
package com.ralvotec.relio.callsound

import java.util.TreeMap

import org.json.JSONArray
import org.json.JSONObject

internal class RemoteRoomCapture(
    @Volatile var link: MicLink,
    val id: String,
    private val clock: RemoteClock,
    private val now: () -> Long,
) : RoomCapture {
    override val listener get() = Listener.IPHONE_MIC
    override val source get() = SOURCE
    @Volatile override var state: String? = null
        private set
    @Volatile override var why: String? = null
        private set
    @Volatile var rate: Int = 0
        private set

    /**
     * One stored frame: its remote timestamp, whether it was estimated, and its decoded values.
     */
    private class F(val t: Long, val est: Boolean, val v: DoubleArray)
    /**
     * top is the highest index seen, or -1 while empty; missing maps each unseen index below top
     * to the local time it was first noticed missing.
     */
    private class Seg(val n: Int) {
        val frames = TreeMap<Long, F>()
        var top = -1L
        val missing = TreeMap<Long, Long>()
    }
    private val segs = TreeMap<Int, Seg>()
    /**
     * Each entry is [stoppedAt, resumedAt] in local time; an unfinished stop keeps Long.MAX_VALUE
     * as its end until resumed fills it in.
     */
    private val stops = ArrayList<LongArray>()
    /**
     * Half of Long.MIN_VALUE keeps now minus these values from overflowing while far exceeding
     * every threshold, so the first batch is acked and levelDb and listen treat the feed as stale
     * until a frame arrives.
     */
    private var ackAt = Long.MIN_VALUE / 2
    private var arrivedAt = Long.MIN_VALUE / 2

    fun open(u: DoubleArray, d: DoubleArray, capMs: Long): String? {
        state = null; why = null
        val r = link.request(MicLink.Type.MIC, JSONObject()
            .put("op", "open").put("id", id)
            .put("alphabets", JSONObject().put("u", JSONArray(u.toList())).put("d", JSONArray(d.toList())))
            .put("hop", 20L)
            .put("win", 40)
            .put("batch", BATCH).put("capMs", capMs),
            OPEN_WAIT_MS)
        // A missing reply means LINK, and an ok reply means no refusal; any other reason outside
        // REFUSALS, or an empty one, becomes "engine", so "foo" maps to "engine".
        val refusal = when {
            r == null -> LINK
            r.optBoolean("ok") -> null
            else -> r.optString("why").ifEmpty { "engine" }.let { if (it in REFUSALS) it else "engine" }
        }
        if (refusal != null) { state = "refused"; why = refusal; return refusal }
        // rate falls back to 0 when the reply has no "rate".
        rate = r!!.optInt("rate")
        if (state == null) state = "open"
        return refusal
    }

    fun close() {
        // Only a capture that actually opened sends close, on a daemon thread so the caller never
        // waits up to CLOSE_WAIT_MS; any failure is swallowed by runCatching.
        if (state == null || state == "refused" || state == "closed") return
        state = "closed"
        Thread({ runCatching { link.request(MicLink.Type.MIC, JSONObject().put("op", "close").put("id", id), CLOSE_WAIT_MS) } }, "relio-mic-close").apply { isDaemon = true }.start()
    }

    fun onFrames(b: JSONObject): Boolean {
        val keys = b.keys().asSequence().toSet()
        // Unknown keys reject the batch, and every key except est is required.
        if (!keys.all { it in FRAME_KEYS } || (FRAME_KEYS - "est").any { it !in keys }) return false
        // A capture stopped only by a link drop still accepts frames, and they resume it.
        val relink = state == "stopped" && why == LINK
        if (b.opt("id") != id || (state != "open" && !relink)) return false
        val seg = (b.opt("seg") as? Number)?.toInt() ?: return false
        val k = (b.opt("k") as? Number)?.toLong() ?: return false
        val t = (b.opt("t") as? Number)?.toLong() ?: return false
        val n = (b.opt("n") as? Number)?.toInt() ?: return false
        val est = if (b.has("est")) (b.opt("est") as? Boolean) ?: return false else false
        // seg may range from 0 to MAX_SEGS inclusive, and k + n may not exceed MAX_FRAMES.
        if (seg !in 0..MAX_SEGS || k < 0 || t < 0 || k + n > MAX_FRAMES) return false
        val vs = MicFrames.decode(b.opt("q") as? String ?: return false, n) ?: return false
        if (relink) resumed()  // frames arriving after a link drop mean the link is back
        val now = now()
        val reply = synchronized(this) {
            val s = segs.getOrPut(seg) { Seg(seg) }
            for ((i, v) in vs.withIndex()) {
                val idx = k + i
                // The first copy of an index wins, so a resend never overwrites it. Frame i lands
                // at t + 20·i: with k=40, t=800 and i=3, index 43 gets time 860.
                if (idx !in s.frames) s.frames[idx] = F(t + i * 20L, est, v)
                s.missing.remove(idx)
            }
            // Indices skipped between the old top and k become holes stamped now. If top is 9 and
            // k is 15, then 10..14 are marked unless already present.
            for (i in s.top + 1 until k) if (i !in s.frames) s.missing[i] = now
            s.top = maxOf(s.top, k + n - 1)
            arrivedAt = now
            // The ack body is built under the lock but sent after the lock is released.
            if (now - ackAt < ACK_MS) null else { ackAt = now; ackBody(s) }
        }
        reply?.let { link.send(MicLink.Type.ACK, it) }
        return true
    }

    // Missing indices still worth a resend, grouped into [start, count] runs.
    private fun ackBody(s: Seg): JSONObject {
        val runs = ArrayList<LongArray>()
        // Holes older than RESEND_MS are left out of the ack but stay in missing. Runs cap at 50
        // and at most MAX_MISS runs are sent, so holes 10, 11, 12 and 20 give [[10,3],[20,1]].
        for ((idx, missedAt) in s.missing) {
            if (now() - missedAt > RESEND_MS) continue
            val last = runs.lastOrNull()
            if (last != null && last[0] + last[1] == idx && last[1] < 50L) last[1]++
            else if (runs.size < MAX_MISS) runs.add(longArrayOf(idx, 1))
            else break
        }
        return JSONObject().put("id", id).put("seg", s.n).put("upTo", s.top)
            .put("miss", JSONArray(runs.map { JSONArray(it.toList()) }))
    }

    fun onState(b: JSONObject): Boolean {
        val keys = b.keys().asSequence().toSet()
        // "seg" is accepted but not read. A missing why becomes "engine", and any state other than
        // stopped or resumed returns false.
        if (!keys.all { it in setOf("id", "state", "why", "seg") }) return false
        if (b.opt("id") != id || state == null || state == "refused" || state == "closed") return false
        val s = b.opt("state")
        if (s == "stopped") { stopped(b.optString("why").ifEmpty { "engine" }); return true }
        if (s == "resumed") { resumed(); return true }
        return false
    }

    fun linkDown() { if (state == "open") stopped(LINK) }

    /**
     * Repeated stops add no second interval, and the first reason is kept.
     */
    @Synchronized private fun stopped(w: String) {
        if (state == "stopped") return
        state = "stopped"; why = w; stops.add(longArrayOf(now(), Long.MAX_VALUE))
    }

    @Synchronized private fun resumed() {
        if (state != "stopped") return
        state = "open"; why = null
        stops.lastOrNull()?.let { if (it[1] == Long.MAX_VALUE) it[1] = now() }
    }

    /**
     * Intervals overlap inclusively, and an unfinished stop overlaps every window starting at or
     * after its start.
     */
    @Synchronized fun stoppedIn(from: Long, to: Long) = stops.any { it[0] <= to && it[1] >= from }
    /**
     * True only while the current, still-open stop has lasted at least ms.
     */
    @Synchronized fun stoppedFor(ms: Long): Boolean =
        state == "stopped" && stops.lastOrNull()?.let { it[1] == Long.MAX_VALUE && now() - it[0] >= ms } == true

    fun slack(from: Long, to: Long) = clock.map(from, to)?.slackMs
    fun rtt() = clock.best()?.rttMs

    @Synchronized
    private fun within(from: Long, to: Long, m: RemoteClock.Map): List<RawFrame> {
        // The remote window is widened by 20 ms on each side so edge frames survive the mapping,
        // then results are filtered again exactly in local time. Open bounds pass through
        // unmapped.
        val lo = if (from == Long.MIN_VALUE) from else m.toIphone(from) - 20L
        val hi = if (to == Long.MAX_VALUE) to else m.toIphone(to) + 20L
        return segs.values.flatMap { s -> s.frames.values.filter { it.t in lo..hi }
            .map { RawFrame(m.toAndroid(it.t), it.est, it.v) }.filter { it.t in from..to } }
            .sortedBy { it.t }
    }

    fun track(alpha: Int, from: Long, to: Long, m: RemoteClock.Map) =
        KeyedMatch.Track(within(from, to, m).map { it.feat(alpha) }, m.slackMs)

    override fun track(alpha: Int, from: Long, to: Long): KeyedMatch.Track {
        val m = mapping(from, to) ?: return KeyedMatch.Track(emptyList())
        return KeyedMatch.Track(within(from, to, m).map { it.feat(alpha) }, m.slackMs)
    }

    // Open-ended bounds are pinned to the current time before asking the clock for a mapping.
    private fun mapping(from: Long, to: Long) =
        clock.map(if (from == Long.MIN_VALUE) now() else from, if (to == Long.MAX_VALUE) now() else to)

    fun gapPct(from: Long, to: Long): Int {
        val m = mapping(from, to) ?: return 100
        // One frame is expected per 20 ms, and extra frames are capped. A 2200 ms window expects
        // 110 frames, and 99 received gives 100 − 9900/110 = 10%. No mapping reports 100.
        val expected = maxOf((to - from) / 20L, 1L)
        return (100L - minOf(expected, within(from, to, m).size.toLong()) * 100L / expected).toInt()
    }

    override fun coveredTo(): Long {
        // Returns now when the capture is not open or the clock has no mapping. Returns
        // Long.MIN_VALUE when the last segment has no frame at top.
        if (state != "open") return now()
        val m = mapping(Long.MIN_VALUE, Long.MAX_VALUE) ?: return now()
        synchronized(this) {
            // A fresh hole limits coverage to the frame just below it, or to Long.MIN_VALUE when
            // no frame precedes it.
            val s = segs.values.lastOrNull() ?: return Long.MIN_VALUE
            val top = s.frames[s.top] ?: return Long.MIN_VALUE
            // a frame behind a hole still awaiting its resend is not coverage
            val cover = s.missing.entries.firstOrNull { now() - it.value <= RESEND_MS }
                ?.let { s.frames.lowerEntry(it.key)?.value?.t ?: return Long.MIN_VALUE }
                ?: top.t
            return m.toAndroid(cover)
        }
    }

    override fun recent(since: Long): RoomCapture.Recent {
        val m = mapping(since, now()) ?: return RoomCapture.Recent(0, false)
        val f = within(since, Long.MAX_VALUE, m)
        // The flag is set only when at least one frame arrived and every one of them is all zero.
        return RoomCapture.Recent(f.size, f.isNotEmpty() && f.all { it.zero })
    }

    override fun levelDb(): Double? {
        synchronized(this) {
            if (now() - arrivedAt > 1_000L) return null   // no level from a stale feed
            // The first value of the newest frame of the last segment is taken as the level.
            return segs.values.lastOrNull()?.frames?.get(segs.values.last().top)?.v?.get(0)
        }
    }

    fun levels(from: Long): List<Pair<Long, Double>> =
        mapping(from, now())?.let { m -> within(from, Long.MAX_VALUE, m).map { it.t to it.rmsDb } } ?: emptyList()

    fun listen(): RemoteListen =
        when {
            state == "stopped" -> RemoteListen.STOPPED
            // Stale arrivals beyond STALE_MS, or more than 20% gaps between 3000 and 800 ms ago,
            // both report GAPS.
            state == "open" && now() - (synchronized(this) { arrivedAt }) > STALE_MS -> RemoteListen.GAPS
            state == "open" && gapPct(now() - 3000, now() - 800) > 20 -> RemoteListen.GAPS
            else -> RemoteListen.OK
        }

    companion object {
        const val SOURCE = "iphone-mic"
        const val BATCH = 10
        const val ACK_MS = 1_000L
        const val RESEND_MS = 1_500L
        private const val MAX_SEGS = 64
        private const val MAX_FRAMES = 30_000L
        const val MAX_MISS = 8
        private const val STALE_MS = 1_500L
        private const val CLOSE_WAIT_MS = 2_000L
        private const val OPEN_WAIT_MS = 6_000L
        private const val LINK = "link"
        val REFUSALS = setOf("mic-denied", "busy-call", "route", "background", "engine", "bad-request")
        private val FRAME_KEYS = setOf("id", "seg", "k", "t", "n", "q", "est")
    }
}
