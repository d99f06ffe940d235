package com.ralvotec.relio

import java.security.SecureRandom

/**
 * The pair-by-QR ([PairQr]) offers that are open, each made for one peer.
 * At most [PER_PEER] stand for one peer and [MAX] in all; older ones make way
 * for new ones, and each expires [LIFETIME_MS] after it was made.
 */
class PairOffers(
    private val clock: () -> Long,
    private val random: SecureRandom = SecureRandom(),
) {
    /** One open offer: a service name and password made for [peer] at [at]. */
    class Offer(val id: String, val name: String, val password: PairSecret, val peer: String, val at: Long) {
        var timeouts: Int = 0

        val until: Long get() = at + LIFETIME_MS

        fun text(): String = PairQr.text(name, String(password.bytes()))

        /**
         * Only the id, so printing an offer doesn't show its password.
         */
        override fun toString(): String = "Offer($id)"
    }

    private val open = ArrayList<Offer>()
    private val lastAt = HashMap<String, Long>()

    /**
     * A new offer for [peer], or null when the same peer asked less than
     * [EVERY_MS] ago. The peer's oldest offers are dropped to keep it below
     * [PER_PEER], and the oldest overall to keep below [MAX].
     */
    @Synchronized
    fun make(peer: String): Offer? {
        val now = clock()
        val last = lastAt[peer]
        // A refused ask leaves lastAt unchanged, so asking again doesn't push the wait further. A
        // negative gap (clock set back) never refuses.
        if (last != null && now - last in 0 until EVERY_MS) return null
        lastAt[peer] = now
        // Expired offers go first so they don't count against the limits below.
        expire(now)
        // Offers are appended in time order, so the first match is the peer's oldest. Stopping one
        // below PER_PEER leaves room for the new offer.
        while (open.count { it.peer == peer } >= PER_PEER) {
            open.removeAt(open.indexOfFirst { it.peer == peer })
        }
        // Index 0 is the oldest offer overall.
        while (open.size >= MAX) {
            open.removeAt(0)
        }
        // Four random bytes written as eight hex digits, such as "0a1b2c3d".
        val suffix = ByteArray(4).let { random.nextBytes(it); it.joinToString("") { b -> "%02x".format(b) } }
        val offer = Offer(suffix, PairQr.name(random), PairSecret(PairQr.password(random)), peer, now)
        open.add(offer)
        return offer
    }

    /** Drops offers older than [LIFETIME_MS] (or dated in the future). */
    private fun expire(now: Long) {
        // An age of exactly LIFETIME_MS, or below zero, counts as expired.
        open.removeAll { now - it.at !in 0 until LIFETIME_MS }
    }

    /** The ids of the open offers, newest first, after dropping expired ones. */
    @Synchronized
    fun ids(): List<String> {
        expire(clock())
        // map builds a new list, so later changes to the offers don't show in what callers hold.
        return open.asReversed().map { it.id }
    }

    /** Whether any offer is still open. */
    @Synchronized
    fun isOpen(): Boolean {
        expire(clock())
        return open.isNotEmpty()
    }

    /** The offer a matched service name stands for, if still open. */
    @Synchronized
    fun find(service: String): Offer? {
        expire(clock())
        val base = PairQr.base(service) ?: return null
        return open.firstOrNull { it.name == base }
    }

    /** Removes the offer with this id. */
    @Synchronized
    fun drop(id: String) {
        open.removeAll { it.id == id }
    }

    /**
     * Counts a timed-out connection for this offer; it stays open after the
     * first and is removed at the second.
     */
    @Synchronized
    fun timedOut(id: String) {
        val offer = open.firstOrNull { it.id == id } ?: return
        offer.timeouts += 1
        if (offer.timeouts >= 2) {
            open.remove(offer)
        }
    }

    /** Removes every offer. */
    @Synchronized
    fun clear() {
        open.clear()
    }

    /** Removes the offer with this id if it was made for [peer]; true when one was removed. */
    @Synchronized
    fun cancel(id: String, peer: String): Boolean =
        open.removeAll { it.id == id && it.peer == peer }

    /** Removes every offer made for [peer]; true when any was removed. */
    @Synchronized
    fun dropPeer(peer: String): Boolean =
        open.removeAll { it.peer == peer }

    companion object {
        /** How many offers for one peer stand at once. */
        const val PER_PEER = 2
        const val MAX = 4

        /** A peer asking again within this much time gets no new offer. */
        const val EVERY_MS = 3_000L

        /** How long an offer stays open. */
        const val LIFETIME_MS = 5 * 60_000L
    }
}
