/*
 * Reduces raw getprop, logcat and audio dumpsys text to a bounded report made only of allowlisted
 * keys, selected lines and labelled sections. props parses getprop output and keeps each key that
 * allowedProp accepts. allowedProp passes a key only if it matches the allowlist and none of
 * several deny patterns. halLines, audio and policy choose lines or sections and send each one
 * through clean, which blanks name fields and device strings and caps the length. They share the
 * block section extractor. The small mapping functions turn integer codes into readable labels,
 * and no function keeps state between calls.
 */
package app.tether.helper

import org.json.JSONObject

/**
 * Allowlist filters that turn raw `dumpsys`/`logcat`/`getprop` output into a reduced diagnostic
 * report. ONLY known-good fields pass; everything else (identifiers, names, etc.) is dropped.
 * Pure functions, no Android deps, so it's JVM-testable. This is the anonymization boundary.
 */
object DiagFilter {

    /** Allowed system-property prefixes. */
    private val PROP_PREFIXES = listOf(
        "ro.product.", "ro.soc.", "ro.build.version.",
        "ro.vendor.audio.", "persist.vendor.audio.", "ro.audio.", "vendor.audio.",
        "ro.config.vc_call", "persist.audio.", "ro.af.", "af.",
        "ro.vendor.mtk_audio", "ro.vendor.mtk_speech",
        "persist.vendor.audiohal.", "vendor.audiohal.", "ro.vendor.mtk_besloudness",
    )

    /** Exact keys allowed that wouldn't match a prefix. */
    private val PROP_KEYS = setOf(
        "ro.board.platform", "ro.hardware", "ro.build.fingerprint",
        "ro.vendor.build.fingerprint", "ro.boot.hardware.revision",
        "ro.build.display.id", "ro.build.type", "ro.build.characteristics",
        "ro.telephony.default_network", "ro.hardware.chipname", "ro.chipname",
        "ro.vendor.qti.va_aosp.support", "ro.mediatek.platform", "ro.boot.hardware.sku",
        // OEM / ROM identity
        "ro.miui.ui.version.name", "ro.miui.ui.version.code",
        "ro.mi.os.version.name", "ro.mi.os.version.code",
        "ro.build.version.oplusrom", "ro.build.version.opporom",
        "ro.oxygen.version",
        "ro.vivo.os.version", "ro.vivo.os.name",
        "ro.build.version.emui", "ro.build.version.magic",
        "ro.os.version.release",
        "ro.tranos.version",
        "ro.build.version.nothing",
        "ro.build.asus.version",
    )

    /**
     * Matched anywhere in the key and without regard to case, so a short alternative such as "bt"
     * rejects any key that contains it, for example "ro.vendor.audio.bt_sco".
     */
    private val PROP_NEVER: Regex = Regex(
        "serial|imei|meid|mac|bt|bluetooth|wifi|wlan|ssid|name.*user|owner|account|" +
            "phone.?number|iccid|imsi|hostname|device_name", RegexOption.IGNORE_CASE,
    )

    fun allowedProp(key: String): Boolean {
        // The key must first be in PROP_KEYS or start with an allowed prefix, and then every deny
        // check must miss. For example, "ro.product.model" passes, because the PROP_NEVER test
        // sees only "model". "ro.product.system.model" passes the prefix test but is dropped by
        // PROP_NOISE.
        val ok = key in PROP_KEYS || PROP_PREFIXES.any { key.startsWith(it) }
        return ok && !PROP_NEVER.containsMatchIn(key.removePrefix("ro.product.")) &&
            !key.contains("serial", ignoreCase = true) && !PROP_NOISE.containsMatchIn(key) &&
            !PROP_BLOCKED.containsMatchIn(key)
    }

    /**
     * Matches a whole "[key]: [value]" line. The key must be non-empty and contain no ']', and the
     * value may be empty.
     */
    private val GETPROP = Regex("""^\[([^\]]+)]: \[(.*)]$""")
    /**
     * Drops the per-partition copies of ro.product.* keys, plus any key ending in
     * "_for_attestation" or "codenames".
     */
    private val PROP_NOISE = Regex(
        """^ro\.product\.(bootimage|odm|odm_dlkm|product|system|system_ext|system_dlkm|vendor_dlkm)\.|_for_attestation$|codenames$""",
    )
    /**
     * Exact ro.build.host and ro.build.user, any key containing "serialno", keys ending ".cid",
     * and the radio-related prefixes.
     */
    private val PROP_BLOCKED = Regex("""^ro\.build\.(host|user)$|serialno|\.cid$|^ro\.ril\.|^gsm\.|^persist\.radio\.""")

