package com.ralvotec.relio.tunnel

// StartRule — the tether bring-up's time budgets and verdicts, decided apart from the radio.
object StartRule {
    const val RELEASE_MS = 5_000L
    const val STOP_PREFER_MS = 5_000L
    /**
     * These two 5 s budgets plus 10 s make STOP_RESERVE_MS 20 000 ms.
     */
    const val STOP_CONFIRM_MS = 5_000L
    // What the follow-up stops after a start may cost.
    const val STOP_RESERVE_MS = STOP_CONFIRM_MS + STOP_PREFER_MS + 10_000L
    // The least budget worth opening a start attempt with.
    const val MIN_ATTEMPT_MS = 8_000L
    const val DATAPATH_JOIN_MS = 2_000L
    // The start budget when the caller pins none.
    const val DEFAULT_MS = 40_000L
    const val STACK_STOP_MS = 3_000L

    // Whole milliseconds left until the deadline, capped at capMs and never below zero.
    fun left(deadlineNs: Long, nowNs: Long, capMs: Long): Long =
        maxOf(0L, minOf(capMs, (deadlineNs - nowNs) / 1_000_000L))

    // The start's share of the remaining budget: the default, less what the stops after
    // it may need.
    fun startMs(budgetMs: Long?): Long {
        // With no pinned budget nothing is reserved for the stops; the full default applies.
        if (budgetMs == null) return DEFAULT_MS
        // Example: a 50 000 ms budget leaves 30 000 ms after the 20 000 ms reserve; 70 000 ms is
        // capped at 40 000; below 20 000 the result is zero or negative.
        return minOf(DEFAULT_MS, budgetMs - STOP_RESERVE_MS)
    }

    // After a failed start check: null means try again; otherwise the reason to give up —
    // "tethered" when the session was kept, "upstream" when attempts or time ran out.
    fun afterFailedCheck(kept: Boolean, attempt: Int, attempts: Int, leftMs: Long, minAttemptMs: Long): String? =
        if (kept) "tethered"
        else if (attempt < attempts && leftMs >= minAttemptMs) null
        else "upstream"

    /**
     * A stop settles only when no tethered clients are listed and no upstream remains; either one
     * alone keeps it unsettled.
     */
    fun settled(listed: Boolean, upstreamNone: Boolean): Boolean = !listed && upstreamNone

    // Why a stop stayed unsettled: other tethered clients, else the upstream.
    fun unsettledWhy(othersListed: Boolean): String =
        if (othersListed) "tethered" else "upstream"

    // A failed or blocked report is kept when the holder holds nothing.
    fun keepsReport(state: String, holdsNothing: Boolean): Boolean =
        holdsNothing && (state == "failed" || state == "blocked")

    // A stop is quiet when its report is kept, or when it reports "off" with nothing held
    // and the off was confirmed in the current start generation.
    fun stopIsQuiet(state: String, holdsNothing: Boolean, confirmedOffAt: Long, starts: Long): Boolean =
        keepsReport(state, holdsNothing) ||
            (holdsNothing && state == "off" && !quietStopStopsTethering(confirmedOffAt, starts))

    // The start generation the off was confirmed at after a stop, or -1 when it was not.
    fun confirmedOffAfterStop(before: Long, starts: Long, stopped: Boolean, down: Boolean): Long =
        if (stopped) { if (down) starts else -1L } else if (down) before else -1L

    // A quiet stop still stops tethering when the off was never confirmed or was
    // confirmed in an older start generation.
    fun quietStopStopsTethering(confirmedOffAt: Long, starts: Long): Boolean =
        confirmedOffAt < 0L || confirmedOffAt != starts

    // With less than an attempt's floor left there is nothing to open.
    fun tooLittle(leftMs: Long): Boolean = leftMs < MIN_ATTEMPT_MS
}
