package com.ralvotec.relio.callsound

import app.tether.TetherApp
import com.ralvotec.relio.CallSoundReport
import com.ralvotec.relio.RelioCallVerdicts
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

// This excerpt is one part of the object HoldTest. It holds the shared hold-test state and the
// press, sync, screen, digit and link hooks that route to the active runner or to AirTest.
// Members used here and declared in other parts:
//   fun clockMs(): Long
//   Runner.abort(why: CallSoundTestGate.Abort)
//   Runner.add(round: Round)
object HoldTest {

    @Volatile private var state: HoldState? = null

    /**
     * A null runner means no hold test is active: press, sync, screen and link events then go to
     * AirTest, and digitsTyped returns false.
     */
    private val current = AtomicReference<Runner?>(null)

    // Drops the last run's state, but only while no runner is active.
    internal fun forget() {
        if (current.get() == null) {
            state = null
        }
    }

    fun stop() {
        current.get()?.abort(CallSoundTestGate.Abort.OWNER)
    }

    fun press(down: Boolean, atMs: Long, a11y: Boolean = false): Boolean {
        // With no runner, the press goes to AirTest as an Android press, and its time is atMs
        // whatever clock AirTest passes in.
        val runner = current.get() ?: return AirTest.press("android", down, a11y) { atMs }
        // A press from the side that is not under test is refused and never recorded.
        if (runner.st.from != "android") {
            return false
        }
        runner.presses.add(HoldProbe.Press(down, atMs))
        if (a11y) {
            runner.st.a11y = true
        }
        return true
    }

    fun pressRemote(down: Boolean, iphoneMs: Long, a11y: Boolean = false): Boolean {
        val runner = current.get()
            ?: return AirTest.press("iphone", down, a11y) { it?.toAndroid(iphoneMs) }
        if (runner.st.from != "iphone") {
            return false
        }
        // An iPhone press can't be placed on the Android timeline until sync has stored a clock
        // estimate, so until then it is dropped and false is returned.
        val clock = runner.clock ?: return false
        runner.presses.add(HoldProbe.Press(down, clock.toAndroid(iphoneMs)))
        if (a11y) {
            runner.st.a11y = true
        }
        return true
    }

    fun sync(pings: List<HoldProbe.Ping>): HoldProbe.Clock? {
        // If the pings give no estimate, nothing is stored and neither the runner nor AirTest is
        // told.
        val clock = HoldProbe.clock(pings) ?: return null
        val runner = current.get()
        if (runner == null) {
            AirTest.sync(pings)
            return clock
        }
        // The runner keeps whichever estimate had the shorter round trip.
        val held = runner.clock
        // A strictly longer round trip is not kept, while an equal one replaces the held estimate.
        // In both cases the new estimate is returned to the caller.
        if (held != null && clock.rttMs > held.rttMs) {
            return clock
        }
        runner.clock = clock
        return clock
    }

    fun screen(from: String, visible: Boolean): Boolean {
        val runner = current.get() ?: return AirTest.screen(from, visible)
        if (runner.st.from != from) {
            return false
        }
        // The screen event is stamped with the local clock when it arrives, not with the sender's
        // time.
        runner.screen.add(HoldProbe.Screen(clockMs(), visible))
        return true
    }

    fun digitsTyped(typed: String, from: String): Boolean {
        val runner = current.get() ?: return false
        // Typed digits are kept only when this run asked for digits and they come from the side
        // under test. A later call overwrites an earlier one.
        if (runner.st.from == from && runner.st.digitsAsk) {
            runner.typed.set(typed)
            return true
        }
        return false
    }

    fun linkChanged(up: Boolean) {
        val runner = current.get()
        if (runner == null) {
            AirTest.linkChanged(up)
            return
        }
        // Only link drops are recorded, and only in iPhone runs. Link-up events are ignored while
        // a runner is active.
        if (runner.st.from == "iphone" && !up) {
            runner.linkDrops.add(clockMs())
        }
    }

    private fun tell() {
        CallSoundTest.changed()
    }

