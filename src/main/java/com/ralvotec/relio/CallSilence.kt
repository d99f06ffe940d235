package com.ralvotec.relio

/**
 * Pure decisions behind silence detection: how to react to a monitor
 * event and whether a capture lock still applies.
 */
object CallSilence {
    const val WIRE = "downSilent"
    const val DOWN_LOCKED = "downLocked"
    const val UP_MUTED = "upMuted"
    const val MIC_SILENCES_VOICE = "silencesVoice"

    /** Maps a monitor event to a reaction; unknown events are only noted. */
    fun reaction(event: String): Reaction = when (event) {
        "down-nothing", "down-error", "down-stuck" -> Reaction.DEAD
        "down-silent", "down-silent-mode", "down-zeros", "down-cut" -> Reaction.QUIET
        "down-heard" -> Reaction.HEARD
        else -> Reaction.NOTE
    }

    /**
     * NOTE is the fallback for every event name that reaction does not list. Such events change no
     * state until they are mapped to another reaction.
     */
    enum class Reaction { QUIET, HEARD, DEAD, NOTE }

    /** True while running and the capture lock still applies (see [captureStillLocked]). */
    fun downLocked(running: Boolean, captureLocked: Boolean,
                   lastDownAt: Long, captureLockedAt: Long): Boolean =
        running && captureStillLocked(captureLocked, lastDownAt, captureLockedAt)

    /**
     * Answers only for the first report of a start with no reopen answer:
     * locked when per-call, the capture is not open and the errors are lock
     * errors. Otherwise null.
     */
    fun lockedByStartInfo(firstOfStart: Boolean, reopenAnswered: Boolean,
                          perCall: Boolean, captureOpen: Boolean,
                          lockedErrors: Boolean): Boolean? =
        if (firstOfStart && !reopenAnswered) perCall && !captureOpen && lockedErrors
        else null

    /** The lock holds only while no downlink came after [captureLockedAt]. */
    fun captureStillLocked(
        captureLocked: Boolean,
        lastDownAt: Long,
        captureLockedAt: Long,
    ): Boolean = captureLocked && lastDownAt <= captureLockedAt
}
