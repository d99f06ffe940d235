package com.ralvotec.relio.callsound

import app.tether.helper.CallFwd
import java.util.Locale
import java.util.Random
import kotlin.math.abs

/**
 * Judges what the iPhone heard while Android played the tune over the call:
 * a calibration take ([a]), the OFF take ([off]) and the rounds ([round]).
 */
object AirFwd {
    /**
     * Passed to `KeyedMatch.pValue` in both `off` and `round`; `off` also subtracts its first
     * value from the earliest OFF onset to get the start time for the permutation test.
     */
    val TIMING = HoldProbe.Timing(1200, 2400, 2000, 3600, 1200)

    /**
     * `round` searches for the OFF burst within the round's lag plus or minus this value, which is
     * seven 20 ms steps from lag − 60 to lag + 60.
     */
    const val OFF_TOL_MS = 60L

    /**
     * `clean` accepts a round only when both the round and the calibration used this capture name.
     */
    const val DOWN_CAPTURE = "voice_downlink"
    /**
     * `again` stops asking for rounds once this many results exist.
     */
    const val ROUNDS_MAX = 3
    /**
     * A share of the OFF burst at or above this value counts as heard, for the near, far and
     * own-speaker searches in `round`.
     */
    const val OFF_HEARD = 0.20
    /**
     * `roomLouder` flags the OFF window when it is more than this many dB above the median level
     * of the ON bursts.
     */
    const val OFF_OVER_DB = 6.0
    /**
     * When the OFF take's scan mean falls below this value, `off` takes the silent branch instead
     * of running the permutation test.
     */
    const val SILENT_MAX = 0.10

    /**
     * Rule Q needs `marginDb` of at least this value; a null margin rules Q out.
     */
    const val MARGIN_DB = 20.0

    /** How far the OFF take's level may sit above the room before it is too loud to judge. */
    const val ROOM_OVER_DB = 10.0

    /**
     * Rules Q and M need a lag of at least this value plus `want`; with `want` 40 the lag must be
     * at least 360 ms.
     */
    const val BACK_FROM = 320L
    /**
     * Two heard rounds agree when their lags differ by at most this value: 820 ms and 910 ms
     * agree, but 820 ms and 930 ms do not.
     */
    const val AGREE_MS = 100L

    /** The route id of the earpiece, for the route check. */
    const val EARPIECE = 1

    /**
     * The live-frame fraction required on the downlink track in `clean`, which is looser than the
     * 0.8 default of `watched`.
     */
    const val DOWN_LIVE = 0.5
    /**
     * The downlink's best mean share over lags 100–1500 ms must stay below this value for `clean`.
     */
    const val DOWN_MAX = 0.2
    /**
     * `stoodOut` needs `predDb` to exceed every downlink level by at least this many dB.
     */
    const val DOWN_OVER_DB = 6.0
    /**
     * `clean` fails when the predicted level is below this floor.
     */
    const val DOWN_LEAST_DB = -50.0

    const val GATE_PASSED = false

    /**
     * `margin` adds this value; for example, check −30 dB and round −45 dB gives −30 + 11 + 45 =
     * 26 dB, which clears `MARGIN_DB`.
     */
    const val OFF_OVER_ON_DB = 11.0

    /** Lines that end the rounds. */
    val LAST = setOf(4, 5, 6, 9, 10, 12)

    /** Lines whose rounds do not count as clean. */
    private val SET_ASIDE = setOf(1, 7, 8)

    /**
     * True only for evidence from source "air-test" with outcome `AIR_HEARD` whose route
     * `CallFwd.isMethod` accepts.
     */
    fun waits(e: MethodEvidence.Evidence): Boolean =
        e.source == "air-test" && e.outcome == MethodEvidence.Outcome.AIR_HEARD && CallFwd.isMethod(e.route)

