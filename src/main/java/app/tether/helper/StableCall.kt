package app.tether.helper

// Decides when the call-leg redirect may be changed during a call, and which mute checks are
// skipped, with the reason shown to the owner.
object StableCall {
    const val SETTLE_MS = 5_000L

    // How long a call must have been active before a cross change may touch the redirect.
    const val NEVER_PLAYED_GRACE_MS = 10_000L

    /**
     * True only from API 33 up, and never on a test line.
     */
    fun applies(sdk: Int, testLine: Boolean) = sdk >= 33 && !testLine

    /**
     * Whether a cross change may happen now: never while one is pending, and where the
     * redirect is at stake only once the call has settled and been active for at least
     * [NEVER_PLAYED_GRACE_MS].
     */
    fun crossChangeAllowed(settled: Boolean, activeForMs: Long, crossPending: Boolean,
                           redirectAtStake: Boolean = true) =
        !crossPending &&
        (!redirectAtStake ||
        (settled && activeForMs >= NEVER_PLAYED_GRACE_MS))

    // Why the mute check is skipped for the call-forward method, or null when it runs.
    fun muteCheckSkip(inject: String?, keepsWhenBlind: Boolean) =
        if (CallFwd.isMethod(inject) && keepsWhenBlind) CALLFWD_UNCHECKED_WHY else null

    // Why the automatic check is skipped, or null when it runs.
    fun autoCheckSkip(inject: String?, mediatekSoc: Boolean): String? = when {
        // Call-forward is tested first, so its reason wins when the phone is also MediaTek.
        CallFwd.isMethod(inject) -> CALLFWD_UNCHECKED_WHY
        // Reached only when the call-forward method is not in use.
        mediatekSoc -> MEDIATEK_UNCHECKED_WHY
        else -> null
    }

    // MediaTek audio, told either by the kind of silence found or by the SoC.
    fun mediatekAudio(silence: CallAudio.Silence, soc: Soc) =
        silence == CallAudio.Silence.MEDIATEK || soc == Soc.MEDIATEK

    /**
     * True only when both hold, so a MediaTek phone that is not stable gets false.
     */
    fun noSecondCapture(mediatek: Boolean, stable: Boolean) = mediatek && stable

    /**
     * The texts below are shown to the owner as the reason a check was skipped.
     */
    const val NO_SECOND_CAPTURE_WHY =
        "not checked with a second capture of the call: on MediaTek phones one disturbs the " +
            "downlink and VOICE_UPLINK can miss the iPhone's voice; the redirect mode is the " +
            "setting that works on other MediaTek phones, not yet confirmed on this one"
    const val CALLFWD_UNCHECKED_WHY =
        "not checked: the call-forward method mixes the iPhone's voice into the call inside " +
            "the audio HAL, after the point VOICE_UPLINK reads, so a check could only find it " +
            "blind; the mute stays on; whether the other party hears the iPhone is not verified " +
            "(the owner's answer after the call decides)"
    const val MEDIATEK_UNCHECKED_WHY =
        "not checked with a second capture of the call: on MediaTek phones one disturbs the " +
            "downlink and lets this phone's room into the call while the mute is undone for the " +
            "check; the mute stays on; whether the other party hears the iPhone is not verified " +
            "(a Call Sound test or the owner's answer after the call decides)"
}
