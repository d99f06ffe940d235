/*
 * Keeps each key's last known address and sighting time in an insertion-ordered map, mirrored into
 * an optional Store that is read once at construction. seen and adopt add entries, retain and
 * clear drop them, and pulseTargets chooses which addresses to contact. All public methods lock
 * the instance, so the map and the store change together.
 */
package com.ralvotec.relio

class CentralAddresses(private val store: Store? = null) {

    interface Store {
        fun load(): List<Entry>
        fun put(e: Entry)
        fun remove(key: String)
        fun clear()
    }

    class Memory(initial: List<Entry> = emptyList()) : Store {
        val rows = LinkedHashMap<String, Entry>()

        init {
            initial.forEach { rows[it.key] = it }
        }

        override fun load(): List<Entry> = rows.values.toList()
        override fun put(e: Entry) {
            rows[e.key] = e
        }

        override fun remove(key: String) {
            rows.remove(key)
        }

        override fun clear() {
            rows.clear()
        }
    }

    data class Entry(
        val key: String,
        val address: String,
        val lastSeenMs: Long,
    )

    /**
     * If the store fails to load, the error is ignored and the map starts empty.
     */
    private val entries: LinkedHashMap<String, Entry> =
        LinkedHashMap<String, Entry>().apply {
            runCatching {
                store?.load()
            }
                .getOrNull()
                ?.forEach { put(it.key, it) }
        }

    @Synchronized
    fun seen(
        key: String,
        address: String,
        nowMs: Long,
    ) {
        if (key.isEmpty() || address.isEmpty()) return
        // An address belongs to one key at a time: other keys holding it, compared ignoring case,
        // are dropped from the map and the store before the new entry is written.
        entries.values
            .filter { it.key != key && it.address.equals(address, true) }
            .toList()
            .forEach {
                entries.remove(it.key)
                store?.remove(it.key)
            }
        val e = Entry(key, address, nowMs)
        entries[key] = e
        store?.put(e)
    }

    @Synchronized
    fun adopt(
        special: String,
        address: String,
    ) {
        require(special in SPECIAL)
        if (address.isEmpty()) return
        if (entries.values.any { it.address.equals(address, true) }) return
        // Special entries get time 0, and adopt never takes an address that any key already holds.
        val e = Entry(special, address, 0)
        entries[special] = e
        store?.put(e)
    }

    @Synchronized
    fun pulseTargets(
        nowMs: Long,
        linkedKeys: Set<String>,
        linkedAddresses: Set<String>,
        bonded: Set<String>,
        includeStale: Boolean = false,
    ): List<String> {
        val linked = linkedAddresses.map { it.uppercase() }.toSet()
        val bondedUp = bonded.map { it.uppercase() }.toSet()
        // Entries already linked by key or by address are skipped. With includeStale every other
        // entry is kept; otherwise a non-special entry must be recent, or any entry's address must
        // be bonded. Addresses that differ only in case collapse to the first.
        return entries.values
            .filter { e ->
                e.key !in linkedKeys &&
                    e.address.uppercase() !in linked &&
                    (
                        includeStale ||
                            (e.key !in SPECIAL && recent(e, nowMs)) ||
                            e.address.uppercase() in bondedUp
                    )
            }.map { it.address }
            .distinctBy { it.uppercase() }
    }

    @Synchronized
    fun retain(pairedKeys: Set<String>) {
        // Special keys survive unless pairedKeys is empty: with {"a"}, "b" goes and "legacy"
        // stays, while an empty set removes everything.
        entries.keys
            .filter { it !in pairedKeys && (it !in SPECIAL || pairedKeys.isEmpty()) }
            .forEach {
                entries.remove(it)
                store?.remove(it)
            }
    }

    @Synchronized
    fun clear() {
        entries.clear()
        store?.clear()
    }

    @Synchronized
    fun all(): List<Entry> = entries.values.toList()

    @Synchronized
    fun isEmpty(): Boolean = entries.isEmpty()

    companion object {
        const val RECENT_MS = 600_000L

        const val LEGACY = "legacy"
        const val GUESS = "guess"
        private val SPECIAL = setOf(LEGACY, GUESS)

        fun recent(
            e: Entry,
            nowMs: Long,
        ): Boolean {
            // Seen at 1000 and now 601000 gives an age of 600000, which is still recent; one ms
            // later it is not, and a negative age is never recent.
            val age = nowMs - e.lastSeenMs
            return age in 0..RECENT_MS
        }
    }
}
