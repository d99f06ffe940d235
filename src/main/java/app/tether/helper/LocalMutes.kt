package app.tether.helper

// Local mute policy: decides which mic mutes (vendor mic keys and/or the telecom mic mute) to apply for
// a call's silence technique, and whether the mute should be checked afterwards.
object LocalMutes {
    // Remembered outcome of an earlier mute check, stored as its wire string.
    enum class Memory(val wire: String) {
        BREAKS_UPLINK("muted-locally-fixed"),
        OK("ok"),
        UNVERIFIED("unverified");
        /**
         * Unknown or null wire strings map to null, which wantCheck and manualPlan treat as no
         * memory.
         */
        companion object { fun of(wire: String?): Memory? = entries.firstOrNull { it.wire == wire } }
    }

    // Basis and ladder state of the last mic-ladder reading; NONE when there is none.
    data class Key(val basis: MicLadder.Basis?, val state: MicLadder.State?) {
        companion object { val NONE = Key(null, null) }
    }

    // A check is wanted unless the memory says the mute is known to work.
    fun wantCheck(memory: Memory?): Boolean = memory != Memory.OK

    // The mic mute runs only when enabled in settings and not remembered to break the uplink.
    fun wantMicMute(setting: Boolean, memory: Memory?): Boolean = setting && memory != Memory.BREAKS_UPLINK

    // A mic mute is possible when vendor mic keys exist, when the telecom mute leaves the uplink alive,
    // or when the injection path keeps in-call music on a Qualcomm-based chip.
    fun canMute(silence: CallAudio.Silence, inject: String? = null): Boolean =
        silence.vendorMicKeys || !silence.telecomMuteKillsUplink ||
            telecomKeepsInCallMusic(silence, inject)

    // True for the telephony_tx, qcom_incall and direct injection paths on Qualcomm-based chips.
    fun telecomKeepsInCallMusic(silence: CallAudio.Silence, inject: String?): Boolean =
        inject in setOf("telephony_tx", "qcom_incall", "direct") &&
            (silence == CallAudio.Silence.QUALCOMM || silence == CallAudio.Silence.SAMSUNG_QUALCOMM)

    // vendorMic: write the vendor mic keys; telecomMic: use the telecom mic mute; check: verify the mute afterwards;
    // ear: lift the ear with the vendor's call keys.
    data class Plan(val vendorMic: Boolean, val telecomMic: Boolean, val check: Boolean, val ear: Boolean = false) {
        val micMuted get() = vendorMic || telecomMic
        companion object { val NONE = Plan(false, false, false) }
    }

    // Plan for a mute the user pressed: the mutes of [plan], checked when there is no memory, or when the
    // memory is unverified and the mute would not stay when blind.
    fun manualPlan(silence: CallAudio.Silence, memory: Memory?, inject: String? = null, key: Key = Key.NONE): Plan {
        // The check flag here is a placeholder that is recomputed below. A remembered uplink break
        // turns the mic mute off.
        val p = plan(silence, micMute = memory != Memory.BREAKS_UPLINK, check = true, inject)
        // When no mute is possible, NONE is returned so no check is requested either.
        if (!p.micMuted) return Plan.NONE
        // OK memory never checks. Example: UNVERIFIED memory, vendor keys only and ladder state
        // PROVEN give check false. With state and basis both null, it checks unless the chip is
        // blind-safe.
        return p.copy(
            check = memory == null || (memory == Memory.UNVERIFIED && !staysWhenBlind(p, silence, key)),
        )
    }

    // A vendor-only mute stays without a check when the chip is blind-safe or the ladder proved it.
    fun staysWhenBlind(p: Plan, silence: CallAudio.Silence, key: Key): Boolean =
        keepWhenBlind(p, silence) || (p.vendorMic && !p.telecomMic && (key.state == MicLadder.State.PROVEN
            // No ladder state yet: fall back on the basis.
            || (key.state == null && (
                key.basis == MicLadder.Basis.PROVEN
                    || key.basis == MicLadder.Basis.SOURCE))))

    /**
     * Only a vendor-only plan qualifies, and any telecom mute rules it out.
     */
    fun keepWhenBlind(p: Plan, silence: CallAudio.Silence): Boolean =
        p.vendorMic && !p.telecomMic && silence.blindSafe

    /**
     * A non-empty plan sets exactly one of vendorMic and telecomMic, never both.
     */
    fun plan(silence: CallAudio.Silence, micMute: Boolean, check: Boolean, inject: String? = null): Plan =
        if (micMute && canMute(silence, inject))
            // Vendor mic keys where the chip has them, otherwise the telecom mic mute.
            Plan(silence.vendorMicKeys, !silence.vendorMicKeys, check)
        else Plan.NONE

    // Clears both mutes; the check flag is kept.
    fun undone(p: Plan): Plan = p.copy(vendorMic = false, telecomMic = false)

    // Silence label for the call.
    fun silent(p: Plan, ok: Boolean, redirected: Boolean = false): String =
        if (redirected) "full" else if (!ok) "none" else if (p.micMuted) "full" else "earpiece"
}
