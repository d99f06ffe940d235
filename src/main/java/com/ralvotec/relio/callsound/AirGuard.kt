package com.ralvotec.relio.callsound

import java.util.Locale
import java.util.Random

/**
 * Reads what the phone's own microphone heard around the keyed bursts: whether it carries
 * the tune at once, only the far phone, nothing, or could not watch at all.
 */
object AirGuard {

    /** Margin by which the own microphone's keyed level may sit under the copy level and still count as shut. */
    const val KEYED_DB = 3.0

    /** Highest level at which a watch counts as able to hear. */
    const val LEAST_DB = -64.0

    const val ABLE_MIN = 0.5

    const val EDGE_MS = 20L

    const val MIN_NOTE_DB = -80.0

    /** How far under the ear level the scan's hits must sit for the far path to explain them. */
    const val AIR_BELOW_DB = 6.0

    /** How far under the ear level a watch must hear to count as able. */
    const val EAR_OVER_U_DB = 8.0

    /** Share of the outside frames that must be zeros before zeros count as a gate. */
    private const val GATE_MIN = 0.5

    /** Longest note returned. */
    const val NOTE_MAX = 390

    /** Lag window of the iPhone-to-this-phone shift scan. */
    const val SHIFT_FROM = -200L

    const val SHIFT_TO = 600L

    /** The shift must lead the down track's lag by at least this much. */
    const val SHIFT_BEFORE_DOWN_MS = 80L

    /** Probability the head read must reach when its share is below `HEAD_CLEAR`. */
    const val HEAD_P = 0.05

    /** Judged frames required before one head alignment is counted. */
    const val HEAD_MIN_FRAMES = 6

    /** Head share that counts without a probability test. */
    const val HEAD_CLEAR = 0.6

    /** Quietest per-note median level a tap may have. */
    const val TAP_FROM_DB = -35.0

    /** Widest spread of the per-note median levels of a tap. */
    const val TAP_SPREAD_DB = 2.0

    /** Fewest levels per note before its median counts for a tap. */
    const val TAP_NOTE_FRAMES = 5

    /** The beside probe stops this far before the far phone's lag. */
    const val BESIDE_GAP_MS = 80L

    /** Judged frames required before one beside alignment is counted. */
    const val BESIDE_MIN_FRAMES = 20

    /** Beside share below which no probability is computed. */
    const val BESIDE_MIN = 0.15

    /** Excess over the random tunes' mean share a beside copy needs. */
    const val BESIDE_OVER = 0.1

    /** Probability a beside copy needs. */
    const val BESIDE_P = 0.01

    /** Random tunes for the beside probability. */
    const val BESIDE_RANDOM = 200

    /** Step and early reach of the far phone's expected notes. */
    private const val BESIDE_FAR_MS = 40L

    /** Late reach of the far phone's expected notes. */
    private const val BESIDE_ECHO_MS = 200L

    /**
     * Shortest iPhone path assumed in callTo.
     */
    const val MIN_PATH_MS = 140L

    /**
     * Taken off the measured iPhone path before MIN_PATH_MS is applied.
     */
    const val PATH_SLACK_MS = 100L

    class Check(val start: Int, val loopLag: Long?)

    class Mute(
        val layer: String,
        val proven: Boolean?,
        val start: Int,
        val check: Check?,
    )

    /** What is known of this phone's own sound path. */
    enum class Path(val wire: String) {
        OPEN("open"),
        SHUT("shut"),
        UNKNOWN("unknown"),
    }

