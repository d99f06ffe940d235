package app.tether.helper

import android.media.AudioDeviceInfo
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * One start of the call's audio: what the app asked for, the injection and the capture opened for
 * it, the phone mic's hand-over to the call (a mute, or a redirect mode under its [RedirectGuard]),
 * and the start, mic and uplink reports the app reads.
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
        /** What each redirect mode did on this line before. */
        val redirectMemory: Map<MicPath.Redirect, MicPath.Verdict> = MicPath.memoryOf(o.optJSONObject("redirectMemory"))
        /** The app wants the mute's uplink checked. */
        val check: Boolean = o.optBoolean("check")
        /** What the mute's check found on this line before. */
        val muteMemory: LocalMutes.Memory? = LocalMutes.Memory.of(o.optString("muteMemory"))
        /** The mic layer asked for from the start (a hold test's round), as micLayer asks it mid-call. */
        val layer: MicPath.Layer? = MicPath.Layer.of(o.optString("layer"))
        /** A hold test's start: its redirect mode is kept past a cut, undone only after the longer silence ([RedirectGuard]'s hold). */
        val hold: Boolean = o.optBoolean("hold")
        /** What each mute layer did on each route of this line before, for the mic ladder. */
        val micLayers: Map<String, Map<MicLadder.Rung, MicLadder.State>> = MicLadder.memoryOf(o.optJSONObject("micLayers"))
        /** The injection methods that never played in this line's calls, and those a second call confirmed. */
        val later: List<String> = strings(o.optJSONArray("later"))
        val laterConfirmed: List<String> = strings(o.optJSONArray("laterConfirmed"))

        private fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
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

    /** The watchdog of the redirect mode that keeps the mic out of the call, once one was started. */
    @Volatile var guard: RedirectGuard? = null
        private set
    /** The uplink check of the mute, when the plan asks for one. */
    @Volatile var check: UplinkCheck? = null
        private set
    /** The layer the app asked for at the start or mid-call (micLayer), in place of the setting's. */
    @Volatile private var asked: MicPath.Layer? = ask.layer
    /** A mute held while the mic changes hands, until the redirect mode takes it. */
    @Volatile private var held = false
    private val release = CrossChange()
    private val gap = ModeGap()
    private var lastHealth = CrossChange.Health(null, null)

    val profile: DirectPath.Profile
        get() = if (inject?.method == "direct") DirectPath.Profile.DIRECT else DirectPath.Profile.CLASSIC

    /** Opens the injection, then the capture, then mutes the mic as asked. */
    @Throws(InterruptedException::class)
    fun open() {
        val sdk = Build.VERSION.SDK_INT
        val order = InjectOpener.order(ask.inject, CallAudio.caps(), sdk, interceptDead, ask.test, errors)
        // A method that never played in this line's calls is tried behind the others (intercept only where no redirect mode needs it).
        inject = injects.run(UplinkRoutes.later(order,
            UplinkRoutes.demoted(order, ask.later, ask.laterConfirmed, ask.inject, redirect(ask.mic, "intercept") != null)), errors)
        if (inject != null) openWaitMs = HelperMain.monoMs() - began
        capture = reopen.run(ReopenCapture.order(ask.capture, ask.inject, sdk), errors)
        mute()
    }

    /** Opens a capture again after the last one ended; null while none opens. */
    @Throws(InterruptedException::class)
    fun reopenCapture(): PathOpener.Opened<Capture>? =
        reopen.run(ReopenCapture.order(ask.capture, ask.inject, Build.VERSION.SDK_INT), errors).also { capture = it }

    private fun mute() = hand(MicTransition.Cause.CALL_START, when (asked) {
        null -> redirect(ask.mic)
        MicPath.Layer.REDIRECT -> redirect(MicPath.Setting.AUTO)
        else -> null
    })

    /** The redirect mode [setting] takes in this call with the injection [method], or null. */
    private fun redirect(setting: MicPath.Setting, method: String? = inject?.method): MicPath.Redirect? = MicPath.choose(Build.VERSION.SDK_INT, setting,
        MicPath.Mode.callModeOf(CallAudio.mode()), method, true, ask.redirectMemory, SocGate.samsung(CallAudio.family))

    /** Hands the mic to the call anew for [cause]: to the redirect mode [next], else to the layer's mute. */
    @Synchronized
    private fun hand(cause: MicTransition.Cause, next: MicPath.Redirect?) {
        val g = guard
        val setting = if (asked == MicPath.Layer.OPEN) MicPath.Setting.OPEN else ask.mic
        val steps = MicTransition.steps(cause, g != null && g.holding && g.state != RedirectGuard.State.WAITING,
            g?.holding == true, g?.redirect, next, held, setting, layerPlan().check)
        for (step in steps) when (step) {
            MicTransition.Step.KEEP -> {}
            MicTransition.Step.MUTE_FIRST -> set(heldPlan())
            MicTransition.Step.RELEASE_MODE -> { g?.let { mode(it.redirect.callMode) }; guard = null }
            MicTransition.Step.START_REDIRECT -> {
                if (MicTransition.liftsHeldMute(cause, false)) { held = false; set(LocalMutes.Plan.NONE) }
                guard = RedirectGuard(next!!, waitDownlink = true, speechCheck = MicPath.wantSpeechCheck(ask.redirectMemory[next]),
                    trusted = ask.redirectMemory[next] == MicPath.Verdict.OK,
                    silentUplinkKept = MicPath.SILENT_UPLINK_KEPT.takeIf {
                        MicPath.uplinkOnlyInRedirect(CallAudio.family == AudioFamily.MEDIATEK, Build.MODEL, Build.DEVICE) },
                    hold = ask.hold)
            }
            MicTransition.Step.APPLY_PLAN -> { held = false; set(layerPlan()) }
            MicTransition.Step.HOLD_MUTE -> held = true
            MicTransition.Step.START_CHECK -> check = UplinkCheck()
        }
        // A redirect mode not set yet has nothing to release when the mic goes elsewhere.
        if (next == null && guard?.state == RedirectGuard.State.WAITING) guard = null
    }

    /** The mute of the layer the app asked for, else the one its mute and the setting take on this phone. */
    private fun layerPlan(): LocalMutes.Plan = when (asked) {
        MicPath.Layer.VENDOR_MUTE -> LocalMutes.Plan(CallAudio.silence.vendorMicKeys, false, false)
        MicPath.Layer.TELECOM_MUTE -> LocalMutes.Plan(false, true, false)
        MicPath.Layer.OPEN -> LocalMutes.Plan.NONE
        // The automatic setting leaves the mic open where the ladder does: each mute failed on this route or silences the voice.
        else -> if (ask.mic == MicPath.Setting.AUTO && pick().rung == MicLadder.Rung.OPEN) LocalMutes.Plan.NONE
            else LocalMutes.plan(CallAudio.silence, ask.muted && ask.mic != MicPath.Setting.OPEN, ask.check, inject?.method)
                .let { it.copy(check = it.check && wantsCheck(it)) }
    }

    /** Whether the mute [p] is checked as the app asks: only an unproven one, where a check can prove it (MicLadder.wantsCheck). */
    private fun wantsCheck(p: LocalMutes.Plan): Boolean = MicLadder.wantsCheck(
        pick(if (p.vendorMic) MicLadder.Rung.VENDOR else MicLadder.Rung.TELECOM), inject?.method, mediatek(),
        ask.muteMemory == LocalMutes.Memory.UNVERIFIED, ask.test)

    private fun mediatek(): Boolean = StableCall.mediatekAudio(CallAudio.silence, Soc.live)

    /** The mute that holds the mic shut while it changes hands. */
    private fun heldPlan(): LocalMutes.Plan =
        MicTransition.heldPlan(MicTransition.choose(pick(), CallAudio.silence).means)

    /** The mic ladder's pick for the injection, from what the app remembers of its mute layers (micLayers). */
    private fun pick(forced: MicLadder.Rung? = null): MicLadder.Pick = MicLadder.pick(CallAudio.silence, mediatek(),
        inject?.method, ask.micLayers[inject?.method].orEmpty(), forced)

    /** Puts the phone mic's mute to [p], changing only what differs from the mute in place. */
    private fun set(p: LocalMutes.Plan) {
        val was = plan
        try {
            if (p.vendorMic != was.vendorMic) CallAudio.micKey(CallAudio.silence, p.vendorMic)?.let { ShellEnv.audioManager.setParameters(it) }
            if (p.telecomMic != was.telecomMic) ShellEnv.audioManager.isMicrophoneMute = p.telecomMic
            plan = p
        } catch (e: Throwable) {
            errors.add("mic:${if (p.micMuted) "mute" else "unmute"} ${describe(e)}")
        }
    }

    private fun mode(m: Int) {
        try {
            ShellEnv.audioManager.mode = m
        } catch (e: Throwable) {
            errors.add("mic:mode ${describe(e)}")
        }
    }

    /** The app asks for the mic [layer] mid-call, "" for the redirect mode; false for no such layer. */
    @Synchronized
    fun micLayer(layer: String): Boolean {
        val want = if (layer.isEmpty()) MicPath.Layer.REDIRECT else MicPath.Layer.of(layer) ?: return false
        asked = want
        hand(MicTransition.Cause.USER_SETTING, if (want == MicPath.Layer.REDIRECT) redirect(MicPath.Setting.AUTO) else null)
        return true
    }

    /** Whether a check of the mic needs the uplink as this phone sends it. */
    fun wantsUplink(): Boolean = check != null || guard?.check != null

    /**
     * One second of the call for the mic: the mute's check, the lift of a call mute a mode dip left
     * ([ModeGap]), the redirect mode's watchdog and what it asks, and the judgement of a release of
     * the mode ([CrossChange]), which may set the mode again once. Returns the watchdog's action.
     */
    @Synchronized
    fun second(s: RedirectGuard.Second, health: CrossChange.Health, nowMs: Long): RedirectGuard.Action {
        if (gap.look(MicPath.Mode.isCall(s.audioMode), false, nowMs) == ModeGap.Step.BACK && lift()) gap.done()
        check?.let { c -> if (s.uplink != null && c.window(s.uplink) == UplinkCheck.Action.UNMUTE) set(LocalMutes.undone(plan)) }
        val before = lastHealth
        lastHealth = health
        val g = guard ?: return RedirectGuard.Action.NONE
        var a = g.second(s)
        if (release.pending != null && release.second(nowMs, health, g.mayRollback) == CrossChange.Decision.ROLLBACK)
            a = g.rollback(release.note)
        when (a) {
            RedirectGuard.Action.APPLY, RedirectGuard.Action.REASSERT -> {
                mode(g.redirect.audioMode)
                // The redirect mode has the mic now: a held mute comes off (MicTransition.liftsHeldMute).
                held = false
            }
            RedirectGuard.Action.REVERT -> {
                mode(g.redirect.callMode)
                release.cancel("undone again")
                release.begin(CrossChange.Kind.MODE_RELEASE, nowMs, before)
                hand(MicTransition.Cause.REDIRECT_LOST, null)
            }
            RedirectGuard.Action.NONE -> {}
        }
        if (g.holding) set(if (MicTransition.muteNow(held, g.micExposedNow)) heldPlan() else LocalMutes.Plan.NONE)
        return a
    }

    /** Takes off a call mute that a dip of the mode left and this start does not hold; true once none is on. */
    private fun lift(): Boolean = plan.telecomMic || runCatching {
        val am = ShellEnv.audioManager
        if (am.isMicrophoneMute) am.isMicrophoneMute = false
        !am.isMicrophoneMute
    }.getOrDefault(false)

    /** Takes the mute of this start off again, and its redirect mode where it still stands. */
    fun unmute() {
        guard?.let { if (CallAudio.mode() == it.redirect.audioMode) mode(it.redirect.callMode) }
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
            // The vendor's mix keys route this injection inside the audio HAL.
            .put("routeInHal", inj != null && MixKeys.live.applied?.method == inj.method)
            .putOpt("mix", MixKeys.live.json())
            .apply {
                if (inj != null && (type >= 0 || inj.method == "intercept"))
                    put("routedToCall", inj.method == "intercept" || type == AudioDeviceInfo.TYPE_TELEPHONY)
            }
            .put("interceptInjectDead", interceptDead)
            .put("errors", JSONArray(errors.toList()))
            .put("openWaitMs", openWaitMs)
            .put("rate", ask.rate)
            .put("uplink", uplink())
            .put("mic", mic())
            .put("voiceVolume", CallAudio.voiceVolume())
    }

    fun layer(): MicPath.Layer = when {
        held -> MicPath.Layer.HELD_MUTE
        guard?.holding == true -> MicPath.Layer.REDIRECT
        plan.vendorMic -> MicPath.Layer.VENDOR_MUTE
        plan.telecomMic -> MicPath.Layer.TELECOM_MUTE
        else -> MicPath.Layer.OPEN
    }

    /** The mic report: the setting, the layer the mic is on, and the redirect mode's state and verdict, or why none. */
    fun mic(): JSONObject = JSONObject().put("setting", ask.mic.wire).put("layer", layer().wire)
        .put("path", if (plan.micMuted) "muted" else "open")
        .apply {
            val g = guard
            if (g != null) put("mode", g.redirect.wire).put("state", g.state.wire).put("verdict", g.verdict?.wire)
                .put("evidence", g.verdictEvidence).put("note", g.note).put("reasserts", g.reasserts)
            else put("note", if (ask.mic != MicPath.Setting.AUTO) "no redirect mode with the mic setting ${ask.mic.wire}"
                else MicPath.noRedirectWhy(Build.VERSION.SDK_INT, inject?.method, MicPath.Mode.callModeOf(CallAudio.mode()),
                    ask.redirectMemory, SocGate.samsung(CallAudio.family)))
        }

    /** The phone mic's mute as the uplink report gives it, with its check or why it has none. */
    fun uplink(): JSONObject = JSONObject()
        .put("micMuted", plan.micMuted)
        .put("vendorMicMute", plan.vendorMic)
        .put("telecomMicMute", plan.telecomMic)
        .apply {
            val c = check
            if (c != null) put("state", c.state.wire).put("checked", c.done && !c.failed).put("unmuted", c.unmuted).put("note", c.note)
            else {
                put("state", if (plan.micMuted) ask.muteMemory?.wire ?: "unverified" else "off").put("checked", false)
                if (plan.micMuted) put("unchecked", if (ask.muteMemory != null) "remembered" else "skipped")
                    .put("note", StableCall.autoCheckSkip(inject?.method, mediatek()).takeIf { ask.check }
                        ?: ask.muteMemory?.let { "the mute's check on this line: ${it.wire}" } ?: "the app asked for no check")
            }
        }
}
