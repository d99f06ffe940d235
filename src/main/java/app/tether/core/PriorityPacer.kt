package app.tether.core

/**
 * Turns "switch the second link on/off" into a command that keeps at least [minGapMs] between
 * switching down, and holds back while the last command has gone unanswered for less than [settleMs].
 *
 * Pure: the caller supplies the clock.
 */
class PriorityPacer(
    private val minGapMs: Long = 35_000,
    private val settleMs: Long = 1_500,
) {
    data class Step(
        /** send `want` now */
        val send: Boolean,
        /** else: ask again after this long (-1 = nothing to do) */
        val retryInMs: Long = -1,
        /** how long the last command has gone unanswered; -1 = none outstanding */
        val unansweredMs: Long = -1,
    )

    /**
     * Recorded even when nothing is sent, so due() can retry it later.
     */
    private var wanted: Boolean? = null
    private var lastSent: Boolean? = null
    /**
     * Halved so that nowMs - lastAt cannot overflow.
     */
    private var lastAt = Long.MIN_VALUE / 2
    private var unansweredSince = -1L
    /**
     * Set when a want was held back by the settle wait; answered() reports and clears it.
     */
    private var heldForAnswer = false

    /** Ask for a state. `nowMs` is whatever monotonic clock the caller uses. */
    @Synchronized fun want(high: Boolean, nowMs: Long): Step {
        wanted = high
        // Already in the asked state: nothing to send and no timer needed.
        if (lastSent == high) return Step(false)
        // The last command is still unanswered: wait for the answer before sending another.
        if (unansweredSince >= 0 && nowMs - unansweredSince < settleMs) {
            heldForAnswer = true
            // Example: unanswered since 10_000, now 10_400, settleMs 1_500 gives a retry in 1_100.
            return Step(false, retryInMs = (unansweredSince + settleMs - nowMs))
        }
        // Upward is sent at once, downward only after the minimum gap.
        if (high) return sent(true, nowMs)
        if (lastSent == null) return Step(false) // "off" when nothing was ever on
        val gap = minGapMs - (nowMs - lastAt)
        // Example: last sent at 0, now 20_000, minGapMs 35_000 gives a retry in 15_000.
        return if (gap <= 0) sent(false, nowMs) else Step(false, retryInMs = gap)
    }

    /** The timer fired: re-evaluate the standing want. */
    @Synchronized fun due(nowMs: Long): Step = wanted?.let { want(it, nowMs) } ?: Step(false)

    /**
     * A frame came from the peer. Returns `true` if a want was held back while waiting for this answer.
     */
    @Synchronized fun answered(): Boolean {
        // Any frame clears the outstanding mark, so the next want may go out at once.
        unansweredSince = -1
        return heldForAnswer.also { heldForAnswer = false }
    }

    /** Gap between outstanding command and any answer; -1 if nothing is outstanding. */
    @Synchronized fun unansweredMs(nowMs: Long): Long =
        if (unansweredSince < 0) -1 else nowMs - unansweredSince

    private fun sent(high: Boolean, nowMs: Long): Step {
        // Taken before unansweredSince is reset, so it tells how long the previous command had
        // waited.
        val u = if (unansweredSince < 0) -1 else nowMs - unansweredSince
        lastSent = high
        lastAt = nowMs
        unansweredSince = nowMs
        heldForAnswer = false
        return Step(true, unansweredMs = u)
    }
}
