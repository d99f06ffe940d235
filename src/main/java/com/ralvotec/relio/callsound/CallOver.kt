package com.ralvotec.relio.callsound

/**
 * Decides, during a test's waits, that its call is over. The call's state is looked at no more
 * than every [LOOK_MS]; while the test holds the call's audio a gone call must stay gone for
 * [HOLD_MS], since routing the audio can leave the state behind for a moment.
 */
class CallOver {
    private var lastLook = Long.MIN_VALUE
    private var goneSince = -1L
    private var over = false

    fun look(nowMs: Long, ownsAudio: Boolean, gone: () -> Boolean): Boolean {
        if (lastLook != Long.MIN_VALUE && nowMs - lastLook < LOOK_MS) return over
        lastLook = nowMs
        if (!gone()) {
            goneSince = -1L
            over = false
            return false
        }
        if (goneSince < 0L) goneSince = nowMs
        over = nowMs - goneSince >= if (ownsAudio) HOLD_MS else 0L
        return over
    }

    companion object {
        const val LOOK_MS = 200L
        const val HOLD_MS = 1_000L
    }
}
