package app.tether.helper

/**
 * Keeps a capture opened during a call alive for the next start in the same
 * call (Android 11), and closes it once the call is over.
 *
 * One kept stream at a time, keyed by method and rate. Platform-free: the
 * platform calls and the log stay behind [Env].
 */
class CaptureKeeper<C>(private val env: Env<C>) {

    interface Env<C> {
        /** A voice call is running. */
        fun inCall(): Boolean
        /**
         * Why no new capture can open during this call, or null when one can.
         * What separates BLOCKED from REFUSED in a failed open.
         */
        fun blocked(): String?
        fun log(line: String)
        /** Tear the stream down. */
        fun close(c: C)
        /** Start the poll; it calls [check] until [check] returns false. */
        fun watch(check: () -> Boolean)
    }

    enum class Back { NONE, BLOCKED, REFUSED }

    private class Kept<C>(val method: String, val rate: Int, val c: C)

    private var kept: Kept<C>? = null
    private var watching = false

    /** A stream can only be kept during a call. */
    fun canKeep(): Boolean = env.inCall()

    /**
     * Offer a stream opened during a call. True = kept (the caller must not
     * release it), false = not kept and the caller closes it itself. A kept
     * predecessor of the same method and rate is closed.
     */
    fun keep(method: String, rate: Int, c: C): Boolean {
        if (!env.inCall()) return false
        val prev = synchronized(this) {
            val k = kept
            // A kept stream of another method or rate is never displaced, so the offer is refused
            // and the caller closes its own stream.
            if (k != null && (k.method != method || k.rate != rate)) return false
            kept.also { kept = Kept(method, rate, c) }
        }
        // The old stream is closed outside the lock, and only if it isn't the very stream being
        // offered again.
        if (prev != null && prev.c !== c) env.close(prev.c)
        // Only one poll runs at a time, and [check] clears `watching` when it ends so a later keep
        // starts a new one.
        val startWatch = synchronized(this) {
            if (!watching) {
                watching = true
                true
            } else {
                false
            }
        }
        if (startWatch) env.watch(::check)
        env.log("android 11: the call's $method capture is kept for the next start in this call")
        return true
    }

    /** Open a capture, preferring the kept one of the same (method, rate). */
    fun open(method: String, rate: Int, fresh: () -> C): C = openTracked(method, rate, fresh).first

    /**
     * [open] plus whether the kept capture was handed back instead of a fresh
     * one: BLOCKED when no new capture can open in this call, REFUSED when the
     * fresh open failed otherwise, NONE for a fresh capture.
     */
    fun openTracked(method: String, rate: Int, fresh: () -> C): Pair<C, Back> {
        // With no kept stream of this method and rate, a fresh capture opens and any other kept
        // one stays.
        val k = synchronized(this) { kept?.takeIf { it.method == method && it.rate == rate } }
            ?: return fresh() to Back.NONE
        // The call is over, so the kept stream is of no further use and is closed before opening
        // fresh.
        if (!env.inCall()) {
            if (take(k)) env.close(k.c)
            return fresh() to Back.NONE
        }
        val blockedWhy = env.blocked()
        // If another thread took the kept stream first, this falls through to a fresh open.
        if (blockedWhy != null && take(k)) {
            env.log("android 11: the kept $method capture goes on (this phone is $blockedWhy, so no new one could open)")
            return k.c to Back.BLOCKED
        }
        val opened = try {
            fresh()
        } catch (e: Throwable) {
            // A failure message carrying "android11-locked" counts as BLOCKED even when
            // `blocked()` says a new capture could open.
            val locked = e.message?.contains("android11-locked") == true
            val back = if (locked || env.blocked() != null) Back.BLOCKED else Back.REFUSED
            // Someone else took the kept stream meanwhile: nothing to fall back on.
            if (!take(k)) throw e
            env.log("android 11: a new $method capture did not open (${e.message}); the kept one goes on")
            return k.c to back
        }
        // The fresh open worked, so the kept stream is closed, but only if no one else took it
        // meanwhile.
        if (take(k)) env.close(k.c)
        return opened to Back.NONE
    }

    /**
     * Close the kept stream if its call is over.
     * @return true while still kept.
     */
    fun check(): Boolean {
        val k = synchronized(this) {
            val cur = kept ?: run {
                watching = false
                return false
            }
            // Still in a call: returning true keeps the poll going.
            if (env.inCall()) return true
            kept = null
            watching = false
            cur
        }
        // Closing and logging happen outside the lock, after `kept` is already cleared.
        env.close(k.c)
        env.log("android 11: the kept ${k.method} capture is released (the call is over)")
        return false
    }

    /** Whether a kept capture is alive. */
    fun holding(): Boolean = synchronized(this) { kept != null }

    // Compare-and-clear, so a stream that was already swapped away is never closed.
    private fun take(k: Kept<C>): Boolean = synchronized(this) {
        if (kept === k) {
            kept = null
            true
        } else {
            false
        }
    }
}
