package com.ralvotec.relio.tunnel.stack

import java.net.Inet4Address
import java.net.InetAddress

/**
 * Raw big-endian, checksum and frame helpers shared by both directions. Everything works in place on the caller's
 * buffers.
 */
internal object Ip {
    const val V4_HEADER = 20
    const val TCP_HEADER = 20
    const val UDP_HEADER = 8

    /** `V4_HEADER` plus `TCP_HEADER`.
     */
    const val TCP_PAYLOAD = V4_HEADER + TCP_HEADER
    /** `V4_HEADER` plus `UDP_HEADER`.
     */
    const val UDP_PAYLOAD = V4_HEADER + UDP_HEADER

    const val TCP = 6
    const val UDP = 17

    const val FIN = 0x01
    const val SYN = 0x02
    const val RST = 0x04
    const val PSH = 0x08
    const val ACK = 0x10

    /** Time to live written into every outgoing IPv4 header.
     */
    const val TTL = 64

    fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xff

    fun u16(b: ByteArray, i: Int) = (u8(b, i) shl 8) or u8(b, i + 1)

    fun i32(b: ByteArray, i: Int) = (u8(b, i) shl 24) or (u8(b, i + 1) shl 16) or (u8(b, i + 2) shl 8) or u8(b, i + 3)

    fun put16(b: ByteArray, i: Int, v: Int) {
        b[i] = (v ushr 8).toByte()
        b[i + 1] = v.toByte()
    }

    fun put32(b: ByteArray, i: Int, v: Int) {
        b[i] = (v ushr 24).toByte()
        b[i + 1] = (v ushr 16).toByte()
        b[i + 2] = (v ushr 8).toByte()
        b[i + 3] = v.toByte()
    }

    /**
     * Word sum with an odd tail. The sum is the part of a checksum that combines - a pseudo-header sum can be passed
     * in as [start], which is why the result is not folded here.
     */
    fun sum(b: ByteArray, off: Int, len: Int, start: Long = 0): Long {
        // Pairs are summed while p < end, so an odd length leaves one tail byte that counts as a
        // high byte padded with a zero low byte. For example, len 5 adds two words plus (b[off+4]
        // shl 8). With len 0 nothing is added and [start] is returned.
        val end = off + len - 1
        var s = start
        var p = off
        while (p < end) {
            s += ((b[p].toInt() and 0xff) shl 8) or (b[p + 1].toInt() and 0xff)
            p += 2
        }
        if (p == end) s += (b[p].toInt() and 0xff) shl 8
        return s
    }

    /**
     * The address as a big-endian int.
     */
    fun int_(a: Inet4Address): Int = i32(a.address, 0)

    /**
     * The inverse of [int_].
     */
    fun inet(ip: Int): Inet4Address {
        return InetAddress.getByAddress(
            byteArrayOf((ip ushr 24).toByte(), (ip ushr 16).toByte(), (ip ushr 8).toByte(), ip.toByte())
        ) as Inet4Address
    }

    /** An IPv4 header without options, with its header checksum filled in. Don't-fragment is set when [dontFragment].
     */
    private fun v4(out: ByteArray, id: Int, total: Int, dontFragment: Boolean, proto: Int, src: Int, dst: Int) {
        // 0x45 is version 4 with an IHL of 5 words, which is 20 bytes and means no options.
        out[0] = 0x45
        out[1] = 0
        put16(out, 2, total)
        put16(out, 4, id)
        // 0x4000 is the don't-fragment bit. The fragment offset is always 0.
        put16(out, 6, if (dontFragment) 0x4000 else 0)
        out[8] = TTL.toByte()
        out[9] = proto.toByte()
        put16(out, 10, 0)
        put32(out, 12, src)
        put32(out, 16, dst)
        // The checksum field was zeroed before summing. A receiver summing the finished header,
        // checksum included, folds to 0xffff.
        put16(out, 10, fold(sum(out, 0, V4_HEADER)).inv() and 0xffff)
    }

    /**
     * Writes IPv4 + TCP headers into [out] in front of a [len]-byte payload and returns the total length.
     * An MSS option is added when [mss] is above 0.
     */
    fun tcp(
        out: ByteArray,
        id: Int,
        src: Int, dst: Int,
        sport: Int, dport: Int,
        seq: Int, ack: Int,
        flags: Int,
        window: Int,
        mss: Int,
        len: Int,
    ): Int {
        // The MSS option is 4 bytes, so the header stays a multiple of 4 (24 bytes).
        val opt = if (mss > 0) 4 else 0
        val hlen = TCP_HEADER + opt
        val total = V4_HEADER + hlen + len

        v4(out, id, total, dontFragment = true, TCP, src, dst)
        put16(out, 20, sport)
        put16(out, 22, dport)
        put32(out, 24, seq)
        put32(out, 28, ack)
        // The data offset goes in the high nibble in 32-bit words: 20 bytes gives 0x50 and 24
        // bytes gives 0x60.
        out[32] = ((hlen / 4) shl 4).toByte()
        out[33] = flags.toByte()
        put16(out, 34, window)
        put16(out, 36, 0)
        put16(out, 38, 0)
        if (mss > 0) {
            out[40] = 2 // Kind : MSS
            out[41] = 4 // Length
            put16(out, 42, mss)
        }
        val seg = TCP_HEADER + opt + len // Header + Payload
        // The payload must already sit right after the header in [out], at 40 + opt, because the
        // checksum covers it.
        put16(out, 36, fold(sum(out, V4_HEADER, seg, pseudo(src, dst, TCP, seg))).inv() and 0xffff)
        return total
    }

    /**
     * Writes IPv4 + UDP headers into [out] in front of a [len]-byte payload and returns the total length.
     * A computed checksum of 0 is sent as 0xffff.
     */
    fun udp(out: ByteArray, id: Int, src: Int, dst: Int, sport: Int, dport: Int, len: Int): Int {
        val ulen = UDP_HEADER + len
        val total = V4_HEADER + ulen

        v4(out, id, total, dontFragment = false, UDP, src, dst)
        put16(out, 20, sport)
        put16(out, 22, dport)
        put16(out, 24, ulen)
        put16(out, 26, 0)
        val csum = fold(sum(out, V4_HEADER, ulen, pseudo(src, dst, UDP, ulen))).inv() and 0xffff
        // On the wire, 0 means no checksum. In ones' complement 0xffff is the same value, so it is
        // sent instead.
        put16(out, 26, if (csum == 0) 0xffff else csum)
        return total
    }

    /**
     * Folds the carries of a word sum back into its low 16 bits.
     */
    fun fold(sum: Long): Int {
        var s = sum
        // Adding the carry back can carry again, so this loops. For example, 0x1FFFF gives 0xFFFF
        // + 1 = 0x10000, which then gives 0 + 1 = 0x0001.
        while (s ushr 16 != 0L) s = (s and 0xffffL) + (s ushr 16)
        return s.toInt()
    }

    /** Word sum of the IPv4 pseudo-header. */
    fun pseudo(src: Int, dst: Int, proto: Int, len: Int): Long = (((src ushr 16).toLong() + (src and 0xffff) +
            (dst ushr 16) + (dst and 0xffff)) + proto + len)

    /**
     * False for unspecified, loopback, multicast/reserved and link-local addresses.
     */
    fun routable(ip: Int): Boolean {
        val a = ip ushr 24
        // This rejects 0.x.x.x, 127.x.x.x, and everything from 224 up, which includes
        // 255.255.255.255.
        if (a == 0 || a == 127 || a >= 224) return false
        if (a == 169 && ((ip ushr 16) and 0xff) == 254) return false
        return true
    }
}
