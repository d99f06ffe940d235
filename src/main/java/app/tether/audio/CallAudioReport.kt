package app.tether.audio

import app.tether.helper.LocalMutes
import org.json.JSONObject

/**
 * Pure formatters that turn helper JSON into log and diagnostic text. None of them change state.
 */
object CallAudioReport {

    // JSONObject.optString returns the literal "null" for an explicit
    // JSON null; this treats it, like an absent or empty text, as null.
    private fun str(o: JSONObject, k: String): String? = o.optString(k).takeIf {
        o.has(k) && !o.isNull(k) && it.isNotEmpty() && it != "null"
    }

    /** one-line description of the voice-call volume, null when absent */
    fun volumeText(v: JSONObject): String? =
        if (!v.has("index")) null
        else "voice-call volume ${v.optInt("index")} of ${v.optInt("min")}" +
            "–${v.optInt("max")}" + (if (v.optBoolean("muted")) ", muted" else "")

    /** the injection facts as a suffix for a stats line, empty when the stats have none */
    fun injectSummary(stats: JSONObject): String {
        if (!stats.has("inject")) return ""
        // An absent "inject" key gives an empty suffix, but a null or empty value reads as NONE.
        // For example, {"inject":"x","injectWhy":"y"} gives "; inject x (y)".
        val inject = str(stats, "inject") ?: "NONE"
        val why = str(stats, "injectWhy")?.let { " ($it)" } ?: ""
        val switched = str(stats, "injectSwitched")?.let { "; switched $it" } ?: ""
        val profile = str(stats, "profile")?.let {
            "; profile $it, " +
                (if (stats.optBoolean("redirectApplied")) "redirect mode applied" else "no redirect mode")
        } ?: ""
        return "; inject $inject$why$switched$profile"
    }

    /** what is known about whether the redirect mode silences the phone mic */
    fun known(mic: JSONObject?): String = when {
        // A refused key outranks everything except a Call Sound test that proved silence. A
        // "silent" result outranks "heard".
        mic != null && str(mic, "key") == "refused" &&
            mic.optString("silence") != "silent" -> "NOT silent: this phone's audio refused the key"
        mic != null && str(mic, "silence") == "silent" -> "shown silent here by a Call Sound test"
        mic != null && str(mic, "silence") == "heard" ->
            "NOT silent: the other side was shown to hear this phone with it"
        else -> "not checked whether it is silent"
    }

    fun micLine(
        u: JSONObject?, setting: Boolean,
        memory: LocalMutes.Memory?,
        mic: JSONObject? = null,
        canMute: Boolean = true,
    ): String {
        // Once a redirect mode is known, its state alone decides the line, and the setting checks
        // below are skipped.
        val mode = mic?.let { str(it, "mode") }
        if (mic != null && mode != null) {
            val st = mic.optString("state")
            return when (st) {
                "on" -> "phone mic taken out of the call's route by $mode" +
                    (if (u != null && u.optBoolean("vendorMicMute")) " and asked to be silent via the vendor key" else "") +
                    ": ${known(mic)}"
                "waiting" -> if (u != null && u.optBoolean("vendorMicMute")) {
                    "phone mic asked to be silent via the vendor key: ${known(mic)}; " +
                        "$mode is not set yet (${mic.optString("note")})"
                } else {
                    "phone mic open until $mode is set (${mic.optString("note")})"
                }
                else -> if (u != null && u.optBoolean("micMuted")) {
                    "phone mic asked to be silent via " +
                        (if (u.optBoolean("telecomMicMute")) "Android (Telecom)" else "the vendor key") +
                        ": ${known(mic)} ($mode $st: ${mic.optString("note")})" +
                        (if (mic.optBoolean("held")) ", held until the owner changes the setting" else "") +
                        (if (mic.optBoolean("silencesVoice")) "; on this phone it silences the iPhone's voice too" else "")
                } else "phone mic open ($mode $st: ${mic.optString("note")})"
            }
        }
        if (mic != null && mic.optString("setting") == "open")
            return "phone mic open (setting open)"
        // The auto setting reads as open only while the helper has not muted the mic.
        if (mic != null && mic.optString("setting") == "auto" &&
            !(u?.optBoolean("micMuted") == true))
            return "phone mic open (${mic.optString("note")})"
        if (u == null) return "phone mic mute unknown (old helper)"
        if (!u.optBoolean("micMuted"))
            // The reasons are checked in order, and only the first that applies is reported.
            return when {
                !setting -> "phone mic not muted (setting off)"
                !canMute -> "phone mic not muted (setting on, but on this phone Android's mic mute " +
                    "also silences the injected voice)"
                memory == LocalMutes.Memory.BREAKS_UPLINK ->
                    "phone mic not muted (setting on, but on this phone the mute silenced the uplink)"
                u.optBoolean("unmuted") -> "phone mic mute undone by the uplink check"
                else -> "phone mic not muted"
            }
        val how = if (u.optBoolean("telecomMicMute")) "Android (Telecom)"
            else "the vendor key"
        val known = this.known(mic)
        val auto = if (mic != null && mic.optString("setting") == "auto")
            " (automatic: ${mic.optString("note").ifEmpty { "no redirect mode" }})" else ""
        // Only the first matching outcome is shown. "held" wins over a running check, and the
        // final fallback assumes an earlier call here proved the voice is heard.
        val outcome = when {
            u.optBoolean("held") ->
                ", held until the owner changes the setting (not checked during the call)" +
                    (if (mic != null && mic.optBoolean("silencesVoice"))
                        "; on this phone it silences the iPhone's voice too" else "")
            u.optString("state") == "checking" -> ", uplink check running"
            u.optString("unchecked") == "skipped" ->
                ", the uplink check is left out of this call (${u.optString("note")})"
            u.optBoolean("kept") ->
                ", kept although the uplink cannot be checked (" +
                    (if (u.optBoolean("telecomMicMute") || mic?.optString("setting") == "auto")
                        "the mute stays on until a failure is proven"
                    else "the vendor key is known to keep the injected voice") + ")"
            u.optString("state") == "unverified" ->
                ", the uplink cannot be checked on this phone (" +
                    (if (mic?.optString("setting") == "auto")
                        "the mute stays on until a failure is proven"
                    else "the vendor key is known to keep the injected voice") + ")"
            else -> ", the iPhone's voice was heard with it here before"
        }
        return "phone mic asked to be silent via $how: $known$auto$outcome"
    }

