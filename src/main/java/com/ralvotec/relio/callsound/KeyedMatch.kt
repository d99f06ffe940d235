package com.ralvotec.relio.callsound

import java.util.HashMap
import java.util.Random
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Model of the keyed verdict: which of the four tones a frame unambiguously
 * carries, and, for a known play sequence, what fraction of the played notes
 * the track reports correctly at a lag.
 */
object KeyedMatch {
    /** Plays with fewer judged frames than this score 0 in bestApart(). */
    const val APART_MIN_FRAMES = 4

    /** Share at which a play counts as covered. */
    const val COVERED = 0.50

    /** Frames this close to a note span's edge are not judged. */
    const val EDGE_MS = 20L

    /** A tone must clear its own run floor by this much. */
    const val FLOOR_ABOVE_DB = 6.0

    /** Percentile of a tone's levels over the run's non-zero frames taken as its floor. */
    const val FLOOR_PCT = 0.20

    /** Note value of a frame that was not captured or was blanked. */
    const val GAP = -2

    /** Frame grid step. */
    const val HOP_MS = 20L

    const val LAG_STEP_MS = 20L

    /** Note value of a frame that carries no tone. */
    const val NO_NOTE = -1

    /** Margin the winning tone must keep over every [Feat.other] level. */
    const val OTHERS_DB = 6.0

    /** Default number of random trials in pValue(). */
    const val PERMUTATIONS = 500

    /** Margin a tone must keep over the frame's background. */
    const val SNR_DB = 6.0

    /** Shared live frames needed to score a lag in speech() (1 s). */
    const val SPEECH_MIN_FRAMES = 50

    /** The dominance margin: the winning tone must lead the other tones by this much. */
    const val TONAL_DB = 6.0

    /** One measured frame of the test sound. */
    class Feat(val t: Long, val rmsDb: Double, val zero: Boolean, val m: DoubleArray,
               val bg: Double, val est: Boolean = false,
               /** Levels of further tones the winner must dominate, when known;
               * null = only the four fixed tones are checked. */
               val other: DoubleArray? = null)

