package app.tether.helper

import org.json.JSONArray
import org.json.JSONObject

/**
 * Plays a [TonePlan] in track time and records, per sounding event, the
 * moment it sounded.
 *
 * The plan is rendered as 16-bit mono samples. Onsets are taken from the
 * audio track's own position reports ([observe]); where none arrives they
 * are estimated from the write time plus a latency ([estimateRest]).
 *
 * @param keys raises (true) or drops (false) the key line and returns
 *             whether it is held; called from [next] and [release].
 */
class TonePlayer(
    val plan: TonePlan,
    val rate: Int,
    private val keys: ((Boolean) -> Boolean)? = null,
) {
    /** uptime at construction; bounds the wait for the first block. */
    internal var bornMs = System.nanoTime() / 1_000_000L

    /**
     * Sample positions of the timeline: plan milliseconds times [rate],
     * rounded down.
     */
    private val n = plan.events.size
    /**
     * Plan milliseconds become sample positions, rounded down. For example, 1500 ms at 48000 Hz
     * gives 72000 samples. Every position below uses this same scale.
     */
    private val total = plan.endMs * rate / 1000
    private val start = LongArray(n) { plan.events[it].atMs * rate / 1000 }
    private val end =
        LongArray(n) { plan.events[it].endMs * rate / 1000 }
    /**
     * Each event's samples are built on the first block that overlaps it, then reused. The length
     * is always end minus start.
     */
    private val synth = arrayOfNulls<ShortArray>(n)

    /**
     * Track position and uptime at which each event's first sample was
     * written; -1 while unknown.
     */
    private val trackAt = LongArray(n) { -1L }
    private val wroteAtMs = LongArray(n) { -1L }

    /** uptime of each onset, measured or (see [estimated]) estimated. */
    private val onset = LongArray(n) { -1L }
    private val estimated = BooleanArray(n)

    /** the route type each event was written on. */
    private val routed = IntArray(n) { -1 }

    /**
     * Read by other threads through done, stalled and aheadMs. It advances only at the end of
     * next.
     */
    @Volatile
    private var pos = 0L
    private var t0 = -1L
    private var t0Est = false

    /** whether the key was held for each keyed event; null until asked. */
    private val keysHeld = arrayOfNulls<Boolean?>(n)

    /** absolute stream positions: [offFrom] opens the key, [end]+[offTail] shuts it. */
    private val offFrom =
        LongArray(n) { maxOf(0L, start[it] - if (plan.key != null) rate * OFF_LEAD_MS / 1000 else 0L) }
    /**
     * A keyed plan holds the key OFF_TAIL_MS past each event (38400 samples at 48000 Hz). Without
     * a key, the tail is a tenth of a second.
     */
    private val offTail: Long = if (plan.key != null) rate * OFF_TAIL_MS / 1000 else rate / 10L

    /** track position and uptime of the first block written. */
    private var t0Track = -1L

    @Volatile
    private var startedMs = -1L
    private var t0WroteMs = -1L
    private var holding = -1

    @Volatile
    var badClock = false
        private set

    /** track position before the previous block; a smaller one means the track restarted. */
    private var lastWritten = -1L

    @Volatile
    var settled = false // set by settledUnder, which also rebases
        private set

    /** why the timeline can no longer be trusted; the first reason is kept. */
    @Volatile
    var disturbed: String? = null
        private set

    /** newest played track position seen by [observe]. */
    private var lastPlayed = -1L
    val done: Boolean get() = pos >= total

    @Volatile
    private var endedAtMs = -1L

    /** Marks the timeline settled, noting [why] unless a reason is already set, and rebases. */
    @Synchronized
    fun settledUnder(why: String) {
        settled = true
        if (disturbed == null) disturbed = why
        rebase()
    }

    /** Forgets the track positions taken on the old timeline. */
    private fun rebase() {
        for (i in 0 until n) trackAt[i] = -1L
        // While the tune's start is still unmeasured, its old track position is dropped too. A
        // measured t0 is kept.
        if (t0 < 0) t0Track = -1L
        lastPlayed = -1L
    }

    /** records when the track ended; [sounding] caps intervals shortly after it. */
    fun ended(nowMs: Long) {
        if (endedAtMs < 0) endedAtMs = nowMs
    }

    /**
     * True when writing has fallen behind: no block within [START_MS] of
     * creation, or written audio lagging wall time by more than [STALL_MS].
     */
    fun stalled(nowMs: Long): Boolean =
        !done &&
            (
                if (startedMs < 0) nowMs - bornMs > START_MS
                else nowMs - startedMs - pos * 1000 / rate > STALL_MS
            )

    /** wall-clock lead of written audio over this tune's start, when already started. */
    fun aheadMs(nowMs: Long): Long = if (startedMs < 0) 0 else pos * 1000 / rate - (nowMs - startedMs)

    /**
     * The next [frame] 16-bit mono samples. Returns null once the plan is
     * exhausted. [writtenBefore] is the track's absolute frame position
     * before this block (negative if unknown); [nowMs] is the uptime read
     * just before the write.
     */
    fun next(
        frame: Int,
        writtenBefore: Long,
        nowMs: Long,
        routedType: Int,
    ): ShortArray? {
        // Releasing here means the key is dropped even if the last block never reached end plus
        // offTail.
        if (pos >= total) {
            release()
            return null
        }
        if (startedMs < 0) startedMs = nowMs
        synchronized(this) {
            if (writtenBefore >= 0) {
                // A position lower than the previous one means the track restarted. Positions from
                // the old timeline are dropped, and only the first reason is kept.
                if (lastWritten >= 0 && writtenBefore < lastWritten) {
                    disturbed = disturbed ?: "the track restarted while the tune played"
                    rebase()
                }
                lastWritten = writtenBefore
            }
            // the first block marks where the tune begins
            if (pos == 0L) {
                // This may be negative when the position is unknown. In that case observe never
                // sets t0 from the track.
                t0Track = writtenBefore
                t0WroteMs = nowMs
            }
        }
        val out = ShortArray(frame)
        val block0 = pos
        val block1 = pos + frame
        for (i in 0 until n) {
            val ev = plan.events[i]
            if (block0 <= start[i] && start[i] < block1) {
                synchronized(this) {
                    // map the event's first sample to track position and uptime
                    trackAt[i] =
                        if (writtenBefore >= 0) {
                            // Example: writtenBefore 96000, block0 9600, start 10000 gives track
                            // position 96400.
                            writtenBefore + (start[i] - block0)
                        } else {
                            -1L
                        }
                    // The offset into the block is added as time. At 48000 Hz, 480 samples in adds
                    // 10 ms.
                    wroteAtMs[i] = nowMs + (start[i] - block0) * 1000 / rate
                    routed[i] = routedType
                }
            }
            // raise the key once, as soon as a block reaches the event's [offFrom]
            if (ev.kind == "keyed" && keysHeld[i] == null && offFrom[i] < block1) {
                // A failing or missing callback, or stopKeys, counts as not held. The event then
                // stays silent.
                val held = if (!stopping) runCatching { keys?.invoke(true) == true }.getOrDefault(false) else false
                keysHeld[i] = held
                if (held) holding = i
            }
            if (ev.sounds && (ev.kind != "keyed" || keysHeld[i] == true)) {
                if (end[i] > block0 && start[i] < block1) {
                    val w =
                        synth[i] ?: run {
                            val s = synthOf(ev, (end[i] - start[i]).toInt())
                            synth[i] = s
                            s
                        }
                    val lo = maxOf(block0, start[i])
                    val hi = minOf(block1, end[i])
                    // Only the part inside this block is copied. A later event overwrites an
                    // earlier one on shared samples.
                    for (s in lo until hi) out[(s - block0).toInt()] = w[(s - start[i]).toInt()]
                }
            }
        }
        // drop the key [offTail] samples after the held event ends
        val h = holding
        // Checked after the loop, on the first block starting at or past end plus offTail.
        if (h >= 0 && block0 >= end[h] + offTail) release()
        pos = block1
        return out
    }

    /** keyed events synthesise their note sequence; all others a burst. */
    private fun synthOf(
        e: TonePlan.Ev,
        samples: Int,
    ): ShortArray =
        if (plan.key != null && e.seq != null) {
            Tune.keyed(e.seq!!, plan.key!!.alphabet, plan.key!!.noteMs, rate, samples, e.dbfs ?: plan.key!!.dbfs)
        } else {
            Tune.burst(samples, rate)
        }

    /**
     * Maps the track position [played], read at uptime [nowMs], to the
     * onset of the tune and of every event it has reached.
     */
    @Synchronized
    fun observe(
        played: Long,
        nowMs: Long,
    ) {
        if (played < 0) return
        // keep the newest played position
        lastPlayed = maxOf(lastPlayed, played)
        if (t0 < 0 && t0Track >= 0 && played >= t0Track) {
            // The time since the first sample sounded is subtracted. 4800 frames past t0Track at
            // 48000 Hz puts t0 100 ms before nowMs.
            val at = nowMs - (played - t0Track) * 1000 / rate
            // A rejected start forgets t0Track so it is not retried; only estimateRest can then
            // set t0.
            if (believable(at, t0WroteMs, 0)) t0 = at else { badClock = true; t0Track = -1 }
        }
        for (i in 0 until n) {
            // A measured onset is kept and never re-measured.
            if (onset[i] >= 0) continue
            val tr = trackAt[i]
            if (tr >= 0 && played >= tr) {
                val at = nowMs - (played - tr) * 1000 / rate
                if (believable(at, wroteAtMs[i], plan.events[i].atMs)) onset[i] = at
                else {
                    badClock = true
                    // an unbelievable position is forgotten
                    trackAt[i] = -1
                }
            }
        }
    }

    /**
     * Plausible when [at] lies within [EARLY_MS] before to [LATE_MS] after
     * its write, and not earlier than [planMs] into the tune allows.
     */
    private fun believable(
        at: Long,
        wroteMs: Long,
        planMs: Long,
    ): Boolean {
        // The mapped time must fall 60 ms before to 1000 ms after the write. An unknown write time
        // skips this check.
        if (wroteMs >= 0 && at - wroteMs !in (-EARLY_MS..LATE_MS)) return false
        // Nothing may sound more than EARLY_MS before its plan offset from the first block.
        return startedMs < 0 || at - startedMs - planMs >= -EARLY_MS
    }

    /** Estimates every onset not yet measured as its write time plus [latencyMs]. */
    @Synchronized
    fun estimateRest(latencyMs: Int) {
        // Negative latency is clamped to 0.
        val l = maxOf(0, latencyMs)
        latency = l
        // This fills only a start that was not measured; t0Est marks it.
        if (t0 < 0 && t0WroteMs >= 0) {
            t0 = t0WroteMs + l
            t0Est = true
        }
        for (i in 0 until n) {
            // Events not yet written keep -1.
            if (onset[i] >= 0 || wroteAtMs[i] < 0) continue
            onset[i] = wroteAtMs[i] + l
            estimated[i] = true
        }
    }

    /** the latency used for estimates; added to write times in [report]. */
    private var latency = 0

    /** Drops the key if it is held, unless [stopKeys] was called. */
    fun release() {
        if (holding >= 0) {
            holding = -1
            // Errors from the callback are swallowed; holding is already cleared.
            if (!stopping) runCatching { keys?.invoke(false) }
        }
    }

    @Volatile
    private var stopping = false

    /** Refuse every further key edge. */
    fun stopKeys() {
        stopping = true
        // The held key is forgotten without calling keys(false).
        holding = -1
    }

    private fun playedSamples(i: Int): Long {
        val want = end[i] - start[i]
        // Samples of this event already written, clamped to 0..its length.
        val asked = (pos - start[i]).coerceIn(0, want)
        val tr = trackAt[i]
        // no played position covers this event yet: what was written is the upper bound
        if (tr < 0 || lastPlayed < 0) return asked
        // Played samples can never exceed written ones. For example, lastPlayed 96400 + 2400
        // against tr 96400 gives 2400.
        return (lastPlayed - tr).coerceIn(0, asked)
    }

    /**
     * Frequencies that may have sounded between [fromMs] and [toMs]; null
     * when no event overlaps that span.
     */
    @Synchronized
    fun sounding(
        fromMs: Long,
        toMs: Long,
    ): DoubleArray? {
        val key = plan.key
        val halt = endedAtMs
        var out: LinkedHashSet<Double>? = null
        for (i in 0 until n) {
            val e = plan.events[i]
            if (!e.sounds) continue
            if (e.kind == "keyed" && keysHeld[i] == false) continue
            // Exact needs a measured onset or a measured tune start; estimates never count.
            val exact = onset[i] >= 0 && !estimated[i] ||
                t0 >= 0 && !t0Est
            // the best known onset of this event
            val anchor = when {
                onset[i] >= 0 && !estimated[i] -> onset[i]           // measured
                t0 >= 0 -> t0 + e.atMs                               // from the tune's start
                t0WroteMs >= 0 -> t0WroteMs + e.atMs                 // from the first write
                else -> continue
            }
            // Inexact spans get 250 ms extra. Any span is capped 300 ms after the track ended, so
            // a halt before the anchor drops the event.
            val hi = (if (exact) anchor + e.lenMs else anchor + e.lenMs + UNRESOLVED_SLACK_MS)
                .let { if (halt >= 0) minOf(it, halt + STOP_SLACK_MS) else it }
            if (hi <= anchor || hi < fromMs || anchor > toMs) continue
            val found = out ?: LinkedHashSet<Double>()
            out = found
            val seq = e.seq
            when {
                // Without exact timing every note of the sequence is reported, since the span
                // cannot be split.
                key != null && seq != null && !exact ->
                    for (id in seq) key.alphabet.getOrNull(id)?.let(found::add)
                key != null && seq != null ->
                    seq.indices.forEach { i2 ->
                        val bucketLo = anchor + i2.toLong() * key.noteMs
                        val bucketHi = minOf(bucketLo + key.noteMs, hi)
                        if (bucketHi <= bucketLo || bucketHi < fromMs || bucketLo > toMs) return@forEach
                        key.alphabet.getOrNull(seq[i2])?.let(found::add)
                    }
                else -> {
                    // a burst may contain any of the notes
                    Tune.NOTES.forEach(found::add)
                }
            }
        }
        // The set drops duplicate frequencies and keeps first-seen order.
        return out?.toDoubleArray()
    }

    @Synchronized
    fun report(
        state: String,
        why: String? = null,
    ): JSONObject {
        val j = JSONObject().put("id", plan.id).put("state", state).put("t0", t0).put("t0Est", t0Est).put("rate", rate)
        if (why != null) j.put("why", why)
        if (plan.key != null) j.put("key", true)
        j.put("sink", plan.sink)
        disturbed?.let { j.put("disturbed", it) }
        if (badClock) j.put("clock", "bad")
        if (settled) j.put("settled", true)

        // Only a stopped tune reports partial lengths; other states report full planned lengths.
        val partial = state == "stopped"
        val events =
            JSONArray().apply {
                for (i in 0 until n) {
                    // a stopped tune reports how much of each event actually played
                    val done = if (partial) playedSamples(i) else end[i] - start[i]
                    val cut = partial && done < end[i] - start[i]
                    val event =
                        JSONObject().put("i", i).put("kind", plan.events[i].kind).put("at", onset[i])
                            .put(
                                "len",
                                if (cut) done * 1000 / rate else plan.events[i].lenMs,
                            ).put("routed", routed[i]).put("est", estimated[i])
                    // The write time is shifted by the same latency estimateRest applied.
                    if (wroteAtMs[i] >= 0) event.put("w", wroteAtMs[i] + latency)
                    keysHeld[i]?.let { event.put("keys", it) }
                    if (cut) event.put("cut", true)
                    put(event)
                }
            }
        j.put("events", events)
        return j
    }

    companion object {
        /** how far before its write a mapped position may fall. */
        const val EARLY_MS = 60L

        /** how far after its write a mapped position may fall. */
        const val LATE_MS = 1000L

        /** extra length granted to events without an exact onset. */
        const val UNRESOLVED_SLACK_MS = 250L

        /** longest wait for the first block. */
        const val START_MS = 3_000L

        /** how long sound may trail the track's end. */
        const val STOP_SLACK_MS = 300L

        const val NOT_TAKEN = "the method does not take the sound"

        const val OFF_LEAD_MS = 400L // assert the key before the burst...

        const val OFF_TAIL_MS = 800L // ...and hold it a margin past the burst's end

        const val STALL_MS = 2_000L // longest lag of written audio behind wall time once started

        fun answer(
            id: Int,
            state: String,
            why: String? = null,
        ): JSONObject {
            val j = JSONObject().put("id", id).put("state", state)
            if (why != null) j.put("why", why)
            return j
        }
    }
}
