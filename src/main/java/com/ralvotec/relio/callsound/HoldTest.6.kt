package com.ralvotec.relio.callsound

import android.os.Build
import android.util.Log
import app.tether.TetherApp
import app.tether.link.LinkLog
import com.ralvotec.relio.RelioCallVerdicts
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * At most one Runner is stored here. A finishing runner clears the slot only if it is still the
 * one stored.
 */
internal object HoldTest {
    private val current = AtomicReference<Runner?>(null)

    private class Runner(
        private val app: TetherApp,
        private val choice: Choice,
        private var runId: Long,
        private val state: HoldState,
    ) : Thread(), CallSoundTest.Owner {
        @Volatile
        private var aborted: CallSoundTestGate.Abort? = null
        @Volatile
        private var noAnswer = false
        private var dialedAt = 0L
        @Volatile
        private var clock: HoldProbe.Clock? = null
        private val rounds = ArrayList<Round>()
        private var micStill: Set<String> = emptySet()
        private var down: HoldProbe.Down? = null
        private var downCapture: String = ""
        private var lineHeard: Set<String> = emptySet()
        private var digits: Pair<String, HoldProbe.Digits>? = null
        private var digitsCapture: String = ""
        private var digitsWhy: String? = null
        private var net: RelioCallVerdicts.Net? = null
        private var callStartedAt = 0L
        private var controlFailed = false
        // Safe to append from another thread while finish reads isNotEmpty.
        private val presses = CopyOnWriteArrayList<HoldProbe.Press>()
        private val micRun = MicCheckRun(app)

        // Runs once at the end of the call. Audio and the notice stop first, and release and the
        // status push come last so observers see the final state.
        private fun finish() {
            stopAudio()
            TestRunNotice.cancel(app)
            val net = this.net
            val attended = HoldProbe.attended(presses.isNotEmpty(), down)
            // The latest round of each method.
            val unplayed = rounds.groupBy { it.method }.mapValues { it.value.last() }
                .toMutableMap()
            // The loop writes new rounds back into unplayed, so it walks this copy; changing a map
            // while iterating it directly would throw ConcurrentModificationException.
            val demote = unplayed.toList()
            var unattended = false
            // Readings this call cannot vouch for become unclear.
            for ((method, r) in demote) {
                // Only two cases are demoted: a HEARD reading while the control window was held,
                // and a NONE reading when nobody attended. Any other reading keeps its verdict.
                val why = when {
                    controlFailed && r.verdict == FieldTest.Verdict.HEARD ->
                        "the control window was held"
                    attended || r.verdict != FieldTest.Verdict.NONE -> continue
                    else -> "nobody held the button in this call and no voice " +
                        "answered the downlink step"
                }
                // Only the NONE case sets this. A HEARD reading demoted for the held control
                // leaves the run eligible for its normal outcome.
                if (r.verdict == FieldTest.Verdict.NONE) unattended = true
                val failed = r.demoted(FieldTest.Verdict.UNCLEAR,
                    MethodEvidence.Outcome.HOLD_UNCLEAR, why)
                unplayed[method] = failed
                rounds[rounds.indexOf(r)] = failed
                state.results.replaceAll {
                    if (it.method == method && it.round == r.round) {
                        Entry(method, FieldTest.Verdict.UNCLEAR, r.round)
                    } else it
                }
                // A method demoted to UNCLEAR can no longer stand as the pass.
                if (state.passed == method) state.passed = null
            }
            // With the control window held, the heard base round behind each
            // probe round is unclear too.
            if (controlFailed) {
                // Only HEARD base rounds are demoted; an existing NONE or UNCLEAR stays.
                for (r in unplayed.values.filter { it.probe != null }) {
                    val f = rounds.lastOrNull { it.method == r.method && it.base }
                        ?: continue
                    if (f.verdict != FieldTest.Verdict.HEARD) continue
                    rounds[rounds.indexOf(f)] = f.demoted(FieldTest.Verdict.UNCLEAR,
                        MethodEvidence.Outcome.HOLD_UNCLEAR,
                        "the control window was held")
                    state.results.replaceAll {
                        if (it.method == f.method && it.round == f.round) {
                            Entry(f.method, FieldTest.Verdict.UNCLEAR, f.round)
                        } else it
                    }
                    if (state.passed == f.method) state.passed = null
                }
            }
            name(unplayed.values + unplayed.values.filter { it.probe != null }
                .mapNotNull { r -> rounds.lastOrNull { it.method == r.method && it.base } },
                digitsMissed())
            // An evidence failure logs only the exception class. The rest of finish still runs,
            // including release.
            runCatching {
                if (net != null) {
                    val store = CallSoundMethods.store(app)
                    val now = now()
                    val fresh = rounds.any { it.timeline != null }
                    val maybe = unplayed.values
                        .filter { it.outcome == MethodEvidence.Outcome.NEVER_PLAYED }
                        .map { it.method }
                    // History is read only when no round has a timeline. A failed read counts as
                    // no earlier methods.
                    val kept = if (maybe.isEmpty()) emptySet() else CallSoundCall.keptNotTaken(
                        maybe, fresh, state.methods.size,
                        if (fresh) emptySet()
                        else runCatching {
                            CallSoundCall.notTakenBefore(
                                CallSoundTest.db(app).recent(40), runId)
                        }.getOrDefault(emptySet()),
                    )
                    // A round that never played is recorded only when keptNotTaken kept its
                    // method.
                    for (r in unplayed.values.toList()) {
                        if (r.outcome == MethodEvidence.Outcome.NEVER_PLAYED &&
                            r.method !in kept
                        ) continue
                        // Base rounds have no lock. A later round is judged against the latest
                        // base round of the same method.
                        val lock = if (r.base) null
                        else rounds.lastOrNull { it.method == r.method && it.base }
                        if (lock != null && r.control != null) {
                            for ((o, l) in HoldProbe.controlRows(lock.verdict, lock.layer,
                                r.verdict, r.layer, attended)) {
                                MethodEvidence.record(store, finishRow(
                                    now, net, this, r.method, o, l,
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
                                    now, net, this, r.method, o, l,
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
                            val o = HoldProbe.uncontrolled(
                                r.verdict, r.layer, r.outcome,
                            )
                            // The outcome changes only when a NONE reading had no control behind
                            // it, so the method is not held against it.
                            if (o != r.outcome) {
                                LinkLog.add(
                                    "call sound hold test: ${r.method} was not " +
                                        "heard with this phone's microphone muted " +
                                        "(${r.layer}) and there was no control " +
                                        "with it on: not counted against " +
                                        "${r.method} (tested again next time)",
                                )
                            }
                            // A null outcome records nothing.
                            if (o != null) {
                                MethodEvidence.record(store, finishRow(
                                    now, net, this, r.method, o, r.layer, r.capture))
                            }
                        }
                        r.echo?.let {
                            MethodEvidence.record(store, finishRow(
                                now, net, this, r.method,
                                HoldProbe.echoOutcome(it), r.layer, r.capture))
                        }
                    }
                    // Counts the methods heard in their latest round, plus those whose base round
                    // was heard behind a probe round.
                    val micMethods = (unplayed.values.filter {
                        it.verdict == FieldTest.Verdict.HEARD
                    }.map { it.method } + unplayed.values
                        .filter { it.probe != null }
                        .mapNotNull { r -> rounds.lastOrNull {
                            it.method == r.method && it.base &&
                                it.verdict == FieldTest.Verdict.HEARD
                        }?.method }.toSet())
                    micStill = micMethods.toSet()
                    micRun.record(net, !controlFailed, micMethods.toSet(), now,
                        versionCode(), callStartedAt)
                    state.micSay = micRun.said(!controlFailed, micMethods.toSet(), net)
                    down?.let { d ->
                        HoldProbe.outcome(d)?.let { o ->
                            if (downCapture.isNotEmpty()) MethodEvidence.record(store,
                                finishRow(now, net, this, CallSoundMethods.captureRoute(
                                    downCapture), o, "", downCapture))
                        }
                    }
                    digits?.let { (captured, d) ->
                        MethodEvidence.record(store, finishRow(
                            now, net, this, captured, HoldProbe.outcome(d), "",
                            digitsCapture, now + 1))
                    }
                }
            }.onFailure {
                Log.w("Tether", "hold test evidence: ${it.javaClass.simpleName}")
            }
            // Without a network key, the device's own build fingerprint is used, or an empty
            // string when that is null.
            val build = net?.key?.fingerprint ?: Build.FINGERPRINT.orEmpty()
            // A method counts as done once any of its rounds got past NOT_TRIED. pending keeps
            // state.methods order.
            val doneMethods = rounds.filter { it.verdict != FieldTest.Verdict.NOT_TRIED }
                .map { it.method }.toSet()
            val pending = state.methods.filter { it !in doneMethods }
            state.remaining = pending.size
            runCatching {
                val db = CallSoundTest.db(app)
                // The resume entry is cleared to null when nothing is pending.
                db.holdResume = pending.takeIf { it.isNotEmpty() && state.methods.isNotEmpty() }
                    ?.let { HoldProbe.Resume(now(), build, it).json() }
            }
            // The call settled these methods; the saved hand-off keeps the rest.
            runCatching {
                val db = CallSoundTest.db(app)
                // The hand-off is rewritten only when one is already saved.
                db.fieldValue("air_resume")?.let {
                    db.setFieldValue("air_resume",
                        AirHandoff.without(it, doneMethods))
                }
            }
            // Order matters. A pass wins even on an abort, no-answer needs zero rounds, and an
            // abort counts only when every latest round is NOT_TRIED. Unattended comes before the
            // per-verdict result.
            val outcome = when {
                state.passed != null -> "passed"
                noAnswer && rounds.isEmpty() -> "no-answer"
                rounds.isEmpty() -> "aborted"
                aborted != null && unplayed.values.all {
                    it.verdict == FieldTest.Verdict.NOT_TRIED } -> "aborted"
                unattended -> "unattended"
                else -> resultOf(unplayed.values.map { it.verdict to it.why })
            }
            state.result = outcome
            // The phone is blamed only for an unclear outcome.
            state.fault = outcome == "unclear" &&
                phoneFault(unplayed.values.map { it.verdict to it.why })
            // An abort reason replaces any earlier why.
            state.why = aborted?.wire ?: state.why
            state.method = null
            // Keeps for a pass are built later, and only when the passed method does not lead real
            // calls.
            if (outcome != "passed") state.keeps = finishKeeps(net, this, unplayed, outcome)
            runCatching {
                val db = CallSoundTest.db(app)
                db.update(runId, if (dialedAt > 0L) 1 else 0, finishRoutes(this, unplayed),
                    outcome, aborted?.wire ?: "", now())
                // Without a clock, the offset is stored as 0 and the round trip as -1.
                db.updateHold(runId, kind, clock?.offsetMs ?: 0L, clock?.rttMs ?: -1L)
                db.updateMode(runId, CallSoundMode.Mode.MANUAL.wire, Listener.HOLD.wire)
                db.updateOutcome(runId, state.methods.size,
                    state.down?.let { if (it) "heard" else "none" } ?: "",
                    state.why ?: "")
            }
            val eligible = if (state.passed != null && net != null) {
                CallSoundMethods.firstInRealCalls(app, net, app.prefs.getString("inject",
                    "auto") ?: "auto", helper.hello?.optJSONObject("caps"),
                    app.hub.audio.mic)
            } else null
            // Promotion needs a HEARD round of the eligible method taken without a control. If its
            // downlink was unchecked for that capture, the method must also be in lineHeard.
            if (eligible != null && eligible != state.passed && rounds.any {
                    it.method == eligible && it.verdict == FieldTest.Verdict.HEARD &&
                        it.control == null &&
                        !(HoldProbe.downlinkUnchecked(it.method, it.capture) &&
                            eligible !in lineHeard)
                }) {
                state.passed = eligible
                state.uplinkOnly = false
            }
            // After a promotion, uplinkOnly is false and passed equals eligible, so leads is true.
            state.leads = state.passed != null && !state.uplinkOnly &&
                eligible == state.passed
            // A pass that does not lead gets its keeps now, and the run row is rewritten so
            // finishRoutes sees them.
            if (outcome == "passed" && !state.leads) {
                state.keeps = finishKeeps(net, this, unplayed, outcome)
                if (state.keeps != null) runCatching {
                    val db = CallSoundTest.db(app)
                    db.update(runId, if (dialedAt > 0L) 1 else 0,
                        finishRoutes(this, unplayed), outcome, aborted?.wire ?: "", now())
                }
            }
            runCatching { upload(outcome) }.onFailure {
                Log.w("Tether", "hold test result: ${it.javaClass.simpleName}")
            }
            val detail = state.passed?.let {
                when {
                    state.uplinkOnly -> " ($it: uplink only, real calls wait for " +
                        "a field test pass)"
                    state.leads && it == digitsMissed() -> " ($it: real calls open " +
                        "it first now, though none of its spoken digits came back" +
                        " right)"
                    state.leads -> " ($it: real calls open it first now)"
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
                ?: state.downWhy?.let { "; downlink not checked" }.orEmpty()
            val digitNote = digits?.let { (_, d) -> "; digits ${d.wire}" }
                ?: digitsWhy?.let { "; digits: $it" }.orEmpty()
            LinkLog.add("call sound hold test: $outcome$detail$down$digitNote")
            // The window starts 10_000 before dialedAt, so call entries just before the dial are
            // hidden too.
            if (dialedAt > 0L) CallSoundTest.hideCalls(app, choice.number, dialedAt - 10_000L)
            state.running = false; state.phase = "done"
            // Clears the slot only if it still holds this runner, so a runner already stored in
            // its place survives.
            current.compareAndSet(this, null)
            CallSoundTest.release(this)
            CallSoundTest.show(CallSoundTest.Snapshot(false, 0, 0, "done"))
            // Status refreshes are wrapped so a failure there cannot escape finish after the
            // runner is released.
            runCatching { app.hub.audio.micLearned() }
            runCatching { app.hub.pushStatus() }
        }
    }

}
