package com.ralvotec.relio.phone

import java.time.Instant
import java.time.ZoneId

/**
 * The thread body's pure layout math: which messages are visible
 * (drafts/new-message sessions + the verified-delete tombstone), their
 * chronological order, and where the day/time separators, sender margins, the
 * trailing status caption and the tail belong. Pure so it is unit-testable
 * without Android.
 */
object ThreadLayout {
    /** Gap after which a time header shows between messages. */
    const val GAP_MS = 5 * 60_000L

    /**
     * Compares local calendar dates in zone, not a 24-hour span, so 23:59 and 00:01 the next day
     * count as different days.
     */
    private fun sameDay(a: Long, b: Long, zone: ZoneId): Boolean =
        Instant.ofEpochMilli(a).atZone(zone).toLocalDate() ==
            Instant.ofEpochMilli(b).atZone(zone).toLocalDate()

    /** A time header above [current] when a new day starts or the gap is wide.
     *  [zone] is injectable so the day boundary is testable against fixed
     *  instants. */
    fun startsTime(current: Long, previous: Long, zone: ZoneId): Boolean =
        !sameDay(current, previous, zone) || current - previous >= GAP_MS

    /** Visible (non-deleted-tombstone), chronologically ordered sessions. */
    fun visible(messages: List<Msg>, hiddenAt: Long?): List<Msg> =
        messages
            .filter {
                // The verified-delete tombstone hides everything at or
                // before it — but "sending" drafts always stay visible.
                hiddenAt == null || it.date > hiddenAt || (it.outbox != null && it.sending == "sending")
            }
            .sortedWith(compareBy<Msg> { it.date }.thenBy { if (it.outbox != null) Long.MAX_VALUE else kotlin.math.abs(it.id) })

    /** Status caption for an outgoing message; null for incoming ones. */
    fun caption(m: Msg): Caption? = when {
        // Order matters because the first match wins. A failed flag beats sending, sending beats
        // any delivery report, and a delivered report or status 0 beats an undelivered report.
        m.incoming -> null
        m.failed -> Caption.FAILED
        m.sending == "sending" || m.box == Msg.BOX_OUTBOX || m.box == Msg.BOX_QUEUED -> Caption.SENDING
        m.report == "delivered" || m.sending == "delivered" || m.status == Msg.STATUS_COMPLETE -> Caption.DELIVERED
        m.report == "undelivered" || m.report == "failed" || m.status >= Msg.STATUS_FAILED -> Caption.FAILED
        else -> Caption.SENT
    }

    /** The ordered items with separators/sender margins/caption injected. */
    fun items(shown: List<Msg>, zone: ZoneId): List<ThreadItem> {
        val out = ArrayList<ThreadItem>(shown.size + 8)
        // Index of the newest outgoing message for the trailing caption.
        val lastOutIdx = shown.indexOfLast { it.outgoing }
        for ((i, m) in shown.withIndex()) {
            val prev = shown.getOrNull(i - 1)
            val next = shown.getOrNull(i + 1)
            val showTime = prev == null || startsTime(m.date, prev.date, zone)
            if (showTime) out += ThreadItem.Time(m.date)

            // Grouped when the next bubble continues this run: same direction and sub, no time
            // header between, and for incoming the same MMS sender. Two non-MMS incoming messages
            // compare null to null and group.
            val grouped = next != null &&
                next.outgoing == m.outgoing &&
                next.sub == m.sub &&
                !startsTime(next.date, m.date, zone) &&
                (m.outgoing || next.mms?.from == m.mms?.from)

            // Received group MMS only: multi-party threads label each bubble,
            // a new party on the same day gets a margin.
            val sender = m.takeIf { it.incoming }?.mms?.takeIf { it.group }?.from
            if (sender != null) {
                val needsSender = showTime || prev == null || prev.outgoing || prev.mms?.from != sender
                if (needsSender) out += ThreadItem.Sender(sender)
            }

            val cap = caption(m)
            // Only the newest outgoing bubble carries its caption, except FAILED and SENDING,
            // which show on every bubble. With three sent messages, only the third says SENT.
            val capHere = cap != null && (i == lastOutIdx || cap == Caption.FAILED || cap == Caption.SENDING)
            out += ThreadItem.Bubble(
                m,
                !grouped,
                !grouped || m.failed,
                if (capHere) cap else null,
            )
        }
        return out
    }
}
