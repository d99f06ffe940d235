package com.ralvotec.relio

import java.util.concurrent.ConcurrentHashMap

/**
 * Book-keeping for the links to each paired iPhone: the carriers in use and at
 * most one standby per line key. Only [keyOf], [label], [up], [upForMs] and the
 * clock are consulted about a [C]; the book never touches a socket.
 *
 * Every mutator is `@Synchronized`.
 */
class LineBook<C>(
    private val carriers: MutableList<C>,
    private val keyOf: (C) -> String?,
    private val label: (C) -> String,
    private val up: (C) -> Boolean,
    private val upForMs: (C) -> Long,
    private val clock: () -> Long,
) {
    /** line key → standby. */
    private val standbys = ConcurrentHashMap<String, C>()
    /** When each C was demoted to standby. */
    private val demotedAt = ConcurrentHashMap<C, Long>()
    /** line key → promotion stamp. */
    private val promotedAt = ConcurrentHashMap<String, Long>()

    /** True while no standby is held. */
    val single: Boolean
        get() = standbys.isEmpty()

    /** The standby held for [key], if any. */
    fun standby(key: String?): C? = key?.let { standbys[it] }

    /** Point-in-time snapshot of the standbys. */
    fun standbyList(): List<C> = standbys.values.toList()

    /** True only when [c] itself is the standby held for its key. */
    fun isStandby(c: C): Boolean {
        val key = keyOf(c) ?: return false
        // Identity, not equality: an equal but distinct C whose key matches does not count as the
        // standby.
        return standbys[key] === c
    }

    /** Carriers followed by standbys. */
    fun sessions(): List<C> = carriers.toList() + standbyList()

    /** True when [c] serves the same iPhone as [key]. */
    private fun sameIphone(key: String, c: C): Boolean = keyOf(c) == key

    /** Where a newly established link was placed. */
    class Placed<C>(
        val place: LinkRoles.Place,
        /** Same-iPhone carriers the new carrier was placed beside. */
        val replaced: List<C> = emptyList(),
        /** The standby that was held before this placement, when it is handed back. */
        val oldStandby: C? = null,
    )

    /**
     * Places a newly established link [c]. Without [dual] the link becomes a
     * carrier unless a same-iPhone link makes it yield; with [dual]
     * [LinkRoles.place] decides from the latest same-iPhone carrier (preferring
     * one that is up) and the current standby.
     */
    @Synchronized
    fun established(
        c: C,
        dual: Boolean,
        newlyPaired: Boolean,
        known: Boolean = true,
    ): Placed<C> {
        /**
         * An unknown peer closes before any lookup, so the book is left unchanged.
         */
        if (!known) return Placed(LinkRoles.Place.Close)
        val key = keyOf(c)
        val sameKey: List<C> = key?.let { k ->
            carriers.filter { it !== c && sameIphone(k, it) }
        }.orEmpty()
        val currentStandby = standby(key)
        /**
         * Prefers the latest carrier that is up and falls back to the latest of any state. It is
         * null when this iPhone has no other carrier.
         */
        val liveBest = sameKey.lastOrNull { up(it) } ?: sameKey.lastOrNull()
        val place = if (!dual) {
            // Any one same-iPhone carrier that makes the wifi link yield is enough to close it.
            if (sameKey.any { a -> LinkGate.wifiYields(label(c), label(a), up(a), upForMs(a)) })
                LinkRoles.Place.Close
            else
                LinkRoles.Place.Carrier(true, currentStandby != null)
        } else LinkRoles.place(
            true, label(c),
            liveBest?.let(::session),
            currentStandby?.let(::session),
            newlyPaired,
        )
        return when (place) {
            LinkRoles.Place.Close -> Placed(place)
            is LinkRoles.Place.Carrier -> {
                carriers.add(c)
                Placed(place, sameKey, currentStandby.takeIf { place.replaceStandby })
            }
            is LinkRoles.Place.Standby -> {
                // A standby is stored by key, so a keyless link cannot be held and closes instead,
                // with nothing recorded.
                if (key == null) return Placed(LinkRoles.Place.Close)
                // This overwrites any earlier standby for the key; that one is returned as
                // oldStandby because the book no longer holds it.
                standbys[key] = c
                Placed(place, emptyList(), currentStandby)
            }
        }
    }

    private fun session(c: C) = LinkRoles.Session(label(c), up(c), upForMs(c))

    /** The result of promoting a standby. */
    class Move<C>(
        /** The promoted carrier. */
        val new: C,
        /** The carrier it displaced to standby, if any. */
        val old: C?,
    )

    /**
     * Promotes the standby [c] to a carrier when it is up. The latest
     * same-iPhone carrier that is up, if any, takes its place as standby.
     */
    @Synchronized
    fun use(c: C): Move<C>? {
        val key = keyOf(c) ?: return null
        // Only the instance currently held for the key can be promoted; a stale reference returns
        // null and changes nothing.
        if (standbys[key] !== c) return null
        if (!up(c)) return null
        // Only a carrier that is up is demoted. Carriers that are down stay carriers beside the
        // promoted one.
        val old = carriers.lastOrNull { sameIphone(key, it) && up(it) }
        // The key's slot is emptied before it may be refilled with old, so a key never holds more
        // than one standby.
        standbys.remove(key)
        carriers.add(c)
        // One clock reading serves as both the promotion and the demotion stamp, so the two line
        // up exactly.
        val now = clock()
        promotedAt[key] = now
        demotedAt.remove(c)
        if (old != null) {
            carriers.remove(old)
            standbys[key] = old
            demotedAt[old] = now
        }
        return Move(new = c, old = old)
    }

    /**
     * Removes the closed link [c]. When it was a carrier and its line holds a
     * standby, that standby is either promoted, handed back to be dropped
     * (unknown peer) or left in place.
     */
    @Synchronized
    fun closed(
        c: C,
        dual: Boolean,
        known: Boolean,
    ): Closed<C> {
        demotedAt.remove(c)
        val key = keyOf(c)
        // The two-argument remove only removes when the held standby is c, so a stale close never
        // drops another link's standby.
        val wasStandby = key != null && standbys.remove(key, c)
        val wasCarrier = carriers.remove(c)
        // Closing a standby, a non-carrier or a keyless link ends here without touching the line's
        // standby.
        if (!wasCarrier || key == null) return Closed(wasCarrier, wasStandby)
        val s = standbys[key]
            ?: return Closed(true, wasStandby)
        // For an unknown peer the standby is not promoted; it is returned as drop instead.
        if (!known) return Closed(true, wasStandby, drop = s)
        val standbyUp = up(s)
        // This is evaluated after c was removed, so the closed carrier never counts as a live one
        // left.
        val liveLeft = carriers.any { sameIphone(key, it) && up(it) }
        if (!LinkRoles.promoteOnClose(dual, standbyUp, liveLeft)) return Closed(true, wasStandby)
        standbys.remove(key)
        carriers.add(s)
        promotedAt[key] = clock()
        demotedAt.remove(s)
        return Closed(true, wasStandby, promoted = s)
    }

    class Closed<C>(
        val wasCarrier: Boolean,
        val wasStandby: Boolean,
        /** The standby promoted in place of the closed carrier. */
        val promoted: C? = null,
        /** The standby to drop. */
        val drop: C? = null,
    )

    /** Milliseconds since [c] was demoted to standby; null if it was not. */
    fun sinceDemotion(c: C): Long? = demotedAt[c]?.let { clock() - it }

    /** Milliseconds since [key]'s last promotion ([Long.MAX_VALUE] if there was none). */
    fun sincePromotion(key: String?): Long {
        return (key?.let { promotedAt[it] } ?: return Long.MAX_VALUE).let { clock() - it }
    }

}