    /** Per-frame readings on the HOP_MS grid. Note -1: no tone, -2: gap, 0..3: the tone heard. */
    class Track private constructor(val t0: Long, val size: Int,
                                    val frames: Int) {
        /**
         * Grid size rounds the time span to the nearest step, plus one. For example, frames at
         * 1000, 1040 and 1059 give ((59 + 10) / 20) + 1 = 4 slots. An empty list gives size 0 and
         * t0 0. Frames landing in the same slot overwrite each other, so the later one in the list
         * wins.
         */
        constructor(frames: List<Feat>, clockSlackMs: Long = 0,
                    minDb: Double = -65.0) :
                this(frames.minOfOrNull { it.t } ?: 0L,
                     if (frames.isEmpty()) 0 else
                         (((frames.maxOf { it.t } - (frames.minOfOrNull { it.t } ?: 0L)) + HOP_MS / 2) / HOP_MS).toInt() + 1,
                     frames.size) {
            est = frames.any { it.est }
            this.clockSlackMs = clockSlackMs
            // Per-tone floor: the FLOOR_PCT percentile of the run's non-zero frames.
            val liveFrames = frames.filter { !it.zero }
            for (n in 0..3) {
                val mags = liveFrames.map { it.m[n] }.sorted()
                // The percentile index is clamped to the last element. For example, 10 live levels
                // give index 2, the third lowest. With no live frames the floor is 0.0, so a tone
                // must then reach FLOOR_ABOVE_DB itself.
                floor[n] = if (mags.isEmpty()) 0.0
                           else mags[min((mags.size * FLOOR_PCT).toInt(), mags.size - 1)]
            }
            frames.forEach { f ->
                val i = index(f.t)
                if (i !in 0 until size) return@forEach
                zero[i] = f.zero
                live[i] = !f.zero
                rms[i] = f.rmsDb
                note[i] = hit(f, floor, minDb)
                // Bit mask of every tone that sounds, dominant or not. For example, tones 0 and 2
                // give 5, while note may still be -1.
                on[i] = if (f.zero) 0 else (0..3).sumOf { n -> if (sounds(f, floor, n, minDb)) 1 shl n else 0 }
                // Uses the highest floor of all four tones, not the verdict tone's own. For
                // example, minDb -65, bg -50 and floors up to -60 give max(-65, -44, -54) = -44.
                if (!f.zero) need[i] = max(minDb, max(f.bg + TONAL_DB, TONAL_DB + floor.max()))
                // snr and noteDb are set only for frames with a verdict tone. Elsewhere they keep
                // 0.0 and NaN.
                if (note[i] >= 0) { snr[i] = f.m[note[i]] - f.bg
                                   noteDb[i] = f.m[note[i]] }
                tonal[i] = note[i] >= 0
            }
        }

        /**
         * Slots no frame fell into stay gaps (-2).
         */
        val note = IntArray(size) { GAP }
        val tonal = BooleanArray(size)
        val zero = BooleanArray(size)
        val live = BooleanArray(size)
        /** Per frame: bit n set when tone n sounds. */
        val on = IntArray(size)
        /** Per frame: the level a tone had to clear to be called. */
        val need = DoubleArray(size) { Double.NaN }
        /** Per frame: the verdict tone's clearance above the background, dB. */
        val snr = DoubleArray(size)
        /** Per frame: the verdict tone's level itself, dB. */
        val noteDb = DoubleArray(size) { Double.NaN }
        val rms = DoubleArray(size) { Double.NaN }
        val floor = DoubleArray(4)
        /** Some frame came with an estimated time. */
        var est = false
            private set
        /** The clock slack the track was built with. */
        var clockSlackMs = 0L
            private set
        val endT get() = t0 + (size - 1) * HOP_MS
        /** Display tolerance: the clock slack, plus 130 ms when the frames sit on estimated times. */
        val slackMs get() = clockSlackMs + if (est) AirProbe.EST_MS else 0L

        /**
         * Adding HOP_MS / 2 rounds to the nearest slot. floorDiv keeps times before t0 negative
         * instead of rounding them toward zero. For example, t0 - 15 gives floorDiv(-5, 20) = -1,
         * which callers clamp or reject.
         */
        fun index(t: Long) = java.lang.Math.floorDiv(t - t0 + HOP_MS / 2, HOP_MS).toInt()
        fun at(i: Int) = if (i in 0 until size) note[i] else GAP
        fun count(from: Long, to: Long, cond: (Int) -> Boolean): Pair<Int, Int> {
            var total = 0; var hits = 0
            val a = maxOf(0, index(from)); val b = minOf(size - 1, index(to))
            // Gap frames count in neither total nor hits. An empty or out-of-track range gives (0,
            // 0).
            if (a <= b) for (i in a..b) if (note[i] != GAP) { total++; if (cond(i)) hits++ }
            return hits to total
        }

        /** Copy with the given time spans marked as gaps. */
        fun without(ranges: List<LongRange>): Track =
            Track(this, ranges)

        /** Copy constructor: same arrays deep-copied, listed ranges blanked. */
        private constructor(src: Track, ranges: List<LongRange>) : this(src.t0, src.size, src.frames) {
            System.arraycopy(src.note, 0, note, 0, size)
            System.arraycopy(src.tonal, 0, tonal, 0, size)
            System.arraycopy(src.zero, 0, zero, 0, size)
            System.arraycopy(src.live, 0, live, 0, size)
            System.arraycopy(src.on, 0, on, 0, size)
            System.arraycopy(src.need, 0, need, 0, size)
            System.arraycopy(src.snr, 0, snr, 0, size)
            System.arraycopy(src.rms, 0, rms, 0, size)
            System.arraycopy(src.noteDb, 0, noteDb, 0, size)
            System.arraycopy(src.floor, 0, floor, 0, 4)
            est = src.est
            clockSlackMs = src.clockSlackMs
            for (r in ranges) {
                val a = maxOf(0, index(r.first)); val b = minOf(size - 1, index(r.last))
                // Blanking clears note, live, tonal, on and need only. zero, rms, snr and noteDb
                // keep their values, but readers gate them on note or live. A range outside the
                // track leaves a > b and blanks nothing.
                for (i in a..b) { note[i] = GAP; live[i] = false; tonal[i] = false; on[i] = 0; need[i] = Double.NaN }
            }
        }
    }

