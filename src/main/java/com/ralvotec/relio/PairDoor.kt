package com.ralvotec.relio

import java.net.InetAddress

/** A pairing service seen on the network: its name, addresses, port and when it was seen. */
data class PairDoor(val service: String, val hosts: List<InetAddress>, val port: Int, val at: Long)
