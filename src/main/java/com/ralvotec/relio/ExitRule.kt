package com.ralvotec.relio

/**
 * When the proximity exit task runs.
 */
object ExitRule {

    /** Longest wait between two looks. */
    const val LOOK_MS = 60L * 60_000

    /** How long an away may stay held before it is dropped. */
    const val HELD_MAX_MS = 7 * 24 * 60 * 60_000L

    /** How old an event may be and still count as new when nothing is known about it. */
    const val NEW_HERE_MS = 60L * 60_000

    /** Longest gap between the event and the moment it was first held. */
    const val DAY_MS = 24 * 60 * 60_000L

    /** What [plan] decides for one tick. */
    enum class Plan { NOTHING, SEND, WAIT }

    /**
     * A held away: the timestamp of the event that began it ([at]) and when it was
     * first held ([since]).
     */
    data class Held(val at: Long, val since: Long) {
        /** "at|since", for persisting. */
        fun text(): String = "$at|$since"

        companion object {
            fun of(s: String?): Held? {
                // The result is null for null input, a field count other than two, or a
                // non-number: "5|" gives null.
                val p = s?.split('|') ?: return null
                if (p.size != 2) return null
                val a = p[0].toLongOrNull() ?: return null
                val b = p[1].toLongOrNull() ?: return null
                return Held(a, b)
            }
        }
    }

    /** How long to wait before the next look: until just after [release], at most [LOOK_MS]. */
    fun nextLookMs(release: Long?, now: Long): Long =
        if (release != null && release > now) (release - now + 1000).coerceAtMost(LOOK_MS) else LOOK_MS

    /**
     * Decide one tick, given the event time [bad], the last seen stamp [seen], what was
     * [held], and whether sending is [allowed] now.
     */
    fun plan(bad: Long?, seen: Long, held: Held?, allowed: Boolean, known: Boolean, now: Long): Plan {
        // A null event time means there is no away.
        val b = bad ?: return Plan.NOTHING
        // An event no newer than the last seen stamp is no away.
        if (b <= seen) return Plan.NOTHING
        // since is kept only while the hold is for this same event. Given held(at=100, since=500),
        // b=100 gives 500, but b=200 starts over at now.
        val began = if (held != null) held.takeIf { it.at == b }?.since ?: now else now
        // Too long between the event and its holding, or held too long: drop it.
        if (began - b >= DAY_MS || now - began >= HELD_MAX_MS) return Plan.NOTHING
        // Nothing seen, nothing known and not held yet: an old event is not acted on.
        if (seen == 0L && !known && (held == null || held.at != b) && b < now - NEW_HERE_MS) return Plan.NOTHING
        // WAIT comes only after every drop check, so a held away still ages toward HELD_MAX_MS
        // while sending is refused.
        if (!allowed) return Plan.WAIT
        return Plan.SEND
    }
}
