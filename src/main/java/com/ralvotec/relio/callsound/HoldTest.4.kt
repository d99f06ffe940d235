package com.ralvotec.relio.callsound

import app.tether.TetherApp
import app.tether.helper.CallFwd
import app.tether.helper.LocalMutes
import app.tether.helper.MicPath
import app.tether.link.LinkLog
import com.ralvotec.relio.RelioCallVerdicts
import java.security.SecureRandom
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

object HoldTest {

    private class UpFrame(val pcm: ShortArray)

    /**
     * Thread that runs the hold test for one call and also serves as the test's
     * CallSoundTest.Owner.
     */
    class Runner(private val app: TetherApp) : Thread(), CallSoundTest.Owner {
        private var net: RelioCallVerdicts.Net? = null
        private val testMute = CallSoundMethods.TestMute()
        private val st = HoldState()
        private val trace = LineProbe.Trace(16000)
        private val presses = CopyOnWriteArrayList<HoldProbe.Press>()
        private val screen = CopyOnWriteArrayList<HoldProbe.Screen>()
        private val linkDrops = CopyOnWriteArrayList<Long>()
        // [time, frames received], taken every tenth received frame
        private val downAt = CopyOnWriteArrayList<LongArray>()
        private val up = ConcurrentLinkedQueue<UpFrame>()
        private val rnd = SecureRandom()
        private val rounds = ArrayList<Round>()
        @Volatile private var aborted: CallSoundTestGate.Abort? = null
        @Volatile private var startInfo: JSONObject? = null
        @Volatile private var calib: JSONObject? = null
        private var opened: String? = null
        private var pump: ScheduledExecutorService? = null
        @Volatile private var mic: JSONObject? = null
        @Volatile private var controlOf: String? = null
        @Volatile private var probeOf: String? = null
        private var controlTried = false
        private var controlFailed = false
        private var switchUsed = false

        /** Starts the helper on [route] (and [layer]) plus the up-stream pump; false when the call or the helper is gone. */
        private fun openRoute(route: String, layer: String?): Boolean {
            // A dropped call returns false without setting an abort. A lost helper records
            // HELPER_GONE only if no abort reason is already set, so the first reason is kept.
            if (callGone() || !helper.connected) {
                if (!helper.connected) aborted = aborted ?: CallSoundTestGate.Abort.HELPER_GONE
                return false
            }
            // Clear the reports from any earlier route so settle() waits only for reports from
            // this start.
            startInfo = null
            calib = null
            mic = null
            val audio = app.hub.audio
            val mem = runCatching { audio.memory() }.getOrNull()
            helper.onDown = { pcm ->
                trace.add(pcm)
                if (trace.size % 10 == 0) downAt.add(longArrayOf(clockMs(), trace.size.toLong()))
            }
            helper.onCalibrate = { o -> calib = o }
            helper.testInfo = { o -> onStartInfo(o); true }
            helper.testMic = { o -> onMic(o); true }
            helper.start(16000, "auto", route,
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
            opened = if (layer == null) route else "$route@$layer"
            if (CallFwd.isMethod(route)) switchUsed = true
            // The pump is created once and reused when a later method reopens a route. stopAudio()
            // shuts it down and nulls it, so the next openRoute builds a fresh one.
            if (pump == null) {
                // once the helper reported its start, a frame goes up every 20 ms: queued audio, else silence
                val service = Executors.newSingleThreadScheduledExecutor {
                    Thread(it, "call-sound-hold-up").apply { isDaemon = true } }
                val silence = ShortArray(LineProbe.frameSamples(16000))
                // runCatching keeps a failing send from throwing out of the task, because a
                // scheduleAtFixedRate task that throws is never run again.
                service.scheduleAtFixedRate({ runCatching {
                    // Each tick sends at most one queued frame; nothing goes up before startInfo
                    // arrives.
                    if (startInfo != null) helper.up(up.poll()?.pcm ?: silence) } },
                    0, 20, TimeUnit.MILLISECONDS)
                pump = service
            }
            // The call may have dropped while the helper was starting.
            return !callGone()
        }

        private fun stopAudio() {
            // Drop queued up-frames so they are not sent on the next route.
            pump?.shutdownNow(); pump = null; up.clear()
            // The helper is stopped, and its down and calibrate callbacks cleared, only while this
            // runner owns the audio; the test callbacks are always cleared.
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
            // A start report with a null "inject" counts as done without waiting for calibration.
            val c = calib; if (c?.optBoolean("settled") == true || startInfo?.isNull("inject") == true) return@waitUntil true
            false
        }; return startInfo }

