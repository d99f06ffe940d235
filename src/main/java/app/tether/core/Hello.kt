/*
 * Parses and re-encodes the handshake Hello: version byte, mode byte, ephemeral key, nonce and
 * static key. Wrong length, version or mode throws HandshakeException, and only a bad version
 * carries a reject code.
 */
package app.tether.core

/** The parsed Hello: mode byte + the three fields. */
class Hello(val mode: Int, val ephemeral: ByteArray, val nonce: ByteArray, val staticKey: ByteArray) {
    /**
     * Writes Proto.VERSION rather than a stored byte; parse only accepts that version.
     */
    fun encoded(): ByteArray =
        Bytes.concat(byteArrayOf(Proto.VERSION.toByte(), mode.toByte()), ephemeral, nonce, staticKey)

    companion object {
        /** Length, version and mode validation; then split into the fields. */
        fun parse(b: ByteArray): Hello {
            if (b.size != Proto.HELLO_LEN) throw HandshakeException("bad hello length")
            if (b[0].toInt() != Proto.VERSION) throw HandshakeException("bad version", Reject.BAD_VERSION)
            val mode = b[1].toInt()
            // The allowed mode range is inclusive at both ends.
            if (mode !in Proto.MODE_RESUME..Proto.MODE_STORED) {
                throw HandshakeException("bad mode")
            }
            // The ephemeral key takes 65 bytes, the nonce 16 and the static key 65, ending at
            // offset 148.
            return Hello(
                mode,
                b.copyOfRange(2, 67),
                b.copyOfRange(67, 83),
                b.copyOfRange(83, 148))
        }
    }
}