    /**
     * A tone sounds when it clears [minDb], the frame's background by
     * TONAL_DB and its own run floor by FLOOR_ABOVE_DB.
     */
    private fun sounds(f: Feat, floor: DoubleArray, n: Int, minDb: Double): Boolean =
        f.m[n] >= minDb &&
            f.m[n] - f.bg >= TONAL_DB &&
            f.m[n] - floor[n] >= FLOOR_ABOVE_DB

    /**
     * The track's reading of one frame: the first tone that sounds and leads
     * every other fixed tone by TONAL_DB and every [Feat.other] level by
     * OTHERS_DB; -1 when none does or the frame is zero.
     */
    fun hit(f: Feat, floor: DoubleArray, minDb: Double = -65.0): Int {
        if (f.zero) return NO_NOTE
        for (n in 0..3) {
            if (!sounds(f, floor, n, minDb)) continue
            // A tone that leads all three others by a positive margin is unique, so loop order
            // never changes the result.
            if (!(0..3).all { it == n || f.m[n] - f.m[it] >= TONAL_DB }) continue
            val foreign = f.other
            if (foreign != null && !foreign.all { f.m[n] - it >= OTHERS_DB }) continue
            return n
        }
        return NO_NOTE
    }

    class Share(val hits: Int, val judged: Int) {
        val share get() = if (judged == 0) 0.0 else hits.toDouble() / judged
    }

    /** One play: the notes of [seq], [noteMs] each, from [onset] for [lenMs]. */
    class Burst(val onset: Long, val lenMs: Long, val seq: IntArray,
                val noteMs: Int = KeyedTune.NOTE_MS,
                val cut: Boolean = false)

    /** Hits over judged frames of one play at lag [tau]; notes equal to [skip] are left out. */
    fun share(tr: Track, b: Burst, tau: Long, skip: Int = -1): Share {
        var hits = 0; var judged = 0
        for (i in b.seq.indices) {
            if (skip >= 0 && b.seq[i] == skip) continue
            // The note's span, shifted by tau into the track.
            val from = b.onset + i.toLong() * b.noteMs + tau
            val to = minOf(b.onset + (i + 1).toLong() * b.noteMs, b.onset + b.lenMs) + tau
            // Spans shorter than two edges leave no frame after trimming EDGE_MS from each end.
            // Only a final note clipped by lenMs can be this short.
            if (to - from < 2 * EDGE_MS) continue
            // A note owns only the frames centered inside its span, away from its edges.
            val a = maxOf(0, tr.index(from + EDGE_MS)); val z = minOf(tr.size - 1, tr.index(to - EDGE_MS))
            for (k in a..z) {
                val t = tr.t0 + k * HOP_MS
                // index() rounds to the nearest slot, so a slot at the clamped ends can sit just
                // outside the trimmed span. The exact time is checked again here.
                if (t < from + EDGE_MS || t > to - EDGE_MS) continue
                val n = tr.at(k)
                // Gap frames are not judged; near a span edge, a frame showing
                // the neighbouring note is not charged.
                if (n == GAP) continue
                // Early and late mean within 2 * EDGE_MS of the span's start or end. With noteMs
                // 120 and from 1000, a frame at 1030 is early, and if it shows the previous note
                // it is neither a hit nor judged.
                val early = t - from < 2 * EDGE_MS
                val late = to - t < 2 * EDGE_MS
                if (n != b.seq[i] &&
                        ((early && i > 0 && n == b.seq[i - 1]) ||
                        (late && i < b.seq.size - 1 && n == b.seq[i + 1]))) continue
                judged++
                if (n == b.seq[i]) hits++
            }
        }
        return Share(hits, judged)
    }