    /**
     * The lag by which this phone hears the iPhone's bursts after the iPhone itself,
     * or null when the own track does not carry them clearly and ahead of the down track.
     */
    fun shift(
        own: KeyedMatch.Track, iph: KeyedMatch.Track, down: KeyedMatch.Track,
        iBursts: List<KeyedMatch.Burst>, rnd: Random, permutations: Int = 500,
    ): Long? {
        if (iBursts.isEmpty() || own.frames == 0 || iph.frames == 0) return null
        val ownScan = KeyedMatch.scan(own, iBursts, SHIFT_FROM, SHIFT_TO)
        if (ownScan.covered < iBursts.size || ownScan.spreadMs > 60L) return null
        // The permutation start is the first onset less the tune's first timing.
        if (KeyedMatch.pValue(own, ownScan.mean, iBursts.first().onset - KeyedTune.TIMING.first,
                iBursts.size, SHIFT_FROM, SHIFT_TO, rnd, permutations) >= 0.01) return null
        val downScan = KeyedMatch.scan(down, iBursts, -20L, 1500L)
        // Checked only when the down track shows the tune at all; then the own lag must lead it by
        // 80 ms, e.g. down at 300 requires own at 220 or less.
        if (downScan.covered >= 1 && ownScan.lagMs > downScan.lagMs - SHIFT_BEFORE_DOWN_MS) return null
        val iphScan = KeyedMatch.scan(iph, iBursts, -20L, AirProbe.localMax(iph.est))
        if (iphScan.covered < 1) return null
        // Example: own heard at 260 ms and the iPhone's own track at 40 ms gives a shift of 220
        // ms.
        return ownScan.lagMs - iphScan.lagMs
    }

    /**
     * Order matters: a shut keyed burst outranks an open microphone, and a check melody counts as
     * open only when it belongs to the same opening.
     */
    fun own(m: Mute?, keyedShut: Boolean): Own = when {
        keyedShut -> Own(Path.SHUT, "the keyed burst was as loud here and not heard")
        m?.layer == MicLayer.OPEN -> Own(Path.OPEN, "the microphone is on")
        m?.check?.loopLag == null ->
            Own(Path.UNKNOWN, if (m == null) "not known" else "no check melody came back")
        m.check.start == m.start ->
            Own(Path.OPEN, "check melody came back at ${m.check.loopLag} ms")
        else ->
            Own(Path.UNKNOWN, "check melody came back at ${m.check.loopLag} ms, another opening")
    }

    /** Whether the microphone is on or a check melody came back, here or at the iPhone. */
    fun shownOpen(m: Mute?, ic: AirProbe.Calib): Boolean =
        m?.layer == MicLayer.OPEN || m?.check?.loopLag != null || ic.loopLagMs != null

    private class Watch(
        val live: Boolean,
        val able: Boolean,
        val gate: Boolean,
        val leastDb: Double,
    )

    /**
     * Whether the own microphone heard the keyed burst about as loud as the copy while the keys
     * were held and the iPhone's share stayed low, so the own sound path is shut.
     */
    fun keyedShut(g: Guard, r: Read, keyed: KeyedMatch.Burst?, iShare: Double?,
                   keysHeld: Boolean?): Boolean = when {
        keyed == null -> false
        keysHeld != true -> false
        /**
         * Unknown or held-up keys (null) and an unknown iPhone share never count as shut.
         */
        iShare == null || iShare >= 0.35 -> false
        else -> {
            // The head lag is used when the head share reached 0.35, else the scan's best lag.
            val gate = if (r.head >= 0.35) r.headLag else r.scan.lagMs
            val own = KeyedMatch.share(g.track, keyed, gate)
            if (own.share < 0.5) false else {
                val ownDb = median(KeyedMatch.hitLevels(g.track, listOf(keyed), gate).values.flatten())
                // A NaN level never counts as shut. Example: copyDb -30 needs ownDb of at least
                // -33.
                !ownDb.isNaN() && !r.copyDb.isNaN() && ownDb >= r.copyDb - KEYED_DB
            }
        }
    }

    /** Whether a read may halt own delivery. */
    fun stops(r: Read, own: Own, iLag: Long?): Boolean = when (r.says) {
        Says.QUIET, Says.FAR, Says.OFF -> false
        Says.BLIND -> true
        // A copy-like read halts unless the own path is shut and the iPhone lag is unknown or at
        // least airFrom, which read() sets to iCh.
        Says.TAP, Says.COPY, Says.EITHER ->
            !(own.path == Path.SHUT && (iLag == null || iLag >= r.airFrom))
    }

