package com.ralvotec.relio.callsound

import app.tether.helper.CallAudio
import app.tether.helper.CallFwd
import app.tether.helper.InjectMethods
import app.tether.helper.MethodOrder
import com.ralvotec.relio.callsound.MethodEvidence.Evidence
import com.ralvotec.relio.callsound.MethodEvidence.MUTED_LAYERS
import com.ralvotec.relio.callsound.MethodEvidence.Outcome
import com.ralvotec.relio.callsound.MethodEvidence.Sign
import java.util.Random
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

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
        p: Double,
        heldMs: Long,
        label: String,
        verdict: Verdict,
        note: String,
    ): Score = Score(
        verdict,
        lagMs,
        coverage,
        count,
        falseHold,
        control,
        keyed,
        p,
        heldMs,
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
        val planned = sched.events.map { it.atMs }
        // With bad times, the onsets the phone wrote replace the reported ones.
        val badTimes = TuneClock.bad(f, planned, acceptedAt)
        val written = if (badTimes) TuneClock.written(f) else null
        val played = ArrayList<Event>()
        val routed = ArrayList<Int>()
        var estimated = badTimes
        var keysHeld: Boolean? = null
        for (i in 0 until notes.length()) {
            val o = notes.getJSONObject(i)
            val kind = Kind.of(o.optString("kind")) ?: continue
            // Phone times are looked up by position in the events array, so entries of an unknown
            // kind still take up an index.
            val atMs = written?.get(i) ?: o.optLong("at", -1L)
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
        val t0 = f.optLong("t0", -1L).takeIf { it >= 0 && written == null }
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

    /** Lags tried between the melody and the button's holds, in steps of this many ms. */
    private const val LAG_STEP_MS = 100L

    /** The most a melody's p may be for the button's holds to count as heard. */
    private const val P_HEARD = 0.01

    /** The most of the gaps that may be held for the holds to count as heard. */
    private const val FALSE_HOLD_MAX = 0.25

    /**
     * A random melody of [notes] bursts with [timing]'s lengths and gaps; a silent control
     * window stands at [controlIndex] and a keyed burst at [keyIndex], each left out at -1.
     */
    fun schedule(
        rnd: Random,
        notes: Int = 3,
        controlIndex: Int = -1,
        keyIndex: Int = -1,
        timing: Timing = HOLD_TIMING,
    ): Schedule {
        val kinds = MutableList(notes) { Kind.BURST }
        // A slot past the end puts the event last.
        if (controlIndex >= 0) kinds.add(controlIndex.coerceAtMost(kinds.size), Kind.CONTROL)
        if (keyIndex >= 0) kinds.add(keyIndex.coerceAtMost(kinds.size), Kind.KEYED)
        var at = timing.first
        return Schedule(kinds.map { kind ->
            val len = between(rnd, timing.burstMin, timing.burstMax)
            Event(at, len, kind).also { at += len + between(rnd, timing.gapMin, timing.gapMax) }
        })
    }

    private fun between(rnd: Random, from: Long, to: Long): Long = from + (rnd.nextDouble() * (to - from)).toLong()

    /** The keyed burst's slot: second or third, so a plain burst always comes first. */
    fun keyedSlot(rnd: Random): Int = 1 + rnd.nextInt(2)

    /** Which of [methods] methods plays the control window, and in which slot of its melody. */
    fun controlSlot(rnd: Random, methods: Int): ControlSlot =
        ControlSlot(if (methods > 0) rnd.nextInt(methods) else -1, 1 + rnd.nextInt(2))

    /** How many of [bursts] bursts must be covered: two thirds, rounded up. */
    fun needed(bursts: Int): Int = (2 * bursts + 2) / 3

    /**
     * The button's holds from its presses in time order: each down opens a hold and the next up
     * closes it; a hold still open at [endMs] ends there.
     */
    fun holds(presses: List<Press>, endMs: Long): List<Hold> {
        val out = ArrayList<Hold>()
        var from: Long? = null
        for (p in presses.sortedBy { it.atMs }) {
            if (p.down) {
                if (from == null) from = p.atMs
            } else if (from != null) {
                out += Hold(from, p.atMs)
                from = null
            }
        }
        from?.let { if (it < endMs) out += Hold(it, endMs) }
        return out
    }

    /**
     * The holds scored against the melody: the lag up to [graceMs] that fits the bursts best,
     * each burst's covered share, the share of the gaps held, the control and keyed windows'
     * shares, and p, the share of [permutations] random melodies of the same timing that fit
     * the same holds as well.
     */
    fun score(
        events: List<Event>,
        holds: List<Hold>,
        t0: Long,
        graceMs: Long,
        rnd: Random,
        permutations: Int = 500,
        timing: Timing = HOLD_TIMING,
    ): Score {
        val bursts = events.filter { it.kind == Kind.BURST }
        val fit = fit(bursts, holds, graceMs)
        var hits = 0
        repeat(permutations) {
            val random = schedule(rnd, bursts.size, timing = timing).shifted(t0).bursts
            if (fit(random, holds, graceMs).objective >= fit.objective - 1e-9) hits++
        }
        // Add-one estimate, never 0.
        val p = (hits + 1).toDouble() / (permutations + 1)
        val control = events.firstOrNull { it.kind == Kind.CONTROL }?.let { covered(holds, it, fit.lagMs) }
        val keyed = events.firstOrNull { it.kind == Kind.KEYED }?.let { covered(holds, it, fit.lagMs) }
        val count = fit.coverage.count { it >= 0.5 }
        val heldMs = holds.sumOf { it.ms }
        val label = "lag ${fit.lagMs} ms, ${pct(fit.falseHold)} of the gaps held, p ${Math.round(p * 1000) / 1000.0}"
        val with = "the button was held with $count of ${bursts.size} notes"
        return when {
            heldMs <= 0L -> fit.scored(count, keyed, control, p, heldMs, label, Verdict.NONE, "the button was not held")
            bursts.isNotEmpty() && count >= needed(bursts.size) && p <= P_HEARD && fit.falseHold <= FALSE_HOLD_MAX ->
                fit.scored(count, keyed, control, p, heldMs, label, Verdict.HEARD, with)
            count == 0 -> fit.scored(count, keyed, control, p, heldMs, label, Verdict.NONE, with)
            else -> fit.scored(count, keyed, control, p, heldMs, label, Verdict.UNCLEAR, "$with, not clearly with the melody")
        }
    }

    /** The lag from 0 to [graceMs] with the best objective; the earlier lag wins a tie. */
    private fun fit(bursts: List<Event>, holds: List<Hold>, graceMs: Long): Fit {
        var best = Fit(0L, bursts.map { covered(holds, it, 0L) }, falseHold(bursts, holds, 0L))
        var lag = LAG_STEP_MS
        while (lag <= graceMs) {
            val f = Fit(lag, bursts.map { covered(holds, it, lag) }, falseHold(bursts, holds, lag))
            if (f.objective > best.objective + 1e-12) best = f
            lag += LAG_STEP_MS
        }
        return best
    }

    /** The share of [e], moved by [lag], that the holds cover. */
    private fun covered(holds: List<Hold>, e: Event, lag: Long): Double =
        if (e.lenMs <= 0) 0.0 else held(holds, e.atMs + lag, e.endMs + lag).toDouble() / e.lenMs

    /**
     * The share of the gaps held, from the first burst to 2200 ms after the last, all moved by
     * [lag]; 0 with no bursts.
     */
    private fun falseHold(bursts: List<Event>, holds: List<Hold>, lag: Long): Double {
        if (bursts.isEmpty()) return 0.0
        val from = bursts.minOf { it.atMs } + lag
        val to = bursts.maxOf { it.endMs } + lag + 2200L
        val gaps = (to - from) - bursts.sumOf { it.lenMs }
        if (gaps <= 0) return 0.0
        val inGaps = held(holds, from, to) - bursts.sumOf { held(holds, it.atMs + lag, it.endMs + lag) }
        return inGaps.toDouble() / gaps
    }

    /** Milliseconds of [from]..[to] that the holds cover. */
    private fun held(holds: List<Hold>, from: Long, to: Long): Long =
        holds.sumOf { maxOf(0L, minOf(it.toMs, to) - maxOf(it.fromMs, from)) }

    // Baseline is the 20th percentile of the non-zero base frames; each frame over the threshold counts 20.
    fun downHeard(
        rms: DoubleArray, baseFrom: Int, baseTo: Int, stepFrom: Int, stepTo: Int,
    ): Down {
        val base = rms.slice(baseFrom.coerceAtLeast(0) until minOf(baseTo, rms.size))
        val sortedBase = base.filter { it > 0 }.sorted()
        // Index is size*0.20 truncated, capped at the last element; 10 non-zero frames pick the
        // third smallest. Empty base gives 1.0, and the floor of 1.0 applies as well.
        val baseline = if (sortedBase.isEmpty()) 1.0
            else maxOf(1.0, sortedBase[((sortedBase.size) * 0.20).toInt().coerceAtMost(sortedBase.size - 1)])
        // Baseline 12 gives threshold 48; any baseline under 7.5 leaves the floor of 30.
        val threshold = maxOf(baseline * 4, 30.0)
        val win = rms.slice(stepFrom.coerceAtLeast(0) until minOf(stepTo, rms.size))
        val over = win.count { it >= threshold }
        val sustained = over.toLong() * 20
        // Needs at least 50 frames at or over the threshold (50 * 20 = 1000).
        val heard = sustained >= 1_000
        return Down(
            heard, sustained, baseline, threshold, win.maxOrNull() ?: 0.0, win.size,
            if (win.isEmpty()) 0.0 else win.count { it == 0.0 } / win.size.toDouble(),
        )
    }

    fun digits(rnd: Random): String = CharArray(3) { ('0' + rnd.nextInt(10)) }.concatToString()

    fun digitsVerdict(spoken: String, typed: String): Digits? {
        // Unicode digits become ASCII so they compare with the spoken ones; other characters are
        // dropped.
        val got = typed.filter(Char::isDigit).map { '0' + it.digitToInt() }.joinToString("")
        // No typed digits gives no verdict at all, not NONE.
        if (got.isEmpty()) return null
        val same = spoken.indices.count { got.getOrNull(it) == spoken[it] }
        return when {
            // Matches are per position, so extra typed digits block HEARD but still allow PARTIAL.
            same == spoken.length && got.length == spoken.length -> Digits.HEARD
            same > 0 -> Digits.PARTIAL
            else -> Digits.NONE
        }
    }

    fun plan(
        order: List<String>,
        classes: Map<String, MethodOrder.Klass>,
        decided: Set<String>,
        allowed: Collection<String>,
        resume: List<String> = emptyList(),
        all: Boolean = false,
        sdk: Int = 33,
        max: Int = 3,
        retest: Set<String> = emptySet(),
    ): List<String> {
        // Below SDK 31 only telephony_tx is offered, and PROVEN, retest and max are ignored.
        if (sdk < 31) return listOf("telephony_tx")
            .filter { it in allowed && (all || it !in decided) }
        // Resume routes come first; distinct keeps the first occurrence. PROVEN routes are skipped
        // unless in retest, and all skips only the allowed check.
        return (resume + order)
            .distinct()
            .filter { it in allowed && (all || (classes[it] != MethodOrder.Klass.PROVEN || it in retest) && it !in decided) }
            .take(max)
    }

    fun order(
        guess: FieldGuess.Guess,
        telephonyTx: Boolean?,
        directOpens: Boolean?,
        classes: Map<String, MethodOrder.Klass>,
    ): List<String> {
        val plan = guess.orderFor(telephonyTx, directOpens)
        // Stable split: LIKELY and FAILED layers move to the end in their original order.
        return plan.filterNot { orderAgainst(classes, it) } + plan.filter { orderAgainst(classes, it) }
    }

    private fun orderAgainst(classes: Map<String, MethodOrder.Klass>, layer: String) =
        classes[layer] == MethodOrder.Klass.LIKELY || classes[layer] == MethodOrder.Klass.FAILED

    /**
     * A missing key means unknown, a key with no reason means true, and any reason means false.
     */
    fun directOpens(fieldWhy: Map<String, String?>): Boolean? =
        when {
            "direct" !in fieldWhy -> null
            fieldWhy["direct"] == null -> true
            else -> false
        }

    fun decided(
        rows: List<MethodEvidence.Evidence>,
        fingerprint: String,
        openRuns: (String) -> Boolean = { true },
    ): Set<String> = rows
        .filter { it.source == "hold-test" && it.fingerprint == fingerprint }
        .filter {
            (it.outcome in DECIDING &&
                (it.layer != "open" || openRuns(it.route))) ||
                it.outcome == Outcome.MUTE_FAILED
        }
        .map { it.route }
        .toSet()

    fun decidedByAny(rows: List<MethodEvidence.Evidence>, fingerprint: String): Set<String> =
        decided(rows, fingerprint) +
            TwinProbe.decided(rows, fingerprint) +
            AirProbe.decided(rows, fingerprint)

    fun controlLayer(v: FieldTest.Verdict, layer: String): String? =
        "open".takeIf { v == FieldTest.Verdict.NONE && layer in MUTED_LAYERS }

    private fun own(v: FieldTest.Verdict, attended: Boolean): Outcome? = when {
        // Silence counts as HOLD_NONE only when the run was attended.
        v == FieldTest.Verdict.NONE && !attended -> Outcome.HOLD_UNCLEAR
        v == FieldTest.Verdict.NONE -> Outcome.HOLD_NONE
        v == FieldTest.Verdict.HEARD -> Outcome.HOLD_HEARD
        v == FieldTest.Verdict.UNCLEAR -> Outcome.HOLD_UNCLEAR
        v == FieldTest.Verdict.MISROUTED -> Outcome.MISROUTED
        else -> null
    }

    fun controlRows(
        muted: FieldTest.Verdict,
        mutedLayer: String,
        control: FieldTest.Verdict,
        controlLayer: String,
        attended: Boolean = true,
    ): List<Pair<Outcome, String>> = when {
        muted == FieldTest.Verdict.NONE && control == FieldTest.Verdict.HEARD ->
            listOf(Outcome.MUTE_FAILED to mutedLayer, Outcome.HOLD_HEARD to controlLayer)
        muted == FieldTest.Verdict.NONE && control != FieldTest.Verdict.NONE && mutedLayer in MUTED_LAYERS ->
            listOfNotNull(Outcome.HOLD_UNCLEAR to mutedLayer, own(control, attended)?.to(controlLayer))
        else -> listOfNotNull(own(muted, attended)?.to(mutedLayer), own(control, attended)?.to(controlLayer))
    }

    fun uncontrolled(v: FieldTest.Verdict, layer: String, outcome: Outcome?): Outcome? =
        if (controlLayer(v, layer) != null && outcome == Outcome.HOLD_NONE) Outcome.HOLD_UNCLEAR else outcome

    fun probeLayer(v: FieldTest.Verdict, layer: String, probe: String?): String? =
        probe.takeIf { it != null && v == FieldTest.Verdict.HEARD && layer == "open" && it in MUTED_LAYERS }

    fun probeRows(
        open: FieldTest.Verdict,
        openLayer: String,
        probe: FieldTest.Verdict,
        probeLayer: String,
        attended: Boolean = true,
    ): List<Pair<Outcome, String>> = when {
        open == FieldTest.Verdict.HEARD && probe == FieldTest.Verdict.HEARD ->
            listOf(Outcome.HOLD_HEARD to openLayer, Outcome.HOLD_HEARD to probeLayer)
        // MUTE_FAILED is recorded only for an attended run.
        open == FieldTest.Verdict.HEARD && probe == FieldTest.Verdict.NONE && attended ->
            listOf(Outcome.HOLD_HEARD to openLayer, Outcome.MUTE_FAILED to probeLayer)
        else -> listOfNotNull(own(open, attended)?.to(openLayer))
    }

    fun passed(
        rows: List<MethodEvidence.Evidence>,
        fingerprint: String,
        openRuns: (String) -> Boolean = { true },
    ) = passes(rows, fingerprint, openRuns).map { it.first }

    /**
     * Hold-test outcomes that settle whether the hold was heard.
     * Only hold outcomes decide a line, so digits rows never settle it.
     */
    private val DECIDING = setOf(Outcome.HOLD_HEARD, Outcome.HOLD_NONE)

    /** Hold-test outcomes that settle whether the digits were heard. */
    private val DIGIT_DECIDING = setOf(Outcome.DIGITS_HEARD, Outcome.DIGITS_NONE)

    /** Sources that are not taken as newer proof on a choppy leg. */
    private val HEARD_ONLY = setOf("field-test", "air-test", "twin-test", "twin-listen")

    /** Echo outcomes, which never count as a hold-test result here. */
    private val ECHO = setOf(Outcome.ECHO_YES, Outcome.ECHO_NO)

    /**
     * Each route's newest positive hold-test pass on this line, newest first. A pass
     * without a capture takes the capture of the newest deciding hold result up to it.
     */
    private fun passes(
        rows: List<Evidence>, fingerprint: String, openRuns: (String) -> Boolean,
    ): List<Pair<String, Long>> {
        val heard = lineHeard(rows, fingerprint)
        return rows.filter {
            it.source == "hold-test" && it.fingerprint == fingerprint &&
                (it.outcome in DECIDING || it.outcome in DIGIT_DECIDING) &&
                (it.layer != "open" || openRuns(it.route))
        }
            .groupBy { it.route }
            .mapNotNull { (route, tests) ->
                val newest = tests.maxByOrNull { it.at }
                    ?.takeIf { it.outcome.sign == Sign.POSITIVE } ?: return@mapNotNull null
                // A digits-only pass may carry no capture, so it borrows the capture of the newest
                // hold result at or before it, or "" when there is none.
                val capture = if (newest.capture.isEmpty()) {
                    tests.filter { it.outcome in DECIDING && it.at <= newest.at }
                        .maxByOrNull { it.at }?.capture ?: ""
                } else newest.capture
                // A pass is kept when downlinkUnchecked is false for its capture, or whenever the
                // route is in lineHeard for this line, whatever the capture.
                if (!downlinkUnchecked(route, capture) || route in heard) route to newest.at else null
            }
            .sortedByDescending { it.second }
    }

    fun directLead(rows: List<Evidence>, fingerprint: String, shapes: List<Shape> = emptyList()): String? =
        holdLead(rows, fingerprint, shapes)?.route

    fun holdLead(
        rows: List<Evidence>, fingerprint: String, shapes: List<Shape> = emptyList(),
        openRuns: (String) -> Boolean = { true },
    ): Lead? = leadOver(rows, fingerprint, "direct", shapes, openRuns, digits = true)

    /**
     * Lead for a line with a partial shape: the first proven or played route in [order],
     * else every untried partial route that may open.
     */
    fun classicLead(
        rows: List<Evidence>, fingerprint: String, shapes: List<Shape>,
        classes: Map<String, MethodOrder.Klass>, order: List<String>,
        openRuns: (String) -> Boolean = { true }, mayOpen: (String) -> Boolean = { true },
    ): Lead? {
        // Returns null when the line has no partial shape.
        if (shapes.none { it.partial && it.fingerprint == fingerprint }) return null
        // When a non-direct route in order is already proven or played, only that route is
        // questioned and the untried shapes are ignored.
        val caught = order.firstOrNull { it != "direct" &&
            (classes[it] == MethodOrder.Klass.PROVEN || classes[it] == MethodOrder.Klass.PLAYED) }
        val questions = caught?.let { listOf(it) } ?: shapes
            .filter { it.partial && it.fingerprint == fingerprint &&
                it.route != "direct" &&
                (classes[it.route] == null || classes[it.route] == MethodOrder.Klass.UNTRIED) &&
                mayOpen(it.route) }
            .map { it.route }.distinct()
        for (route in questions) {
            // With digits off, passes are skipped, so only heard routes on a choppy leg can lead
            // here. The first route that yields a lead wins.
            leadOver(rows, fingerprint, route, shapes, openRuns, digits = false)?.let { return it }
        }
        return null
    }

    private fun leadOver(
        rows: List<Evidence>, fingerprint: String, over: String, shapes: List<Shape>,
        openRuns: (String) -> Boolean, digits: Boolean,
    ): Lead? {
        // This line's effective evidence, muted outcomes left out.
        val eff = MethodEvidence.effective(rows).filter { it.fingerprint == fingerprint && it.outcome !in MethodEvidence.MUTE_OUTCOMES }
        // This line's hold tests on the route being led over.
        val here = eff.filter {
            it.source == "hold-test" && it.route == over &&
                it.outcome !in ECHO && it.outcome != Outcome.NEVER_PLAYED
        }
        // With no hold test on this route there is nothing to lead over.
        val newest = here.maxByOrNull { it.at } ?: return null
        if (newest.outcome.sign == Sign.POSITIVE) return null
        // faulty below 2 means the leg is not choppy. This same count becomes the lead's value
        // when a heard route leads.
        val faulty = choppyRounds(eff, shapes, fingerprint, over)
        // An unclear newest test on a leg that is not choppy gives no lead when the route's
        // newest deciding test passed and no counted far-end failure on it came later,
        // unless another route's hold was heard since.
        if (newest.outcome == Outcome.HOLD_UNCLEAR && faulty < 2) {
            // A hold heard on another route at or after the unclear test keeps the lead possible.
            val quiet = eff.any { it.source == "hold-test" && it.route != over &&
                it.outcome == Outcome.HOLD_HEARD && it.at >= newest.at }
            if (!quiet) {
                // This is the newest deciding result on the route, with neutral, echo and
                // never-played rows left out.
                val reopen = eff.filter {
                    it.source == "hold-test" && it.route == over &&
                        it.outcome.sign != Sign.NEUTRAL && it.outcome !in ECHO &&
                        it.outcome != Outcome.NEVER_PLAYED
                }.maxByOrNull { it.at }
                if (reopen != null && reopen.outcome.sign == Sign.POSITIVE && eff.all {
                        it.route != over || it.at <= reopen.at ||
                            it.outcome.sign != Sign.NEGATIVE ||
                            (!it.outcome.farEnd &&
                                it.outcome != Outcome.OWNER_CHOPPY) ||
                            !MethodEvidence.counts(it) }
                ) return null
            }
        }
        // Newer counted proof from another source shields the route when it passed.
        val covered = eff.filter {
            // Only strictly newer non-hold-test proof counts. On a choppy leg, heard-only sources
            // are excluded.
            it.route == over && it.at > newest.at && it.source != "hold-test" &&
                (faulty < 2 || it.source !in HEARD_ONLY) && it.outcome.sign != Sign.NEUTRAL &&
                MethodEvidence.counts(it) }.maxByOrNull { it.at }
        // Only a positive result shields the route. A newer counted failure leaves the lead open.
        if (covered?.outcome?.sign == Sign.POSITIVE) return null
        val aList = if (digits) passes(rows, fingerprint, openRuns)
            .filter { leadOverUsable(over, eff, it.first, it.second, false) } else emptyList()
        // Heard routes count only on a choppy leg, and not when a newer partial shape
        // of the route follows the hearing.
        val bList = if (faulty < 2) emptyList()
            else heardFull(rows, fingerprint, shapes, openRuns)
                .filter { (route, heardAt) ->
                    leadOverUsable(over, eff, route, heardAt, true) &&
                        shapes.none { it.route == route && it.fingerprint == fingerprint && it.partial && it.at > heardAt }
                }
        val a = aList.map { it.first }.toSet()
        // A route that is both passed and heard keeps its pass entry and timestamp.
        val pair = (aList + bList.filter { it.first !in a })
            // Carried routes first, then passes, then the newest, then by rank.
            .sortedWith(
                compareBy<Pair<String, Long>>(
                    { if (leadOverCarried(eff, it.first, it.second)) 0 else 1 },
                    { if (it.first in a) 0 else 1 },
                    { -it.second },
                    { leadOverRank(it.first) },
                ),
            )
            .firstOrNull() ?: return null
        // A lead from a pass carries 0, and a lead from a heard route carries faulty.
        return Lead(pair.first, over, if (pair.first in a) 0 else faulty)
    }

    private val CLEAR = setOf(
        MethodEvidence.Outcome.OWNER_YES,
        MethodEvidence.Outcome.HOLD_HEARD,
        MethodEvidence.Outcome.DIGITS_HEARD,
    )
    private val REAL_CALL = setOf("call", "owner")

    // A route may take the lead when it is not the current one, is a known method,
    // has nothing against it since `since`, and has missed no call since then.
    // With `lenient`, a hold-test DIGITS_NONE row does not count against it.
    private fun leadOverUsable(
        current: String,
        rows: List<MethodEvidence.Evidence>,
        route: String,
        since: Long,
        lenient: Boolean,
    ): Boolean =
        route != current && InjectMethods.known(route) &&
            rows.none { e ->
                e.route == route && e.at > since &&
                    (e.outcome == MethodEvidence.Outcome.OWNER_CHOPPY ||
                        (e.outcome.farEnd &&
                            !(lenient && e.source == "hold-test" &&
                                e.outcome == MethodEvidence.Outcome.DIGITS_NONE)))
            } &&
            !missed(rows, route, since)

    // True if a real call on the route read positive after `since`.
    private fun leadOverCarried(rows: List<MethodEvidence.Evidence>, route: String, since: Long): Boolean =
        rows.any {
            // Only real call and owner rows count here, so hold-test results never carry a lead.
            it.route == route && it.at > since && it.source in REAL_CALL &&
                it.outcome.sign == MethodEvidence.Sign.POSITIVE
        }

    // Position in the method list; unknown methods sort last.
    private fun leadOverRank(route: String): Int {
        val index = InjectMethods.ALL.indexOf(route)
        // Int.MAX_VALUE keeps unknown routes behind every listed method.
        return if (index < 0) Int.MAX_VALUE else index
    }

    // ── reading a test's coverage ──────────────────────────────────────────────

    // Some samples were clearly covered while another fell well short.
    fun partial(coverage: List<Double>): Boolean =
        coverage.size >= 2 &&
            (coverage.maxOrNull() ?: 0.0) >= 0.85 &&
            (coverage.minOrNull() ?: 1.0) < 0.65

    // Every sample was clearly covered.
    fun full(coverage: List<Double>): Boolean =
        coverage.isNotEmpty() && coverage.all { it >= 0.85 }

    // The partial and full shapes read from finished hold runs, each dated by the
    // earliest hold-test row of the first call inside the run.
    fun shapes(runs: List<CallSoundTestDatabase.Run>, rows: List<MethodEvidence.Evidence>): List<Shape> {
        val held = rows.filter { it.source == "hold-test" && it.call > 0L }
        return runs
            .filter { (it.kind == "hold" || it.kind == "hold_digits") && it.endedAt > 0L }
            .flatMap { run ->
                val inRun = held.filter { it.call in run.startedAt..run.endedAt }
                // A run with no hold-test row carrying a call id inside its time span yields no
                // shapes.
                val first = inRun.firstOrNull() ?: return@flatMap emptyList()
                // The run is dated by its first call's earliest row, not by when the run started.
                // If that call has rows at 120 and 95, the shape is dated 95.
                val at = inRun.filter { it.call == first.call }.minOf { it.at }
                val routes = (0 until run.routes.length()).mapNotNull { run.routes.optJSONObject(it) }
                // One route with control or keyed cover of at least 0.1 stops every route in the
                // same run from reading as partial.
                val keyed = routes.any {
                    it.optDouble("controlCover", 0.0) >= 0.1 || it.optDouble("keyedCover", 0.0) >= 0.1
                }
                routes.mapNotNull { route ->
                    val method = route.optString("method")
                    if (method.isEmpty()) return@mapNotNull null
                    val array = route.optJSONArray("coverage") ?: return@mapNotNull null
                    val coverage = (0 until array.length()).map { array.optDouble(it, 0.0) }
                    // An estimated route, or one with any wrongPath entry, is never a shape.
                    val clean = !route.optBoolean("estimated", false) &&
                        (route.optJSONArray("wrongPath")?.length() ?: 0) == 0
                    val isPartial = clean && !keyed &&
                        route.optString("verdict") == FieldTest.Verdict.UNCLEAR.wire &&
                        partial(coverage) &&
                        route.optDouble("falseHold", 1.0) <= 0.25
                    val isFull = clean &&
                        route.optString("verdict") == FieldTest.Verdict.HEARD.wire &&
                        full(coverage)
                    if (isPartial || isFull) {
                        Shape(method, first.fingerprint, first.call, at, route.optString("layer"), isPartial, isFull)
                    } else {
                        null
                    }
                }
            }
    }

    // Partial shapes of this route and phone newer than its last clear row.
    private fun choppyRounds(
        here: List<MethodEvidence.Evidence>,
        shapes: List<Shape>,
        fingerprint: String,
        route: String,
    ): Int {
        // With no clear row, Long.MIN_VALUE lets every partial shape of the route and phone count.
        val cleared = here
            .filter { it.route == route && it.outcome in CLEAR }
            .maxOfOrNull { it.at } ?: Long.MIN_VALUE
        return shapes.count {
            it.route == route && it.fingerprint == fingerprint && it.partial && it.at > cleared
        }
    }

    /** Per route: the newest of the rounds that decided this line. */
    private fun heardFull(
        rows: List<MethodEvidence.Evidence>,
        fingerprint: String,
        shapes: List<Shape>,
        // Whether an "open"-layer row of this route may count.
        openRuns: (route: String) -> Boolean,
    ): List<Pair<String, Long>> {
        val heard = lineHeard(rows, fingerprint)
        return rows
            .filter { e ->
                e.source == "hold-test" &&
                    e.fingerprint == fingerprint &&
                    e.outcome in DECIDING &&
                    (e.layer != "open" || openRuns(e.route))
            }
            .groupBy { it.route }
            .mapNotNull { (route, rows) ->
                val newest = rows.maxOf { it.at }
                val top = rows.filter { it.at == newest }
                // A HOLD_NONE row tied at the newest time drops the route, even beside a
                // HOLD_HEARD row.
                if (top.any { it.outcome != MethodEvidence.Outcome.HOLD_HEARD }) return@mapNotNull null
                val full = top.firstOrNull { row ->
                    shapes.any {
                        it.route == route && it.fingerprint == fingerprint &&
                            it.call == row.call && it.layer == row.layer && it.full
                    }
                } ?: return@mapNotNull null
                // An unchecked downlink only counts once the line itself was heard.
                if (downlinkUnchecked(route, full.capture) && route !in heard) return@mapNotNull null
                // The time reported is that of the newest row matched by a full shape, not the
                // shape's own date.
                route to full.at
            }
    }

    // True if a mechanical call row since `since` has no played call to match it.
    private fun missed(rows: List<MethodEvidence.Evidence>, route: String, since: Long): Boolean {
        // Rows without a call id are keyed by their (negated) time instead.
        fun callOf(evidence: MethodEvidence.Evidence): Long =
            if (evidence.call > 0L) evidence.call else -evidence.at

        val calls = rows.filter { it.route == route && it.source == "call" && it.at > since }
        val played = calls
            .filter { it.outcome == MethodEvidence.Outcome.PLAYED_CALL }
            .map { callOf(it) }
            .toSet()
        // A mechanical outcome counts as missed unless a PLAYED_CALL row shares its call key. Rows
        // without an id are keyed by negated time, so they never match a real call id.
        return calls.any { it.outcome.mechanical && callOf(it) !in played }
    }

    // True if the capture is (or, when empty, the method's capture order holds) a capture.
    fun downlinkUnchecked(method: String, capture: String): Boolean =
        CallFwd.isCapture(capture) ||
            (capture.isEmpty() && CallFwd.captureOrder(method, emptyList()).any { CallFwd.isCapture(it) })

    /**
     * Returns the passed route only for a capture downlink that has not reopened it and where
     * AirPlan does not wait. Otherwise it returns null.
     */
    fun downStepReopen(capture: String, passed: String?, opened: String?, switched: Boolean = false): String? =
        if (passed != null && CallFwd.isCapture(capture) && opened != passed && !AirPlan.waits(passed, switched)) {
            passed
        } else {
            null
        }

    // Prefer a heard route that is not only vouched for by an unchecked downlink;
    // the flag tells whether the chosen one is.
    fun named(
        heard: List<Pair<String, String>>,
        lineHeard: Set<String>,
        digitsMissed: String? = null,
    ): Pair<String, Boolean>? {
        fun only(pair: Pair<String, String>): Boolean =
            downlinkUnchecked(pair.first, pair.second) && pair.first !in lineHeard

        // If the digits-missed route is the only heard one, it is still picked through the last
        // fallback.
        val kept = heard.filter { it.first != digitsMissed }
        val pick = kept.firstOrNull { !only(it) }
            ?: kept.firstOrNull()
            ?: heard.firstOrNull()
            ?: return null
        return pick.first to only(pick)
    }

    /** Routes that field tests reported as line-heard for this fingerprint. */
    fun lineHeard(rows: List<MethodEvidence.Evidence>, fingerprint: String): Set<String> =
        rows.filter {
            // Only field-test rows count; routes reported more than once collapse to one entry.
            it.source == "field-test" &&
                it.outcome == MethodEvidence.Outcome.LINE_HEARD &&
                it.fingerprint == fingerprint
        }.map { it.route }.toSet()

    fun outcome(v: Verdict): MethodEvidence.Outcome = when (v) {
        Verdict.HEARD -> MethodEvidence.Outcome.HOLD_HEARD
        Verdict.NONE -> MethodEvidence.Outcome.HOLD_NONE
        Verdict.UNCLEAR -> MethodEvidence.Outcome.HOLD_UNCLEAR
        Verdict.MISROUTED -> MethodEvidence.Outcome.MISROUTED
    }

    fun outcome(d: Digits): MethodEvidence.Outcome = when (d) {
        Digits.HEARD -> MethodEvidence.Outcome.DIGITS_HEARD
        Digits.PARTIAL -> MethodEvidence.Outcome.DIGITS_PARTIAL
        Digits.NONE -> MethodEvidence.Outcome.DIGITS_NONE
    }

    /** A downlink step only yields evidence when it was heard. */
    fun outcome(d: Down): MethodEvidence.Outcome? =
        if (d.heard) MethodEvidence.Outcome.CAPTURE_HEARD else null

    fun fieldVerdict(v: Verdict): FieldTest.Verdict = when (v) {
        Verdict.HEARD -> FieldTest.Verdict.HEARD
        Verdict.NONE -> FieldTest.Verdict.NONE
        Verdict.UNCLEAR -> FieldTest.Verdict.UNCLEAR
        Verdict.MISROUTED -> FieldTest.Verdict.MISROUTED
    }

    /**
     * Parses a saved resume point. It is only returned for the same fingerprint, when
     * it is at most a week old and still has work remaining; any parse error gives null.
     */
    fun resume(text: String?, fingerprint: String, now: Long): Resume? = runCatching {
        // The `return` leaves `resume` directly. A missing key or non-array "remaining" throws
        // below, which `runCatching` turns into null.
        if (text == null) return null
        val o = JSONObject(text)
        val at = o.getLong("at")
        val fp = o.getString("fingerprint")
        val arr = o.getJSONArray("remaining")
        val remaining = (0 until arr.length()).map { arr.getString(it) }
        // 604 800 000 ms = one week
        Resume(at, fp, remaining).takeIf {
            // The age check also rejects a point stamped later than now, since its age is then
            // negative.
            it.fingerprint == fingerprint && now - it.at in 0..604_800_000L && it.remaining.isNotEmpty()
        }
    }.getOrNull()

    /** Result of the downlink step. */
    data class Down(
        val heard: Boolean,
        val speechMs: Long,
        val floor: Double,
        val threshold: Double,
        val peak: Double = 0.0,
        val frames: Int = 0,
        /** Share of the frames that were zero. */
        val zeros: Double = 0.0,
    ) {
        /** Human-readable summary of the readings. */
        fun note(capture: String): String {
            val p = Math.round(peak)
            val f = Math.round(floor)
            // `zeros` is a fraction, so 0.256 prints as 26 %.
            val z = Math.round(zeros * 100)
            return "downlink step: $speechMs ms of speech (peak $p, floor $f, $frames " +
                    "frames, $z % zeros, capture ${capture.ifEmpty { "unknown" }})"
        }
    }

    enum class Digits(val wire: String) {
        HEARD("heard"),
        PARTIAL("partial"),
        NONE("none"),
    }

    /** A played event: start, length and kind. */
    data class Event(val atMs: Long, val lenMs: Long, val kind: Kind) {
        val endMs get() = atMs + lenMs
    }

    data class Fit(val lagMs: Long, val coverage: List<Double>, val falseHold: Double) {
        /** Mean coverage minus the false-hold share. */
        val objective get() = (if (coverage.isEmpty()) 0.0 else coverage.average()) - falseHold
    }

    /** Clock offset between the two phones. */
    data class Clock(val offsetMs: Long, val rttMs: Long, val spreadMs: Long = 0) {
        /** Converts an iPhone timestamp to the Android clock. */
        fun toAndroid(iphoneMs: Long) = iphoneMs + offsetMs
    }

    data class ControlSlot(val forMethod: Int, val slot: Int)

    data class Hold(val fromMs: Long, val toMs: Long) {
        val ms get() = toMs - fromMs
    }

    /** Builds the timeline JSON; times are relative to t0 and at most 32 holds are kept. */
    fun timeline(
        played: List<Event>,
        holds: List<Hold>,
        t0: Long,
        from: String,
        s: Score?,
        w: WrongPath?,
        round: Int,
        echo: Boolean? = null,
    ): JSONObject {
        val o = JSONObject()
            .put("schedule", JSONArray().apply {
                // Flat triples per event: offset from t0, length, kind code. Offsets are not
                // clamped and can be negative.
                for (e in played) { put(e.atMs - t0); put(e.lenMs); put(e.kind.code) }
            })
            .put("holds", JSONArray().apply {
                // Only the first 32 holds are written, each as a start/end pair. Times before t0
                // are clamped to 0: a hold from t0-500 to t0+1200 becomes 0, 1200.
                for (h in holds.take(32)) { put(maxOf(0L, h.fromMs - t0)); put(maxOf(0L, h.toMs - t0)) }
            })
            .put("holdFrom", from)
            .put("round", round)
        if (s != null) {
            o.put("lagMs", s.lagMs)
            // Ratios are rounded to three decimals, so 0.12345 becomes 0.123.
            o.put("coverage", JSONArray(s.coverage.map { Math.round(it * 1000) / 1000.0 }))
            o.put("falseHold", Math.round(s.falseHold * 1000) / 1000.0)
            o.put("heldMs", s.heldMs)
            o.put("p", Math.round(s.p * 1000) / 1000.0)
            s.control?.let { o.put("controlCover", Math.round(it * 1000) / 1000.0) }
            s.keyed?.let { o.put("keyedCover", Math.round(it * 1000) / 1000.0) }
        }
        // The key is written only when some wrong path was flagged.
        if (w != null && w.any) o.put("wrongPath", JSONArray(w.list()))
        if (echo != null) o.put("echoed", echo)
        return o
    }

    /** Keeps the last two digits and masks up to six before them. */
    fun mask(number: String): String {
        val d = number.filter { it.isDigit() }
        // Two or fewer digits, including none, always give exactly two bullets.
        if (d.length <= 2) return "••"
        // "555-123-4567" has 10 digits and gives six bullets plus "67". "12345" gives three
        // bullets plus "45".
        return "•".repeat(minOf(6, d.length - 2)) + d.takeLast(2)
    }

    /** Bursts per position: 4 when n > 1, otherwise 3. */
    fun burstsOf(n: Int) = if (n > 1) 4 else 3

    /** Whether a trial counts as a control: not settled and not disturbed. */
    fun controlCounts(settled: Boolean, disturbed: String?): Boolean =
        !settled && disturbed == null

    /** The next control index: -1 once a slot counted, otherwise the slot stays open. */
    fun nextControlAt(controlAt: Int, counted: Boolean): Int =
        if (counted) -1 else controlAt

    class Judged(
        val verdict: FieldTest.Verdict,
        val why: String,
        val score: Score,
        val holds: List<Hold>,
        val flags: WrongPath,
        val counts: Boolean,
        val controlFailed: Boolean,
        val away: Boolean,
        val outcome: MethodEvidence.Outcome?,
    )

    enum class Kind(val wire: String, val code: Int) {
        BURST("burst", 0),
        CONTROL("control", 1),
        KEYED("keyed", 2);

        companion object {
            /**
             * Unknown or null wire strings give null rather than throwing.
             */
            fun of(s: String?): Kind? = entries.firstOrNull { it.wire == s }
        }
    }

    data class Lead(val route: String, val over: String, val choppy: Int = 0)

    data class Ping(val sentMs: Long, val peerMs: Long, val gotMs: Long) {
        /**
         * Uses only the two local stamps, so the peer's clock offset has no effect; peerMs plays
         * no part.
         */
        val rttMs: Long get() = gotMs - sentMs
    }

    data class Press(val down: Boolean, val atMs: Long)

    data class Resume(val at: Long, val fingerprint: String, val remaining: List<String>) {
        @Throws(JSONException::class)
        fun json(): String = JSONObject()
            .put("at", at)
            .put("fingerprint", fingerprint)
            .put("remaining", JSONArray(remaining))
            .toString()
    }

    data class Schedule(val events: List<Event>) {
        val bursts: List<Event> get() = events.filter { it.kind == Kind.BURST }
        val control: Event? get() = events.firstOrNull { it.kind == Kind.CONTROL }
        val keyed: Event? get() = events.firstOrNull { it.kind == Kind.KEYED }

        /** End of the latest event plus a fixed 2200 ms tail. */
        val endMs: Long get() = (events.maxOfOrNull { it.endMs } ?: 0L) + 2200L

        fun plan(id: Int, own: Boolean = false): JSONObject = JSONObject()
            .put("id", id)
            .put("end", endMs)
            .put("events", JSONArray(events.map {
                JSONObject().put("at", it.atMs).put("len", it.lenMs).put("kind", it.kind.wire)
            }))
            .apply { if (own) put("sink", "earpiece") }

        /**
         * Only start times move, so endMs shifts by the same amount. For example, an event at 500
         * ms shifted by 300 starts at 800.
         */
        fun shifted(byMs: Long): Schedule = Schedule(events.map { it.copy(atMs = it.atMs + byMs) })
    }

    data class Score(
        val verdict: Verdict,
        val lagMs: Long,
        val coverage: List<Double>,
        val covered: Int,
        val falseHold: Double,
        val control: Double?,
        val keyed: Double?,
        val p: Double,
        val heldMs: Long,
        val why: String,
    ) {
        /**
         * A missing control counts as 0.0, so a score without one never fails here; control
         * coverage of 0.1 or more does.
         */
        val controlFailed: Boolean get() = (control ?: 0.0) >= 0.1
    }

    data class Screen(val atMs: Long, val visible: Boolean)

    data class Shape(
        val route: String,
        val fingerprint: String,
        val call: Long,
        val at: Long,
        val layer: String,
        val partial: Boolean,
        val full: Boolean,
    )

    /** Default burst and gap bounds, in milliseconds. */
    data class Timing(
        val burstMin: Long = 700L,
        val burstMax: Long = 2600L,
        val gapMin: Long = 900L,
        val gapMax: Long = 3800L,
        val first: Long = 1200L,
    )

    /** What we drove: the event schedule, which attributions were routed, and how. */
    class Tune(
        val events: List<Event>,
        val t0: Long,
        val routed: List<Int>,
        val estimated: Boolean,
        val keysHeld: Boolean?,
        val disturbed: String?,
        val settled: Boolean = false,
        val badTimes: Boolean = false,
    ) {
        // Latest event end plus a fixed tail.
        val endMs: Long get() = events.maxOf { it.endMs } + 2200L
    }

    /** What listening found. */
    enum class Verdict(val wire: String) {
        /**
         * of() matches on these wire strings, so changing one makes that value parse as null.
         */
        HEARD("heard"),
        NONE("none"),
        UNCLEAR("unclear"),
        MISROUTED("misrouted"),
        ;

        companion object {
            /**
             * Returns null, never throws, for a null or unrecognised wire string. Matching is
             * exact and case-sensitive against each entry's wire value.
             */
            fun of(wire: String?): Verdict? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** Side findings kept as a set rather than folded into [Verdict], so several can be reported at once. */
    data class WrongPath(
        val routeWrong: Boolean = false,
        val keyedHeard: Boolean = false,
    ) {
        val any: Boolean get() = routeWrong || keyedHeard

        /**
         * Always lists route-wrong before keyed-heard. The list is empty exactly when any is
         * false, so WrongPath() gives an empty list.
         */
        fun list(): List<String> = listOfNotNull(
            "route-wrong".takeIf { routeWrong },
            "keyed-heard".takeIf { keyedHeard },
        )
    }
}
