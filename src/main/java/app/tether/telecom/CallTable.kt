package app.tether.telecom

import java.util.concurrent.ConcurrentHashMap

/**
 * cid↔call correspondence: assigns/reuses a stable cid per call and prunes
 * entries whose call is gone. Generic over the call handle so it can be
 * unit-tested without the framework.
 */
class CallTable<C : Any>(private val newId: () -> String) {
    /**
     * Both maps are kept in step by the synchronized writers. Unsynchronized readers may briefly
     * see one map updated before the other.
     */
    private val byId = ConcurrentHashMap<String, C>()
    private val ids = ConcurrentHashMap<C, String>()

    /** cid → call. */
    val byIds: Map<String, C> get() = byId

    /** The cid for [c], minting one (or using a free, non-empty [preferred]) the first time it is seen. */
    @Synchronized
    fun register(c: C, preferred: String? = null): String {
        ids[c]?.let { return it }
        // A preferred cid already bound to another call is ignored and a fresh one minted, so no
        // cid ever maps to two calls.
        val id = preferred?.takeIf { it.isNotEmpty() && byId[it] == null } ?: newId()
        ids[c] = id
        byId[id] = c
        return id
    }

    fun idOf(c: C): String? = ids[c]
    operator fun get(id: String): C? = byId[id]
    fun values(): List<C> = byId.values.toList()

    /** Forget [c]; returns its cid or null if untracked. */
    @Synchronized
    fun remove(c: C): String? = ids.remove(c)?.also { byId.remove(it) }

    /**
     * Drop entries whose call is no longer in [live], returning them as
     * (call, cid).
     */
    @Synchronized
    fun pruneTo(live: Collection<C>): List<Pair<C, String>> {
        val gone = ids.filterKeys { it !in live.toSet() }.toList()
        gone.forEach { (call, _) -> remove(call) }
        return gone
    }
}
