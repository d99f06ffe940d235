package com.ralvotec.relio

// Decides, tick by tick, whether a checkpointed call bridge is adopted again, dropped, or left
// to run out its grace after the core comes back. All inputs are passed in as plain values.
class CallBridgeRestore(
    val checkpoint: CallBridgeCheckpoint,
    private val since: Long,
    wallNow: Long = checkpoint.savedAt,
) {
    enum class Step { WAIT, ADOPT, DONE, DROP, EXPIRE, ENDING, TAKEN_HERE }

    data class Input(
        val now: Long,
        val running: Boolean,
        val helperReady: Boolean,
        val live: Set<String>,
        // Creation times of live calls, keyed by call id.
        val created: Map<String, Long> = emptyMap(),
        val localActionAt: Long = 0,
    )

    data class Decision(val step: Step, val calls: Set<String> = emptySet())

    // Live calls that were taken over for this checkpoint although their ids did not match it.
    val unmatchedCalls: Set<String> get() = unmatched

    /**
     * Ids of the checkpointed calls, matched against the live ids on each tick.
     */
    private val ids = checkpoint.calls.map { it.cid }.toSet()

    // Outage time already spent (wall clock), clamped to the grace budget plus the wait window.
    private val before =
        (wallNow - checkpoint.outageSince)
            .coerceIn(0L, checkpoint.graceSeconds * 1000L + WAIT_FOR_CALLS_MS)
    private var unmatched: Set<String> = emptySet()
    /**
     * Stays true once set, so every later tick returns ENDING or DROP.
     */
    private var expired = false

    // The checkpointed id of the call with this number and creation time, if any.
    fun idFor(
        number: String,
        createdAt: Long,
    ): String? =
        checkpoint.calls
            .firstOrNull { it.createdAt == createdAt && createdAt > 0 && it.number == number }
            ?.cid

    // Grace remaining, counting the outage already spent before the restore started.
    fun graceLeftMs(now: Long): Long = checkpoint.graceSeconds * 1000L - before - (now - since)

    /**
     * Whole seconds, rounded down and never negative: 1999 ms gives 1, -500 ms gives 0.
     */
    fun graceLeft(now: Long): Int = (graceLeftMs(now).coerceAtLeast(0L) / 1000).toInt()

    // One decision per tick; the caller carries out what the returned Decision says.
    fun step(input: Input): Decision {
        // Checkpointed ids take priority; unmatched calls count only when no checkpointed id is
        // live.
        val survivors = input.live.intersect(ids)
        val matched = if (survivors.isNotEmpty()) {
            survivors
        } else {
            input.live.intersect(unmatched)
        }

        // The user acted on the calls locally after the restore began.
        if (input.localActionAt > since && !input.running) {
            return Decision(Step.TAKEN_HERE)
        }

        // Once grace has run out, calls still live are ended; with none left the restore is dropped.
        if (expired) {
            // Checked before running, so once grace has expired the core coming back does not turn
            // it into DONE.
            return if (matched.isEmpty()) Decision(Step.DROP) else Decision(Step.ENDING, matched)
        }
        if (input.running) {
            return Decision(Step.DONE)
        }

        if (matched.isEmpty()) {
            // No checkpointed call is live: wait a while, then take any live call that could
            // have been bridged before the checkpoint.
            if (input.now - since < WAIT_FOR_CALLS_MS) {
                return Decision(Step.WAIT)
            }
            // A live call with no known creation time still counts as a candidate.
            val candidates = input.live.filterTo(HashSet()) { couldBeBridged(input.created[it]) }
            if (candidates.isEmpty()) {
                return Decision(Step.DROP)
            }
            unmatched = candidates
            // Recurses at most once: unmatched is now a non-empty subset of live, so matched is
            // non-empty on the second pass.
            return step(input)
        }

        // Example: 30 s grace, 5000 ms spent before, 10000 ms since the restore began gives 30000
        // - 5000 - 10000 = 15000 ms left.
        if (graceLeftMs(input.now) <= 0) {
            expired = true
            return Decision(Step.EXPIRE, matched)
        }
        return if (input.helperReady) Decision(Step.ADOPT, matched) else Decision(Step.WAIT, matched)
    }

    // A call may belong to this checkpoint unless it is known to be newer than the checkpoint.
    private fun couldBeBridged(createdAt: Long?): Boolean = createdAt == null || createdAt <= 0 || createdAt <= checkpoint.savedAt

    companion object {
        // How long to wait for checkpointed calls to reappear before judging other live calls.
        const val WAIT_FOR_CALLS_MS = 20_000L
    }
}
