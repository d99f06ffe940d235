package com.ralvotec.relio.tunnel.stack

/** Occupancy and traffic counters snapshot. */
data class TunStats(
    val tcpFlows: Int,
    val udpBindings: Int,
    val packetsIn: Long,
    val packetsOut: Long,
    val bytesIn: Long,
    val bytesOut: Long,
    val refusedNoVpn: Long,
    val dropped: Long,
    val bufferedBytes: Long = 0,
    val refusedRoute: Long = 0,
)
