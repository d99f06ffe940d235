package com.ralvotec.relio

/**
 * The setup flow's decisions as data, so every screen asks the same function.
 */
object DiagnosticFlow {

    enum class Step { PERMISSIONS, HELPER }

    /**
     * The setup ladder: permissions, then the helper. null means there is nothing left to do.
     */
    fun nextStep(permissions: Boolean, helper: Boolean): Step? = when {
        // Permissions come first, so when both are missing the step is PERMISSIONS.
        !permissions -> Step.PERMISSIONS
        !helper -> Step.HELPER
        else -> null
    }

    /** The setup screens, in order. */
    enum class SetupScreen { LANGUAGE, WELCOME, QUESTIONS, SCAN, CALL_SOUND, DONE }

    /**
     * Whether the setup entry is shown: only before the first run is done, outside the
     * language-only and call-sound-only modes, and never over the questions screen.
     */
    fun entryShown(
        screen: SetupScreen,
        firstRunDone: Boolean,
        languageOnly: Boolean,
        callSoundOnly: Boolean,
    ): Boolean = !firstRunDone && !languageOnly && !callSoundOnly && screen != SetupScreen.QUESTIONS

    /**
     * The runtime permissions a test needs: notifications from SDK 33 up, and the five
     * phone permissions.
     */
    fun testPermissions(sdk: Int): List<String> =
        (if (sdk >= 33) listOf("android.permission.POST_NOTIFICATIONS") else emptyList()) +
            listOf(
                "android.permission.READ_PHONE_STATE",
                "android.permission.READ_PHONE_NUMBERS",
                "android.permission.CALL_PHONE",
                "android.permission.ANSWER_PHONE_CALLS",
                "android.permission.READ_CALL_LOG",
            )

    /** What the helper step is asked to do next. */
    enum class HelperAction { NONE, BEGIN, FIX, RETRY, TURN_ON }

    /** The action for the helper's last reported code. */
    fun helperAction(code: String?, rests: Boolean = false): HelperAction = when {
        // A helper cleared to rest is not broken: it only needs turning on
        rests -> HelperAction.TURN_ON
        // The rests check above wins over every code, including null and "call-sound-restart".
        code == null || code == "call-sound-restart" -> HelperAction.NONE
        code == "call-sound-repair" || code == "call-sound-off" -> HelperAction.BEGIN
        // Any code not listed here, including an empty string, falls through to FIX.
        code == "call-sound-stopped" -> HelperAction.RETRY
        else -> HelperAction.FIX
    }

    /**
     * Whether the helper button is tappable: permissions first, an action to take, and
     * no call or other work in progress.
     */
    fun helperTappable(
        permissions: Boolean,
        action: HelperAction,
        inCall: Boolean,
        busy: Boolean,
    ): Boolean = permissions && action != HelperAction.NONE && !inCall && !busy

    /**
     * The line under the step pills. Below [minSdk] the device is unsupported, which is
     * asked before "ready".
     */
    enum class StepsNote { UNSUPPORTED, READY, HELPER, STEPS }

    /**
     * The SDK check comes before next, so an unsupported device reads UNSUPPORTED even with
     * nothing left to do.
     */
    fun stepsNote(sdk: Int, minSdk: Int, next: Step?): StepsNote = when {
        sdk < minSdk -> StepsNote.UNSUPPORTED
        next == null -> StepsNote.READY
        // A pending PERMISSIONS step falls through to STEPS.
        next == Step.HELPER -> StepsNote.HELPER
        else -> StepsNote.STEPS
    }

    /**
     * The line a test leaves behind: reading first, then the probe's last status, then
     * the queue's delivery state, then whether anything was queued earlier.
     */
    enum class ProbeLabel {
        /**
         * Only NOT_YET, WAITING and READING count as unsettled. The others are final for
         * probeSettled.
         */
        READING, WAITING, SENT, NOT_QUEUED, NOT_YET, EARLIER, OFF, CAPPED, FAILED,
    }

    fun probeLabel(
        reading: Boolean,
        last: RelioDiagBundles.ProbeStatus?,
        delivery: DiagQueue.Delivery?,
        queuedEarlier: Boolean = false,
    ): ProbeLabel = when {
        // Reading overrides every other input, including a probe status of OFF, CAPPED or FAILED.
        reading -> ProbeLabel.READING
        last == RelioDiagBundles.ProbeStatus.OFF -> ProbeLabel.OFF
        last == RelioDiagBundles.ProbeStatus.CAPPED -> ProbeLabel.CAPPED
        last == RelioDiagBundles.ProbeStatus.FAILED -> ProbeLabel.FAILED
        // Probe status OFF, CAPPED or FAILED outranks the queue's delivery state.
        delivery == DiagQueue.Delivery.WAITING -> ProbeLabel.WAITING
        delivery == DiagQueue.Delivery.SENT -> ProbeLabel.SENT
        delivery == DiagQueue.Delivery.GONE -> ProbeLabel.NOT_QUEUED
        // queuedEarlier is consulted only when delivery is none of WAITING, SENT or GONE.
        queuedEarlier -> ProbeLabel.EARLIER
        else -> ProbeLabel.NOT_YET
    }

    /** A label is settled unless it is still pending or reading. */
    fun probeSettled(label: ProbeLabel): Boolean =
        label != ProbeLabel.NOT_YET && label != ProbeLabel.WAITING && label != ProbeLabel.READING

    /**
     * The delivery state of a case. A case gone from the queue reads as SENT only when
     * it is the case that was last delivered; otherwise the queue's state stands.
     */
    fun delivery(case: String, inQueue: DiagQueue.Delivery, deliveredCase: String?): DiagQueue.Delivery =
        if (inQueue == DiagQueue.Delivery.GONE && deliveredCase == case) DiagQueue.Delivery.SENT else inQueue
}