    private object MicLayer { const val OPEN = "open" }

    enum class Says(val wire: String) {
        BLIND("blind"),
        OFF("off"),
        TAP("tap"),
        QUIET("quiet"),
        FAR("far"),
        COPY("copy"),
        EITHER("either"),
    }

    class Read(
        val says: Says,
        val scan: KeyedMatch.Scan,
        val p: Double,
        val head: Double,
        val headLag: Long,
        val headFrames: Int,
        /** The lag the head read stops at; null when nothing bounds it. */
        val until: Long?,
        val callTo: Long,
        val airTo: Long,
        /** The far phone's lag window; null without an iPhone lag. */
        val farFrom: Long?,
        val farTo: Long?,
        val copyDb: Double,
        val inDb: Double,
        val outDb: Double,
        /** Percentage of the expected frames that arrived. */
        val framesPct: Int,
        val beside: Double,
        val besideP: Double,
        val besideLag: Long,
        val leastDb: Double,
        /** Why nothing was watched; empty when the watch held. */
        val why: String = "",
        val airFrom: Long = 0,
    )

    /** The iPhone's loop lag less this phone's own lag, when both are known and positive. */
    fun path(ic: AirProbe.Calib?, c: AirProbe.Calib): Long? {
        /**
         * loopBestMs is preferred to loopLagMs; without either there is no path.
         */
        val loop = ic?.loopBestMs ?: ic?.loopLagMs ?: return null
        if (!c.earAudible) return null
        val own = c.ownLagMs ?: c.localLagMs ?: return null
        val iPath = loop - own
        /**
         * Example: loop 500, own 320 gives 180; zero or less gives null.
         */
        return if (iPath > 0) iPath else null
    }

    /** The latest lag at which this phone's own sound may still arrive, from the call's lags. */
    fun callTo(g: Guard, ic: AirProbe.Calib?, iLag: Long, iSlack: Long,
                airTo: Long, nearTo: Long): Long {
        val iPath = path(ic, g.calib)
        val loopTo = if (iPath == null) null else
            iLag - maxOf(MIN_PATH_MS, iPath - PATH_SLACK_MS) + iSlack + ic!!.loopSlackMs
        val shifted = g.shiftMs?.let { it + iLag - MIN_PATH_MS + iSlack + g.shiftSlackMs }
        // The first candidate is always present, so min() has an entry; the result never falls
        // below nearTo. Example: airTo 300, iLag 600 gives 460, loopTo 480, no shift: min 460,
        // then max with nearTo.
        return maxOf(nearTo, listOfNotNull(maxOf(airTo, iLag - MIN_PATH_MS), loopTo, shifted).min())
    }

    class Guard(val track: KeyedMatch.Track, val calib: AirProbe.Calib,
                val shiftMs: Long? = null, val shiftSlackMs: Long = 0)

    class Own(val path: Path, val why: String)

