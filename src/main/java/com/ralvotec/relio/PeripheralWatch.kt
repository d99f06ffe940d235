package com.ralvotec.relio

/**
 * Keeps the Bluetooth gateway honest while RELIO runs.
 */
class PeripheralWatch {
    enum class Health(val wire: String) {
        OFF("bluetooth off"),
        OK("ok"),
        NOT_RUNNING("not running"),
        NO_SERVER("no GATT server"),
        NO_SERVICE("no link service in the GATT server"),
        NO_LISTENER("no L2CAP listener"),
        NOT_ADVERTISING("not advertising")
    }

    enum class Action { NONE, START, RESTART, RESTART_ADVERTISING }

    /** What to do next, with an optional line for the log. */
    data class Decision(val action: Action, val note: String? = null)

    private var attempts = 0
    /**
     * Long.MIN_VALUE lets the first reading act at once.
     */
    private var nextAt = Long.MIN_VALUE
    private var advertisingRestarts = 0   // advertising-only repairs since the last full restart
    private var offChecks = 0
    // Whether the deferred-restart note was already logged for this outage.
    private var deferredSaid = false

    /**
     * Repairs since the gateway was last seen healthy or off.
     */
    val failing get() = attempts

    /** Lets the next step act at once, counting an advertising outage as nearly proven. */
    fun manual() {
        nextAt = Long.MIN_VALUE
        // With the minimum of 2, one more "not advertising" reading reaches ADVERTISING_CHECKS.
        offChecks = maxOf(offChecks, 2)
    }

    /**
     * @param sessionUp a client holds a session; a full restart is then put off.
     */
    fun step(nowMs: Long, health: Health, sessionUp: Boolean): Decision {
        // Off or healthy: clear the repair record.
        if (health == Health.OK || health == Health.OFF) {
            val note = if (attempts > 0 && health == Health.OK)
                "Bluetooth gateway up again after $attempts repair(s)" else null
            attempts = 0; nextAt = Long.MIN_VALUE; offChecks = 0; advertisingRestarts = 0
            deferredSaid = false
            return Decision(Action.NONE, note)
        }
        // "Not advertising" must be seen ADVERTISING_CHECKS times in a row before acting.
        if (health == Health.NOT_ADVERTISING) {
            offChecks++
            if (offChecks < ADVERTISING_CHECKS) return Decision(Action.NONE)
        } else offChecks = 0
        // The streak counts readings even while waiting out the delay.
        if (nowMs < nextAt) return Decision(Action.NONE)
        // Advertising is repaired alone up to ADVERTISING_RESTARTS times, then by a full restart.
        val action = when (health) {
            Health.NOT_RUNNING -> Action.START
            Health.NOT_ADVERTISING ->
                if (advertisingRestarts < ADVERTISING_RESTARTS) Action.RESTART_ADVERTISING else Action.RESTART
            else -> Action.RESTART
        }
        // A full restart would cut clients that hold a session: wait, and say so once.
        if (action == Action.RESTART && sessionUp) {
            val note = if (deferredSaid) null
                else "Bluetooth gateway: ${health.wire}; restarting it once no client has a session"
            deferredSaid = true
            // attempts and nextAt stay as they were, so the restart happens as soon as no session
            // is up.
            return Decision(Action.NONE, note)
        }
        attempts++
        nextAt = nowMs + delayAfter(attempts)
        offChecks = 0
        deferredSaid = false
        if (action == Action.RESTART_ADVERTISING) advertisingRestarts++
        else if (action == Action.RESTART) advertisingRestarts = 0
        val verb = when (action) {
            Action.START -> "starting it"
            Action.RESTART -> "restarting it"
            else -> "starting a new advertising set"
        }
        return Decision(
            action,
            "Bluetooth gateway: ${health.wire}; $verb (attempt $attempts, next check in ${delayAfter(attempts) / 1000} s)"
        )
    }

    companion object {
        const val FIRST_RETRY_MS = 10_000L
        const val MAX_RETRY_MS = 120_000L
        const val ADVERTISING_RESTARTS = 2
        /** Readings of "not advertising" needed before acting. */
        const val ADVERTISING_CHECKS = 3

        /** The retry delay doubles from FIRST_RETRY_MS up to MAX_RETRY_MS. */
        fun delayAfter(attempts: Int): Long =
            minOf(FIRST_RETRY_MS shl (attempts - 1).coerceIn(0, 4), MAX_RETRY_MS)
    }
}
