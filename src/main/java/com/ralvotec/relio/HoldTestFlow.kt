package com.ralvotec.relio

import android.os.Build

import app.tether.R
import com.ralvotec.relio.callsound.CallSoundTestGate
import com.ralvotec.relio.callsound.FieldTest

/**
 * The press-and-hold test, reduced to the rules a device can test - same split as
 * [DiagnosticFlow]. The activity draws a live circle the person holds; the decisions around it
 * stay here.
 */
object HoldTestFlow {

    /**
     * The circle's size, in dip: bounds for a normal screen, and tighter ones for a compact
     * (short landscape) screen.
     */
    const val MIN_D = 168f
    /**
     * Worked example: a 400x800 portrait screen gives min(248, 336) = 248, held to 240. In
     * compact, height 360 gives 244.8, held to 220, and height 200 gives 136, raised to 140.
     */
    const val MAX_D = 240f
    const val COMPACT_MIN_D = 140f
    const val COMPACT_MAX_D = 220f
    /**
     * Compact needs both landscape and a height under this. A tall landscape tablet keeps the
     * normal bounds.
     */
    const val COMPACT_HEIGHT = 480f

    /** How far outside her circle a press still counts as hers, in dips. Fat fingers, and glass. */
    const val HIT_MARGIN = 12f

    /** The manifest's `configChanges` mask for this screen. */
    const val HANDLED_CHANGES =
        "orientation|screenSize|screenLayout|smallestScreenSize|keyboard|keyboardHidden|navigation|uiMode|fontScale|density"

    /** What a started run reports back; [run] names the run it belongs to. */
    interface Started {
        /**
         * Compared exactly in ofThisRun. A null or empty expected run never matches, so a report
         * with no run id is always dropped.
         */
        val run: String
    }

    /** [started] only when it came from this Android side and belongs to [run]. */
    fun <T : Started> ofThisRun(started: T?, from: String?, run: String?): T? =
        if (started != null && from == "android" && !run.isNullOrEmpty() && started.run == run) started else null

    /** The circle's diameter in dip for a screen of the given size. */
    fun diameter(widthDp: Float, heightDp: Float, compact: Boolean = compact(widthDp, heightDp)): Float =
        if (compact) (heightDp * 0.68f).coerceIn(COMPACT_MIN_D, COMPACT_MAX_D)
        else minOf(widthDp * 0.62f, heightDp * 0.42f).coerceIn(MIN_D, MAX_D)

    /**
     * What sits with her right now.
     *
     * * [DISABLED] is the shared room, dimmed.
     * * [HIDDEN] is drawn when no circle is asked of her.
     */
    enum class Circle { DISABLED, IDLE, PRESSED, SPEAK, HIDDEN }

    /** The sentence beneath it. */
    enum class Live { WAIT, IDLE, HOLDING, OTHER, NONE }

    /** The circle and the sentence under it, together. */
    data class Look(val circle: Circle, val live: Live)

    /** The look for the current phase, whose turn it is and whether she is holding. */
    fun look(phase: String?, mine: Boolean, holding: Boolean, digitsAsk: Boolean): Look = when {
        /**
         * Order matters here. "down" wins for both sides, so the speak circle shows whoever's turn
         * it is.
         */
        phase == "down" -> Look(Circle.SPEAK, Live.NONE)
        /**
         * The digits cases come before the !mine check. On the other side's turn in digits, the
         * circle falls through to DISABLED/OTHER instead of hiding.
         */
        phase == "digits" && mine -> Look(Circle.HIDDEN, Live.NONE)
        digitsAsk && mine -> Look(Circle.HIDDEN, Live.NONE)
        /**
         * Checked before dial/ringing, so the other side sees OTHER even while the call rings.
         * Holding is ignored on the other side's turn.
         */
        !mine -> Look(Circle.DISABLED, Live.OTHER)
        /**
         * Only reached on her own turn. While ringing, a hold is not shown as PRESSED.
         */
        phase == "dial" || phase == "ringing" -> Look(Circle.DISABLED, Live.WAIT)
        holding -> Look(Circle.PRESSED, Live.HOLDING)
        else -> Look(Circle.IDLE, Live.IDLE)
    }

    /** TalkBack's view of it: a control exactly where the circle can be pressed. */
    fun control(c: Circle): Boolean = c == Circle.IDLE || c == Circle.PRESSED

    /** The line a live circle shows under itself. */
    fun liveText(l: Live): Int? = when (l) {
        // Every id returned here must also be in LIVE_TEXTS. Add both together.
        Live.WAIT -> R.string.ht_live_wait
        Live.IDLE -> R.string.ht_live_idle
        Live.HOLDING -> R.string.ht_live_holding
        Live.OTHER -> R.string.ht_hold_iphone
        Live.NONE -> null
    }

    /** Every string [liveText] can return. */
    val LIVE_TEXTS: List<Int> = listOf(
        R.string.ht_live_wait,
        R.string.ht_live_idle,
        R.string.ht_live_holding,
        R.string.ht_hold_iphone,
    )

