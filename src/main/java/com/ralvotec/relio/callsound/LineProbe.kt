package com.ralvotec.relio.callsound

import app.tether.helper.CallAudio
import java.util.Collections
import java.util.Locale
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * The shared line judgment: framing, quietness, the stimuli+sham schedule,
 * reaction detection, the binomial decision, and the DTMF burst played
 * during call setup.
 */
object LineProbe {

    const val FRAME_MS = 20

    const val GAP_MS = 80
    const val TONE_MS = 120
    const val BURST_MS = 2 * TONE_MS + GAP_MS // 320 ms
    const val LOW_DBFS = -12.0
    const val HIGH_DBFS = -10.0 // high tone 2 dB above the low tone

    const val P0_MIN = 0.02      // floor of the chance level
    const val P_MAX = 0.01       // significance cut for HEARD
    const val MIN_SPEECH_RMS = 30.0
    const val ONSET_MS = 100
    const val WINDOW_FROM_MS = 150
    const val WINDOW_TO_MS = 1_500
    const val WINDOW_S = 1.35
    const val BARGE_BEFORE_MS = 1_200 // pre-stimulus lookback for barge-in
    const val BARGE_SILENCE_MS = 500  // required silence after a drop
    const val ECHO_MS = 600           // span after the stimulus searched for the burst on the capture
    const val PROMPT_SILENCE_MS = 2_000
    const val LATENCY_SPREAD_MS = 400
    const val EVENT_GAP_MS = 3_000L
    const val DOWN_WITHIN_MS = 8_000L
    const val DOWN_HEARD_MS = 1_500

    val DTMF: Map<Char, Pair<Double, Double>> = run {
        val rows = doubleArrayOf(697.0, 770.0, 852.0, 941.0)
        val cols = doubleArrayOf(1209.0, 1336.0, 1477.0)
        val map = HashMap<Char, Pair<Double, Double>>()
        // The layout is a 4×3 keypad: row tone by line, column tone by position. A–D are absent,
        // so they have no tones.
        for ((r, keys) in listOf("123", "456", "789", "*0#").withIndex()) {
            for ((c, key) in keys.withIndex()) map[key] = rows[r] to cols[c]
        }
        map
    }

    /** Samples in one analysis frame. */
    fun frameSamples(rate: Int) = rate * FRAME_MS / 1000

    data class Event(val atMs: Long, val stimulus: Boolean)

    /**
     * The plan: `stimuli` stimulus events and `shams` silent events in random
     * order, spaced [EVENT_GAP_MS] plus up to one second of jitter apart.
     */
    fun schedule(rnd: Random, stimuli: Int = 3, shams: Int = 3): List<Event> {
        val plan = (List(stimuli) { true } + List(shams) { false }).toMutableList()
        /**
         * Shuffling with the caller's Random makes the plan reproducible for a given seed.
         */
        Collections.shuffle(plan, rnd)
        var t = 0L
        /**
         * The first event is at 0 ms. Later ones follow 3 000 to 3 999 ms apart.
         */
        return plan.map { stim ->
            Event(t, stim).also { t += EVENT_GAP_MS + rnd.nextInt(1000) }
        }
    }

    /**
     * 10th percentile of the positive RMS frames. With no positive frames, or
     * when the 90th percentile is not at least 8 times that, the floor is 1.
     */
    fun noiseFloor(rms: DoubleArray): Double {
        val p = rms.filter { it > 0 }.sorted()
        if (p.isEmpty()) return 1.0
        // With 10 positive frames these pick p[1] and p[9]. The minOf keeps a short list from
        // indexing past its end.
        val low = p[minOf((p.size * 0.1).toInt(), p.size - 1)]
        val high = p[minOf((p.size * 0.9).toInt(), p.size - 1)]
        // no clear spread between quiet and loud frames: no usable floor
        if (8 * low > high) return 1.0
        return maxOf(1.0, low)
    }

    /**
     * Per-frame activity: loud relative to the floor AND above an absolute
     * floor of 30 RMS, then a ±2-frame majority clean so a real drop isn't
     * buried under one marginal frame. The floor is injectable so a caller
     * can pin it once instead of re-deriving it from each window.
     */
    fun activity(rms: DoubleArray, floor: Double = noiseFloor(rms)): BooleanArray {
        // With the default floor of 1, the bar is the absolute 30 RMS. A measured floor lifts it
        // only once 4·floor exceeds 30.
        val loud = rms.map { it >= maxOf(4 * floor, MIN_SPEECH_RMS) }.toBooleanArray()
        return loud.indices.map { i ->
            val win = (i - 2..i + 2).filter { it in loud.indices }
            // This is a strict majority: 3 of 5 frames in the interior, 2 of 3 at either end.
            win.count { loud[it] } * 2 > win.size
        }.toBooleanArray()
    }

