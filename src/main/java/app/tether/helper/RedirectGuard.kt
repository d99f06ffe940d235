package app.tether.helper

import kotlin.math.max

/**
 * Watchdog for a call redirect: it is fed one [Second] per tick and
 * decides whether the redirect's audio mode is applied, set again,
 * paused or undone. It also keeps the verdict about the redirect,
 * taken from the downlink and, with a speech check, from the
 * [UplinkCheck].
 *
 * The guard knows no Telecom, no PCM and no clock. Everything from
 * outside reaches it as a once-per-second [Second] snapshot or as a
 * mode change ([modeChanged]), so it can be tested deterministically.
 */
class RedirectGuard(
    val redirect: MicPath.Redirect,
    private val waitDownlink: Boolean,
    speechCheck: Boolean,
    private val maxReasserts: Int = 6,
    private val deadSeconds: Int = 3,
    silentBoundSeconds: Int? = null,
    /** Mode proven on this phone: applied as soon as the downlink has audio. */
    private val trusted: Boolean = false,
    /**
     * Pauses before a further re-assertion once the call's own mode
     * came back more than [maxReasserts] times; used up, the guard
     * gives the mode up.
     */
    private val backoffSeconds: List<Int> = BACKOFF_SECONDS,
    /** Consecutive normal-mode seconds of an answered call after which the mode is set again. */
    private val normalSeconds: Int = NORMAL_SECONDS,
    /** Handed to the [UplinkCheck]. */
    silentUplinkKept: String? = null,
    /** Allows one re-assertion when the downlink stays silent without the mode too. */
    private val reapplyIfSilentWithout: Boolean = false,
    /**
     * The setting of this phone's family: the mode is kept past an
     * abrupt cut and undone only after [silentBoundSeconds] without sound.
     */
    private val hold: Boolean = false,
) {
    /** Where the redirect's fate stands. */
    enum class State(val wire: String) {
        WAITING("waiting"),   // armed, waiting for the moment to apply
        ON("on"),             // redirect stands, being watched
        PAUSED("paused"),     // another audio mode stands: waiting for a call mode
        BACKOFF("backoff"),   // the call's own mode took it back repeatedly: set again after a pause
        REVERTED("reverted"), // undone or given up
    }

    /**
     * One second as it is seen from outside.
     *
     * [downFrames]/[downNonZero]: frames sent downstream in the second,
     * and how many of them had signal.
     *
     * [audioMode]: the audio mode seen at this moment, a [MicPath.Mode]
     * code; a negative value means there is nothing to judge.
     *
     * [uplink]: the uplink window for the [UplinkCheck], if any.
     *
     * [active]: the call is answered.
     *
     * [cuts]: abrupt cuts of the downlink reported since the last second.
     *
     * [excused]: the second is not counted against the downlink.
     *
     * [settled]: the second may lead to a revert.
     */
    data class Second(
        val downFrames: Int,
        val downNonZero: Int,
        val audioMode: Int,
        val uplink: UplinkCheck.Window? = null,
        val active: Boolean = true,
        val cuts: Int = 0,
        val excused: Boolean = false,
        val settled: Boolean = true,
    )

    /** What the tick side has to do. */
    enum class Action { NONE, APPLY, REASSERT, REVERT }

    /** The redirect's verdict; setting it also sets [verdictEvidence]. */
    @Volatile var verdict: MicPath.Verdict? = null
        private set(value) {
            field = value
            verdictEvidence = evidenceOf(value)
        }

    /**
     * Evidence class of [verdict]: [EVIDENCE_CHECK], [EVIDENCE_CONTROL],
     * [EVIDENCE_MECHANICAL] or [EVIDENCE_HEURISTIC]; `null` as long as
     * no verdict stands.
     */
    @Volatile var verdictEvidence: String? = null
        private set

    @Volatile private var unchecked = false

    val check: UplinkCheck? =
        if (speechCheck) UplinkCheck(mitigation = UplinkCheck.Mitigation.REDIRECT, keptWhy = silentUplinkKept)
        else null

    /**
     * 30 s by default, 60 s under hold.
     */
    private val silentBoundSeconds: Int =
        silentBoundSeconds ?: if (hold) HOLD_SILENT_BOUND_SECONDS else SILENT_BOUND_SECONDS

    @Volatile var state: State = State.WAITING
        private set
    @Volatile var note: String = if (waitDownlink) "waiting for audio in the downlink"
        else "set within a second"
        private set

    /** The once-per-call re-assertion (rollback or silent downlink) has been used. */
    @Volatile private var reapplied = false
    @Volatile var rolledBack = false
        private set

    /** How many times the mode was set again. */
    @Volatile var reasserts = 0
        private set

    /** How many times Telecom changed the call. */
    @Volatile var telecomChanges = 0
        private set

    private var seenOn = false

    /** The redirect's mode was seen in place at least once. */
    val everOn: Boolean get() = seenOn

    /** Whether we are keeping the call on the redirect. */
    val holding: Boolean get() = state != State.REVERTED

    /** While backing off, the microphone is exposed. */
    val micExposedNow: Boolean get() = state == State.BACKOFF

    /** Nothing will change any more: reverted, and an uplink check after the revert is done. */
    val settled: Boolean
        get() = when (state) {
            State.WAITING, State.ON, State.PAUSED, State.BACKOFF -> false
            State.REVERTED -> when (why) {
                Why.DOWNLINK -> true
                Why.UPLINK -> {
                    // An uplink revert is settled only when no check exists or the check is done.
                    !(check != null && !check.done)
                }
                Why.NONE -> true
            }
        }

    @Volatile private var afterMuted = false

    /** The uplink could not be checked on this phone. */
    val blindUplink: Boolean
        get() = (check != null && check.blind && !afterMuted) || unchecked

    /** This phone's microphone was muted after the mode was undone. */
    fun afterCheckMuted() {
        afterMuted = true
    }

    /** Telecom changed the call: the counters start again. */
    fun telecomChanged() {
        // A change of the call's state gives a fresh set of re-assertions and pauses. A BACKOFF
        // guard then re-asserts through modeStep on its next tick.
        budgetUsed = 0
        backoffUsed = 0
        telecomChanges += 1
    }

    /** Seconds since the mode was first applied; `-1` before that. */
    @Volatile var secondsSinceApply = -1
        private set

    /** Seconds since the mode was applied; `-1` when not counted. */
    private var sinceSwitch = -1
    private var dead = 0
    private var heardSinceApply = false
    private var silentSinceApply = 0
    private var after = 0
    private var aliveOn = 0
    private var applied = false

    /** An abrupt cut right after the apply is being watched. */
    private var cutArmed = false

    /** An uplink OK waiting for the downlink to carry audio in the mode. */
    private var pendingOk: String? = null

    /** Why the redirect was undone. */
    @Volatile private var why = Why.NONE

    /** Re-assertions used since the last Telecom change. */
    private var budgetUsed = 0

    /** Pauses used since the last Telecom change. */
    private var backoffUsed = 0

    /** Seconds to the next re-assertion while backing off. */
    private var backoffLeft = 0

    /** Consecutive normal-mode seconds in the answered call. */
    private var normalRun = 0

    /** The downlink has carried audio in the redirect's mode. */
    private var downProven = false

    private enum class Why { NONE, DOWNLINK, UPLINK }

    /** A mode change reported outside the tick. */
    fun modeChanged(mode: Int): Action = when (state) {
        State.ON, State.PAUSED -> modeStep(mode) ?: Action.NONE
        State.BACKOFF -> {
            // The call's own mode is not forwarded here. After telecomChanged() resets the budget,
            // modeStep would spend a re-assertion on it. Forwarded modes yield only null or NONE,
            // so the result is dropped.
            if (mode == redirect.audioMode || (mode >= 0 && mode != redirect.callMode)) {
                modeStep(mode)
            }
            Action.NONE
        }
        else -> Action.NONE
    }

    /** The mode was (re)set: a first apply starts the apply counters anew. */
    private fun switched(first: Boolean = false) {
        if (first) {
            applied = true
            sinceSwitch = 0
            cutArmed = false
            dead = 0
            heardSinceApply = false
            silentSinceApply = 0
            secondsSinceApply = 0
            return
        }
        // A re-assertion stops the apply-second count unless a cut is being watched. A cut after a
        // re-assertion is then never taken as a cut at the apply.
        if (!cutArmed) {
            sinceSwitch = -1
        }
    }

    /** One second at the tick pace; returns what the tick side must do. */
    fun second(s: Second): Action {
        // The flag from uplinkUnavailable() takes effect on the next tick. A guard still WAITING
        // has nothing to undo, so it returns NONE.
        if (unchecked && (state == State.WAITING || state == State.ON
                || state == State.PAUSED || state == State.BACKOFF)) {
            val applied = state != State.WAITING
            state = State.REVERTED
            why = Why.NONE
            note = "the uplink cannot be checked on this phone: " +
                redirect.wire + " ${if (applied) "undone" else "not used"}; the next layer takes the mic"
            return if (applied) Action.REVERT else Action.NONE
        }
        if (state == State.BACKOFF) {
            // The pause counts down only while the call's own mode stands and the budget is spent.
            // The redirect's mode, another mode, or a budget reset by telecomChanged() goes
            // through modeStep instead.
            if (s.audioMode == redirect.callMode && budgetUsed >= maxReasserts) {
                // backoffLeft is at least 1. A pause of 2 returns NONE on the first tick and
                // re-asserts on the second. A pause of 0 re-asserts on the first tick.
                if (--backoffLeft > 0) {
                    return Action.NONE
                }
                // Only a finished pause advances backoffUsed. modeStep indexes the next pause with
                // it and gives up once it equals the list size.
                val n = ++backoffUsed
                return reassertAfter(
                    "Telecom kept taking it back; after a pause (try $n of ${backoffSeconds.size})"
                )
            }
            return modeStep(s.audioMode) ?: Action.NONE
        }
        when (state) {
            State.WAITING -> {
                // Hold is treated like trusted only for when to apply. The downlink judgement
                // below skips only `trusted`, so a hold guard is still judged.
                val trustedCall = trusted || hold
                val go = if (!waitDownlink) true
                    else if (trustedCall) s.active || alive(s)
                    else s.active
                if (go) {
                    state = State.ON
                    switched(true)
                    note = when {
                        !waitDownlink -> "mode set"
                        trusted && s.active -> "mode set when the call was answered (proven on this phone)"
                        trusted -> "mode set once the downlink had audio (proven on this phone)"
                        hold && s.active -> "mode set when the call was answered (the setting of this phone's family, not yet confirmed here)"
                        hold -> "mode set once the downlink had audio (the setting of this phone's family, not yet confirmed here)"
                        alive(s) -> "mode set when the call was answered"
                        else -> "mode set when the call was answered " +
                            "(the downlink was silent then: it is watched for sound)"
                    }
                    return Action.APPLY
                }
                if (waitDownlink && !trustedCall && !s.active && alive(s)) {
                    note = "waiting for the call to be answered (ringback and early media are not judged)"
                }
            }
            State.ON, State.PAUSED -> {
                val mode = s.audioMode
                modeStep(mode)?.let { if (it != Action.NONE) return it }
                // modeStep may have moved to BACKOFF with NONE; the downlink and uplink are not
                // judged then.
                if (state == State.BACKOFF) return Action.NONE
                if (state == State.PAUSED) {
                    // Only consecutive answered seconds in mode 0 count. modeStep also resets the
                    // run on any other non-negative mode.
                    normalRun = if (s.active && mode == MicPath.Mode.NORMAL) normalRun + 1 else 0
                    if (normalRun >= normalSeconds
                        && budgetUsed < maxReasserts) {
                        // These re-assertions spend the same budget as the call's-own-mode
                        // re-assertions in modeStep.
                        budgetUsed += 1
                        return reassertAfter(
                            "the audio mode was normal for $normalRun s of the answered call"
                        )
                    }
                    return Action.NONE
                }
                judgeDownlink(s)?.let { return it }
                // The uplink is fed only while ON. A PAUSED second returned above, and excused or
                // unsettled seconds are skipped.
                if (check != null && s.uplink != null && !check.done && !s.excused && s.settled) {
                    if (check.window(s.uplink) == UplinkCheck.Action.UNMUTE) {
                        state = State.REVERTED
                        why = Why.UPLINK
                        note = check.note
                        return Action.REVERT
                    }
                    if (check.state == UplinkCheck.State.OK) {
                        // An uplink OK counts only once the downlink has carried audio in the mode.
                        if (!downProven && waitDownlink) {
                            pendingOk = check.note
                            note = check.note +
                                "; remembered once the downlink has carried audio in the mode"
                        } else {
                            verdict = MicPath.Verdict.OK
                            note = check.note
                        }
                    } else if (check.state == UplinkCheck.State.UNVERIFIED && check.failed) {
                        verdict = MicPath.Verdict.UNVERIFIED
                        note = check.note
                    }
                }
            }
            // Handled at the top.
            State.BACKOFF -> {}
            State.REVERTED -> when (why) {
                Why.DOWNLINK -> {
                    // After a downlink revert: sound without the mode proves the mode broke it.
                    if (verdict == null && after < deadSeconds + 1) {
                        after += 1
                        if (alive(s)) {
                            verdict = MicPath.Verdict.BREAKS_DOWNLINK
                            note = "the downlink stopped abruptly in ${redirect.wire} " +
                                "and has audio without it: not used on this phone"
                        } else if (after > deadSeconds) {
                            note = "the downlink is silent without the mode too (the far end quiet?): nothing remembered"
                            // Shares `reapplied` with rollback(), so a call gets at most one of
                            // the two re-assertions.
                            if (reapplyIfSilentWithout && !reapplied) {
                                reapplied = true
                                state = State.ON
                                why = Why.NONE
                                cutArmed = false
                                dead = 0
                                silentSinceApply = 0
                                switched()
                                note = "$note; ${redirect.wire} set again (once per call)"
                                return Action.REASSERT
                            }
                        }
                    }
                    return Action.NONE
                }
                Why.UPLINK -> {
                    // After an uplink revert the check goes on without the mode.
                    if (check != null && s.uplink != null && !check.done && !s.excused) {
                        check.window(s.uplink)
                        when (check.state) {
                            UplinkCheck.State.FIXED -> {
                                verdict = MicPath.Verdict.BREAKS_UPLINK
                                note = check.note
                            }
                            // With the microphone muted after the undo, an UNVERIFIED result is
                            // noted but not kept as a verdict.
                            UplinkCheck.State.UNVERIFIED -> if (afterMuted) {
                                note = check.note + "; not remembered: this phone's " +
                                    "microphone was muted without the mode, and that " +
                                    "mute may be what kept the uplink silent"
                            } else {
                                verdict = MicPath.Verdict.UNVERIFIED
                                note = check.note
                            }
                            else -> {}
                        }
                    }
                    return Action.NONE
                }
                Why.NONE -> return Action.NONE
            }
        }
        return Action.NONE
    }

    /**
     * Maps the mode seen at this moment to the state and the
     * consequence; `null`: nothing to report.
     */
    private fun modeStep(mode: Int): Action? {
        if (mode < 0) return null
        if (mode != MicPath.Mode.NORMAL) normalRun = 0
        if (mode == redirect.audioMode) {
            seenOn = true
            if (state == State.PAUSED || state == State.BACKOFF) {
                state = State.ON
                note = "${redirect.wire} on again"
            }
            return null
        }
        if (mode == redirect.callMode) {
            if (budgetUsed < maxReasserts) {
                budgetUsed += 1
                // This path counts both budget and re-assertions. reassertAfter() counts
                // re-assertions only, and its callers do the budget or pause accounting.
                reasserts += 1
                state = State.ON
                switched()
                note = "Telecom set the call's own mode again: ${redirect.wire} set again"
                return Action.REASSERT
            }
            // Budget used up: pause before the next try, as long as pauses are left.
            if (seenOn && backoffUsed < backoffSeconds.size) {
                if (state != State.BACKOFF) {
                    state = State.BACKOFF
                    // max(1, …) keeps a pause of 0 from leaving the countdown at 0 or below.
                    backoffLeft = max(1, backoffSeconds[backoffUsed])
                    note = "Telecom took ${redirect.wire} back " +
                        "$budgetUsed times without a change of the call's state: " +
                        "set again in $backoffLeft s (try ${backoffUsed + 1} of ${backoffSeconds.size}); " +
                        "this phone's microphone is muted meanwhile"
                }
                return Action.NONE
            }
            state = State.REVERTED
            why = Why.NONE
            // REFUSED only when the redirect's mode never showed; a given-up mode leaves the
            // verdict as it was.
            if (!seenOn) verdict = MicPath.Verdict.REFUSED
            note = if (seenOn) {
                "the call's own mode came back $budgetUsed times without a " +
                    "change of the call's state" +
                    (if (backoffSeconds.isNotEmpty()) ", also after ${backoffSeconds.size} pauses" else "") +
                    ": mode given up for this call"
            } else {
                "the phone stayed in ${MicPath.Mode.name(mode)}: ${redirect.wire} refused"
            }
            return Action.REVERT
        }
        if (state != State.PAUSED) {
            state = State.PAUSED
            note = "the audio mode is ${MicPath.Mode.name(mode)}: " +
                "${redirect.wire} paused until a call mode comes back"
        }
        return Action.NONE
    }

    /** Sets the mode again from paused/back-off. */
    private fun reassertAfter(why: String): Action {
        reasserts += 1
        state = State.ON
        switched()
        normalRun = 0
        note = "${redirect.wire} set again: $why"
        return Action.REASSERT
    }

    /** The downlink carried signal in this second. */
    private fun alive(s: Second) = s.downFrames > 0
        && s.downNonZero >= ALIVE_SAMPLES

    /**
     * Judges the downlink while the mode is on: undoes the mode when
     * the downlink stays silent since the apply, or stays silent after
     * an abrupt cut right at the apply.
     */
    private fun judgeDownlink(s: Second): Action? {
        // The value before this second's increment is judged below.
        val sinceSwitch = this.sinceSwitch
        // sinceSwitch stays at -1 while not counted.
        if (sinceSwitch >= 0) this.sinceSwitch = sinceSwitch + 1
        if (secondsSinceApply >= 0) secondsSinceApply += 1
        val live = alive(s)
        if (live && s.active) {
            aliveOn++
            if (sinceSwitch != 0) {
                downProven = true
                heardSinceApply = true
            }
        }
        pendingOk?.let {
            if (downProven) {
                verdict = MicPath.Verdict.OK
                note = it
                pendingOk = null
            }
        }
        // The counters above and a pending OK are handled before this return, so they run for
        // every ON or PAUSED second that reaches here.
        if (trusted || !waitDownlink || verdict == MicPath.Verdict.OK || !s.active) return null
        if (s.excused) {
            if (live && cutArmed) {
                cutArmed = false
                dead = 0
                note = "the downlink has audio in ${redirect.wire}: kept"
            }
            return null
        }
        // Short-circuit order matters. Only seconds that have frames count toward the bound, and
        // unsettled seconds count too. The revert waits for the first settled second once the
        // bound is reached. With the default bound of 30, that is the 30th such silent second at
        // the earliest.
        if (applied && !heardSinceApply && s.downFrames > 0 && (sinceSwitch != 0 || !live)
            && ++silentSinceApply >= silentBoundSeconds && s.settled) {
            state = State.REVERTED
            why = Why.DOWNLINK
            after = 0
            note = "the downlink has had no sound for $silentBoundSeconds s " +
                "of the answered call since ${redirect.wire} was set: " +
                "mode undone (remembered against it only if sound comes without it)"
            return Action.REVERT
        }
        if (sinceSwitch == 0 && s.cuts > 0) {
            // Under hold a cut at the apply is not watched; only the silence bound can undo the
            // mode.
            if (hold) {
                note = "the downlink stopped abruptly right after ${redirect.wire} " +
                    "was set: kept (the setting of this phone's family; undone only if no sound comes for " +
                    "$silentBoundSeconds s of the answered call)"
                return null
            }
            cutArmed = true
            dead = 0
            note = "the downlink stopped abruptly right after " +
                "${redirect.wire} was set: watching it"
            return null
        }
        if (!cutArmed) return null
        if (live) {
            cutArmed = false
            dead = 0
            note = "the downlink has audio in ${redirect.wire}: kept"
            return null
        }
        // Unsettled seconds still count toward deadSeconds. With 3, the revert comes on the third
        // silent second after the cut, or on the first settled second after that.
        if (++dead >= deadSeconds && s.settled) {
            state = State.REVERTED
            why = Why.DOWNLINK
            after = 0
            note = "the downlink stopped abruptly when ${redirect.wire} was " +
                "set and stayed silent for $deadSeconds s: mode undone"
            return Action.REVERT
        }
        return null
    }

    /** The uplink check cannot run on this phone. */
    fun uplinkUnavailable(reason: String) {
        if (check != null) {
            check.fail(reason)
            // The check is failed in any state. The guard is marked unchecked only while it still
            // holds the call and has no verdict.
            if (state != State.REVERTED && verdict == null) {
                // Set before the verdict: the verdict setter reads this flag, so the UNVERIFIED
                // verdict gets the mechanical evidence class.
                unchecked = true
                verdict = MicPath.Verdict.UNVERIFIED
                note = reason
            }
        }
    }

    /**
     * The mode may be set again once: only after a downlink or uplink
     * revert that did not prove the mode broken.
     */
    val mayRollback: Boolean
        get() = state == State.REVERTED && !reapplied
            && (why == Why.DOWNLINK || why == Why.UPLINK)
            && verdict != MicPath.Verdict.BREAKS_DOWNLINK
            && verdict != MicPath.Verdict.BREAKS_UPLINK

    fun rollback(reason: String): Action {
        if (!mayRollback) return Action.NONE
        reapplied = true
        rolledBack = true
        state = State.ON
        why = Why.NONE
        cutArmed = false
        dead = 0
        silentSinceApply = 0
        after = 0
        heardSinceApply = false
        // An OK verdict survives the rollback; any other verdict is cleared.
        if (verdict != MicPath.Verdict.OK) verdict = null
        // The check is abandoned rather than restarted, so it is not judged again in this call.
        if (check != null && !check.done) {
            check.abandon("the mode was set again (rolled back): not checked " +
                "again in this call")
        }
        switched()
        note = "${redirect.wire} set again: $reason"
        return Action.REASSERT
    }

    companion object {
        const val SILENT_BOUND_SECONDS = 30
        const val HOLD_SILENT_BOUND_SECONDS = 60
        /** Nonzero frames from which a second of the downlink counts as alive. */
        const val ALIVE_SAMPLES = 50
        const val NORMAL_SECONDS = 3
        /**
         * All five pauses add up to 60 s on top of the re-assertions.
         */
        val BACKOFF_SECONDS = listOf(2, 4, 8, 16, 30)

        const val EVIDENCE_HEURISTIC = "heuristic"
        const val EVIDENCE_MECHANICAL = "mechanical"
        const val EVIDENCE_CHECK = "check"
        const val EVIDENCE_CONTROL = "control"
    }

    /** Evidence class of a verdict. */
    private fun evidenceOf(v: MicPath.Verdict?): String? = when (v) {
        null -> null
        MicPath.Verdict.OK -> EVIDENCE_CHECK
        MicPath.Verdict.BREAKS_DOWNLINK, MicPath.Verdict.BREAKS_UPLINK -> EVIDENCE_CONTROL
        MicPath.Verdict.REFUSED, MicPath.Verdict.NO_EFFECT -> EVIDENCE_MECHANICAL
        // UNVERIFIED is mechanical when the check could not run or failed.
        MicPath.Verdict.UNVERIFIED -> if (unchecked) EVIDENCE_MECHANICAL
        else if (check?.failed == true) EVIDENCE_MECHANICAL
        else EVIDENCE_HEURISTIC
    }
}
