package com.ralvotec.relio.callsound

import android.os.VibrationEffect
import android.os.Vibrator
import app.tether.TetherApp
import app.tether.helper.CallFwd
import app.tether.link.LinkLog
import com.ralvotec.relio.RelioLocale
import org.json.JSONObject
import java.io.IOException
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

object HoldTest {
    private class UpFrame(val pcm: ShortArray)

    internal class Runner(
        private val app: TetherApp,
        private val state: HoldState,
        private val plan: AirPlan.Plan,
        private val trace: LineProbe.Trace,
    ) : Thread(), CallSoundTest.Owner {
        @Volatile private var aborted: CallSoundTestGate.Abort? = null

        /** Set while a control round plays; added rounds are tagged with it. */
        @Volatile private var controlOf: String? = null

        /** Set while a probe round plays; added rounds are tagged with it. */
        @Volatile private var probeOf: String? = null

        @Volatile private var startInfo: JSONObject? = null
        private var digits: Pair<String, HoldProbe.Digits>? = null
        private var digitsWhy: String? = null
        private var down: HoldProbe.Down? = null

        /** How this run's downlink step ended, null while still to happen. */
        private var downNote: Pair<String, String>? = null

        /** Which method the route is open for. */
        private var opened: String? = null
        private var switchUsed = false
        private var toneIds = 0
        private val typed = AtomicReference<String?>(null)
        private val rnd = SecureRandom()

        /** Our uplink frames for the digits step. */
        private val up = ConcurrentLinkedQueue<UpFrame>()

        /** Timestamp and trace frame pairs of the downlink share. */
        private val downAt = CopyOnWriteArrayList<LongArray>()
        private val rounds = ArrayList<Round>()
        private var downCapture: String? = null
        private var digitsCapture: String? = null
        private var lineHeard: Set<String>? = null
        private var runId = 0L

        /** Records a round, tagged as control or probe while one runs, and names
         *  the passed method when a non-control round was heard. */
        private fun add(round: Round) {
            // Control tagging wins over probe tagging when both are set.
            val added = controlOf?.let { round.asControl(it) }
                ?: probeOf?.let { round.asProbe(it) }
                ?: round
            rounds.add(added)
            state.results.add(Entry(added.method, added.verdict, added.round))
            // Only a heard round that is no control can change the passed method.
            if (added.verdict == FieldTest.Verdict.HEARD && added.control == null) {
                name(rounds)
            }
            tell()
        }

        /** Names the passed method from the heard rounds that are no control. */
        private fun name(rs: Collection<Round>, digitsMissed: String? = null) {
            val pair = HoldProbe.named(
                rs.filter { it.verdict == FieldTest.Verdict.HEARD && it.control == null }
                    .map { it.method to it.capture },
                lineHeard,
                digitsMissed,
            )
            state.passed = pair?.first
            // With nothing named, uplinkOnly falls back to false.
            state.uplinkOnly = pair?.second ?: false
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
            // Tune ids carry the run id so reports from another run's tunes don't match, e.g. run
            // 12345 and third tune gives 345 * 100 + 3 = 34503; ids stay apart while fewer than
            // 100 tunes play in a run.
            val id = ++toneIds + (runId.coerceAtLeast(0) % 1000).toInt() * 100
            val now = AtomicReference<JSONObject?>()
            val report = AtomicReference<JSONObject?>()
            var localEnd = 0L
            // Only replies with this tune's id count. "accepted" and "refused" stamp the local
            // clock; "stopped" or "done" carry the final report.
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
                if (!helper.tonePlan(sched.plan(id, own))) {
                    return null to "the helper's connection is gone"
                }
                // The helper must accept or refuse within 3 s.
                waitUntil(clockMs() + 3_000) { now.get() != null }
                val first = now.get() ?: return null to "the helper did not answer the tune (an older helper)"
                if (first.optString("state") == "refused") {
                    return null to "the helper refused the tune: ${first.optString("why")}"
                }
                // The local time of acceptance is what HoldProbe.tune lines the tune's events up
                // against.
                val acceptedAt = localEnd
                // Waits the whole schedule plus 5 s grace before giving up on the report.
                waitUntil(clockMs() + sched.endMs + 5_000, 100) { report.get() != null }
                val rep = report.get() ?: return null to "no report of the tune from the helper"
                return HoldProbe.tune(rep, sched, acceptedAt)
            } finally {
                // Cleared even on early return, so a late reply can't write into this call's
                // references.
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
                return (mark[1] + (ms - mark[0]) / 20).toInt()
            }

            return HoldProbe.echo(
                p.events,
                { i -> trace.frame(i)?.let { HoldProbe.tuneShare(it, 16000) } },
                ::frameOf,
            )
        }

