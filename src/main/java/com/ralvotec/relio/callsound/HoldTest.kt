/*
 * Runs a hold test: it places an outgoing call from a chosen SIM to the owner's far number and
 * opens a helper audio route for each planned method. For each method it plays a randomly
 * scheduled tune up the call while a person holds a button on this phone or on the iPhone, then
 * judges the method from the timed presses. The object keeps the last run's HoldState for progress
 * polling. It routes press, sync, screen, digit and link events to the active Runner, or to
 * AirTest when no runner is stored. start claims a runner in both CallSoundTest and the current
 * slot before starting its thread; run dials through oneCall, and finish demotes rounds the call
 * cannot vouch for, records evidence and saves the pending methods before releasing both claims.
 * Hooks on other threads append to the runner's copy-on-write lists, and the runner thread judges
 * snapshots of them.
 */
package com.ralvotec.relio.callsound

import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import app.tether.TetherApp
import app.tether.audio.HelperBridge
import app.tether.core.CallInfo
import app.tether.helper.CallFwd
import app.tether.helper.LocalMutes
import app.tether.helper.MicPath
import app.tether.link.LinkLog
import app.tether.telecom.CallRegistry
import com.ralvotec.relio.CallSoundReport
import com.ralvotec.relio.RelioCallVerdicts
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.RelioLocale
import java.io.IOException
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// The hold test. The object holds the shared hold-test state and the
// press, sync, screen, digit and link hooks that route to the active runner or to AirTest;
// its Runner thread places the test call and plays each planned method's tune in it.
object HoldTest {

    /**
     * Only start writes a new state and only forget clears it, so the state outlives its runner:
     * progress keeps reporting a finished run as "done" until forget runs with no runner active.
     */
    @Volatile var state: HoldState? = null
        private set

    /**
     * At most one Runner is stored here. A finishing runner clears the slot only if it is still the
     * one stored.
     * A null runner means no hold test is active: press, sync, screen and link events then go to
     * AirTest, and digitsTyped returns false.
     */
    private val current = AtomicReference<Runner?>(null)

    /** The test's clock: uptime in ms, the clock of the helper's tune times and of touch events. */
    fun clockMs(): Long = SystemClock.uptimeMillis()

    /** Whether a hold test's runner is going. */
    fun running(): Boolean = current.get() != null

    /** The last run as the iPhone reads it, running or done; null when there is none. */
    fun progress(): JSONObject? {
        // With no state since launch or since forget, callers get no progress object at all rather
        // than an empty one.
        val s = state ?: return null
        // putOpt leaves out keys whose value is null, so optional fields such as method, passed,
        // why or digits are absent while still unknown, not sent as null.
        val o = JSONObject()
            .put("state", if (s.running) "running" else "done")
            .put("kind", "hold")
            .put("run", s.run)
            .put("from", s.from)
            .put("phase", s.phase)
            .put("step", s.step)
            .put("of", s.methods.size)
            .put("remaining", s.remaining)
            .put("results", JSONArray(s.results.map {
                // Each row carries its round number, so a control or probe round of the same
                // method is a separate row; for example, method X round 1 NONE is followed by X
                // round 2 HEARD.
                JSONObject().put("method", it.method).put("verdict", it.verdict.wire).put("round", it.round)
            }))
            .put("digitsAsk", s.digitsAsk)
            .put("leads", s.leads)
            .put("uplinkOnly", s.uplinkOnly)
            .put("away", s.away)
            .put("sharingOff", s.sharingOff)
            .putOpt("method", s.method)
            .putOpt("passed", s.passed)
            .putOpt("result", s.result)
            .putOpt("why", s.why)
            .putOpt("down", s.down?.let { if (it) "heard" else "none" })
            .putOpt("downWhy", s.downWhy)
            .putOpt("digits", s.digitsResult?.wire)
            .putOpt("keeps", s.keeps)
            .putOpt("case", s.case)
        // fault is sent only as the fixed word "not-played", and only when finish found an
        // "unclear" outcome for which phoneFault held.
        if (s.fault) o.put("fault", "not-played")
        return o
    }

    /**
     * The owner's far number for [sim]: a choice on the owner's line, else null and why (null when
     * the number is an emergency or service number, or nothing was typed).
     */
    fun choose(app: TetherApp, sim: CallSoundTest.Sim?, number: String): Pair<Choice?, String?> {
        // Builds on the field test's own choice. Only a choice on the OWNER line with a known slot
        // becomes a hold Choice; any other choice returns null together with the reason's wire
        // string, which may itself be null.
        val (c, why) = CallSoundTest.fieldChoice(app, sim, number)
        if (c == null || c.line != FieldTest.Line.OWNER || c.slot == null) return null to why?.wire
        return Choice(c.number, c.slot, c.mccmnc) to null
    }

    /** The field test's gate for a call to the owner's line; CONSENT until [consent] is given. */
    fun gate(app: TetherApp, sim: CallSoundTest.Sim?, choice: Choice, consent: Boolean): CallSoundTestGate.Refusal? =
        CallSoundTest.fieldGate(
            app, sim, FieldTest.Choice(FieldTest.Line.OWNER, choice.number, choice.slot, choice.mccmnc), consent,
        )

    /** Starts a hold test to the owner's far number; null once it runs, else why it did not start. */
    fun start(
        app: TetherApp,
        sim: CallSoundTest.Sim?,
        choice: Choice,
        consentAt: Long,
        from: String,
        digits: Boolean,
        all: Boolean,
        clock: HoldProbe.Clock?,
        pick: CallSoundTest.SimPick?,
        ownMic: Boolean,
    ): String? {
        // The checks run in order: no SIM, already running, gate, then plan. Each returns a wire
        // string before anything is claimed or stored, so an early refusal leaves no state behind.
        if (sim == null) return FieldTest.Refusal.NO_SIM.wire
        if (running()) return CallSoundTestGate.Refusal.RUNNING.wire
        gate(app, sim, choice, true)?.let { return it.wire }
        // A plan with every method decided is made once more with all of them.
        val plan = runCatching { AirPlan.forStart(holdPlan(app, all), true) { holdPlan(app, true) } }.getOrNull()
            ?: return AirPlan.refusal(app)
        // A fresh HoldState is made for each start, so a new run never shows the previous run's
        // rows or verdicts.
        val st = HoldState(from, digits)
        val runner = Runner(app, sim, choice, consentAt, st, all, plan, clock, pick, ownMic)
        // The runner is claimed twice: first in CallSoundTest's shared owner slot, then in
        // current. If the compareAndSet loses a race, the first claim is released, so the shared
        // slot is never left held by a runner that does not start.
        if (!CallSoundTest.claim(runner)) return CallSoundTestGate.Refusal.RUNNING.wire
        if (!current.compareAndSet(null, runner)) { CallSoundTest.release(runner); return CallSoundTestGate.Refusal.RUNNING.wire }
        // state is published only after both claims succeed and before the thread starts, so
        // progress already reports phase "dial" when the runner begins.
        state = st
        AutoTests.last = "hold"
        // The thread is started before tell, so listeners notified of the change already see
        // running() as true.
        runner.start()
        tell()
        return null
    }

    /**
     * getValue throws when the map has no HOLD entry; inside start, runCatching turns that throw
     * into a refusal.
     */
    private fun holdPlan(app: TetherApp, all: Boolean): AirPlan.Plan =
        AirPlan.forApp(app, all, test = setOf(Listener.HOLD)).getValue(Listener.HOLD)

    /** The owner's far number as the line of the run's row. */
    private fun line(choice: Choice): ServiceLines.Line = ServiceLines.Line(
        choice.mccmnc, ServiceLines.Kind.IVR, "", choice.number, "", ServiceLines.Reaction.EITHER,
        false, false, FieldTest.Line.OWNER.wire, "",
    )

    // Drops the last run's state, but only while no runner is active.
    internal fun forget() {
        // Checking current first keeps a running test's state visible; while a runner is active,
        // the state is left in place.
        if (current.get() == null) {
            state = null
        }
    }

    fun stop() {
        // Aborts with the OWNER reason; with no runner stored nothing happens.
        current.get()?.abort(CallSoundTestGate.Abort.OWNER)
    }

    /**
     * Local presses already use the uptime clock, so atMs is stored unchanged. With no runner the
     * press goes to AirTest with a time provider that returns atMs. A press while the button is on
     * the iPhone is refused and not stored.
     */
    fun press(down: Boolean, atMs: Long, a11y: Boolean = false): Boolean {
        val runner = current.get() ?: return AirTest.press("android", down, a11y) { atMs }
        if (runner.st.from != "android") {
            return false
        }
        runner.presses.add(HoldProbe.Press(down, atMs))
        if (a11y) {
            runner.st.a11y = true
        }
        return true
    }

    /**
     * An iPhone press is mapped onto this phone's uptime through the runner's synced clock. With
     * no clock yet, the press is dropped and false returned, since it cannot be placed on the
     * timeline the rounds are judged on.
     */
    fun pressRemote(down: Boolean, iphoneMs: Long, a11y: Boolean = false): Boolean {
        val runner = current.get()
            ?: return AirTest.press("iphone", down, a11y) { it?.toAndroid(iphoneMs) }
        if (runner.st.from != "iphone") {
            return false
        }
        val clock = runner.clock ?: return false
        runner.presses.add(HoldProbe.Press(down, clock.toAndroid(iphoneMs)))
        if (a11y) {
            runner.st.a11y = true
        }
        return true
    }

    fun sync(pings: List<HoldProbe.Ping>): HoldProbe.Clock? {
        // When the pings yield no estimate, nothing changes for the runner or AirTest and null is
        // returned.
        val clock = HoldProbe.clock(pings) ?: return null
        val runner = current.get()
        if (runner == null) {
            AirTest.sync(pings)
            return clock
        }
        // The runner keeps whichever estimate had the shorter round trip.
        val held = runner.clock
        // For example, with a held clock at 40 ms round trip, a new 55 ms estimate is returned to
        // the caller but the runner keeps the 40 ms one; an estimate with an equal round trip
        // replaces it.
        if (held != null && clock.rttMs > held.rttMs) {
            return clock
        }
        runner.clock = clock
        return clock
    }

    /**
     * Visibility changes are stamped with this phone's uptime on arrival, not with the sender's
     * time; they are accepted only from the side that holds the button.
     */
    fun screen(from: String, visible: Boolean): Boolean {
        val runner = current.get() ?: return AirTest.screen(from, visible)
        if (runner.st.from != from) {
            return false
        }
        runner.screen.add(HoldProbe.Screen(clockMs(), visible))
        return true
    }

    /**
     * Typed digits are accepted only from the button side and only while digitsStep is asking;
     * typed is a single reference, so a later entry overwrites an earlier one.
     */
    fun digitsTyped(typed: String, from: String): Boolean {
        val runner = current.get() ?: return false
        if (runner.st.from == from && runner.st.digitsAsk) {
            runner.typed.set(typed)
            return true
        }
        return false
    }

