package app.tether.audio

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder

/**
 * Opus for the call audio on the link: 16 kHz mono in 20 ms packets. The encoder takes PCM of any
 * length and keeps what does not fill a frame for the next call.
 */
class OpusCodec(private val complexity: Int) {
    private val encoder by lazy {
        OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply { setComplexity(complexity) }
    }
    private val decoder by lazy { OpusDecoder(RATE, 1) }
    private var held = ShortArray(0)
    private val packet = ByteArray(MAX_PACKET)

    /** One packet per whole 20 ms frame of what was held and [pcm]. */
    @Synchronized
    fun encode(pcm: ShortArray): List<ByteArray> {
        val all = if (held.isEmpty()) pcm else held + pcm
        val out = ArrayList<ByteArray>()
        var at = 0
        while (all.size - at >= FRAME) {
            val n = encoder.encode(all, at, FRAME, packet, 0, packet.size)
            out += packet.copyOf(n)
            at += FRAME
        }
        held = all.copyOfRange(at, all.size)
        return out
    }

    /** The PCM of one packet. */
    @Synchronized
    fun decode(data: ByteArray): ShortArray {
        val pcm = ShortArray(MAX_SAMPLES)
        val n = decoder.decode(data, 0, data.size, pcm, 0, MAX_SAMPLES, false)
        return pcm.copyOf(n)
    }

    companion object {
        const val RATE = 16_000
        /** 20 ms. */
        const val FRAME = RATE / 50
        /** The longest packet Opus makes, and the longest frame it holds (120 ms). */
        private const val MAX_PACKET = 1275
        private const val MAX_SAMPLES = RATE * 120 / 1000
    }
}
