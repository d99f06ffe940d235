package com.ralvotec.relio.callsound

/**
 * The policy of a field test, as pure functions over a snapshot of the
 * device state.
 */
object CallSoundTestGate {
    enum class Refusal(val wire: String) {
        CONSENT("consent"), ANDROID("android"), HELPER("helper"), CALL("call"),
        UPDATE("update"), EMERGENCY("emergency"), NO_SERVICE("no-service"),
        ROAMING("roaming"), BATTERY("battery"), NO_LINE("no-line"),
        RUNNING("running"), LIMIT("limit"), ROLE("role"), CALL_CONTROL("call-control")
    }

    /** How the test may control a call. */
    enum class Control { ROLE, HELPER, NONE }

    /** Why a test stopped mid-run. */
    enum class Abort(val wire: String) {
        RING("ring"), OTHER_CALL("other-call"), IPHONE_DIAL("iphone-dial"),
        USSD("ussd"), OWNER("owner"), CALL_CAP("call-cap"), RUN_CAP("run-cap"),
        HELPER_GONE("helper-gone"), NO_ANSWER("no-answer"), DIAL_REFUSED("dial-refused"),
        DOWN_SILENT("down-silent"), GATE("gate"),
        SIM_GONE("sim-gone"), WRONG_SIM("wrong-sim")
    }

    /**
     * Control defaults to ROLE, so a snapshot that omits it is never refused with CALL_CONTROL.
     */
    data class Now(
        val consent: Boolean,
        val sdk: Int,
        val helperRunning: Boolean,
        val helperBlocked: Boolean,
        val callsLive: Int,
        val telephonyBusy: Boolean,
        val linkBusy: Boolean,
        val ussd: Boolean,
        val updating: Boolean,
        val emergencyCallback: Boolean,
        val inService: Boolean,
        val roaming: Boolean,
        val battery: Int,
        val charging: Boolean,
        val line: ServiceLines.Line?,
        val running: Boolean,
        val control: Control = Control.ROLE,
    )

    /** Runs [check] again with consent taken as given and our own run not
     *  counted as one already running. */
    fun recheck(n: Now): Refusal? = check(n.copy(consent = true, running = false))

    /** Whether a call-state event for [cid] must abort the run: our own call
     *  and ended calls do not; an incoming ring is RING, anything else
     *  OTHER_CALL. */
    fun abortFor(own: String?, cid: String, state: String, dir: String): Abort? =
        // our call does not trip the abort; any OTHER live call does.
        if (cid == own || state == "ended") null
        // An incoming ring is reported as such.
        else if (state == "ringing" && dir == "in") Abort.RING else Abort.OTHER_CALL

    /**
     * The first matching branch wins, so the order sets which refusal is reported. Consent is
     * checked last, so recheck still catches every other refusal.
     */
    fun check(n: Now): Refusal? = when {
        n.sdk < MIN_SDK -> Refusal.ANDROID
        n.running -> Refusal.RUNNING
        !n.helperRunning || n.helperBlocked -> Refusal.HELPER
        n.control == Control.NONE -> Refusal.CALL_CONTROL
        // Any one live call, a busy telephony or link state, or an open USSD session refuses with
        // CALL.
        n.callsLive > 0 || n.telephonyBusy || n.linkBusy || n.ussd -> Refusal.CALL
        n.emergencyCallback -> Refusal.EMERGENCY
        n.updating -> Refusal.UPDATE
        n.inService.not() -> Refusal.NO_SERVICE
        n.roaming -> Refusal.ROAMING
        // A negative level never refuses. Without charging, 14 refuses and 15 passes; while
        // charging, even 0 passes.
        n.battery in 0 until MIN_BATTERY && n.charging.not() -> Refusal.BATTERY
        n.line == null -> Refusal.NO_LINE
        n.consent.not() -> Refusal.CONSENT
        else -> null
    }

    /** The order to test the routes in: the first one always, then only those
     *  still untried, without duplicates and at most [max] in all. */
    fun routes(order: List<String>, untried: Set<String>, max: Int = MAX_ROUTES): List<String> =
        if (order.isEmpty()) emptyList()
        else (listOf(order.first()) + order.drop(1).filter { it in untried })
            .distinct().take(max)

    // ── limits ──────────────────────────────────────────────────────────
    const val MAX_ROUTES = 3
    /**
     * Whole milliseconds: for example, RUN_CAP_MS is 4 minutes and CALL_CAP_MS is 1.5 minutes.
     */
    const val MAX_CALLS_PER_RUN = 2
    const val MIN_BATTERY = 15
    const val MIN_SDK = 31

    const val ANSWER_MS = 25_000L
    const val CONTROL_MS = 15_000L
    const val RETRY_AFTER_MS = 20_000L
    const val CALL_CAP_MS = 90_000L
    const val ROUTE_MS = 45_000L
    const val RUN_CAP_MS = 240_000L
}
