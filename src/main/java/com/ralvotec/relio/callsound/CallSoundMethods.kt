package com.ralvotec.relio.callsound

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.util.Log

import app.tether.TetherApp
import app.tether.helper.CallAudio
import app.tether.helper.DirectPath
import app.tether.helper.InjectMethods
import app.tether.helper.LocalMutes
import app.tether.helper.MethodOrder
import app.tether.helper.MicFact
import app.tether.helper.MicLadder
import app.tether.helper.MicPath
import app.tether.helper.Soc
import app.tether.helper.SocGate
import app.tether.helper.StableCall
import app.tether.link.LinkLog
import app.tether.telecom.CallRegistry

import com.ralvotec.relio.CallAudioEvidenceDatabase
import com.ralvotec.relio.RelioCallVerdicts
import com.ralvotec.relio.RelioDb

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object CallSoundMethods {
    @Volatile private var store: MethodEvidence.Store? = null

    /** Key under which the moment the inject pin was cleared is kept. */
    const val PIN_CLEARED_AT = "inject_pin_cleared_at"

    /** The evidence store, opened once: relio.db when it opens, memory otherwise. */
    fun store(ctx: Context): MethodEvidence.Store = store ?: synchronized(this) {
        val appCtx = ctx.applicationContext
        // Double-checked: the field is read again under the lock so that only one store is built.
        // When relio.db cannot be opened, evidence lives in memory and is lost with the process.
        // Either store is wrapped so that every qualifying failed call marks the profile sync due.
        store ?: (runCatching { CallAudioEvidenceDatabase(RelioDb.get(appCtx)) }
            .getOrElse {
                Log.w(TAG, "call audio evidence: relio.db not opened (${it.javaClass.simpleName}); kept in memory")
                null
            } ?: MethodEvidence.MemoryStore())
            .let { FailureWatch(it) { AudioProfilesSync.markDue(appCtx) } }
            .also { store = it }
    }

    /**
     * Passes every call to [inner] and runs [onFailure] whenever a failed call is
     * added; a throwing [onFailure] is ignored.
     */
    class FailureWatch(
        private val inner: MethodEvidence.Store,
        private val onFailure: () -> Unit,
    ) : MethodEvidence.Store {
        override fun add(e: MethodEvidence.Evidence) {
            inner.add(e)
            // The row is added before [onFailure] runs, so a failing callback never loses the
            // evidence and never reaches the caller.
            if (failedCall(e)) runCatching(onFailure)
        }
        override fun all() = inner.all()
        override fun prune(before: Long, keep: Int) = inner.prune(before, keep)
    }

    /** A negative, qualifying outcome from a call or from the owner. */
    fun failedCall(e: MethodEvidence.Evidence) = (e.source == CALL || e.source == OWNER) &&
        e.outcome.sign == MethodEvidence.Sign.NEGATIVE && e.outcome.qualifies

    const val CALL = "call"
    private const val OWNER = "owner"

    /** Distinct calls that must carry after the last stall before a capture is ordered. */
    const val CARRIED_CALLS = 2

    private const val TAG = "Tether"

    fun context(net: RelioCallVerdicts.Net) = MethodEvidence.Context(
        net.key.model, net.key.fingerprint, net.key.line, net.mccmnc, net.slot, net.key.domain, net.dir)

    fun device(caps: org.json.JSONObject?) = AudioProfilesFeed.Device(
        Build.MANUFACTURER ?: "", Build.MODEL ?: "", Build.DEVICE ?: "", Build.FINGERPRINT ?: "",
        app.tether.helper.CallAudio.family.wire, Build.VERSION.SDK_INT, caps)

    /** Routes the evidence shows wrong for this fingerprint; empty when it cannot be read.
     *  [rows] avoids reading the store again when the caller already holds it. */
    fun shownWrong(ctx: Context, net: RelioCallVerdicts.Net,
        rows: List<MethodEvidence.Evidence>? = null): Set<String> =
        runCatching { MethodEvidence.shownWrong(rows ?: store(ctx).all(), net.key.fingerprint, System.currentTimeMillis()) }
            .getOrDefault(emptySet())

    /** This call's method order, or null when it could not be built. */
    fun plan(ctx: Context, net: RelioCallVerdicts.Net, pin: String, caps: org.json.JSONObject?): AppMethodOrder.Plan? =
        runCatching {
            val now = System.currentTimeMillis()
            val prior = AudioProfilesFeed.priorFor(AudioProfilesSync.current(ctx), device(caps), now)
            AppMethodOrder.forCall(context(net), store(ctx).all(), prior, pin, now)
        }.onFailure { Log.w(TAG, "call audio order: ${it.javaClass.simpleName}") }.getOrNull()

    /** Hold shapes from the recent hold runs and the given evidence. */
    fun shapes(ctx: Context, rows: List<MethodEvidence.Evidence>): List<HoldProbe.Shape> =
        runCatching { HoldProbe.shapes(CallSoundTest.db(ctx).holdRuns(HOLD_RUNS_KEPT), rows) }
            .onFailure { Log.w(TAG, "hold shapes: ${it.javaClass.simpleName}") }.getOrDefault(emptyList())

    const val HOLD_RUNS_KEPT = 200

    /**
     * The profile a real call would get: the direct-path choice, possibly replaced by a
     * microphone lead, together with the order that is actually sent.
     */
    fun realCall(
        ctx: Context,
        net: RelioCallVerdicts.Net,
        plan: AppMethodOrder.Plan?,
        pin: String,
        caps: org.json.JSONObject?,
        mic: MicPath.Setting,
        sdk: Int = Build.VERSION.SDK_INT,
    ): RealCall {
        // The plan's own pin wins over the one passed in.
        val orderPin = plan?.pin ?: pin
        val chosen = runCatching {
            val rows = store(ctx).all()
            val holdShapes = shapes(ctx, rows)
            val fingerprint = net.key.fingerprint
            val opens = openRuns(ctx, net, mic)
            val fieldPassed = runCatching { FieldTest.passed(rows, fingerprint) }.getOrDefault(emptyList())
            val guess = runCatching { CallSoundTest.guess() }.getOrNull()
            val adaptive = guess?.let { g ->
                runCatching {
                    // Without a guess, or when adaptive ordering throws, no route counts as
                    // adaptive, so new routes need a field pass.
                    AdaptiveOrder.plan(g, plan?.classes ?: emptyMap(), shownWrong(ctx, net, rows)).adaptive
                }.getOrNull()
            } ?: emptyList()
            val samsung = guess != null && guess.samsung
            val holdLead = HoldProbe.holdLead(rows, fingerprint, holdShapes, opens)
            val classicLead = plan?.let {
                HoldProbe.classicLead(rows, fingerprint, holdShapes, it.classes, it.order, opens) { r ->
                    mayOpen(r, fieldPassed, adaptive, samsung)
                }
            }
            // telephonyOut counts only when present and not JSON null; with no caps the flag
            // itself is null.
            DirectProfile.choose(
                sdk,
                caps?.let { it.has("telephonyOut") && !it.isNull("telephonyOut") },
                plan?.classes ?: emptyMap(),
                plan?.feed,
                orderPin,
                holdLead,
                classicLead,
            )
        }.onFailure { Log.w(TAG, "call audio profile: ${it.javaClass.simpleName}") }.getOrNull()
        // A microphone lead replaces the direct-path choice only when [micLead] finds one. It
        // returns null whenever the choice is null.
        val profile = micLead(ctx, net, plan, chosen, orderPin, caps, mic) ?: chosen
        return RealCall(
            plan,
            profile,
            DirectProfile.sent(plan, profile),
            orderPin,
        )
    }

    /**
     * The route a real call would try first, read through [realCall]; null when it
     * cannot be worked out.
     */
    fun firstInRealCalls(
        ctx: Context,
        net: RelioCallVerdicts.Net,
        pin: String,
        caps: org.json.JSONObject?,
        mic: MicPath.Setting,
    ): String? = runCatching {
        val call = realCall(ctx, net, plan(ctx, net, pin, caps), pin, caps, mic)
        val later = runCatching { RelioCallVerdicts.get(ctx).injectLater(net.key) }.getOrDefault(emptyList())
        // The inject lead counts only when caps say true explicitly.
        DirectProfile.first(call.profile, call.sent, call.pin, later, caps?.optBoolean("injectLead") == true)
    }.getOrNull()

    /**
     * The route real calls lead with when it is proven for this line but not among
     * [tested]; null otherwise.
     */
    fun keeps(app: TetherApp, net: RelioCallVerdicts.Net, tested: Set<String>): String? = runCatching {
        val hello = app.hub.helper.hello
        val caps = hello?.optJSONObject("caps")
        val pin = app.prefs.getString("inject", "auto") ?: "auto"
        val first = firstInRealCalls(app, net, pin, caps, app.hub.audio.mic)
        // A route the caller already tested is not reported.
        if (first == null || first in tested) return@runCatching null
        val plan = plan(app, net, pin, caps)
        // Only a PROVEN route is returned; any other class gives null.
        first.takeIf { plan?.classes?.get(it) == MethodOrder.Klass.PROVEN }
    }.getOrNull()

    /** Whether the attempt loop may open this route: old routes always, new ones only
     *  once field-passed or adaptively ordered without a test-first gate. */
    fun mayOpen(
        route: String,
        fieldPassed: Collection<String>,
        adaptive: Collection<String>,
        samsung: Boolean,
    ): Boolean = route !in InjectMethods.NEW ||
        route in fieldPassed ||
        (route in adaptive && !SocGate.testFirst(route, samsung))

    /**
     * 0 when the package info cannot be read.
     */
    private fun versionCode(ctx: Context): Long = runCatching {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode
    }.getOrDefault(0L)

    fun recordStartInfo(ctx: Context, net: RelioCallVerdicts.Net, o: org.json.JSONObject, callStartedAt: Long): List<String> = runCatching {
        // Android's org.json reads a JSON null as the text "null"; it is kept as an empty capture.
        val capture = o.optString("capture").takeUnless { it == "null" } ?: ""
        // Falls back to the mic path when the layer is empty; no mic object gives "".
        val layer = o.optJSONObject("mic")?.let { it.optString("layer").ifEmpty { it.optString("path") } } ?: ""
        buildList {
            for ((route, outcome) in MethodEvidence.fromStartInfo(o)) {
                // A log line is produced only for rows [MethodEvidence.record] accepted.
                if (MethodEvidence.record(store(ctx), row(ctx, net, route, outcome, callStartedAt, layer, capture, CALL))) {
                    add("call audio: $route ${outcome.wire.lowercase(Locale.ROOT).replace('_', ' ')} in this call on ${net.key.label} (route evidence)")
                }
            }
        }
    }.getOrDefault(emptyList())

    /** Records that the route's check passed in this call. */
    fun recordCheckOk(ctx: Context, net: RelioCallVerdicts.Net, route: String, callStartedAt: Long, layer: String = ""): Boolean = runCatching {
        route.isNotEmpty() && MethodEvidence.record(store(ctx),
            row(ctx, net, route, MethodEvidence.Outcome.CHECK_OK, callStartedAt, layer, "", CALL))
    }.getOrDefault(false)

    /** Records that the route broke the mute, only for layers that mute. */
    fun recordMuteBreaks(ctx: Context, net: RelioCallVerdicts.Net, route: String, callStartedAt: Long, layer: String): Boolean = runCatching {
        // Nothing is recorded for an empty route or a layer that does not mute.
        route.isNotEmpty() && layer in MethodEvidence.MUTED_LAYERS && MethodEvidence.record(store(ctx),
            row(ctx, net, route, MethodEvidence.Outcome.MUTE_BREAKS, callStartedAt, layer, "", CALL))
    }.getOrDefault(false)

    /**
     * Stamped now with weight 1 and the outcome's own strength.
     */
    private fun row(ctx: Context, net: RelioCallVerdicts.Net, route: String, outcome: MethodEvidence.Outcome,
        callStartedAt: Long, layer: String, capture: String, source: String) = MethodEvidence.Evidence(
        System.currentTimeMillis(), net.key.model, net.key.fingerprint, net.key.line, net.mccmnc,
        net.slot, net.rat, net.key.domain, net.dir, route, layer, capture, outcome,
        outcome.strength, source, 1, versionCode(ctx), callStartedAt)

    /** The microphone layer states per route as JSON; null when there are none or they
     *  cannot be read. */
    fun micLayers(ctx: Context, net: RelioCallVerdicts.Net): org.json.JSONObject? = runCatching {
        // Null rather than an empty object when no layer has a state.
        layerStates(ctx, net).takeIf { it.isNotEmpty() }?.let { layers ->
            org.json.JSONObject().also { all ->
                for ((layer, rungs) in layers) all.put(layer, org.json.JSONObject(rungs))
            }
        }
    }.getOrNull()

    private fun layerStates(
        ctx: Context, net: RelioCallVerdicts.Net,
    ): Map<String, Map<String, String>> {
        val mediatekCall = mediatekByDesign()
        return MethodEvidence.micLayers(
            InjectMethods.ALL,
            context(net), store(ctx).all(), System.currentTimeMillis(),
            mutedIs(),
        ) { layer ->
            MicLadder.checkProves(CallAudio.silence, mediatekCall, MicLadder.Rung.of(layer))
        }
    }

    /** Whether this phone's call audio runs the MediaTek way; an unreadable SoC counts as other. */
    private fun mediatekByDesign(): Boolean =
        app.tether.helper.StableCall.mediatekAudio(
            app.tether.helper.CallAudio.silence,
            runCatching { app.tether.helper.Soc.live }.getOrDefault(app.tether.helper.Soc.OTHER))

    /** Whether a mute on this route still waits for its verdict; false when anything is missing. */
    fun awaitsMuteNo(ctx: Context, net: RelioCallVerdicts.Net?, route: String?): Boolean = runCatching {
        // Missing net or route, or any failure, reads as not waiting.
        net != null && route != null &&
            MethodEvidence.awaitsMuteNo(layerStates(ctx, net), route)
    }.getOrDefault(false)

    /** Whether the microphone may be open on a route: fixed by OPEN and MUTE, and for AUTO
     *  by the ladder's pick, open when the pick fails. */
    fun openRuns(
        ctx: Context, net: RelioCallVerdicts.Net?, setting: MicPath.Setting,
    ): (String) -> Boolean {
        // Memory and SoC are read once here, so the returned function does not see later evidence.
        val memory = MicLadder.memoryOf(net?.let { micLayers(ctx, it) })
        val mediatekCall = mediatekByDesign()
        return { route ->
            when (setting) {
                MicPath.Setting.OPEN -> true
                MicPath.Setting.MUTE -> false
                MicPath.Setting.AUTO -> runCatching {
                    MicLadder.pick(
                        CallAudio.silence, mediatekCall, route, memory[route].orEmpty()
                    ).rung == MicLadder.Rung.OPEN
                }.getOrDefault(true)
            }
        }
    }

    /** The wire name of the legacy mute rung for this phone's silence. */
    fun mutedIs(): String = app.tether.helper.MicLadder.legacyRung(app.tether.helper.CallAudio.silence).wire

    /** The ladder's pick for the route on this line, or null when it cannot be made. */
    fun autoPick(ctx: Context, net: RelioCallVerdicts.Net, route: String): MicLadder.Pick? = runCatching {
        // Routes count as checkable differently while this line's mute memory is UNVERIFIED.
        val m = mediatekByDesign()
        MicLadder.pick(
            CallAudio.silence, m, route,
            rungStates(ctx, net, route),
            facts = MicPrivacy.Live.of(ctx, net, route),
            checkable = MicLadder.checkable(route, m,
                runCatching { RelioCallVerdicts.get(ctx).muteMemory(net.key) }.getOrNull() ==
                    LocalMutes.Memory.UNVERIFIED),
        )
    }.getOrNull()

    /** The recorded rung states for one route; empty when none are known. */
    fun rungStates(ctx: Context, net: RelioCallVerdicts.Net, route: String): Map<MicLadder.Rung, MicLadder.State> = runCatching {
        MicLadder.memoryOf(micLayers(ctx, net))[route] ?: emptyMap()
    }.getOrDefault(emptyMap())

    fun mediatek(): Boolean = mediatekByDesign()

    /**
     * For an automatic call with an automatic microphone: when the route that would lead
     * is not shown silent with this phone's microphone, looks among the other proven
     * routes for one that pairs better with the microphone and leads with it instead.
     */
    private fun micLead(
        ctx: Context,
        net: RelioCallVerdicts.Net,
        plan: AppMethodOrder.Plan?,
        profile: DirectProfile.Choice?,
        pin: String,
        caps: org.json.JSONObject?,
        mic: MicPath.Setting,
    ): DirectProfile.Choice? = runCatching {
        // Only for an automatic pin with an automatic microphone.
        if (plan == null || profile == null || pin != "auto" || mic != MicPath.Setting.AUTO) return@runCatching null
        val later = runCatching { RelioCallVerdicts.get(ctx).injectLater(net.key) }.getOrDefault(emptyList())
        val lead = DirectProfile.first(profile, DirectProfile.sent(plan, profile), pin, later,
            caps?.optBoolean("injectLead") == true) ?: return@runCatching null
        val chosen = MicPrivacy.Live.pair(ctx, net, lead, plan)
            ?.takeUnless { it.fact == MicFact.SILENT } ?: return@runCatching null
        val rows = store(ctx).all()
        val field = runCatching { FieldTest.passed(rows, net.key.fingerprint) }.getOrDefault(emptyList())
        // Candidates are the proven routes only.
        val proven = plan.classes.filterValues { it == MethodOrder.Klass.PROVEN }
        // The lead and routes put off until later are skipped. New routes pass only with a field
        // pass, since no adaptive list is given here.
        val pairs = proven.keys
            .filter { it != lead && it !in later && mayOpen(it, field, emptyList(), false) }
            .mapNotNull { MicPrivacy.Live.pair(ctx, net, it, plan) }
        MicPrivacy.better(
            chosen,
            pairs,
            setOfNotNull(profile.over) + shownWrong(ctx, net, rows) + MethodEvidence.personNo(rows, net.key.fingerprint),
        )?.let { winner ->
            val c = "${winner.route} first: this phone's own microphone ${
                if (winner.fact == MicFact.SILENT) "was shown silent with it" else "is not known to be heard with it"
            } (with $lead it was ${if (chosen.fact == MicFact.HEARD) "heard" else "not checked"})"
            // A "direct" winner becomes the direct profile. Any other winner becomes classic and
            // records the lead it displaces.
            if (winner.route == "direct") {
                DirectProfile.Choice(DirectPath.Profile.DIRECT, c)
            } else {
                DirectProfile.Choice(DirectPath.Profile.CLASSIC, c, winner.route, over = lead)
            }
        }
    }.onFailure { Log.w(TAG, "call audio microphone: ${it.javaClass.simpleName}") }.getOrNull()

    /** The wire name of the rung to probe on this route, or null. */
    fun probeLayer(ctx: Context, net: RelioCallVerdicts.Net, route: String): String? = runCatching {
        autoPick(ctx, net, route)?.let {
            MicLadder.probeRung(CallAudio.silence, mediatekByDesign(), route, it)?.wire
        }
    }.getOrNull()

    /** The evidence route under which a capture's outcomes are kept. */
    fun captureRoute(name: String) = "capture:$name"

    /** Records a capture that carried (under its `to`) or stalled (under its `from`). */
    fun recordCapture(ctx: Context, net: RelioCallVerdicts.Net, p: org.json.JSONObject, callStartedAt: Long): Boolean = runCatching {
        // Any outcome other than carried or stalled records nothing and returns false.
        val (name, outcome) = when (p.optString("outcome")) {
            "carried" -> p.optString("to") to MethodEvidence.Outcome.CAPTURE_CARRIED
            "stalled" -> p.optString("from") to MethodEvidence.Outcome.CAPTURE_STALLED
            else -> return@runCatching false
        }
        // A capture without a name is not recorded.
        name.isNotEmpty() && MethodEvidence.record(store(ctx),
            row(ctx, net, captureRoute(name), outcome, callStartedAt, "", name, CALL))
    }.getOrDefault(false)

    /** The capture order from current capture evidence at the same or a near level;
     *  null when there is none. */
    fun captureOrder(ctx: Context, net: RelioCallVerdicts.Net): org.json.JSONArray? = runCatching {
        val ctx0 = context(net)
        val now = System.currentTimeMillis()
        // Only capture rows that are current and at the same or a near level count.
        val rows = store(ctx).all().filter {
            it.route.startsWith("capture:") && MethodEvidence.current(it, ctx0, now) &&
                MethodEvidence.level(it, ctx0).let { l -> l == MethodEvidence.Level.SAME || l == MethodEvidence.Level.NEAR }
        }
        // Null instead of an empty array when nothing has carried enough.
        captureOrderOf(rows).takeIf { it.isNotEmpty() }?.let { org.json.JSONArray(it) }
    }.getOrNull()

    /** The 8 kHz voice downlink capture, once it has carried in enough distinct calls
     *  after its last stall; otherwise empty. */
    fun captureOrderOf(rows: List<MethodEvidence.Evidence>): List<String> {
        val voice = rows.filter { it.route == captureRoute("voice_downlink_8k") }
        val stall = voice.filter { it.outcome == MethodEvidence.Outcome.CAPTURE_STALLED }
            .maxOfOrNull { it.at } ?: Long.MIN_VALUE
        // Strictly after the stall: a carry stamped in the same millisecond as the last stall does
        // not count.
        val carried = voice.filter { it.outcome == MethodEvidence.Outcome.CAPTURE_CARRIED && it.at > stall }
        // Rows without a call id count as a call of their own.
        return if (carried.map { if (it.call > 0L) it.call else -it.at }.distinct().size >= CARRIED_CALLS) {
            listOf("voice_downlink_8k")
        } else {
            emptyList()
        }
    }

    data class RealCall(
        val plan: AppMethodOrder.Plan?,
        val profile: DirectProfile.Choice?,
        val sent: AppMethodOrder.Plan?,
        val pin: String,
    ) {
        fun fieldPassed(passed: List<String>): List<String> =
            profile?.takeIf { it.choppy > 0 }?.lead?.let { (listOf(it) + passed).distinct() } ?: passed
    }

    /**
     * Mutes this phone's microphone while a test's uplink asks for the Telecom mute:
     * through Telecom first, else through Android's audio settings. A mute it could not
     * set is remembered as unapplied, so the run's microphone rows are reported as open.
     */
    class TestMute(
        private val tag: String,
        private val telecom: Mute = TelecomMute,
        private val system: Mute? = null,
        private val openWhy: String? = null,
        private val kept: (() -> TestLeftovers.Kept)? = null,
    ) {
        @Volatile private var ours: Mute? = null
        /** True while the uplink asked for a mute that was not applied. */
        @Volatile var unapplied = false
            private set

        /**
         * Production wiring: Android's audio settings as the fallback mute and the leftovers
         * database for the held mark.
         */
        constructor(
            tag: String,
            ctx: Context,
        ) : this(tag, TelecomMute, AudioMute(ctx), null, { TestLeftovers.Db(ctx) })

        interface Mute {
            fun isMuted(): Boolean
            fun mute(on: Boolean): Boolean
        }

        /** The in-call microphone mute through Telecom. */
        private object TelecomMute : Mute {
            override fun isMuted() = CallRegistry.isMuted()
            override fun mute(on: Boolean) = CallRegistry.mute(on)
        }

        /** The microphone mute through Android's audio settings. */
        class AudioMute(ctx: Context) : Mute {
            private val am = runCatching {
                ctx.applicationContext.getSystemService(AudioManager::class.java)
            }.getOrNull()
            override fun isMuted() = runCatching { am?.isMicrophoneMute == true }.getOrDefault(false)
            /**
             * Counts as set only when the setter did not throw and the state reads back as asked.
             */
            override fun mute(on: Boolean) = am != null &&
                runCatching { am!!.isMicrophoneMute = on }.isSuccess && isMuted() == on
        }

        /** Follows the uplink's Telecom mute: mutes when it is asked for and nothing
         *  already mutes, releases our mute when it is no longer asked for. */
        fun follow(info: org.json.JSONObject?) {
            val muted = info?.optJSONObject("uplink")?.optBoolean("telecomMicMute") == true
            when {
                // While [ours] is set a repeated request does nothing. When another party holds
                // the mute, [ours] stays null and each call re-checks.
                muted && ours == null -> {
                    // Reset on each new request, so an earlier failure does not mark this one.
                    unapplied = false
                    // The held mark is written before the mute is tried, so a crash in between
                    // still leaves a trace. It is cleared again in the fallthrough branch if no
                    // mute could be set. It is skipped when [openWhy] forbids muting or another
                    // mute is already on.
                    if (openWhy == null && !telecom.isMuted() && system?.isMuted() != true) keep(true)
                    when {
                        openWhy != null -> {
                            unapplied = true
                            LinkLog.add("$tag: $openWhy")
                        }
                        // A mute someone else already holds is left alone.
                        telecom.isMuted() || system?.isMuted() == true -> Unit
                        telecom.mute(true) -> {
                            ours = telecom
                            LinkLog.add("$tag: this phone's microphone muted through Telecom (the mute a real call uses here)")
                        }
                        system?.mute(true) == true -> {
                            ours = system
                            LinkLog.add("$tag: this phone's microphone muted through Android's audio settings (no in-call service without the default Phone app; the same mute Telecom sets)")
                        }
                        else -> {
                            unapplied = true
                            keep(false)
                            LinkLog.add("$tag: this phone's microphone could not be muted as a real call mutes it here; this run's rounds count as made with it on")
                        }
                    }
                }
                // Release comes first; unapplied is cleared only afterwards, so [honest] keeps
                // rewriting until the request is gone.
                !muted -> {
                    release()
                    unapplied = false
                }
            }
        }

        /** A mic row claiming the Telecom mute while the mute was unapplied is rewritten
         *  as open and marked `testMute: unapplied`. */
        fun honest(mic: org.json.JSONObject): org.json.JSONObject =
            if (unapplied && mic.optString("layer") == MicPath.Layer.TELECOM_MUTE.wire)
                /**
                 * A copy is changed, so the caller's object keeps its Telecom-mute layer.
                 */
                org.json.JSONObject(mic.toString())
                    .put("layer", MicPath.Layer.OPEN.wire)
                    .put("testMute", "unapplied")
            else mic

        fun release() {
            ours?.let { turned ->
                ours = null
                runCatching { if (turned.isMuted()) turned.mute(false) }
                // The kept mark is cleared only once the microphone is known to be open again.
                if (runCatching { !turned.isMuted() }.getOrDefault(false)) {
                    keep(false)
                }
            }
        }

        /** Notes in the leftovers store whether a test mute is held. */
        private fun keep(on: Boolean) {
            // With no store nothing is noted, and a failing write is ignored.
            kept?.let { runCatching { it().put("test-mic-mute", if (on) "1" else null) } }
        }

        companion object {
            /** A test mute that never mutes and logs [why] instead. */
            fun keepOpen(tag: String, why: String) = TestMute(tag, TelecomMute, null, why)
        }
    }
}