    /**
     * Calibrates the iPhone's recording against the played bursts and reads its levels
     * and whether the melody came back.
     */
    fun a(iph: KeyedMatch.Track, down: KeyedMatch.Track,
          bursts: List<KeyedMatch.Burst>, capture: String, start: Int,
          rnd: Random, permutations: Int = 500): A {
        // With no bursts nothing can be calibrated, and `hears` is false, so `off` is unjudged and
        // `round` passes `a.hears` false on to `AirProbe.pre`.
        if (bursts.isEmpty()) return A.none(capture, start)
        // The empty track, empty list and null fill the calibration inputs this take does not use.
        val c = AirProbe.calibrateIphone(iph, down, bursts, KeyedMatch.Track(emptyList()),
            emptyList(), null, rnd, permutations)
        // With no room microphone shown, `hears` is false, `back` is null and both note levels are
        // NaN.
        if (!c.roomMic) return A(false, c.downlink, null, c.roomLevelDb, Double.NaN,
            Double.NaN, capture, start, c)
        // Scans the iPhone track from −20 ms up to `AirProbe.localMax` of the track's `est`, and
        // its lag is used to read `iphDb`.
        val scan = KeyedMatch.scan(iph, bursts, -20L,
            AirProbe.localMax(iph.est))
        val back = AirProbe.loop(iph, bursts, AirProbe.localTo(iph.est, c.iphoneLagMs))
        // `downDb` is read only when the calibration shows the downlink and gives a lag; otherwise
        // it is NaN, and `predDb` in `round` then becomes NaN and `clean` fails.
        return A(true, c.downlink, back,
            c.roomLevelDb, hitDb(iph, bursts, scan.lagMs),
            c.downLagMs?.takeIf { c.downlink }?.let { hitDb(down, bursts, it) } ?: Double.NaN, capture, start, c)
    }

    /** Whether the calibration shows the downlink. */
    fun d(iph: KeyedMatch.Track, down: KeyedMatch.Track,
          bursts: List<KeyedMatch.Burst>, rnd: Random, permutations: Int = 500): Boolean {
        // Runs the calibration again and keeps only `downlink`; `method` needs this to be true
        // when the agreeing pair needs D.
        return bursts.isNotEmpty() && AirProbe.calibrateIphone(iph, down, bursts,
            KeyedMatch.Track(emptyList()), emptyList(), null, rnd, permutations).downlink
    }

    private fun hitDb(tr: KeyedMatch.Track, b: List<KeyedMatch.Burst>, lag: Long): Double =
        KeyedMatch.noteLevel(tr, b, lag)

    /**
     * `hears` gates both `off` and `round`, and `capture` and `start` must match the round's
     * values for `clean` to pass.
     */
    class A(
        val hears: Boolean,
        val down: Boolean,
        val back: Long?,
        val roomDb: Double,
        val iphDb: Double,
        val downDb: Double,
        val capture: String,
        val start: Int,
        val calib: AirProbe.Calib,
    ) {
        companion object {
            /**
             * The value used when no bursts were played: nothing heard, all levels NaN, and
             * `AirProbe.Calib.NONE`.
             */
            fun none(capture: String, start: Int): A = A(
                false,
                false,
                null,
                Double.NaN,
                Double.NaN,
                Double.NaN,
                capture,
                start,
                AirProbe.Calib.NONE,
            )
        }
    }

    // ─── OFF take ────────────────────────────────────────────────────────────

    class OffPlayed(
        /** The bursts that played, in order. */
        val bursts: List<KeyedMatch.Burst>,
        val held: Boolean,
        val exact: Boolean,
        val routed: List<Int>,
        /** Why the take cannot be judged, if any. */
        val bad: String? = null,
    )

    /**
     * `best` holds the scan mean; `lagMs` is set only for `AT_ONCE` and `CALL`, and `endMs` only
     * for `AT_ONCE`.
     */
    class Off(
        val says: Says,
        val best: Double,
        val lagMs: Long?,
        val endMs: Long?,
        val why: String = "",
    ) {
        companion object {
            fun unjudged(why: String, best: Double = Double.NaN): Off =
                Off(Says.UNJUDGED, best, null, null, why)
        }
    }

