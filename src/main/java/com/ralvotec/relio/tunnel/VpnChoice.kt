package com.ralvotec.relio.tunnel

/**
 * Which VPN the tunnel should treat as active, and when that answer has gone
 * stale — a pure function, so the decision has no platform call behind it.
 */
object VpnChoice {
    /**
     * Android gives each user a block of this many uids, so a uid range inside
     * the shell's user-relative span is one of that user's own.
     */
    const val PER_USER = 100_000

    /**
     * The candidate's uid ranges overlap no part of the shell user's span, including when its
     * range list is empty.
     */
    const val OTHER_USER =
        "it covers no app of the shell's Android user (a work profile's, Secure Folder's or another user's VPN)"

    /** The candidate's uid ranges could not be read and it is not the shell's active network. */
    const val UNREADABLE =
        "its uid ranges could not be read and it is not the shell's active network"

    /**
     * Picks the candidate whose key is `active` if there is one, else the first
     * candidate that covers a uid of the shell's Android user. Every other
     * candidate that is refused is listed with the reason.
     */
    fun <K> choose(
        candidates: List<Candidate<K>>,
        active: K?,
        shellUid: Int,
    ): Decision<K> {
        val span = userSpan(shellUid)
        // Only the first candidate with the active key is held. It is exempt from refusal even
        // with unreadable or foreign uids, and is never listed in `skipped`.
        val held = if (active != null) candidates.firstOrNull { it.key == active } else null
        var first: Candidate<K>? = null
        val skipped = ArrayList<Pair<Candidate<K>, String>>()
        for (c in candidates) {
            // Identity rather than equality, so a later duplicate of the held candidate is still
            // judged.
            if (c === held) continue
            val reason = refusal(c, span)
            if (reason != null) {
                skipped.add(c to reason)
                continue
            }
            if (first == null) first = c
        }
        // A held candidate wins even when an earlier one passes.
        return Decision(pick = held ?: first, active = held != null, skipped = skipped)
    }

    /**
     * The generation the caller has now answered for, reusing `generation` while
     * it still covers the same VPN; `next()` opens a new one when it cannot.
     *
     * Zero is "no verdict": it is returned when there is no candidate or its
     * interface is unknown.
     */
    fun <K> generation(
        before: Candidate<K>?,
        generation: Long,
        now: Candidate<K>?,
        next: () -> Long,
    ): Long {
        val c = now ?: return 0L
        val iface = c.iface ?: return 0L
        // Routes are compared by content. A zero generation never counts as warm, so the first
        // verdict after "no verdict" always opens a new one.
        val warm = generation != 0L && before != null &&
            before.key == c.key && before.iface == iface && before.routes == c.routes
        return if (warm) generation else next()
    }

    /** An empty range never overlaps anything. */
    fun overlaps(a: IntRange, b: IntRange): Boolean =
        !a.isEmpty() && !b.isEmpty() && a.first <= b.last && b.first <= a.last

    /**
     * The uid span the shell's Android user owns. A negative uid spans nothing;
     * the upper end is clamped so it cannot overflow.
     */
    fun userSpan(uid: Int): IntRange {
        if (uid < 0) return IntRange.EMPTY
        // E.g. uid 1010123 gives base 1000000 and span 1000000..1099999.
        val base = uid / PER_USER * PER_USER
        // Near the top, base 2147400000 plus 99999 would overflow, so the span ends at
        // Int.MAX_VALUE.
        return base..(if (base > Int.MAX_VALUE - PER_USER + 1) Int.MAX_VALUE else base + PER_USER - 1)
    }

    /** Whether `generation` is a real one and still the chosen one. */
    fun current(generation: Long, chosen: Long): Boolean =
        generation != 0L && generation == chosen

    data class Candidate<K>(
        val key: K,
        /** `LinkProperties.interfaceName`; steering binds this exact interface. */
        val iface: String?,
        /** The candidate's `NetworkCapabilities` uid ranges; null means unreadable. */
        val uids: List<IntRange>?,
        val routes: VpnRoutes = VpnRoutes.NONE,
    )

    data class Decision<K>(
        val pick: Candidate<K>?,
        /** Whether `pick` is the shell's own active network. */
        val active: Boolean,
        /** Every refused candidate, and why ([OTHER_USER] or [UNREADABLE]). */
        val skipped: List<Pair<Candidate<K>, String>>,
    )

    /**
     * A null list is unreadable, but an empty list is read and covers nobody.
     */
    private fun <K> refusal(c: Candidate<K>, span: IntRange): String? {
        val ranges = c.uids ?: return UNREADABLE
        return if (ranges.any { overlaps(it, span) }) null else OTHER_USER
    }
}
