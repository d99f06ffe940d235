package com.ralvotec.relio

import org.json.JSONObject

/**
 * When to run the wireless-call control loop and when to stop it.
 * Pure so the rules are unit-testable and hardware-free.
 */
object AudioControlPlan {

    enum class Action {
        TAKE_HERE,
        KEEP_BRIDGE,
        KEEP_UNBRIDGED,
        START,
        STOP,
        RETARGET,
        CHECK,
        NONE,
    }

    /**
     * Branch order sets the precedence: TAKE_HERE beats everything, then a kept bridge, then start
     * or stop from want versus running. RETARGET and CHECK are reached only while running and
     * still wanted.
     */
    fun choose(
        step: CallLinkHold.Step,
        keepsBridge: Boolean,
        want: Boolean,
        running: Boolean,
        hasOwner: Boolean,
        targetIsOwner: Boolean,
    ): Action = when {
        step == CallLinkHold.Step.TAKE_HERE -> Action.TAKE_HERE
        keepsBridge -> if (running) Action.KEEP_BRIDGE else Action.KEEP_UNBRIDGED
        want && !running -> Action.START
        !want && running -> Action.STOP
        running && hasOwner && !targetIsOwner -> Action.RETARGET
        running -> Action.CHECK
        else -> Action.NONE
    }

    /** Only TAKE_HERE and STOP open the microphone. */
    fun opensMic(a: Action): Boolean =
        a == Action.TAKE_HERE || a == Action.STOP

    /**
     * Mute decision when the helper connection drops or returns:
     * true mutes, false unmutes, null leaves the mute state unchanged.
     */
    fun helperLossMute(
        running: Boolean,
        helperConnected: Boolean,
        mutedByUs: Boolean,
        infoAt: Long,
        lostAt: Long,
        micSettled: Boolean = true,
    ): Boolean? {
        // Mute once when the helper drops mid-run. If we already muted, return null so the mute is
        // not applied again.
        if (running && !helperConnected) {
            return if (mutedByUs) null else true
        }
        // Unmute only a mute we made. Once stopped, unmute at once. While running, unmute only
        // after info newer than the loss and a settled mic.
        return if (mutedByUs && (!running || (infoAt > lostAt && micSettled))) false else null
    }

    /** Whether the reported microphone state has come to rest. */
    fun micSettled(mic: JSONObject?): Boolean {
        // Missing info counts as unsettled. An open path is settled unless the setting is auto on
        // the redirect layer with the state not yet on.
        if (mic == null) return false
        return when (mic.optString("path")) {
            "unknown", "off", "muted" -> true
            "open" -> mic.optString("setting") != "auto" ||
                mic.optString("layer") != "redirect" ||
                mic.optString("state") == "on"
            else -> false
        }
    }

    /**
     * A generation equal to stoppedGeneration never triggers a stop.
     */
    fun stopsOrphan(
        running: Boolean,
        restoring: Boolean,
        connected: Boolean,
        generation: Int,
        stoppedGeneration: Int,
    ): Boolean = connected && !running && !restoring && generation != stoppedGeneration
}
