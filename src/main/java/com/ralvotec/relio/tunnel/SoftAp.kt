package com.ralvotec.relio.tunnel

// Reads of the SoftAp state broadcast, decided apart from the device, so every caller
// shares one answer to where "down" is.
object SoftAp {
    // WifiManager.WIFI_AP_STATE_* values, as the broadcast carries them.
    const val DISABLING = 10
    const val DISABLED = 11
    const val ENABLING = 12
    const val ENABLED = 13
    const val FAILED = 14

    // What the hotspot side reports: ap is the last reported state, or null when none
    // could be read; known says the hotspot manager is readable at all; listed says it
    // lists tethered clients, listedSince that listed was observed after the stop began;
    // startInFlight says a start-path call is still waiting for its reply.
    data class Look(
        val ap: Int?,
        val known: Boolean,
        val listed: Boolean,
        val listedSince: Boolean,
        val startInFlight: Boolean = false,
    )

    // The start gate: the hotspot is off the air only when a state was read, no start
    // call is in flight, and that state is DISABLED or FAILED. An unreadable or
    // intermediate state never counts as idle.
    fun idle(l: Look): Boolean {
        /**
         * A pending start overrides any read state, so neither down() nor firmlyDown() can pass
         * through idle() while a start call awaits its reply.
         */
        if (l.startInFlight || l.ap == null) return false
        return l.ap == SoftAp.DISABLED || l.ap == SoftAp.FAILED
    }

    // The one form of "down": idle, or the client list observed empty after the stop
    // began, or no state read while the manager reports no clients.
    fun down(l: Look): Boolean {
        if (idle(l)) return true
        // An empty client list counts only once observed after the stop began; an empty list seen
        // earlier says nothing about this stop.
        if (l.known && l.listedSince && !l.listed) return true
        // With no readable state, an empty list suffices even when not observed since the stop;
        // firmlyDown() has no such path.
        return l.ap == null && l.known && !l.listed
    }

    // Tighter than down(): idle, or DISABLING with no start call in flight and the
    // client list observed empty after the stop began.
    fun firmlyDown(l: Look): Boolean {
        if (idle(l)) return true
        return (!l.startInFlight) && l.ap == SoftAp.DISABLING && l.known && l.listedSince && !l.listed
    }

    // Whether the hotspot got as far as coming up at some point; whether it stayed up is
    // for the caller to judge against the current state.
    fun reached(ap: Int?): Boolean =
        ap == SoftAp.ENABLING || ap == SoftAp.ENABLED || ap == SoftAp.DISABLING

    // The readable form of the state, for log lines.
    fun name(ap: Int?): String = when (ap) {
        SoftAp.DISABLING -> "disabling"
        SoftAp.DISABLED -> "disabled"
        SoftAp.ENABLING -> "enabling"
        SoftAp.ENABLED -> "enabled"
        SoftAp.FAILED -> "failed"
        null -> "unreadable"
        else -> "state $ap"
    }

    // Clients count as listed after the start only when listed is true and the listing
    // sequence moved past the one the start began from.
    fun listedAfter(listed: Boolean, listedSeq: Long, startSeq: Long): Boolean =
        listed && listedSeq > startSeq
}