    /** What the phase asks, on the glass. */
    fun instruction(phase: String?, mine: Boolean): Int = when (phase) {
        "dial", "ringing" -> R.string.ht_ph_ringing
        "prepare" -> R.string.ht_ph_prepare
        "listen" -> if (mine) R.string.ht_ph_listen else R.string.ht_ph_listen_iphone
        "again" -> R.string.ht_ph_again
        "down" -> R.string.ht_ph_down
        "digits-prepare" -> R.string.ht_ph_digits_prepare
        "digits" -> if (mine) R.string.ht_ph_digits else R.string.ht_ph_digits_iphone
        else -> R.string.ht_ph_prepare
    }

    /** Every string [instruction] can return. */
    val INSTRUCTIONS: List<Int> = listOf(
        R.string.ht_ph_ringing,
        R.string.ht_ph_prepare,
        R.string.ht_ph_listen,
        R.string.ht_ph_listen_iphone,
        R.string.ht_ph_again,
        R.string.ht_ph_down,
        R.string.ht_ph_digits_prepare,
        R.string.ht_ph_digits,
        R.string.ht_ph_digits_iphone,
    )

    /**
     * Where the steps stand, for the rail - exactly one is current while the test runs. Empty
     * when there is no step or no steps.
     */
    enum class Dot { DONE, CURRENT, NEXT }

    /**
     * Example: step 2 of 4 gives DONE, CURRENT, NEXT, NEXT. A step past [of], such as 5 of 4,
     * gives all DONE and no CURRENT.
     */
    fun dots(step: Int, of: Int): List<Dot> = if (of <= 0 || step <= 0) emptyList() else
        (1..of).map { n -> if (n < step) Dot.DONE else if (n == step) Dot.CURRENT else Dot.NEXT }

    /** A method's plain name. Null when this build does not know the id. */
    fun methodName(id: String?): Int? = when (id) {
        "voice_tx" -> R.string.ht_m_voice_tx
        "direct" -> R.string.ht_m_direct
        "callfwd" -> R.string.ht_m_callfwd
        "policy_mix" -> R.string.ht_m_policy_mix
        "callfwd_down" -> R.string.ht_m_callfwd_down
        "callfwd_mic" -> R.string.ht_m_callfwd_mic
        "samsung_tx" -> R.string.ht_m_samsung_tx
        "telephony_tx" -> R.string.ht_m_telephony_tx
        "qcom_incall" -> R.string.ht_m_qcom_incall
        "mtk_bgs" -> R.string.ht_m_mtk_bgs
        "unisoc_mix" -> R.string.ht_m_unisoc_mix
        "redirect_track" -> R.string.ht_m_redirect_track
        "intercept" -> R.string.ht_m_intercept
        else -> null
    }

    /**
     * What her copy says a method is called: the common name, or else the raw id wrapped in
     * first-strong isolates so it reads right inside right-to-left text.
     */
    fun methodText(id: String, text: (Int) -> String): String =
        methodName(id)?.let(text) ?: "\u2068$id\u2069"

    /** Can [text] be spoken into a keypad - at least three of its characters are digits. */
    fun dialable(text: String?): Boolean = (text ?: "").count { it.isDigit() } >= 3

    /** The sentence for a refusal reason. */
    fun refusal(why: String?): Int = when (why) {
        "emergency-number" -> R.string.ht_refused_emergency
        "bad-number" -> R.string.ft_refused_bad_number
        "no-sim" -> R.string.ht_refused_no_sim
        "changed" -> R.string.ht_refused_changed
        "no-method" -> R.string.rd_no_method
        // The first matching branch wins. A wire value equal to an earlier literal would take that
        // earlier sentence.
        FieldTest.Refusal.OWN_NUMBER.wire -> R.string.ft_refused_own_number
        CallSoundTestGate.Refusal.ANDROID.wire -> R.string.ht_refused_android
        CallSoundTestGate.Refusal.HELPER.wire -> R.string.cs_test_refused_helper
        // Both share one sentence, but restartFixes answers only CALL_CONTROL.
        CallSoundTestGate.Refusal.CALL_CONTROL.wire,
        CallSoundTestGate.Refusal.ROLE.wire -> R.string.ts_refused_control
        "sim-gone" -> R.string.ts_refused_gone
        "wrong-sim" -> R.string.ts_refused_wrong
        CallSoundTestGate.Refusal.CALL.wire -> R.string.cs_test_refused_call
        CallSoundTestGate.Refusal.ROAMING.wire -> R.string.cs_test_refused_roaming
        CallSoundTestGate.Refusal.BATTERY.wire -> R.string.cs_test_refused_battery
        CallSoundTestGate.Refusal.UPDATE.wire -> R.string.cs_test_refused_update
        CallSoundTestGate.Refusal.EMERGENCY.wire -> R.string.cs_test_refused_emergency
        CallSoundTestGate.Refusal.NO_SERVICE.wire -> R.string.cs_test_refused_no_service
        CallSoundTestGate.Refusal.RUNNING.wire -> R.string.cs_test_refused_running
        else -> R.string.ht_refused_other
    }