    fun read(
        g: Guard, bursts: List<KeyedMatch.Burst>,
        iLag: Long?, iSlack: Long, estimated: Boolean,
        t0: Long, endMs: Long,
        rnd: Random, ic: AirProbe.Calib? = null, permutations: Int = 500,
    ): Read {
        val tr = g.track
        val c = g.calib
        val gateMs = AirProbe.EST_MS

        /**
         * Estimated tracks get at least the 130 ms gate as slack.
         */
        val slack = maxOf(if (estimated) gateMs else 0L, tr.slackMs)
        // The own lag counts only where the ear was heard.
        val localLag = (if (c.earAudible) c.localLagMs else null) ?: 400L
        val fb = AirProbe.localTo(slack, localLag)
        val iCh = AirProbe.localTo(if (estimated) gateMs else 0L, localLag) + iSlack + 20L
        var to = fb
        if (iLag != null) to = callTo(g, ic, iLag, iSlack, fb, AirProbe.nearTo(slack))
        /**
         * The watch runs 1500 ms past the end, matching the scan's top lag.
         */
        val endEx = endMs + 1500L
        /**
         * 20 ms frames, at least one so the percentage below never divides by zero. Example: t0 0,
         * endMs 3500 gives 250 frames.
         */
        val totalN = ((endEx - t0) / 20L).toInt().coerceAtLeast(1)
        val (live, presentN) = KeyedMatch.live(tr, t0, endEx)
        val scan = KeyedMatch.scan(tr, bursts, -20L, 1500L)
        val p = if (scan.covered < 1) 1.0
            else KeyedMatch.pValue(tr, scan.mean, t0, bursts.size, -20L, 1500L, rnd, permutations)
        // Lag window in which the far phone is expected.
        val shiftSlack = iSlack + (if (g.shiftMs != null) g.shiftSlackMs else 0L)
        /**
         * Without a measured shift the window starts at the iPhone lag and reaches iLag plus the
         * own lag.
         */
        val shiftFrom = iLag?.let { it + (g.shiftMs ?: 0L) - shiftSlack - 20L }
        val shiftTo = iLag?.let { it + (g.shiftMs ?: localLag) + shiftSlack + 40L + slack }
        val shifted = iLag != null && (g.shiftMs != null || path(ic, c) != null)
        val bestShare = scan.mean >= 0.35 && scan.covered >= 1
        val bestConfident = bestShare && scan.covered >= scan.need && p < 0.01
        val early = bestShare && scan.lagMs <= to + 20L
        val inShift = bestConfident && shiftFrom != null && shiftTo != null &&
            scan.lagMs in shiftFrom..shiftTo
        val topDb = median(KeyedMatch.hitLevels(tr, bursts, scan.lagMs).values.flatten())
        // Hits this far under the ear level are explained by the far path.
        val androidFar = c.earAudible && ic != null && ic.androidFar &&
            !c.earLevelDb.isNaN() && !topDb.isNaN() && topDb <= c.earLevelDb - AIR_BELOW_DB
        val near = bestShare && scan.lagMs <= fb + 20L && iLag != null && iLag < iCh && !androidFar
        /**
         * A confident late best bounds the head read; otherwise the far window's start does; null
         * with neither.
         */
        val until: Long? = if (bestConfident && !early) scan.lagMs else shiftFrom
        /**
         * Unbounded, the plain scan up to `to` stands in, with presentN as its frame count.
         */
        val head = if (until == null) {
            val open = KeyedMatch.scan(tr, bursts, -20L, to)
            Triple(open.mean, open.lagMs, presentN)
        } else head(tr, bursts.map { it.seq }, bursts, to, until)
        /**
         * headP runs 200 full head scans, so it is reached only when the share is at least 0.35,
         * below HEAD_CLEAR and bounded by until.
         */
        val atOnce = head.first >= 0.35 &&
            (head.first >= HEAD_CLEAR || until == null || headP(tr, bursts, to, until, head.first, rnd) <= HEAD_P)
        val far: Long? = when {
            bestConfident && !early -> scan.lagMs
            // The far search starts at least 80 ms past the own window; shiftTo is non-null
            // whenever shiftFrom is.
            shiftFrom != null -> farOn(tr, bursts, maxOf(shiftFrom, to + 80L), shiftTo!!)
            else -> null
        }
        val besideState = beside(tr, bursts, to, far, until, rnd)
        val copyLag = when {
            atOnce -> head.second
            besideState.copy -> besideState.lag
            else -> scan.lagMs
        }
        val medianAt = median(KeyedMatch.hitLevels(tr, bursts, copyLag).values.flatten())

        val roomLeast = AirProbe.roomFloor(tr, bursts, t0, endEx, maxOf(maxOf(fb, to), scan.lagMs) + 120)
        val watched = watch(tr, bursts, until ?: maxOf(fb, to), c, t0, endEx)
        val deaf = !c.roomLevelDb.isNaN() && !roomLeast.isNaN() &&
            roomLeast < c.roomLevelDb - 10.0
        /**
         * Fewer than 80 % of the expected frames makes the read blind.
         */
        val missing = presentN < totalN * 0.8

        /**
         * Capped at 100 % when more frames arrive than expected.
         */
        val frames = (minOf(totalN, presentN) * 100L / totalN).toInt()
        val watchBroken = when {
            missing -> "missing frames"
            !watched.live -> "gaps around a burst"
            live < presentN * 0.8 && !watched.gate -> "zeros"
            deaf && (!bestConfident || early) -> "deafer than at the room check"
            c.earAudible && !watched.able -> "the room was too loud for it"
            else -> ""
        }
        /**
         * First match wins: missing frames beat everything, and the copy-like verdicts come before
         * watchBroken so a heard copy is never hidden as BLIND; FAR and QUIET only follow a sound
         * watch.
         */
        val cls = when {
            missing -> Says.BLIND
            live == 0 -> Says.OFF
            tap(tr, bursts, c, estimated) -> Says.TAP
            atOnce -> Says.COPY
            // An early best inside a confident far window is not a clean copy and falls to EITHER.
            early && !inShift -> Says.COPY
            early || near -> Says.EITHER
            bestShare && shiftFrom != null && scan.lagMs < shiftFrom && !shifted -> Says.EITHER
            besideState.copy -> Says.EITHER
            watchBroken.isNotEmpty() -> Says.BLIND
            bestConfident && (shiftTo == null || scan.lagMs <= shiftTo) -> Says.FAR
            !c.earAudible -> Says.OFF
            else -> Says.QUIET
        }
        /**
         * Positional call: topDb fills inDb, roomLeast fills outDb and iCh fills airFrom, so
         * reordering Read's fields would silently swap these values.
         */
        return Read(
            cls, scan, p, head.first, head.second, head.third, until, to, fb,
            shiftFrom, shiftTo,
            medianAt, topDb, roomLeast, frames, besideState.share, besideState.p, besideState.lag,
            watched.leastDb, watchBroken, iCh,
        )
    }

