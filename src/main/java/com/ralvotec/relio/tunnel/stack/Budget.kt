package com.ralvotec.relio.tunnel.stack

// one byte allowance shared by many rings
class Budget(private val limit: Long) {
    /**
     * Forced takes can push used past limit; fits then refuses every request until bytes are given
     * back.
     */
    var used = 0L
        private set

    fun fits(n: Int) = used + n <= limit

    // force takes the bytes even past the limit; otherwise they are only
    // taken while they fit
    fun take(n: Int, force: Boolean): Boolean {
        if (!force && !fits(n)) return false
        used += n
        return true
    }

    fun give(n: Int) {
        used -= n
    }
}
