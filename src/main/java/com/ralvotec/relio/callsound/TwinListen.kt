package com.ralvotec.relio.callsound

import android.Manifest
import android.content.pm.PackageManager
import app.tether.TetherApp
import app.tether.core.CallInfo
import app.tether.helper.MethodOrder
import app.tether.telecom.CallRegistry
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

// Twin listen: this phone waits for a test call from the twin test's phone, answers it, and has
// the helper echo every note it hears back up the call, between beacons that carry a nonce. The
// caller's acknowledgement of the nonce shows this phone's voice reached it.
object TwinListen {

    @Volatile var state: ListenState? = null
        private set

    private val current = AtomicReference<Listen?>(null)

    /** How long the call takes to turn active once answered. */
    const val ACTIVE_MS = 10_000L

    fun armed(): Boolean = state?.running == true

    /** Why this phone can't listen now, or null. */
    fun unavailable(app: TetherApp): String? {
        val helper = runCatching { app.hub.helper }.getOrNull()
        if (helper == null || !helper.connected) return CallSoundTestGate.Refusal.HELPER.wire
        val air = helper.hello?.optJSONObject("caps")?.optJSONObject("air")
        if (air == null || !air.optBoolean("key")) return "helper-too-old"
        // Without the phone role the call is seen through the phone state and answered through Android.
        if (!CallSoundTest.phoneRoleNow(app) && listOf(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS,
            ).any { app.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        ) return "listen-calls"
        return null
    }

    /** Arms a listen for calls from [number] for [minutes]; null once armed, else why not. */
    fun arm(app: TetherApp, number: String, minutes: Int, from: String): String? {
        val n = FieldTest.normalize(number)
        if (!FieldTest.validTyped(n)) return "bad-number"
        unavailable(app)?.let { return it }
        if (running()) return CallSoundTestGate.Refusal.RUNNING.wire
        val sim = CallSoundTest.resolveSim(app, null).sim ?: return FieldTest.Refusal.NO_SIM.wire
        HoldTest.gate(app, sim, HoldTest.Choice(n, sim.slot, sim.mccmnc), true)?.let { return it.wire }
        val st = ListenState(from, "\u2026" + n.takeLast(4), System.currentTimeMillis() + armMs(minutes))
        val l = Listen(app, n, st)
        if (!CallSoundTest.claim(l)) return CallSoundTestGate.Refusal.RUNNING.wire
        if (!current.compareAndSet(null, l)) { CallSoundTest.release(l); return CallSoundTestGate.Refusal.RUNNING.wire }
        state = st
        AutoTests.last = "listen"
        l.start()
        CallSoundTest.changed()
        return null
    }

    private fun running(): Boolean = current.get() != null || CallSoundTest.running()

    private fun armMs(minutes: Int): Long = minOf(minutes * 60_000L, TwinProbe.MAX_ARM_MS)

    /** Listens [minutes] more from now while no call has come yet. */
    fun renew(minutes: Int): String? {
        val l = current.get()?.takeIf { it.st.phase == "waiting" } ?: return "not-armed"
        l.st.until = System.currentTimeMillis() + armMs(minutes)
        CallSoundTest.changed()
        return null
    }

    fun disarm() {
        current.get()?.abort(CallSoundTestGate.Abort.OWNER)
    }

    /** The last listen as the iPhone reads it, armed or done; null when there is none. */
    fun progress(): JSONObject? {
        val s = state ?: return null
        return JSONObject()
            .put("state", if (s.running) "running" else "done")
            .put("kind", "listen")
            .put("from", s.from)
            .put("phase", s.phase)
            .put("until", s.until)
            .put("masked", s.masked)
            .put("ack", s.ack)
            .putOpt("method", s.method)
            .putOpt("result", s.result)
    }

    class ListenState(val from: String, val masked: String, @Volatile var until: Long) {
        @Volatile var running = true
        /** waiting, answered, replying or done. */
        @Volatile var phase = "waiting"
        /** The caller acknowledged this phone's beacon. */
        @Volatile var ack = false
        @Volatile var method: String? = null
        /** passed, no-call or unclear once done. */
        @Volatile var result: String? = null
    }

    private class Listen(app: TetherApp, val number: String, val st: ListenState) : CallSoundCall(app, "call-sound-twin-listen") {
        override val logName = "call sound twin listen"

        /** While it waits for the call, the listen does not count as a running test. */
        override val idle: Boolean get() = st.phase == "waiting"

        override fun answering(info: CallInfo): Boolean =
            st.phase == "waiting" && answers(info, number, CallRegistry.list())

        private var answered = false

        private val listener: (CallInfo) -> Unit = { info ->
            if (cid != null && info.cid != cid && !CallSoundTest.owns(info.cid)) {
                CallSoundTestGate.abortFor(cid, info.cid, info.state, info.dir)?.let { abort(it) }
            }
        }

        private fun phase(p: String) {
            st.phase = p
            CallSoundTest.changed()
        }

        override fun run() {
            CallRegistry.addListener(listener)
            try {
                log("listening for a test call from ${st.masked}")
                val ringing = waitCall() ?: return
                answer(ringing)
            } catch (t: Throwable) {
                warn(t)
            } finally {
                caps.shutdownNow()
                CallRegistry.removeListener(listener)
                finish()
            }
        }

        /** The test call ringing here, once it comes before the listen runs out. */
        private fun waitCall(): CallInfo? {
            while (aborted == null && System.currentTimeMillis() < st.until) {
                CallRegistry.list().firstOrNull { answering(it) }?.let { return it }
                try { Thread.sleep(250L) } catch (_: InterruptedException) {}
            }
            return null
        }

        private fun answer(call: CallInfo) {
            val id = call.cid
            CallSoundTest.hide(id, Long.MAX_VALUE)
            cid = id
            callStart = clockMs()
            callStartedAt = now()
            phase("answered")
            answered = true
            if (!CallRegistry.answer(id)) return log("the test call could not be answered")
            try {
                if (!waitUntil(clockMs() + ACTIVE_MS, 100L) { callState() == "active" }) return
                loadNet()
                runId = runCatching {
                    CallSoundTest.db(app).begin(now(), now(), net?.slot ?: -1, -1, net?.mccmnc.orEmpty(),
                        FieldTest.Line.OWNER.wire, false, number, TwinProbe.KIND_LISTEN)
                }.getOrDefault(-1L)
                val (m, proven) = reply() ?: return log("no method to reply through")
                st.method = m
                val echo = TwinProbe.echoStart(rnd.nextInt(9_000) + 1_000, TwinProbe.nonce(rnd), proven)
                if (!openRoute(m, echo.toString())) return
                helper.onEchoState = { o: JSONObject ->
                    if (o.optLong("echoedMs") > 0L || o.optInt("beacons") > 0) { if (st.phase == "answered") phase("replying") }
                    if (o.optBoolean("ack") && !st.ack) { st.ack = true; CallSoundTest.changed() }
                }
                waitUntil(callStart + TwinProbe.LISTEN_CAP_MS, 250L) { callGone() }
            } finally {
                Thread.interrupted()
                stopAudio()
                hangUp(id)
            }
        }

        /** The method to reply through, and whether it is proven here. */
        private fun reply(): Pair<String, Boolean>? {
            val hello = helper.hello
            val caps = hello?.optJSONObject("caps")
            fun names(key: String) = hello?.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } }
            val allowed = names("fieldMethods") ?: names("injectMethods") ?: emptyList()
            val classes = net?.let { runCatching { CallSoundMethods.plan(app, it, "auto", caps)?.classes }.getOrNull() }.orEmpty()
            val order = CallSoundTest.guess().orderFor(FieldGuess.telephonyTxOf(caps), null) + allowed
            val m = TwinProbe.replyMethod(order, classes, allowed) ?: return null
            return m to (classes[m] == MethodOrder.Klass.PROVEN)
        }

        private fun finish() {
            val result = when {
                st.ack -> "passed"
                !answered -> "no-call"
                else -> "unclear"
            }
            val n = net
            val m = st.method
            runCatching {
                if (runId > 0L) CallSoundTest.db(app).update(runId, 1, org.json.JSONArray(), result, aborted?.wire.orEmpty(), now())
                if (st.ack && n != null && m != null) {
                    val o = MethodEvidence.Outcome.TWIN_HEARD
                    MethodEvidence.record(CallSoundMethods.store(app), MethodEvidence.Evidence(
                        now(), n.key.model, n.key.fingerprint, n.key.line, n.mccmnc, n.slot, n.rat, n.key.domain, "in",
                        m, "", "", o, o.strength, TwinProbe.LISTEN_SOURCE, 1, versionCode(), callStartedAt))
                }
            }
            log(result)
            st.result = result
            st.running = false
            st.phase = "done"
            current.compareAndSet(this, null)
            CallSoundTest.release(this)
            runCatching { app.hub.pushStatus() }
        }
    }
}