    fun mean(tr: Track, bursts: List<Burst>, tau: Long): Double =
        if (bursts.isEmpty()) 0.0 else bursts.sumOf { share(tr, it, tau).share } / bursts.size

    /** Best mean share over the lags [from]..[to] in LAG_STEP_MS steps. */
    fun maxMean(tr: Track, bursts: List<Burst>, from: Long, to: Long): Double {
        var top = 0.0
        var t = from
        // from > to leaves the result at 0.0.
        while (t <= to) { top = max(top, mean(tr, bursts, t)); t += LAG_STEP_MS }
        return top
    }

    class Scan(val lagMs: Long, val shares: List<Double>, val mean: Double, val covered: Int,
               val need: Int, val spreadMs: Long, val snrDb: Double)

    /** Same sweep as maxMean, but exposing the winner's per-play shares and the
     * number of plays it covers. Ties keep the earlier lag. */
    fun scan(tr: Track, bursts: List<Burst>, from: Long, to: Long): Scan {
        /**
         * Empty when from > to, which returns the zero Scan below.
         */
        val lags = generateSequence(from) { it + LAG_STEP_MS }.takeWhile { it <= to }.toList()
        if (bursts.isEmpty() || lags.isEmpty())
            return Scan(from, emptyList(), 0.0, 0, HoldProbe.needed(bursts.size), 0, 0.0)
        val perPlay = bursts.map { b -> lags.map { share(tr, b, it).share } }
        var bi = 0; var bv = -1.0
        for (i in lags.indices) {
            val m = perPlay.sumOf { it[i] } / bursts.size
            // The epsilon makes a later lag win only by a real margin, so ties keep the earlier
            // lag.
            if (m > bv + 1e-12) { bv = m; bi = i }
        }
        val chosen = lags[bi]
        val shares = perPlay.map { it[bi] }
        val covered = shares.count { it >= COVERED }
        // Spread: the largest distance from the chosen lag to a covered play's
        // own nearest best-share lag.
        var spread = 0L
        perPlay.forEachIndexed { p, col ->
            if (shares[p] < COVERED) return@forEachIndexed
            val top = col.maxOrNull() ?: return@forEachIndexed
            // Among the lags where this play reaches its own best share, take the one closest to
            // the chosen lag. For example, with chosen 100 and peaks at 60 and 180, the play's
            // distance is 40.
            val edge = lags.indices.filter { col[it] >= top - 1e-12 }.minByOrNull { abs(lags[it] - chosen) } ?: return@forEachIndexed
            spread = max(spread, abs(lags[edge] - chosen))
        }
        // Median clearance above the background of the frames that heard the
        // expected note at the chosen lag.
        val snrs = mutableListOf<Double>()
        for (b in bursts) for (i in b.seq.indices) {
            val from = b.onset + i.toLong() * b.noteMs + chosen
            val to = minOf(b.onset + (i + 1).toLong() * b.noteMs, b.onset + b.lenMs) + chosen
            val a = maxOf(0, tr.index(from + EDGE_MS)); val z = minOf(tr.size - 1, tr.index(to - EDGE_MS))
            for (k in a..z) if (tr.at(k) == b.seq[i]) snrs += tr.snr[k]
        }
        snrs.sort()
        /**
         * For an even count this takes the upper middle value. For example, 4 values give index 2.
         */
        val median = if (snrs.isEmpty()) 0.0 else snrs[snrs.size / 2]
        return Scan(chosen, shares, bv.coerceAtLeast(0.0), covered, HoldProbe.needed(bursts.size), spread, median)
    }

    /**
     * Permutation test: [n] trials of freshly scheduled random plays with the
     * same timing, shifted by [t0] and swept over the same lags. Returns the
     * (k+1)/(n+1) estimate of P(random >= observed).
     */
    fun pValue(tr: Track, observed: Double, t0: Long, bursts: Int,
               from: Long, to: Long, rnd: Random, n: Int = PERMUTATIONS,
               timing: HoldProbe.Timing = KeyedTune.TIMING): Double {
        if (bursts <= 0) return 1.0
        var hits = 0
        repeat(n) {
            val hold = HoldProbe.schedule(rnd, bursts, timing = timing).shifted(t0).bursts
            val played = hold.map { b -> Burst(b.atMs, b.lenMs, KeyedTune.sequence(rnd, KeyedTune.notes(b.lenMs))) }
            // The 1e-9 tolerance counts ties with the observed score as hits.
            if (maxMean(tr, played, from, to) >= observed - 1e-9) hits++
        }
        // Add-one estimate, never 0. For example, n = 500 with no hits gives 1/501, about 0.002.
        return (hits + 1).toDouble() / (n + 1)
    }

