package com.ralvotec.relio

/**
 * The explicit pairing window: the only state in which a pairing code is live —
 * opened deliberately, expiring by the clock after [ttlMs], closable at any
 * moment. A code stays answerable for [graceMs] after it expires or is replaced.
 */
class RelioPairingWindow(
    private val ttlMs: Long,
    private val graceMs: Long,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Null means no window is open.
    private var token: ByteArray? = null
    var expiry = 0L
        private set
    private var previous: ByteArray? = null
    private var previousUntil = 0L

    /**
     * Opens a window OR rotates the live one to [fresh]. A rotation keeps the
     * displaced code for the grace period, during which BOTH codes are answerable.
     */
    @Synchronized fun open(fresh: ByteArray) {
        val old = token
        val now = now()
        // An old code already past its own grace is not kept as previous.
        if (old != null && now < expiry + graceMs) {
            previous = old
            // A code displaced before expiry gets grace from now. One displaced after expiry keeps
            // grace from its expiry, so rotation never lengthens it. With expiry 10000 and grace
            // 2000, a rotation at 6000 keeps it until 8000, and one at 11000 until 12000.
            previousUntil = minOf(expiry, now) + graceMs
        }
        token = fresh
        // Every open restarts the full ttl.
        expiry = now + ttlMs
    }

    /** The live token while a window is open and in its ttl; null otherwise. */
    @Synchronized fun current(): ByteArray? =
        token?.takeIf { now() < expiry }

    /**
     * The expired token within its grace period, else a displaced token still in
     * its grace period; null otherwise.
     */
    @Synchronized fun grace(): ByteArray? {
        val now = now()
        // The expired live token is preferred over a displaced one.
        token?.let { if (now >= expiry && now < expiry + graceMs) return it }
        previous?.let { if (now < previousUntil) return it }
        return null
    }

    /** Closes the window and drops every overlapping code. */
    @Synchronized fun close() {
        token = null
        expiry = 0L
        previous = null
        previousUntil = 0L
    }
}