    /** The best head share over the lags up to `lagTo`, with its lag and judged frames. */
    private fun head(
        tr: KeyedMatch.Track, seqs: List<IntArray>, bursts: List<KeyedMatch.Burst>,
        lagTo: Long, until: Long,
    ): Triple<Double, Long, Int> {
        // Each burst keeps its timing but takes seqs[i] as its tune, so random tunes are read on
        // the same frames; seqs must match bursts in size.
        val shifted = bursts.mapIndexed { i, b -> KeyedMatch.Burst(b.onset, b.lenMs, seqs[i], b.noteMs) }
        // Stays at share 0, lag -20, 0 frames when no lag judges HEAD_MIN_FRAMES.
        var head = Triple(0.0, -20L, 0)
        var lag = -20L
        while (lag <= minOf(lagTo, until)) {
            val shares = AirProbe.heads(tr, shifted, lag, until)
            val frames = shares.sumOf { it.judged }
            if (frames >= HEAD_MIN_FRAMES) {
                val share = shares.sumOf { it.hits }.toDouble() / frames
                // The first qualifying lag is taken even at share 0; ties keep the earlier lag.
                if (head.third == 0 || share > head.first + 1e-12) head = Triple(share, lag, frames)
            }
            lag += 20L
        }
        return head
    }

    /** Share of random tunes whose head read reaches the observed share. */
    private fun headP(
        tr: KeyedMatch.Track, bursts: List<KeyedMatch.Burst>,
        lagTo: Long, until: Long, observed: Double, rnd: Random,
    ): Double {
        var ge = 0
        repeat(200) {
            val rnd2 = bursts.map { KeyedTune.sequence(rnd, it.seq.size) }
            if (head(tr, rnd2, bursts, lagTo, until).first >= observed - 1e-9) ge++
        }
        // Never zero; the smallest value is 1/201, about 0.005.
        return (ge + 1.0) / 201
    }