    /** Whether the reason is one the setup guide can fix: the helper is not set up. */
    fun setUpFixes(why: String?): Boolean = why == CallSoundTestGate.Refusal.HELPER.wire

    /** Whether restarting could get her past; it answers CALL_CONTROL. */
    fun restartFixes(why: String?): Boolean = why == CallSoundTestGate.Refusal.CALL_CONTROL.wire

    /**
     * Whether the home screen should offer the setup guide. The guide exists only where call
     * control does, so below Android 11 the link is never shown.
     */
    fun setupLinkShown(screen: DiagnosticFlow.SetupScreen, firstRunDone: Boolean, languageOnly: Boolean, callSoundOnly: Boolean, sdk: Int): Boolean = sdk >= Build.VERSION_CODES.R && DiagnosticFlow.entryShown(screen, firstRunDone, languageOnly, callSoundOnly)

    /** What came of queueing the report: written down here, sent when the links return. */
    enum class Queued { PENDING, QUEUED, CAPPED, FAILED, SENT }

    /** Whether queueing the report got anywhere, from what it returned. */
    fun queued(prepared: Boolean, capped: Boolean, added: DiagQueue.Added?): Queued = when {
        // Checked before capped, so a report that never got prepared reads FAILED even when the
        // cap is also hit.
        !prepared -> Queued.FAILED
        capped -> Queued.CAPPED
        // A null result counts as a failure. Any other Added value counts as queued. This function
        // never returns PENDING or SENT.
        added == null || added == DiagQueue.Added.TOO_LARGE || added == DiagQueue.Added.NOT_ACCEPTED -> Queued.FAILED
        else -> Queued.QUEUED
    }

    /** Where her report goes now. */
    enum class Sent { SENT, WAITING, OFF, CAPPED, FAILED }

    /**
     * Where her report goes. [s] is null exactly when there is nothing to send; then it is either
     * off by choice or failed.
     */
    fun sent(s: String?, sharingOff: Boolean, local: Queued?, inQueue: DiagQueue.Delivery?): Sent = when {
        // With nothing to send, [local] and [inQueue] are not looked at.
        s == null -> if (sharingOff) Sent.OFF else Sent.FAILED
        local == Queued.CAPPED -> Sent.CAPPED
        local == Queued.FAILED -> Sent.FAILED
        local == Queued.SENT -> Sent.SENT
        // A queued report becomes SENT or FAILED only once the queue reports SENT or GONE.
        // Anything else, including a null [local] or PENDING, stays WAITING.
        local == Queued.QUEUED && inQueue == DiagQueue.Delivery.SENT -> Sent.SENT
        local == Queued.QUEUED && inQueue == DiagQueue.Delivery.GONE -> Sent.FAILED
        else -> Sent.WAITING
    }

    /** The sentence [Sent] names. */
    fun sentText(s: Sent): Int = when (s) {
        // Exhaustive over Sent, so a new value will not compile until it gets a sentence here.
        Sent.SENT -> R.string.ht_sent
        Sent.WAITING -> R.string.ht_waiting
        Sent.OFF -> R.string.ht_not_sent_off
        Sent.CAPPED -> R.string.ht_not_sent_cap
        Sent.FAILED -> R.string.ht_not_sent_failed
    }

    /** Whether the outcome will not change any more. */
    fun sentSettled(s: Sent): Boolean = s != Sent.WAITING

    /** A short landscape screen. */
    fun compact(widthDp: Float, heightDp: Float): Boolean = widthDp > heightDp && heightDp < COMPACT_HEIGHT

    /** Whether a press at ([dx], [dy]) from the centre lands within the circle plus [margin]. */
    fun hit(dx: Float, dy: Float, radius: Float, margin: Float): Boolean {
        // Squares are compared, so no square root is needed. Example: radius 100 and margin 12
        // give a reach of 112 (12544). A press at (80, 80) is 12800, a miss. A press at (79, 79)
        // is 12482, a hit.
        val reach = radius + margin
        return dx * dx + dy * dy <= reach * reach
    }

    /** Whether the test is worth offering. */
    fun offerTest(sdk: Int, callSoundReady: Boolean, dismissed: Boolean, holdRunRecorded: Boolean): Boolean =
        sdk >= Build.VERSION_CODES.R && callSoundReady && !dismissed && !holdRunRecorded

    /** Whether a configuration change touches font scale, UI mode or density. */
    fun restyles(diff: Int): Boolean =
        diff and 0x40001200 != 0

    /** Whether the Start button may be pressed: nothing left to set up, and nothing in flight. */
    fun startEnabled(next: DiagnosticFlow.Step?, busy: Boolean, running: Boolean): Boolean =
        next == null && !busy && !running
}
