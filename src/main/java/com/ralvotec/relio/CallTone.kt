package com.ralvotec.relio

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * Optional speaker shaping for call audio: a high-pass plus high-shelf preset,
 * slow level control and a soft limiter. [Preset.NATURAL] passes the samples
 * through unchanged.
 */
object CallTone {

    /** Preference store and key for the chosen tone. */
    const val STORE = "app"
    const val KEY = "call_tone"

    /** Wire values of all presets, in declaration order. */
    val WIRE: List<String> = Preset.entries.map { it.wire }

    /** Full scale of 16-bit PCM, in dB. */
    internal val FULL_SCALE_DB = 20 * log10(FULL_SCALE)

    /** Tone presets: a high-pass corner plus a high shelf. */
    enum class Preset(
        val wire: String,
        val highPassHz: Double,
        val shelfHz: Double,
        val shelfDb: Double,
    ) {
        /** Unprocessed. The default. */
        NATURAL("natural", 0.0, 0.0, 0.0),

        /** High-pass at 250 Hz, +6 dB shelf above 1.8 kHz. */
        SOFTER("softer", 250.0, 1800.0, 6.0),

        /** High-pass at 350 Hz, +9 dB shelf above 1.5 kHz. */
        CLEARER("clearer", 350.0, 1500.0, 9.0);

        companion object {
            val DEFAULT = NATURAL
            /**
             * An unknown or null wire value falls back to NATURAL rather than failing.
             */
            fun of(wire: String?): Preset = entries.firstOrNull { it.wire == wire } ?: DEFAULT
        }
    }

    /** Rates the shaping runs at; other rates pass through unshaped. */
    const val MIN_RATE = 8_000
    const val MAX_RATE = 48_000

    /**
     * Q values of the two high-pass sections (a fourth-order Butterworth
     * high-pass) and the slope of the high shelf.
     */
    const val Q1 = 0.5412
    const val Q2 = 1.3066
    const val SHELF_SLOPE = 0.8
    /** Corners are capped at this fraction of the sample rate. */
    const val MAX_CORNER = 0.45

    /** Filter state below this magnitude is zeroed. */
    const val TINY = 1.0e-12

    /** Level control: target speech level, speech gate and gain range. */
    const val FULL_SCALE = 32767.0
    const val FLOOR_DB = -120.0
    const val GATE_DB = -45.0
    const val ABOVE_NOISE_DB = 10.0
    const val ENVELOPE_DB = -17.0
    const val MIN_GAIN = 0.5
    const val MAX_GAIN = 4.0
    const val ATTACK_S = 0.1
    const val RELEASE_S = 1.5

    /** Noise-floor windows: length of one window and how many are considered. */
    const val NOISE_WINDOW_S = 0.5
    const val NOISE_WINDOWS = 4

    /** A transposed direct form II biquad. Coefficients are stored normalised. */
    class Biquad(
        val b0: Double, val b1: Double, val b2: Double,
        val a1: Double, val a2: Double,
    ) {
        private var z1 = 0.0
        private var z2 = 0.0

        /**
         * Order matters: z1 is rebuilt from the old z2 before z2 is overwritten, and both use the
         * new output y.
         */
        fun step(x: Double): Double {
            val y = b0 * x + z1
            z1 = b1 * x - a1 * y + z2
            z2 = b2 * x - a2 * y
            return y
        }

        /** Zeroes state below [TINY], so decaying state does not linger as denormals. */
        fun flushTiny() {
            if (kotlin.math.abs(z1) < TINY) z1 = 0.0
            if (kotlin.math.abs(z2) < TINY) z2 = 0.0
        }

        /** Whether the filter state is still finite. */
        fun finite(): Boolean = kotlin.math.abs(z1) <= Double.MAX_VALUE &&
            kotlin.math.abs(z2) <= Double.MAX_VALUE

        /** Whether both poles lie inside the unit circle. */
        val stable: Boolean get() = abs(a2) < 1.0 && abs(a1) < 1.0 + a2

        /** Magnitude of the response at [f], evaluated on the unit circle. */
        fun magnitude(f: Double, rate: Int): Double {
            val w = 2.0 * PI * f / rate
            // The sines are negated because e^(-jw) = cos w - j sin w. At f = 0 a high-pass
            // numerator sums to zero, so its magnitude there is 0.
            val c1 = cos(w); val s1 = -sin(w)
            val c2 = cos(2 * w); val s2 = -sin(2 * w)
            val nr = b0 + b1 * c1 + b2 * c2
            val ni = b1 * s1 + b2 * s2
            val dr = 1.0 + a1 * c1 + a2 * c2
            val di = a1 * s1 + a2 * s2
            return sqrt((nr * nr + ni * ni) / (dr * dr + di * di))
        }

        companion object {
            /**
             * Dividing by a0 lets step assume a leading denominator coefficient of 1.
             */
            private fun of(b0: Double, b1: Double, b2: Double, a0: Double, a1: Double, a2: Double) =
                Biquad(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)

            /** RBJ cookbook high-pass. */
            fun highPass(f: Double, q: Double, rate: Int): Biquad {
                val w0 = 2 * PI * f / rate
                val cw = cos(w0)
                val alpha = sin(w0) / (2 * q)
                return of(
                    (1 + cw) / 2, -(1 + cw), (1 + cw) / 2,
                    1 + alpha, -2 * cw, 1 - alpha,
                )
            }

            /** RBJ cookbook high-shelf with slope S. */
            fun highShelf(f: Double, gainDb: Double, slope: Double, rate: Int): Biquad {
                // A is the square root of the linear shelf gain. +6 dB gives A ≈ 1.41, which is
                // about 2x amplitude above the corner.
                val a = 10.0.pow(gainDb / 40.0)
                val w0 = 2 * PI * f / rate
                val cw = cos(w0)
                val sw = sin(w0)
                val alpha = sw / 2 * sqrt((a + 1 / a) * (1 / slope - 1) + 2)
                val beta = 2 * sqrt(a) * alpha
                return of(
                    a * ((a + 1) + (a - 1) * cw + beta),
                    -2 * a * ((a - 1) + (a + 1) * cw),
                    a * ((a + 1) + (a - 1) * cw - beta),
                    (a + 1) - (a - 1) * cw + beta,
                    2 * ((a - 1) - (a + 1) * cw),
                    (a + 1) - (a - 1) * cw - beta,
                )
            }
        }
    }