    /** The lag in `from..to` whose notes are best heard, when at least half of them are. */
    private fun farOn(tr: KeyedMatch.Track, bursts: List<KeyedMatch.Burst>, from: Long, to: Long): Long? {
        var best: Long? = null
        var bestShare = 0.0
        var lag = from
        while (lag <= to) {
            var judged = 0
            var hits = 0
            for (b in bursts) {
                frames(tr, b, b.seq, lag) { f, note ->
                    judged++
                    if (((1 shl note) and tr.on[f]) != 0) hits++
                }
            }
            val share = if (judged == 0) 0.0 else hits.toDouble() / judged
            if (share > bestShare + 1e-12) {
                best = lag
                bestShare = share
            }
            lag += 20L
        }
        // Null also when no lag judged any frame; ties keep the earliest lag.
        return if (bestShare >= 0.5) best else null
    }

    /** Calls `f` with each judged frame of a burst at lag `tau` and the note expected there. */
    private inline fun frames(
        tr: KeyedMatch.Track, b: KeyedMatch.Burst, seq: IntArray, tau: Long,
        f: (Int, Int) -> Unit,
    ) {
        for (i in seq.indices) {
            val from = b.onset + i.toLong() * b.noteMs + tau
            val to = minOf(b.onset + (i + 1).toLong() * b.noteMs, b.onset + b.lenMs) + tau
            // Notes under 40 ms are skipped, and 20 ms is trimmed from each edge. Example: a 100
            // ms note is judged from +20 to +80 ms.
            if (to - from < 2 * EDGE_MS) continue
            val lo = from + EDGE_MS
            val hi = to - EDGE_MS
            for (k in maxOf(0, tr.index(lo))..minOf(tr.size - 1, tr.index(hi))) {
                val t = tr.t0 + k * KeyedMatch.HOP_MS
                // Frames with note -2 are never judged; the time check drops frames that index
                // rounding let in.
                if (t >= lo && t <= hi && tr.note[k] != KeyedMatch.GAP) f(k, seq[i])
            }
        }
    }

    /** Per frame, the bit set of the notes the far phone may sound there. */
    private fun farNotes(tr: KeyedMatch.Track, bursts: List<KeyedMatch.Burst>, far: Long?): IntArray {
        val notes = IntArray(tr.size)
        // Without a far lag no bit is set, so no frame is excluded.
        if (far != null) {
            for (b in bursts) {
                val lo = maxOf(0, tr.index(b.onset + far - BESIDE_GAP_MS))
                val hi = minOf(tr.size - 1, tr.index(b.onset + b.lenMs + far + BESIDE_ECHO_MS))
                for (k in lo..hi) {
                    val t = tr.t0 + k * KeyedMatch.HOP_MS
                    // Seven offsets, -40 to 200 ms in 40 ms steps, cover early arrival and echo.
                    for (d in -BESIDE_FAR_MS..BESIDE_ECHO_MS step BESIDE_FAR_MS) {
                        val note = KeyedMatch.expected(b, t, far + d)
                        if (note >= 0) notes[k] = (1 shl note) or notes[k]
                    }
                }
            }
        }
        return notes
    }

    /** The tune heard beside the far phone's notes, and whether random tunes could not explain it. */
    private fun beside(
        tr: KeyedMatch.Track, bursts: List<KeyedMatch.Burst>, callTo: Long, far: Long?, until: Long?,
        rnd: Random,
    ): Beside {
        // Stops 80 ms before the far lag, else 40 ms before until, and never beyond callTo.
        val reach = minOf(callTo, when {
            far != null -> far - BESIDE_GAP_MS
            until == null -> Long.MAX_VALUE
            else -> until - BESIDE_FAR_MS
        })
        val farNotes = farNotes(tr, bursts, far)

        // Best share over the lags up to `reach`, counting only frames the far phone cannot explain.
        fun best(seqs: List<IntArray>): Pair<Double, Long> {
            var bestShare = 0.0
            var bestLag = -20L
            var lag = -20L
            while (lag <= reach) {
                var judged = 0
                var hits = 0
                bursts.forEachIndexed { i, b ->
                    frames(tr, b, seqs[i], lag) { f, note ->
                        val bit = 1 shl note
                        if ((farNotes[f] and bit) == 0) {
                            judged++
                            if ((bit and tr.on[f]) != 0) hits++
                        }
                    }
                }
                // Lags judging fewer than 20 frames are ignored.
                if (judged >= BESIDE_MIN_FRAMES) {
                    val share = hits.toDouble() / judged
                    if (share > bestShare + 1e-12) {
                        bestShare = share
                        bestLag = lag
                    }
                }
                lag += 20L
            }
            return bestShare to bestLag
        }

        val (share, lag) = best(bursts.map { it.seq })
        // Below BESIDE_MIN the 200 random runs are skipped and p is reported as 1.0.
        if (share < BESIDE_MIN) return Beside(share, 1.0, lag, false)
        var sum = 0.0
        var ge = 0
        repeat(BESIDE_RANDOM) {
            val random = best(bursts.map { KeyedTune.sequence(rnd, it.seq.size) }).first
            sum += random
            if (random >= share - 1e-9) ge++
        }
        val p = (ge + 1.0) / (BESIDE_RANDOM + 1)
        // With 200 random tunes, p ≤ 0.01 allows at most one random tune to reach the share, and
        // the share must also beat their mean by BESIDE_OVER.
        return Beside(share, p, lag, p <= BESIDE_P && share - sum / BESIDE_RANDOM >= BESIDE_OVER)
    }