    /**
     * Rounds to the nearest whole frame: 150 ms → 8, 500 ms → 25, 1 200 ms → 60, 1 500 ms → 75, 2
     * 000 ms → 100.
     */
    private fun frames(ms: Int) = (ms + FRAME_MS / 2) / FRAME_MS

    /**
     * Requiring end + 75 < size keeps every frame up to the window's far end in bounds. It also
     * gives the NEW_PROMPT scan at least one frame to test.
     */
    fun judgeable(size: Int, start: Int, end: Int) =
        start >= 0 && end >= start && end + frames(WINDOW_TO_MS) < size

    /**
     * Did the line react to the stimulus spanning frames [start]..[end]? The
     * reaction must begin [WINDOW_FROM_MS]..[WINDOW_TO_MS] after [end]. A
     * BARGE is speech covering the [BARGE_BEFORE_MS] before the stimulus that
     * drops into [BARGE_SILENCE_MS] of silence; a NEW_PROMPT is speech that
     * starts after [PROMPT_SILENCE_MS] of quiet before the stimulus and holds
     * for [ONSET_MS]. Only the kinds [expect] allows are looked for.
     */
    fun reaction(
        active: BooleanArray, start: Int, end: Int,
        expect: ServiceLines.Reaction,
    ): Reaction {
        if (!judgeable(active.size, start, end)) return Reaction(false, -1, null)
        val w0 = end + frames(WINDOW_FROM_MS)
        val w1 = end + frames(WINDOW_TO_MS)
        // BARGE: a DROP — real coverage just before the stimulus, silence
        // from the onset just after.
        if (expect != ServiceLines.Reaction.NEW_PROMPT) {
            val beforeN = frames(BARGE_BEFORE_MS)
            val before = start - beforeN
            // At least 80% of the lookback, 48 of 60 frames, must be active. That makes it
            // sustained speech rather than a stray blip.
            if (before >= 0 && countActive(active, before, start) * 10 >= beforeN * 8) {
                val hold = frames(BARGE_SILENCE_MS)
                for (f in w0..w1) if (f + hold <= active.size &&
                    (f == 0 || active[f - 1] || f - 1 < end) &&
                    (f until f + hold).all { !active[it] }
                ) return Reaction(true, ms(f - end), Kind.BARGE)
            }
        }
        // NEW_PROMPT: a fresh START after a real quiet, so the tail of an
        // already playing voice doesn't count as a new prompt.
        if (expect != ServiceLines.Reaction.BARGE) {
            val needN = frames(PROMPT_SILENCE_MS)
            val start0 = start - needN
            // The range start0 until start is in bounds here. start0 ≥ 0 is checked, and judgeable
            // guarantees start < size, so anyActive needs no index guard.
            if (start0 >= 0 && !anyActive(active, start0, start)) {
                val sustain = frames(ONSET_MS)
                for (f in w0..w1) {
                    // A start needs 5 frames after f. Near the trace end a candidate is skipped
                    // rather than failing the whole check.
                    if (f + sustain > active.size) continue
                    if (!active[f - 1] && (f until f + sustain).all { active[it] }) {
                        return Reaction(true, ms(f - end), Kind.NEW_PROMPT)
                    }
                }
            }
        }
        return Reaction(false, -1, null)
    }

    private fun countActive(active: BooleanArray, from: Int, to: Int) =
        (from until to).count { it in active.indices && active[it] }

    private fun anyActive(active: BooleanArray, from: Int, to: Int) =
        (from until to).any { active[it] }