    /** One log line describing a changed (or checked) uplink
     * verdict, null when the verdict is unchanged or not worth a
     * line. */
    fun uplinkEvent(u: JSONObject, before: JSONObject?): String? {
        val state = u.optString("state")
        val unmuted = u.optBoolean("unmuted")
        // True only on the change to unmuted. A missing earlier report counts as that change.
        val undid = unmuted && before?.optBoolean("unmuted") != true
        // An undo during a running check is logged even though "checking" is otherwise silent.
        if (undid && state == "checking") return "call audio: ${u.optString("note")}"
        if (u.optString("unchecked") == "skipped")
            // The skip is logged once, on the first report that shows it.
            if (before?.optString("unchecked") == "skipped") return null
            else return "call audio: uplink check left out of this call: ${u.optString("note")}"
        // A repeated state produces no line unless it carries a fresh undo.
        if (state == before?.optString("state") && !undid) return null
        if (state == "checking") return null
        // An "off" state on the first report is not news.
        if (state == "off" && before == null) return null
        // A verdict reached without a check in this call is reported as such.
        if (u.has("checked") && !u.optBoolean("checked") && (state == "ok" || state == "unverified"))
            return "call audio: the uplink is not checked in this call" +
                u.optString("note").takeIf { it.isNotEmpty() }?.let { ": $it" }.orEmpty()
        return "call audio: uplink check $state" +
            u.optString("note").takeIf { it.isNotEmpty() }?.let { ": $it" }.orEmpty()
    }

    /** the microphone redirection as one log line, null without a
     * mode or when its state and verdict are unchanged. */
    fun micEvent(m: JSONObject, before: JSONObject?): String? {
        val mode = str(m, "mode") ?: return null
        val state = m.optString("state")
        val verdict = str(m, "verdict")
        // Only a change of state or verdict is logged. A new note or reassert count alone is not.
        if (before != null && before.optString("state") == state &&
            str(before, "verdict") == verdict) return null
        // An initial "waiting" is dropped, and the line comes when the mode actually changes
        // state.
        if (before == null && state == "waiting") return null
        return "call audio: $mode $state" +
            (verdict?.let { " ($it)" } ?: "") +
            (str(m, "note")?.let { ": $it" } ?: "") +
            (m.optInt("reasserts").takeIf { it > 0 }?.let { "; set again $it times" } ?: "")
    }

    /** A hint from the helper's capture counters: enough uplink
     *  frames arrived and none of them carried speech, so the iPhone
     *  may be silent or its microphone blocked. */
    fun silentIphone(stats: JSONObject): String? {
        // Missing counters default to -1, so they never trigger the hint. At least 250 frames are
        // needed before zero speech frames count.
        val frames = stats.optInt("uplinkFrames", -1)
        val speech = stats.optInt("uplinkSpeechFrames", -1)
        return if (frames >= 250 && speech == 0)
            "call audio: the iPhone sent $frames frames without any speech: " +
                "is its microphone allowed for RELIO (iOS Settings › Privacy › Microphone) and " +
                "the call not muted?"
        else null
    }

    /** The capture process's own errors, without their "capture:"
     *  prefix, or a fixed text when there are none. */
    fun captureErrors(info: JSONObject): String =
        info.optJSONArray("errors")?.let { e ->
            (0 until e.length()).map { e.optString(it) }
                .filter { it.startsWith("capture:") }
                .joinToString("; ") { it.removePrefix("capture:") }
                .ifEmpty { null }
        } ?: "no errors reported"

