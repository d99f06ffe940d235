package com.ralvotec.relio.phone

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * The call log's decisions, apart from reading it: which calls are visible, what a number filter or a search matches,
 * how calls fold into rows, how many missed calls are unseen, and how a call is dated and described.
 */
object CallRows {

    // CallLog.Calls type values, as plain ints so this file needs no Android classes.
    const val INCOMING = 1
    const val OUTGOING = 2
    const val MISSED = 3
    const val VOICEMAIL = 4
    const val REJECTED = 5
    const val BLOCKED = 6
    const val ANSWERED_EXTERNALLY = 7

    /**
     * Only OUTGOING counts as outgoing. Every other type gets the incoming arrow.
     */
    fun outgoing(type: Int): Boolean = type == OUTGOING

    /** How a call ended, for its colour and label. */
    enum class Outcome { MISSED, DECLINED, BLOCKED, CANCELED, TALKED }

    /**
     * Order matters. Missed, rejected and blocked win whatever the duration. Any other call with
     * talk time is TALKED. An outgoing call of zero length is CANCELED, and everything else, such
     * as incoming or voicemail with zero duration, counts as MISSED.
     */
    fun outcome(type: Int, duration: Int): Outcome = when {
        type == MISSED -> Outcome.MISSED
        type == REJECTED -> Outcome.DECLINED
        type == BLOCKED -> Outcome.BLOCKED
        duration > 0 -> Outcome.TALKED
        type == OUTGOING -> Outcome.CANCELED
        else -> Outcome.MISSED
    }

    /** The sections a list divides into. */
    enum class Day { TODAY, YESTERDAY, THIS_WEEK, EARLIER }

    /** The [Day] of [at] against [now] on the same local calendar (DST-safe: only calendar differences count). A time
     * after [now] counts as today. */
    fun day(at: Long, now: Long, zone: ZoneId): Day {
        // Whole calendar days between the two local dates. For example, 23:50 one day against
        // 00:10 the next gives 1, YESTERDAY, although only 20 minutes passed.
        val d = ChronoUnit.DAYS.between(
            Instant.ofEpochMilli(at).atZone(zone).toLocalDate(),
            Instant.ofEpochMilli(now).atZone(zone).toLocalDate())
        return when {
            d <= 0L -> Day.TODAY
            d == 1L -> Day.YESTERDAY
            // A gap of 2 to 6 days is this week. 7 or more is earlier.
            d <= 6L -> Day.THIS_WEEK
            else -> Day.EARLIER
        }
    }

    /** The calls that are not hidden. */
    fun visible(items: List<CallItem>, hidden: Set<Long>): List<CallItem> =
        if (hidden.isEmpty()) items else items.filter { it.id !in hidden }

    /** The filter a "calls from this number" jump works by: the number's match key, or an empty key for a number that
     * can't take replies (a shortcode, a service number), which no call matches. A null number means no filter. */
    fun numberFilter(number: String?): String? = number?.let {
        // An empty key is never equal to a real match key, so it hides every call.
        if (!AddressKeys.acceptsReplies(it)) "" else AddressKeys.matchKey(it)
    }

    /** Whether a call belongs under the filter: every call for a null filter, none for an empty one. */
    fun matches(c: CallItem, filter: String?): Boolean =
        filter == null || (filter.isNotEmpty() && AddressKeys.matchKey(c.number) == filter)

    /** The opened ids, without duplicates, that are not hidden yet. */
    fun detailsToHide(opened: Collection<Long>, hidden: Set<Long>): List<Long> =
        opened.distinct().filterNot { it in hidden }

    /** The Phone tab's search: one query over a call's number, the contact name from [names], and the name cached in
     * the log, all through AddressKeys.matches. A blank query matches everything. */
    fun search(items: List<CallItem>, query: String, names: (CallItem) -> String?): List<CallItem> =
        if (query.isBlank()) items
        else items.filter { c -> AddressKeys.matches(query, listOfNotNull(names(c), c.cachedName), listOf(c.number)) }

    /** The missed calls newer than [seenThrough] that are neither hidden nor from a blocked number. */
    fun unseenMissed(items: List<CallItem>, seenThrough: Long, hidden: Set<Long>,
                     blocked: (String) -> Boolean): Int {
        var count = 0
        for (c in items) {
            // seenThrough is compared against call ids, not dates.
            if (c.type != MISSED || c.id <= seenThrough || c.id in hidden || blocked(c.number)) continue
            count++
        }
        return count
    }

    /** Folds consecutive calls of the same type, on the same SIM and from the same number (by pin key) into one row,
     * keeping list order. With [missedOnly], only missed calls are kept. */
    fun fold(items: List<CallItem>, missedOnly: Boolean = false): List<CallRow> {
        val groups = mutableListOf<MutableList<CallItem>>()
        for (c in items) {
            // Filtering before grouping lets missed calls that were separated only by other kinds
            // of calls fold together.
            if (missedOnly && c.type != MISSED) continue
            val key = AddressKeys.pinKey(c.number)
            // Each new call is compared with the first call of the open group, so every member
            // matches that first call.
            val open = groups.lastOrNull()?.first()
            if (open == null
                || key.isEmpty()            // no key: never fold
                || open.type != c.type
                || open.sub != c.sub        // calls on different SIMs never share a row
                || AddressKeys.pinKey(open.number) != key
            ) groups.add(mutableListOf(c)) else groups.last().add(c)
        }
        // Every group holds at least one call.
        return groups.map(::CallRow)
    }
}
