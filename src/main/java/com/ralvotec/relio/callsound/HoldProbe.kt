package com.ralvotec.relio.callsound

import app.tether.helper.CallAudio
import org.json.JSONObject
import java.util.Random
import kotlin.math.sqrt

object HoldProbe {

    /** Parameters that judge the hold track. */
    private val HOLD_TIMING = Timing()

    /** Timing for the rounds after the first. */
    private val AGAIN_TIMING = Timing(1300L)

    // 523.25 is C5, 659.26 is E5, 783.99 is G5.
    val NOTES = doubleArrayOf(523.25, 659.26, 783.99)

    private fun Fit.scored(
        count: Int,
        keyed: Double?,
        control: Double?,
        share: Double,
        span: Long,
        label: String,
        verdict: Verdict,
        note: String,
    ): Score = Score(
        verdict,
        lagMs,
        coverage,
        count,
        falseHold,
        keyed,
        control,
        share,
        span,
        "$note ($label)",
    )

    /** A whole percentage, for reasons read by a person. */
    private fun pct(x: Double) = "${Math.round(x * 100)} %"

    /**
     * Whether a burst was routed to type 1 or 2 while the route was not taken
     * in the HAL.
     */
    fun routeWrong(routedTypes: List<Int>, routeInHal: Boolean): Boolean =
        !routeInHal && routedTypes.any { it == 1 || it == 2 }

    /** Turns a heard score into a misrouted one when a wrong path was seen. */
    fun withWrongPath(s: Score, w: WrongPath): Score {
        // Only a heard score can become misrouted.
        if (s.verdict == Verdict.HEARD && w.any) {
            return s.copy(
                verdict = Verdict.MISROUTED,
                why = s.why + "; heard, but not through the call: " + w.list().joinToString(),
            )
        }
        return s
    }

    /**
     * The round verdicts as finally reported: a failed control makes a heard
     * round unclear, and an unattended one makes a silent round unclear.
     */
    fun finish(verdicts: List<Verdict>, controlFailed: Boolean, attended: Boolean = true): List<Verdict> =
        verdicts.map { verdict ->
            when {
                controlFailed && verdict == Verdict.HEARD -> Verdict.UNCLEAR
                !attended && verdict == Verdict.NONE -> Verdict.UNCLEAR
                else -> verdict
            }
        }

    fun attended(pressed: Boolean, down: Down?): Boolean =
        pressed || down?.heard == true

    /**
     * Whether the screen was closed at [from], or was closed at some point
     * between [from] and [to].
     */
    fun away(
        changes: List<Screen>,
        from: Long,
        to: Long,
    ): Boolean {
        val byTime = changes.sortedBy { it.atMs }

        // The state going into the window; unknown counts as visible.
        val carry = byTime.lastOrNull { it.atMs <= from }
        // The last change at or before from gives the starting state. With no such change the
        // screen is taken as visible.
        if (!(carry?.visible ?: true)) return true

        // Both bounds are strict, so a close exactly at to does not count.
        return byTime.any { it.atMs > from && it.atMs < to && !it.visible }
    }

    /** Whether the first round is played again. */
    fun retry(v: Verdict, round: Int, controlFailed: Boolean, settled: Boolean = false): Boolean =
        (v == Verdict.UNCLEAR || settled) && round == 1 && !controlFailed

    /** [AGAIN_TIMING] for [n] above 1, [HOLD_TIMING] otherwise. */
    fun timingOf(n: Int): Timing =
        if (n > 1) AGAIN_TIMING else HOLD_TIMING

    /** The verdict a ruined tune decides on its own, or null when it proves nothing. */
    fun tuneVerdict(settled: Boolean, disturbed: String?): FieldTest.Verdict? = when {
        // A settled track wins over a disturbance.
        settled -> FieldTest.Verdict.UNCLEAR
        disturbed != null -> FieldTest.Verdict.UNSURE
        else -> null
    }

