package app.tether.helper

import org.json.JSONObject

/**
 * How the phone's own mic is kept out of the call: the redirect mode ladder, the per-phone verdict memory of the redirect
 * modes and the self-test judgement. Pure decisions, without android.*.
 */
object MicPath {

    /** The mic counts as gone from the uplink when the floor drops by at least this factor. */
    const val ISOLATION = 3.16

    /** VOICE_UPLINK floor of the room; below it the mic cannot be told apart in the uplink. */
    const val ROOM_RMS = 20.0

    const val SILENT_UPLINK_KEPT = "on this phone (POCO 2410FPCC5G) VOICE_UPLINK read silence while the call carried the iPhone's voice, and the iPhone's voice reaches the call only in the redirect mode, so the mode is kept unverified"

    /** AudioManager mode values. */
    object Mode {
        /**
         * These numbers are compared with modes the platform reports, so they must stay equal to
         * the AudioManager MODE_* values.
         */
        const val NORMAL = 0
        const val RINGTONE = 1
        const val IN_CALL = 2
        const val IN_COMMUNICATION = 3
        const val CALL_SCREENING = 4
        const val CALL_REDIRECT = 5
        const val COMMUNICATION_REDIRECT = 6

        /**
         * An unknown value still gets a name, for example 7 gives "mode7".
         */
        fun name(m: Int) = when (m) {
            NORMAL -> "normal"
            RINGTONE -> "ringtone"
            IN_CALL -> "in_call"
            IN_COMMUNICATION -> "in_communication"
            CALL_SCREENING -> "call_screening"
            CALL_REDIRECT -> "call_redirect"
            COMMUNICATION_REDIRECT -> "communication_redirect"
            else -> "mode$m"
        }

        /** The call mode a redirect mode sits on; other modes stay as they are. */
        fun callModeOf(m: Int) = when (m) {
            // This matches the callMode field of the Redirect entries.
            CALL_SCREENING, CALL_REDIRECT -> IN_CALL
            COMMUNICATION_REDIRECT -> IN_COMMUNICATION
            else -> m
        }

        /** Whether the mode is one of a call. */
        fun isCall(m: Int) = m == IN_CALL || m == IN_COMMUNICATION || m == CALL_SCREENING || m == CALL_REDIRECT || m == COMMUNICATION_REDIRECT
    }

    /** The redirect modes as a unit of the ladder and the verdict memory. */
    enum class Redirect(val wire: String, val audioMode: Int, val callMode: Int, val minSdk: Int) {
        CALL_REDIRECT("call_redirect", Mode.CALL_REDIRECT, Mode.IN_CALL, 33),
        CALL_SCREENING("call_screening", Mode.CALL_SCREENING, Mode.IN_CALL, 33),
        COMMUNICATION_REDIRECT("communication_redirect", Mode.COMMUNICATION_REDIRECT, Mode.IN_COMMUNICATION, 33);

        companion object {
            fun of(wire: String?) = entries.firstOrNull { it.wire == wire }

            /** The redirect modes to try for a call mode, best first. */
            fun ladder(callMode: Int, screeningSupported: Boolean) = when (callMode) {
                // call_redirect is tried before call_screening, and listOfNotNull drops screening
                // when it is unsupported. Other call modes get an empty ladder, so choose returns
                // null.
                Mode.IN_CALL -> listOfNotNull(
                    CALL_REDIRECT,
                    CALL_SCREENING.takeIf { screeningSupported },
                )
                Mode.IN_COMMUNICATION -> listOf(COMMUNICATION_REDIRECT)
                else -> emptyList()
            }
        }
    }

    /** The user's mic setting: auto picks a redirect mode, mute and open are fixed. */
    enum class Setting(val wire: String) {
        AUTO("auto"), MUTE("mute"), OPEN("open");
        /**
         * A known wire wins; otherwise the old mic-mute flag decides: true gives MUTE, false or
         * absent gives AUTO.
         */
        companion object { fun of(wire: String?, legacyMicMute: Boolean? = null): Setting = entries.find { it.wire == wire } ?: when (legacyMicMute) { true -> MUTE; else -> AUTO } }
    }

    /** The layer used in a call, by wire name. */
    enum class Layer(val wire: String) {
        REDIRECT("redirect"), VENDOR_MUTE("vendor-mute"), TELECOM_MUTE("telecom-mute"),
        HELD_MUTE("held-mute"), OPEN("open");
        companion object { fun of(wire: String?) = entries.find { it.wire == wire } }
    }

    /** What a redirect mode did on this phone; only usable ones are chosen. */
    enum class Verdict(val wire: String, val usable: Boolean) {
        OK("ok", true),
        UNVERIFIED("unverified", false),
        BREAKS_DOWNLINK("breaks-downlink", false),
        BREAKS_UPLINK("breaks-uplink", false),
        REFUSED("refused", false),
        NO_EFFECT("no-effect", false);

        companion object { fun of(wire: String?) = entries.find { it.wire == wire } }
    }

