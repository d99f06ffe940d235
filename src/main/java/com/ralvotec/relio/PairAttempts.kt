package com.ralvotec.relio

/**
 * The queue of pairing attempts: at most one running and one waiting, with a limit on wrong
 * codes.
 */
class PairAttempts(private val clock: () -> Long) {

    enum class Answer { STARTED, JOINED, WAITS, TOO_MANY }

    class Try(
        val id: Int,
        val way: PairLogic.Way,
        val secret: PairSecret,
        val offer: String?,
        val hint: Pair<String, Int>?,
        val at: Long,
    ) {
        /** The peers that joined this attempt, by id, each with the window it came with. */
        val peers = LinkedHashMap<String, String?>()

        /**
         * The way reported for this peer: the iPhone way when the peer joined this attempt,
         * [OTHER] when a newer attempt holds it too or when this attempt is the iPhone's.
         */
        fun wayFor(peer: String?, newer: Try?): String {
            if (peer != null && peers.containsKey(peer)) {
                if (newer != null && newer.peers.containsKey(peer)) return OTHER
                return PairLogic.Way.IPHONE.wire
            }
            if (way == PairLogic.Way.IPHONE) return OTHER
            return way.wire
        }

        override fun toString() = "Try($id, ${way.wire})"
    }

    class Submitted(val answer: Answer, val attempt: Try?, val dropped: Try? = null)

    /** [dropped] is the waiting attempt that could not be tried any longer, so it can be cleared. */
    class Finished(val next: Try?, val dropped: Try?)

    private var ids = 0
    private var running: Try? = null
    /** Only one may wait at once. */
    private var waiting: Try? = null
    /**
     * Times of wrong codes, oldest first.
     */
    private val wrongs = ArrayDeque<Long>()

    /**
     * The same secret, arriving again while an attempt holds it, joins that attempt rather than
     * starting a second.
     */
    @Synchronized
    fun submit(
        way: PairLogic.Way,
        secret: PairSecret,
        peer: String? = null,
        window: String? = null,
        hint: Pair<String, Int>? = null,
        offer: String? = null,
    ): Submitted {
        // A repeat of a known secret joins before the limit is checked, so it is never refused as
        // too many.
        for (existing in listOfNotNull(running, waiting)) {
            if (existing.secret.same(secret)) {
                if (peer != null) existing.peers[peer] = window
                return Submitted(Answer.JOINED, existing)
            }
        }
        if (way != PairLogic.Way.QR && tooMany()) return Submitted(Answer.TOO_MANY, null)
        // Ids start at 1 and only grow; a stale id never matches a later attempt.
        val tried = Try(++ids, way, secret, offer, hint, clock())
        if (peer != null) tried.peers[peer] = window
        val was = running
        if (was == null) {
            running = tried
            return Submitted(Answer.STARTED, tried)
        }
        // The new attempt takes the waiting place; the one that waited before is handed back as
        // dropped.
        val abandoned = waiting
        waiting = tried
        return Submitted(Answer.WAITS, tried, abandoned)
    }

    @Synchronized
    fun running(): Try? = running

    @Synchronized
    fun isRunning(id: Int) = running?.id == id

    @Synchronized
    fun finished(id: Int, wrong: Boolean, ok: Boolean): Finished? {
        // An id that is not the running attempt changes nothing and returns null.
        val current = running?.takeIf { it.id == id } ?: return null
        running = null
        // Success clears the wrong count and discards the waiting attempt without reporting it as
        // dropped.
        if (ok) {
            wrongs.clear()
            waiting = null
            return Finished(next = null, dropped = null)
        }
        // Wrong QR codes are not counted.
        if (wrong && current.way != PairLogic.Way.QR) wrongs.addLast(clock())
        val waited = waiting ?: return Finished(next = null, dropped = null)
        waiting = null
        if (waited.way != PairLogic.Way.QR && tooMany()) {
            // The waiting attempt would hit the limit, so it is dropped instead of run.
            return Finished(next = null, dropped = waited)
        }
        running = waited
        return Finished(next = waited, dropped = null)
    }

    @Synchronized
    fun tooMany(): Boolean {
        val t = clock()
        // Drops entries older than ten minutes, and any dated after now if the clock went back.
        while (wrongs.isNotEmpty() && t - wrongs.first() !in 0..<WRONG_WITHIN_MS) {
            wrongs.removeFirst()
        }
        // Example: six wrongs within ten minutes, the last at t=0, refuse codes until t=60_000.
        // The next wrong after that refuses them for another minute.
        return wrongs.size >= WRONG_MAX && t - wrongs.last() in 0..<WAIT_MS
    }

    companion object {
        /** Wrong codes within [WRONG_WITHIN_MS] that refuse further codes for [WAIT_MS]. QR codes are not limited. */
        const val WRONG_MAX = 6
        const val WRONG_WITHIN_MS = 10L * 60_000
        const val WAIT_MS = 60_000L

        const val WHY_TOO_MANY = "too-many"
        const val WHY_REPLACED = "replaced"
        /** What [Try.wayFor] reports when it does not name a way. */
        const val OTHER = "other"
    }
}
