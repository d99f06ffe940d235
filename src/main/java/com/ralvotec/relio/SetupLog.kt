package com.ralvotec.relio

/**
 * Which trace lines are worth showing in a user-facing report.
 *
 * The split is by KIND, with separate budgets, never by raw recency: a
 * recency cap would let any repeat storm age out every other kind. Kept apart,
 * a storm can only ever crowd out lines of its own kind.
 */
object SetupLog {
    /** How far back a report window reaches. */
    const val MAX_AGE_MS = 24L * 60 * 60 * 1000

    /** Budgets per kind. */
    const val STATES = 20
    const val WIFI = 10
    const val EVENTS = 30

    private enum class Kind(val max: Int) {
        /** "call sound …" lines. */
        STATE(STATES),
        /** "Wi-Fi …" lines. */
        WIFI(SetupLog.WIFI),
        /** Everything else. */
        EVENT(EVENTS),
    }

    private fun kind(msg: String) = when {
        msg.startsWith("call sound ") -> Kind.STATE
        msg.startsWith("Wi-Fi ") -> Kind.WIFI
        else -> Kind.EVENT
    }

    /** Keep at most each kind's first [STATES]/[WIFI]/[EVENTS] rows, returned
     * in reverse order. Pure. */
    fun <T> pick(rows: List<T>, msg: (T) -> String): List<T> {
        // Fresh budgets on each call, so at most 20+10+30 = 60 rows survive.
        val left = Kind.entries.associateWith { it.max }.toMutableMap()
        return rows.filter { row ->
            val k = kind(msg(row))
            // Once a kind's budget hits zero, its later rows drop while other kinds still pass: 50
            // Wi-Fi rows then 5 others keep 10 plus 5.
            if (left.getValue(k) > 0) { left[k] = left.getValue(k) - 1; true }
            else false
        }.asReversed()
    }
}
