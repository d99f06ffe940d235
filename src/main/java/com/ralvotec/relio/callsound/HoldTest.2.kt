package com.ralvotec.relio.callsound

import android.util.Log
import app.tether.TetherApp
import app.tether.audio.HelperBridge
import app.tether.core.CallInfo
import app.tether.link.LinkLog
import app.tether.telecom.CallRegistry
import java.security.SecureRandom
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

object HoldTest {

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
        @Volatile var aborted: CallSoundTestGate.Abort? = null
        private var callStart = 0L
        @Volatile private var cid: String? = null
        @Volatile private var dialing = false
        @Volatile override var dialingNumber: String? = null

        // Who ended the call: the shell's answer, "far-end", "telecom" or "cap".
        @Volatile private var endBy: String? = null
        private var fronts = 0
        @Volatile private var mic: JSONObject? = null
        @Volatile override var ownsAudio = false
        @Volatile private var shell: NoRoleTestCall? = null
        @Volatile private var startInfo: JSONObject? = null

        val presses = CopyOnWriteArrayList<HoldProbe.Press>()
        val linkDrops = CopyOnWriteArrayList<Long>()
        val screen = CopyOnWriteArrayList<HoldProbe.Screen>()
        val typed = AtomicReference<String?>(null)
        private val rnd = SecureRandom()
        /**
         * A daemon thread, so a pending cap task does not keep the process alive.
         */
        private val caps: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "call-sound-hold-cap").apply { isDaemon = true }
        }
        private val up = ConcurrentLinkedQueue<UpFrame>()
        private val trace = LineProbe.Trace(16000, 9500)
        private val downAt = CopyOnWriteArrayList<LongArray>()
        private val rounds = ArrayList<Round>()
        private var downCapture = ""
        private var micStill: Set<String> = emptySet()
        private var digitsCapture = ""
        private var lineHeard: Set<String> = emptySet()
        private var runId = -1L

        private val micRun = MicCheckRun(app, "call sound hold test") {
            LinkLog.add("call sound hold test: $it")
        }

        private val role = CallSoundTest.phoneRoleNow(app)

        // Aborts the run for call events that belong neither to this test's call
        // nor to the outgoing call it is still dialing.
        private val listener: (CallInfo) -> Unit = { info ->
            if (info.cid != cid && !CallSoundTest.owns(info.cid) &&
                (!dialing || cid != null || info.dir != "out" || !CallSoundTest.sameNumber(info.num, choice.number))
            ) {
                // The gate decides whether a stray call event is worth stopping for; a null answer
                // leaves the run going.
                CallSoundTestGate.abortFor(cid, info.cid, info.state, info.dir)?.let { abort(it) }
            }
        }

        private val testMute = CallSoundMethods.TestMute("call sound hold test", app)
        private val callOver = CallOver()

        private val helper: HelperBridge get() = app.hub.helper
        private val remote: Boolean get() = st.from == "iphone"
        private val kind: String get() = if (st.digits) "hold_digits" else "hold"

        override fun abort(why: CallSoundTestGate.Abort) {
            // Only the first reason is kept, but every call still tries to hang up and interrupts
            // the runner.
            if (aborted == null) {
                aborted = why
                LinkLog.add("call sound hold test: stopped (${why.wire})")
            }
            // The shell's hangup runs on its own thread so the stopping thread is not held up.
            val shell = shell
            if (shell != null) Thread({ endCall() }, "call-sound-hold-end").apply { isDaemon = true }.start() else endCall()
            // This wakes any sleep in waitUntil, which then sees the abort and returns false.
            interrupt()
        }

        override val endingCall: Boolean get() = shell != null && !callGone()

        private fun endCall() {
            val byCap = aborted == CallSoundTestGate.Abort.CALL_CAP
            val shell = shell
            if (shell != null) {
                // The first recorded ender wins. If the shell answers null, endBy stays unset. A
                // cap abort is reported as "cap" unless the shell says the far end hung up.
                if (endBy == null) shell.end()?.also { endBy = if (byCap && it != "far-end") "cap" else it }
                return
            }
            val id = cid ?: return
            if (callGone()) {
                // Nothing here ended it, so the far end did.
                if (endBy == null) endBy = "far-end"
                return
            }
            // A failed or false end leaves endBy unset.
            runCatching { CallRegistry.end(id) }.onSuccess { if (it && endBy == null) endBy = if (byCap) "cap" else "telecom" }
        }

        // Brings the helper to the front, at most three times, when the phone holds no call role
        // and the button is on this phone.
        private fun front() {
            if (role || remote || fronts >= 3) return
            // The attempt is counted even when bringing the helper to the front fails.
            fronts++
            runCatching { helper.front("hold") }
        }

        override fun onStartInfo(o: JSONObject) {
            startInfo = o
            testMute.follow(o)
            o.optJSONObject("mic")?.let { mic = testMute.honest(it) }
        }

        override fun onMic(o: JSONObject) { mic = testMute.honest(o) }

        private fun now(): Long = System.currentTimeMillis()

        // Polls cond until the deadline; gives up early when the run is aborted or the call is over.
        private fun waitUntil(deadline: Long, step: Long = 50L, cond: () -> Boolean): Boolean {
            while (HoldTest.clockMs() < deadline) {
                if (aborted != null) return false
                if (cond()) return true
                if (callOver.look(HoldTest.clockMs(), ownsAudio) { callGone() }) return false
                try {
                    Thread.sleep(step)
                } catch (e: InterruptedException) {
                    // An interrupt without an abort is swallowed and polling goes on until the
                    // deadline.
                    if (aborted != null) return false
                }
            }
            // One last check after the deadline, so a condition that turns true while sleeping
            // still counts.
            return cond()
        }

        fun pause(ms: Long) {
            // The condition is never true, so this always runs to the deadline unless the run is
            // aborted or the call is over.
            waitUntil(HoldTest.clockMs() + ms) { false }
        }

        private fun phase(p: String) {
            st.phase = p
            CallSoundTest.show(CallSoundTest.Snapshot(true, st.step, st.methods.size, p))
        }

        private fun callState(): String? {
            shell?.state()?.let { return it }
            val id = cid ?: return null
            return CallRegistry.list().firstOrNull { it.cid == id }?.state
        }

        private fun callGone(): Boolean {
            val s = callState()
            // With no call id, or no registry entry for it, the call counts as gone.
            return s == null || s == "ended"
        }

        // Time left before the three-minute call cap.
        private fun left(): Long = 180000L - (HoldTest.clockMs() - callStart)

        override fun run() {
            CallRegistry.addListener(listener)
            try {
                // This is -1 when the database could not start a record.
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
                // The slot is zero-based, so slot 0 is logged as "SIM 1".
                val caller = sim.slot + 1
                val prey = if (remote) {
                    "iPhone (clock offset ${clock?.offsetMs} ms, round trip ${clock?.rttMs} ms)"
                } else {
                    "Android phone"
                }
                LinkLog.add("call sound hold test: calling the other phone from SIM $caller; the button is on the $prey")
                oneCall()
            } catch (e: Throwable) {
                Log.w("Tether", "call sound hold test failed: ${e.stackTraceToString()}")
            } finally {
                // This runs even when oneCall throws, so the cap timer and the registry listener
                // never outlive the run.
                caps.shutdownNow()
                CallRegistry.removeListener(listener)
                finish()
            }
        }
    }
}
