package com.ralvotec.relio

import java.util.UUID

/**
 * The setup window: a short-lived, one-time id that a PC must echo back to pair.
 *
 * A window lives LIFETIME_MS from when it opens, and can be extended once
 * while Wireless debugging is on. The most recent ids are kept for GOOD_MS, so
 * a pairing started on one of them can still be accepted. Once a peer has
 * paired on an id, only that peer can pair on it again.
 */
class SetupWindow(
    private val clock: () -> Long,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {

    data class Open(val id: String, val peer: String?, val until: Long)

    @Synchronized
    fun open(peer: String?): Open {
        /**
         * The owner is set before fresh so the kept entry records it.
         */
        this.peer = peer
        return fresh(clock())
    }

    private fun fresh(now: Long): Open {
        // Ids are stored lowercase and accept and cancel compare the echoed id exactly, so a PC
        // must echo it in lowercase.
        val id = newId().lowercase()
        this.id = id
        until = now + LIFETIME_MS
        extended = false
        kept.addLast(Kept(id, peer, now))
        // At most KEPT ids (32) are remembered, and the oldest is dropped first.
        while (kept.size > KEPT) kept.removeFirst()
        return Open(id, peer, until)
    }

    private fun expire() {
        // The window ends at until itself, not after it.
        if (id != null && clock() >= until) {
            id = null
            until = 0
            peer = null
        }
    }

    /** The window that is open right now, or null. */
    @Synchronized
    fun current(): Open? {
        expire()
        val openId = id ?: return null
        return Open(openId, peer, until)
    }

    /** The open window, or a fresh one with no owner if none is open. */
    @Synchronized
    fun keep(): Open {
        expire()
        return id?.let { Open(it, peer, until) } ?: run {
            // A replacement window opened here has no owner, even if the expired one had one.
            peer = null
            fresh(clock())
        }
    }

    @Synchronized
    fun owner(): String? = peer

    /**
     * Wireless debugging is on: extend the open window to LIFETIME_MS from
     * now, once per window. Returns false on a closed window or one that was
     * already extended.
     */
    @Synchronized
    fun wirelessDebuggingOn(): Boolean {
        expire()
        if (id == null) return false
        if (extended) return false
        extended = true
        // Extension counts from now, not from the old deadline: extending at 170 s after opening
        // gives until = 350 s.
        until = clock() + LIFETIME_MS
        return true
    }

    /**
     * Accept a pairing on the window with the id the PC echoed. Kept ids older
     * than GOOD_MS are dropped first. An id already paired by another peer is
     * refused. If the id is the open window, that window is closed.
     */
    @Synchronized
    fun accept(window: String, peer: String): Boolean {
        expire()
        val now = clock()
        // Also drops entries stamped in the future, whose age is negative.
        kept.removeAll { now - it.at !in 0 until GOOD_MS }
        // The newest entry with that id wins.
        val seen = kept.findLast { it.id == window } ?: return false
        if (seen.peer != null && seen.peer != peer) return false
        // Recording the peer pins later accepts on this id to it.
        seen.peer = peer
        if (id != window) return true // an ended window, but paired once
        id = null
        until = 0
        extended = false
        this.peer = null
        return true
    }

    /**
     * Withdraw a pairing, named by the window it was asked on.
     *
     * Only the open window can be cancelled, and only by the peer that owns
     * it, or by anyone when it has no owner. Cancelling closes the window and
     * forgets every kept id.
     */
    @Synchronized
    fun cancel(window: String, peer: String): Boolean {
        expire()
        if (id != window || (this.peer != null && this.peer != peer)) return false
        // This also forgets kept ids, so earlier windows can no longer be accepted.
        close()
        return true
    }

    @Synchronized
    fun close() {
        id = null
        until = 0
        extended = false
        peer = null
        kept.clear()
    }

    private class Kept(val id: String, var peer: String?, val at: Long)

    private val kept = ArrayDeque<Kept>()
    private var id: String? = null
    private var peer: String? = null
    private var until = 0L
    private var extended = false

    companion object {
        const val LIFETIME_MS = 180_000L
        // How long a kept id can still be accepted.
        const val GOOD_MS = 600_000L
        private const val KEPT = 32
    }
}
