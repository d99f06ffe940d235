package app.tether.helper

/**
 * The one rule for a call with no session.
 */
object OrphanExpiry {
    const val IDLE_CHECK_MS = 1_000L

    const val CHECK_EVERY_MS = 2_000L

    /** Asking for the call's end is bounded: at most this many asks,
     * this far apart. */
    const val MAX_END_ASKS = 6
    const val ASK_EVERY_MS = 5_000L

    enum class Action { STOP, END_CALL, KEEP }

    /** A verdict before the first live check. */
    fun early(inCall: Boolean): Action =
        if (inCall) Action.KEEP else Action.STOP

    /** Stop outside a call or in an emergency; otherwise ask for the
     * call's end while asks remain and the last one is old enough. */
    fun decide(inCall: Boolean, emergency: Boolean, endAsks: Int, sinceLastAskMs: Long): Action =
        when {
            // Outside a call or in an emergency, the stop wins before any end ask.
            !inCall || emergency -> Action.STOP
            // The first ask goes at once, and later ones at least 5 s apart. After six asks the
            // verdict is KEEP for good.
            endAsks < MAX_END_ASKS && (endAsks == 0 || sinceLastAskMs >= ASK_EVERY_MS) -> Action.END_CALL
            else -> Action.KEEP
        }
}
