package com.ralvotec.relio.callsound

import app.tether.helper.MethodOrder

/**
 * The order a real call tries the injection methods in: the trusted audio-profiles row's
 * methods, then the guessed family order, ranked by what the evidence on this build and network
 * says of each (proven first, failed last), the owner's pin ahead of all.
 */
object AppMethodOrder {

    data class Plan(
        val classes: Map<String, MethodOrder.Klass>,
        val order: List<String>,
        val pin: String,
        val feed: AudioProfilesFeed.Prior?,
        /** Route → layer → the strength of that layer's standing proof. */
        val proofByLayer: Map<String, Map<String, Int>>,
    )

    /** Classes in the order a call tries them. */
    private val RANK = listOf(
        MethodOrder.Klass.PROVEN, MethodOrder.Klass.PLAYED, MethodOrder.Klass.UNTRIED,
        MethodOrder.Klass.LIKELY, MethodOrder.Klass.FAILED,
    )

    fun forCall(
        ctx: MethodEvidence.Context,
        rows: List<MethodEvidence.Evidence>,
        prior: AudioProfilesFeed.Prior?,
        pin: String,
        now: Long,
    ): Plan {
        val seeded = prior?.takeIf { it.level == AudioProfilesFeed.Level.TRUSTED }?.inject.orEmpty()
        val routes = (seeded + CallSoundTest.guess().orderFor(null, null)).distinct()
        val verdicts = routes.associateWith { MethodEvidence.classify(it, ctx, rows, now) }
        val classes = verdicts.mapValues { it.value.klass }
        // Stable: within a class the seeded and guessed order stands; proven ones by their proof.
        val ranked = routes.sortedWith(compareBy<String>({ RANK.indexOf(classes[it]) },
            { if (classes[it] == MethodOrder.Klass.PROVEN) -verdicts.getValue(it).score else 0L }))
        val order = if (pin != "auto" && pin in ranked) listOf(pin) + (ranked - pin) else ranked
        val proofByLayer = routes.associateWith { r ->
            rows.filter { it.route == r && it.layer.isNotEmpty() && it.fingerprint == ctx.fingerprint }
                .map { it.layer }.distinct()
                .associateWith { l -> MethodEvidence.proofStrength(r, l, ctx, rows, now) }
                .filterValues { it > 0 }
        }.filterValues { it.isNotEmpty() }
        return Plan(classes, order, pin, prior, proofByLayer)
    }
}