    /** Whether the own microphone watched the bursts, and how quiet it could hear. */
    private fun watch(
        tr: KeyedMatch.Track, bursts: List<KeyedMatch.Burst>, until: Long,
        c: AirProbe.Calib, t0: Long, to: Long,
    ): Watch {
        tr.count(t0, to) { tr.zero[it] }
        // Zeros outside the bursts against all frames outside the bursts.
        val (shutFrames, airFrames) = tr.count(t0, to) { tr.zero[it] && outside(bursts, tr.t0 + it * KeyedMatch.HOP_MS) }.first to
            tr.count(t0, to) { outside(bursts, tr.t0 + it * KeyedMatch.HOP_MS) }.first
        // Zeros count as a gate when they fill enough of the frames outside the bursts.
        val gate = c.earAudible && airFrames > 0 && shutFrames >= airFrames * GATE_MIN
        // The level given to gated frames: the quietest tenth of the live frames.
        val zeroDb = if (!gate) Double.NaN
            else (0 until tr.size).mapNotNull { i -> tr.rms[i].takeIf { tr.live[i] && !it.isNaN() } }
                .sorted()
                .let { if (it.isEmpty()) Double.NaN else it[it.size / 10] }
        // Example: ear level -50 gives -64; ear level -60 gives -68.
        val shutFloor = if (c.earLevelDb.isNaN()) LEAST_DB else minOf(c.earLevelDb - EAR_OVER_U_DB, LEAST_DB)
        val levels = ArrayList<Double>()
        var live = bursts.isNotEmpty()
        for (b in bursts) {
            val from = b.onset - 20L
            // The keyed span lasts at least 80 ms past the onset.
            val heardTo = b.onset + maxOf(until, 80L)
            var keyedSeen = 0
            val lo = maxOf(0, tr.index(from))
            val hi = minOf(tr.size - 1, tr.index(b.onset + b.lenMs + until))
            for (f in lo..hi) {
                // Gated zeros count as watched and take the gated level.
                if (tr.note[f] != KeyedMatch.GAP && (tr.live[f] || gate && tr.zero[f])) {
                    if (tr.t0 + f * KeyedMatch.HOP_MS <= heardTo) keyedSeen++
                    levels.add(if (tr.live[f]) tr.need[f] else zeroDb)
                }
            }
            // Example: until 200 spans 220 ms or 11 frames, of which at least 9 must be watched.
            if (keyedSeen < (heardTo - from) / 20L * 0.8) live = false
        }
        levels.sort()
        val leastDb = if (levels.isEmpty()) Double.NaN
            else levels[minOf((levels.size * 0.5).toInt(), levels.size - 1)]
        return Watch(live, !leastDb.isNaN() && leastDb <= shutFloor, gate, leastDb)
    }

