/*
 * Packs and unpacks audio frames as one codec byte, a big-endian 16-bit sequence number, then the
 * raw payload.
 */
package app.tether.core

/** Binary audio frame: [codec u8][seq u16 BE][payload..]. */
class AudioFrame(val codec: Int, val seq: Int, val payload: ByteArray) {
    fun encoded(): ByteArray = byteArrayOf(
        codec.toByte(), (seq ushr 8).toByte(), (seq and 0xff).toByte()) + payload

    companion object {
        const val OPUS = 1
        const val PCMU = 2
        fun parse(b: ByteArray): AudioFrame? {
            if (b.size < 3) return null
            val codec = b[0].toInt() and 0xff
            if (codec != OPUS && codec != PCMU) return null
            // Each byte is masked to 0..255 before shifting, so bytes 0xFF 0x01 give 65281 rather
            // than a negative number.
            val seq = ((b[1].toInt() and 0xff) shl 8) or (b[2].toInt() and 0xff)
            return AudioFrame(codec, seq, b.copyOfRange(3, b.size))
        }
    }
}
