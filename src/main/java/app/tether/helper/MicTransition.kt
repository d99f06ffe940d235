package app.tether.helper

/**
 * What hands the mic to the call, and what happens when that hand-over
 * changes mid-call. Pure.
 */
object MicTransition {

    /** How the mic is muted. */
    enum class Means(val wire: String) {
        /** The vendor's mic key. */
        VENDOR_KEY("vendor-key"),

        /** Telecom's mute. */
        TELECOM("telecom")
    }

    /** The means chosen, and whether the call's voice survives it. */
    data class Choice(val means: Means, val keepsVoice: Boolean)

    /** What made the mic path change. */
    enum class Cause {
        /** The call just started. */
        CALL_START,

        /** The user changed the mic setting while the call was up. */
        USER_SETTING,

        /** What feeds the mic changed. */
        INJECT_CHANGED,

        /** The redirect's endpoint vanished. */
        REDIRECT_LOST
    }

    /** One thing to do while the path changes, in the order returned by [steps]. */
    enum class Step { KEEP, MUTE_FIRST, RELEASE_MODE, START_REDIRECT, APPLY_PLAN, HOLD_MUTE, START_CHECK }

    /** The vendor key where the phone has one, telecom otherwise. */
    fun means(vendorMicKeys: Boolean): Means =
        if (vendorMicKeys) Means.VENDOR_KEY else Means.TELECOM

    /** The means for the ladder's [pick]; an open rung falls back to the phone's own means. */
    fun choose(pick: MicLadder.Pick, silence: CallAudio.Silence): Choice =
        when (pick.rung) {
            MicLadder.Rung.VENDOR -> Choice(Means.VENDOR_KEY, pick.keepsVoice)
            MicLadder.Rung.TELECOM -> Choice(Means.TELECOM, pick.keepsVoice)
            // An open rung carries no means of its own, so the phone's means is used and the voice
            // is never counted as kept, whatever the pick says.
            MicLadder.Rung.OPEN -> Choice(means(silence.vendorMicKeys), false)
        }

    /**
     * Asks the ladder first. A MediaTek silence counts as a MediaTek chip unless told otherwise,
     * and no layers means the ladder sees none.
     */
    fun choose(
        silence: CallAudio.Silence,
        inject: String?,
        mediatekSoc: Boolean = silence == CallAudio.Silence.MEDIATEK,
        layers: Map<MicLadder.Rung, MicLadder.State> = emptyMap(),
    ): Choice = choose(MicLadder.pick(silence, mediatekSoc, inject, layers), silence)

    /** Telecom's mute in place of the chosen means. */
    fun telecomInstead(silence: CallAudio.Silence, inject: String?): Choice =
        Choice(
            Means.TELECOM,
            !silence.telecomMuteKillsUplink || LocalMutes.telecomKeepsInCallMusic(silence, inject),
        )

    /** The local mutes that hold the mic shut with [means]. */
    fun heldPlan(means: Means): LocalMutes.Plan =
        LocalMutes.Plan(means == Means.VENDOR_KEY, means == Means.TELECOM, false)

    /** Whether the held mute comes off: on a user switch, or once the redirect is on. */
    fun liftsHeldMute(cause: Cause, redirectOn: Boolean): Boolean =
        cause == Cause.USER_SETTING || redirectOn

    /** Whether the mic is muted right now: held, or exposed by the guard. */
    fun muteNow(held: Boolean, exposedByGuard: Boolean): Boolean =
        held || exposedByGuard

    /**
     * What to do for [cause], in order. Only [Step.KEEP] while the guard
     * holds and the next redirect is the current one, unless the
     * redirect was lost.
     */
    fun steps(
        cause: Cause,
        modeHeld: Boolean,
        guardHolding: Boolean,
        current: MicPath.Redirect?,
        next: MicPath.Redirect?,
        held: Boolean,
        setting: MicPath.Setting,
        planChecks: Boolean,
    ): List<Step> {
        // An unchanged redirect under a holding guard needs nothing redone. A lost redirect always
        // rebuilds, even when next still equals current.
        if (cause != Cause.REDIRECT_LOST &&
            guardHolding && next != null && next == current
        ) {
            return listOf(Step.KEEP)
        }
        val userSwitch = cause == Cause.USER_SETTING
        // A user switch always ends unmuted. Otherwise the mic is unmuted only when no mute is held.
        val unmute = userSwitch || !held
        val steps = mutableListOf<Step>()
        if (modeHeld) {
            // A user switch to an open mic needs no mute before the mode goes
            if (!userSwitch || setting != MicPath.Setting.OPEN) {
                steps.add(Step.MUTE_FIRST)
            }
            steps.add(Step.RELEASE_MODE)
        }
        // Example: CALL_START, mode held, not held, no redirect gives MUTE_FIRST, RELEASE_MODE,
        // APPLY_PLAN. HOLD_MUTE comes before START_REDIRECT so the mic stays shut until the
        // redirect lifts it.
        if (next != null && cause != Cause.REDIRECT_LOST) {
            if (!unmute) steps.add(Step.HOLD_MUTE)
            steps.add(Step.START_REDIRECT)
        } else if (!unmute) {
            // The mode release may already have muted, so MUTE_FIRST is never listed twice.
            if (Step.MUTE_FIRST !in steps) steps.add(Step.MUTE_FIRST)
            steps.add(Step.HOLD_MUTE)
        } else {
            steps.add(Step.APPLY_PLAN)
            // The check starts only when a call begins, never on a mid-call change.
            if (cause == Cause.CALL_START && planChecks) steps.add(Step.START_CHECK)
        }
        return steps
    }
}