    /**
     * A passthrough still reports the requested preset and rate, and handOver compares the rate.
     */
    fun processor(preset: Preset, rate: Int): Processor =
        if (preset == Preset.NATURAL || rate !in MIN_RATE..MAX_RATE)
            Passthrough(preset, rate)
        else Shaped(preset, rate)

    /**
     * Switches processors mid-stream. When both run at the same rate, the
     * buffer is rendered by both and crossfaded linearly from the old output
     * to the new one; otherwise the new processor alone renders it.
     */
    fun handOver(old: Processor?, next: Processor, pcm: ShortArray): ShortArray {
        // Carry the AGC state across a tone change so the level does not
        // restart from unity.
        if (old is Shaped && next is Shaped) next.agc.continueFrom(old.agc)

        // Rendering the same processor twice would advance its state twice. Different rates get no
        // crossfade, and an empty buffer has nothing to fade.
        if (old == null || old === next ||
            old.rate != next.rate || pcm.isEmpty()) return next.process(pcm)

        val was = old.process(pcm)
        val now = next.process(pcm)
        // Only two passthroughs return the input array itself. Their outputs are then identical
        // and need no blending.
        if (was === now) return was

        val out = ShortArray(pcm.size)
        for (i in out.indices) {
            val weight = (i + 1).toDouble() / out.size
            // The weight reaches 1 on the last sample, so the next buffer continues from pure new
            // output. With 4 samples the weights are 0.25, 0.5, 0.75 and 1.0.
            out[i] = round(was[i] * (1 - weight) + now[i] * weight).toInt().toShort()
        }
        return out
    }

    interface Processor {
        val preset: Preset
        val rate: Int

        /** Whether [process] changes samples. */
        val shapes: Boolean

        /** Processes [pcm]; filter state carries over between calls. */
        fun process(pcm: ShortArray): ShortArray
    }

    /** Returns the samples untouched. */
    private class Passthrough(override val preset: Preset, override val rate: Int) : Processor {
        override val shapes = false
        override fun process(pcm: ShortArray): ShortArray = pcm
    }

    class Shaped(override val preset: Preset, override val rate: Int) : Processor {
        override val shapes = true

        /**
         * The 0.45 cap keeps w0 below pi, so sin(w0) and alpha stay positive. At 8 kHz the cap is
         * 3.6 kHz, which is above every preset corner.
         */
        private val hp1 = Biquad.highPass(min(preset.highPassHz, rate * MAX_CORNER), Q1, rate)
        private val hp2 = Biquad.highPass(min(preset.highPassHz, rate * MAX_CORNER), Q2, rate)
        private val shelf = Biquad.highShelf(min(preset.shelfHz, rate * MAX_CORNER), preset.shelfDb, SHELF_SLOPE, rate)
        val sections = listOf(hp1, hp2, shelf)
        val agc = Agc(rate)

        // Filtered samples, reused while large enough.
        private var buf = DoubleArray(0)

        override fun process(pcm: ShortArray): ShortArray {
            // An empty buffer returns early, which also keeps the mean-square division below from
            // dividing by zero.
            if (pcm.isEmpty()) return pcm
            // The buffer only grows. A larger buffer may hold stale samples past pcm.size, and
            // those are never read.
            if (buf.size < pcm.size) buf = DoubleArray(pcm.size)
            val filtered = buf
            var meanSquare = 0.0
            for (i in pcm.indices) {
                val v = shelf.step(hp2.step(hp1.step(pcm[i].toDouble())))
                filtered[i] = v
                meanSquare += v * v
            }
            // Once per buffer: drop denormal-sized filter state.
            hp1.flushTiny(); hp2.flushTiny(); shelf.flushTiny()
            // Ramp linearly from the previous gain to the new one across the
            // buffer, then soft-limit each sample.
            val from = agc.gain
            // from must be read before next, because next overwrites gain. The ramp ends exactly
            // on the new gain: going from 1.0 to 2.0 over 4 samples gives 1.25, 1.5, 1.75 and 2.0.
            val slope = (agc.next(meanSquare / pcm.size, pcm.size) - from) / pcm.size
            val out = ShortArray(pcm.size)
            for (i in pcm.indices) out[i] = limit(filtered[i] * (from + slope * (i + 1)))
            return out
        }

