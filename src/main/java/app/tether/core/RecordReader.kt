package app.tether.core

/**
 * Reassembles records from an arbitrarily-chunked byte stream — a record may
 * arrive split across any number of [append] calls, anywhere, including inside
 * the two-byte length prefix.
 */
class RecordReader {
    private var buf = ByteArray(4096)

    /** Length of the last complete record consumed; distinguishes "no record yet" from "after N bytes". */
    private var lastLen = 0
    private var start = 0
    private var end = 0

    /** Unconsumed bytes currently in the buffer. */
    val pendingBytes: Int get() = end - start

    /** Feeds more incoming bytes into the reader. */
    fun append(data: ByteArray, off: Int = 0, len: Int = data.size) {
        // Compacts only when the new bytes will not fit after end. It grows to at least double the
        // size.
        if (end + len > buf.size) {
            val live = end - start
            if (live + len > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, live + len))
            // Live bytes move to the front, so start is always 0 after this.
            System.arraycopy(buf, start, buf, 0, live)
            start = 0
            end = live
        }
        System.arraycopy(data, off, buf, end, len)
        end += len
    }

    /**
     * Next complete record, or null if we need more bytes.
     *
     * @throws FramingException for a zero-length record.
     */
    @Throws(FramingException::class)
    fun next(): Record? {
        if (end - start < 2) return null
        // The prefix counts the kind byte plus the body, so any valid record has len ≥ 1.
        val len = ((buf[start].toInt() and 0xFF) shl 8) or (buf[start + 1].toInt() and 0xFF)
        // Nothing is consumed, so every later call throws again on the same bytes.
        if (len == 0) throw FramingException("zero-length record (${zeroLengthDetail()})")
        // Incomplete record: nothing is consumed until the rest arrives.
        if (end - start < 2 + len) return null
        val kind = buf[start + 2].toInt() and 0xFF
        val body = buf.copyOfRange(start + 3, start + 2 + len)
        start += 2 + len
        lastLen = len
        // Resetting when empty lets later appends start at 0 and avoid copying.
        if (start == end) { start = 0; end = 0 }
        return Record(kind, body)
    }

    /**
     * Describes a zero-length record: what came before it, how many bytes are waiting,
     * and how many of them are zero.
     */
    private fun zeroLengthDetail(): String {
        val pending = end - start
        var zeros = 0
        // Counts zeros from start, including the two prefix bytes.
        while (zeros < pending && buf[start + zeros].toInt() == 0) zeros++
        val after = if (lastLen == 0) "no record before it" else "after a record of $lastLen bytes"
        val shape = if (zeros == pending) "all" else "the first $zeros"
        return "$after; $pending bytes waiting, $shape zero"
    }

    /** Drain available records. */
    @Throws(FramingException::class)
    fun drain(): List<Record> {
        val out = mutableListOf<Record>()
        // If next() throws, records already taken in this call are consumed but not returned.
        while (true) out.add(next() ?: break)
        return out
    }
}
