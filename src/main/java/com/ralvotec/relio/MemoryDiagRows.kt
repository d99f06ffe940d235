/*
 * Holds DiagQueue items in memory, keyed by case. Each public method locks the instance, and each
 * change replaces an item with a modified copy. retry, rebase, bring, replace and end change a row
 * only while it is waiting. sent and dropBody change any row that exists, and reopen acts only on
 * ended rows that still hold a body. syncClock remembers the last boot and offset and shifts
 * stored times when DiagClock.moved returns a nonzero correction.
 */
package com.ralvotec.relio

/* In-memory rows for DiagQueue. */
class MemoryDiagRows : DiagQueue.Rows {
    val items = LinkedHashMap<String, DiagQueue.Item>()
    /**
     * Applies the change only when the case exists; a missing case returns without adding a row.
     */
    private fun put(c: String, with: DiagQueue.Item.() -> DiagQueue.Item) {
        items[c] = items[c]?.with() ?: return
    }

    @Synchronized override fun insert(item: DiagQueue.Item): Boolean {
        // A duplicate case returns false and leaves the existing row as it was.
        if (items.containsKey(item.case)) return false
        items[item.case] = item
        return true
    }

    /**
     * Manual rows sort first because false sorts before true, then older created, then case. For
     * example, a manual row created at 900 comes before an automatic row created at 100.
     */
    @Synchronized override fun due(now: Long, limit: Int) = items.values
        .filter { it.waiting && it.nextTry <= now }
        .sortedWith(compareBy({ it.trigger != "manual" }, { it.created }, { it.case }))
        .take(limit)

    @Synchronized override fun unsent() = items.values
        .filter { it.waiting }.sortedBy { it.created }

    @Synchronized override fun ended() = items.values
        .filter { it.ended != 0 }.sortedByDescending { it.lastTry }

    @Synchronized override fun one(c: String) = items[c]

    @Synchronized override fun manual() = items.values
        .filter { it.trigger == "manual" }.sortedByDescending { it.created }

    /**
     * Rows with ended == 0, whether waiting or sent, count as history; ended rows are left out.
     */
    @Synchronized override fun history(since: Long) = items.values
        .filter { it.created >= since && it.ended == 0 }
        .map { it.created to it.trigger }

    /**
     * True for any row that has not ended, and for an ended row only while its bytes value is
     * positive; false for an unknown case.
     */
    @Synchronized override fun has(c: String): Boolean =
        items[c]?.let { it.ended == 0 || it.bytes > 0 } ?: false

    /**
     * Because this returns false for missing rows, the guarded updates below ignore unknown cases.
     */
    private fun waits(c: String): Boolean = items[c]?.waiting ?: false

    @Synchronized override fun retry(c: String, attempts: Int, nextTry: Long, lastTry: Long, lastCode: Int) {
        if (waits(c)) put(c) { copy(attempts = attempts, nextTry = nextTry, lastTry = lastTry, lastCode = lastCode) }
    }

    @Synchronized override fun rebase(c: String, created: Long, nextTry: Long, lastTry: Long) {
        if (waits(c)) put(c) { copy(created = created, nextTry = nextTry, lastTry = lastTry) }
    }

    @Synchronized override fun bring(c: String, attempts: Int, nextTry: Long) {
        if (waits(c)) put(c) { copy(attempts = attempts, nextTry = nextTry) }
    }

    @Synchronized override fun replace(c: String, body: ByteArray): Boolean {
        if (!waits(c)) return false
        put(c) { copy(body = body) }
        return true
    }

    /**
     * This has no waiting check: any existing row gets the send time, loses its body and has ended
     * reset to 0.
     */
    @Synchronized override fun sent(c: String, at: Long) {
        put(c) { copy(sent = at, body = ByteArray(0), ended = 0) }
    }

    /**
     * keepBody decides whether reopen can run later, since reopen needs a non-empty body.
     */
    @Synchronized override fun end(c: String, code: Int, at: Long, keepBody: Boolean): Boolean {
        if (!waits(c)) return false
        put(c) { copy(ended = code, body = if (keepBody) body else ByteArray(0), lastTry = at) }
        return true
    }

    @Synchronized override fun dropBody(c: String) = put(c) { copy(body = ByteArray(0)) }

    /**
     * A reopened row becomes due at once and is treated as newly created. For example, with now =
     * 5000, created and nextTry become 5000 and the attempt and result counters go back to 0.
     */
    @Synchronized override fun reopen(c: String, now: Long): Boolean {
        val e = items[c]
        if (e == null || e.ended == 0 || e.body.isEmpty()) return false
        items[c] = e.copy(
            ended = 0, attempts = 0, nextTry = now,
            lastTry = 0, lastCode = 0, created = now,
        )
        return true
    }

    @Synchronized override fun delete(c: String) { items.remove(c) }

    @Synchronized override fun deleteSentBefore(before: Long) {
        // Only rows with sent of 1 or more are treated as sent, so rows with sent of 0 are kept.
        items.values.removeAll { it.sent >= 1 && it.sent < before }
    }

    @Synchronized override fun deleteEndedBefore(before: Long) {
        items.values.removeAll { it.ended != 0 && it.lastTry < before }
    }

    /**
     * The boot and offset recorded by the last syncClock; null until the first call.
     */
    private var kept: Pair<Int, Long>? = null

    @Synchronized override fun syncClock(boot: Int, offset: Long, now: Long) {
        val (correction, newKept) = DiagClock.moved(kept, boot, offset, now)
        if (correction != 0L) {
            // The loop runs over a snapshot so rows can be reassigned inside it.
            items.toMap().forEach { (c, e) ->
                /* Shift the timestamps of rows made no later than a minute
                   past the returned mark. */
                if (e.created <= newKept + 60_000L) {
                    // Unset times (below 1) stay 0. For example, with a correction of 500, created
                    // 1000 becomes 1500 and lastTry 0 stays 0.
                    items[c] = e.copy(
                        created = e.created + correction,
                        sent = if (e.sent >= 1) e.sent + correction else 0L,
                        nextTry = e.nextTry + correction,
                        lastTry = if (e.lastTry >= 1) e.lastTry + correction else 0L,
                    )
                }
            }
        }
        // On the same boot with no correction, the earlier offset is kept.
        if (correction != 0L || kept?.first != boot) kept = boot to offset
    }

    /**
     * Only the rows are cleared; the remembered boot and offset stay.
     */
    @Synchronized override fun clear() = items.clear()
}
