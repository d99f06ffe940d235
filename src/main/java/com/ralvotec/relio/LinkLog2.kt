package com.ralvotec.relio

/** Log formatting helpers. */
object LinkLog2 {
    /** The part of [ip] after its last dot, prefixed with an ellipsis. */
    fun short(ip: String): String = "…" + ip.substringAfterLast('.')
}