        /** The in-call downlink step: waits for the downlink to show in the
         *  trace after a vibration cue. */
        private fun downStep() {
            // Skipped when under 12 s of call remain.
            if (this.left() < 12_000) {
                return
            }
            var capture = startInfo?.optString("capture").orEmpty()
            val reopen = HoldProbe.downStepReopen(
                capture,
                state.passed,
                opened,
                switchUsed,
            )
            if (reopen != null) {
                if (!openRoute(reopen)) {
                    return
                }
                settle()
                // Opening and settling take time, so the abort, call and time checks run again.
                if (aborted != null || callGone() || this.left() < 12_000) {
                    return
                }
                // The reopened route may report a different capture.
                capture = startInfo?.optString("capture").orEmpty()
                LinkLog.add(
                    "call sound hold test: downlink step through $reopen " +
                        "(capture ${capture.ifEmpty { "unknown" }})",
                )
            }
            if (CallFwd.isCapture(capture)) {
                // Under the call-forward switch the capture is this phone's own microphone.
                LinkLog.add(
                    "call sound hold test: downlink step skipped " +
                        "(capture $capture is this phone's own microphone under the call-forward switch)",
                )
                return
            }
            phase("down")
            if (!remote) {
                buzz()
            }
            // The mark is taken before the wait, so the look measures frames from the cue on.
            val echoMark = trace.size()
            // Ends early once the downlink is heard or the call drops.
            waitUntil(clockMs() + 9_000, 200) {
                downStepLook(echoMark, 100).heard || callGone()
            }
            if (aborted != null || callGone()) {
                return
            }
            // Reads 100 frames before the mark as the baseline and frames 25 to 450 after it; at
            // 20 ms per frame that is 0.5 s to 9 s, matching the 9 s wait.
            val look = downStepLook(echoMark, 100)
            val heardAs = startInfo?.optString("capture").orEmpty()
            // Keyed by the method name before any '@'; stays null when no route is open.
            downNote = opened?.substringBefore('@')?.let { it to look.note(heardAs) }
            LinkLog.add("call sound hold test: ${look.note(heardAs)}${if (!look.heard) ": not checked" else ""}")
            if (look.heard) {
                down = look
                downCapture = heardAs
                state.down = true
            } else {
                state.downWhy = "no-voice"
            }
            tell()
        }

        /** Reads the trace levels around `from`, with `span` frames before it. */
        private fun downStepLook(from: Int, span: Int) =
            HoldProbe.downHeard(trace.rms(), from - span, from, from + 25, from + 450)

        /** Vibrates the phone once for the downlink step's cue. */
        private fun buzz() {
            runCatching {
                // With no vibrator there is no cue; any failure while vibrating is swallowed.
                val vibrator = app.getSystemService(Vibrator::class.java) ?: return
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }

        /** The digits step: speaks random digits up the call through the passed
         *  route and grades what the other side types back. */
        @Throws(IOException::class)
        private fun digitsStep() {
            val passed = state.passed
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
            // The route is reopened only when it isn't already open for the passed method.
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
            val truth = HoldProbe.digits(rnd)
            // The digits are spoken in the app's language; without an offline voice the step is skipped.
            val lang = runCatching { RelioLocale.localized(app).resources.configuration.locales[0] }
                .getOrNull() ?: Locale.getDefault()
            phase("digits-prepare")
            val audio = runCatching { HoldSpeech.digits(app, truth, lang, 16000) }.getOrNull()
            if (audio == null) {
                digitsWhy = "no offline voice for ${lang.language}"
                LinkLog.add("call sound hold test: digits step skipped ($digitsWhy)")
                return
            }
            phase("digits")
            state.digitsAsk = true
            tell()
            val frame = LineProbe.frameSamples(16000)
            // The digits are queued twice, 3 s apart.
            repeat(2) { pass ->
                if (pass > 0) pause(3_000)
                for (off in audio.indices step frame) {
                    // A fresh zeroed array per frame, so the last short frame ends in silence.
                    val pcm = ShortArray(frame)
                    audio.copyInto(pcm, 0, off, minOf(off + frame, audio.size))
                    up.add(UpFrame(pcm))
                }
                // Waits out the spoken digits plus a short gap.
                pause(audio.size * 1000L / 16000 + 300)
            }
            // Allows up to 45 s for the other side to type the digits.
            waitUntil(clockMs() + 45_000, 200) { typed.get() != null || callGone() }
            state.digitsAsk = false
            val verdict = typed.get()?.let { heard ->
                HoldProbe.digitsVerdict(truth, heard)
            }
            // With nothing typed, digits stays unset and digitsMissed returns null.
            if (verdict != null) {
                digits = passed to verdict
                state.digitsResult = verdict
            }
            LinkLog.add("call sound hold test: digits step through $passed: ${verdict?.wire ?: "nothing typed"}")
            tell()
        }
    }
}