    /** Judges the take played with the switch held off. */
    fun off(iph: KeyedMatch.Track, p: OffPlayed, a: A, rnd: Random, permutations: Int = 500): Off {
        // The checks run in order and the first that fails gives the reason; routes must cover
        // every burst and all be the earpiece.
        if (!a.hears) return Off.unjudged("the iPhone was not shown to hear")
        p.bad?.let { return Off.unjudged(it) }
        if (p.bursts.size < 2) return Off.unjudged("not played")
        if (!p.held) return Off.unjudged("the switch was not held off")
        if (!p.exact) return Off.unjudged("its times were estimated")
        if (p.routed.size < p.bursts.size) return Off.unjudged("not on the earpiece")
        if (p.routed.any { it != EARPIECE }) return Off.unjudged("not on the earpiece")
        // `want` is the track's slack, and it sets the 400 ms at-once limit below.
        val want = iph.slackMs
        val window = KeyedMatch.scan(iph, p.bursts, -20L, 1500L)
        // Silent is accepted only if each burst's window had at least 80% live frames and the
        // level is no more than 10 dB above the room; for example, room −60 dB and level −52 dB
        // gives silent, while −48 dB gives "too loud", and a NaN level also gives "too loud".
        if (window.mean < SILENT_MAX) {
            val noGap = p.bursts.all { watched(iph, it.onset - 20L,
                it.onset + it.lenMs + 1500L) }
            val lo = p.bursts.minOf { it.onset }
            val hi = p.bursts.maxOf { it.onset + it.lenMs }
            val levelDb = KeyedMatch.level(iph, lo, hi + 1500L)
            return when {
                !noGap -> Off.unjudged("frames were missing", window.mean)
                levelDb.isNaN() || a.roomDb.isNaN() || levelDb > a.roomDb + ROOM_OVER_DB ->
                    Off.unjudged("the room was too loud", window.mean)
                else -> Off(Says.SILENT, window.mean, null, null)
            }
        }
        // The p-value compares the observed mean against permuted burst times on the same lag
        // range of −20 to 1500 ms.
        val pValue = KeyedMatch.pValue(iph, window.mean, p.bursts.minOf { it.onset } - TIMING.first,
            p.bursts.size, -20L, 1500L, rnd, permutations, TIMING)
        // Every burst must be covered and p must be below 0.01; otherwise the take is "partly
        // heard".
        if (window.covered < p.bursts.size || pValue >= 0.01) {
            return Off.unjudged("partly heard", window.mean)
        }
        // With slack 40, a lag up to 440 ms is `AT_ONCE` and its plateau end is kept, while a lag
        // of 500 ms is `CALL`.
        return if (window.lagMs <= want + 400L)
            Off(Says.AT_ONCE, window.mean, window.lagMs, AirProbe.plateauEnd(iph, p.bursts, window))
        else Off(Says.CALL, window.mean, window.lagMs, null)
    }

    /** Whether at least `g` of the 20 ms frames between `o` and `e` were live. */
    private fun watched(tr: KeyedMatch.Track, o: Long, e: Long, g: Double = 0.8): Boolean {
        // Only the first value from `live` is used here; for o=0 and e=1000 that is 50 frames
        // times 0.8, so 40 live frames are needed.
        val (watched, _) = KeyedMatch.live(tr, o, e)
        return watched >= (e - o) / 20L * g
    }

    // ─── rounds ──────────────────────────────────────────────────────────────

    class Round(
        val method: String,
        val iph: KeyedMatch.Track,
        val down: KeyedMatch.Track,
        val on: List<KeyedMatch.Burst>,
        val off: KeyedMatch.Burst?,
        val control: KeyedMatch.Burst?,
        val t0: Long,
        val endMs: Long,
        val routed: List<Int>,
        val keysHeld: Boolean?,
        val offExact: Boolean,
        val estimated: Boolean,
        val settled: Boolean,
        val disturbed: String?,
        val howl: Boolean,
        val layer: String,
        val remote: AirProbe.Remote?,
        val capture: String,
        val start: Int,
    )