    /**
     * While a runner is active, only drops of the link are kept, and only when the button is on
     * the iPhone; the link coming back up is ignored.
     */
    fun linkChanged(up: Boolean) {
        val runner = current.get()
        if (runner == null) {
            AirTest.linkChanged(up)
            return
        }
        if (runner.st.from == "iphone" && !up) {
            runner.linkDrops.add(clockMs())
        }
    }

    private fun tell() {
        CallSoundTest.changed()
    }

    /**
     * The fields are volatile because the runner thread writes them while progress reads them on
     * other threads. No lock ties them together, so a reader may see a new step together with an
     * older phase.
     */
    class HoldState(
        val from: String,
        val digits: Boolean,
    ) {
        /**
         * The run id is fixed when the state is made and names the run in progress reports and in
         * the uploaded field result.
         */
        val run = CallSoundReport.newId()

        @Volatile var phase = "dial"

        @Volatile var why: String? = null

        /**
         * The list is always replaced as a whole, never changed in place, so a reader sees either
         * the old list or the new one.
         */
        @Volatile var methods = emptyList<String>()

        @Volatile var method: String? = null

        /** One line per finished round. */
        val results = CopyOnWriteArrayList<Entry>()

        /**
         * step is the 1-based position of the method now playing; remaining counts the planned
         * methods after it, and finish sets it to the number still pending.
         */
        @Volatile var step = 0
        @Volatile var remaining = 0

        /**
         * name sets this from the second half of HoldProbe.named's answer; finish resets it to
         * false when the method real calls open first replaces the passed one.
         */
        @Volatile var uplinkOnly = false

        /**
         * True only when a method passed that is not uplink-only and that is also the method real
         * calls open first.
         */
        @Volatile var leads = false

        @Volatile var fault = false

        @Volatile var keeps: String? = null

        @Volatile var away = false

        @Volatile var sharingOff = false

        /**
         * Set by any press that came from an accessibility action; finishRoutes and upload then
         * flag every row of the run.
         */
        @Volatile var a11y = false

        @Volatile var down: Boolean? = null

        /**
         * finish can clear this when the round behind it is demoted, or replace it with the method
         * real calls open first.
         */
        @Volatile var passed: String? = null

        @Volatile var downWhy: String? = null
        @Volatile var micSay: MicCheck.Said? = null

        @Volatile var case: String? = null

        /**
         * True only for the wait after the spoken digits in digitsStep; at any other time
         * digitsTyped refuses input.
         */
        @Volatile var digitsAsk = false

        @Volatile var digitsResult: HoldProbe.Digits? = null

        @Volatile var result: String? = null

        /**
         * Cleared in finish together with phase "done", before the runner leaves the current slot.
         */
        @Volatile var running = true
    }

    /**
     * A compact row per round for progress; finish rewrites a row's verdict in place when it
     * demotes that round.
     */
    data class Entry(
        val method: String,
        val verdict: FieldTest.Verdict,
        val round: Int,
    )

    /**
     * slot is the SIM slot index counted from zero; the log shows it plus one.
     */
    data class Choice(
        val number: String,
        val slot: Int,
        val mccmnc: String,
    )

    /**
     * One attempt of a method. It is immutable, so a demotion builds a new Round and swaps it into
     * the rounds list at the same index.
     */
    private class Round(
        val method: String,
        val round: Int,
        val verdict: FieldTest.Verdict,
        val score: HoldProbe.Score?,
        val timeline: JSONObject?,
        val why: String,
        val layer: String,
        val capture: String,
        val routedType: Int,
        val outcome: MethodEvidence.Outcome?,
        val echo: Boolean? = null,
        val control: String? = null,
        val probe: String? = null,
    ) {
        /**
         * Keeps every field but verdict and outcome and appends the reason to why; for example "x"
         * becomes "x; the control window was held".
         */
        fun demoted(v: FieldTest.Verdict, o: MethodEvidence.Outcome?, because: String): Round =
            Round(method, round, v, score, timeline, "$why; $because", layer, capture, routedType, o,
                echo, control, probe)

        /**
         * control takes the muted layer of the earlier NONE round and probe stays null, so base
         * turns false for the control round.
         */
        fun asControl(mutedLayer: String): Round =
            Round(method, round, verdict, score, timeline,
                "$why (a control: this phone's microphone on after NONE with it muted, $mutedLayer)",
                layer, capture, routedType, outcome, echo, mutedLayer)

        /**
         * probe takes the layer of the heard open round and control is set to null, so the two
         * tags never hold together.
         */
        fun asProbe(openLayer: String): Round =
            Round(method, round, verdict, score, timeline,
                "$why (a probe: this phone's microphone muted after HEARD with it on, $openLayer)", layer,
                capture, routedType, outcome, echo, null, openLayer)

        /** A plain round: neither a control nor a probe. */
        val base: Boolean
            get() = control == null && probe == null
    }

    /**
     * Wraps one frame of PCM that is queued for the up-stream pump.
     */
    private class UpFrame(val pcm: ShortArray)

