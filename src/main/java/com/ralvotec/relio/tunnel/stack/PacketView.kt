package com.ralvotec.relio.tunnel.stack

/**
 * A reusable view of one IPv4 packet. [parse] fills the flat fields, which point into [buf] rather than copying
 * anything out.
 */
internal class PacketView {
    /** The datagram the fields point into.
     */
    var buf: ByteArray = EMPTY
        private set

    var src = 0
    var dst = 0
    var srcPort = 0
    var dstPort = 0

    /** The IP protocol number.
     */
    var proto = 0

    // TCP. Meaningless for UDP.
    var seq = 0

    var ack = 0
    var flags = 0

    /** What the TCP peer offered to accept.
     */
    var window = 0
    var mss = 0

    /** Into [buf].
     */
    var dataOff = 0
    var dataLen = 0

    /**
     * Parses the first [n] bytes of [b] as an IPv4 TCP or UDP packet. Headers, lengths and checksums must all verify,
     * and both addresses must be routable.
     */
    fun parse(b: ByteArray, n: Int): Boolean {
        if (n < Ip.V4_HEADER || n > b.size) return false
        val vi = Ip.u8(b, 0)
        if (vi ushr 4 != 4) return false
        val ihl = (vi and 0xf) * 4
        if (ihl < Ip.V4_HEADER) return false
        val total = Ip.u16(b, 2)
        // Bytes past total, up to n, are trailing padding and are ignored.
        if (total !in ihl..n) return false
        // A fragment is never accepted as a packet.
        if (Ip.u16(b, 6) and 0x3fff != 0) return false
        // A valid header, including its stored checksum, folds to 0xffff.
        if (Ip.fold(Ip.sum(b, 0, ihl)) != 0xffff) return false

        proto = Ip.u8(b, 9)
        src = Ip.i32(b, 12)
        dst = Ip.i32(b, 16)
        if (!Ip.routable(src) || !Ip.routable(dst)) return false

        // When parse returns false, fields may be half-updated and must not be read.
        buf = b
        return when (proto) {
            Ip.TCP -> parseTcp(b, ihl, total - ihl)
            Ip.UDP -> parseUdp(b, ihl, total - ihl)
            else -> false
        }
    }

    private fun parseTcp(b: ByteArray, t: Int, len: Int): Boolean {
        if (len < Ip.TCP_HEADER) return false
        val thl = (Ip.u8(b, t + 12) ushr 4) * 4
        if (thl < Ip.TCP_HEADER || thl > len) return false
        // len comes from the IP total length, so padding beyond it is left out of the TCP
        // checksum.
        if (Ip.fold(Ip.sum(b, t, len, Ip.pseudo(src, dst, Ip.TCP, len))) != 0xffff) return false

        srcPort = Ip.u16(b, t)
        dstPort = Ip.u16(b, t + 2)
        if (srcPort == 0 || dstPort == 0) return false
        seq = Ip.i32(b, t + 4)
        ack = Ip.i32(b, t + 8)
        flags = Ip.u8(b, t + 13)
        window = Ip.u16(b, t + 14)
        dataOff = t + thl
        dataLen = len - thl
        // MSS is read only on SYN segments. It is 0 otherwise.
        mss = if (flags and Ip.SYN != 0) mssOption(b, t + Ip.TCP_HEADER, t + thl) else 0
        return true
    }

    /**
     * The MSS option's value from the TCP options in [start, end), or 0 when there is none or the options are malformed.
     */
    private fun mssOption(b: ByteArray, start: Int, end: Int): Int {
        var i = start
        while (i < end) {
            val kind = Ip.u8(b, i)
            // Kind 0 ends the list and kind 1 is a one-byte no-op. Every other kind carries a
            // length byte.
            if (kind == 0) return 0
            if (kind == 1) {
                i++
                continue
            }
            if (i + 1 >= end) return 0
            val len = Ip.u8(b, i + 1)
            if (len < 2 || i + len > end) return 0 // An option lying about its own size would walk the whole header wrong.
            // An MSS option with a length other than 4 is skipped, not read.
            if (kind == 2 && len == 4) return Ip.u16(b, i + 2)
            i += len
        }
        return 0
    }

    private fun parseUdp(b: ByteArray, u: Int, len: Int): Boolean {
        if (len < Ip.UDP_HEADER) return false
        val ulen = Ip.u16(b, u + 4)
        // The UDP length may be shorter than the IP payload. It alone bounds the data and the
        // checksum.
        if (ulen < Ip.UDP_HEADER || ulen > len) return false
        // 0 means the sender did not compute a checksum, which UDP allows.
        if (Ip.u16(b, u + 6) != 0) {
            if (Ip.fold(Ip.sum(b, u, ulen, Ip.pseudo(src, dst, Ip.UDP, ulen))) != 0xffff) return false
        }
        srcPort = Ip.u16(b, u)
        dstPort = Ip.u16(b, u + 2)
        if (srcPort == 0 || dstPort == 0) return false
        // These are cleared so values from an earlier TCP parse don't survive into a UDP one.
        seq = 0
        ack = 0
        flags = 0
        window = 0
        mss = 0
        dataOff = u + Ip.UDP_HEADER
        dataLen = ulen - Ip.UDP_HEADER
        return true
    }

    private companion object {
        val EMPTY = ByteArray(0)
    }
}
