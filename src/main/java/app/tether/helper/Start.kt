package app.tether.helper

import android.media.AudioDeviceInfo
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * One start of the call's audio: what the app asked for, the injection and the capture opened for
 * it, the phone mic's mute, and the start report ("info") the app reads.
 */
class Start(val ask: Ask, env: PathOpener.Env, keeper: CaptureKeeper<Capture>) {

    /** The app's start message. */
    class Ask(o: JSONObject) {
        val rate: Int = o.optInt("rate", 16000).takeIf { it in 8000..48000 } ?: 16000
        /** "auto" or a capture method. */
        val capture: String = o.optString("capture").ifEmpty { "auto" }
        /** "auto" or the injection method to open first. */
        val inject: String = o.optString("inject").ifEmpty { "auto" }
        /** The delay the uplink steering starts from. */
        val injectMs: Int = o.optInt("injectMs", 40)
        val mic: MicPath.Setting = MicPath.Setting.of(o.optString("mic"))
        /** The app wants the phone's own mic muted. */
        val muted: Boolean = o.optBoolean("muted")
        /** A Call Sound test's start, not a bridged call's. */
        val test: Boolean = o.optBoolean("test")
        /** Set when this phone listens for the Partner Test. */
        val twin: String? = o.optString("twin").ifEmpty { null }
    }

    private val describe: (Throwable) -> String = CallAudio::describe
    private val gate = OpenGate()
    private val reopen = ReopenCapture(ask.rate, env, gate, keeper)
    private val injects = InjectOpener(ask.rate, env, gate)
    private val began = HelperMain.monoMs()

    /** Every failed open and mute of this start, as `<kind>:<method> <error>`. */
    val errors: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    @Volatile var inject: PathOpener.Opened<Inject>? = null
        private set
    @Volatile var capture: PathOpener.Opened<Capture>? = null
        private set
    @Volatile var plan: LocalMutes.Plan = LocalMutes.Plan.NONE
        private set
    private var openWaitMs = -1L
    private val interceptDead = CallAudio.interceptDead()

    val profile: DirectPath.Profile
        get() = if (inject?.method == "direct") DirectPath.Profile.DIRECT else DirectPath.Profile.CLASSIC

    /** Opens the injection, then the capture, then mutes the mic as asked. */
    @Throws(InterruptedException::class)
    fun open() {
        val sdk = Build.VERSION.SDK_INT
        inject = injects.run(InjectOpener.order(ask.inject, CallAudio.caps(), sdk, interceptDead, ask.test, errors), errors)
        if (inject != null) openWaitMs = HelperMain.monoMs() - began
        capture = reopen.run(ReopenCapture.order(ask.capture, ask.inject, sdk), errors)
        mute()
    }

    /** Opens a capture again after the last one ended; null while none opens. */
    @Throws(InterruptedException::class)
    fun reopenCapture(): PathOpener.Opened<Capture>? =
        reopen.run(ReopenCapture.order(ask.capture, ask.inject, Build.VERSION.SDK_INT), errors).also { capture = it }

    private fun mute() {
        val p = LocalMutes.plan(CallAudio.silence, ask.muted && ask.mic != MicPath.Setting.OPEN, check = false,
            inject = inject?.method)
        try {
            if (p.vendorMic) CallAudio.micKey(CallAudio.silence, true)?.let { ShellEnv.audioManager.setParameters(it) }
            if (p.telecomMic) ShellEnv.audioManager.isMicrophoneMute = true
            plan = p
        } catch (e: Throwable) {
            errors.add("mic:mute ${describe(e)}")
        }
    }

    /** Takes the mute of this start off again. */
    fun unmute() {
        val p = plan
        plan = LocalMutes.undone(p)
        try {
            if (p.vendorMic) CallAudio.micKey(CallAudio.silence, false)?.let { ShellEnv.audioManager.setParameters(it) }
            if (p.telecomMic) ShellEnv.audioManager.isMicrophoneMute = false
        } catch (e: Throwable) {
            errors.add("mic:unmute ${describe(e)}")
        }
    }

    /** The start report. */
    fun info(): JSONObject {
        val inj = inject
        val type = inj?.path?.routedType() ?: -1
        return JSONObject()
            .put("profile", profile.wire)
            .put("capture", capture?.method ?: JSONObject.NULL)
            .put("captureWhy", capture?.why)
            .put("inject", inj?.method ?: JSONObject.NULL)
            .put("injectWhy", inj?.why ?: "no injection method opened")
            .put("routed", InjectOpener.routedName(type))
            .put("routeInHal", false)
            .apply {
                if (inj != null && (type >= 0 || inj.method == "intercept"))
                    put("routedToCall", inj.method == "intercept" || type == AudioDeviceInfo.TYPE_TELEPHONY)
            }
            .put("interceptInjectDead", interceptDead)
            .put("errors", JSONArray(errors.toList()))
            .put("openWaitMs", openWaitMs)
            .put("rate", ask.rate)
            .put("uplink", uplink())
            .put("mic", JSONObject().put("setting", ask.mic.wire).put("layer", layer().wire)
                .put("note", "no redirect mode: this helper does not set one"))
            .put("voiceVolume", CallAudio.voiceVolume())
    }

    private fun layer(): MicPath.Layer = when {
        plan.vendorMic -> MicPath.Layer.VENDOR_MUTE
        plan.telecomMic -> MicPath.Layer.TELECOM_MUTE
        else -> MicPath.Layer.OPEN
    }

    /** The phone mic's mute as the uplink report gives it. */
    fun uplink(): JSONObject = JSONObject()
        .put("micMuted", plan.micMuted)
        .put("vendorMicMute", plan.vendorMic)
        .put("telecomMicMute", plan.telecomMic)
        .put("state", if (plan.micMuted) "unverified" else "off")
        .put("checked", false)
        .put("note", "this helper does not check the uplink")
}
