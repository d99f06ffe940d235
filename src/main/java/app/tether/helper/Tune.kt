package app.tether.helper

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Test tones as PCM16: a rising three-note motif and keyed note sequences.
 */
object Tune {
    /** peak level of the tones, in dBFS */
    const val DBFS = -14.0

    /** the motif's notes, in order */
    val NOTES = doubleArrayOf(523.25, 659.26, 783.99)
    const val NOTE_MS = 160
    const val RAMP_MS = 40

    /** fade-in/out of each keyed note */
    const val KEY_RAMP_MS = 10

    /**
     * The motif: [NOTES] cycling at [NOTE_MS] a note, phase-continuous, the whole burst faded in
     * and out by a [RAMP_MS] cosine ramp, at [DBFS] peak.
     */
    fun burst(samples: Int, rate: Int): ShortArray {
        val n = samples.coerceAtLeast(0)
        val out = ShortArray(n)
        // At 48000 Hz a note lasts 7680 frames. At least 1 keeps the division below defined.
        val phraseFrames = (rate * NOTE_MS / 1000).coerceAtLeast(1)
        // At 48000 Hz the ramp is 1920 frames, capped at half the burst so the fades never
        // overlap. At least 1 keeps the cosine division defined, even for a 0- or 1-frame burst.
        val rampFrames = (rate * RAMP_MS / 1000).coerceAtMost(n / 2).coerceAtLeast(1)
        val peak = amplitude
        var phase = 0.0
        for (i in 0 until n) {
            val freq = NOTES[(i / phraseFrames) % NOTES.size]
            val env = when {
                i < rampFrames -> 0.5 - 0.5 * cos(PI * i / rampFrames)
                i < n - rampFrames -> 1.0
                else -> 0.5 - 0.5 * cos(PI * (n - 1 - i) / rampFrames)
            }
            // The peak is about 6538, so the clamp only guards the conversion.
            out[i] = (env * peak * sin(phase)).toInt()
                .coerceIn(-32768, 32767).toShort()
            // Phase carries across note changes, so switching notes leaves no step in the
            // waveform.
            phase += 2 * PI * freq / rate
            if (phase > 2 * PI) phase -= 2 * PI
        }
        return out
    }

    // 32767·10^(-0.7): the 16-bit peak at DBFS
    val amplitude: Double get() = 32767 * 10.0.pow(DBFS / 20)

    /**
     * Each symbol of [seq] is one note of [alphabet] at [noteMs] a slot, each note faded in and
     * out by a [KEY_RAMP_MS] cosine ramp, [samples] frames in all. A symbol outside [alphabet]
     * is silence. [dbfs] is the notes' peak.
     */
    fun keyed(
        seq: IntArray, alphabet: DoubleArray, noteMs: Int, rate: Int,
        samples: Int = (seq.size.toLong() * rate * noteMs / 1000).toInt(), dbfs: Double = DBFS,
    ): ShortArray {
        val n = samples.coerceAtLeast(0)
        val out = ShortArray(n)
        val noteFrames = (rate * noteMs / 1000).coerceAtLeast(1)
        val fs = 32767 * 10.0.pow(dbfs / 20)
        var phase = 0.0
        for (i in 0 until n) {
            val sym = i / noteFrames
            // A symbol outside [alphabet] or past the end of [seq] leaves the sample at zero, and
            // the phase does not advance through the silence.
            val freq = alphabet.getOrNull(seq.getOrNull(sym) ?: -1) ?: continue
            val slotStart = sym * noteFrames
            // The last slot is shorter when [samples] ends inside it, and its ramps shrink to fit.
            val slotLen = min(noteFrames, n - slotStart)
            // At 48000 Hz this ramp is 480 frames.
            val rampFrames = (rate * KEY_RAMP_MS / 1000).coerceAtMost(slotLen / 2).coerceAtLeast(1)
            val local = i - slotStart
            val env = when {
                local < rampFrames -> 0.5 - 0.5 * cos(PI * local / rampFrames)
                local < slotLen - rampFrames -> 1.0
                else -> 0.5 - 0.5 * cos(PI * (slotLen - 1 - local) / rampFrames)
            }
            out[i] = (fs * env * sin(phase)).toInt().coerceIn(-32768, 32767).toShort()
            phase += 2 * PI * freq / rate
            if (phase > 2 * PI) phase -= 2 * PI
        }
        return out
    }
}
