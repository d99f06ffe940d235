package com.ralvotec.relio.callsound

import app.tether.helper.CallFwd
import app.tether.helper.InjectMethods

object HoldProbe {

    /**
     * Only hold outcomes decide a line, so digits rows never settle it.
     */
    private val DECIDING = setOf(MethodEvidence.Outcome.HOLD_HEARD, MethodEvidence.Outcome.HOLD_NONE)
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
}
