/*
 * Holds verdict rows in an insertion-ordered map keyed by the (key, kind) pair, and every method
 * locks on the instance.
 */
package com.ralvotec.relio

/** In-memory store keyed by (key, kind). */
class MemoryVerdictStore : CallAudioVerdicts.Store {
    private val rows = LinkedHashMap<Pair<String, String>, CallAudioVerdicts.Row>()
    @Synchronized override fun get(key: String, kind: String): CallAudioVerdicts.Row? = rows[key to kind]
    @Synchronized override fun put(row: CallAudioVerdicts.Row) { rows[row.key to row.kind] = row }
    @Synchronized override fun delete(key: String, kind: String) { rows.remove(key to kind) }
    /**
     * Only the kind is matched, so every row whose kind starts with prefix is removed, whatever
     * its key.
     */
    @Synchronized override fun deleteKind(prefix: String) { rows.keys.removeAll { it.second.startsWith(prefix) } }
    @Synchronized override fun all(): List<CallAudioVerdicts.Row> = rows.values.toList()
}
