package com.ralvotec.relio

import kotlin.comparisons.compareBy
import kotlin.collections.sortedWith

// The relay's durable store, posted in batches with one delete per
// confirmed row.
//
// Rules:
//   order  — CALLS first, everything else oldest-first (see [order]).
//   one delete per row — a row leaves the store only on a definitive
//            answer (sent or refused), or when it has expired or is no
//            longer worth sending.
//   bounded sends per batch — at most [BATCH] rows are read at a time;
//            a retryable failure marks the row [RelayRows.attempted]
//            and ends the drain, so the rest waits for the next cycle.
class RelayQueue(
    private val rows: RelayRows,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // Rejects an event of an unknown kind or with an invalid id.
    fun add(e: RelayEvent): Boolean {
        // Throws IllegalArgumentException rather than returning false; a false return comes only
        // from insert.
        require(e.kind in RelioPushRules.KINDS && RelioPushRules.validEventId(e.id)) {
            "bad relay event"
        }
        return rows.insert(e)
    }

    // Post the durable queue in small batches, one delete per confirmed
    // row. Returns true when there is (or may still be) work pending.
    // stopped is checked before every batch and every row.
    fun drain(
        facts: (RelayEvent) -> RelioPushRules.Facts,
        post: (RelayEvent) -> Int,
        stopped: () -> Boolean = { false },
    ): Boolean {
        // Keyed by central and id together, the same pair the deletes use.
        val dropped = HashSet<Pair<String, String>>()
        while (!stopped()) {
            // Each row is handled at most once per drain, so a row that
            // stays in the store is not selected again.
            val top = rows.batch(BATCH).filter { dropped.add(it.central to it.id) }
            // Also reached when the batch holds only rows already handled in this drain, so a row
            // that somehow survives its delete cannot loop forever.
            if (top.isEmpty()) break
            for (event in top) {
                // Stopping mid-batch reports work pending without counting rows.
                if (stopped()) return true
                // Read per row, so expiry is judged when the row is reached, not when the batch
                // was read.
                val now = clock()
                if (RelioPushRules.expired(event.kind, event.created, now)) {
                    rows.delete(event.central, event.id)
                    continue
                }
                // What is not worth sending leaves no row.
                if (!RelioPushRules.keep(event.kind, event.id, facts(event))) {
                    rows.delete(event.central, event.id)
                    continue
                }
                // A throw counts as a failed post.
                val code = runCatching { post(event) }.getOrDefault(-1)
                when (RelioPushRules.outcome(code)) {
                    RelioPushRules.Outcome.SENT,
                    RelioPushRules.Outcome.REFUSED -> rows.delete(event.central, event.id)
                    RelioPushRules.Outcome.RETRY -> {
                        rows.attempted(event.central, event.id)
                        return true
                    }
                }
            }
        }
        // True if rows remain, for example ones inserted during the drain.
        return rows.count() > 0
    }

    companion object {
        // What a drain reads per call to batch().
        const val BATCH = 20

        // The queue's post order: calls first, newest call first.
        // Everything else, oldest first. Ties are broken by id.
        fun order(list: List<RelayEvent>) =
            list.sortedWith(
                compareBy({ if (it.kind == "call") 0 else 1 },
                          { if (it.kind == "call") -it.created else it.created },
                          { it.id }))
    }
}
