package app.tether.link

/**
 * The "who owns / where does audio go" decisions, as pure functions that never touch Android
 * state, so they can be unit-tested without live devices.
 *
 * Generic over the owner/candidate type [C], with no required interface.
 */
object AudioOwner {

    // Who owns the phone's call right now: the candidate the phone named as its source (by stable
    // key), else none.
    fun <C> pick(live: List<C>, key: (C) -> String, claimedKey: String?): C? =
        if (claimedKey != null) live.firstOrNull { key(it) == claimedKey } else null

    // The reported owner for the live call: keep the last-known owner while it's still connected
    // (the same instance is still in [live]), else reselect from the claim.
    fun <C> announced(owner: C?, live: List<C>, key: (C) -> String, claimedKey: String?): C? =
        owner?.takeIf { sticky -> live.any { it === sticky } } ?: pick(live, key, claimedKey)

    // Keep the claim while any call hasn't ended; drop it once there's no real call
    // (states empty, or every call ended).
    fun keepClaim(callStates: List<String>): Boolean = callStates.any { it != "ended" }

    // Audio is happening somewhere other than [client]: the call is neither ringing nor ended, and
    // it is blocked, unowned, or owned by a different instance.
    fun <C> elsewhere(state: String, owner: C?, client: C?, blocked: Boolean): Boolean =
        state != "ringing" && state != "ended" && (blocked || owner == null || owner !== client)

    /**
     * A call is ringing ONLY on a connected client: the client is live, [ringHere] is false, there
     * is at least one call that hasn't ended, and every such call is an incoming ring.
     */
    fun ringsOnlyOnClient(calls: List<Pair<String, String>>, clientLive: Boolean, ringHere: Boolean): Boolean {
        // Ended calls are dropped first, so an ended call beside an incoming ring doesn't spoil
        // the result: [("ended","out"), ("ringing","in")] gives true when the client is live and
        // ringHere is false.
        val live = calls.filter { it.first != "ended" }
        // The emptiness check is needed because all() is true on an empty list; without it, a live
        // client with no calls, or only ended ones, would count as ringing only on the client.
        return clientLive && !ringHere && live.isNotEmpty() &&
            live.all { it.first == "ringing" && it.second == "in" }
    }

    /**
     * The "keep the sequence" condition: keep the SAME sequence only when the key, codec and rate
     * all match the previous ones; anything missing or different bumps it.
     */
    fun keepsSequence(
        oldKey: String?, newKey: String, oldCodec: String?, oldRate: Int?,
        newCodec: String, newRate: Int
    ): Boolean =
        oldKey != null && oldKey == newKey && oldCodec != null && oldCodec == newCodec &&
            oldRate != null && oldRate == newRate

    /** Whether [fingerprint] is the remembered one. */
    fun blocked(remembered: String?, fingerprint: String): Boolean =
        remembered != null && remembered == fingerprint

    /** Whether a call state number is one of the states that carry audio. */
    fun carriesAudio(state: Int): Boolean = when (state) {
        // Membership is exact: any state number not in this list, including negative or unknown
        // values, returns false.
        1, 3, 4, 8, 9, 10, 11 -> true
        else -> false
    }

    /**
     * Whether a TEMPORARY loss of the target should be held through a grace window rather than
     * abandoned: still running, target down, audio wanted, neither paused nor blocked, and lost
     * for at least 0 and less than [graceMs] milliseconds.
     */
    fun holdForReconnect(
        running: Boolean, targetUp: Boolean, wantsAudio: Boolean, paused: Boolean, blocked: Boolean,
        lostForMs: Long, graceMs: Long
    ): Boolean =
        running && !targetUp && wantsAudio && !paused && !blocked &&
            lostForMs in 0 until graceMs

    /**
     * On the phone when nothing bridges: not running, and either nothing else owns the call or
     * THIS phone blocked it.
     */
    fun <C> onPhone(owner: C?, running: Boolean, blocked: Boolean): Boolean =
        !running && (owner == null || blocked)

    /**
     * The call's own screen shows: when [showWhenBridged] asks for it, when blocked, or when
     * nothing owns the call and it doesn't ring only on a client.
     */
    fun <C> showsPhoneScreen(
        showWhenBridged: Boolean, owner: C?, blocked: Boolean, ringsOnlyOnClient: Boolean = false
    ): Boolean =
        showWhenBridged || blocked || owner == null && !ringsOnlyOnClient

    /** Where the call is: the owner's name, else the phone's. */
    fun where(ownerName: String?, phoneName: String): String = ownerName ?: phoneName
}
