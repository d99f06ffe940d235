package com.ralvotec.relio.callsound

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock
import android.provider.CallLog
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.tether.TetherApp
import app.tether.core.CallInfo
import app.tether.helper.CallAudio
import app.tether.helper.Soc
import app.tether.telecom.CallRegistry
import app.tether.telecom.TestConnectionService
import app.tether.update.Updater
import com.ralvotec.relio.AdbdKeepLive
import com.ralvotec.relio.CallSoundReport
import com.ralvotec.relio.EmergencyDial
import com.ralvotec.relio.RelioDb
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.UssdActivity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

// The call-sound test's registry and runner. The registry holds the one test that owns the
// phone's calls and audio (an [Owner]: the field and line runs here, the hold, air and twin
// runners elsewhere), the calls it hides, the live snapshot its screens show and the listeners
// told of every change. The runner places the field test's call (the carrier's service line, a
// typed number with a person listening, or the internal test line) and the line test's call (a
// service line), plays each method's probe in it and stores the verdicts.
object CallSoundTest {

    /** Told of every change of the running test, on the thread that made it. */
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** What the screens show of the running test: its step, of how many, and its phase. */
    @Volatile var snapshot = Snapshot(false, 0, 0, "idle")
        private set

    /** The last field or line run, running or done; null before the first. */
    @Volatile var field: Field? = null
        private set

    /** True while [wake] brings the helper back. */
    @Volatile var waking = false
        private set

    private val owner = AtomicReference<Owner?>(null)

    /** Call id → elapsed-realtime ms until which the call is the test's own. */
    private val hidden = ConcurrentHashMap<String, Long>()

    @Volatile private var database: CallSoundTestDatabase? = null
    @Volatile private var lines: ServiceLines.Database? = null
    private val guessed by lazy { FieldGuess.of(CallAudio.family, Soc.live, Build.VERSION.SDK_INT) }

    const val RATE = 16000
    /** How long [wake] waits for the helper. */
    const val WAKE_MS = 15_000L
    /** How long an ended test call stays hidden. */
    private const val HIDE_FOR_MS = 120_000L

    /** The sim of a run on the internal line, which needs none. */
    private val NO_SIM = Sim(-1, -1, -1, "", "")

    data class Snapshot(val running: Boolean, val route: Int, val routes: Int, val phase: String)

    /** One active SIM: its zero-based slot, subscription, carrier id, `AAA-BB` code and name. */
    data class Sim(val slot: Int, val sub: Int, val carrierId: Int, val mccmnc: String, val carrier: String)

    /** How the SIM of a run was picked ([TestSim.By] wire) and among how many. */
    data class SimPick(val by: String, val count: Int)

    /** The test that holds the phone's calls and audio. */
    interface Owner {
        fun abort(why: CallSoundTestGate.Abort)
        fun onStartInfo(o: JSONObject)
        fun onMic(o: JSONObject)
        /** The number being dialled, until the new call is found. */
        var dialingNumber: String?
        /** Whether the helper's audio is this test's. */
        var ownsAudio: Boolean
        /** Whether the test's call is still being ended. */
        val endingCall: Boolean
        /** An idle owner (one that waits, between calls) does not count as a running test. */
        val idle: Boolean get() = false
        /** Whether [info] is an incoming call this test answers. */
        fun answering(info: CallInfo): Boolean = false
    }

    /** A field or line run as its screens show it. */
    class Field(val choice: FieldTest.Choice, val person: Boolean, val from: String) {
        val run = CallSoundReport.newId()
        @Volatile var running = true
        @Volatile var phase = "dial"
        @Volatile var step = 0
        @Volatile var of = 0
        @Volatile var method: String? = null
        val results = CopyOnWriteArrayList<FieldTest.Result>()
        /** The beeps now played to the person; 0 while none. */
        @Volatile var beeps = 0
        @Volatile var passed: String? = null
        /** passed, none-passed, unsure, aborted or no-answer once done. */
        @Volatile var result: String? = null
        @Volatile var why: String? = null
    }

    // ── registry ────────────────────────────────────────────────────────

    /** Whether a test holds the phone's calls. */
    fun running(): Boolean = owner.get()?.idle == false

    /** Takes the calls for [o]; false when another test holds them. */
    fun claim(o: Owner): Boolean = owner.compareAndSet(null, o)

    /** Gives the calls back, when [o] holds them. */
    fun release(o: Owner) {
        if (owner.compareAndSet(o, null)) changed()
    }