    /** `getprop` output → only allowlisted keys (bounded). */
    fun props(getprop: String): JSONObject {
        val out = JSONObject()
        // Filtering happens before sorting and the 200-key cap, so the cap keeps the
        // alphabetically first allowed keys. Each value is cut to 200 characters, and empty values
        // are skipped. If a key appears twice, the later line's put replaces the earlier value.
        getprop.lineSequence()
            .map { it.trim() }
            .mapNotNull { GETPROP.matchEntire(it) }
            .map { it.groupValues[1] to it.groupValues[2] }
            .filter { (k, v) -> allowedProp(k) && v.isNotEmpty() }
            .sortedBy { it.first }
            .take(200)
            .forEach { (k, v) -> out.put(k, v.take(200)) }
        return out
    }

    /** Strip user-identifying names, profile/descriptor dumps and quoted device strings. */
    private val NAME_FIELD = Regex("""(\bname[:=])(.*?)(?=\s+(?:profiles|descriptors|isPrivileged|from|eventSource|codec|group|disabled)[:=]|[,\])}]|$)""")
    /**
     * Removes a profiles list together with the descriptors list after it, including the
     * whitespace before them. Each list ends at its first ']'.
     */
    private val PROFILES = Regex("""\s*profiles:\[.*?]\s*descriptors:\[.*?]""")
    private val QUOTED = Regex("\"[^\"]*\"")

    fun clean(line: String): String {
        // Profiles are stripped before names are blanked, so any names inside those lists are
        // removed with them.
        var l = PROFILES.replace(line, "")
        l = NAME_FIELD.replace(l) { m -> m.groupValues[1] + "–" }
        // Quoted strings are replaced only on lines that carry one of these device markers, and
        // other quoted text stays as it is. The result is trimmed at the end and capped at 300
        // characters.
        if ("AUDIO_DEVICE_" in l || "DeviceInfo" in l || "Sink:" in l || "Source:" in l) {
            l = QUOTED.replace(l, "\"–\"")
        }
        return l.trimEnd().take(300)
    }