    fun tune(
        f: JSONObject,
        sched: Schedule,
        acceptedAt: Long? = null,
    ): Pair<Tune?, String?> {
        if (f.optString("state") != "done") {
            return null to CallSoundCall.stopped(f.optString("why"))
        }
        val notes = f.optJSONArray("events") ?: return null to "the tune report has no events"
        val userFinite = sched.events.map { it.atMs }
        // With bad times, the onsets the phone wrote replace the reported ones.
        val badTimes = TuneClock.bad(f, userFinite, acceptedAt)
        val phoneFinite = if (badTimes) TuneClock.written(f) else null
        val played = ArrayList<Event>()
        val routed = ArrayList<Int>()
        var estimated = badTimes
        var keysHeld: Boolean? = null
        for (i in 0 until notes.length()) {
            val o = notes.getJSONObject(i)
            val kind = Kind.of(o.optString("kind")) ?: continue
            // Phone times are looked up by position in the events array, so entries of an unknown
            // kind still take up an index.
            val atMs = phoneFinite?.get(i) ?: o.optLong("at", -1L)
            if (atMs < 0) return null to "the onset of event $i is unknown"
            played += Event(atMs, o.optLong("len"), kind)
            // One entry per burst, -1 when its route is not reported.
            if (kind == Kind.BURST) routed += o.optInt("routed", -1)
            if (o.optBoolean("est")) estimated = true
            // When several keyed events carry keys, the last one wins. With none, this stays null.
            if (kind == Kind.KEYED && o.has("keys")) keysHeld = o.optBoolean("keys")
        }
        // The reported start is used only when it is non-negative and phone times were not
        // substituted. Otherwise it is the first played onset minus the first scheduled one, e.g.
        // 5300 − 300 = 5000.
        val t0 = f.optLong("t0", -1L).takeIf { it >= 0 && phoneFinite == null }
            ?: (played.first().atMs - sched.events.first().atMs)
        val disturbed = f.optString("disturbed").takeIf { f.has("disturbed") }
        return Tune(
            played, t0, routed,
            estimated, keysHeld,
            disturbed,
            f.optBoolean("settled", false),
            badTimes,
        ) to null
    }

    /**
     * One round judged from its tune, the presses and screen changes around it,
     * and the link drops of a remote button.
     */
    fun judgeRound(
        p: Tune,
        presses: List<Press>,
        screens: List<Screen>,
        linkDrops: List<Long>,
        remote: Boolean,
        remoteGraceMs: Long,
        routeInHal: Boolean,
        keyedPlanned: Boolean,
        echo: Boolean?,
        rnd: Random,
        permutations: Int = 500,
        timing: Timing = HOLD_TIMING,
    ): Judged {
        val endMs = p.endMs
        // Presses count from two seconds before the tune's start.
        val holds = holds(presses.filter { it.atMs >= p.t0 - 2000 }, endMs)
        val raw = score(p.events, holds, p.t0, if (remote) 2500L else 2000L, rnd, permutations, timing)
        val clean = controlCounts(p.settled, p.disturbed) && !p.badTimes
        // A missing keyed share counts as 0 here.
        val wrongPath = WrongPath(routeWrong(p.routed, routeInHal), (raw.keyed ?: 0.0) >= 0.5)
        val scored = withWrongPath(raw, wrongPath)
        var verdict = fieldVerdict(scored.verdict)
        var note = scored.why +
            (if (echo == true) "; the tune came straight back on the downlink (noted only)" else "")
        val startMs = p.events.minOf { it.atMs }
        val ruined = tuneVerdict(p.settled, p.disturbed)
        var screenAway = false
        // Only the first matching branch applies, so a ruined tune outranks bad times, link drops,
        // the screen and the earpiece checks.
        if (ruined != null) {
            note = (p.disturbed ?: "the tune's track was settled") + "; " + note
            verdict = ruined
        } else if (p.badTimes && scored.verdict != Verdict.HEARD) {
            verdict = FieldTest.Verdict.UNCLEAR
            note = "the phone's own times of the melody were wrong; $note"
        } else if (remote &&
            linkDrops.any { it >= p.t0 - 1000 && it <= endMs + remoteGraceMs } &&
            scored.verdict != Verdict.HEARD
        ) {
            verdict = FieldTest.Verdict.UNSURE
            note = "the iPhone's link dropped while the tune played; $note"
        } else if (scored.verdict == Verdict.NONE && away(screens, startMs, endMs)) {
            verdict = FieldTest.Verdict.UNCLEAR
            note = "$note; the button's screen was closed while the tune played"
            screenAway = true
        } else if (routeInHal && !keyedPlanned && scored.verdict == Verdict.HEARD) {
            verdict = FieldTest.Verdict.UNCLEAR
            note = "$note; its track plays from this phone's earpiece and no keyed burst can rule out the microphone carrying it"
        } else if (keyedPlanned && p.keysHeld == false && scored.verdict == Verdict.HEARD) {
            verdict = FieldTest.Verdict.UNCLEAR
            note = "$note; the helper could not hold its vendor keys for the keyed burst"
        }

        val outcome = when (verdict) {
            FieldTest.Verdict.HEARD -> MethodEvidence.Outcome.HOLD_HEARD
            FieldTest.Verdict.NONE -> MethodEvidence.Outcome.HOLD_NONE
            FieldTest.Verdict.MISROUTED -> MethodEvidence.Outcome.MISROUTED
            FieldTest.Verdict.UNCLEAR -> MethodEvidence.Outcome.HOLD_UNCLEAR
            else -> null
        }

        return Judged(
            verdict, note, scored, holds, wrongPath, clean,
            clean && scored.control != null && scored.controlFailed,
            screenAway, outcome,
        )
    }

