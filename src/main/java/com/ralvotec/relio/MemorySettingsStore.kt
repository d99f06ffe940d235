/*
 * Keeps setting rows and queue marks in two insertion-ordered maps, each keyed by the (store, key)
 * pair, and every method locks on the instance.
 */
package com.ralvotec.relio

/** In-memory [SettingsStore] keyed by (store, key). */
class MemorySettingsStore : SettingsStore {
    private val rows = LinkedHashMap<Pair<String, String>, SettingRow>()
    /**
     * This map is separate from rows, so delete and deleteStore leave its entries in place.
     * Queuing the same pair again updates the time but keeps the pair's original position.
     */
    private val queuedAt = LinkedHashMap<Pair<String, String>, Long>()

    @Synchronized override fun get(store: String, key: String) = rows[store to key]
    @Synchronized override fun all(store: String) = rows.values.filter { it.store == store }
    @Synchronized override fun stores(prefix: String): List<String> =
        rows.values.map { it.store }.filter { it.startsWith(prefix) }.distinct()
    @Synchronized override fun put(row: SettingRow) { rows[row.store to row.key] = row }
    @Synchronized override fun delete(store: String, key: String) { rows.remove(store to key) }
    @Synchronized override fun deleteStore(store: String) { rows.keys.removeAll { it.first == store } }
    @Synchronized override fun queue(store: String, key: String, at: Long) { queuedAt[store to key] = at }
    /**
     * Pairs come back in first-queued order, and the stored times are not returned.
     */
    @Synchronized override fun queued(): List<Pair<String, String>> = queuedAt.keys.toList()
}
