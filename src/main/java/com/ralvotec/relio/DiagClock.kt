package com.ralvotec.relio

import kotlin.math.abs

object DiagClock {
    // Wall-clock movement since the kept anchor on the same boot (0 when under
    // a minute or on another boot), paired with `now` corrected by it.
    fun moved(kept: Pair<Int, Long>?, boot: Int, offset: Long, now: Long): Pair<Long, Long> {
        val delta = kept?.takeIf { it.first == boot }?.let { offset - it.second } ?: 0L
        // Shifts of up to a minute count as noise; 120_000 ms of movement makes now read 120_000
        // ms earlier.
        val comp = if (abs(delta) > 60_000) delta else 0L
        return comp to (now - comp)
    }

    fun text(boot: Int, offset: Long): String = "$boot|$offset"

    /**
     * Reads what text writes; malformed input gives null.
     */
    fun of(s: String?): Pair<Int, Long>? {
        val p = s?.split('|') ?: return null
        if (p.size != 2) return null
        val b = p[0].toIntOrNull() ?: return null
        val o = p[1].toLongOrNull() ?: return null
        return b to o
    }
}
