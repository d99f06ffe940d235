package com.ralvotec.relio.tunnel.stack

import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey

// one in-flight dns query: its own channel and per-transmission bookkeeping
class DnsQuery(
    val clientIp: Int,
    val clientPort: Int,
    val id: Int,
    val flags: Int,                  // client query flags
    val question: ByteArray,         // question section, matched against replies
    val query: ByteArray,            // the query's exact bytes
    // upstream servers, in the order they are asked
    val servers: List<InetSocketAddress>,
    val channel: DatagramChannel,
    val generation: Long,
) {
    /**
     * These fields change per transmission; question is checked against replies by Dns.answers,
     * with the name compared case-insensitively.
     */
    var key: SelectionKey? = null
    var asked = 0
    var deadline = 0L
    var done = false
}
