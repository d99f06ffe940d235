package com.ralvotec.relio.tunnel.stack

import java.net.Inet4Address
import java.net.InetAddress

/** Immutable configuration with defaults. */
data class TunConfig(
    val tunAddress: Inet4Address = v4("192.0.2.1"),
    val dnsAddress: Inet4Address = v4("192.0.2.2"),
    val mtu: Int = 1500,
    /** Cap on TCP flows. */
    val maxTcpFlows: Int = 1024,
    val maxHalfOpen: Int = 256,
    /** Cap on active UDP bindings. */
    val maxUdpBindings: Int = 512,
    val connectTimeoutMs: Long = 10_000,
    /** Idle time for UDP bindings. */
    val udpIdleMs: Long = 120_000,
    val dnsTimeoutMs: Long = 4_000,
    val tcpBufferBytes: Int = 256 * 1024,
    /** Aggregate memory budget in bytes. */
    val memoryBudgetBytes: Long = 64L * 1024 * 1024,
) {
    companion object {
        /** Parses a dotted-quad string into an [Inet4Address]. */
        fun v4(s: String): Inet4Address {
            // toByte keeps the low 8 bits, so "255" becomes -1, the same 0xFF bit pattern. A part
            // that is not a number throws NumberFormatException.
            val octets = s.split('.').map { it.toInt().toByte() }.toByteArray()
            // Four octets give an Inet4Address. Any other count either throws or fails the cast.
            return InetAddress.getByAddress(octets) as Inet4Address
        }
    }
}