        @Throws(JSONException::class)
        private fun testMethod(m: String, controlAt: Int, forcedLayer: String? = null, firstRound: Int = 1) {
            phase("prepare")
            if (!openRoute(m, forcedLayer)) return
            val str = settle(); if (aborted != null || callGone()) return
            // This local holds the capture the helper reported and shadows the field, which keeps
            // the requested route name.
            val opened = str?.optString("capture") ?: ""
            val opening = mic?.let { j -> j.optString("layer").ifEmpty { j.optString("path") } } ?: ""
            val routedType = calib?.optInt("routedType", -1) ?: -1
            val start = StartReport.check(str, m, true)
            // With no start report, or a route verdict from StartReport, a Round with that verdict
            // is added. A start that never settled goes through notTaken instead.
            if (str == null || start.route != null || calib?.optBoolean("settled") != true) {
                if (str == null || start.route != null) {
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
            val inHal = str.optBoolean("routeInHal", false)
            // a keyed slot only when the HAL mixes this very method
            val keyed = inHal && str.optJSONObject("mix")?.optString("method") == m
            var control = controlAt
            var t = firstRound
            while (true) {
                // n is the 1-based attempt for this method and picks the burst count and timing.
                // Retries set t to firstRound + 1, so n never exceeds 2.
                val n = t - firstRound + 1
                val sched = HoldProbe.schedule(rnd, HoldProbe.burstsOf(n),
                    control, if (keyed) HoldProbe.keyedSlot(rnd) else -1, HoldProbe.timingOf(n))
                // A round needs its whole schedule plus 8 s of call left. Only the first round
                // records NOT_TRIED; a later shortfall keeps the earlier rounds.
                if (left() < sched.endMs + 8_000) {
                    if (t == firstRound) add(Round(m, t, FieldTest.Verdict.NOT_TRIED, null, null,
                        "no time left in the call", opening,
                        opened, routedType, null))
                    return
                }
                phase(if (t == firstRound) "listen" else "again")
                val (tune, order) = playTune(sched)
                if (aborted != null || callGone()) return
                if (tune == null) {
                    if (t > firstRound) {
                        // a missing later round keeps the earlier evidence; it is only logged
                        LinkLog.add("call sound hold test: $m round $t was not played (${order ?: "no reason"})")
                        return
                    }
                    val composed = order ?: "the tune was not played"
                    notTaken(m, round = t, why = composed, layer = opening,
                        capture = opened, routedType = routedType)
                    return
                }
                // The lists are snapshotted for judging only after this pause, which is longer
                // when remote.
                pause(if (remote) 2_500 else 400)
                // Echo is checked only for an in-HAL route whose capture is neither voice_call nor
                // a CallFwd capture; otherwise key stays null. A failing echo counts as false.
                val key = if (inHal && opened != "voice_call"
                    && !CallFwd.isCapture(opened))
                    runCatching { echo(tune) }.getOrDefault(false) else null
                val judged = HoldProbe.judgeRound(tune, presses.toList(), screen.toList(), linkDrops.toList(),
                    remote, 2_500, inHal, keyed, key, rnd, timing = HoldProbe.timingOf(n))
                val score = judged.score; val verdict = judged.verdict
                if (judged.counts && score.control != null) { controlTried = true; if (judged.controlFailed) controlFailed = true }
                if (judged.away) st.away = true
                val scen = HoldProbe.timeline(tune.events, judged.holds, tune.t0, st.from,
                    score, judged.flags, t, key)
                if (tune.estimated || tune.badTimes) scen.put("estimated", true)
                add(Round(m, t, verdict, score, scen, judged.why, opening, opened, routedType,
                    judged.outcome, key))
                LinkLog.add("call sound hold test: $m round $t ${verdict.wire}: ${judged.why}")
                // Retry only an UNCLEAR round that HoldProbe.retry accepts, and only with more
                // than 40 s of call left.
                if (verdict != FieldTest.Verdict.UNCLEAR ||
                    !HoldProbe.retry(score.verdict, n, controlFailed, tune.settled || tune.badTimes)
                    || left() <= 40_000) break
                control = HoldProbe.nextControlAt(control, judged.counts); t = firstRound + 1
            }
        }

        /** REFUSED with NEVER_PLAYED when the helper took none of the method, else UNSURE. */
        private fun notTaken(m: String, round: Int, why: String, layer: String?,
            capture: String, routedType: Int) {
            // The call only counts as clean with no abort, a live call, a connected helper and no
            // control or probe pending.
            val clean = aborted == null && !callGone() && helper.connected &&
                controlOf == null && probeOf == null
            // Rounds that carry a timeline are the methods that were actually played.
            val held = CallSoundCall.tookNone(m, why, clean, emptySet(), rounds.filter { it.timeline != null }.map { it.method })
            add(Round(m, round, if (held) FieldTest.Verdict.REFUSED else FieldTest.Verdict.UNSURE,
                null, null, why, layer, capture, routedType,
                if (held) MethodEvidence.Outcome.NEVER_PLAYED else null))
        }

    }

}