    fun abort(why: CallSoundTestGate.Abort) {
        owner.get()?.abort(why)
    }

    fun changed() {
        for (l in listeners) runCatching { l() }
    }

    fun show(s: Snapshot) {
        snapshot = s
        changed()
    }

    /** Hides the call [cid] as the test's own until [untilElapsedMs] (elapsed realtime). */
    fun hide(cid: String, untilElapsedMs: Long) {
        hidden[cid] = untilElapsedMs
    }

    /** Whether the call [cid] is the running test's: hidden, answered or being dialled by it. */
    fun owns(cid: String): Boolean {
        hidden[cid]?.let { until ->
            if (SystemClock.elapsedRealtime() < until) return true
            hidden.remove(cid, until)
        }
        val o = owner.get() ?: return false
        val info = CallRegistry.list().firstOrNull { it.cid == cid } ?: return false
        return o.answering(info) ||
            (info.dir == "out" && o.dialingNumber?.let { sameNumber(info.num, it) } == true)
    }

    /** Takes the test's calls to [number] since [sinceWallMs] out of the call log. */
    fun hideCalls(app: TetherApp, number: String, sinceWallMs: Long) {
        runCatching {
            val ids = ArrayList<String>()
            app.contentResolver.query(CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER),
                "${CallLog.Calls.DATE} >= ?", arrayOf(sinceWallMs.toString()), null)?.use { c ->
                while (c.moveToNext()) {
                    val n = c.getString(1)
                    if (sameNumber(n, number) || sameNumber(number, n)) ids.add(c.getString(0))
                }
            }
            for (id in ids) app.contentResolver.delete(CallLog.Calls.CONTENT_URI, "${CallLog.Calls._ID} = ?", arrayOf(id))
        }
    }

    // ── helper ──────────────────────────────────────────────────────────

    /** True when the helper must be brought back before a test can be checked or started. */
    fun comesBack(app: TetherApp): Boolean = runCatching { !app.hub.helper.connected }.getOrDefault(false)

    /** Brings the helper back when it is gone; [waking] is set meanwhile. */
    fun wake(app: TetherApp) {
        if (!comesBack(app)) return
        waking = true
        changed()
        try {
            runCatching { AdbdKeepLive.needed(app); app.hub.helper.ensureRunning(WAKE_MS) }
        } finally {
            waking = false
            changed()
        }
    }

    /** The reason a test is unavailable as shown: a helper that [wake] brings back is none. */
    fun shownWhy(app: TetherApp, why: String?): String? =
        why?.takeUnless { it == CallSoundTestGate.Refusal.HELPER.wire && comesBack(app) }

    fun guess(): FieldGuess.Guess = guessed

    // ── stores ──────────────────────────────────────────────────────────

    fun db(ctx: Context): CallSoundTestDatabase = database ?: synchronized(this) {
        database ?: CallSoundTestDatabase(RelioDb.get(ctx.applicationContext)).also { database = it }
    }

    fun linesDb(ctx: Context): ServiceLines.Database = lines ?: synchronized(this) {
        lines ?: ServiceLines.Database(RelioDb.get(ctx.applicationContext)).also { lines = it }
    }

    // ── SIMs and lines ──────────────────────────────────────────────────

    /** The active SIMs; none when they cannot be read. */
    fun sims(ctx: Context): List<Sim> = runCatching {
        ctx.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoList.orEmpty().map {
            Sim(it.simSlotIndex, it.subscriptionId, it.carrierId,
                ServiceLines.mccmncOf(it.mccString.orEmpty() + it.mncString.orEmpty()),
                it.carrierName?.toString().orEmpty())
        }
    }.getOrDefault(emptyList())

    fun defaultVoiceSub(): Int? = SubscriptionManager.getDefaultVoiceSubscriptionId()
        .takeIf { it != SubscriptionManager.INVALID_SUBSCRIPTION_ID }

    /** The saved test line: [TestSim.ANDROID] or a [TestSim.value]. */
    fun savedLine(app: TetherApp): String =
        app.prefs.getString(TestSim.PREF, null)?.takeIf { it in TestSim.ALLOWED } ?: TestSim.ANDROID

    /** Saves the test line: a slot, or Android's choice for null. */
    fun saveLine(app: TetherApp, slot: Int?) {
        app.prefs.edit().putString(TestSim.PREF, slot?.let { TestSim.value(it) } ?: TestSim.ANDROID).apply()
    }

    fun resolveSim(app: TetherApp, requested: Int?): TestSim.Result =
        TestSim.resolve(sims(app), requested, savedLine(app), defaultVoiceSub())

    /** Whether RELIO is the phone app now. */
    fun phoneRoleNow(ctx: Context): Boolean = runCatching {
        ctx.getSystemService(android.app.role.RoleManager::class.java)!!
            .isRoleHeld(android.app.role.RoleManager.ROLE_DIALER)
    }.getOrDefault(false)

    /**
     * Whether the number [seen] is the dialled [dialled]: their digits, leading zeros dropped, are
     * equal, or [seen] ends with a [dialled] of seven digits or more (a national number seen with
     * its country code). Not symmetric.
     */
    fun sameNumber(seen: String?, dialled: String?): Boolean {
        val a = seen.orEmpty().filter { it.isDigit() }.trimStart('0')
        val b = dialled.orEmpty().filter { it.isDigit() }.trimStart('0')
        return b.isNotEmpty() && (a == b || (b.length >= 7 && a.endsWith(b)))
    }

    private fun emergency(ctx: Context): (String) -> Boolean {
        val check = EmergencyDial.check(ctx)
        return { EmergencyDial.isEmergency(it, check) }
    }

    /** The field test's number for [sim] and what was typed, or why there is none. */
    fun fieldChoice(app: TetherApp, sim: Sim?, typed: String?): Pair<FieldTest.Choice?, FieldTest.Refusal?> {
        val own = runCatching { app.sims.sims().mapNotNull { it.optString("number").takeIf { n -> n.isNotEmpty() } } }
            .getOrDefault(emptyList())
        return FieldTest.choose(sim?.mccmnc.orEmpty(), sim?.slot, typed, emergency(app), own)
    }

    /** The field test's gate for [choice]; CONSENT until [consent] is given. */
    fun fieldGate(app: TetherApp, sim: Sim?, choice: FieldTest.Choice, consent: Boolean): CallSoundTestGate.Refusal? =
        CallSoundTestGate.check(now(app, sim, lineOf(choice), consent, choice.line != FieldTest.Line.INTERNAL))

    /** The line test's gate on [sim]; CONSENT until [consent] is given. */
    fun gate(app: TetherApp, sim: Sim, lab: Boolean, consent: Boolean): CallSoundTestGate.Refusal? =
        CallSoundTestGate.check(now(app, sim, lineFor(app, sim, lab), consent, true))

    /** The service line the line test calls on [sim]; unconfirmed lines only in [lab]. */
    fun lineFor(app: TetherApp, sim: Sim, lab: Boolean): ServiceLines.Line? = ServiceLines.pick(
        ServiceLines.merge(
            ServiceLines.SEEDS,
            ServiceLines.fromFeed(runCatching { AudioProfilesSync.current(app) }.getOrNull()),
            runCatching { linesDb(app).owner() }.getOrDefault(emptyList()),
        ),
        sim.mccmnc, lab,
    )

    /** The number to dial for [line] on [sim] (a voicemail line: the SIM's), when it may be dialled. */
    fun numberFor(app: TetherApp, line: ServiceLines.Line, sim: Sim): String? {
        val n = when (line.kind) {
            ServiceLines.Kind.IVR -> line.number
            ServiceLines.Kind.VOICEMAIL -> runCatching {
                app.getSystemService(TelephonyManager::class.java)!!.createForSubscriptionId(sim.sub).voiceMailNumber
            }.getOrNull()
        } ?: return null
        return FieldTest.normalize(n).takeIf { ServiceLines.dialable(it, emergency(app)) }
    }

    /** The line a field choice rings, as a run's row names it. */
    private fun lineOf(c: FieldTest.Choice) = ServiceLines.Line(
        c.mccmnc, ServiceLines.Kind.IVR, "", c.number, FieldTest.DIGIT, ServiceLines.Reaction.EITHER,
        false, true, c.line.wire, "",
    )

    /** The device state the gate judges. [carrier]: the call goes over the SIM's network. */
    private fun now(app: TetherApp, sim: Sim?, line: ServiceLines.Line?, consent: Boolean, carrier: Boolean): CallSoundTestGate.Now {
        val role = phoneRoleNow(app)
        val connected = runCatching { app.hub.helper.connected && !app.hub.helper.isStale }.getOrDefault(false)
        val radio = sim?.let { s -> runCatching { app.sims.sims().firstOrNull { it.optInt("sub") == s.sub } }.getOrNull() }
        val batt = runCatching { app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }.getOrNull()
        val ecm = runCatching {
            app.registerReceiver(null, IntentFilter(TelephonyManager.ACTION_EMERGENCY_CALLBACK_MODE_CHANGED))
        }.getOrNull()
        return CallSoundTestGate.Now(
            consent = consent,
            sdk = Build.VERSION.SDK_INT,
            helperRunning = connected,
            helperBlocked = runCatching { app.hub.helper.audioBlocked() }.getOrDefault(false),
            callsLive = runCatching { CallRegistry.active().size }.getOrDefault(0),
            telephonyBusy = runCatching { app.getSystemService(TelecomManager::class.java)?.isInCall == true }.getOrDefault(false),
            linkBusy = runCatching { app.hub.callBusy() }.getOrDefault(false),
            ussd = runCatching { app.hub.ussdGoing() }.getOrDefault(false) || UssdActivity.recent(),
            updating = runCatching { Updater.get(app, "Relio").busy }.getOrDefault(false),
            emergencyCallback = ecm?.getBooleanExtra(TelephonyManager.EXTRA_PHONE_IN_ECM_STATE, false) == true,
            // A SIM whose radio is not watched yet counts as in service.
            inService = !carrier || (sim != null && (radio?.optString("service", "in") ?: "in") == "in"),
            roaming = carrier && radio?.optBoolean("roaming") == true,
            battery = batt?.let {
                it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / it.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
            } ?: -1,
            charging = (batt?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0,
            line = line,
            running = running(),
            control = when {
                role -> CallSoundTestGate.Control.ROLE
                connected -> CallSoundTestGate.Control.HELPER
                else -> CallSoundTestGate.Control.NONE
            },
        )
    }

    // ── runs ────────────────────────────────────────────────────────────

    /**
     * Starts the field test to [choice] on [sim] (none for the internal line); [person]: someone
     * answers and presses a key (always on the owner's line). Null once it runs, else why not.
     */
    fun startField(
        app: TetherApp,
        sim: Sim?,
        choice: FieldTest.Choice,
        consentAt: Long,
        from: String,
        person: Boolean = FieldTest.personMode(choice.line, false),
        pick: SimPick? = null,
    ): String? {
        // Emergency and service numbers are never rung.
        if (choice.line == FieldTest.Line.EMERGENCY) return CallSoundTestGate.Refusal.EMERGENCY.wire
        if (sim == null && choice.line != FieldTest.Line.INTERNAL) return FieldTest.Refusal.NO_SIM.wire
        if (running()) return CallSoundTestGate.Refusal.RUNNING.wire
        fieldGate(app, sim, choice, true)?.let { return it.wire }
        val (pre, routes) = plan(app)
        if (routes.isEmpty()) return "no-method"
        val mode = FieldTest.personMode(choice.line, person)
        val ran = launch(app, sim ?: NO_SIM, choice, lineOf(choice), mode, if (mode) "person" else "field",
            false, consentAt, from, pick, pre, routes)
        return if (ran) null else CallSoundTestGate.Refusal.RUNNING.wire
    }

    /** Starts the line test on [sim] to the line [lineId] at [number]; null once it runs. */
    fun start(app: TetherApp, sim: Sim, lab: Boolean, consentAt: Long, lineId: String, number: String): CallSoundTestGate.Refusal? {
        if (running()) return CallSoundTestGate.Refusal.RUNNING
        gate(app, sim, lab, true)?.let { return it }
        // The line or its number changed since the consent named them.
        val line = lineFor(app, sim, lab)?.takeIf { it.id == lineId } ?: return CallSoundTestGate.Refusal.NO_LINE
        if (numberFor(app, line, sim) != number) return CallSoundTestGate.Refusal.NO_LINE
        val (pre, routes) = plan(app)
        if (routes.isEmpty()) return CallSoundTestGate.Refusal.HELPER
        val choice = FieldTest.Choice(FieldTest.Line.CARRIER, number, sim.slot, sim.mccmnc)
        val ran = launch(app, sim, choice, line, false, "line", lab, consentAt, "android", null, pre, routes)
        return if (ran) null else CallSoundTestGate.Refusal.RUNNING
    }

    /** The last field or line run as the screens and the iPhone read it; null before the first. */
    fun fieldProgress(): JSONObject? = field?.let { f ->
        FieldTest.progress(f.running, f.choice.line, f.step, f.of, f.method, f.phase, f.results, f.passed, f.result, f.why)
            .put("run", f.run).put("from", f.from)
    }

    /** The field test's state, idle with the guess when nothing ran. */
    fun state(): JSONObject = fieldProgress() ?: JSONObject().put("state", "idle").put("field", true)
        .put("guess", guess().head).put("family", guess().family.wire)

    /**
     * The methods a run tries: the guessed order the helper offers, the first always and then
     * those not yet proven on this build, at most [CallSoundTestGate.MAX_ROUTES]; and the results
     * of the methods decided before any call (not built, not allowed).
     */
    private fun plan(app: TetherApp): Pair<List<FieldTest.Result>, List<String>> {
        val hello: JSONObject? = runCatching { app.hub.helper.hello }.getOrNull()
        fun names(key: String) = hello?.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } }
        val why: Map<String, String?> = hello?.optJSONObject("fieldWhy")?.let { o ->
            o.keys().asSequence().associateWith { k -> if (o.isNull(k)) null else o.optString(k) }
        }.orEmpty()
        val order = guess().orderFor(FieldGuess.telephonyTxOf(hello?.optJSONObject("caps")), HoldProbe.directOpens(why))
        val steps = FieldTest.plan(order, why.filterValues { it != null }.mapValues { it.value!! },
            names("fieldMethods") ?: names("injectMethods") ?: emptyList())
        val runnable = steps.filter { it.pre == null }.map { it.method }
        val proven = runCatching { FieldTest.passed(CallSoundMethods.store(app).all(), Build.FINGERPRINT.orEmpty()) }
            .getOrDefault(emptyList())
        val routes = CallSoundTestGate.routes(runnable, (runnable - proven.toSet()).toSet())
        val pre = steps.filter { it.pre != null }.mapIndexed { i, s ->
            FieldTest.Result(s.method, s.pre!!, routes.size + i, evidence = listOfNotNull(s.why))
        }
        return pre to routes
    }

    private fun launch(
        app: TetherApp, sim: Sim, choice: FieldTest.Choice, line: ServiceLines.Line, person: Boolean,
        kind: String, lab: Boolean, consentAt: Long, from: String, pick: SimPick?,
        pre: List<FieldTest.Result>, routes: List<String>,
    ): Boolean {
        val f = Field(choice, person, from).apply { of = routes.size }
        val run = Run(app, sim, line, f, kind, lab, consentAt, pick, pre, routes)
        if (!claim(run)) return false
        field = f
        // The central reads this run now, not the hold run before it.
        HoldTest.forget()
        AutoTests.last = "field"
        show(Snapshot(true, 0, routes.size, "dial"))
        run.start()
        return true
    }

    /**
     * One field or line run: one call to the chosen number, each planned method opened in turn
     * and judged by its probe (the line's reaction to digits, the person's key, or on the
     * internal line only that it played), until one passes or the call's time is spent.
     */
    private class Run(
        app: TetherApp,
        val sim: Sim,
        val line: ServiceLines.Line,
        val f: Field,
        /** "field", "person" or "line", as the report names it. */
        val kind: String,
        val lab: Boolean,
        val consentAt: Long,
        val pick: SimPick?,
        val pre: List<FieldTest.Result>,
        val routes: List<String>,
    ) : CallSoundCall(app, "call-sound-field") {
        override val logName = if (kind == "line") "call sound line test" else "call sound field test"

        private val number = f.choice.number
        private val internal = f.choice.line == FieldTest.Line.INTERNAL
        private val testLine = TestConnectionService.dialable(number)
        private val trace = LineProbe.Trace(RATE, 9500)
        private val results = ArrayList<FieldTest.Result>()
        private var dialedAt = 0L
        private var calls = 0
        private var noAnswer = false
        private var downHeard: Boolean? = null
        private var controlSkip: String? = null

        // Other calls stop the run; its own call (hidden or being dialled) does not.
        private val listener: (CallInfo) -> Unit = { info ->
            if (info.cid != cid && !owns(info.cid)) {
                CallSoundTestGate.abortFor(cid, info.cid, info.state, info.dir)?.let { abort(it) }
            }
        }

        private fun phase(p: String) {
            f.phase = p
            show(Snapshot(true, f.step, f.of, p))
        }

        override fun run() {
            CallRegistry.addListener(listener)
            val runCap = if (kind == "line") CallSoundTestGate.RUN_CAP_MS else FieldTest.RUN_CAP_MS
            val capped = caps.schedule({ abort(CallSoundTestGate.Abort.RUN_CAP) }, runCap, TimeUnit.MILLISECONDS)
            try {
                runId = runCatching {
                    db(app).begin(consentAt, now(), sim.slot, sim.carrierId, sim.mccmnc, line.id, lab, number)
                }.getOrDefault(-1L)
                log("calling $number" + (if (sim.slot >= 0) " from SIM ${sim.slot + 1}" else "") +
                    "; methods " + routes.joinToString(" \u203a "))
                oneCall()
            } catch (t: Throwable) {
                warn(t)
            } finally {
                capped.cancel(false)
                caps.shutdownNow()
                CallRegistry.removeListener(listener)
                finish()
            }
        }

        private fun oneCall() {
            phase("dial")
            dialedAt = now()
            if (!dial(number, sim)) return
            calls = 1
            val id = cid ?: return
            val callCap = if (kind == "line") CallSoundTestGate.CALL_CAP_MS else FieldTest.CALL_CAP_MS
            val budget = caps.schedule({ if (cid == id) abort(CallSoundTestGate.Abort.CALL_CAP) }, callCap, TimeUnit.MILLISECONDS)
            if (shell != null && f.from == "android") TestRunNotice.show(app, false, sim.slot)
            try {
                phase("ringing")
                val answerMs = if (f.person) FieldTest.PERSON_ANSWER_MS else CallSoundTestGate.ANSWER_MS
                if (!waitUntil(callStart + answerMs, 100L) { callState() == "active" || callGone() } || callGone()) {
                    if (aborted == null) {
                        noAnswer = true
                        log("not answered within ${answerMs / 1000} s")
                    }
                    return
                }
                loadNet()
                if (testLine) answerBy = "test-line"
                for ((i, m) in routes.withIndex()) {
                    if (aborted != null || callGone()) break
                    if (left() < CallSoundTestGate.ROUTE_MS || clockMs() - callStart + CallSoundTestGate.ROUTE_MS > callCap) {
                        log("no time left in the call for $m")
                        break
                    }
                    f.step = i + 1
                    f.method = m
                    phase("route")
                    val r = route(m, i)
                    results.add(r)
                    f.results.add(r)
                    log("$m: ${r.verdict.wire} (${r.evidence.firstOrNull().orEmpty()})")
                    if (FieldTest.stopsAt(r.verdict, f.choice.line)) {
                        f.passed = m
                        break
                    }
                    // A line with nothing to press tells only whether its downlink is heard.
                    if (line.downlinkOnly) break
                }
            } finally {
                Thread.interrupted()
                budget.cancel(false)
                stopAudio()
                hangUp(id)
                if (testLine && endBy == "telecom") endBy = "test-line"
            }
        }

        /** Opens [m] on the call and judges it. */
        private fun route(m: String, i: Int): FieldTest.Result {
            if (opened != m) {
                if (!openRoute(m)) return result(m, i, FieldTest.Verdict.DROPPED, "the call or the helper went away")
                helper.onDown = { pcm -> trace.add(pcm) }
            }
            val info = settle()
            // The downlink is judged once, on the first method that opens.
            if (downHeard == null && !internal) downHeard = downCheck()
            refusedOrMisrouted(info, m)?.let { (v, why) ->
                val route = if (v == FieldTest.Verdict.MISROUTED) CallSoundVerdict.Route.MISROUTED
                    else if (v == FieldTest.Verdict.REFUSED) CallSoundVerdict.Route.REFUSED else CallSoundVerdict.Route.NO_REPORT
                return result(m, i, v, why, outcome = CallSoundVerdict.outcome(route, null, domain(), false))
            }
            if (aborted != null || callGone()) return result(m, i, gone(), "the call ended before its probe")
            return when {
                internal -> result(m, i, FieldTest.Verdict.PLAYED, "opened and routed to the internal line")
                line.downlinkOnly -> result(m, i, FieldTest.Verdict.NOT_TRIED, "the line takes no digits; only its downlink is judged")
                f.person -> person(m, i)
                else -> probe(m, i)
            }
        }

        private fun gone() = if (aborted != null) FieldTest.Verdict.ABORTED else FieldTest.Verdict.DROPPED

        private fun domain() = net?.key?.domain.orEmpty()

        /** Whether the downlink carries sound within [LineProbe.DOWN_WITHIN_MS]. */
        private fun downCheck(): Boolean {
            val from = trace.size()
            return waitUntil(clockMs() + LineProbe.DOWN_WITHIN_MS, 250L) {
                LineProbe.downHeard(LineProbe.activity(trace.rms()), from, trace.size())
            }
        }

        /** Queues [pcm] up the call, one analysis frame per pump tick. */
        private fun send(pcm: ShortArray) {
            val n = LineProbe.frameSamples(RATE)
            var i = 0
            while (i < pcm.size) {
                up.add(pcm.copyOfRange(i, minOf(i + n, pcm.size)).copyOf(n))
                i += n
            }
        }

        /** The line probe: digit bursts and silent shams, judged by the line's reactions. */
        private fun probe(m: String, i: Int): FieldTest.Result {
            phase("probe")
            val digit = line.digits.firstOrNull() ?: FieldTest.DIGIT.first()
            val burst = LineProbe.burst(digit, RATE)
            val sham = LineProbe.sham(RATE)
            val events = LineProbe.schedule(rnd)
            val t0 = clockMs() + 500L
            val marks = ArrayList<Pair<LineProbe.Event, Int>>()
            for (e in events) {
                waitUntil(t0 + e.atMs) { false }
                if (aborted != null || callGone()) return result(m, i, gone(), "the call ended during the probe")
                marks.add(e to trace.size())
                send(if (e.stimulus) burst else sham)
            }
            pause(LineProbe.WINDOW_TO_MS + 1_000L)
            if (aborted != null || callGone()) return result(m, i, gone(), "the call ended during the probe")
            val active = LineProbe.activity(trace.rms())
            val len = LineProbe.BURST_MS / LineProbe.FRAME_MS
            val reactions = marks.map { (e, at) -> e.stimulus to LineProbe.reaction(active, at, at + len, line.reaction) }
            val p0 = LineProbe.chanceLevel(active, marks.map { (_, at) -> at..at + len + LineProbe.WINDOW_TO_MS / LineProbe.FRAME_MS },
                line.reaction)
            val frame = LineProbe.frameSamples(RATE).toLong()
            val echoed = marks.any { (e, at) -> e.stimulus && LineProbe.echoed(trace, at * frame, digit) }
            var d = LineProbe.decide(reactions.filter { it.first }.map { it.second }, reactions.filterNot { it.first }.map { it.second },
                p0, echoed, echoed)
            val inHal = startInfo?.optBoolean("routeInHal", false) == true
            if (FieldControl.needed(inHal, d)) {
                // No control call is placed in this run: a route inside the HAL is not counted.
                if (!role) controlSkip = "no-role"
                val keyed = startInfo?.optJSONObject("mix")?.optString("method") == m
                d = FieldControl.judge(d, keyed, null, if (role) "no control call in this run" else "no phone role")
            }
            val route = CallSoundVerdict.of(d.result)
            // The line reacting to another method of this run shows its silence means something.
            val control = results.any { it.verdict == FieldTest.Verdict.HEARD }
            val inband = runCatching { domain() in linesDb(app).inband(line) }.getOrDefault(false)
            return result(m, i, FieldTest.of(route), d.why, CallSoundVerdict.outcome(route, control, domain(), inband),
                d.reacted, d.shamsReacted, d.p0, d.p, d.echoed)
        }

        /** Person mode: beeps up the call, answered by a key on the far phone. */
        private fun person(m: String, i: Int): FieldTest.Result {
            phase("handoff")
            val count = 2 + rnd.nextInt(3)
            val beeps = PersonProbe.beeps(count, RATE)
            f.beeps = count
            changed()
            val from = trace.size()
            val after = from + PersonProbe.MIN_REACTION_MS / LineProbe.FRAME_MS
            val end = clockMs() + PersonProbe.WINDOW_MS
            var again = 0L
            var key: PersonProbe.Key? = null
            try {
                while (key == null && clockMs() < end && aborted == null && !callGone()) {
                    if (clockMs() >= again) {
                        send(beeps)
                        again = clockMs() + PersonProbe.REPEAT_MS
                    }
                    pause(200L)
                    key = PersonProbe.detect({ n -> if (n < trace.size()) trace.frame(n) else null }, after, RATE)
                }
            } finally {
                f.beeps = 0
                changed()
            }
            if (key == null && (aborted != null || callGone())) return result(m, i, gone(), "the call ended before a key came")
            val sound = LineProbe.activity(trace.rms()).drop(from).any { it }
            // A key tone from the far phone is the downlink heard.
            if (key != null) downHeard = true
            val a = PersonProbe.answer(key, from, LineProbe.FRAME_MS, sound)
            val route = PersonProbe.verdict(a)
            // A key from the far phone proves the person and its tones in band.
            return result(m, i, FieldTest.of(route), a.why,
                CallSoundVerdict.outcome(route, key != null, domain(), key != null))
        }

        private fun result(
            m: String, i: Int, v: FieldTest.Verdict, why: String, outcome: MethodEvidence.Outcome? = null,
            reacted: Int = -1, shams: Int = -1, p0: Double = -1.0, p: Double = -1.0, echoed: Boolean? = null,
        ) = FieldTest.Result(
            m, v, i, net?.mccmnc ?: sim.mccmnc, net?.rat.orEmpty(), sim.slot, "out", f.choice.line,
            startInfo?.optJSONObject("mic")?.optString("layer").orEmpty(),
            startInfo?.optString("capture")?.takeUnless { it == "null" }.orEmpty(),
            calibInfo?.optInt("routedType", -1) ?: -1, reacted, shams, p0, p, echoed,
            outcome?.wire.orEmpty(), listOf(why.take(StartReport.MAX_WHY)),
        )

        private fun finish() {
            TestRunNotice.cancel(app)
            val now = now()
            val outcomes = results.mapNotNull { MethodEvidence.Outcome.of(it.outcome) }
            val decided = setOf(MethodEvidence.Outcome.LINE_NOT_HEARD, MethodEvidence.Outcome.MISROUTED,
                MethodEvidence.Outcome.OPEN_REFUSED)
            val head = when {
                MethodEvidence.Outcome.LINE_HEARD in outcomes -> MethodEvidence.Outcome.LINE_HEARD
                outcomes.isNotEmpty() && outcomes.size == results.size && outcomes.all { it in decided } -> outcomes.first()
                else -> null
            }
            val verdict = when {
                noAnswer -> CallSoundVerdict.Result.NO_ANSWER
                results.none { it.verdict != FieldTest.Verdict.ABORTED && it.verdict != FieldTest.Verdict.DROPPED } ->
                    CallSoundVerdict.Result.ABORTED
                else -> CallSoundVerdict.run(head, downHeard != false, line.downlinkOnly)
            }
            val all = results + pre
            runCatching {
                db(app).update(runId, calls, JSONArray(all.map { it.json() }), verdict.wire, aborted?.wire.orEmpty(), now)
                db(app).updateOutcome(runId, routes.size, downHeard?.let { if (it) "heard" else "none" }.orEmpty(),
                    aborted?.wire.orEmpty())
            }
            val n = net
            if (n != null && !internal) runCatching {
                val store = CallSoundMethods.store(app)
                for (r in results) {
                    val o = MethodEvidence.Outcome.of(r.outcome) ?: continue
                    MethodEvidence.record(store, MethodEvidence.Evidence(
                        now, n.key.model, n.key.fingerprint, n.key.line, n.mccmnc, n.slot, n.rat, n.key.domain,
                        "out", r.method, r.layer, r.capture, o, o.strength,
                        if (kind == "line") "line-test" else FieldTest.SOURCE, 1, versionCode(), callStartedAt))
                }
                // A line that reacted on this domain takes its digits in band there.
                if (kind == "line" && head == MethodEvidence.Outcome.LINE_HEARD) linesDb(app).markInband(line, n.key.domain, now)
            }
            runCatching {
                val guess = guess()
                val report = FieldTest.Run(
                    f.run, f.choice.line, n?.mccmnc ?: sim.mccmnc, n?.rat.orEmpty(), domain(), sim.slot, verdict.wire,
                    aborted?.wire.orEmpty(), calls, (now - dialedAt.coerceAtLeast(consentAt)) / 1000, f.passed,
                    guess.family, guess.basis, f.from, downHeard, null, kind, null, sim.carrierId,
                    pick?.count ?: -1, pick?.by, answerBy, endBy, controlSkip,
                )
                val (part, rows) = FieldTest.part(report, all)
                RelioDiagBundles.fieldResult(app, part, rows)
            }.onFailure { warn(it) }
            f.result = when {
                verdict == CallSoundVerdict.Result.NO_ANSWER -> "no-answer"
                verdict == CallSoundVerdict.Result.ABORTED -> "aborted"
                results.any { it.verdict == FieldTest.Verdict.HEARD } -> "passed"
                verdict == CallSoundVerdict.Result.NOT_HEARD -> "none-passed"
                else -> "unsure"
            }
            f.why = aborted?.wire
            f.method = null
            log("${verdict.wire}" + (f.passed?.let { " ($it)" } ?: "") +
                (downHeard?.let { if (it) "; downlink heard" else "; downlink silent" } ?: ""))
            if (dialedAt > 0L) hideCalls(app, number, dialedAt - 10_000L)
            f.running = false
            f.phase = "done"
            release(this)
            show(Snapshot(false, 0, 0, "done"))
            runCatching { app.hub.pushStatus() }
        }
    }
}