    /** Reads the verdict memory; unknown modes and verdicts are skipped. */
    fun memoryOf(o: JSONObject?): Map<Redirect, Verdict> {
        if (o == null) return emptyMap()
        // LinkedHashMap keeps the JSON key order; a missing or unknown verdict string reads as
        // null and its entry is dropped.
        val map = LinkedHashMap<Redirect, Verdict>()
        for (key in o.keys()) {
            val redirect = Redirect.of(key) ?: continue
            val verdict = Verdict.of(o.optString(key)) ?: continue
            map[redirect] = verdict
        }
        return map
    }

    /** Writes the verdict memory by wire names. */
    fun memoryJson(m: Map<Redirect, Verdict>): JSONObject {
        val o = JSONObject()
        for ((key, value) in m) o.put(key.wire, value.wire)
        return o
    }

    /**
     * The first redirect mode of the ladder this phone may use, or null. A mode with a verdict that is not usable is skipped;
     * with a blind uplink only modes that already have a verdict are taken.
     */
    fun choose(
        sdk: Int, setting: Setting, callMode: Int, inject: String?, screeningSupported: Boolean,
        memory: Map<Redirect, Verdict>, samsung: Boolean = false,
    ): Redirect? {
        // A fixed setting, an inject method without the interception API, or a Samsung phone never
        // gets a redirect mode.
        if (setting != Setting.AUTO || !InjectMethods.redirectCapable(inject) || samsung) return null
        val ladder = Redirect.ladder(callMode, screeningSupported)
        val blindUplink = blindUplink(callMode, memory)
        return ladder.firstOrNull {
            // A mode without a verdict passes the usable check. With a blind uplink it must also
            // have a verdict, and since UNVERIFIED is not usable, only OK modes remain. For
            // example, in IN_CALL with call_redirect UNVERIFIED and screening untried, the result
            // is null.
            sdk >= it.minSdk && memory[it]?.usable != false && (!blindUplink || memory[it] != null)
        }
    }

    /** Whether a redirect mode of the call mode was kept unverified, so the uplink cannot be checked. */
    fun blindUplink(callMode: Int, memory: Map<Redirect, Verdict>): Boolean =
        Redirect.ladder(callMode, true).any { memory[it] == Verdict.UNVERIFIED }

    /** The MediaTek phones whose uplink is heard only in the redirect mode. */
    fun uplinkOnlyInRedirect(mediatek: Boolean, model: String?, device: String?): Boolean =
        mediatek && (model.equals("2410FPCC5G", true) || device.equals("lake", true))

    /** Why no redirect mode is used. */
    fun noRedirectWhy(sdk: Int, inject: String?, callMode: Int, memory: Map<Redirect, Verdict>, samsung: Boolean = false): String {
        // The checks run in this order, so the first reason that holds is the one reported.
        if (samsung) return "no redirect mode on Samsung phones (it silenced their call audio)"
        if (sdk < 33) return "no redirect mode before Android 13"
        if (!InjectMethods.redirectCapable(inject)) {
            return "no redirect mode without the interception API (inject " + (inject ?: "none") + ")"
        }
        if (Redirect.ladder(callMode, true).isEmpty()) return "no redirect mode in " + Mode.name(callMode)
        // The ladder is built with screening supported, so call_screening is listed even where
        // choose would leave it out.
        return "redirect modes not used on this phone: " + Redirect.ladder(callMode, true).joinToString(", ") {
            val state = memory[it]?.wire
                ?: if (blindUplink(callMode, memory)) "not tried (the uplink cannot be checked)" else "not declared"
            it.wire + " " + state
        }
    }

    /**
     * Judges a mode from the self-test readings before (0) and in (1) the mode. A null verdict leaves the mode to the next call.
     */
    fun selftestVerdict(
        accepted: Boolean, downAlive0: Boolean, downAlive1: Boolean,
        tone0: Boolean, tone1: Boolean, floor0: Double, floor1: Double,
    ): Pair<Verdict?, String> = when {
        // Order matters: a refusal comes first, then a silent downlink gives no verdict before any
        // uplink reading is trusted.
        !accepted -> Verdict.REFUSED to "the phone did not switch to the mode"
        downAlive0 && !downAlive1 ->
            null to "the downlink was silent in the mode (the other side may have paused): not judged, the next call checks it"
        // A lost tone gives BREAKS_UPLINK even when the floor fell.
        tone0 && !tone1 -> Verdict.BREAKS_UPLINK to "the injected tone left the uplink in the mode"
        // With floor0 40 and floor1 12, 12 × 3.16 = 37.9 ≤ 40, so the result is OK; floor1 13
        // gives 41.1 > 40, so the next line gives NO_EFFECT.
        floor0 >= ROOM_RMS && floor1 * ISOLATION <= floor0 -> Verdict.OK to "the phone's mic left the uplink"
        floor0 >= ROOM_RMS -> Verdict.NO_EFFECT to "the phone's mic is still in the uplink"
        // This is reached only when floor0 is below ROOM_RMS, so the tone is the sole evidence.
        tone1 -> Verdict.OK to "the injected tone reaches the uplink in the mode (room too quiet to hear the mic)"
        else -> Verdict.UNVERIFIED to "accepted; this phone's VOICE_UPLINK shows neither the mic nor the tone"
    }

    /** The speech check runs only when the self-test left no verdict. */
    fun wantSpeechCheck(v: Verdict?): Boolean = v == null
}
