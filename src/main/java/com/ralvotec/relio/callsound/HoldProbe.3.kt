package com.ralvotec.relio.callsound

import app.tether.helper.MethodOrder
import com.ralvotec.relio.callsound.MethodEvidence.Evidence
import com.ralvotec.relio.callsound.MethodEvidence.Outcome
import com.ralvotec.relio.callsound.MethodEvidence.Sign

object HoldProbe {

    /** Hold-test outcomes that settle whether the hold was heard. */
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

}
