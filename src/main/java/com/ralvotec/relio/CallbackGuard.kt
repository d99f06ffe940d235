package com.ralvotec.relio

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs callbacks so that a throw is counted and reported instead of
 * propagating. Only the first throw per site and exception class is
 * reported; later ones are only counted.
 */
class CallbackGuard(private val report: (site: String, throwable: Throwable, count: Int) -> Unit) {

    private val counts = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * Keys combine the site and the exception class name, so a new exception class at a known site
     * is still reported once.
     */
    private val said = ConcurrentHashMap.newKeySet<String>()

    /**
     * This catches Throwable, so errors as well as exceptions are swallowed and show up as a false
     * return.
     */
    fun run(what: String, block: () -> Unit): Boolean {
        try {
            block()
            return true
        } catch (t: Throwable) {
            failed(what, t)
            return false
        }
    }

    /**
     * Records a failure, also for throws caught outside [run]. Every call is
     * counted; only the first per site and exception class is reported.
     */
    fun failed(what: String, t: Throwable) {
        // The count is per site across all classes, so a first report may carry a count above 1. A
        // reporter that throws is swallowed by runCatching and never reaches the caller.
        val count = counts.getOrPut(what) { AtomicInteger() }.incrementAndGet()
        // Report once per site and exception class.
        if (said.add("$what:${t::class.java.name}")) {
            // A failing reporter is ignored.
            runCatching { report(what, t, count) }
        }
    }

    /** Throwables seen so far, per site; zeros are dropped. */
    fun counts(): Map<String, Int> =
        counts.mapValues { it.value.get() }.filterValues { it > 0 }

    /** Sum of all counts. */
    val total: Int get() = counts.values.sumOf { it.get() }
}
