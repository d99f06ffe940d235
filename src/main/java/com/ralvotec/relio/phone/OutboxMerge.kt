package com.ralvotec.relio.phone

import kotlin.math.abs

/**
 * Joins Relio's pending sends into the system SMS thread for display.
 */
object OutboxMerge {
    /** Display id for a local bubble, shifted into the negative range so it
     * never collides with provider ids. */
    fun bubbleId(outbox: Long): Long = outbox + Long.MIN_VALUE

    /** All rows after correlation. `links` maps each newly matched Outbox row
     * to its provider row. */
    class Merged(val messages: List<Msg>, val links: Map<Long, Long>)

    /**
     * Merges [pending] for [thread] with the system [messages] as of [now];
     * a send still "sending" after ten minutes is shown as failed.
     */
    fun apply(
        messages: List<Msg>,
        pending: List<Pending>,
        thread: Long,
        now: Long,
    ): Merged {
        if (pending.isEmpty()) return Merged(messages, emptyMap())
        val byId = messages.associateBy { it.id }.toMutableMap()
        /**
         * This is seeded with every known provider id, so a guessed match never takes a row that
         * another send already owns.
         */
        val claimed = pending.mapNotNull { it.providerId }.toMutableSet()
        val links = mutableMapOf<Long, Long>()
        val local = mutableListOf<Msg>()
        for (send in pending) {
            var row = send.providerId?.let(byId::get)
            // Without a known provider row, pick the closest unclaimed matching message in time.
            val candidate = if (row == null && send.providerId == null && !send.refused && !send.own) {
                // Only positive provider ids are eligible.
                messages.filter { message ->
                    message.id > 0 && message.id !in claimed && SendState.sameText(
                        send.address,
                        send.body,
                        send.created,
                        message.address,
                        message.body,
                        message.date,
                        message.box,
                    )
                }.minByOrNull { abs(it.date - send.created) }
            } else null
            if (candidate != null) {
                claimed += candidate.id
                row = candidate
                links[send.id] = candidate.id
            }
            // 600_000 ms is ten minutes, so a send created at 0 that is still "sending" at 600_001
            // shows as failed.
            val state = if (send.state == "sending" && now - send.created > 600_000) {
                "failed"
            } else {
                send.state
            }
            if (row != null) {
                // The provider row carries the message; drop the local mark once it is settled.
                val clearLocal = row.box == Msg.BOX_FAILED || state == "sent" ||
                    row.box == Msg.BOX_SENT && (send.state == "sending" || send.guessed)
                // This replaces the provider row by id, so its list position is kept.
                byId[row.id] = row.copy(sending = if (clearLocal) null else state)
                continue
            }
            // Only sends without a provider row get a local bubble.
            if (send.providerId != null) continue
            local += Msg(
                id = bubbleId(send.id),
                thread = thread,
                address = send.address,
                body = send.body,
                date = send.created,
                box = when (state) {
                    "failed" -> Msg.BOX_FAILED
                    "sending" -> Msg.BOX_OUTBOX
                    else -> Msg.BOX_SENT
                },
                read = true,
                sub = send.sub,
                outbox = send.id,
                sending = state,
            )
        }
        /**
         * Provider rows keep their original order and local bubbles follow them.
         */
        return Merged((byId.values + local), links)
    }
    /** A send with a provider row is done once it is more than a day old. */
    fun done(p: Pending, now: Long): Boolean = p.providerId?.let { now - p.created > 86_400_000 } == true
}