    /**
     * A stimulus-free window's reaction chance, with the same drop/start
     * rules as [reaction]. Chance arrivals are taken as a Poisson process
     * over the frames outside [judged]; the result is the chance of at least
     * one arrival within [WINDOW_S]. Below 3 seconds of quiet → 0.5.
     */
    fun chanceLevel(active: BooleanArray, judged: List<IntRange>, expect: ServiceLines.Reaction): Double {
        // Frames inside any judged range are left out, so reactions to the stimuli cannot inflate
        // their own chance level.
        val quiet = active.indices.filter { i -> judged.none { i in it } }
        val seconds = quiet.size * FRAME_MS / 1000.0
        if (seconds < 3) return 0.5
        val inQuiet = quiet.toHashSet()
        val hold = frames(BARGE_SILENCE_MS)
        val lookback = frames(BARGE_BEFORE_MS)
        val quietNeeded = frames(PROMPT_SILENCE_MS)
        val sustain = frames(ONSET_MS)
        var arrivals = 0
        for (f in 1 until active.size) if (f in inQuiet) {
            val drop = active[f - 1] && !active[f] && f + hold <= active.size &&
                (f until f + hold).none { active[it] } &&
                f - lookback >= 0 && countActive(active, f - lookback, f) * 10 >= lookback * 8
            val start = !active[f - 1] && active[f] && f + sustain <= active.size &&
                (f until f + sustain).all { active[it] } &&
                f - quietNeeded >= 0 && (f - quietNeeded until f).none { active[it] }
            val rule = (expect != ServiceLines.Reaction.NEW_PROMPT && drop) ||
                (expect != ServiceLines.Reaction.BARGE && start)
            if (rule) arrivals++
        }
        val rate = arrivals / seconds // per second
        // This is the Poisson chance of at least one arrival in WINDOW_S. For example, 2 arrivals
        // over 60 quiet seconds give a rate of 0.033/s and 1 − e^(−0.045) ≈ 0.044. The 0.02 floor
        // equals P0_MIN, so a dead-quiet line still yields a nonzero chance.
        return maxOf(P0_MIN, 1 - Math.exp(-rate * WINDOW_S))
    }

    fun binomTail(k: Int, n: Int, p: Double): Double =
        (k..n).sumOf { choose(n, it) * p.pow(it) * (1 - p).pow(n - it) }

    enum class Kind { BARGE, NEW_PROMPT }

    data class Reaction(val reacted: Boolean, val latencyMs: Int, val kind: Kind?)

    enum class Result(val wire: String) {
        HEARD("heard"), NO_REACTION("no-reaction"), UNSURE("unsure")
    }

    data class Decision(
        val result: Result,
        val stimuli: Int,
        val reacted: Int,
        val shams: Int,
        val shamsReacted: Int,
        val p0: Double,
        val p: Double,
        val echoed: Boolean,
        val why: String,
    )

    /** The verdict: HEARD, NO_REACTION or UNSURE, with the reason. */
    fun decide(
        stimuli: List<Reaction>,
        shams: List<Reaction>,
        p0: Double,
        echoed: Boolean,
        echoBlocks: Boolean,
    ): Decision {
        val k = stimuli.count { it.reacted }
        val kShams = shams.count { it.reacted }
        val p = binomTail(k, stimuli.size, p0)
        val lats = stimuli.filter { it.reacted }.map { it.latencyMs }
        /**
         * A single reaction, or none, always counts as on cue. The spread test only bites from two
         * latencies up.
         */
        val atCue = lats.isEmpty() || lats.max() - lats.min() <= LATENCY_SPREAD_MS
        val (result, why) = when {
            // HEARD needs every test at once. With the default three stimuli and p0 at the 0.02
            // floor, two reactions give p = 3·0.02²·0.98 + 0.02³ ≈ 0.0012, under P_MAX. With p0 =
            // 0.1 the same two give ≈ 0.028, so the result is UNSURE.
            k >= 2 && atCue && p < P_MAX && kShams <= 1 && !echoBlocks ->
                Result.HEARD to "$k of ${stimuli.size} digits got a reaction"
            // The echo block is checked only after HEARD fails, and only with two or more
            // reactions. With echoBlocks false, a failed HEARD falls through to the sham, spread
            // or p-value reasons.
            k >= 2 && echoBlocks ->
                Result.UNSURE to "the digits came back on a capture that may tap the uplink"
            k == 0 && kShams <= 1 ->
                Result.NO_REACTION to "no digit got a reaction"
            // reactions to the silent shams block HEARD whichever way the stimuli split
            kShams >= 2 ->
                Result.UNSURE to "the line also reacted to $kShams silent shams (a chatty prompt)"
            !atCue ->
                Result.UNSURE to "the reactions' times differ by more than $LATENCY_SPREAD_MS ms"
            else -> Result.UNSURE to "$k of ${stimuli.size} digits reacted (chance p=${"%.3f".format(Locale.ROOT, p)})"
        }
        return Decision(result, stimuli.size, k, shams.size, kShams, p0, p, echoed, why)
    }

