package com.ralvotec.relio.tunnel.stack

import java.net.SocketAddress
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey

/**
 * One UDP binding for a client ip/port: a [DatagramChannel], its known peers, and the
 * time of last activity.
 */
internal class UdpBinding(
    val clientIp: Int,
    val clientPort: Int,
    val channel: DatagramChannel,
    /** Generation this channel was bound under. */
    val generation: Long,
    now: Long,
) {
    /** Known peers, scanned linearly. */
    val peers = ArrayList<Peer>(2)

    var lastActive: Long = now

    /** -1 until assigned. */
    var slot: Int = -1

    var key: SelectionKey? = null

    /**
     * Returns the first peer whose ip and port both match, or null if none does.
     */
    fun peer(ip: Int, port: Int): Peer? {
        for (i in peers.indices) {
            val p = peers[i]
            if (p.ip == ip && p.port == port) return p
        }
        return null
    }

    /**
     * Matches on SocketAddress equality, so a stored address must compare equal to the sender
     * address being looked up. The first match wins.
     */
    fun from(a: SocketAddress): Peer? {
        for (i in peers.indices) {
            val p = peers[i]
            if (p.address == a) return p
        }
        return null
    }
}
