package com.ralvotec.relio.callsound

/**
 * Counts, per (route, layer) pair, how many times [second] was called for it.
 * Pairs keep their first-seen order; [reset] clears all counts.
 */
class MicPairs {
    data class Used(val route: String, val layer: String, val seconds: Int)

    /**
     * mutableMapOf keeps insertion order, which is what gives all() its first-seen order.
     */
    private val seconds = mutableMapOf<Pair<String, String>, Int>()

    @Synchronized
    fun reset() { seconds.clear() }

    @Synchronized
    fun second(route: String?, layer: String?) {
        // Calls missing a route or a layer are not counted at all.
        if (route.isNullOrEmpty() || layer.isNullOrEmpty()) return
        seconds.merge(route to layer, 1) { a, b -> a + b }
    }

    @Synchronized
    fun all(): List<Used> =
        seconds.map { (k, v) -> Used(k.first, k.second, v) }
}