    class Result(
        val heard: Boolean,
        val line: Int,
        val why: String,
        val earWhy: EarWhy?,
        val rule: Rule?,
        val lagMs: Long,
        val scan: KeyedMatch.Scan?,
        val p: Double,
        val off: Double?,
        val offAny: Double?,
        val near: Double?,
        val control: KeyedMatch.Control?,
        val down: Double?,
        val predDb: Double,
        val found: Boolean,
        val routed: List<Int>,
        val keysHeld: Boolean?,
        val layer: String,
    ) {
        /**
         * Lines in `LAST` stop further rounds and decide the `method` verdict at once.
         */
        val last: Boolean get() = line in LAST

        /**
         * A heard round passed by rule Q or M, not by T, needs the downlink shown again by `d`.
         */
        val needsD: Boolean get() = heard && rule != Rule.T

        val clean: Boolean get() = line !in SET_ASIDE

        /**
         * `HEARD` follows `heard` alone; every other line maps to `UNCLEAR`.
         */
        val air: AirProbe.Result
            get() = AirProbe.Result(if (heard) AirProbe.Verdict.HEARD else AirProbe.Verdict.UNCLEAR, why, scan, p,
                near, control, off, found = found)
    }

    /** The best share of the OFF burst over lags `o`..`e` in 20 ms steps, and where it was. */
    private fun roundOffBest(off: KeyedMatch.Burst?, r: Round, o: Long, e: Long): Pair<Double, Long> {
        // The share must beat the best by more than 1e-12, so on ties the earliest lag wins; a
        // null burst returns (0.0, o).
        var b = 0.0
        var w = o
        var t = o
        while (off != null && t <= e) {
            val coverage = KeyedMatch.share(r.iph, off, t).share
            if (coverage > b + 1e-12) {
                b = coverage
                w = t
            }
            t += 20
        }
        return b to w
    }

    /** Whether some burst before (or, with `side`, after) the OFF burst was heard. */
    private fun roundSide(off: KeyedMatch.Burst?, r: Round, scan: KeyedMatch.Scan, side: Boolean): Boolean {
        // An ON burst counts as heard on a side when its scan share is at least 0.5, and a null
        // OFF burst gives false.
        return off != null && r.on.indices.any {
            (if (side) r.on[it].onset > off.onset else r.on[it].onset < off.onset) && scan.shares[it] >= 0.5
        }
    }

