package app.tether.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The call audio's codec on the link: a tone goes through Opus and comes back the same tone. */
class OpusCodecTest {

    @Test
    fun aToneComesBackThroughOpus() {
        val encoder = OpusCodec(complexity = 5)
        val decoder = OpusCodec(complexity = 5)
        val tone = ShortArray(OpusCodec.RATE) { (8000 * sin(2 * PI * 440 * it / OpusCodec.RATE)).toInt().toShort() }
        val back = ArrayList<Short>()
        // Frames of 30 ms: the encoder keeps what does not fill a 20 ms packet for the next one.
        var packets = 0
        for (at in tone.indices step 480) {
            encoder.encode(tone.copyOfRange(at, minOf(at + 480, tone.size))).forEach {
                packets++
                back += decoder.decode(it).toList()
            }
        }
        assertEquals(OpusCodec.RATE / OpusCodec.FRAME, packets)
        assertEquals(OpusCodec.RATE, back.size)
        // Past the codec's start-up, the level is kept and the energy stays at 440 Hz.
        val tail = back.drop(OpusCodec.RATE / 4).toShortArray()
        val rms = sqrt(tail.sumOf { it.toDouble() * it } / tail.size)
        assertTrue("level $rms", rms in 4000.0..7000.0)
        assertTrue(power(tail, 440.0) > 50 * power(tail, 1000.0))
    }

    /** Goertzel power of [hz] in [pcm]. */
    private fun power(pcm: ShortArray, hz: Double): Double {
        val k = 2 * cos(2 * PI * hz / OpusCodec.RATE)
        var s1 = 0.0
        var s2 = 0.0
        for (v in pcm) {
            val s = v + k * s1 - s2
            s2 = s1
            s1 = s
        }
        return s1 * s1 + s2 * s2 - k * s1 * s2
    }
}
