package com.ralvotec.relio.callsound

import app.tether.helper.MethodOrder
import com.ralvotec.relio.callsound.MethodEvidence.MUTED_LAYERS
import com.ralvotec.relio.callsound.MethodEvidence.Outcome
import java.util.Random

class HoldProbe {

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

    private val DECIDING = setOf(Outcome.HOLD_HEARD, Outcome.HOLD_NONE)

    fun digits(rnd: Random): String = CharArray(3) { ('0' + rnd.nextInt(10)) }.concatToString()

    enum class Digits(val wire: String) { HEARD("heard"), PARTIAL("partial"), NONE("none") }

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
    fun directOpens(fieldWhy: Map<String, String>): Boolean? =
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
}