    private fun outside(bursts: List<KeyedMatch.Burst>, t: Long): Boolean =
        bursts.isEmpty() || bursts.all { b -> t < b.onset - 100 || t > b.onset + b.lenMs + 800 }

    /** Whether every note is heard at once and at one even level: the track carries what this phone plays. */
    private fun tap(tr: KeyedMatch.Track, bursts: List<KeyedMatch.Burst>, c: AirProbe.Calib, estimated: Boolean): Boolean {
        // Estimated tracks never count as a tap.
        if (bursts.isEmpty() || estimated || tr.est) return false
        val ceil = (if (c.earAudible) c.localLagMs else null) ?: 0L
        val scan = KeyedMatch.scan(tr, bursts, -20L, maxOf(60L, ceil))
        // Every burst must reach share 0.5.
        if (scan.shares.any { it < 0.5 }) return false
        val medians = KeyedMatch.hitLevels(tr, bursts, scan.lagMs).values
            .filter { it.size >= TAP_NOTE_FRAMES }
            .map { median(it) }
        // Every note of the tune needs at least TAP_NOTE_FRAMES levels.
        return medians.size == KeyedTune.U.size && medians.min() >= TAP_FROM_DB &&
            medians.max() - medians.min() <= TAP_SPREAD_DB
    }

    /** The read in words, cut to `NOTE_MAX` characters. */
    fun note(g: Guard, r: Read, own: Own, m: Mute?): String {
        val says = when (r.says) {
            Says.QUIET -> "heard nothing at once"
            Says.FAR -> "heard the far phone, nothing at once"
            Says.OFF -> "is no guard (${if (r.inDb.isNaN() && r.outDb.isNaN()) "only zeros" else "never heard this phone"})"
            Says.BLIND -> "watched nothing (${r.why}; ${r.framesPct} % of its frames)"
            Says.TAP -> "carries what this phone plays"
            Says.COPY -> "heard the tune at once"
            Says.EITHER -> "heard what may be this phone's own sound"
        }
        val measure = "best ${r.scan.lagMs} ms ${pct(r.scan.mean)} " +
            "(${r.scan.shares.joinToString("/") { "${Math.round(it * 100)}" }}) " +
            "p ${"%.3f".format(Locale.ROOT, r.p)}"
        val head = "at once ${pct(r.head)} of ${r.headFrames} frames (lag ${r.headLag}, " +
            "own sound to ${r.callTo}${r.until?.let { ", before $it" } ?: ""} ms)"
        val far = if (r.farFrom == null) "" else
            ", far phone ${r.farFrom}-${r.farTo} ms"
        val floor = "; level ${db(r.inDb)}, outside ${db(r.outDb)}, hears from ${db(r.leastDb)} dBFS"
        val shift = g.shiftMs?.let {
            "; hears ${if (it >= 0) "+" else ""}$it ms after the iPhone"
        } ?: ""
        val besidePart = "; beside ${pct(r.beside)} at ${r.besideLag} p ${"%.2f".format(Locale.ROOT, r.besideP)}"
        val muted = if (m == null) "" else "; mic ${m.layer.ifEmpty { "unknown" }}" +
            when (m.proven) { true -> " (rung proven)"; false -> " (rung not proven)"; null -> "" }
        val full = "own microphone $says: $measure; $head$far$besidePart$floor$shift$muted; " +
            "own sound ${own.path.wire}: ${own.why}"
        return if (full.length <= NOTE_MAX) full else full.take(NOTE_MAX)
    }

    private fun median(v: List<Double>): Double {
        if (v.isEmpty()) return Double.NaN
        val s = v.sorted()
        // Even sizes take the upper middle, e.g. [1, 2, 3, 4] gives 3.
        return s[v.size / 2]
    }

    private fun db(d: Double) = if (d.isNaN()) "none" else "%.0f".format(Locale.ROOT, d)

    private fun pct(d: Double) = "${Math.round(d * 100)} %"

    /** The beside probe's best share, its probability and lag, and whether it counts as a copy. */
    private class Beside(val share: Double, val p: Double, val lag: Long, val copy: Boolean)
}