    fun round(r: Round, a: A, b: Off, marginDb: Double?,
              rnd: Random, permutations: Int = 500): Result {
        val refusal = AirProbe.pre(r.iph, r.on, r.t0, r.endMs, r.settled,
            r.disturbed, r.howl, r.remote, true, a.roomDb, a.hears)
        if (refusal != null) {
            return Result(false, 1, refusal, null, null, 0, null, 1.0, null, null, null,
                null, null, Double.NaN, false, r.routed, r.keysHeld, r.layer)
        }
        // Estimated times add 130 ms to the slack before any lag limit is derived from it.
        val want = (if (r.estimated) AirProbe.EST_MS else 0L) + r.iph.slackMs
        // ON bursts are scanned only from 140 ms onward.
        val scan = KeyedMatch.scan(r.iph, r.on, 140L, 1500L)
        // Too little coverage with a mean below 0.35 skips the permutation test and sets p to 1.0.
        val p = if (scan.covered < scan.need && scan.mean < 0.35) {
            1.0
        } else {
            KeyedMatch.pValue(r.iph, KeyedMatch.maxMean(r.iph, r.on, 140L, 1500L), r.t0, r.on.size, 140L, 1500L,
                rnd, permutations, TIMING)
        }
        val lag = scan.lagMs
        val pass = scan.covered >= scan.need && p < 0.01
        val control = r.control?.let { KeyedMatch.control(r.iph, it, lag) }
        val off = r.off
        val ownMax = want + 400L
        // Three searches of the OFF burst: near the ON lag, past Android's own reach (`want` + 420
        // to 1500 ms), and within that reach (−20 ms to `want` + 400).
        val offBest = roundOffBest(off, r, lag - OFF_TOL_MS, lag + OFF_TOL_MS).first
        val offAny = roundOffBest(off, r, want + 420L, 1500L).first
        val offHeard = offBest >= OFF_HEARD || offAny >= OFF_HEARD
        val (ownBest, ownAt) = roundOffBest(off, r, -20L, ownMax)
        val ownHeard = ownBest >= OFF_HEARD
        // `bEnd` is null for a silent OFF take, the plateau end (or 400 if none) for `AT_ONCE`,
        // and 400 otherwise.
        val bEnd: Long? = when (b.says) {
            Says.SILENT -> null
            Says.AT_ONCE -> b.endMs ?: 400L
            else -> 400L
        }
        // If the OFF burst was heard within reach, the reach extends to where it peaked.
        val reach = if (ownHeard) maxOf(bEnd ?: 0L, ownAt) else bEnd
        // Never later than 100 ms before the lag; for example, a lag of 600 ms caps it at 500 ms.
        val apartTo = minOf(AirProbe.localTo(want, reach), lag - 100L)
        // `bestApart` is searched only for passing rounds with a range that starts at or after −20
        // ms; otherwise it is 0.0.
        val bestApart = if (pass && apartTo >= -20L) {
            KeyedMatch.bestApart(r.iph, r.on, -20L, apartTo, lag)
        } else {
            0.0
        }
        val down = KeyedMatch.maxMean(r.down, r.on, 100L, 1500L)
        // Scales the calibration's downlink level by the change in iPhone level; for example,
        // downDb −40, iphDb −30 and a round level of −36 gives −46 dB.
        val predDb = a.downDb + (hitDb(r.iph, r.on, lag) - a.iphDb)
        val clean = clean(r, a, down, predDb)
        // T needs only a late enough lag, while Q and M also need a method other than
        // "callfwd_mic", a clean downlink and a lag of at least `BACK_FROM` + `want`.
        val rule = if (!pass) {
            null
        } else if (lag >= AirProbe.heardFrom(want, 400L)) {
            Rule.T
        } else if (r.method != "callfwd_mic" && clean && lag >= BACK_FROM + want) {
            if (b.says == Says.SILENT && !ownHeard && marginDb != null && marginDb >= MARGIN_DB &&
                lag >= AirProbe.heardFrom(want, null)) {
                Rule.Q
            } else if (b.says == Says.AT_ONCE && lag >= AirProbe.heardFrom(want, reach)) {
                Rule.M
            } else {
                null
            }
        } else {
            null
        }
        val shares = scan.shares.joinToString("/") { pct(it) }
        val detail = "lag $lag ms, ${scan.covered} of ${r.on.size} bursts covered ($shares), p " +
            String.format(Locale.ROOT, "%.3f", p)

        fun res(line: Int, why: String, earWhy: EarWhy? = null): Result =
            Result(line == 0, line, "$why ($detail)", earWhy, if (line == 0) rule else null, lag, scan, p,
                offBest, offAny, bestApart, control, down, predDb, pass, r.routed, r.keysHeld, r.layer)

        if (!pass) return res(2, "not heard clearly")
        if (!roundSide(off, r, scan, false) || !roundSide(off, r, scan, true)) {
            return res(3, "no burst heard on both sides of the OFF burst")
        }
        if (r.keysHeld != true || !r.offExact) {
            return res(4, if (r.keysHeld != true) "the switch was not held off" else "the OFF burst's time is not known")
        }
        if (r.routed.size < r.on.size + 1 || r.routed.any { it != EARPIECE }) {
            return res(5, "Android's sound was not on its earpiece", EarWhy.ROUTE)
        }
        if (!MethodEvidence.MUTED_LAYERS.contains(r.layer)) {
            return res(6, "Android's microphone was not muted (${r.layer.ifEmpty { "not known" }})", EarWhy.MIC_OPEN)
        }
        if (control != null && AirProbe.controlFailed(control)) return res(7, "the control window matched too")
        if (control != null && AirProbe.controlNoisy(control)) {
            return res(7, "something sounded on the tune's notes in the silent window")
        }
        if (!offWatched(r, off!!, lag, ownMax) || (!offHeard && roomLouder(r, off, lag))) {
            return res(8, "the OFF burst was not watched")
        }
        if (offHeard) return res(9, "heard with the switch off too")
        if (b.says == Says.CALL) return res(10, "what plays here gets up the call with the switch off")
        if (a.back != null) return res(10, "the iPhone's melody came back, so Android's microphone is open")
        if (scan.spreadMs > 60L) return res(11, "the bursts' lags did not agree")
        if (bestApart >= 0.35) return res(12, "a copy came at once too")
        if (rule == null) return res(13, "Android's own speaker is not ruled out", EarWhy.OWN_SPEAKER)
        return res(0, "heard from the far loudspeaker")
    }

