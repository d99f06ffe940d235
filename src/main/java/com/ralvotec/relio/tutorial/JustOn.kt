package com.ralvotec.relio.tutorial

/**
 * Tells whether a state switched from off to on within the last [MS] milliseconds.
 */
class JustOn {
    private var wasOff = false
    private var onAt = -1L

    /**
     * Feeds the current state. Going off clears [onAt]; the first on after an
     * off stamps it with [now]. Returns true while fewer than [MS] ms have
     * passed since that stamp, false otherwise.
     */
    @Synchronized
    fun update(on: Boolean, now: Long): Boolean {
        if (!on) {
            wasOff = true
            onAt = -1L
            return false
        }
        if (wasOff) {
            wasOff = false
            onAt = now
        }
        val at = onAt
        return at >= 0 && now - at < MS
    }

    companion object {
        /** How long a fresh switch-on counts, in milliseconds. */
        const val MS = 20_000L
    }
}
