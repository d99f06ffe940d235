package com.ralvotec.relio

/**
 * The stages of a manual search for a hotspot, and the times that
 * separate them.
 */
object ManualSearch {
    /** Looking, before it is admitted that nothing was found. */
    const val LOOKING_MS = 30_000L

    /** How long "not found" is shown after looking has ended. */
    const val RESULT_MS = 2 * 60_000L

    /** Repeats within this time are ignored. */
    const val REPEAT_MS = 2_000L

    /** Minimum time between two restarts of advertising. */
    const val ADVERTISING_RESTART_MS = 30_000L

    enum class Status { NONE, LOOKING, NOT_FOUND }

    /**
     * What a searching phone should say it is doing. Nothing is shown once
     * it is connected or a link came up after the search began.
     */
    fun status(
        nowMs: Long,
        searchedAtMs: Long,
        linkUpAtMs: Long,
        connected: Boolean,
    ): Status = when {
        // A time of zero or less means no search was made.
        searchedAtMs <= 0L -> Status.NONE
        connected -> Status.NONE
        // A link that came up at the start of the search or later ends it, so nothing is shown.
        linkUpAtMs >= searchedAtMs -> Status.NONE
        // A clock earlier than the search shows nothing.
        nowMs - searchedAtMs < 0L -> Status.NONE
        nowMs - searchedAtMs < LOOKING_MS -> Status.LOOKING
        // For example, from 0 to 30 s after the search it shows looking, from 30 s to 150 s not
        // found, and after that nothing.
        nowMs - searchedAtMs < LOOKING_MS + RESULT_MS -> Status.NOT_FOUND
        else -> Status.NONE
    }

    /** Whether a request should be accepted now, ignoring quick repeats. */
    fun accept(nowMs: Long, lastMs: Long): Boolean =
        !(lastMs > 0 && nowMs - lastMs in 0 until REPEAT_MS)

    /** Whether advertising may be restarted now. */
    fun restartAdvertising(nowMs: Long, lastMs: Long): Boolean =
        !(lastMs > 0L && nowMs - lastMs in 0 until ADVERTISING_RESTART_MS)
}
