package com.ralvotec.relio.tunnel.stack

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey

/**
 * What [UdpFlows] needs from its host: configuration, egress, channel
 * registration, the shared build buffer and health accounting. Used only on
 * the engine thread.
 *
 * [out] is the one build buffer: anything that must survive an egress call
 * is copied out of it first.
 */
internal interface UdpHost {
    val config: TunConfig

    val egress: Egress

    /**
     * 0 means no egress is available.
     */
    fun generation(): Long

    /**
     * `att` is handed back to `UdpFlows.onReady` and `abandon` when the channel becomes ready or
     * is dropped.
     */
    fun register(ch: SelectableChannel, ops: Int, att: Any): SelectionKey?

    /** Requests a timer wakeup at [at]. */
    fun wake(at: Long)

    // --- Datagram build (host.out is the shared scratch buffer) --------------

    val out: ByteArray

    /**
     * Sends the `len` payload bytes already at offset 28 of [out] as a UDP
     * datagram from [src]:[sport] to [dst]:[dport].
     */
    fun sendUdp(src: Int, sport: Int, dst: Int, dport: Int, len: Int)

    // --- Health ---------------------------------------------------------------

    fun drop()

    /** Whether the egress of [generation] can route [dst]. */
    fun routed(dst: Inet4Address, generation: Long): Boolean

    /**
     * Counted when no egress or channel exists for a new flow or query.
     */
    fun refused()        // no egress for a new flow

    /** A destination the egress of [generation] cannot route. */
    fun unrouted(generation: Long)

    /** The socket address to send to for [ip]:[port]. */
    @Throws(UnknownHostException::class)
    fun route(ip: Int, port: Int): InetSocketAddress
}