    /**
     * Did the burst come back on the capture? Looks [ECHO_MS] forward from
     * [startPos]; per-frame Goertzel at the digit's tone pair, relative to
     * the frame's RMS. An unknown digit, or running out of captured frames,
     * is not an echo.
     */
    fun echoed(trace: Trace, startPos: Long, digit: Char): Boolean {
        val (liRaw, hiRaw) = DTMF[digit] ?: return false
        val first = trace.frameAt(startPos)
        val span = frames(ECHO_MS)
        // The range is inclusive, so 31 frames are scanned from the frame holding startPos.
        for (f in first..first + span) {
            val frame = trace.frame(f) ?: return false
            val rms = CallAudio.rms(frame, frame.size)
            if (rms < 30) continue // silence can't carry the tones
            // Scaling by √2/RMS makes both tone readings relative to the frame's level, so loud
            // and soft captures share the 0.4 threshold.
            val magBin = Math.sqrt(2.0) / rms
            val li = CallAudio.goertzel(frame, frame.size, liRaw, trace.rate) * magBin
            val hi = CallAudio.goertzel(frame, frame.size, hiRaw, trace.rate) * magBin
            if (li >= 0.4 && hi >= 0.4) return true
        }
        return false
    }

    /**
     * Down: at least [DOWN_HEARD_MS] of active frames inside [from, to).
     */
    fun downHeard(active: BooleanArray, from: Int, to: Int): Boolean =
        (from until minOf(to, active.size)).count { it in active.indices && active[it] } >=
            frames(DOWN_HEARD_MS)

    /**
     * The continuous capture trace, split into analysis frames; frames past
     * [maxFrames] are dropped.
     */
    class Trace(val rate: Int, private val maxFrames: Int = 5_000) {
        private val n = frameSamples(rate)
        private val pending = ShortArray(n)
        private var fill = 0
        val frames = ArrayList<ShortArray>()

        @Volatile
        var samples = 0L
            private set

        @Synchronized
        fun add(pcm: ShortArray) {
            // This counts every sample, including those in frames dropped past maxFrames and in
            // the partial tail. frameAt positions therefore stay sample-accurate.
            samples += pcm.size
            var i = 0
            while (i < pcm.size) {
                val take = minOf(n - fill, pcm.size - i)
                System.arraycopy(pcm, i, pending, fill, take)
                fill += take
                i += take
                if (fill == n) {
                    // The copy is required because pending is reused for the next frame.
                    if (frames.size < maxFrames) frames.add(pending.copyOf())
                    fill = 0
                }
            }
        }

        // pos is a sample position. At 8 kHz, with n = 160, sample 1 000 falls in frame 6.
        fun frameAt(pos: Long) = (pos / n).toInt()

        @Synchronized
        fun size() = frames.size

        @Synchronized
        fun rms() = DoubleArray(frames.size) { CallAudio.rms(frames[it], n) }

        @Synchronized
        fun frame(i: Int) = frames.getOrNull(i)
    }

    private fun choose(n: Int, k: Int): Double {
        var r = 1.0
        // The product form stays in doubles and never forms a factorial. For example, choose(3, 2)
        // = (2/1)·(3/2) = 3.
        for (i in 1..k) r = r * (n - k + i) / i
        return r
    }

    private fun ms(frames: Int) = frames * FRAME_MS

    /**
     * The DTMF burst: tone·gap·tone of the digit's two pair tones — 320 ms
     * with the row tone at [LOW_DBFS] and the column tone at [HIGH_DBFS],
     * 5 ms raised-cosine edges.
     */
    fun burst(digit: Char, rate: Int): ShortArray {
        val (li, hi) = checkNotNull(DTMF[digit]) { "not a DTMF digit: $digit" }
        // At 8 kHz these amplitudes are about 8 231 and 10 362. The summed peak of about 18 600
        // stays well inside the Short range before clamping.
        val liAmp = Short.MAX_VALUE * 10.0.pow(LOW_DBFS / 20)
        val hiAmp = Short.MAX_VALUE * 10.0.pow(HIGH_DBFS / 20)
        // At 8 kHz a tone is 960 samples, the gap 640, the total 2 560 (320 ms), and the ramp 40.
        val toneN = rate * TONE_MS / 1000
        val gapN = rate * GAP_MS / 1000
        val total = 2 * toneN + gapN
        val ramp = rate * 5 / 1000
        return ShortArray(total) { i ->
            val t = when {
                i < toneN -> i
                i < toneN + gapN -> -1
                else -> i - toneN - gapN
            }
            if (t < 0) 0 else {
                val env = when {
                    t < ramp -> 0.5 - 0.5 * cos(PI * t / ramp)
                    // Mirrors the rising ramp so each tone fades to zero at its end.
                    t > toneN - ramp -> 0.5 - 0.5 * cos(PI * (toneN - t) / ramp)
                    else -> 1.0
                }
                val d = 2 * PI * t / rate
                (env * (liAmp * sin(d * li) + hiAmp * sin(d * hi))).toInt()
                    .coerceIn(-32768, 32767).toShort()
            }
        }
    }

    /** The shams' silent twin of the burst (identical length). */
    fun sham(rate: Int) = ShortArray(burst('1', rate).size)
}
