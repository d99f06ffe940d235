package com.ralvotec.relio

/** Scan times after a trigger. */
object LinkScans {
    /** Scan delays after a trigger, in ms. */
    val AFTER_MS = longArrayOf(500L, 2_000L, 5_000L)

    /** A [pending] scan due within the first delay is kept as the first time; the later delays follow from [now]. */
    fun times(now: Long, pending: Long): List<Long> =
        listOf(if (pending in now + 1..now + AFTER_MS[0]) pending else now + AFTER_MS[0]) +
            AFTER_MS.drop(1).map { now + it }
}