    private class Runner(
        val app: TetherApp,
        val sim: CallSoundTest.Sim,
        val choice: Choice,
        val consentAt: Long,
        val st: HoldState,
        val all: Boolean,
        val plan: AirPlan.Plan,
        @Volatile var clock: HoldProbe.Clock?,
        val pick: CallSoundTest.SimPick? = null,
        val ownMic: Boolean = true,
    ) : Thread("call-sound-hold"), CallSoundTest.Owner {
        /**
         * The first reason is kept; later aborts do not replace it, but they still end the call
         * and interrupt the thread.
         */
        @Volatile var aborted: CallSoundTestGate.Abort? = null
        private var answerBy: String? = null
        @Volatile private var calib: JSONObject? = null
        /**
         * Uptime at which the call was matched; left() and the 45 s ringing wait count from it.
         */
        private var callStart = 0L
        private var callStartedAt = 0L
        @Volatile private var cid: String? = null
        /**
         * Set once any judged round's control slot failed; finish then demotes HEARD readings.
         */
        private var controlFailed = false

        /** Set while a control round plays; added rounds are tagged with it. */
        @Volatile private var controlOf: String? = null
        private var controlTried = false
        /**
         * Wall-clock time of the dial attempt. A value above zero marks the run as dialed in the
         * database and bounds the calls hidden at the end, even when the dial was refused.
         */
        private var dialedAt = 0L
        /**
         * While true and before cid is known, the listener lets an outgoing call to the chosen
         * number through instead of aborting on it.
         */
        @Volatile private var dialing = false
        @Volatile override var dialingNumber: String? = null
        /**
         * The method the digits were spoken through, with their grade; null when the step did not
         * grade anything.
         */
        private var digits: Pair<String, HoldProbe.Digits>? = null
        private var digitsWhy: String? = null
        private var down: HoldProbe.Down? = null

        /** How this run's downlink step ended, null while still to happen. */
        private var downNote: Pair<String, String>? = null

        // Who ended the call: the shell's answer, "far-end", "telecom" or "cap".
        @Volatile private var endBy: String? = null
        /**
         * Counts helper front calls so front stops after three.
         */
        private var fronts = 0
        @Volatile private var mic: JSONObject? = null
        private var net: RelioCallVerdicts.Net? = null
        @Volatile private var noAnswer = false

        /** Which method the route is open for. */
        private var opened: String? = null
        /**
         * True from the call's match until stopAudio. stopAudio stops the helper and clears its
         * downlink and calibration hooks only when this is set, and callOver.look is told whether
         * audio is held.
         */
        @Volatile override var ownsAudio = false

        /** Set while a probe round plays; added rounds are tagged with it. */
        @Volatile private var probeOf: String? = null
        /**
         * Made by the first openRoute of the call; later route opens reuse it, and stopAudio shuts
         * it down.
         */
        private var pump: ScheduledExecutorService? = null
        @Volatile private var shell: NoRoleTestCall? = null // the call as followed through the helper when RELIO is not the dialer
        @Volatile private var startInfo: JSONObject? = null
        /**
         * Becomes true once any opened route is a CallFwd method; from then on, methods that
         * AirPlan.waits for are left for another call.
         */
        private var switchUsed = false
        private var toneIds = 0
        @Volatile private var watchCid: String? = null      // the registry's call matched to a helper-followed call

        /**
         * These lists are filled by the hooks above on other threads while this runner thread
         * reads them.
         */
        // Safe to append from another thread while finish reads isNotEmpty.
        val presses = CopyOnWriteArrayList<HoldProbe.Press>()
        val linkDrops = CopyOnWriteArrayList<Long>()
        val screen = CopyOnWriteArrayList<HoldProbe.Screen>()
        val typed = AtomicReference<String?>(null)
        /**
         * One SecureRandom draws the control slot, tune schedules, keyed slots and spoken digits.
         */
        private val rnd = SecureRandom()
        /**
         * A single daemon thread runs the call cap, the helper watch and the delayed front; run's
         * finally shuts it down with shutdownNow.
         */
        private val caps: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "call-sound-hold-cap").apply { isDaemon = true }
        }

        /** Our uplink frames for the digits step. */
        private val up = ConcurrentLinkedQueue<UpFrame>()
        /**
         * Collects every downlink PCM frame from the helper; echo and downStep read it by frame
         * index.
         */
        private val trace = LineProbe.Trace(CallSoundTest.RATE, 9500)

        /** Timestamp and trace frame pairs of the downlink share. */
        // [time, frames received], taken every tenth received frame
        private val downAt = CopyOnWriteArrayList<LongArray>()
        /**
         * Every round in the order played. finish swaps demoted rounds in at the same index, so
         * positions stay stable for the upload.
         */
        private val rounds = ArrayList<Round>()
        private var downCapture = ""
        private var micStill: Set<String> = emptySet()
        private var digitsCapture = ""
        /**
         * Filled by planMethods; name and the eligible check in finish use it to accept methods
         * whose own downlink was not checked.
         */
        private var lineHeard: Set<String> = emptySet()
        /**
         * -1 when the database begin failed; playTune clamps it to zero when it builds tune ids.
         */
        private var runId = -1L

        // The hold plan as made again once the call's network is known, and whether this phone's
        // own microphone was checked in this call.
        private var planned = plan
        private var micDone = false

        private val micRun = MicCheckRun(app, "call sound hold test") {
            LinkLog.add("call sound hold test: $it")
        }

        /**
         * Read once when the runner is made. When true, this app holds the call role and dials and
         * ends through CallRegistry; when false, the call is followed through NoRoleTestCall and
         * the helper.
         */
        private val role = CallSoundTest.phoneRoleNow(app)

        // Aborts the run for call events that belong neither to this test's call
        // nor to the outgoing call it is still dialing.
        private val listener: (CallInfo) -> Unit = { info ->
            if (info.cid != cid && !CallSoundTest.owns(info.cid) &&
                (!dialing || cid != null || info.dir != "out" || !CallSoundTest.sameNumber(info.num, choice.number))
            ) {
                CallSoundTestGate.abortFor(cid, info.cid, info.state, info.dir)?.let { abort(it) }
            }
        }

        private val testMute = CallSoundMethods.TestMute("call sound hold test", app)
        private val callOver = CallOver()

        private val helper: HelperBridge get() = app.hub.helper
        private val remote: Boolean get() = st.from == "iphone"
        private val kind: String get() = if (st.digits) "hold_digits" else "hold"

        /**
         * May run on any thread, from stop, the listener or the cap executor. interrupt wakes the
         * runner from its sleeps, and waitUntil then sees aborted and returns false.
         */
        override fun abort(why: CallSoundTestGate.Abort) {
            if (aborted == null) {
                aborted = why
                LinkLog.add("call sound hold test: stopped (${why.wire})")
            }
            // The shell's hangup runs on its own thread so the stopping thread is not held up.
            val shell = shell
            if (shell != null) Thread({ endCall() }, "call-sound-hold-end").apply { isDaemon = true }.start() else endCall()
            interrupt()
        }

        /**
         * True while a helper-followed call exists that has not ended.
         */
        override val endingCall: Boolean get() = shell != null && !callGone()

        /**
         * endBy records only the first ender. With a shell its end() answer is used, mapped to
         * "cap" after a cap abort unless the far end had already ended it. Without a shell, a call
         * already gone counts as ended by the far end; otherwise only a true CallRegistry.end sets
         * "cap" or "telecom".
         */
        private fun endCall() {
            val byCap = aborted == CallSoundTestGate.Abort.CALL_CAP
            val shell = shell
            if (shell != null) {
                if (endBy == null) shell.end()?.also { endBy = if (byCap && it != "far-end") "cap" else it }
                return
            }
            val id = cid ?: return
            if (callGone()) {
                // Nothing here ended it, so the far end did.
                if (endBy == null) endBy = "far-end"
                return
            }
            runCatching { CallRegistry.end(id) }.onSuccess { if (it && endBy == null) endBy = if (byCap) "cap" else "telecom" }
        }

        // Brings the helper to the front, at most three times, when the phone holds no call role
        // and the button is on this phone.
        private fun front() {
            // Skipped when this app holds the call role or the button is on the iPhone; a helper
            // that fails to come forward is ignored.
            if (role || remote || fronts >= 3) return
            fronts++
            runCatching { helper.front("hold") }
        }

        /**
         * Each start report replaces the last. testMute follows the whole report, and its "mic"
         * part passes through testMute.honest before it is kept.
         */
        override fun onStartInfo(o: JSONObject) {
            startInfo = o
            testMute.follow(o)
            o.optJSONObject("mic")?.let { mic = testMute.honest(it) }
        }

        override fun onMic(o: JSONObject) { mic = testMute.honest(o) }

        private fun now(): Long = System.currentTimeMillis()

        // Polls cond until the deadline; gives up early when the run is aborted or the call is over.
        private fun waitUntil(deadline: Long, step: Long = 50L, cond: () -> Boolean): Boolean {
            // Returns true as soon as cond holds, and false on abort or when callOver reports the
            // call gone. After the deadline cond is tried once more, so a condition met during the
            // last sleep still counts; an interrupt without an abort just resumes polling.
            while (HoldTest.clockMs() < deadline) {
                if (aborted != null) return false
                if (cond()) return true
                if (callOver.look(HoldTest.clockMs(), ownsAudio) { callGone() }) return false
                try {
                    Thread.sleep(step)
                } catch (e: InterruptedException) {
                    if (aborted != null) return false
                }
            }
            return cond()
        }

        /**
         * Because cond is always false, the wait lasts the full ms unless an abort or the call's
         * end cuts it short.
         */
        fun pause(ms: Long) {
            waitUntil(HoldTest.clockMs() + ms) { false }
        }

        /**
         * Also pushes a running snapshot with the current step and method count, so the shown
         * phase and step travel together.
         */
        private fun phase(p: String) {
            st.phase = p
            CallSoundTest.show(CallSoundTest.Snapshot(true, st.step, st.methods.size, p))
        }

        /**
         * The shell's state takes precedence; otherwise the registry's state for cid is used, and
         * null means neither knows the call.
         */
        private fun callState(): String? {
            shell?.state()?.let { return it }
            val id = cid ?: return null
            return CallRegistry.list().firstOrNull { it.cid == id }?.state
        }

        /**
         * A null state counts as gone, so with no cid and no shell this returns true.
         */
        private fun callGone(): Boolean {
            val s = callState()
            return s == null || s == "ended"
        }

        // Time left before the three-minute call cap.
        private fun left(): Long = 180000L - (HoldTest.clockMs() - callStart)

        /**
         * The listener is added before the dial so calls arising during it are seen. The finally
         * block always shuts caps, removes the listener and runs finish, even after an exception
         * from oneCall.
         */
        override fun run() {
            CallRegistry.addListener(listener)
            try {
                // A failed begin leaves -1; the later database updates still use that id inside
                // their own runCatching.
                runId = runCatching {
                    CallSoundTest.db(app).begin(
                        consentAt,
                        now(),
                        sim.slot,
                        sim.carrierId,
                        sim.mccmnc,
                        HoldTest.line(choice).id,
                        false,
                        choice.number,
                        kind,
                    )
                }.getOrDefault(-1L)
                // The clock known at start is stored now; finish stores it again with the clock
                // held at the end.
                clock?.let {
                    runCatching {
                        CallSoundTest.db(app).updateHold(
                            runId,
                            kind,
                            it.offsetMs,
                            it.rttMs,
                        )
                    }
                }
                val caller = sim.slot + 1
                val buttonPhone = if (remote) {
                    "iPhone (clock offset ${clock?.offsetMs} ms, round trip ${clock?.rttMs} ms)"
                } else {
                    "Android phone"
                }
                LinkLog.add("call sound hold test: calling the other phone from SIM $caller; the button is on the $buttonPhone")
                oneCall()
            } catch (e: Throwable) {
                Log.w("Tether", "call sound hold test failed: ${e.stackTraceToString()}")
            } finally {
                caps.shutdownNow()
                CallRegistry.removeListener(listener)
                finish()
            }
        }

        /** One call: dial it, wait for the answer, run each method in turn, then end it and clean up. */
        private fun oneCall() {
            // Before the call is matched, every failure path returns with shell and dialing
            // cleared and aborted set. Once cid is set, the finally block below owns the cleanup.
            phase("dial")
            // A snapshot of call ids before dialing; oneCallMatch looks for a new outgoing call
            // that is not in it.
            val before = CallRegistry.list().map { it.cid }.toSet()
            // Without the dialer role the call is followed through the helper's precise call state.
            val call = if (!role) NoRoleTestCall(app, sim.slot, "hold test", choice.number) else null
            if (call != null) {
            shell = call
            val snapshot = call.start()
            // No snapshot from the helper counts as the helper being gone; otherwise busyBefore
            // tells whether a call was already going.
            val busy = if (snapshot == null) CallSoundTestGate.Abort.HELPER_GONE
                else PreciseState.busyBefore(snapshot)
            // Checked after call.start because stop may have arrived while the helper was
            // starting; the shell is dropped without dialing.
            if (aborted != null) {
                call.stop()
                shell = null
                return
            }
            if (busy != null) {
                call.stop()
                shell = null
                aborted = aborted ?: busy
                LinkLog.add("call sound hold test: no call placed ("
                    + (if (snapshot == null) "the helper sent no call state" else "a call is already going") + ")")
                return
            }
            call.beforeDial()
            }
            // Set before the dial, so a refused or throwing dial still counts as dialed in finish.
            dialedAt = now()
            dialing = true
            dialingNumber = choice.number
            // dial returns null on success or a reason string. A throw first clears the dialing
            // fields and the shell, then reaches run's catch.
            val refused = try {
                CallRegistry.dial(app, choice.number, sim.sub)
            } catch (t: Throwable) {
                dialing = false
                dialingNumber = null
                call?.stop()
                shell = null
                throw t
            }
            if (refused != null) {
                dialing = false
                dialingNumber = null
                call?.stop()
                shell = null
                // "sim-gone" maps to SIM_GONE and any other reason to DIAL_REFUSED; an earlier
                // abort reason is kept.
                aborted = aborted
                    ?: if (refused == "sim-gone") CallSoundTestGate.Abort.SIM_GONE
                    else CallSoundTestGate.Abort.DIAL_REFUSED
                return
            }
            call?.dialed()
            // Gives the call five seconds to appear, whether through the helper or in the
            // registry.
            val wait = clockMs() + 5000L
            var id: String? = null
            if (call != null) {
                // Polled every 100 ms while time remains and nothing aborted; abortNow is checked
                // on each pass so helper-side reasons stop the wait early.
                var r = call.landing()
                while (r == null && clockMs() < wait && aborted == null) {
                    call.abortNow()?.let(::abort)
                    if (aborted == null) { try { Thread.sleep(100) } catch (_: InterruptedException) {} }
                    r = call.landing()
                }
                when {
                    r == "landed" -> {
                        // A helper-followed call gets a local id "t-" plus the first eight
                        // characters of a random UUID; this id is what cid holds for the rest of
                        // the call.
                        id = "t-" + UUID.randomUUID().toString().substring(0, 8)
                        // The matching registry call is kept hidden until the end.
                        watchCid = oneCallMatch(before, this)?.also { CallSoundTest.hide(it, Long.MAX_VALUE) }
                        LinkLog.add("call sound hold test: the call went out on SIM " + (call.slot + 1)
                            + " (followed through the helper's precise call state)")
                    }
                    r == "wrong-sim" -> {
                        aborted = aborted ?: CallSoundTestGate.Abort.WRONG_SIM
                        LinkLog.add("call sound hold test: Android placed the call on another SIM than SIM "
                            + (sim.slot + 1) + "; nothing is tested on it")
                    }
                    // When none of the branches matches, for example r stays null while the helper
                    // keeps talking, id stays null and the run ends with DIAL_REFUSED below.
                    call.stale(5000L) -> aborted = aborted ?: CallSoundTestGate.Abort.HELPER_GONE
                }
                // Not landed: when end reports how it ended, that is kept and the shell stopped;
                // otherwise settle hands the call to the helper to end later.
                if (id == null) {
                    val how = call.end()
                    if (how != null) {
                        if (endBy == null) endBy = how
                        call.stop()
                    } else {
                        call.settle { }
                    }
                    shell = null
                }
            } else {
            id = oneCallMatch(before, this)
            while (id == null && clockMs() < wait && aborted == null) {
                try { Thread.sleep(100) } catch (_: InterruptedException) {}
                id = oneCallMatch(before, this)
            }
            // A call that lands on another SIM than the chosen one is ended and not tested.
            val placedSub = id?.let { placed ->
                runCatching {
                    app.sims.subFor(CallRegistry.active().firstOrNull { it.cid == placed }?.account)
                }.getOrNull()
            }
            if (id != null && placedSub != null && placedSub != sim.sub) {
                aborted = aborted ?: CallSoundTestGate.Abort.WRONG_SIM
                LinkLog.add("call sound hold test: Android placed the call on another SIM than SIM "
                    + (sim.slot + 1) + "; it was ended at once")
                runCatching { CallRegistry.end(id!!) }
                // The wrong-SIM call is hidden for two minutes of elapsed realtime, unlike the
                // test call's open-ended hide below.
                CallSoundTest.hide(id!!, SystemClock.elapsedRealtime() + 120_000L)
                id = null
            }
            }
            // While under test the call is hidden with no end; the finally block narrows this to
            // two minutes after the call.
            id?.let { CallSoundTest.hide(it, Long.MAX_VALUE) }
            cid = id
            dialing = false
            dialingNumber = null
            // Reached with no call: an earlier reason such as WRONG_SIM or HELPER_GONE is kept,
            // otherwise DIAL_REFUSED.
            if (id == null) { aborted = aborted ?: CallSoundTestGate.Abort.DIAL_REFUSED; return }
            callStart = clockMs()
            callStartedAt = now()
            // The cap fires after 180 s; its check on cid == id makes a late fire after cleanup,
            // when cid is null, do nothing.
            val budget = caps.schedule({ if (cid == id) abort(CallSoundTestGate.Abort.CALL_CAP) }, 180_000L, TimeUnit.MILLISECONDS)
            // Watches the helper while the call lasts: its own abort reasons, or silence for 10 s.
            val watch = if (call != null) caps.scheduleAtFixedRate({
                if (cid == id && aborted == null) {
                    call.abortNow()?.let(::abort)
                    if (aborted == null && call.stale(10_000)) abort(CallSoundTestGate.Abort.HELPER_GONE)
                } }, 250, 250, TimeUnit.MILLISECONDS) else null
            // The notice and the delayed front are only for a helper-followed call with the button
            // on this phone.
            if (call != null && !remote) {
                TestRunNotice.show(app, true, call.slot)
                caps.schedule({ front() }, 1_500, TimeUnit.MILLISECONDS)
            }
            try {
                // Set before ringing so stopAudio in the finally block also stops the helper when
                // the call ends before any route opens.
                ownsAudio = true
                phase("ringing")
                // Waits up to 45 s from callStart, polling every 100 ms, for the call to go active
                // or gone; a gone call also returns. noAnswer is set only when no abort explains
                // the stop.
                if (!waitUntil(callStart + 45_000L, 100L) {
                        callState() == "active" || callGone() } || callGone()) {
                    if (aborted == null) { noAnswer = true; LinkLog.add("call sound hold test: not answered within 45 s") }
                    return
                }
                // The shell's answer source is used when it gives one; every other case is
                // "telecom".
                answerBy = (if (call != null) PreciseState.answerBy(call.via) else null) ?: "telecom"
                if (call != null) front()
                // null when the lookup throws; without a net no evidence is recorded and routes
                // open without mic layers or privacy.
                net = runCatching {
                    RelioCallVerdicts.netOf(app, CallRegistry.active()
                        .firstOrNull { it.cid == id }?.telecom, sim.sub, if (call != null) call.net else 0) { app.sims.subFor(it) }
                }.getOrNull()
                val list = planMethods()
                st.methods = list
                LinkLog.add("call sound hold test: answered; methods "
                    + list.joinToString(" \u203a ").ifEmpty { "none left to test" })
                tell()
                // The round that runs as the muted-microphone control is drawn at random.
                val slot = HoldProbe.controlSlot(rnd, list.size)
                val known = knownMethods(list)
                for ((i, m) in list.withIndex()) {
                    if (aborted != null || callGone()) return
                    // A method earlier runs already decided is skipped once a method has passed
                    // and 40 s more would squeeze out the own-mic check; removing it from
                    // st.methods keeps it out of the count and the pending list.
                    if (m in known && micDue(40_000)) {
                        LinkLog.add("call sound hold test: " + m
                            + " is not tested again in this call: its time goes to this phone's own microphone")
                        st.methods = st.methods - m
                        continue
                    }
                    // Each method needs at least 40 s of call; break leaves this and every later
                    // method pending, so finish saves them for resume.
                    if (left() < 40_000) { LinkLog.add("call sound hold test: no time left in the call for " + m); break }
                    if (AirPlan.waits(m, switchUsed)) {
                        LinkLog.add("call sound hold test: " + m
                            + " is left for another call (the call-forward switch was used in this one)")
                        continue
                    }
                    st.method = m; st.step = i + 1
                    testMethod(m, if (slot.forMethod == i) slot.slot else -1)
                    // Not heard with the microphone muted: once more with it on, as a control.
                    val banked = rounds.lastOrNull { it.method == m }
                    val forced = banked?.let { HoldProbe.controlLayer(it.verdict, it.layer) }
                    if (banked != null && forced != null && aborted == null && !callGone()
                            && left() >= 40_000) {
                        LinkLog.add("call sound hold test: " + m
                            + " was not heard with this phone's microphone muted (" + banked.layer
                            + "): once more with it on, as a control")
                        controlOf = banked.layer
                        try { testMethod(m, -1, forced, banked.round + 1) } finally { controlOf = null }
                    }
                    // Heard with the microphone on: once more with it muted, the open round as the control.
                    val leveled = rounds.lastOrNull { it.method == m }
                    // Only a plain round can be probed; the real layer is asked for only with the
                    // microphone setting on AUTO and a known network.
                    val probed = leveled?.takeIf { it.base }?.let { r ->
                        val real = net
                            ?.takeIf { app.hub.audio.mic == MicPath.Setting.AUTO }
                            ?.let { CallSoundMethods.probeLayer(app, it, m) }
                        HoldProbe.probeLayer(r.verdict, r.layer, real)
                    }
                    if (leveled != null && probed != null && aborted == null && !callGone()
                            && left() >= 40_000) {
                        LinkLog.add("call sound hold test: " + m
                            + " was heard with this phone's microphone on, which real calls use with it now: once more with it muted ("
                            + probed + "), the open round as its control")
                        probeOf = leveled.layer
                        try { testMethod(m, -1, probed, leveled.round + 1) } finally { probeOf = null }
                    }
                    // Reached only for methods that were played; a skipped method leaves remaining
                    // as it was.
                    st.remaining = list.size - (i + 1); tell()
                }
                // The order is own microphone, then downlink, then digits; each step is skipped
                // once the call is gone or aborted.
                if (aborted != null || callGone()) return
                micStep()
                if (aborted != null || callGone()) return
                downStep()
                if (st.digits && aborted == null && !callGone()) digitsStep()
            } finally {
                // Clears an interrupt left by abort, so the 100 ms sleeps below wait instead of
                // throwing at once on every pass.
                Thread.interrupted()
                budget.cancel(false)
                watch?.cancel(false)
                stopAudio()
                // endBy becomes "far-end" only when nothing has named the ender yet and the call
                // is already gone.
                if (!callGone()) endCall() else endBy = endBy ?: "far-end"
                // Gives the call up to five seconds to show as ended before the hiding and shell
                // cleanup.
                val gone = clockMs() + 5000L
                while (!callGone() && clockMs() < gone) {
                    try { Thread.sleep(100) } catch (_: InterruptedException) {}
                }
                // id is non-null here because the return at the id check comes before this try.
                CallSoundTest.hide(id!!, SystemClock.elapsedRealtime() + 120_000L)
                val matched = watchCid
                if (call != null && !callGone()) {
                    // Still on the line: the helper ends it later, once it can.
                    LinkLog.add("call sound hold test: the test call was not ended (another call shares the phone, or RELIO can't tell it apart); it is ended once alone, or on this phone")
                    endBy = "owner-asked"
                    call.settle { matched?.let { CallSoundTest.hide(it, SystemClock.elapsedRealtime()
                        + 120_000L) } }
                } else {
                    call?.stop(); matched?.let { CallSoundTest.hide(it, SystemClock.elapsedRealtime()
                        + 120_000L) }
                }
                shell = null
                watchCid = null
                cid = null
            }
        }

        /** Starts the helper on [route] (and [layer]) plus the up-stream pump; false when the call or the helper is gone. */
        private fun openRoute(route: String, layer: String? = null): Boolean {
            // A missing helper also sets HELPER_GONE, keeping any earlier reason; a call that is
            // merely gone only returns false.
            if (callGone() || !helper.connected) {
                if (!helper.connected) aborted = aborted ?: CallSoundTestGate.Abort.HELPER_GONE
                return false
            }
            // Clearing these makes settle wait for reports from this opening, not from the
            // previous route.
            startInfo = null
            calib = null
            mic = null
            val audio = app.hub.audio
            val mem = runCatching { audio.memory() }.getOrNull()
            // The trace grows one frame per callback; every tenth frame a mark pairs uptime with
            // trace size, for example [t, 30] after the 30th frame.
            helper.onDown = { pcm ->
                trace.add(pcm)
                if (trace.size() % 10 == 0) downAt.add(longArrayOf(clockMs(), trace.size().toLong()))
            }
            helper.onCalibrate = { o -> calib = o }
            helper.testInfo = { o -> onStartInfo(o); true }
            helper.testMic = { o -> onMic(o); true }
            // The inject_ms preference defaults to 40 when it is unset; a failing redirect memory
            // falls back to an empty JSON object.
            helper.start(CallSoundTest.RATE, "auto", route,
                app.prefs.getInt("inject_ms", 40),
                false,
                audio.mic.wire,
                LocalMutes.wantMicMute(audio.micSetting, mem),
                false,
                runCatching { MicPath.memoryJson(audio.redirectMemory()) }
                    .getOrDefault(org.json.JSONObject()),
                mem?.wire,
                true,
                probe = true, layer = layer, hold = true,
                micLayers = net?.let { CallSoundMethods.micLayers(app, it) },
                privacy = net?.let { MicPrivacy.Live.start(app, it) },
                domainKnown = net?.domainKnown == true)
            // For example, route "X" with layer "L" is stored as "X@L"; digitsStep and micStep
            // compare this whole string with a method name.
            opened = if (layer == null) route else "$route@$layer"
            if (CallFwd.isMethod(route)) switchUsed = true
            // The pump is made once per call; a later openRoute keeps the running one.
            if (pump == null) {
                // once the helper reported its start, a frame goes up every 20 ms: queued audio, else silence
                val service = Executors.newSingleThreadScheduledExecutor {
                    Thread(it, "call-sound-hold-up").apply { isDaemon = true } }
                val silence = ShortArray(LineProbe.frameSamples(CallSoundTest.RATE))
                service.scheduleAtFixedRate({ runCatching {
                    // Frames go up only once the helper has reported its start. runCatching keeps
                    // a failing send from ending the fixed-rate task, which would otherwise stop
                    // on the first exception.
                    if (startInfo != null) helper.up(up.poll()?.pcm ?: silence) } },
                    0, 20, TimeUnit.MILLISECONDS)
                pump = service
            }
            return !callGone()
        }

        /**
         * The pump is shut first so no frame goes to a stopped helper. The test hooks and the mute
         * are released whether or not audio was held, and the queue is emptied so no stale digits
         * play in a later route.
         */
        private fun stopAudio() {
            pump?.shutdownNow(); pump = null; up.clear()
            if (ownsAudio) { runCatching { helper.stop() }; helper.onDown = null; helper.onCalibrate = null }
            helper.testInfo = null
            helper.testMic = null
            testMute.release()
            helper.onTonePlayed = null
            ownsAudio = false
            runCatching { app.hub.audio.reconcileSoon() }
        }

        /** Waits up to 15 s for the start report and a settled route (or a start without injection). */
        private fun settle(): JSONObject? { waitUntil(clockMs() + 15_000, 100) {
            if (startInfo == null) return@waitUntil false
            val c = calib; if (c?.optBoolean("settled") == true || startInfo?.isNull("inject") == true) return@waitUntil true
            false
        }; return startInfo }

        /**
         * Opens the route for m, then plays rounds until one is decided, time runs short or retry
         * declines. Rounds are recorded through add; firstRound numbers them after any earlier
         * round of m.
         */
        @Throws(JSONException::class)
        private fun testMethod(m: String, controlAt: Int, forcedLayer: String? = null, firstRound: Int = 1) {
            phase("prepare")
            if (!openRoute(m, forcedLayer)) return
            val info = settle(); if (aborted != null || callGone()) return
            // An empty string stands for a missing report or capture; opening prefers the mic
            // report's layer over its path.
            val opened = info?.optString("capture") ?: ""
            val opening = mic?.let { j -> j.optString("layer").ifEmpty { j.optString("path") } } ?: ""
            // -1 means the calibration report gave no routed type.
            val routedType = calib?.optInt("routedType", -1) ?: -1
            val start = StartReport.check(info, m, true)
            // A missing report or a bad route records MISROUTED, REFUSED or UNSURE directly; a
            // good report whose route never settled goes to notTaken instead.
            if (info == null || start.route != null || calib?.optBoolean("settled") != true) {
                if (info == null || start.route != null) {
                    val verdict = when (start.route) {
                        CallSoundVerdict.Route.MISROUTED -> FieldTest.Verdict.MISROUTED
                        CallSoundVerdict.Route.REFUSED -> FieldTest.Verdict.REFUSED
                        else -> FieldTest.Verdict.UNSURE
                    }
                    val outcome = when (verdict) {
                        FieldTest.Verdict.MISROUTED -> MethodEvidence.Outcome.MISROUTED
                        FieldTest.Verdict.REFUSED -> MethodEvidence.Outcome.OPEN_REFUSED
                        else -> null
                    }
                    add(Round(m, firstRound, verdict, null, null,
                        start.why ?: "no start report", opening, opened,
                        routedType, outcome))
                }
                else notTaken(m, round = firstRound, why = "the route never settled",
                    layer = opening, capture = opened, routedType = routedType)
                return
            }
            val inHal = info.optBoolean("routeInHal", false)
            // a keyed slot only when the HAL mixes this very method
            val keyed = inHal && info.optJSONObject("mix")?.optString("method") == m
            // Every retry sets t to firstRound + 1, so n is 1 on the first pass and 2 on any later
            // one.
            var control = controlAt
            var t = firstRound
            while (true) {
                val n = t - firstRound + 1
                val sched = HoldProbe.schedule(rnd, HoldProbe.burstsOf(n),
                    control, if (keyed) HoldProbe.keyedSlot(rnd) else -1, HoldProbe.timingOf(n))
                // The schedule plus eight seconds must fit in the call. Only the first pass
                // records NOT_TRIED; a retry without time just stops, keeping the earlier UNCLEAR
                // round.
                if (left() < sched.endMs + 8_000) {
                    if (t == firstRound) add(Round(m, t, FieldTest.Verdict.NOT_TRIED, null, null,
                        "no time left in the call", opening,
                        opened, routedType, null))
                    return
                }
                phase(if (t == firstRound) "listen" else "again")
                val (tune, why) = playTune(sched)
                if (aborted != null || callGone()) return
                if (tune == null) {
                    if (t > firstRound) {
                        // a missing later round keeps the earlier evidence; it is only logged
                        LinkLog.add("call sound hold test: $m round $t was not played (${why ?: "no reason"})")
                        return
                    }
                    val composed = why ?: "the tune was not played"
                    notTaken(m, round = t, why = composed, layer = opening,
                        capture = opened, routedType = routedType)
                    return
                }
                // A grace pause lets late presses, from the iPhone or from this phone, land before
                // the round is judged.
                pause(if (remote) ManualRounds.GRACE_REMOTE_MS else ManualRounds.GRACE_LOCAL_MS)
                // Echo is checked only for an in-HAL route whose capture is neither voice_call nor
                // a CallFwd capture; otherwise echoed stays null. A failing echo counts as false.
                val echoed = if (inHal && opened != "voice_call"
                    && !CallFwd.isCapture(opened))
                    runCatching { echo(tune) }.getOrDefault(false) else null
                // The press, screen and link lists are never cleared during the call, so each
                // judgement gets a snapshot of everything so far.
                val judged = HoldProbe.judgeRound(tune, presses.toList(), screen.toList(), linkDrops.toList(),
                    remote, 2_500, inHal, keyed, echoed, rnd, timing = HoldProbe.timingOf(n))
                val score = judged.score; val verdict = judged.verdict
                // controlTried records that any control slot was judged; a single failed control
                // sets controlFailed for the rest of the run.
                if (judged.counts && score.control != null) { controlTried = true; if (judged.controlFailed) controlFailed = true }
                if (judged.away) st.away = true
                val scen = HoldProbe.timeline(tune.events, judged.holds, tune.t0, st.from,
                    score, judged.flags, t, echoed)
                // Marks the timeline when the tune's times were estimated or flagged as bad.
                if (tune.estimated || tune.badTimes) scen.put("estimated", true)
                add(Round(m, t, verdict, score, scen, judged.why, opening, opened, routedType,
                    judged.outcome, echoed))
                LinkLog.add("call sound hold test: $m round $t ${verdict.wire}: ${judged.why}")
                // Any verdict other than UNCLEAR ends the loop; UNCLEAR tries again only when
                // HoldProbe.retry agrees and more than 40 s of call remain.
                if (verdict != FieldTest.Verdict.UNCLEAR ||
                    !HoldProbe.retry(score.verdict, n, controlFailed, tune.settled || tune.badTimes)
                    || left() <= 40_000) break
                // The next control position comes from the current one and whether the judgement
                // counted.
                control = HoldProbe.nextControlAt(control, judged.counts); t = firstRound + 1
            }
        }

        /** REFUSED with NEVER_PLAYED when the helper took none of the method, else UNSURE. */
        private fun notTaken(m: String, round: Int, why: String, layer: String,
            capture: String, routedType: Int) {
            // A failure is clean only with no abort, the call still up, the helper connected and
            // no control or probe round running.
            val clean = aborted == null && !callGone() && helper.connected &&
                controlOf == null && probeOf == null
            // The methods with a timeline are those that actually played, passed so tookNone can
            // weigh this failure against them.
            val held = CallSoundCall.tookNone(m, why, clean, emptySet(), rounds.filter { it.timeline != null }.map { it.method })
            add(Round(m, round, if (held) FieldTest.Verdict.REFUSED else FieldTest.Verdict.UNSURE,
                null, null, why, layer, capture, routedType,
                if (held) MethodEvidence.Outcome.NEVER_PLAYED else null))
        }

        /** Records a round, tagged as control or probe while one runs, and names
         *  the passed method when a non-control round was heard. */
        private fun add(round: Round) {
            // At most one of controlOf and probeOf is set while a round runs, so a round is tagged
            // as one or the other, never both.
            val added = controlOf?.let { round.asControl(it) }
                ?: probeOf?.let { round.asProbe(it) }
                ?: round
            rounds.add(added)
            st.results.add(Entry(added.method, added.verdict, added.round))
            // Only a heard round that is not a control renames the passed method; a heard control
            // leaves st.passed as it was.
            if (added.verdict == FieldTest.Verdict.HEARD && added.control == null) {
                name(rounds)
            }
            tell()
        }

        /** Names the passed method from the heard rounds that are no control. */
        private fun name(rs: Collection<Round>, digitsMissed: String? = null) {
            // HoldProbe.named gets every heard non-control round as method and capture pairs; a
            // null answer clears passed and uplinkOnly.
            val pair = HoldProbe.named(
                rs.filter { it.verdict == FieldTest.Verdict.HEARD && it.control == null }
                    .map { it.method to it.capture },
                lineHeard,
                digitsMissed,
            )
            st.passed = pair?.first
            st.uplinkOnly = pair?.second ?: false
        }

        /** The method whose digits step came back as NONE, else null. */
        private fun digitsMissed(): String? =
            digits?.takeIf { it.second == HoldProbe.Digits.NONE }?.first

        /** Has the helper play `sched` and waits for its report; when no tune
         *  comes back, the second of the pair tells why. */
        private fun playTune(
            sched: HoldProbe.Schedule,
            own: Boolean = false,
        ): Pair<HoldProbe.Tune?, String?> {
            // For example, toneIds 3 with runId 1234 gives 3 + 234 × 100 = 23403; with runId -1
            // the run part is 0 and the id is 3.
            val id = ++toneIds + (runId.coerceAtLeast(0) % 1000).toInt() * 100
            val now = AtomicReference<JSONObject?>()
            val report = AtomicReference<JSONObject?>()
            var localEnd = 0L
            // Reports for other ids are ignored. "accepted" and "refused" stamp localEnd with
            // uptime, and "stopped" or "done" carry the final report.
            helper.onTonePlayed = { o ->
                if (o.optInt("id") == id) {
                    when (o.optString("state")) {
                        "accepted" -> { localEnd = clockMs(); now.set(o) }
                        "stopped", "done" -> report.set(o)
                        "refused" -> { localEnd = clockMs(); now.set(o) }
                    }
                }
            }
            try {
                // A false return means the plan could not be sent to the helper.
                if (!helper.tonePlan(sched.plan(id, own))) {
                    return null to "the helper's connection is gone"
                }
                // The helper has three seconds to accept or refuse; no answer at all is reported
                // as an older helper.
                waitUntil(clockMs() + 3_000) { now.get() != null }
                val first = now.get() ?: return null to "the helper did not answer the tune (an older helper)"
                if (first.optString("state") == "refused") {
                    return null to "the helper refused the tune: ${first.optString("why")}"
                }
                // The acceptance time anchors the tune's events when HoldProbe.tune places them on
                // this phone's clock.
                val acceptedAt = localEnd
                // The wait covers the whole schedule plus five seconds, polling every 100 ms.
                waitUntil(clockMs() + sched.endMs + 5_000, 100) { report.get() != null }
                val rep = report.get() ?: return null to "no report of the tune from the helper"
                return HoldProbe.tune(rep, sched, acceptedAt)
            } finally {
                // Cleared in every case, so a late report cannot reach a callback from a finished
                // tune.
                helper.onTonePlayed = null
            }
        }

        /** Checks the tune's events against the kept downlink frames. */
        private fun echo(p: HoldProbe.Tune): Boolean {
            val marks = downAt.toList()
            if (marks.isEmpty()) {
                return false
            }

            // Maps a timestamp onto a trace frame, from the last mark at or before
            // it (or the first mark), at 20 ms per frame.
            fun frameOf(ms: Long): Int {
                val mark = marks.lastOrNull { it[0] <= ms } ?: marks.first()
                // For example, with mark [10000, 300] and ms 10130, the frame is 300 + 130 / 20 =
                // 306, using integer division.
                return (mark[1] + (ms - mark[0]) / 20).toInt()
            }

            // Each trace frame is reduced to its tune share at the test's rate; a frame the trace
            // no longer holds yields null.
            return HoldProbe.echo(
                p.events,
                { i -> trace.frame(i)?.let { HoldProbe.tuneShare(it, CallSoundTest.RATE) } },
                ::frameOf,
            )
        }

        /** The in-call downlink step: waits for the downlink to show in the
         *  trace after a vibration cue. */
        private fun downStep() {
            // The step needs twelve seconds of call; with less it is skipped and nothing is noted.
            if (this.left() < 12_000) {
                return
            }
            var capture = startInfo?.optString("capture").orEmpty()
            // HoldProbe decides from the current capture, the passed method and the opened route
            // whether a different route must be opened first; null keeps the route already open.
            val reopen = HoldProbe.downStepReopen(
                capture,
                st.passed,
                opened,
                switchUsed,
            )
            if (reopen != null) {
                if (!openRoute(reopen)) {
                    return
                }
                settle()
                if (aborted != null || callGone() || this.left() < 12_000) {
                    return
                }
                capture = startInfo?.optString("capture").orEmpty()
                LinkLog.add(
                    "call sound hold test: downlink step through $reopen " +
                        "(capture ${capture.ifEmpty { "unknown" }})",
                )
            }
            // A CallFwd capture is skipped, because the trace would carry this phone's own
            // microphone rather than the downlink.
            if (CallFwd.isCapture(capture)) {
                // Under the call-forward switch the capture is this phone's own microphone.
                LinkLog.add(
                    "call sound hold test: downlink step skipped " +
                        "(capture $capture is this phone's own microphone under the call-forward switch)",
                )
                return
            }
            phase("down")
            // The cue vibration is given only when the button is on this phone.
            if (!remote) {
                buzz()
            }
            // The trace size at the cue is the point around which downStepLook compares levels.
            val echoMark = trace.size()
            // Polls every 200 ms for up to nine seconds, ending early when voice shows or the call
            // is gone.
            waitUntil(clockMs() + 9_000, 200) {
                downStepLook(echoMark, 100).heard || callGone()
            }
            if (aborted != null || callGone()) {
                return
            }
            // Read once more after the wait so the note and verdict use the trace as it stands at
            // the end.
            val look = downStepLook(echoMark, 100)
            val heardAs = startInfo?.optString("capture").orEmpty()
            // The note is keyed by the route's method without its layer, for example "X" from
            // "X@L".
            downNote = opened?.substringBefore('@')?.let { it to look.note(heardAs) }
            LinkLog.add("call sound hold test: ${look.note(heardAs)}${if (!look.heard) ": not checked" else ""}")
            if (look.heard) {
                down = look
                downCapture = heardAs
                st.down = true
            } else {
                st.downWhy = "no-voice"
            }
            tell()
        }

        /** Reads the trace levels around `from`, with `span` frames before it. */
        private fun downStepLook(from: Int, span: Int) =
            HoldProbe.downHeard(trace.rms(), from - span, from, from + 25, from + 450)

        /** Vibrates the phone once for the downlink step's cue. */
        private fun buzz() {
            // With no Vibrator service the return leaves buzz without a cue; any failure is
            // swallowed.
            runCatching {
                val vibrator = app.getSystemService(Vibrator::class.java) ?: return
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }

        /** The digits step: speaks random digits up the call through the passed
         *  route and grades what the other side types back. */
        @Throws(IOException::class)
        private fun digitsStep() {
            // Each precondition that fails stores a reason in digitsWhy for finish's log line, and
            // nothing is played.
            val passed = st.passed
            if (passed == null) {
                digitsWhy = "no method passed"
                return
            }
            if (AirPlan.waits(passed, switchUsed)) {
                digitsWhy = "the call-forward switch was used in this call"
                return
            }
            if (this.left() < 30_000) {
                digitsWhy = "no time left in the call"
                return
            }
            // opened may be "X@L" while passed is "X", so a route opened with a layer is reopened
            // plainly first.
            if (opened != passed) {
                if (!openRoute(passed)) {
                    return
                }
                settle()
                if (aborted != null || callGone()) {
                    return
                }
            }
            digitsCapture = startInfo?.optString("capture").orEmpty()
            // truth is the random digit sequence; the typed answer is graded against it.
            val truth = HoldProbe.digits(rnd)
            // The digits are spoken in the app's language; without an offline voice the step is skipped.
            val lang = runCatching { RelioLocale.localized(app).resources.configuration.locales[0] }
                .getOrNull() ?: Locale.getDefault()
            phase("digits-prepare")
            // A failing speech build counts like a missing voice, and the step is skipped.
            val audio = runCatching { HoldSpeech.digits(app, truth, lang, CallSoundTest.RATE) }.getOrNull()
            if (audio == null) {
                digitsWhy = "no offline voice for ${lang.language}"
                LinkLog.add("call sound hold test: digits step skipped ($digitsWhy)")
                return
            }
            phase("digits")
            st.digitsAsk = true
            tell()
            val frame = LineProbe.frameSamples(CallSoundTest.RATE)
            // The digits play twice, three seconds apart. With a frame of 320 samples, 1000
            // samples of audio become four frames, the last holding 40 samples followed by zeros.
            repeat(2) { pass ->
                if (pass > 0) pause(3_000)
                for (off in audio.indices step frame) {
                    val pcm = ShortArray(frame)
                    audio.copyInto(pcm, 0, off, minOf(off + frame, audio.size))
                    up.add(UpFrame(pcm))
                }
                // Waits out the spoken digits plus a short gap.
                pause(audio.size * 1000L / CallSoundTest.RATE + 300)
            }
            // The typed answer has up to 45 s after the second pass; digitsAsk goes false right
            // after, so later input is refused.
            waitUntil(clockMs() + 45_000, 200) { typed.get() != null || callGone() }
            st.digitsAsk = false
            // null when nothing was typed; digits then stays null and the log says "nothing
            // typed".
            val verdict = typed.get()?.let { heard ->
                HoldProbe.digitsVerdict(truth, heard)
            }
            if (verdict != null) {
                digits = passed to verdict
                st.digitsResult = verdict
            }
            LinkLog.add("call sound hold test: digits step through $passed: ${verdict?.wire ?: "nothing typed"}")
            tell()
        }

        /**
         * Runs after every run, even a failed dial. It stops audio, settles verdicts, records
         * evidence and results, and releases the runner last, so progress never shows "done" with
         * a result still missing.
         */
        private fun finish() {
            stopAudio()
            TestRunNotice.cancel(app)
            val net = this.net
            // Attendance comes from any press at all, or from the downlink step.
            val attended = HoldProbe.attended(presses.isNotEmpty(), down)
            // The latest round of each method.
            val latest = rounds.groupBy { it.method }.mapValues { it.value.last() }
                .toMutableMap()
            // The loop writes new rounds back into latest, so it walks this copy; changing a map
            // while iterating it directly would throw ConcurrentModificationException.
            val demote = latest.toList()
            var unattended = false
            // Readings this call cannot vouch for become unclear.
            for ((method, r) in demote) {
                // HEARD is demoted when a control failed; NONE is demoted when nobody attended.
                // Every other case continues unchanged.
                val why = when {
                    controlFailed && r.verdict == FieldTest.Verdict.HEARD ->
                        "the control window was held"
                    attended || r.verdict != FieldTest.Verdict.NONE -> continue
                    else -> "nobody held the button in this call and no voice " +
                        "answered the downlink step"
                }
                // Only a demoted NONE marks the run as unattended.
                if (r.verdict == FieldTest.Verdict.NONE) unattended = true
                val failed = r.demoted(FieldTest.Verdict.UNCLEAR,
                    MethodEvidence.Outcome.HOLD_UNCLEAR, why)
                latest[method] = failed
                // rounds still holds r itself, so indexOf finds it and the demoted copy takes its
                // place.
                rounds[rounds.indexOf(r)] = failed
                st.results.replaceAll {
                    if (it.method == method && it.round == r.round) {
                        Entry(method, FieldTest.Verdict.UNCLEAR, r.round)
                    } else it
                }
                // A demoted method can no longer count as passed.
                if (st.passed == method) st.passed = null
            }
            // With the control window held, the heard base round behind each
            // probe round is unclear too.
            if (controlFailed) {
                for (r in latest.values.filter { it.probe != null }) {
                    val f = rounds.lastOrNull { it.method == r.method && it.base }
                        ?: continue
                    if (f.verdict != FieldTest.Verdict.HEARD) continue
                    rounds[rounds.indexOf(f)] = f.demoted(FieldTest.Verdict.UNCLEAR,
                        MethodEvidence.Outcome.HOLD_UNCLEAR,
                        "the control window was held")
                    st.results.replaceAll {
                        if (it.method == f.method && it.round == f.round) {
                            Entry(f.method, FieldTest.Verdict.UNCLEAR, f.round)
                        } else it
                    }
                    if (st.passed == f.method) st.passed = null
                }
            }
            // Renames from the latest rounds plus the base round behind each probe, passing the
            // digits miss so named can weigh it.
            name(latest.values + latest.values.filter { it.probe != null }
                .mapNotNull { r -> rounds.lastOrNull { it.method == r.method && it.base } },
                digitsMissed())
            // Evidence is recorded only with a known network; a failure is logged by its class
            // name only and the rest of finish still runs.
            runCatching {
                if (net != null) {
                    val store = CallSoundMethods.store(app)
                    val now = now()
                    // fresh is true when any round in this call actually played.
                    val fresh = rounds.any { it.timeline != null }
                    val maybe = latest.values
                        .filter { it.outcome == MethodEvidence.Outcome.NEVER_PLAYED }
                        .map { it.method }
                    // keptNotTaken decides which NEVER_PLAYED methods still count; without a fresh
                    // round it also weighs earlier runs' rows from the last 40 runs.
                    val kept = if (maybe.isEmpty()) emptySet() else CallSoundCall.keptNotTaken(
                        maybe, fresh, st.methods.size,
                        if (fresh) emptySet()
                        else runCatching {
                            CallSoundCall.notTakenBefore(
                                CallSoundTest.db(app).recent(40), runId)
                        }.getOrDefault(emptySet()),
                    )
                    // A NEVER_PLAYED round that is not in kept records no evidence.
                    for (r in latest.values.toList()) {
                        if (r.outcome == MethodEvidence.Outcome.NEVER_PLAYED &&
                            r.method !in kept
                        ) continue
                        // lock is the plain round that a control or probe was run against; a plain
                        // round has none.
                        val lock = if (r.base) null
                        else rounds.lastOrNull { it.method == r.method && it.base }
                        if (lock != null && r.control != null) {
                            for ((o, l) in HoldProbe.controlRows(lock.verdict, lock.layer,
                                r.verdict, r.layer, attended)) {
                                // When a row's layer matches the control round's, the control's
                                // capture is used, otherwise the plain round's.
                                MethodEvidence.record(store, finishRow(
                                    now, net, r.method, o, l,
                                    if (l == r.layer) r.capture else lock.capture))
                            }
                            if (r.verdict == FieldTest.Verdict.HEARD &&
                                lock.verdict == FieldTest.Verdict.NONE
                            ) {
                                LinkLog.add(
                                    "call sound hold test: ${r.method} was heard with " +
                                        "this phone's microphone on and not with it " +
                                        "muted (${lock.layer}): that mute fails with " +
                                        "${r.method} here; real calls use the next one",
                                )
                            }
                        } else if (lock != null && r.probe != null) {
                            for ((o, l) in HoldProbe.probeRows(lock.verdict, lock.layer,
                                r.verdict, r.layer, attended)) {
                                MethodEvidence.record(store, finishRow(
                                    now, net, r.method, o, l,
                                    if (l == r.layer) r.capture else lock.capture))
                            }
                            LinkLog.add(
                                "call sound hold test: ${r.method} with this " +
                                    "phone's microphone muted (${r.layer}) after it " +
                                    "was heard with it on: " + when {
                                    lock.verdict != FieldTest.Verdict.HEARD ->
                                        "nothing learned (the open round no longer " +
                                            "counts)"
                                    r.verdict == FieldTest.Verdict.HEARD ->
                                        "heard too: real calls mute it that way now"
                                    r.verdict == FieldTest.Verdict.NONE && attended ->
                                        "not heard: that mute fails with ${r.method} " +
                                            "here; real calls keep the microphone on"
                                    else -> "unclear: nothing learned of the mute"
                                },
                            )
                        } else {
                            // When no control backs a round, uncontrolled may change or drop its
                            // outcome; a change is logged, and a null outcome records nothing.
                            val o = HoldProbe.uncontrolled(
                                r.verdict, r.layer, r.outcome,
                            )
                            if (o != r.outcome) {
                                LinkLog.add(
                                    "call sound hold test: ${r.method} was not " +
                                        "heard with this phone's microphone muted " +
                                        "(${r.layer}) and there was no control " +
                                        "with it on: not counted against " +
                                        "${r.method} (tested again next time)",
                                )
                            }
                            if (o != null) {
                                MethodEvidence.record(store, finishRow(
                                    now, net, r.method, o, r.layer, r.capture))
                            }
                        }
                        // An echo check adds its own row, in addition to the round's verdict row.
                        r.echo?.let {
                            MethodEvidence.record(store, finishRow(
                                now, net, r.method,
                                HoldProbe.echoOutcome(it), r.layer, r.capture))
                        }
                    }
                    // Heard methods plus the heard base method behind each probe; micStill keeps
                    // the same set for the report.
                    val micMethods = (latest.values.filter {
                        it.verdict == FieldTest.Verdict.HEARD
                    }.map { it.method } + latest.values
                        .filter { it.probe != null }
                        .mapNotNull { r -> rounds.lastOrNull {
                            it.method == r.method && it.base &&
                                it.verdict == FieldTest.Verdict.HEARD
                        }?.method }.toSet())
                    micStill = micMethods.toSet()
                    micRun.record(net, !controlFailed, micMethods.toSet(), now,
                        versionCode(), callStartedAt)
                    st.micSay = micRun.said(!controlFailed, micMethods.toSet(), net)
                    // A downlink row is recorded only when the step heard voice and the capture is
                    // known; the route comes from the capture.
                    down?.let { d ->
                        HoldProbe.outcome(d)?.let { o ->
                            if (downCapture.isNotEmpty()) MethodEvidence.record(store,
                                finishRow(now, net, CallSoundMethods.captureRoute(
                                    downCapture), o, "", downCapture))
                        }
                    }
                    // The digits row is stamped one millisecond after the other rows.
                    digits?.let { (captured, d) ->
                        MethodEvidence.record(store, finishRow(
                            now, net, captured, HoldProbe.outcome(d), "",
                            digitsCapture, now + 1))
                    }
                }
            }.onFailure {
                Log.w("Tether", "hold test evidence: ${it.javaClass.simpleName}")
            }
            // The network's fingerprint names the build when known, else the platform fingerprint.
            val build = net?.key?.fingerprint ?: Build.FINGERPRINT.orEmpty()
            // A method counts as done once any of its rounds got past NOT_TRIED. pending keeps
            // st.methods order.
            val doneMethods = rounds.filter { it.verdict != FieldTest.Verdict.NOT_TRIED }
                .map { it.method }.toSet()
            // pending keeps st.methods order; a method counts as done once any of its rounds got
            // past NOT_TRIED.
            val pending = st.methods.filter { it !in doneMethods }
            st.remaining = pending.size
            runCatching {
                val db = CallSoundTest.db(app)
                // An empty pending list stores null, clearing any earlier resume.
                db.setHoldResume(pending.takeIf { it.isNotEmpty() && st.methods.isNotEmpty() }
                    ?.let { HoldProbe.Resume(now(), build, it).json() })
            }
            // The call settled these methods; the saved hand-off keeps the rest.
            runCatching {
                val db = CallSoundTest.db(app)
                // Only an existing hand-off is rewritten; methods settled here are removed from
                // it.
                db.fieldValue("air_resume")?.let {
                    db.setFieldValue("air_resume",
                        AirHandoff.without(it, doneMethods))
                }
            }
            // The first matching case wins: passed, then no answer, then no rounds, then an abort
            // with nothing tried, then unattended, else resultOf.
            val outcome = when {
                st.passed != null -> "passed"
                noAnswer && rounds.isEmpty() -> "no-answer"
                rounds.isEmpty() -> "aborted"
                aborted != null && latest.values.all {
                    it.verdict == FieldTest.Verdict.NOT_TRIED } -> "aborted"
                unattended -> "unattended"
                else -> resultOf(latest.values.map { it.verdict to it.why })
            }
            st.result = outcome
            // The fault flag is set only for an "unclear" outcome.
            st.fault = outcome == "unclear" &&
                phoneFault(latest.values.map { it.verdict to it.why })
            st.why = aborted?.wire ?: st.why
            st.method = null
            // keeps is worked out here for any outcome but "passed"; a pass may get it below.
            if (outcome != "passed") st.keeps = finishKeeps(net, latest, outcome)
            runCatching {
                val db = CallSoundTest.db(app)
                db.update(runId, if (dialedAt > 0L) 1 else 0, finishRoutes(latest),
                    outcome, aborted?.wire ?: "", now())
                db.updateHold(runId, kind, clock?.offsetMs ?: 0L, clock?.rttMs ?: -1L)
                db.updateMode(runId, CallSoundMode.Mode.MANUAL.wire, Listener.HOLD.wire)
                db.updateOutcome(runId, st.methods.size,
                    st.down?.let { if (it) "heard" else "none" } ?: "",
                    st.why ?: "")
            }
            // Asked only when a method passed and the network is known; the inject preference
            // defaults to "auto".
            val eligible = if (st.passed != null && net != null) {
                CallSoundMethods.firstInRealCalls(app, net, app.prefs.getString("inject",
                    "auto") ?: "auto", helper.hello?.optJSONObject("caps"),
                    app.hub.audio.mic)
            } else null
            // The method real calls open first replaces passed when a non-control round of it was
            // heard, unless its downlink is unchecked and the line never heard it.
            if (eligible != null && eligible != st.passed && rounds.any {
                    it.method == eligible && it.verdict == FieldTest.Verdict.HEARD &&
                        it.control == null &&
                        !(HoldProbe.downlinkUnchecked(it.method, it.capture) &&
                            eligible !in lineHeard)
                }) {
                st.passed = eligible
                st.uplinkOnly = false
            }
            // leads stays false after a replacement only when eligible is null; a replaced method
            // always leads.
            st.leads = st.passed != null && !st.uplinkOnly &&
                eligible == st.passed
            // A pass that does not lead still reports the method this phone keeps, and the row is
            // rewritten only when one exists.
            if (outcome == "passed" && !st.leads) {
                st.keeps = finishKeeps(net, latest, outcome)
                if (st.keeps != null) runCatching {
                    val db = CallSoundTest.db(app)
                    db.update(runId, if (dialedAt > 0L) 1 else 0,
                        finishRoutes(latest), outcome, aborted?.wire ?: "", now())
                }
            }
            // The upload runs after outcome and keeps are final, so the uploaded result matches
            // progress.
            runCatching { upload(outcome) }.onFailure {
                Log.w("Tether", "hold test result: ${it.javaClass.simpleName}")
            }
            // The detail text covers uplink-only, leading, a digits miss and the plain heard case,
            // in that order.
            val detail = st.passed?.let {
                when {
                    st.uplinkOnly -> " ($it: uplink only, real calls wait for " +
                        "a field test pass)"
                    st.leads && it == digitsMissed() -> " ($it: real calls open " +
                        "it first now, though none of its spoken digits came back" +
                        " right)"
                    st.leads -> " ($it: real calls open it first now)"
                    it == digitsMissed() ->
                        " ($it: heard, but none of its spoken digits came back " +
                            "right: real calls keep their order" +
                            (eligible?.let { r -> ", $r first" } ?: "") + ")"
                    else -> " ($it: heard; real calls " +
                        (eligible?.let { r -> "open $r first" }
                            ?: "keep the helper's own order") + ")"
                }
            }.orEmpty()
            val down = this.down?.let { "; downlink heard" }
                ?: st.downWhy?.let { "; downlink not checked" }.orEmpty()
            val digitNote = digits?.let { (_, d) -> "; digits ${d.wire}" }
                ?: digitsWhy?.let { "; digits: $it" }.orEmpty()
            LinkLog.add("call sound hold test: $outcome$detail$down$digitNote")
            // Hides calls to the number from ten seconds before the dial, which covers the test
            // call whichever way it was followed.
            if (dialedAt > 0L) CallSoundTest.hideCalls(app, choice.number, dialedAt - 10_000L)
            // running and phase change before the slot is cleared, so a reader never sees a
            // running state without a runner.
            st.running = false; st.phase = "done"
            // Clears current only if it still holds this runner; the shared claim is released
            // right after.
            current.compareAndSet(this, null)
            CallSoundTest.release(this)
            CallSoundTest.show(CallSoundTest.Snapshot(false, 0, 0, "done"))
            runCatching { app.hub.audio.micLearned() }
            runCatching { app.hub.pushStatus() }
        }

        /** One evidence row for the hold test; the seen time defaults to [at]. */
        private fun finishRow(
            at: Long,
            net: RelioCallVerdicts.Net,
            method: String,
            outcome: MethodEvidence.Outcome,
            layer: String,
            capture: String,
            seenAt: Long = at
        ): MethodEvidence.Evidence = MethodEvidence.Evidence(
            seenAt, net.key.model, net.key.fingerprint, net.key.line, net.mccmnc, net.slot, net.rat, net.key.domain,
            "out", method, layer, capture, outcome, outcome.strength, "hold-test", 1, versionCode(),
            callStartedAt, Listener.HOLD.wire
        )

        /** The method this phone keeps, when it differs from the one that passed. */
        private fun finishKeeps(net: RelioCallVerdicts.Net?, last: Map<String, Round>, outcome: String): String? {
            // Without a network there is nothing to look up. A method is kept only when it differs
            // from the passed one.
            if (net == null) return null
            val kept = CallSoundMethods.keeps(app, net, last.values.filter { round ->
                round.verdict == FieldTest.Verdict.NONE || round.verdict == FieldTest.Verdict.MISROUTED ||
                    (outcome == "none-passed" && round.verdict != FieldTest.Verdict.UNCLEAR)
            }.map { it.method }.toSet())
            if (kept != null && kept != st.passed) return kept
            return null
        }

        /**
         * Writes one row per round, in play order, onto a copy of its timeline or an empty object,
         * with the reason cut to StartReport.MAX_WHY.
         */
        @Throws(JSONException::class)
        private fun finishRoutes(last: Map<String, Round>): JSONArray = JSONArray(rounds.map { round ->
            val row = (round.timeline ?: JSONObject()).put("method", round.method).put("verdict", round.verdict.wire)
                .put("outcome", round.outcome?.wire ?: JSONObject.NULL).put("layer", round.layer)
                .put("capture", round.capture).put("why", round.why.take(StartReport.MAX_WHY))
            if (st.a11y) row.put("a11yToggle", true)
            // The identity check marks only each method's latest round with keeps and fault.
            if (last[round.method] === round) {
                st.keeps?.let { row.put("keeps", it) }
                if (st.fault) row.put("fault", "not-played")
            }
            // The down-step note belongs only to the last round of its method.
            val note = downNote?.takeIf {
                it.first == round.method && rounds.last { r -> r.method == round.method } === round
            }
            if (note != null) {
                row.put("downNote", note.second)
                st.downWhy?.let { row.put("downWhy", it) }
            }
            row
        })

        /**
         * Builds the field result from every round, plus rows for methods the helper does not
         * allow, and hands it to diagnostics.
         */
        @Throws(JSONException::class)
        private fun upload(result: String) {
            val net = net
            val a11yNote = if (st.a11y) listOf("holds from an accessibility action, not touch-timed") else emptyList()
            // The round's list position is passed as its index; an unscored round sends p as -1.0.
            val results = rounds.mapIndexed { i, round ->
                // The down-step note belongs only to the last round of its method.
                val note = downNote?.takeIf {
                    it.first == round.method && rounds.last { r -> r.method == round.method } === round
                }?.second
                FieldTest.Result(
                    round.method, round.verdict, i, net?.mccmnc ?: sim.mccmnc, net?.rat ?: "", sim.slot, "out",
                    FieldTest.Line.OWNER, round.layer, round.capture, round.routedType,
                    p = round.score?.p ?: -1.0,
                    outcome = round.outcome?.wire ?: "",
                    evidence = listOf(round.why.take(StartReport.MAX_WHY)) + listOfNotNull(note) + a11yNote,
                    extra = round.timeline
                )
            }
            // Rows for methods the helper does not allow are numbered after the played rounds.
            val all = results + AirPlan.notAllowed(helper.hello, results.size)
            val extra = JSONObject()
            clock?.let { extra.put("clockRttMs", it.rttMs).put("clockSpreadMs", it.spreadMs) }
            if (down != null) extra.put("downStep", "heard")
            if (downCapture.isNotEmpty()) extra.put("capture", downCapture)
            digits?.let { extra.put("digits", it.second.wire) }
            if (controlFailed) extra.put("controlHeld", true)
            val guess = CallSoundTest.guess()
            // The duration counts from the dial, or from consent when that came later; for example
            // 95 000 ms gives 95.
            val fieldRun = FieldTest.Run(
                st.run, FieldTest.Line.OWNER, net?.mccmnc ?: sim.mccmnc, net?.rat ?: "", net?.key?.domain ?: "",
                sim.slot, result, aborted?.wire ?: "", if (dialedAt > 0L) 1 else 0,
                (now() - dialedAt.coerceAtLeast(consentAt)) / 1000, st.passed, guess.family, guess.basis, st.from,
                down?.heard, if (controlTried) !controlFailed else null, "hold", extra, sim.carrierId,
                pick?.count ?: -1, pick?.by, answerBy, endBy
            )
            val (report, rows) = FieldTest.part(fieldRun, micRun.report(all, !controlFailed, micStill, net))
            // sharingOff and case come from the diagnostics setting and the stored field result;
            // progress reports both.
            st.sharingOff = !RelioDiagBundles.enabled(app.prefs)
            st.case = RelioDiagBundles.fieldResult(app, report, rows)
        }

        /**
         * 0 when the package lookup fails.
         */
        private fun versionCode(): Long = runCatching {
            app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
        }.getOrDefault(0L)

        /** The methods of this call: the hold plan made again with the call's network. */
        private fun planMethods(): List<String> {
            // A failing replan gives null, and replanned then decides from the start plan alone.
            val again = runCatching { AirPlan.forApp(app, all, net, setOf(Listener.HOLD))[Listener.HOLD] }.getOrNull()
            // The true argument is the same flag start passes to AirPlan.forStart.
            planned = AirPlan.replanned(plan, again, true)
            // Routes that field tests heard on this line vouch for a downlink that is not checked.
            lineHeard = runCatching {
                HoldProbe.lineHeard(CallSoundMethods.store(app).all(), net?.key?.fingerprint ?: Build.FINGERPRINT.orEmpty())
            }.getOrDefault(emptySet())
            // The methods to play are the replanned plan's ear list.
            return planned.ear
        }

        /** The methods of [list] that earlier runs already decided; only [all] plans them again. */
        private fun knownMethods(list: List<String>): Set<String> = list.filter { it in planned.done }.toSet()

        /**
         * Whether this phone's own microphone is still to be checked through a passed method and
         * [ms] more of the call would leave too little time for it.
         */
        private fun micDue(ms: Long): Boolean =
            ownMic && !micDone && st.passed != null && MicCheckRun.spare(left(), ms, null) < MicCheckRun.CHECK_MS

        /** Checks this phone's own microphone by ear, through the route of the method that passed. */
        private fun micStep() {
            // Runs only once per call, only with ownMic, and only through a passed method with a
            // heard round.
            val m = st.passed
            if (!ownMic || micDone || m == null) return
            val heard = rounds.lastOrNull { it.method == m && it.verdict == FieldTest.Verdict.HEARD } ?: return
            // The route is reopened plainly when another route, or the same method with a layer,
            // is open.
            if (opened != m) {
                if (!openRoute(m)) return
                settle()
                if (aborted != null || callGone()) return
            }
            micDone = true
            phase("mic")
            val inHal = startInfo?.optBoolean("routeInHal", false) == true
            val keyed = inHal && startInfo?.optJSONObject("mix")?.optString("method") == m
            // The switch reads and clears mic through lambdas, so reports from the helper's
            // testMic hook stay visible to it.
            val layers = MicLayerSwitch(micSwitch(helper), { testMute }, { mic = null }, { mic }) { ms, cond ->
                waitUntil(clockMs() + ms, 100, cond)
            }
            // The host lends micRun the runner's own tune player, presses, clock and call checks,
            // so the mic check is judged on the same timeline as the rounds.
            val host = PersonMicHost(
                layers, remote, if (remote) ManualRounds.GRACE_REMOTE_MS else ManualRounds.GRACE_LOCAL_MS, rnd,
                { presses.toList() }, { screen.toList() }, { linkDrops.toList() },
                { sched, own -> playTune(sched, own) }, ::pause, ::left, ::callGone, { phase("mic") },
                inHal, keyed, { LinkLog.add("call sound hold test: $it") },
            )
            // The mic check starts from the heard round's layer and capture.
            micRun.check(m, heard.layer, heard.capture, net, false, true, inHal, host)
            tell()
        }

        /** The registry's new outgoing call to the number [owner] dials: one not in [before]. */
        private fun oneCallMatch(before: Set<String>, owner: CallSoundTest.Owner): String? =
            owner.dialingNumber?.let { CallSoundCall.dialMatch(before, it) }

        /**
         * The result when nothing passed: "none-passed" when every method's last round was not
         * heard, misrouted or refused, and one at least not heard; else "unclear".
         */
        private fun resultOf(last: List<Pair<FieldTest.Verdict, String>>): String {
            // For example, NONE and REFUSED give "none-passed", while REFUSED alone or any UNCLEAR
            // gives "unclear".
            val verdicts = last.map { it.first }
            val decided = setOf(FieldTest.Verdict.NONE, FieldTest.Verdict.MISROUTED, FieldTest.Verdict.REFUSED)
            return if (verdicts.all { it in decided } && FieldTest.Verdict.NONE in verdicts) "none-passed" else "unclear"
        }

        /** Whether this phone played nothing: no method's last round was judged and one took none of its tune. */
        private fun phoneFault(last: List<Pair<FieldTest.Verdict, String>>): Boolean {
            // NOT_TRIED, REFUSED and UNSURE count as unjudged; a fault also needs a reason that
            // didNotTake accepts.
            val judged = setOf(FieldTest.Verdict.HEARD, FieldTest.Verdict.NONE, FieldTest.Verdict.UNCLEAR, FieldTest.Verdict.MISROUTED)
            return last.none { it.first in judged } && last.any { CallSoundCall.didNotTake(it.second) }
        }
    }
}
