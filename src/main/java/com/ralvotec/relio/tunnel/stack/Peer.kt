package com.ralvotec.relio.tunnel.stack

import java.net.Inet4Address
import java.net.InetSocketAddress

/**
 * A remote endpoint: its address as an int and a port, plus the same address prebuilt as objects, and when it was
 * last active.
 */
internal class Peer (
    val ip: Int,
    val port: Int,
    val inet: Inet4Address,
    val address: InetSocketAddress,
    var lastActive: Long,
)
