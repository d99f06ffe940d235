package com.ralvotec.relio.callsound

import android.os.SystemClock
import app.tether.TetherApp
import app.tether.helper.MicPath
import app.tether.link.LinkLog
import app.tether.telecom.CallRegistry
import com.ralvotec.relio.RelioCallVerdicts
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object HoldTest {

    /** Places one hold test call, follows it and runs the planned methods in it. */
    private class Runner(
        private val app: TetherApp,
        private val sim: CallSoundTest.Sim,
        private val choice: Choice,
        private val st: HoldState,
        private val role: Boolean,
    ) : Thread(), CallSoundTest.Owner {
        private val rnd = SecureRandom()
        private val caps: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        private val rounds = ArrayList<Round>()
        @Volatile private var cid: String? = null
        private var dialedAt = 0L
        @Volatile private var dialing = false
        private var callStartedAt = 0L
        @Volatile private var watchCid: String? = null      // the registry's call matched to a helper-followed call
        @Volatile private var shell: NoRoleTestCall? = null // the call as followed through the helper when RELIO is not the dialer
        @Volatile private var controlOf: String? = null
        @Volatile private var probeOf: String? = null
        @Volatile private var noAnswer = false
        @Volatile private var aborted: CallSoundTestGate.Abort? = null
        @Volatile private var endBy: String? = null
        private var callStart = 0L
        private var answerBy: String? = null
        private var switchUsed = false
        private var net: RelioCallVerdicts.Net? = null

        /** One call: dial it, wait for the answer, run each method in turn, then end it and clean up. */
        private fun oneCall() {
            phase("dial")
            // The registry's call ids from before dialing, so the new call can be matched as the
            // one not in this set.
            val before = CallRegistry.list().map { it.cid }.toSet()
            // Without the dialer role the call is followed through the helper's precise call state.
            val call = if (!role) NoRoleTestCall(app, sim.slot, "hold test", choice.number) else null
            if (call != null) {
            shell = call
            val snapshot = call.start()
            val busy = if (snapshot == null) CallSoundTestGate.Abort.HELPER_GONE
                else PreciseState.busyBefore(snapshot)
            // Another thread may set aborted while start() runs. That reason wins over the busy
            // check, and the follow is stopped with no reason of its own.
            if (aborted != null) {
                call.stop()
                shell = null
                return
            }
            if (busy != null) {
                call.stop()
                shell = null
                // The first abort reason is kept. Every later assignment uses the same "aborted
                // ?:" rule.
                aborted = aborted ?: busy
                LinkLog.add("call sound hold test: no call placed ("
                    + (if (snapshot == null) "the helper sent no call state" else "a call is already going") + ")")
                return
            }
            call.beforeDial()
            }
            dialedAt = now()
            dialing = true
            setDialingNumber(choice.number)
            val refused = try {
                CallRegistry.dial(app, choice.number, sim.sub, cameFromRelio = true)
            } catch (t: Throwable) {
                dialing = false
                setDialingNumber(null)
                call?.stop()
                shell = null
                throw t
            }
            if (refused != null) {
                dialing = false
                setDialingNumber(null)
                call?.stop()
                shell = null
                aborted = aborted
                    ?: if (refused == "sim-gone") CallSoundTestGate.Abort.SIM_GONE
                    else CallSoundTestGate.Abort.DIAL_REFUSED
                return
            }
            call?.dialed()
            val wait = clockMs() + 5000L
            var id: String? = null
            if (call != null) {
                var r = call.landing()
                while (r == null && clockMs() < wait && aborted == null) {
                    call.abortNow()?.let(::abort)
                    // The sleep is skipped once aborted, so the loop exits at once.
                    if (aborted == null) { try { Thread.sleep(100) } catch (_: InterruptedException) {} }
                    r = call.landing()
                }
                when {
                    r == "landed" -> {
                        // The helper-followed call gets its own id, "t-" plus the first 8
                        // characters of a random UUID. It is not a registry cid, so the registry
                        // call is matched separately into watchCid.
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
                    // Silence from the helper for 5 s, with no landing result, means the helper is
                    // gone.
                    call.stale(5000L) -> aborted = aborted ?: CallSoundTestGate.Abort.HELPER_GONE
                }
                // With no usable call, the follow is stopped if end() names who ended it.
                // Otherwise it is left to settle, and the first endBy is kept.
                if (id == null) {
                    val victim = call.end()
                    if (victim != null) {
                        if (endBy == null) endBy = victim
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
                // The wrong-SIM call stays hidden for 2 minutes after being ended. Long.MAX_VALUE
                // elsewhere hides a call until a later hide replaces it.
                CallSoundTest.hide(id!!, SystemClock.elapsedRealtime() + 120_000L)
                id = null
            }
            }
            id?.let { CallSoundTest.hide(it, Long.MAX_VALUE) }
            cid = id
            dialing = false
            setDialingNumber(null)
            // This also covers a call that never showed up within the 5 s window.
            if (id == null) { aborted = aborted ?: CallSoundTestGate.Abort.DIAL_REFUSED; return }
            callStart = clockMs()
            callStartedAt = now()
            // The 180 s cap only fires while this call is still the current one. After cleanup
            // resets cid, a late run does nothing.
            val budget = caps.schedule({ if (cid == id) abort(CallSoundTestGate.Abort.CALL_CAP) }, 180_000L, TimeUnit.MILLISECONDS)
            // Watches the helper while the call lasts: its own abort reasons, or silence for 10 s.
            val watch = if (call != null) caps.scheduleAtFixedRate({
                if (cid == id && aborted == null) {
                    call.abortNow()?.let(::abort)
                    if (aborted == null && call.stale(10_000)) abort(CallSoundTestGate.Abort.HELPER_GONE)
                } }, 250, 250, TimeUnit.MILLISECONDS) else null
            if (call != null && !remote) {
                TestRunNotice.show(app, true, call.slot)
                caps.schedule({ front() }, 1_500, TimeUnit.MILLISECONDS)
            }
            try {
                setOwnsAudio(true)
                phase("ringing")
                // waitUntil can also return because the call went away, so callGone() is checked
                // again. Either way, a call not active within 45 s of callStart counts as not
                // answered.
                if (!waitUntil(callStart + 45_000L, 100L) {
                        callState() == "active" || callGone() } || callGone()) {
                    if (aborted == null) { noAnswer = true; LinkLog.add("call sound hold test: not answered within 45 s") }
                    return
                }
                answerBy = (if (call != null) PreciseState.answerBy(call.via) else null) ?: "telecom"
                if (call != null) front()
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
                    if (m in known && micDue(40_000)) {
                        LinkLog.add("call sound hold test: " + m
                            + " is not tested again in this call: its time goes to this phone's own microphone")
                        // The method is removed from st.methods, so the reported plan no longer
                        // lists it.
                        st.methods = st.methods - m
                        continue
                    }
                    // Each round needs 40 s. The loop stops here, since later methods would not
                    // fit either.
                    if (left() < 40_000) { LinkLog.add("call sound hold test: no time left in the call for " + m); break }
                    if (AirPlan.waits(m, switchUsed)) {
                        LinkLog.add("call sound hold test: " + m
                            + " is left for another call (the call-forward switch was used in this one)")
                        // Unlike the time check, this only skips this method, so later ones can
                        // still run.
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
                        // controlOf is reset even if the control round throws. The control is
                        // numbered one after the banked round.
                        try { testMethod(m, -1, forced, banked.round + 1) } finally { controlOf = null }
                    }
                    // Heard with the microphone on: once more with it muted, the open round as the control.
                    val leveled = rounds.lastOrNull { it.method == m }
                    // The real probe layer is only looked up when the network is known and the
                    // microphone setting is AUTO. Otherwise HoldProbe gets null.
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
                    // Counts list positions left, including methods that were skipped.
                    st.remaining = list.size - (i + 1); tell()
                }
                if (aborted != null || callGone()) return
                micStep()
                if (aborted != null || callGone()) return
                downStep()
                if (st.digits && aborted == null && !callGone()) digitsStep()
            } finally {
                // Clears any pending interrupt so the 100 ms sleeps in the cleanup below really
                // wait instead of returning at once, which would end the 5 s wait for the call to
                // go almost immediately.
                Thread.interrupted()
                budget.cancel(false)
                watch?.cancel(false)
                stopAudio()
                // endBy only becomes "far-end" when nothing set it before.
                if (!callGone()) endCall() else endBy = endBy ?: "far-end"
                val gone = clockMs() + 5000L
                while (!callGone() && clockMs() < gone) {
                    try { Thread.sleep(100) } catch (_: InterruptedException) {}
                }
                // id is never null here, because the method returned earlier when it was. After
                // the end, the call stays hidden for 2 minutes.
                CallSoundTest.hide(id!!, SystemClock.elapsedRealtime() + 120_000L)
                val matched = watchCid
                // With the helper, a call still present is handed to settle, which hides the
                // matched registry call once it ends.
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
                // These are cleared last, so the cap and watch tasks, which check cid == id, stay
                // no-ops if they run late.
                shell = null
                watchCid = null
                cid = null
            }
        }

    }
}
