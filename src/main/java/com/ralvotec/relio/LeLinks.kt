package com.ralvotec.relio

/**
 * Tracks links to peer addresses, whether each is believed to be shared with
 * another holder and why, and paces renewals of idle private addresses.
 */
class LeLinks(
    private val now: () -> Long,
) {
    /** When the link came up, and whether we opened it ourselves. */
    private class Entry(var upAt: Long?, var ours: Boolean, var aloneSince: Long) {
        /** When the link was last used. */
        var usedAt: Long? = null
        /** Why sharing is believed, if it is. */
        var shared: Why? = null
        /**
         * Number of RENEW_AT_MS thresholds already passed, which is also the index of the next
         * one.
         */
        var renewals: Int = 0
    }

    private enum class Why {
        /** First used at least [SHARED_AFTER_MS] after it came up. */
        AGE,

        /** First used without a known time it came up. */
        UNKNOWN_AGE,

        /** Reported as held by another. */
        TOLD,
    }

    private val links = HashMap<String, Entry>()
    /**
     * Times of renewals handed out, oldest first, pruned to the last hour.
     */
    private val renewed = ArrayDeque<Long>()

    companion object {
        /** A link used more recently than this is not renewed. */
        const val SETUP_MS = 12_000L

        /** A link first used at least this long after it came up counts as shared. */
        const val SHARED_AFTER_MS = 3_000L

        /** Time alone after which each successive renewal becomes due. */
        val RENEW_AT_MS = longArrayOf(20_000L, 60_000L, 180_000L)

        /** At most this many renewals within any hour. */
        const val RENEW_PER_HOUR = 12

        /** Whether the first octet of [address] has its top two bits set to `01`. */
        fun isPrivate(address: String): Boolean {
            return (address.substringBefore(':').toIntOrNull(16)?.and(0xC0) ?: return false) == 0x40
        }
    }

    /** A link to [address] has come up. */
    @Synchronized
    fun up(address: String) {
        links.getOrPut(address) { Entry(null, ours = false, aloneSince = now()) }.let {
            // A second up keeps the first up time, so the age that used measures starts from the
            // earliest one.
            if (it.upAt != null) return
            it.upAt = now()
            // An up time is now known, so an account of unknown age no longer holds.
            if (it.shared == Why.UNKNOWN_AGE) it.shared = null
        }
    }

    /** A link to [address] is connected; [fresh] tells whether it came up just now. */
    @Synchronized
    fun connected(address: String, fresh: Boolean) {
        // Only private addresses are added here, and an existing entry is left as it is.
        if (isPrivate(address) && links[address] == null) {
            val upAt = if (fresh) now() else null
            links[address] = Entry(upAt, ours = false, aloneSince = upAt ?: now())
        }
    }

    /** We are opening our own link to [address]. */
    @Synchronized
    fun opening(address: String) {
        if (links[address] == null) links[address] = Entry(null, ours = true, aloneSince = now())
    }

    /** Our own link to [address] never opened; forget it if nothing else was seen. */
    @Synchronized
    fun notOpened(address: String) {
        val link = links[address]
        if (link != null && link.ours && link.upAt == null && link.usedAt == null) links.remove(address)
    }

    /** The link to [address] went down. */
    @Synchronized
    fun down(address: String) {
        links.remove(address)
    }

    /** Forgets every link. */
    @Synchronized
    fun clear() {
        links.clear()
    }

    /** The link to [address] was used. */
    @Synchronized
    fun used(address: String) {
        val link = links[address] ?: run {
            // Use of an unseen address that is not private is not tracked.
            if (!isPrivate(address)) return
            Entry(null, ours = false, aloneSince = now()).also { links[address] = it }
        }
        // Sharing is judged on first use only, and never for links we opened. A link that came up
        // at 0 ms and is first used at 3,000 ms counts as AGE; at 2,999 ms it counts as nothing.
        if (link.usedAt == null && !link.ours && link.shared == null) {
            val upAt = link.upAt
            link.shared = when {
                upAt == null -> Why.UNKNOWN_AGE
                now() - upAt >= SHARED_AFTER_MS -> Why.AGE
                else -> null
            }
        }
        link.usedAt = now()
    }

    /**
     * [address] was reported as held by another. Returns whether this is news.
     */
    @Synchronized
    fun told(address: String): Boolean {
        val link = links.getOrPut(address) { Entry(null, ours = false, aloneSince = now()) }
        val newlyShared = link.shared == null
        // TOLD replaces any age-based reason, so toldOwn can no longer clear it.
        link.shared = Why.TOLD
        return newlyShared
    }

    /**
     * [address] was reported as our own. Clears an age-based sharing account and
     * returns whether one was cleared; a reported one stays.
     */
    fun toldOwn(address: String): Boolean = synchronized(this) {
        val link = links[address] ?: return false
        val retracted = link.shared == Why.AGE || link.shared == Why.UNKNOWN_AGE
        if (retracted) {
            link.shared = null
            return@synchronized true
        }
        false
    }

    /** Our session with [address] ended; restart its time alone and its renewals. */
    @Synchronized
    fun sessionEnded(address: String) {
        links[address]?.let {
            it.aloneSince = now()
            it.renewals = 0
        }
    }

    @Synchronized
    fun isShared(address: String): Boolean = links[address]?.shared != null

    /** Whether the link to [address] is believed to be held by another. */
    @Synchronized
    fun isAnothers(address: String): Boolean {
        val link = links[address] ?: return false
        return if (link.ours) {
            link.shared != null
        } else {
            val upAt = link.upAt
            // An unused link that is at least SHARED_AFTER_MS old, or of unknown age, also counts
            // as another's.
            link.shared != null ||
                (link.usedAt == null && (upAt == null || now() - upAt >= SHARED_AFTER_MS))
        }
    }

    /**
     * The next address due for renewal with its renewal count, or null when none
     * is due or the hourly budget is spent.
     */
    @Synchronized
    fun renewalDue(sessions: Set<String>, bonded: Set<String>): Pair<String, Int>? {
        val now = now()
        // Entries exactly an hour old still count against the budget.
        while (renewed.isNotEmpty() && now - renewed.first() > 3_600_000L) renewed.removeFirst()
        if (renewed.size >= RENEW_PER_HOUR) return null
        for ((address, link) in links) {
            if (link.ours || address in sessions || address in bonded || !isPrivate(address)) continue
            if (link.usedAt?.let { now - it < SETUP_MS } == true) continue
            if (link.renewals >= RENEW_AT_MS.size || now - link.aloneSince < RENEW_AT_MS[link.renewals]) continue
            // Skips past every threshold already reached, so a link alone for 200,000 ms with no
            // renewals jumps straight to 3.
            while (link.renewals < RENEW_AT_MS.size && now - link.aloneSince >= RENEW_AT_MS[link.renewals]) link.renewals++
            renewed.addLast(now)
            // Returns one address per call, in HashMap iteration order, and each call records one
            // renewal.
            return address to link.renewals
        }
        return null
    }
}