    class HoldState(
        val from: String,
        val digits: Boolean,
    ) {
        val run = CallSoundReport.newId()

        @Volatile var phase = "dial"

        @Volatile var why: String? = null

        @Volatile var methods = emptyList<String>()

        @Volatile var method: String? = null

        /** One line per finished round. */
        val results = CopyOnWriteArrayList<Entry>()

        @Volatile var step = 0
        @Volatile var remaining = 0

        @Volatile var uplinkOnly = false

        @Volatile var leads = false

        @Volatile var fault = false

        @Volatile var keeps: String? = null

        @Volatile var away = false

        @Volatile var sharingOff = false

        @Volatile var a11y = false

        @Volatile var down: Boolean? = null

        @Volatile var passed: String? = null

        @Volatile var downWhy: String? = null
        @Volatile var micSay: MicCheck.Said? = null

        @Volatile var case: String? = null

        @Volatile var digitsAsk = false

        @Volatile var digitsResult: HoldProbe.Digits? = null

        @Volatile var result: String? = null

        @Volatile var running = true
    }

    data class Entry(
        val method: String,
        val verdict: FieldTest.Verdict,
        val round: Int,
    )

    data class Choice(
        val number: String,
        val slot: Int,
        val mccmnc: String,
    )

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
         * The new reason is appended to the old one, and any control or probe mark is carried
         * over.
         */
        fun demoted(v: FieldTest.Verdict, o: MethodEvidence.Outcome?, because: String): Round =
            Round(method, round, v, score, timeline, "$why; $because", layer, capture, routedType, o,
                echo, control, probe)

        /**
         * This marks the round as a control and leaves probe null, so a round is never both a
         * control and a probe.
         */
        fun asControl(mutedLayer: String): Round =
            Round(method, round, verdict, score, timeline,
                "$why (a control: this phone's microphone on after NONE with it muted, $mutedLayer)",
                layer, capture, routedType, outcome, echo, mutedLayer)

        fun asProbe(openLayer: String): Round =
            Round(method, round, verdict, score, timeline,
                "$why (a probe: this phone's microphone muted after HEARD with it on, $openLayer)", layer,
                capture, routedType, outcome, echo, null, openLayer)

        /** A plain round: neither a control nor a probe. */
        val base: Boolean
            get() = control == null && probe == null
    }

    private class Runner(
        private val app: TetherApp,
        private val sim: CallSoundTest.Sim,
        private val choice: Choice,
        private val consentAt: Long,
        val st: HoldState,
        private val all: Boolean,
        private val plan: AirPlan.Plan,
        @Volatile var clock: HoldProbe.Clock?,
        private val pick: CallSoundTest.SimPick,
        private val ownMic: Boolean,
    ) : Thread(), CallSoundTest.Owner {
        @Volatile private var aborted: CallSoundTestGate.Abort? = null
        private var answerBy: String? = null
        @Volatile private var calib: JSONObject? = null
        private var callStart = 0L
        private var callStartedAt = 0L
        @Volatile private var cid: String? = null
        private var controlFailed = false
        @Volatile private var controlOf: String? = null
        private var controlTried = false
        private var dialedAt = 0L
        @Volatile private var dialing = false
        @Volatile private var dialingNumber: String? = null
        private var digits: Pair<String, HoldProbe.Digits>? = null
        private var digitsWhy: String? = null
        private var down: HoldProbe.Down? = null
        private var downNote: Pair<String, String>? = null
        @Volatile private var endBy: String? = null
        private var fronts = 0
        @Volatile private var mic: JSONObject? = null
        private var net: RelioCallVerdicts.Net? = null
        @Volatile private var noAnswer = false
        private var opened: String? = null
        @Volatile private var ownsAudio = false
        @Volatile private var probeOf: String? = null
        private var pump: ScheduledExecutorService? = null
        @Volatile private var shell: NoRoleTestCall? = null
        @Volatile private var startInfo: JSONObject? = null
        private var switchUsed = false
        private var toneIds = 0
        @Volatile private var watchCid: String? = null

        /**
         * These lists are filled by the hooks above on other threads while this runner thread
         * reads them.
         */
        val presses = CopyOnWriteArrayList<HoldProbe.Press>()
        val linkDrops = CopyOnWriteArrayList<Long>()
        val screen = CopyOnWriteArrayList<HoldProbe.Screen>()
        val typed = AtomicReference<String?>(null)
        private val rnd = SecureRandom()
        private val caps: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    }
}