    /** A control play's share, the tonal fraction of the non-gap frames in its
     * span, and how many such frames there were. */
    class Control(val share: Double, val tonal: Double, val judged: Int)

    fun control(tr: Track, c: Burst, tau: Long): Control {
        val s = share(tr, c, tau)
        /**
         * The tonal fraction covers the whole play span without edge trimming, unlike the share.
         */
        val (h, n) = tr.count(c.onset + tau, c.onset + c.lenMs + tau) { tr.tonal[it] }
        return Control(s.share, if (n == 0) 0.0 else h.toDouble() / n, n)
    }

    /** Best mean share over the swept lags; the same as maxMean. */
    fun best(tr: Track, bursts: List<Burst>, from: Long, to: Long): Double =
        maxMean(tr, bursts, from, to)

    /** Which sequence note the play put up at track time [t] at lag [tau]; -1 outside it. */
    fun expected(b: Burst, t: Long, tau: Long): Int {
        val k = t - b.onset - tau
        if (k < 0 || k >= b.lenMs) return -1
        // Worked example: onset 1000, tau 50, noteMs 120 and t 1300 give k = 250 and note index 2.
        val j = (k / b.noteMs).toInt()
        return if (j in b.seq.indices) b.seq[j] else -1
    }

    /** Best mean share over the swept lags, judging only tonal frames where the
     * play shifted by [apart] would show another note. Plays with fewer than
     * APART_MIN_FRAMES judged frames score 0. */
    fun bestApart(tr: Track, bursts: List<Burst>, from: Long, to: Long, apart: Long): Double {
        if (bursts.isEmpty()) return 0.0
        var top = 0.0
        var t = from
        while (t <= to) {
            var total = 0.0
            for (b in bursts) {
                var judged = 0; var own = 0
                // Same note ownership as share(): frames inside a span, away from its edges.
                for (i0 in b.seq.indices) {
                    val f = b.onset + i0.toLong() * b.noteMs + t
                    val z = minOf(b.onset + (i0 + 1).toLong() * b.noteMs, b.onset + b.lenMs) + t
                    if (z - f < 2 * EDGE_MS) continue
                    val a0 = maxOf(0, tr.index(f + EDGE_MS))
                    val b0 = minOf(tr.size - 1, tr.index(z - EDGE_MS))
                    for (k in a0..b0) {
                        val u = tr.t0 + k * HOP_MS
                        if (u < f + EDGE_MS || u > z - EDGE_MS) continue
                        // Gap and untonal frames are not judged.
                        val n = tr.at(k); if (n < 0) continue
                        // Frames where the shifted play shows the same note cannot tell the lags apart.
                        if (expected(b, u, apart) == b.seq[i0]) continue
                        judged++; if (n == b.seq[i0]) own++
                    }
                }
                // A play below APART_MIN_FRAMES still counts in the divisor, so it pulls the mean
                // down rather than dropping out.
                total += if (judged < APART_MIN_FRAMES) 0.0 else own.toDouble() / judged
            }
            top = max(top, total / bursts.size)
            t += LAG_STEP_MS
        }
        return top
    }

