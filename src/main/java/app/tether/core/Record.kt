package app.tether.core

/** Pure framing: one record is a 2-byte big-endian length prefix plus that many bytes (kind byte and body). */
class Record(val kind: Int, val body: ByteArray) {
    /** Encodes the record, failing if the body exceeds 65534 bytes. */
    fun encoded(): ByteArray {
        // inner = 1 + body must fit the 16-bit prefix, whose maximum is 65535.
        require(body.size <= 65534) { "record body too large" }
        val inner = 1 + body.size
        return ByteArray(2 + inner).also {
            // Example: a 299-byte body gives inner 300 = 0x012C, so the prefix is 0x01 0x2C.
            it[0] = (inner ushr 8).toByte()
            it[1] = inner.toByte()
            // Only the low 8 bits of kind are kept.
            it[2] = kind.toByte()
            System.arraycopy(body, 0, it, 3, body.size)
        }
    }

    override fun equals(other: Any?) =
        other is Record && kind == other.kind && body.contentEquals(other.body)

    /**
     * Content-based, to agree with equals.
     */
    override fun hashCode() = kind * 31 + body.contentHashCode()

    override fun toString() = "Record(kind=$kind, ${body.size}B)"
}
