package com.ralvotec.relio

import kotlin.collections.ArrayDeque

// Budgets how long the app may stay awake: grants of at most HOLD_MS each,
// no more than HOUR_MS in total over the last WINDOW_MS; a call keeps it
// awake regardless.
class LanAwake {
    private var inCall = false
    private var until = 0L // allowed wake deadline
    private val held = ArrayDeque<LongArray>() // grants: start, deadline

    // Asks for wake time at `now`; returns the deadline granted, or 0 when
    // none is left.
    @Synchronized fun ask(now: Long): Long {
        forget(now)
        val spent = held.sumOf { minOf(it[1], now + HOLD_MS) - maxOf(it[0], now - WINDOW_MS) }
        // The grant reaches at most HOLD_MS ahead, and less when the budget is nearly spent. With
        // 570_000 spent, it ends at now + 30_000.
        val grant = minOf(now + HOLD_MS, now + HOUR_MS - spent.coerceAtLeast(0))
        if (grant > now && grant > until) {
            // Starting at the old deadline keeps overlapping grants from being counted twice.
            val start = maxOf(now, until)
            if (grant > start) held.addLast(longArrayOf(start, grant))
            until = grant
        }
        // The existing deadline is returned even when nothing new was granted.
        return until.takeIf { it > now } ?: 0L
    }

    @Synchronized fun call(on: Boolean) { inCall = on }

    @Synchronized fun wanted(now: Long) = inCall || now < until

    // drops grants that ended before the window
    private fun forget(now: Long) {
        while (held.isNotEmpty() && held[0][1] <= now - WINDOW_MS) held.removeFirst()
    }

    companion object {
        // longest single grant
        const val HOLD_MS = 60_000L

        // total wake allowed within WINDOW_MS
        const val HOUR_MS = 10 * HOLD_MS

        private const val WINDOW_MS = 3_600_000L
    }
}
