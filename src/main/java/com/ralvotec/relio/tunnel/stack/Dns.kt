package com.ralvotec.relio.tunnel.stack

// stateless dns wire helpers: query/reply validation, question matching
// (0x20 case-insensitive) and tc rebuilds
object Dns {
    const val HEADER = 12
    const val PORT = 53
    const val QR = 0x8000
    const val OPCODE = 0x7800
    const val TC = 0x0200
    const val RD = 0x0100
    const val RA = 0x0080
    const val SERVFAIL = 2

    // index just past the question section (class in bounds), or -1: the QR
    // flag must match our direction and there must be exactly one question
    fun questionEnd(b: ByteArray, off: Int, len: Int, response: Boolean): Int {
        if (len < HEADER || off < 0 || off + len > b.size) return -1
        // The QR bit must equal the expected direction: set for replies, clear for queries.
        if ((Ip.u16(b, off + 2) and QR != 0) != response) return -1
        // QDCOUNT must be exactly 1.
        if (Ip.u16(b, off + 4) != 1) return -1
        var i = off + HEADER
        val end = off + len
        var qname = 0
        while (i < end) {   // <= would read one past the question at len 12
            val l = Ip.u8(b, i)
            // Zero terminator plus 2-byte type and 2-byte class: a root name at offset 12 ends at
            // 17.
            if (l == 0) return if (i + 5 <= end) i + 5 else -1
            // Rejects compression pointers and reserved label types, whose length byte exceeds 63.
            if (l > 63) return -1
            qname += l + 1
            // Bounds the encoded name to 255 bytes including the terminator.
            if (qname > 254) return -1
            i += 1 + l
        }
        return -1
    }

    // upstream reply validation in place: txid + question match against ours
    fun answers(b: ByteArray, off: Int, len: Int, id: Int, question: ByteArray): Boolean {
        if (len < HEADER || Ip.u16(b, off) != id) return false
        val end = questionEnd(b, off, len, true)
        return end >= 0 && sameQuestion(question, b, off + HEADER, end - off - HEADER)
    }

    // the name compares case-insensitively, the trailing type and class exactly
    fun sameQuestion(q: ByteArray, b: ByteArray, off: Int, len: Int): Boolean {
        if (len != q.size || len < 5) return false
        // The last four bytes are type and class.
        val names = len - 4
        for (i in 0 until names) if (lower(q[i]) != lower(b[off + i])) return false
        for (i in names until len) if (q[i] != b[off + i]) return false
        return true
    }

    // only ASCII capitals fold; every other byte passes through
    private fun lower(b: Byte): Int {
        val x = b.toInt() and 0xff
        return if (x in 0x41..0x5a) x + 32 else x
    }

    // tc=1 rebuild in place over the packet's header+question: sets TC and
    // zeroes the answer/authority/additional counts; returns the new length
    fun truncate(b: ByteArray, off: Int, questionLen: Int): Int {
        Ip.put16(b, off + 2, Ip.u16(b, off + 2) or TC)
        // QDCOUNT at offset 4 stays 1; the buffer must already hold the header and question.
        Ip.put16(b, off + 6, 0); Ip.put16(b, off + 8, 0); Ip.put16(b, off + 10, 0)
        return HEADER + questionLen
    }
}