    /** A hint that the captured call audio carried no speech: the
     *  other side was silent, or the phone gives only a quiet copy. */
    fun silentFarEnd(stats: JSONObject, downFrames: Long): String? {
        // The frame count comes from the caller, but a missing speech counter (-1) still
        // suppresses the hint.
        val downSpeech = stats.optInt("downlinkSpeechFrames", -1)
        return if (downFrames >= 250L && downSpeech == 0)
            "call audio: the phone captured $downFrames frames of the call " +
                "without any speech in them: the other side was silent, or this phone " +
                "gives RELIO only a quiet copy of the call's audio"
        else null
    }

    /**
     * One-line description of the active call path, for the call log
     * and the failure diagnostic: which path will carry the call and,
     * if it stays silent, which part of it failed.
     *
     * @param setting the owner's "mute the phone mic during calls"
     *                setting now.
     * @param canMute this phone can mute without silencing the
     *                injected voice.
     * @param info helper runtime JSON ({capture, inject, uplink,
     *             errors, ...}).
     */
    fun pathLine(
        info: JSONObject,
        setting: Boolean,
        memory: LocalMutes.Memory?,
        canMute: Boolean = true,
    ): String {
        val out = str(info, "inject")
        val uplink = info.optJSONObject("uplink")
        val errors = info.optJSONArray("errors")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        }.orEmpty()
        // Injection errors keep their "inject:" prefix when shown.
        val injectErrors = errors.filter { it.startsWith("inject:") }
        val sb = StringBuilder("call audio path: ")
        // The profile the call uses and whether its redirect mode is
        // applied, only planned, or absent.
        val profile = str(info, "profile")
        // The profile part is written only when the helper reports a profile.
        if (profile != null) {
            val mode = info.optJSONObject("mic")?.let { str(it, "mode") }
            val bind = when {
                // "Applied" outranks a planned mode, which is shown as not set yet.
                info.optBoolean("redirectApplied") ->
                    " (redirect mode applied)"
                mode != null ->
                    " (redirect mode $mode planned, not set yet)"
                else -> " (no redirect mode)"
            }
            sb.append("profile ").append(profile).append(bind)
            val left = info.optJSONObject("direct")?.let { str(it, "left") }
            if (left != null) sb.append(", left direct: ").append(left)
            sb.append("; ")
        }
        sb.append("capture ").append(str(info, "capture") ?: "NONE (the iPhone hears nothing)")
        if (out != null) {
            sb.append(", uplink injection open via ").append(out)
                .append(" (routed ").append(str(info, "routed") ?: "?")
            when {
                // A mix inside the HAL is reported instead of any routedToCall value.
                info.optBoolean("routeInHal", false) ->
                    sb.append(": mixed into the call inside the audio HAL")
                // Only an explicit false is reported; an absent value says nothing.
                info.has("routedToCall") && !info.isNull("routedToCall") &&
                    !info.optBoolean("routedToCall") ->
                    sb.append(": NOT the call's uplink, the other side may not hear the iPhone")
            }
            sb.append(')')
            // This note is appended after the closing parenthesis of the routing detail.
            if (info.optBoolean("interceptInjectDead"))
                sb.append(" (not via intercept: this phone's audio configuration has no ")
                    .append("afe-proxy-playback path, the interception API's uplink would go nowhere)")
        } else {
            sb.append(", uplink injection NOT open: the other side cannot hear the iPhone")
        }
        // Earlier failed injection attempts, so a verdict does not read
        // like a first and only attempt.
        if (out != null && injectErrors.isNotEmpty())
            sb.append(" after ").append(injectErrors.joinToString("; "))
        if (out == null && injectErrors.isNotEmpty())
            sb.append(" (").append(injectErrors.joinToString("; ")).append(')')
        // The helper's own reason for an injection that was never opened.
        if (out == null && injectErrors.isEmpty())
            str(info, "injectWhy")?.let { sb.append(" (").append(it).append(')') }
        str(info, "injectSwitched")?.let { sb.append("; injection switched during the call: ").append(it) }
        // How long after the call's start the injection opened.
        info.optLong("openWaitMs", -1L).takeIf { it >= 1000 }?.let {
            sb.append("; opened ").append("%.1f".format(it / 1000.0))
                .append(" s after the start (waited for the call's audio)")
        }
        // The "uplink" object is what micLine reads as its u argument.
        sb.append("; ").append(micLine(uplink, setting, memory, info.optJSONObject("mic"), canMute))
        str(info, "earpiece")?.let { sb.append("; earpiece ").append(it) }
        info.optJSONObject("voiceVolume")?.let { v ->
            volumeText(v)?.let { sb.append(" (").append(it).append(')') }
        }
        // Errors that are not already shown next to the injection.
        val rest = errors - injectErrors.toSet()
        if (rest.isNotEmpty()) sb.append("; errors: ").append(rest.joinToString("; "))
        return sb.toString()
    }
}
