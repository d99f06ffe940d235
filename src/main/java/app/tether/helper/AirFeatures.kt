package app.tether.helper

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * The call's audio as 20 ms tone bins: per frame the level of each note of each alphabet of a tone
 * plan, and the rest of the frame's sound beside them, all in dBFS of a full-scale sine. A decider
 * reads one alphabet's note out of a frame.
 */
object AirFeatures {

    /** One bin. */
    const val FRAME_MS = 20

    /** A note must reach this level. */
    const val MIN_DB = -55.0

    /** A note must stand this far above the frame's other sound. */
    const val SNR_DB = 6.0

    /** A note must lead every other note, of its own alphabet and of the others, by this much. */
    const val LEAD_DB = 6.0

    /**
     * One bin at time [t]: [zero] when every sample was exactly 0, [m] the note levels by alphabet,
     * and [bg] by alphabet the level of what is left of the frame without that alphabet's notes.
     */
    class Frame(val t: Long, val rmsDb: Double, val zero: Boolean, val m: List<DoubleArray>, val bg: DoubleArray)

    /** The bin of the first [n] samples of [pcm] at [rate], for the [alphabets] (Hz) of a plan. */
    fun frame(t: Long, pcm: ShortArray, n: Int, rate: Int, alphabets: List<DoubleArray>): Frame {
        val count = minOf(n, pcm.size)
        val rms = CallAudio.rms(pcm, count)
        // A note's amplitude is twice its Goertzel level.
        val amps = alphabets.map { a -> DoubleArray(a.size) { 2 * CallAudio.goertzel(pcm, count, a[it], rate) } }
        val bg = DoubleArray(alphabets.size) { i ->
            // A sine of amplitude A carries A²/2 of the frame's power.
            val rest = rms * rms - amps[i].sumOf { it * it / 2 }
            db(sqrt(2 * max(rest, 0.0)))
        }
        return Frame(
            t, db(rms * sqrt(2.0)), (0 until count).all { pcm[it].toInt() == 0 },
            amps.map { a -> DoubleArray(a.size) { db(a[it]) } }, bg,
        )
    }

    /** An amplitude in dBFS, floored at -120. */
    private fun db(amplitude: Double): Double = max(-120.0, 20 * log10(max(amplitude, 1e-9) / 32767.0))

    /** Reads the note of alphabet [alpha] in each frame. */
    class NoteDecider(private val alpha: Int) {
        /** The note's index, or -1 when the frame is zero or carries no clear note of the alphabet. */
        fun decide(f: Frame): Int {
            if (f.zero) return -1
            val notes = f.m.getOrNull(alpha) ?: return -1
            val best = notes.indices.maxByOrNull { notes[it] } ?: return -1
            val level = notes[best]
            if (level < MIN_DB || level - f.bg[alpha] < SNR_DB) return -1
            f.m.forEachIndexed { a, levels ->
                levels.forEachIndexed { i, other ->
                    if ((a != alpha || i != best) && level - other < LEAD_DB) return -1
                }
            }
            return best
        }
    }
}