    /** Audio-relevant logcat lines → cleaned, capped to the last [max] (excludes our own tags). */
    private val HAL_LINE = Regex(
        "incall[_ -]?music|afe[-_]proxy|unable to find path|voice_(start|stop)_usecase|" +
            "cannot open device|telephony[_ ]?tx|AUDIO_DEVICE_(OUT|IN)_TELEPHONY|" +
            "set_mic_mute|device_mute|mic_mute|Tx Device Mute|Rx Device Mute|Voice Tx Mute|" +
            "Voice Rx Gain|speech_enhancement|SetUplink(Source)?Mute|SetDownlinkMute|Set_SpeechCall|" +
            "SpeechCall|l_voice_(rx|tx)|voice_set_volume|setVoiceVolume|CALL_ASSISTANT|call_audio_intercept|" +
            "getCallUplinkInjection|getCallDownlinkExtraction|g_call_forwarding|g_call_spectro|" +
            "forceTelephonyTX|pcmMixerOn|pcmMixerOff",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Matches a logcat level letter followed by one of this app's tags, so the helper's own output
     * is not reported back.
     */
    private val OWN_LINE = Regex("""\s[VDIWEF] (Tether|tether-helper)\s*:""")

    /**
     * Lines are filtered before cleaning, so matching runs on the raw text. takeLast keeps the
     * newest max lines, and a max of 0 gives an empty list.
     */
    fun halLines(lines: List<String>, max: Int = 150): List<String> =
        lines.filter { HAL_LINE.containsMatchIn(it) && !OWN_LINE.containsMatchIn(it) }
            .map { clean(it) }.takeLast(max)

    /** Pull the audio-relevant sections out of the audio dumpsys. */
    private val PROFILE_LINES = Regex("""^\s+(sampling rates|channel masks|AUDIO_ENCAPSULATION|Encapsulation modes|Port Hal ID|\d+\. "";)""")
    fun audio(lines: List<String>): List<String> {
        val out = mutableListOf<String>()
        // Sections are added in this fixed order whatever their order in the dump, and a section
        // whose start line is missing adds nothing.
        out += block(lines, Regex("^## Audio mode"), max = 12, label = "audio mode")
        out += block(lines, Regex("^## RecordActivityMonitor"), stop = Regex("^### Recording Activity"), max = 20, label = "recording monitor")
        out += block(lines, Regex("^### Recording Activity"), stop = Regex("^[A-Za-z#]"), tail = 40, label = "recording activity")
        out += block(lines, Regex("^### Phone state changes"), stop = Regex("^#{1,3} "), tail = 20, label = "phone state changes")
        out += block(lines, Regex("^### Device connections"), stop = Regex("^#{1,3} "), tail = 25, label = "device connections")
        out += block(lines, Regex("^setMicrophoneMute use"), stop = Regex("^[A-Za-z#]"), tail = 10, label = "mic mute log")
        // Only the first 10 communication-route lines are kept, whereas the silenced lines below
        // keep the last 20.
        lines.filter { it.contains("Communication route", true) || it.contains("mCommunicationRouteClients", true) || it.contains("Computed Preferred communication device", true) }
            .take(10).map { clean(it) }.also { out += it }
        // Lines mentioning silencing, minus the "not silenced" ones.
        val silenced = lines.filter {
            // The check ignores case, so "Not Silenced" is excluded as well.
            it.contains("silenced", true) && !it.contains("not silenced", true)
        }.map { clean(it) }
        if (silenced.isNotEmpty()) out += listOf("-- lines saying silenced") + silenced.takeLast(20)
        return out
    }

    /** Policy anchors, input devices and selected sections of the audio policy dump. */
    fun policy(lines: List<String>): List<String> = buildList {
        // Only the first 6 matching anchor lines are kept, and leading indentation is ignored when
        // matching.
        lines.filter { val t = it.trimStart(); t.startsWith("Phone state:") || t.startsWith("Force use for communications") || t.startsWith("Force use for record") || t.startsWith("Communication Strategy") }
            .take(6).map { clean(it) }.also { addAll(it) }
        val inIdx = lines.indexOfFirst { it.trimStart().startsWith("Available input devices") }
        if (inIdx >= 0) {
            add("-- ${lines[inIdx].trim()}")
            // Scans the lines after the header while they are blank or indented by two spaces. It
            // keeps numbered "Port ID" rows and writes each one as "Port ID: n AUDIO_DEVICE_IN_x".
            // The type falls back to "?" when none is found.
            lines.drop(inIdx + 1).takeWhile { it.isBlank() || it.startsWith("  ") }
                .filter { Regex("""^\s{1,3}\d+\. Port ID""").containsMatchIn(it) }
                .map { val id = Regex("Port ID: \\d+").find(it)?.value; val t = Regex("AUDIO_DEVICE_IN_\\w+").find(it)?.value ?: "?"; "$id $t" }
                .take(12).also { addAll(it) }
        }
        // Each section ends at the next line with a single-space indent. skip drops the profile
        // detail lines (sampling rates, channel masks and similar) from the inputs listing.
        addAll(block(lines, Regex("^ Inputs \\("), stop = Regex("^ \\S"), max = 60, label = "inputs", skip = PROFILE_LINES))
        addAll(block(lines, Regex("^ Audio Patches"), stop = Regex("^ \\S"), max = 20, label = "audio patches"))
        addAll(block(lines, Regex("^ Audio Policy Mix"), stop = Regex("^ \\S"), max = 20, label = "policy mixes"))
        addAll(block(lines, Regex("^CallStateManager:"), stop = Regex("^\\S"), max = 16, label = "call state"))
        addAll(block(lines, Regex("^Record Silenced Logs"), stop = Regex("^\\s*$"), tail = 20, label = "record silenced log"))
        // "silenc" also matches "silencing" and "silenced", and any matches are put under one
        // header, keeping the last 20.
        lines.filter { it.contains("silenc", true) && !it.startsWith("Record Silenced Logs") }.map { clean(it) }
            .also { if (it.isNotEmpty()) { add("-- lines saying silenced"); addAll(it.takeLast(20)) } }
    }

    /** Consume a block starting at the first line matching [start] until a line matching [stop]
     *  (or a blank line when [stop] is null). [tail] keeps the last N lines instead of the first
     *  [max] (for chronological lists). */
    private fun block(lines: List<String>, start: Regex, stop: Regex? = null, max: Int = 30, tail: Int = 0, label: String, skip: Regex? = null): List<String> {
        // Only the first line that matches start is used, and a missing section returns nothing at
        // all, not even a header.
        val i = lines.indexOfFirst { start.containsMatchIn(it) }
        if (i < 0) return emptyList()
        // The stop line itself is excluded. With no stop given, the section ends at the first
        // blank line. Blank lines are removed only after the end has been found.
        val body = lines.drop(i + 1).takeWhile { if (stop != null) !stop.containsMatchIn(it) else !it.isBlank() }
            .filter { it.isNotBlank() && (skip == null || !skip.containsMatchIn(it)) }
            .map { clean(it) }
        val kept = if (tail > 0) body.takeLast(tail) else body.take(max)
        // The header combines the label with the cleaned start line, so it is cleaned the same way
        // as the body lines.
        return listOf("-- $label: ${clean(lines[i]).trim()}") + kept
    }

    /** Collapse a package to self/other. */
    fun packageRole(pkg: String?, self: Boolean): String =
        if (self || pkg == "com.android.shell" || pkg == "com.example.relio") "self" else "other"

    /**
     * Unlisted codes are shown as "source n" and not rejected, so for example 42 gives "source
     * 42".
     */
    fun sourceName(s: Int): String = when (s) {
        0 -> "DEFAULT"; 1 -> "MIC"; 2 -> "VOICE_UPLINK"; 3 -> "VOICE_DOWNLINK"
        4 -> "VOICE_CALL"; 5 -> "CAMCORDER"; 6 -> "VOICE_RECOGNITION"
        7 -> "VOICE_COMMUNICATION"; 8 -> "REMOTE_SUBMIX"; 9 -> "UNPROCESSED"
        10 -> "VOICE_PERFORMANCE"; 1997 -> "ECHO_REFERENCE"; 1998 -> "RADIO_TUNER"
        1999 -> "HOTWORD"; else -> "source $s"
    }

    // AudioAttributes usage IDs.
    fun usageName(u: Int): String = when (u) {
        // Only these usage IDs have names, and any other ID renders as "usage n".
        1 -> "MEDIA"; 2 -> "VOICE_COMMUNICATION"; 3 -> "VOICE_COMMUNICATION_SIGNALLING"
        4 -> "ALARM"; 5 -> "NOTIFICATION"; 6 -> "NOTIFICATION_RINGTONE"
        13 -> "ASSISTANCE_SONIFICATION"; 15 -> "VIRTUAL_SOURCE"; 17 -> "CALL_ASSISTANT"
        else -> "usage $u"
    }

    /**
     * For example, 2 gives "started" and 7 gives "state 7".
     */
    fun playerState(s: Int): String = when (s) {
        0 -> "released"; 1 -> "idle"; 2 -> "started"; 3 -> "paused"; 4 -> "stopped"
        else -> "state $s"
    }

    // Earpiece, speaker, built-in mic, telephony, speaker-safe, remote submix, echo reference.
    fun builtIn(type: Int): Boolean = type in setOf(1, 2, 15, 18, 24, 25, 28)

    /** Human name for an audio device type. */
    fun deviceName(type: Int): String = when (type) {
        // This uses the same type numbers as builtIn, and every type in builtIn has a name here.
        // Any unlisted type renders as "type n".
        1 -> "earpiece"; 2 -> "speaker"; 3 -> "wired_headset"; 4 -> "wired_headphones"
        7 -> "bt_sco"; 8 -> "bt_a2dp"; 11 -> "usb_device"; 18 -> "telephony"
        15 -> "builtin_mic"; 16 -> "fm_tuner"; 20 -> "ip"; 21 -> "bus"; 22 -> "usb_headset"
        23 -> "hearing_aid"; 24 -> "speaker_safe"; 25 -> "remote_submix"; 26 -> "ble_headset"
        27 -> "ble_speaker"; 28 -> "echo_reference"; 29 -> "hdmi_earc"; 30 -> "ble_broadcast"
        else -> "type $type"
    }
}
