package app.tether.helper

/**
 * The MediaTek speech-call mute keys: `Set_SpeechCall_DL_Mute` (ear) and
 * `Set_SpeechCall_UL_Mute` (mic), and the decisions about when they apply.
 */
object CallKeys {

    /** The downlink (ear) and uplink (mic) mute keys. */
    const val EAR = "Set_SpeechCall_DL_Mute"
    /**
     * Each write has the form "key=1", for example "Set_SpeechCall_UL_Mute=1".
     */
    const val MIC = "Set_SpeechCall_UL_Mute"

    /** What is reported where the call keys cannot be set. */
    const val NO_REACH = "this Android does not let RELIO set the call keys: call volume held at its lowest step"

    /** The phones (maker, model, SDK) the key route is taken on. */
    val PHONES = setOf(Phone("Xiaomi", "24116RACCG", 36))

    /** A MediaTek SoC name, such as "mt6789". */
    private val CHIP = Regex("^mt\\d{4}")

    /** A log line saying what `SetDownlinkMute()` was set to. */
    private val EAR_LOG = Regex("SetDownlinkMute\\(\\).*=> ([01])\\s*$")

    /**
     * The first MediaTek chip name found in the platform, the hardware or the
     * SoC model, trimmed and lowercased; null if none names one.
     */
    fun chip(socModel: String?, platform: String?, hardware: String?): String? =
            listOf(platform, hardware, socModel).firstNotNullOfOrNull { raw ->
                raw?.trim()?.lowercase()?.let { CHIP.find(it) }?.value
            }

    /**
     * True on a MediaTek phone listed in [PHONES] (maker and model ignoring
     * case, same SDK) whose keys can be reached.
     */
    fun measured(silence: CallAudio.Silence, phone: Phone, reach: Boolean): Boolean =
            silence == CallAudio.Silence.MEDIATEK && reach &&
                    PHONES.any {
                        // A phone with a null maker or model never matches here, because every
                        // entry in PHONES has both set.
                        it.maker.equals(phone.maker, true) &&
                                it.model.equals(phone.model, true) && it.sdk == phone.sdk
                    }

    /** The key route is used only on a measured phone with the mic redirected through the call. */
    fun keyMode(measured: Boolean, redirect: MicPath.Redirect): Boolean =
            measured && redirect == MicPath.Redirect.CALL_REDIRECT

    /**
     * What a new session starts with: in key mode and automatic, unless the
     * ladder skipped, only the ear is lifted. Otherwise nothing.
     */
    fun redirectPlan(keyMode: Boolean, auto: Boolean, state: MicLadder.State?):
            LocalMutes.Plan =
            if (keyMode && auto && (state == null || !state.skipped)) LocalMutes.Plan(
                    vendorMic = false, telecomMic = false, check = false, ear = true)
            else LocalMutes.Plan.NONE

    /** The path to report: null when off, "off" outside key mode, else what [MicFacts] makes of it. */
    fun redirectPath(on: Boolean, keyMode: Boolean, key: Boolean,
                     fact: MicFact): String? =
            when {
                // The order matters: off gives null even in key mode, and "off" is reported only
                // while on.
                !on -> null
                !keyMode -> "off"
                else -> MicFacts.path(key, fact)
            }

    /** In key mode without the key the mic counts as heard; else the reading as it came. */
    fun redirectFact(keyMode: Boolean, key: Boolean, known: MicFact): MicFact =
            if (keyMode && !key) MicFact.HEARD else known

    /** The key writes that mute the mic and/or the ear, mic first. */
    fun on(ear: Boolean, mic: Boolean): List<String> =
        listOfNotNull(
            if (mic) "$MIC=1" else null,
            if (ear) "$EAR=1" else null,
        )

    /** What must be put back after a MediaTek session that was opened and not stopped. */
    fun appPutsBack(silence: CallAudio.Silence, stopped: Boolean, opened: Boolean): List<String> =
            if (silence == CallAudio.Silence.MEDIATEK && !stopped && opened)
                /**
                 * A session the app stopped, or one never opened, has nothing put back and returns
                 * an empty list.
                 */
                CallAudio.restoreKeys(silence) else emptyList()

    /**
     * What the `SetDownlinkMute()` log lines say: TAKEN after a 1, RESET when
     * a 0 follows a TAKEN, NOTHING if no such line was seen.
     */
    fun earLog(lines: Sequence<String>): MicKeyLog.Says {
        var said = MicKeyLog.Says.NOTHING
        for (line in lines) {
            // Lines that don't end in "=> 0" or "=> 1" are skipped, so a log with no match stays
            // NOTHING.
            val back = EAR_LOG.find(line)?.groupValues?.get(1) ?: continue
            // A 1 always gives TAKEN, and a 0 only turns TAKEN into RESET. For example 0,1,0 gives
            // RESET, 1,0,1 gives TAKEN, and a lone 0 leaves NOTHING.
            said = if (back == "1") MicKeyLog.Says.TAKEN
            else if (said == MicKeyLog.Says.TAKEN) MicKeyLog.Says.RESET else said
        }
        return said
    }

    /** The audio modes (2, 4 and 5) that count as a voice call. */
    fun callMode(mode: Int): Boolean =
            mode == MicPath.Mode.IN_CALL || mode == MicPath.Mode.CALL_REDIRECT || mode == MicPath.Mode.CALL_SCREENING

    /** Audio mode 3 (in communication): another program holds the audio. */
    fun otherProgram(mode: Int): Boolean = mode == MicPath.Mode.IN_COMMUNICATION

    /** The ear is in direct only on a measured phone. */
    fun earInDirect(measured: Boolean): Boolean = measured

    data class Phone(val maker: String?, val model: String?, val sdk: Int)
}