    /** Whether the OFF burst's windows, around the lag and past Android's own reach, were live. */
    private fun offWatched(r: Round, off: KeyedMatch.Burst, lag: Long, ownMax: Long): Boolean =
        watched(r.iph, off.onset + lag - 60L, off.onset + off.lenMs + lag + 60L) &&
            watched(r.iph, off.onset + ownMax, off.onset + off.lenMs + 1500L)

    /** Whether the OFF window at the lag is louder than the ON bursts' median level. */
    private fun roomLouder(r: Round, off: KeyedMatch.Burst, lag: Long): Boolean {
        // A NaN level on either side counts as louder, so the OFF burst is treated as unwatched.
        val offDb = KeyedMatch.level(r.iph, off.onset + lag - 60L, off.onset + off.lenMs + lag + 60L)
        val onDb = AirProbe.median(r.on.map {
            KeyedMatch.level(r.iph, it.onset + lag, it.onset + it.lenMs + lag)
        }.filter { !it.isNaN() })
        return offDb.isNaN() || onDb.isNaN() || offDb > onDb + OFF_OVER_DB
    }

    /** Whether the downlink capture of this round is clean enough to clear Android's own speaker. */
    private fun clean(r: Round, a: A, down: Double, predDb: Double): Boolean {
        // The round and the calibration must share the downlink capture name and start index, and
        // the calibration must show the downlink.
        if (r.capture != DOWN_CAPTURE || a.capture != DOWN_CAPTURE || !a.down || a.start != r.start) return false
        val from = r.on.minOf { it.onset } + 100L
        val to = r.on.maxOf { it.onset + it.lenMs } + 1500L
        // Needs at least 80% of `live().second` frames, half the watched frames, a low downlink
        // share, and a predicted level that is real and stands out.
        return KeyedMatch.live(r.down, from, to).second >= (to - from) / 20L * 0.8 &&
            watched(r.down, from, to, DOWN_LIVE) && down < DOWN_MAX && !predDb.isNaN() &&
            predDb >= DOWN_LEAST_DB && stoodOut(r, predDb)
    }

    /** Whether the predicted level stays above the downlink's level at every lag and burst. */
    private fun stoodOut(r: Round, predDb: Double): Boolean {
        // Checks 71 lags from 100 to 1500 ms; a single NaN level or a shortfall at any burst fails
        // the whole check.
        for (lag in 100L..1500L step 20L) {
            val below = r.on.any {
                val level = KeyedMatch.level(r.down, it.onset + lag, it.onset + it.lenMs + lag)
                level.isNaN() || predDb < level + DOWN_OVER_DB
            }
            if (below) return false
        }
        return true
    }

    // ─── verdict ─────────────────────────────────────────────────────────────

    /** The first two heard rounds whose lags agree. */
    fun pair(rounds: List<Result>): Pair<Result, Result>? {
        // Scans heard rounds in order and returns the first agreeing pair found.
        val heard = rounds.filter { it.heard }
        for (i in heard.indices) {
            for (j in i + 1 until heard.size) {
                if (abs(heard[i].lagMs - heard[j].lagMs) <= AGREE_MS) return heard[i] to heard[j]
            }
        }
        return null
    }

