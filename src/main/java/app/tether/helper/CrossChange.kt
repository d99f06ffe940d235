package app.tether.helper

/**
 * Judges a configuration change by the link health seen before and after it.
 *
 * A change that killed a direction which was alive before it, while nothing came
 * alive, is answered with [Decision.ROLLBACK], at most [maxRollbacks] times per call.
 * Every other outcome is [Decision.KEEP], with the reason kept in [note].
 */
class CrossChange(
    private val settleMs: Long = 5_000,
    private val lookSeconds: Int = 3,
    private val maxRollbacks: Int = 1,
) {
    enum class Kind(val wire: String) {
        INJECT_SWITCH("inject-switch"),
        MODE_RELEASE("mode-release"),
        CAPTURE_SWAP("capture-swap"),
    }

    enum class Decision { NONE, WAIT, KEEP, ROLLBACK }

    /**
     * Health of the downlink, the uplink and whether the downlink carries sound;
     * null means not measured.
     */
    data class Health(val down: Boolean?, val up: Boolean?, val heard: Boolean? = null) {
        val text: String
            get() {
                val h = if (heard == false) " (silent)" else ""
                return "downlink ${word(down)}$h, uplink ${word(up)}"
            }

        private fun word(b: Boolean?) =
            if (b == true) "alive" else if (b == false) "dead" else "not measured"
    }

    /** The change that is waiting to be judged, or null. */
    @Volatile
    var pending: Kind? = null
        private set

    private var before = Health(null, null)
    private var beganAt = 0L
    private val after = ArrayList<Health>()

    /** Rollbacks done so far. */
    @Volatile
    var rollbacks = 0
        private set

    /** Human-readable verdict of the last change. */
    @Volatile
    var note = ""
        private set

    /**
     * A new change may be applied only if the previous one was already judged
     */
    @Synchronized
    fun begin(kind: Kind, nowMs: Long, before: Health): Boolean {
        if (pending != null) return false
        pending = kind
        beganAt = nowMs
        this.before = before
        after.clear()
        note = "${kind.wire}: before it ${before.text}"
        return true
    }

    /** Drops the pending change without judging it. */
    @Synchronized
    fun cancel(why: String) {
        if (pending == null) return
        // Built before pending is cleared, because the text reads it.
        note = "${pending?.wire}: not judged ($why)"
        pending = null
    }

    /**
     * Feeds one second of health; once [settleMs] have passed since the change,
     * judges it and clears it.
     */
    @Synchronized
    fun second(nowMs: Long, h: Health, mayRollback: Boolean = true): Decision {
        val kind = pending ?: return Decision.NONE
        if (nowMs <= beganAt) return Decision.WAIT // we do not judge the second in which we made the change
        after.add(h)
        // Seconds inside the settle window are still recorded, so a direction alive in any of them
        // counts as revived. With settleMs 5000 and the change at 1000, judging happens on the
        // first feed at 6000 or later.
        if (nowMs - beganAt < settleMs) return Decision.WAIT
        // Cleared before judging, so each change is judged once and begin may run again whatever
        // the decision.
        pending = null

        // Only the last [lookSeconds] seconds decide whether a direction is dead.
        val look = after.takeLast(lookSeconds)
        val killed = ArrayList<String>()
        val revived = ArrayList<String>()

        fun deadThrough(pick: (Health) -> Boolean?): Boolean {
            val values = look.mapNotNull(pick)
            // Unmeasured seconds are skipped. With lookSeconds 3 and two null readings, one dead
            // reading is not enough to call the direction dead.
            return values.size >= MIN_MEASURED && values.all { !it }
        }

        // Looks at every recorded second, not only the last lookSeconds, so a single alive reading
        // anywhere is enough.
        fun aliveIn(pick: (Health) -> Boolean?): Boolean = after.any { pick(it) == true }
        if (before.down == true && deadThrough { it.down }) killed.add("downlink")
        if (before.up == true && deadThrough { it.up }) killed.add("uplink")
        // The sound counts as revived only when the downlink itself was not dead before the
        // change.
        if (before.down == false && aliveIn { it.down }) revived.add("downlink")
        else if (before.heard == false && aliveIn { it.heard }) revived.add("downlink's sound")
        if (before.up == false && aliveIn { it.up }) revived.add("uplink")

        val isRollback = killed.isNotEmpty() && revived.isEmpty()

        return when {
            // rollbacks only grows here. Once it reaches maxRollbacks, every further kill is kept.
            isRollback && rollbacks < maxRollbacks && mayRollback -> {
                rollbacks += 1
                // Integer division, so a settleMs of 1500 prints as 1 s.
                note = "${kind.wire}: the ${killed.joinToString(" and ")} alive before it is dead " +
                    "${settleMs / 1000} s later and nothing came alive: the previous configuration is restored (once per call)"
                Decision.ROLLBACK
            }

            else -> {
                val reason = when {
                    isRollback && !mayRollback ->
                        "the ${killed.joinToString(" and ")} died, but this change is not undone: " +
                            "the mode was found to break a direction, or it was not RELIO's choice to leave it"
                    isRollback -> "the ${killed.joinToString(" and ")} died, but the call's one rollback is used"
                    killed.isNotEmpty() -> "the ${killed.joinToString(" and ")} died and the " +
                        "${revived.joinToString(" and ")} came alive: a trade, not a rollback"
                    revived.isNotEmpty() -> "the ${revived.joinToString(" and ")} came alive"
                    else -> "nothing that was alive died"
                }
                note = "${kind.wire}: kept ($reason)"
                Decision.KEEP
            }
        }
    }

    companion object {
        /** Fewest measured seconds needed to call a direction dead. */
        const val MIN_MEASURED = 2

        fun downAlive(active: Boolean, frames: Int, nonZero: Int, clockAdvanced: Long, error: Int): Boolean? {
            if (!active) return null
            if (error != 0 || frames == 0) return false
            // Fifty or more nonzero samples mean alive even if the clock did not advance. The
            // clock decides only for quieter frames.
            if (nonZero >= RedirectGuard.ALIVE_SAMPLES) return true
            if (clockAdvanced == 0L) return false
            return true
        }

        /** Whether the received downlink frames carry sound; null when nothing was received. */
        fun downHeard(active: Boolean, frames: Int, nonZero: Int): Boolean? {
            if (!active || frames == 0) return null
            return nonZero >= RedirectGuard.ALIVE_SAMPLES
        }

        fun upAlive(
            active: Boolean,
            waiting: Boolean,
            played: Long,
            positionLost: Boolean,
            writeErrors: Int,
            rate: Int,
        ): Boolean? {
            if (!active || !waiting) return null
            // Position loss and write errors count as dead even before anything has been played.
            if (positionLost || writeErrors > 0) return false
            if (played < 0) return null // nothing measured yet
            // Integer quarter of the rate: at 48000 Hz, played must reach 12000.
            return played >= rate / 4 // at least 250 ms
        }
    }
}
