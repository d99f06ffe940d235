package com.ralvotec.relio.tunnel.stack

import java.lang.reflect.InvocationTargetException
import java.net.Inet4Address
import java.nio.channels.DatagramChannel
import java.nio.channels.SocketChannel

// outbound hooks the stack uses to reach the real network
interface Egress {
    /**
     * The channel factories may throw reflective-call exceptions, which every caller must handle.
     */
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun tcp(generation: Long): SocketChannel?

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun udp(generation: Long): DatagramChannel?
    /**
     * Upstream resolvers are IPv4 only.
     */
    fun dns(): List<Inet4Address>
    fun generation(): Long
    // whether dst may be reached under the given generation
    fun allows(dst: Inet4Address, generation: Long): Boolean
}