    /** Whether another round should be played. */
    fun again(rounds: List<Result>): Boolean {
        // Stops at three rounds, at any ending line or at an agreeing pair.
        if (rounds.size >= ROUNDS_MAX) return false
        if (rounds.any { it.last }) return false
        if (pair(rounds) != null) return false
        // Two clean rounds with nothing heard also stop the rounds.
        return !(rounds.count { it.clean } >= 2 && rounds.none { it.heard })
    }

    fun needsD(rounds: List<Result>): Boolean {
        val pair = pair(rounds) ?: return false
        return pair.first.needsD || pair.second.needsD
    }

    fun method(rounds: List<Result>, d: Boolean?): Method {
        // An ending line outranks any agreeing pair.
        rounds.firstOrNull { it.last }?.let { return Method(false, it.why, it.earWhy) }
        if (pair(rounds) != null) {
            if (needsD(rounds) && d != true) {
                return Method(false, "the downlink was not shown again", EarWhy.OWN_SPEAKER)
            }
            return Method(true, "two rounds agree", null)
        }
        // With more than one heard round but no pair, the reason is disagreement; otherwise the
        // last miss's reason is used, or "one round only".
        val lastMiss = rounds.lastOrNull { !it.heard }
        val why = if (rounds.count { it.heard } > 1) {
            "two rounds did not agree"
        } else {
            lastMiss?.why ?: "one round only"
        }
        return Method(false, why, lastMiss?.earWhy)
    }

    /**
     * Null unless both levels are present and finite.
     */
    fun margin(checkDb: Float?, roundDb: Float?): Double? =
        if (checkDb != null && roundDb != null && checkDb.isFinite() && roundDb.isFinite()) {
            checkDb + OFF_OVER_ON_DB - roundDb
        } else {
            null
        }

    fun evidence(r: Result, a: A, b: Off, marginDb: Double?): String {
        val end = b.endMs?.toString() ?: "-"
        val rule = r.rule ?: "line ${r.line}"
        val bWhy = if (b.why.isEmpty()) "" else " (${b.why})"
        val margin = marginDb?.let { db(it) } ?: "-"
        // The result is cut to 300 characters, so later fields can be lost.
        return ("L ${r.lagMs} $rule, off ${pct0(r.off)} any ${pct0(r.offAny)}, down ${pct0(r.down)}" +
            " pred ${db(r.predDb)}, B ${b.says.wire} ${pct0(b.best)} to $end$bWhy, margin $margin" +
            ", back ${a.back ?: "-"}, routes ${r.routed.joinToString("/")}, keys ${r.keysHeld ?: "-"}" +
            ", mic ${r.layer.ifEmpty { "-" }}").take(300)
    }

    /**
     * For example, 0.456 gives "46 %".
     */
    private fun pct(v: Double): String = "${Math.round(v * 100)} %"

    private fun pct0(v: Double?): String =
        if (v == null || v.isNaN()) "-" else "${Math.round(v * 100)}%"

    private fun db(v: Double): String =
        if (v.isNaN()) "-" else String.format(Locale.ROOT, "%.0f", v)

    /**
     * `of` returns null for null or for any unknown wire string.
     */
    enum class EarWhy(val wire: String) {
        EAR_ONLY("ear-only"),
        ROUTE("route"),
        OWN_SPEAKER("own-speaker"),
        MIC_OPEN("mic-open"),
        CANT_LISTEN("cant-listen");

        companion object {
            fun of(s: String?): EarWhy? = entries.firstOrNull { it.wire == s }
        }
    }

    class Method(
        val heard: Boolean,
        val why: String,
        val earWhy: EarWhy?,
    )

    /**
     * T comes from the lag alone, Q needs a silent OFF take and a margin, and M needs an at-once
     * OFF take.
     */
    enum class Rule {
        T,
        Q,
        M,
    }

    /**
     * `wire` is the text that `evidence` writes for each value.
     */
    enum class Says(val wire: String) {
        SILENT("silent"),
        AT_ONCE("at-once"),
        CALL("call"),
        UNJUDGED("unjudged"),
    }
}
