package app.tether.helper

import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * What happened on the call, kept second by second: downlink and uplink
 * levels, exact-zero runs on the downlink and events, for the status read-out
 * and the JSON export.
 */
class CallMeter(
    private val rate: Int = 16000,

    /** Nanoseconds of the call's start, on the same clock as the nowNs arguments. */
    private val startNs: Long = 0L,

    /** At most this many per-second rows are kept. */
    private val keepSeconds: Int = KEEP_SECONDS,
) {

    /** State of the call, taken when a run reaches [MIN_RUN_MS]. */
    data class Context(
        val mode: String = "?",
        val active: Boolean = true,
        val telecom: Int = 0,
        val recordings: Int = -1,
    )

    data class Run(
        val atMs: Long,
        val ms: Long,

        /** RMS of the last 10 ms before the run, 0 if that window had not filled yet. */
        val beforeRms: Int,

        /** RMS of the first 100 ms after, -1 if the call ended before half of that. */
        val afterRms: Int,

        /** Entered from a level of 50 or more, not from a faded tail. */
        val abrupt: Boolean,

        val context: Context,
    ) {
        /** One line of text describing the run. */
        fun text(): String =
            "downlink exact-zero run at %.2f s for %d ms (%s entry, rms %d before, %s after; mode %s, %s, telecom %d, other recordings %s)".format(
                Locale.ROOT,
                atMs / 1000.0,
                ms,
                if (abrupt) "abrupt" else "smooth",
                beforeRms,
                if (afterRms < 0) "–" else afterRms.toString(),
                context.mode,
                if (context.active) "active" else "not active",
                context.telecom,
                if (context.recordings < 0) "?" else context.recordings.toString(),
            )

        fun json(): JSONObject = JSONObject()
            .put("at", atMs)
            .put("ms", ms)
            .put("before", beforeRms)
            .put("after", afterRms)
            .put("entry", if (abrupt) "abrupt" else "smooth")
            .put("mode", context.mode)
            .put("active", context.active)
            .put("telecom", context.telecom)
            .put("rec", context.recordings)
    }

    /** Milliseconds from the call's start, never negative. */
    private fun msOf(nowNs: Long): Long =
        max(0L, (nowNs - startNs) / 1_000_000L)

    // One second of measurements.

    private class Row(val second: Long) {
        var dFrames = 0
        var dSamples = 0
        var dZero = 0
        var dMax = 0
        var dSq = 0.0

        var uFrames = 0
        var uSamples = 0
        var uZero = 0
        var uSq = 0.0
        var uWritten = 0
        var uShort = 0L

        /** The last track position reported in this second, -1 if none. */
        var uPlayed = -1L
    }

    /** Rows evicted by the [keepSeconds] limit or by a jump past it. */
    private var secondsDropped = 0L

    /**
     * Guards every mutable field below and the rows.
     */
    private val lock = Any()
    private val rows = ArrayDeque<Row>()

    // Runs of exact zeros on the downlink. A run counts once it reaches
    // [MIN_RUN_MS]; it is reported after 100 ms of what follows it.

    @Volatile
    var context: () -> Context = { Context() }

    /**
     * 160 samples at 16000 Hz. The max(1, …) keeps the window non-empty for rates below 100, so
     * the modulo in runStep never divides by zero.
     */
    private val window = max(1, rate / 100) // 10 ms
    private val ring = IntArray(window)
    private var ringPos = 0
    private var ringFilled = 0
    private var ringSq = 0L

    private var run = 0L
    private var runBefore = 0
    private var runAtMs = 0L
    private var runContext: Context? = null
    /**
     * 16000 * 200 / 1000 = 3200 samples.
     */
    private val minRun = rate.toLong() * MIN_RUN_MS / 1_000
    /**
     * 100 ms, 1600 samples at 16000 Hz.
     */
    private val afterLen = rate / 10

    /**
     * A run waiting for its after window: n samples heard so far, sq their sum of squares.
     */
    private class Pending(val atMs: Long, val ms: Long, val before: Int, val context: Context) {
        var n = 0
        var sq = 0.0
    }

    private val pending = ArrayList<Pending>(2)
    private val runs = ArrayDeque<Run>()
    /**
     * Runs not yet handed out by takeFinished(). runs keeps them all for the JSON.
     */
    private val fresh = ArrayDeque<Run>()

    // Totals for the JSON.

    private var dFrames = 0L
    private var dSamples = 0L
    private var dZero = 0L
    private var uFrames = 0L
    private var uSamples = 0L
    private var uZero = 0L
    private var uWritten = 0L
    private var runCount = 0L
    private var runMs = 0L
    private var longest = 0L
    private var abrupt = 0L

    // Events to correlate with. Only the last [MAX_EVENTS] are kept; the
    // total count shows how many were evicted.

    data class Event(val atMs: Long, val kind: String, val detail: String) {
        fun json(): JSONObject = JSONObject()
            .put("at", atMs)
            .put("kind", kind)
            .put("detail", detail)
    }
    private val events = ArrayDeque<Event>()
    private var eventCount = 0L

    // ---------------------------------------------------------------------
    // Downlink. The first [n] samples of [pcm] are read before returning.

    fun down(pcm: ShortArray, n: Int, nowNs: Long) {
        // n is clamped to the array size. An empty or non-positive count records nothing, not even
        // a frame.
        val len = min(n, pcm.size)
        if (len <= 0) return

        val nowMs = msOf(nowNs)
        // nowNs is taken as the end of the buffer, so the first sample lies len samples earlier:
        // 320 samples at 16000 Hz are 20 ms, so nowMs 1000 gives firstMs 980.
        val firstMs = nowMs - (len.toLong() * 1000L / rate)

        synchronized(lock) {
            var zeros = 0
            var maxAbs = 0
            var sq = 0.0
            for (i in 0 until len) {
                val v = pcm[i].toInt()
                if (v == 0) zeros++
                val a = if (v < 0) -v else v
                if (a > maxAbs) maxAbs = a
                sq += v.toDouble() * v
                runStep(v, firstMs + i * 1000L / rate)
            }

            // The whole buffer is counted in the row of its end time, even when it straddles a
            // second boundary.
            row(msOf(nowNs) / 1000).let { row ->
                row.dFrames++
                row.dSamples += len
                row.dZero += zeros
                if (maxAbs > row.dMax) row.dMax = maxAbs
                row.dSq += sq
            }
            dFrames++
            dSamples += len
            dZero += zeros
        }
    }

    /** One sample of the run state machine. Lock held. */
    private fun runStep(v: Int, atMs: Long) {
        // The pending loop runs before a new Pending is added, so the sample that ends a run is
        // not part of its after window; that window starts with the next sample.
        if (pending.isNotEmpty()) {
            val it = pending.iterator()
            while (it.hasNext()) {
                val p = it.next()
                p.n++
                p.sq += v.toDouble() * v
                if (p.n >= afterLen) { // 100 ms done, the run is reportable
                    it.remove()
                    finish(p, sqrt(p.sq / p.n).toInt())
                }
            }
        }

        if (v == 0) {
            if (run == 0L) {
                runAtMs = atMs
                // The ring still holds the 10 ms before this first zero.
                runBefore = if (ringFilled < window) 0 else sqrt((ringSq.toDouble() / window)).toInt()
                runContext = null
            }
            // Taken only when the run reaches minRun, so shorter runs never call the provider. A
            // throwing provider gives the default Context.
            if (++run == minRun) // exactly once per run
                runContext = runCatching { context() }.getOrElse { Context() }
        } else {
            if (run >= minRun) {
                // Sample count to ms: 3200 samples at 16000 Hz give 200 ms.
                pending += Pending(runAtMs, run * 1000 / rate, runBefore, runContext ?: Context())
            }
            run = 0L
        }

        // Swap the oldest sample out of the sliding window.
        ringSq -= ring[ringPos].toLong() * ring[ringPos]
        ring[ringPos] = v
        ringSq += v.toLong() * v
        ringPos = (ringPos + 1) % window
        if (ringFilled < window) ringFilled++
    }

    private fun finish(p: Pending, after: Int) {
        val r = Run(
            atMs = p.atMs, ms = p.ms, beforeRms = p.before, afterRms = after,
            abrupt = p.before >= 50, context = p.context,
        )
        runCount++
        runMs += r.ms
        if (r.ms > longest) longest = r.ms
        if (r.abrupt) abrupt++

        runs.addLast(r)
        // runs and fresh are capped apart. If takeFinished() is not called, fresh loses its oldest
        // entries, but they stay in runs for the JSON.
        while (runs.size > MAX_RUNS) runs.removeFirst()
        fresh.addLast(r)
        while (fresh.size > MAX_RUNS) fresh.removeFirst()
    }

    // ---------------------------------------------------------------------
    // Uplink.

    fun upArrived(pcm: ShortArray, nowNs: Long) {
        // The buffer is read before the lock is taken, so the lock is held only for the counters.
        var zeros = 0
        var sq = 0.0
        for (v in pcm) {
            if (v.toInt() == 0) zeros++
            sq += v.toDouble() * v
        }
        synchronized(lock) {
            row(msOf(nowNs) / 1000).let { r ->
                r.uFrames++
                r.uSamples += pcm.size
                r.uZero += zeros
                r.uSq += sq
            }
            uFrames++
            uSamples += pcm.size
            uZero += zeros
        }
    }

    /** [samples] is what a write actually accepted. */
    fun upWritten(samples: Int, nowNs: Long) {
        synchronized(lock) {
            row(msOf(nowNs) / 1000).let { it.uWritten += samples }
            uWritten += samples
        }
    }

    /** Samples a write came up short by. */
    fun upShort(samples: Long, nowNs: Long) {
        synchronized(lock) {
            row(msOf(nowNs) / 1000).let { it.uShort += samples }
        }
    }

    /** Where the track's playback position was at [nowNs]. */
    fun trackPlayed(frames: Long, nowNs: Long) {
        // Overwritten, so the row holds the last position reported in that second.
        synchronized(lock) { row(msOf(nowNs) / 1000).uPlayed = frames }
    }

    fun event(nowNs: Long, kind: String, detail: String) {
        synchronized(lock) {
            eventCount++
            events.addLast(Event(msOf(nowNs), kind, detail))
            while (events.size > MAX_EVENTS) events.removeFirst()
        }
    }

    /** Runs finished since the last call; the full list stays for the JSON. */
    fun takeFinished(): List<Run> = synchronized(lock) {
        val out = fresh.toList()
        fresh.clear()
        out
    }

    /** End of the call: a trailing run and any runs still waiting for their after level are finished. */
    fun close() {
        synchronized(lock) {
            // A run still going at the end is queued as if a non-zero sample had ended it.
            if (run >= minRun) pending += Pending(runAtMs, run * 1000 / rate, runBefore, runContext ?: Context())
            run = 0L
            // With less than half of the after window heard, the after level
            // is reported as -1.
            pending.forEach { p -> finish(p, if (p.n < afterLen / 2) -1 else sqrt(p.sq / p.n).toInt()) }
            // finish() does not touch pending, so clearing after the loop is enough.
            pending.clear()
        }
    }

    // ---------------------------------------------------------------------
    // Read-outs.

    /**
     * What the downlink and uplink did over the last [seconds] complete
     * seconds. Null if nothing was recorded in that window.
     */
    fun windowText(seconds: Int, nowNs: Long): String? = synchronized(lock) {
        val now = msOf(nowNs) / 1000
        // The current second is still filling; the window ends at the one before.
        val to = now - 1
        // For example, now 10 and seconds 5 give rows 5 through 9.
        val from = to - seconds + 1
        val inWindow = rows.filter { it.second in from..to }
        if (inWindow.isEmpty()) return@synchronized null

        fun ms(samples: Long) = samples * 1000 / rate
        val dSamples = inWindow.sumOf { it.dSamples.toLong() }
        val uSamples = inWindow.sumOf { it.uSamples.toLong() }
        // Energy over the whole window, not an average of the per-second RMS
        // values: a silent second must not count the same as a loud one.
        val dRms = if (dSamples > 0) sqrt(inWindow.sumOf { it.dSq } / dSamples).toInt() else 0
        val uRms = if (uSamples > 0) sqrt(inWindow.sumOf { it.uSq } / uSamples).toInt() else 0
        val played = inWindow.filter { it.uPlayed >= 0 }
        buildString {
            append("meter %d-%d s: down %d frames, exact zeros %d ms, max %d, rms %d; up %d frames, zeros %d ms, rms %d, written %d ms, track played %s".format(
                Locale.ROOT, from, now,
                inWindow.sumOf { it.dFrames }, ms(inWindow.sumOf { it.dZero.toLong() }), inWindow.maxOf { it.dMax }, dRms,
                inWindow.sumOf { it.uFrames }, ms(inWindow.sumOf { it.uZero.toLong() }), uRms,
                ms(inWindow.sumOf { it.uWritten.toLong() }),
                if (played.isEmpty()) "?" else "${ms(played.last().uPlayed)} ms",
            ))
            // Only said when a write actually came up short.
            val short = inWindow.sumOf { it.uShort }
            if (short > 0) append(", short ${ms(short)} ms")
        }
    }

    // ---------------------------------------------------------------------
    // Aggregates and the JSON itself.

    fun totals(): JSONObject = synchronized(lock) {
        JSONObject()
            .put("downFrames", dFrames)
            .put("downZeroMs", dZero * 1000 / rate)
            .put("downZeroPercent", if (dSamples > 0) (dZero * 1000.0 / dSamples).roundToLong() / 10.0 else -1.0)
            .put("downRuns", runCount)
            .put("downRunMs", runMs)
            .put("downLongestRunMs", longest)
            .put("downAbruptRuns", abrupt)
            .put("upFrames", uFrames)
            .put("upZeroMs", uZero * 1000 / rate)
            .put("upZeroPercent", if (uSamples > 0) (uZero * 1000.0 / uSamples).roundToLong() / 10.0 else -1.0)
            .put("upWrittenMs", uWritten * 1000 / rate)
            .put("events", eventCount)
            .put("eventsDropped", max(0L, eventCount - events.size))
            .put("runsDropped", max(0L, runCount - runs.size))
            .put("secondsDropped", secondsDropped)
    }

    /** Everything kept, as JSON. */
    fun json(): JSONObject = synchronized(lock) {
        JSONObject().put("rate", rate).put("columns", COLUMNS)
            .put("seconds", JSONArray().apply {
                rows.forEach { r ->
                    fun ms(n: Long) = n * 1000 / rate
                    // The order must match COLUMNS.
                    put(JSONArray()
                        .put(r.second)
                        .put(r.dFrames).put(ms(r.dZero.toLong())).put(r.dMax)
                        .put(if (r.dSamples > 0) sqrt(r.dSq / r.dSamples).toInt() else 0)
                        .put(r.uFrames).put(ms(r.uZero.toLong()))
                        .put(if (r.uSamples > 0) sqrt(r.uSq / r.uSamples).toInt() else 0)
                        .put(ms(r.uWritten.toLong())).put(if (r.uPlayed < 0) -1L else ms(r.uPlayed)))
                }
            })
            .put("runs", JSONArray().apply { runs.forEach { put(it.json()) } })
            .put("events", JSONArray().apply { events.forEach { put(it.json()) } })
            .put("totals", totals())
    }

    private fun row(second: Long): Row {
        val last = rows.lastOrNull()
        // The same second as the previous packet, or one from a stepped-back
        // clock (a backwards step must never grow the rows).
        if (last != null && second <= last.second) {
            // Rows are contiguous seconds, so the row for an earlier second sits (last.second -
            // second) places before the end. A second no longer kept falls back to the last row.
            return if (second == last.second) last
            else rows.getOrNull(rows.size - 1 - (last.second - second).toInt()) ?: last
        }

        // Fill forward, one row per second.
        var from = last?.let { if (second - it.second <= keepSeconds) it.second + 1 else second }
            ?: second
        // Every kept row is now older than the window.
        if (last != null && second - last.second > keepSeconds) {
            // A jump past the kept window leaves every kept row outside it;
            // start over at the new second.
            secondsDropped += rows.size
            rows.clear()
        }
        while (from <= second) {
            rows += Row(from++)
            // Keeps at most keepSeconds rows. Each eviction is counted.
            if (rows.size > keepSeconds) {
                rows.removeFirst()
                secondsDropped++
            }
        }
        return rows.last()
    }

    companion object {
        /** Per-second rows kept by default. */
        const val KEEP_SECONDS = 600

        const val MAX_RUNS = 100
        const val MAX_EVENTS = 80

        /** Shortest run of exact zeros that is reported. */
        const val MIN_RUN_MS = 200

        val COLUMNS: JSONArray
            get() = JSONArray(listOf(
                "s", "downFrames", "downZeroMs", "downMax", "downRms",
                "upFrames", "upZeroMs", "upRms", "upWrittenMs", "trackPlayedMs",
            ))
    }
}
