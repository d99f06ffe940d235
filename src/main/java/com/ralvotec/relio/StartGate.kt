/*
 * Queues work while closed and, on open, runs it in arrival order outside the lock; any failure
 * thrown by held work is swallowed.
 */
package com.ralvotec.relio

import kotlin.collections.ArrayDeque

/** Holds work until the gate opens, then runs it in arrival order. */
internal class StartGate(open: Boolean = false) {
    private val lock = Any()
    private var isOpen = open
    private val held = ArrayDeque<() -> Unit>()

    fun run(work: () -> Unit) {
        synchronized(lock) {
            if (!isOpen) { held.addLast(work); return }
        }
        work()
    }

    fun open() {
        while (true) {
            val work = synchronized(lock) {
                val next = held.removeFirstOrNull()
                // The gate opens only once the queue is empty, so work queued during the drain
                // still runs first.
                if (next == null) isOpen = true
                next
            } ?: return
            try { work() } catch (_: Throwable) {}
        }
    }
}