        /** Whether the filter state and the AGC state are finite. */
        fun finite(): Boolean {
            // The MAX_VALUE comparisons fail for both infinity and NaN.
            if (sections.any { !it.finite() }) return false
            return kotlin.math.abs(agc.gain) <= Double.MAX_VALUE &&
                kotlin.math.abs(agc.levelDb) <= Double.MAX_VALUE
        }
    }

    /**
     * Slow level control. A smoothed speech level is tracked only while the
     * input is above [GATE_DB] and [ABOVE_NOISE_DB] over the noise floor, and
     * the gain moves it toward [ENVELOPE_DB], within [MIN_GAIN]..[MAX_GAIN].
     */
    class Agc(private val rate: Int) {
        var gain = 1.0
            private set
        /**
         * Starting at the target level makes the initial gain exactly 1.
         */
        var levelDb = ENVELOPE_DB
            private set
        var speech = false
            private set

        /**
         * Noise floor: the lowest level seen in the current window and the
         * completed ones, each [NOISE_WINDOW_S] long.
         */
        var noiseDb = FLOOR_DB
            private set

        /** Feeds one buffer's mean square over [n] samples; returns the new gain. */
        fun next(meanSquare: Double, n: Int): Double {
            val db = if (meanSquare > 0.0)
                // Levels are relative to full scale, which is about 90.3 dB. An RMS of 3277, a
                // tenth of full scale, maps to about -20 dB. Silence maps to FLOOR_DB instead of
                // log10(0).
                max(10 * log10(meanSquare) - FULL_SCALE_DB, FLOOR_DB)
            else FLOOR_DB

            val dt = n.toDouble() / rate

            // The floor includes this buffer before the window rolls. It spans the live window
            // plus up to three completed ones, about 2 s.
            if (db < current) current = db
            var floor = current
            for (m in previous) if (m < floor) floor = m
            noiseDb = floor

            sinceRoll += dt
            // Leftover time is dropped on reset, so each window lasts at least NOISE_WINDOW_S.
            if (sinceRoll >= NOISE_WINDOW_S) {
                for (i in previous.size - 1 downTo 1) previous[i] = previous[i - 1]
                previous[0] = current
                // Infinity lets the next buffer's level become the new window minimum.
                current = Double.POSITIVE_INFINITY
                sinceRoll = 0.0
            }

            // The floor already includes this buffer, so a steady level is never speech. Speech
            // needs a level at least 10 dB lower somewhere in the tracked windows.
            speech = db > GATE_DB && db > floor + ABOVE_NOISE_DB
            if (speech) {
                val tau = if (db > levelDb) ATTACK_S else RELEASE_S
                // With 20 ms buffers, k is about 0.82 on attack and 0.987 on release, so the level
                // rises far faster than it falls.
                val k = exp(-dt / tau)
                levelDb = levelDb * k + (1 - k) * db
            }
            // A level of -17 dB gives gain 1. A level of -35 dB would ask for about 7.9 and is
            // clamped to 4 (+12 dB). Outside speech levelDb is unchanged, so the gain holds.
            gain = 10.0.pow((ENVELOPE_DB - levelDb) / 20).coerceIn(MIN_GAIN, MAX_GAIN)
            return gain
        }

        /** Takes over the whole state of another AGC; see [handOver]. */
        fun continueFrom(o: Agc) {
            gain = o.gain
            levelDb = o.levelDb
            speech = o.speech
            noiseDb = o.noiseDb
            // copyInto copies the values, so afterwards the two AGCs keep separate windows.
            o.previous.copyInto(previous)
            current = o.current
            sinceRoll = o.sinceRoll
        }

        /** Minima of the completed windows, newest first; with the live one they make [NOISE_WINDOWS]. */
        private val previous = DoubleArray(NOISE_WINDOWS - 1) { Double.POSITIVE_INFINITY }
        private var current = Double.POSITIVE_INFINITY
        private var sinceRoll = 0.0
    }

    /** One limiter so a boosted peak can never wrap. 16-bit PCM has no headroom. */
    const val LIMIT = 29162.63

    /** Soft limiter: a tanh curve that saturates at [LIMIT]; NaN becomes silence. */
    internal fun limit(v: Double): Short {
        // Small samples pass almost unchanged. v = LIMIT comes out at about 0.76 × LIMIT, and
        // infinity at exactly LIMIT, so the clamp below is only a backstop.
        val mapped = LIMIT * tanh(v / LIMIT)
        if (mapped.isNaN()) return 0
        return round(mapped).coerceIn(-32768.0, 32767.0).toInt().toShort()
    }
}
