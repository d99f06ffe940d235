/*
 * Holds CallReportQueue items in memory, keyed by id, with every public method locked on the
 * instance. A row counts as unsent while sent is 0. Recording the send keeps the row but empties
 * its body, and deleteSentBefore later removes sent rows older than a cutoff.
 */
package com.ralvotec.relio

/* In-memory rows for CallReportQueue. */
class MemoryReportRows : CallReportQueue.Rows {
    val items = LinkedHashMap<String, CallReportQueue.Item>()

    @Synchronized override fun insert(item: CallReportQueue.Item): Boolean {
        // A duplicate id returns false and keeps the existing row.
        if (items.containsKey(item.id)) return false
        items[item.id] = item; return true
    }

    /**
     * Returns at most limit unsent rows whose nextTry has arrived, oldest created first.
     */
    @Synchronized override fun due(now: Long, limit: Int) = items.values
        .filter { it.sent == 0L && it.nextTry <= now }
        .sortedBy { it.created }.take(limit)

    @Synchronized override fun unsent() = items.values
        .filter { it.sent == 0L }.sortedBy { it.created }

    /**
     * Updates for an unknown id are ignored.
     */
    @Synchronized override fun retry(id: String, attempts: Int, nextTry: Long) {
        items[id]?.let { items[id] = it.copy(attempts = attempts, nextTry = nextTry) }
    }

    @Synchronized override fun sent(id: String, at: Long) {
        items[id]?.let { items[id] = it.copy(sent = at, body = "") }
    }

    @Synchronized override fun body(id: String, body: String) {
        items[id]?.let { items[id] = it.copy(body = body) }
    }

    @Synchronized override fun delete(id: String) { items.remove(id) }

    @Synchronized override fun clear() = items.clear()

    /**
     * This counts every row created since the given time, whether sent or not.
     */
    @Synchronized override fun madeSince(since: Long): Int = items.values.count { it.created >= since }

    @Synchronized override fun deleteSentBefore(before: Long) {
        // Rows with sent of 0 are unsent and are never deleted here.
        items.values.removeAll { it.sent >= 1 && it.sent < before }
    }
}