    /** RMS of the frames that heard the expected note at [tau], keyed by that note. */
    fun hitLevels(tr: Track, bursts: List<Burst>, tau: Long): Map<Int, List<Double>> {
        val byNote = HashMap<Int, MutableList<Double>>()
        for (b in bursts) for (i in b.seq.indices) {
            val f = b.onset + i.toLong() * b.noteMs + tau
            val z = minOf(b.onset + (i + 1).toLong() * b.noteMs, b.onset + b.lenMs) + tau
            val a = maxOf(0, tr.index(f + EDGE_MS)); val z0 = minOf(tr.size - 1, tr.index(z - EDGE_MS))
            // Frames with no RMS reading are left out. Notes never heard get no key.
            for (k in a..z0) if (tr.at(k) == b.seq[i] && !tr.rms[k].isNaN())
                byNote.getOrPut(b.seq[i]) { mutableListOf() } += tr.rms[k]
        }
        return byNote
    }

    /** Median level of the expected note over the frames that heard it at
     * [tau]; NaN when there were none. */
    fun noteLevel(tr: Track, bursts: List<Burst>, tau: Long): Double {
        val v = mutableListOf<Double>()
        for (b in bursts) for (i in b.seq.indices) {
            val f = b.onset + i.toLong() * b.noteMs + tau
            val z = minOf(b.onset + (i + 1).toLong() * b.noteMs, b.onset + b.lenMs) + tau
            val a = maxOf(0, tr.index(f + EDGE_MS)); val z0 = minOf(tr.size - 1, tr.index(z - EDGE_MS))
            for (k in a..z0) if (tr.at(k) == b.seq[i]) v += tr.noteDb[k]
        }
        if (v.isEmpty()) return Double.NaN
        v.sort(); return v[v.size / 2]
    }

    /** Live windows in [from]..[to]: (live, total windows judged). */
    fun live(tr: Track, from: Long, to: Long) = tr.count(from, to) { tr.live[it] }

    /** Median RMS of the live frames in [from]..[to]; NaN when there were none. */
    fun level(tr: Track, from: Long, to: Long): Double {
        val v = mutableListOf<Double>()
        var i = maxOf(0, tr.index(from)); val z = minOf(tr.size - 1, tr.index(to))
        // Blanked ranges are no longer live, so their kept RMS values are ignored here.
        while (i <= z) { if (tr.live[i] && !tr.rms[i].isNaN()) v += tr.rms[i]; i++ }
        if (v.isEmpty()) return Double.NaN
        v.sort(); return v[v.size / 2]
    }

    /**
     * The lag in [lagFrom]..[lagTo] at which B's live RMS envelope best
     * correlates (Pearson) with A's over [from]..[to]. Returns (correlation,
     * lag) at the peak, or null when no lag has SPEECH_MIN_FRAMES shared live
     * frames with varying levels.
     */
    fun speech(a: Track, b: Track, from: Long, to: Long,
               lagFrom: Long, lagTo: Long): Pair<Double, Long>? {
        // A frame's RMS when it carries live signal, else null.
        fun env(t: Track, ts: Long): Double? {
            val i = t.index(ts)
            if (i !in 0 until t.size || !t.live[i] || t.rms[i].isNaN()) return null
            return t.rms[i]
        }

        var peak: Pair<Double, Long>? = null
        var lag = lagFrom
        while (lag <= lagTo) {
            val xs = mutableListOf<Double>(); val ys = mutableListOf<Double>()
            var t = from
            while (t <= to) {
                // B is read at t + lag, so a positive lag means B's envelope trails A's.
                val av = env(a, t); val bv = env(b, t + lag)
                if (av != null && bv != null) { xs += av; ys += bv }
                t += HOP_MS
            }
            if (xs.size >= SPEECH_MIN_FRAMES) {
                val mx = xs.average(); val my = ys.average()
                var num = 0.0; var dx = 0.0; var dy = 0.0
                for (i in xs.indices) { val x = xs[i] - mx; val y = ys[i] - my
                                         num += x * y; dx += x * x; dy += y * y }
                // A constant envelope has no variance and no defined correlation, so that lag is
                // skipped.
                if (dx > 1e-9 && dy > 1e-9) {
                    val r = num / sqrt(dx * dy)
                    val top = peak
                    // The peak may be negative. Ties keep the earlier lag.
                    if (top == null || r > top.first + 1e-12) peak = r to lag
                }
            }
            lag += LAG_STEP_MS
        }
        return peak
    }
}
