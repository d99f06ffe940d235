package app.tether.telecom

import app.tether.core.CallInfo

/**
 * Pure call-screen model: which call is on screen, what it may do, and which
 * answer options are offered. No Android imports so it can be unit-tested off-device.
 */
object CallScreen {
    /** GSM MMI code: at least two characters, starts with `*` or `#` and ends with `#`. */
    fun isMmi(num: String): Boolean =
        num.length >= 2 && (num[0] == '*' || num[0] == '#') && num.endsWith("#")

    /**
     * The secret-code string for `*#*#<code>#*#*`, or null when [typed]
     * isn't that shape.
     */
    fun secretCode(typed: String): String? {
        // Anchored at both ends, so any extra characters reject the match, and the code must be
        // non-empty alphanumeric. Example: "*#*#123#*#*" gives "123".
        val m = Regex("^\\*#\\*#([0-9A-Za-z]+)#\\*#\\*$").find(typed) ?: return null
        return m.groupValues[1]
    }

    /** Screen priority (lower leads): ringing > active > dialing/connecting > holding. */
    private fun rank(s: String): Int = when (s) {
        "active" -> 1
        "dialing", "connecting" -> 2
        "holding" -> 3
        "ringing" -> 0
        else -> 9 // ended will be filtered out
    }

    /** Calls worth showing on the call screen (drop ended + outgoing MMI). */
    fun live(calls: List<CallInfo>): List<CallInfo> =
        calls.filter { it.state != "ended" && !(it.dir == "out" && isMmi(it.num)) }

    /** The call the foreground screen is about (highest-rank, deterministic). Null when nothing is live. */
    fun main(calls: List<CallInfo>): CallInfo? =
        live(calls).minWithOrNull(compareBy({ rank(it.state) }, { it.cid }))

    /** The second call: the next-ranked live call, excluding [main]. */
    fun other(calls: List<CallInfo>, main: CallInfo?): CallInfo? =
        live(calls).filter { it.cid != main?.cid }.minWithOrNull(compareBy({ rank(it.state) }, { it.cid }))

    enum class Answer { ANSWER, HOLD_AND_ANSWER, END_AND_ANSWER }

    /**
     * Answer options for an incoming call. With an active second call:
     * hold-and-answer (if it can be held) and end-and-answer; otherwise a
     * plain answer. Empty when [main] isn't ringing.
     */
    fun answers(main: CallInfo, other: CallInfo?): List<Answer> {
        if (main.state != "ringing") return emptyList()
        return when {
            // Only an active second call changes the options. A held or dialing second call still
            // gets a plain answer.
            other != null && other.state == "active" ->
                if (other.hold) listOf(Answer.HOLD_AND_ANSWER, Answer.END_AND_ANSWER)
                else listOf(Answer.END_AND_ANSWER)
            else -> listOf(Answer.ANSWER)
        }
    }

    /** Swap: active main while a second (held) call exists. */
    fun canSwap(main: CallInfo, other: CallInfo?): Boolean =
        main.state == "active" && other?.state == "holding"

    /** Hold toggle: a holdable active call or a held call, unless a swap is offered instead. */
    fun canHold(main: CallInfo, other: CallInfo?): Boolean =
        !canSwap(main, other) && (main.state == "active" && main.hold || main.state == "holding")

    /** Proximity blanks the screen during an ongoing call routed to the earpiece. */
    fun proximity(onPhone: Boolean, state: String?, route: Int?): Boolean =
        onPhone && state in setOf("active", "dialing", "connecting", "holding") &&
            route == android.telecom.CallAudioState.ROUTE_EARPIECE

    // ── Audio-route bits (match android.telecom.CallAudioState; passed as Ints so this stays pure) ──
    const val PHONE = 5   // ROUTE_EARPIECE | ROUTE_WIRED_HEADSET

    /** Routes the device supports (phone, speaker = 8, bluetooth = 2), in a stable display/cycle order. */
    fun routes(mask: Int): List<Int> = listOf(PHONE, 8, 2).filter { (it and mask) != 0 }

    /**
     * The route to request next when cycling: the one after the route matching
     * [current], or the first one when none matches.
     */
    fun nextRoute(current: Int, mask: Int): Int {
        val list = routes(mask)
        // With no supported route, fall back to PHONE rather than index an empty list.
        if (list.isEmpty()) return PHONE
        // No match gives -1, which wraps to index 0. Example: mask 15 gives [5, 8, 2]; current 8
        // gives 2, current 2 wraps to 5, and current 4 matches PHONE and gives 8.
        val idx = list.indexOfFirst { (it and current) != 0 }
        return list[(idx + 1) % list.size]
    }

    /** True when there are >2 routes to choose from (so a sheet is needed, not a two-state toggle). */
    fun cycles(mask: Int): Boolean = routes(mask).size > 2
}
