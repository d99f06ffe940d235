package com.ralvotec.relio

// The keeper's decisions, as pure functions of what it was told.
// `steps` orders the attempts for what is true right now, `next` says when
// to look again, `grantEvery` / `refusedWait` space out repeated attempts,
// and `debuggingOff` / `tryAgainShown` decide what the screen offers.
// No Android type is used here.

object KeeperRules {

    const val AWAY_MS = 1_500L
    const val BACK_MS = 60_000L
    const val FRONT_MS = 5_000L
    const val GRANT_LIMIT_MS = 45_000L
    const val GRANT_MAX_MS = 1_800_000L
    const val GRANT_MS = 10_000L
    const val REFUSED_MAX_MS = 1_800_000L
    const val REFUSED_MS = 60_000L
    const val WIFI = "Wi-Fi "
    const val YOUNG_MS = 20_000L

    // What the keeper knows at the moment it decides.
    data class Facts(
        val supported: Boolean,
        val paired: Boolean,
        val inCall: Boolean,
        val pairing: Boolean,
        val current: Boolean,
        val older: Boolean,
        val usable: Boolean,
        val starting: Boolean,
        val reachable: Boolean,
        val held: Boolean,
        val refused: Boolean,
        val grantsLeft: Boolean,
        val paused: Boolean = false,
    )

    // Steps in the order `steps` returns them.
    enum class Step { FIND, GRANT, START }

    // Nothing is attempted unless supported and paired, and never during a
    // call or an open pairing.
    fun steps(f: Facts, grantDue: Boolean): List<Step> = buildList {
        // Any gate failing yields an empty list, so not even FIND is attempted.
        if (!f.supported || !f.paired || f.inCall || f.pairing) return@buildList
        if (!f.current) add(Step.FIND)
        // GRANT needs a due attempt, a reachable helper and grants left, with nothing starting,
        // held or refused.
        if (f.grantsLeft && grantDue && f.reachable && !f.starting && !f.held && !f.refused) add(Step.GRANT)
        // An older helper is restarted even when usable, refused or paused; nothing is added while
        // one is already starting.
        if (!f.starting && (f.older || (!f.usable && f.reachable && !f.refused && !f.paused))) add(Step.START)
    }

    // Delay until the next pass: the slow beat by default, the quick one
    // while in front and the helper is not usable, and earlier still when a
    // grant is due sooner.
    fun next(front: Boolean, f: Facts, grantIn: Long): Long {
        var wake = BACK_MS
        // Unsupported or unpaired always gets the slow beat, even when a grant is due.
        if (!f.supported || !f.paired) return wake
        if (front && !f.usable) wake = FRONT_MS
        // A grantIn of zero or less is ignored rather than waking at once.
        if (f.grantsLeft && grantIn > 0) wake = minOf(wake, grantIn)
        return wake
    }

    // Between grant attempts: doubling up to a cap.
    fun grantEvery(tries: Int) = doubling(GRANT_MS, GRANT_MAX_MS, tries)

    // Between attempts after the grant was refused: doubling up to a cap.
    fun refusedWait(times: Int) = doubling(REFUSED_MS, REFUSED_MAX_MS, times)

    /**
     * An n of 1 or less gives `first`, and the shift is clamped to 20 so it cannot overflow.
     * Example: grantEvery(3) = 10_000 shl 2 = 40_000, and grantEvery(9) = 2_560_000, which the cap
     * cuts to 1_800_000.
     */
    private fun doubling(first: Long, max: Long, n: Int) = minOf(max, first shl (n - 1).coerceIn(0, 20))

    // Wireless debugging is off while Wi-Fi is on, and secure settings can't
    // (or can't yet) switch it back on.
    fun debuggingOff(
        planWhy: String?,
        wifi: Boolean,
        adbWifi: Boolean,
        secure: Boolean,
        young: Boolean,
    ) = planWhy == "wireless-debugging-off" && wifi && !adbWifi && (!secure || !young)

    // Whether a "try again" button is offered while the keeper is starting.
    fun tryAgainShown(
        permissions: Boolean,
        paired: Boolean,
        state: String,
        code: String?,
        young: Boolean,
        inCall: Boolean,
        secure: Boolean,
    ) = permissions && paired && !inCall && state == "starting" && when (code) {
        "call-sound-stopped", "call-sound-key", "call-sound-network" -> true
        "call-sound-debugging" -> secure
        "call-sound-restart" -> false
        else -> !young
    }

    // Whether a progress spinner is shown: while pairing, or while starting
    // without a known problem.
    fun spins(state: String, code: String?) =
        state == "pairing" || state == "starting" && code == null

    // Makes a status line safe to show: addresses and long digit runs
    // collapse to "#", non-printable characters and extra whitespace go,
    // and the result is at most 280 characters.
    fun clean(s: String): String = s
        .replace(Regex("[0-9a-fA-F:.%]*\\d+[.:][0-9a-fA-F.:%a-z]*\\d*"), "#") // v4, v6, zoned
        .replace(Regex("\\d{4,}"), "#") // pairing codes, ports, long digit runs
        .replace(Regex("[^\\x20-\\x7e]+"), " ") // no escape codes, no controls
        .replace(Regex("\\s+"), " ")
        .trim()
        .take(280)

    // One status line describing the current state and its conditions.
    fun line(
        state: String,
        code: String?,
        f: Facts,
        wifi: Boolean, dev: Boolean, adbWifi: Boolean, usb: Boolean,
        secure: Boolean,
        way: String?,
        failure: String?,
    ): String {
        // Every part, `way` and `failure` included, passes through clean, so its limits apply to
        // the whole line.
        return clean(
            "$STATE$state${code?.let { " ($it)" } ?: ""}" +
                (if (f.usable) ", helper on"
                else ", helper off, wifi ${on(wifi)}, developer options ${on(dev)}, " +
                    "wireless debugging ${on(adbWifi)}, usb debugging ${on(usb)}, adb ${way ?: "out of reach"}") +
                ", secure settings ${on(secure)}" +
                (if (f.grantsLeft) ", grants left" else "") +
                (if (failure != null && !f.usable) ", last: $failure" else ""),
        )
    }

    private fun on(b: Boolean) = if (b) "on" else "off"

    // False only when the pause was less than AWAY_MS ago.
    fun cameBack(pausedAt: Long, now: Long) = pausedAt == 0L || now - pausedAt !in 0 until AWAY_MS

    const val SETTLE_MS = 1_500L

    // Young means started less than YOUNG_MS ago.
    fun young(since: Long, now: Long) = since > 0 && now - since in 0 until YOUNG_MS

    const val STATE = "call sound "
}