    /** The strongest note's share of the frame's level; 0 for a quiet frame. */
    fun tuneShare(f: ShortArray, rate: Int): Double {
        val rms = CallAudio.rms(f, f.size)
        if (rms < 25.0) return 0.0
        val scale = sqrt(2.0) / rms
        return NOTES.maxOf { CallAudio.goertzel(f, f.size, it, rate) * scale }
    }

    /**
     * Whether the bursts came back: enough frames during them carry the notes,
     * and few frames in the gaps after them do.
     */
    fun echo(
        played: List<Event>,
        share: (Int) -> Double?,
        frameOf: (Long) -> Int,
    ): Boolean {
        val bursts = played.filter { it.kind == Kind.BURST }
        if (bursts.isEmpty()) return false
        var during = 0
        var duringHigh = 0
        var afterHigh = 0
        var after = 0
        for ((index, burst) in bursts.withIndex()) {
            // The burst window skips its first 100 ms and runs 150 ms past its end. Frames with no
            // share are left out of every count.
            for (frame in frameOf(burst.atMs + 100)..frameOf(burst.endMs + 150L)) {
                val s = share(frame) ?: continue
                during++
                if (s >= 0.6) duringHigh++
            }
            // After the last burst the gap is taken as 2200 ms past its end.
            val nextAt = bursts.getOrNull(index + 1)?.atMs ?: (burst.endMs + 2200L)
            // The gap starts 400 ms after the burst and stops 100 ms before the next one. When
            // that span is reversed, the range is empty.
            for (frame in frameOf(burst.endMs + 400)..frameOf(nextAt - 100)) {
                val s = share(frame) ?: continue
                after++
                if (s >= 0.6) afterHigh++
            }
        }
        // Needs at least 10 scored frames during bursts, 60 % of them at 0.6 or more, and few loud
        // gap frames, e.g. 25 gap frames allow 2 and fewer than 20 still allow 1.
        return during >= 10 && duringHigh >= during * 0.6 && afterHigh <= maxOf(1, after / 10)
    }

    fun echoOutcome(echo: Boolean): MethodEvidence.Outcome =
        if (echo) MethodEvidence.Outcome.ECHO_YES else MethodEvidence.Outcome.ECHO_NO

    /**
     * The peer's clock offset from the fastest of the first five usable pings,
     * with the spread of their offsets as the error.
     */
    fun clock(pings: List<Ping>): Clock? {
        val candidates = pings.filter { it.gotMs >= it.sentMs && it.rttMs <= 2000 }
        // Only the first five usable pings count, and the one with the least round trip anchors
        // the offset; with none usable there is no clock.
        val anchor = candidates.take(5).minByOrNull { it.rttMs } ?: return null
        // Offset is the peer's time minus the midpoint of send and receive, e.g. sent 1000, got
        // 1100, peer 5050 gives 4000. The halving is integer division.
        val offset = anchor.peerMs - (anchor.sentMs + anchor.gotMs) / 2
        val offsets = candidates.take(5).map { it.peerMs - (it.sentMs + it.gotMs) / 2 }
        // The spread covers those same five pings, so an empty or single list gives 0.
        val spread = offsets.maxOf { it } - offsets.minOf { it }
        return Clock(offset, anchor.rttMs, spread)
    }
}
