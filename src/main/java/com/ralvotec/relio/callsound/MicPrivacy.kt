package com.ralvotec.relio.callsound

import android.content.Context
import android.os.Build
import app.tether.TetherApp
import app.tether.helper.CallAudio
import app.tether.helper.InjectMethods
import app.tether.helper.LocalMutes
import app.tether.helper.MethodOrder
import app.tether.helper.MicFact
import app.tether.helper.MicFacts
import app.tether.helper.MicLadder
import app.tether.helper.MicPath
import app.tether.link.LinkLog
import com.ralvotec.relio.RelioCallFeedback
import com.ralvotec.relio.RelioCallVerdicts
import com.ralvotec.relio.callsound.MethodEvidence.Outcome.MIC_HEARD
import com.ralvotec.relio.callsound.MethodEvidence.Outcome.MIC_REFUSED
import com.ralvotec.relio.callsound.MethodEvidence.Outcome.MIC_SILENT
import com.ralvotec.relio.callsound.MethodEvidence.Outcome.MIC_UNCLEAR
import org.json.JSONObject

/**
 * What this phone is known to let through the microphone, per route and
 * mute layer. The facts are rows in [CallSoundMethods.store]: silence
 * from the measured checks, hearing from the owner's answers.
 */
object MicPrivacy {

    /** Mute layers a fact can be kept for; the audio redirect comes first. */
    val REDIRECT = MicPath.Layer.REDIRECT.wire
    /**
     * REDIRECT stays first. associateWith keeps insertion order, so per-route maps list it first.
     */
    val LAYERS: List<String> = listOf(REDIRECT, "vendor-mute", "telecom-mute")

    /** The build code written with the owner's answer. */
    private val VERSION = 132L

    /** On a keyed phone a redirect row only counts from this build on. */
    const val KEYED_SINCE = 132L

    /** The check source, bound to the route it was heard on. */
    fun checkedOn(route: CallSoundRoute): String =
        if (route == CallSoundRoute.UNKNOWN) CHECK else "$CHECK@${route.wire}"

    /** "mic-check" or "mic-check@earpiece". */
    const val CHECK = "mic-check"

    /** The route a check source names after its '@'. */
    private fun routeOf(source: String): CallSoundRoute =
        CallSoundRoute.of(source.substringAfter('@', ""))

    /** Source of rows written when a mute was refused. */
    const val KEY = "mic-key"
    const val LAST = "mic"
    /**
     * 90 days, or 7,776,000,000 ms.
     */
    const val SILENT_MS = 90L * 24 * 3600_000

    /** How far into the future a row's clock may run and still count. */
    private const val AHEAD_MS = 10L * 60_000

    /** Owner answers from this many distinct calls make a fact HEARD. */
    const val OWNER_CALLS = 2
    /**
     * Rows with this source are owner answers, written by said.
     */
    private const val OWNER = "owner"

    /** A pending question about the last call lasts a day. */
    const val SAY_MS = 24L * 3600_000

    /**
     * A failed read counts as not keyed, so older redirect rows keep counting.
     */
    private fun phoneKeysMic(): Boolean = try {
        CallAudio.measuredKeys
    } catch (_: Throwable) {
        false
    }

    /** The call a row belongs to; rows without one count by their own time. */
    private fun callOf(e: MethodEvidence.Evidence): Long = if (e.call > 0) e.call else -e.at

    /**
     * The fact for one route and layer on this device. Owner answers from
     * two calls make it HEARD; a matching silence newer than every heard
     * row makes it SILENT; otherwise any heard or refused row makes it
     * HEARD.
     */
    fun fact(
        route: String,
        layer: String,
        c: MethodEvidence.Context,
        rows: List<MethodEvidence.Evidence>,
        now: Long,
        on: CallSoundRoute = CallSoundRoute.EARPIECE,
        // Whether this phone keys the microphone; read live by default.
        keyed: Boolean = phoneKeysMic(),
    ): MicFact {
        // Layers outside LAYERS never get a fact.
        if (layer !in LAYERS) return MicFact.UNKNOWN
        // On a keyed phone, redirect rows written before KEYED_SINCE are dropped, including owner
        // answers.
        val own = rows.filter {
            it.fingerprint == c.fingerprint && it.layer == layer &&
                (!keyed || layer != REDIRECT || it.app >= KEYED_SINCE)
        }
        val route1 = own.filter { it.route == route }
        val heard = route1.filter {
            // Each heard row expires after its outcome's own ttlMs.
            it.outcome == MIC_HEARD && now - it.at <= it.outcome.ttlMs
        }
        // A silence only counts for the same signal context and on-air
        // route, within its age limits.
        val silent = route1.filter {
            // A slot below zero on either side matches any slot. With `on` unknown, no silence
            // counts.
            it.outcome == MIC_SILENT &&
                it.epoch == c.epoch &&
                it.carrier == c.carrier && it.domain == c.domain &&
                (it.slot == c.slot || it.slot < 0 || c.slot < 0) &&
                on != CallSoundRoute.UNKNOWN && routeOf(it.source) == on &&
                domainSure(it) &&
                it.at - now <= AHEAD_MS && now - it.at <= SILENT_MS
        }
        val owner = heard.filter { it.source == OWNER }
        // With no heard rows, Long.MIN_VALUE lets any counted silence pass the time test.
        val lastHeard = heard.maxOfOrNull { it.at } ?: Long.MIN_VALUE
        val latestCall = owner.maxOfOrNull { it.id } ?: 0L
        // Rows with no call id count by their negated time, so two such owner rows written at
        // different times count as two calls.
        val byCalls = owner.map { callOf(it) }.distinct().size >= OWNER_CALLS
        return when {
            byCalls -> MicFact.HEARD
            // A silence beats heard rows only if it is newer than all of them and, when it has an
            // id, its id is above the newest owner row's. An owner answer given after a check
            // therefore outranks that check.
            silent.any { it.at > lastHeard && (it.id == 0L || it.id > latestCall) } -> MicFact.SILENT
            heard.isNotEmpty() -> MicFact.HEARD
            // Refused rows come from every route on this layer, not only this one, and still mean
            // the mic was heard.
            own.any { it.outcome == MIC_REFUSED } -> MicFact.HEARD
            else -> MicFact.UNKNOWN
        }
    }

    /** Whether a row's domain can be trusted: not an idle LTE/NR line. */
    private fun domainSure(e: MethodEvidence.Evidence): Boolean =
        !e.rat.endsWith("(line, idle)") ||
            (!e.rat.startsWith("LTE") && !e.rat.startsWith("NR"))

    /** The domain of the newest ims/cs row this device measured in the same context. */
    fun expectedDomain(c: MethodEvidence.Context, rows: List<MethodEvidence.Evidence>): String? {
        val seen = rows.filter {
            it.fingerprint == c.fingerprint &&
                it.carrier == c.carrier && (it.slot == c.slot || it.slot < 0 || c.slot < 0) &&
                it.domain.let { d -> d == "ims" || d == "cs" } && domainSure(it)
        }
        // The newest matching row decides; null when there is none.
        return seen.maxByOrNull { it.at }?.domain
    }

    /** Known facts per route and layer; UNKNOWN entries and empty routes are left out. */
    fun facts(
        routes: List<String>, c: MethodEvidence.Context,
        rows: List<MethodEvidence.Evidence>, now: Long,
        on: CallSoundRoute = CallSoundRoute.EARPIECE,
    ): Map<String, Map<String, MicFact>> {
        // Rows are narrowed to this phone's mic outcomes once. With none, no route is scored.
        val scored = rows.filter { it.fingerprint == c.fingerprint && it.outcome in OUTCOMES }
        if (scored.isEmpty()) return emptyMap()
        return routes.associateWith { route ->
            LAYERS.associateWith { fact(route, it, c, scored, now, on) }
                .filterValues { it != MicFact.UNKNOWN }
        }.filterValues { it.isNotEmpty() }
    }

    val OUTCOMES: Set<MethodEvidence.Outcome> = setOf(MIC_SILENT, MIC_HEARD, MIC_REFUSED)

    /**
     * A proven, strong pairing on another route that keeps the mic
     * quieter than [first], or null when there is none.
     */
    fun better(
        first: Pair?, others: List<Pair>,
        not: Set<String> = emptySet(),
    ): Pair? {
        // A missing pairing, or one already silent, needs no alternative.
        if (first == null || first.fact == MicFact.SILENT) return null
        val candidates = others.filter {
            // Only proven pairings with strength 3 or more, on a route not excluded, are
            // considered.
            it.route != first.route && it.route !in not &&
                it.klass == MethodOrder.Klass.PROVEN && it.strength >= 3
        }
        val bySilence = candidates.filter { it.fact == MicFact.SILENT }
        // When the first pairing is heard, any silent candidate is preferred, then an unknown one
        // on a known layer. Otherwise only a silent one at least as strong qualifies, unless the
        // first is not proven.
        return if (first.fact == MicFact.HEARD) {
            (bySilence.ifEmpty {
                candidates.filter { it.fact == MicFact.UNKNOWN && it.layer in LAYERS }
            }).maxByOrNull { it.strength }
        } else {
            bySilence.filter { it.strength >= first.strength || first.klass != MethodOrder.Klass.PROVEN }
                .maxByOrNull { it.strength }
        }
    }

    /** The reason wire for a pairing, if it has one. */
    fun why(p: Pair?): String? =
        if (p == null || p.layer.isEmpty()) null
        else if (p.layer == MicLadder.Rung.OPEN.wire) p.why?.wire
            else if (p.fact == MicFact.HEARD) MicLadder.Why.MIC_HEARD.wire else null

    /** Turns a heard mic into the mute reason the cells support. */
    fun wireWhy(why: String?, cells: List<MicLadder.Cell>): String? =
        if (why != MicLadder.Why.MIC_HEARD.wire) why else {
            // Any cell that kills the mic means muting silences it. Two or more cells with none
            // killing means muting failed.
            val killing = cells.any { it.basis == MicLadder.Basis.KILLS }
            when { killing -> MicLadder.Why.MUTE_SILENCES.wire
                cells.size >= 2 -> MicLadder.Why.MUTE_FAILED.wire
                else -> MicLadder.Why.MUTE_SILENCES.wire }
        }

    /** The mic path to report for a path wire and its fact. */
    fun wirePath(path: String?, fact: MicFact): String? = when (path) {
        "open" -> "open"
        "unknown", "off", "muted" -> when (fact) {
            // "unknown" and "muted" are both reported as "muted" once silence is known.
            MicFact.SILENT -> if (path == "off") "off" else "muted"
            MicFact.HEARD -> "open"
            // An unknown fact reports no path.
            MicFact.UNKNOWN -> null
        }
        else -> null
    }

    /** Rows for the method store — each carries the build that wrote it. */
    fun row(
        at: Long, c: MethodEvidence.Context, rat: String, route: String,
        layer: String, capture: String, outcome: MethodEvidence.Outcome, source: String,
        app: Long, call: Long, listener: String = "",
    ): MethodEvidence.Evidence = MethodEvidence.Evidence(
        at, c.model, c.fingerprint, c.carrier, c.mccmnc, c.slot, rat, c.domain, c.dir,
        route, layer, capture, outcome, outcome.strength, source,
        c.epoch, app, call, listener,
    )

    /**
     * The call worth asking about, captured at its end. The route used
     * longest speaks for the call; when none held three quarters of it,
     * the call is mixed. No known layer means no question.
     */
    fun last(c: CallFeedback.CallContext, used: List<MicPairs.Used> = emptyList()): Last? {
        val total = used.sumOf { it.seconds }
        val best = used.maxByOrNull { it.seconds }
        // Mixed when no route held three quarters of the time. For 60 s and 30 s, 240 < 270 is
        // mixed; for 70 s and 20 s, 280 ≥ 270 is not.
        val mixed = used.size > 1 && best != null && best.seconds * 4 < total * 3
        val route = best?.route ?: c.inject ?: return null
        // Uses the best route's layer, falling back to the context's. For a mixed call whose layer
        // is not a known one, the first used entry with a known layer is taken.
        val layer = (best?.layer ?: c.layer)?.takeIf { it in LAYERS }
            ?: (if (mixed) used.firstOrNull { it.layer in LAYERS }?.layer else null) ?: return null
        // A missing or non-positive start falls back to the end time, so the call still has an id.
        val call = c.callStartedAt?.takeIf { it > 0 } ?: c.endedAt
        return Last(c.endedAt, call, route, layer, c.capture ?: "", c.model, c.fingerprint,
            c.line, c.mccmnc, c.slot, c.rat, c.domain, c.dir, mixed = mixed)
    }

    /** Whether the owner may still be asked about the last call on this phone. */
    fun mayBeSaid(l: Last?, fingerprint: String, now: Long): Boolean =
        l != null && !l.said && l.fingerprint == fingerprint &&
            now - l.endedAt in 0..SAY_MS

    /** What followed the owner's answer about the last call, or null when there was none. */
    fun noted(l: Last?, fingerprint: String, now: Long): After? =
        if (l == null || !l.said || l.fingerprint != fingerprint || now - l.endedAt !in 0..SAY_MS) null
        else l.after ?: After.SAME

    /** The owner says the other side heard this phone during the last call. */
    fun said(l: Last, now: Long, app: Long): MethodEvidence.Evidence =
        row(now, l.context, l.rat, l.route, l.layer, l.capture, MIC_HEARD, OWNER, app, l.call)

    /** What may be told about the microphone on the next call. */
    enum class Say { SILENT, UNKNOWN, HEARD, CANT }

    fun say(fact: MicFact, mutes: List<Mute>): Say = when (fact) {
        MicFact.SILENT -> Say.SILENT
        MicFact.UNKNOWN -> Say.UNKNOWN
        MicFact.HEARD -> when {
            // No mute was tried.
            mutes.isEmpty() -> Say.HEARD
            // A heard fact stays HEARD while some tried mute is neither known heard nor failed
            // before. When every one is, nothing can be promised.
            mutes.any { !it.heard && !it.voiceLost } -> Say.HEARD
            else -> Say.CANT
        }
    }

    /**
     * One entry per ladder cell: whether its layer is known to be heard
     * and whether it failed before.
     */
    fun mutes(
        cells: List<MicLadder.Cell>,
        memory: Map<MicLadder.Rung, MicLadder.State>,
        facts: Map<String, MicFact>,
    ): List<Mute> = cells.map {
        // A layer counts as heard only with a HEARD fact, and as failed only when the ladder
        // memory holds FAILED for its rung.
        Mute(it.rung.wire, facts[it.rung.wire] == MicFact.HEARD,
            memory[it.rung] == MicLadder.State.FAILED)
    }

    data class Last(
        val endedAt: Long,
        /** When the call started, or [endedAt] when that is unknown. */
        val call: Long,
        /** The route used and the mute layer kept. */
        val route: String,
        val layer: String,
        val capture: String,
        val model: String,
        val fingerprint: String,
        val line: String,
        val mccmnc: String,
        val slot: Int,
        val rat: String,
        val domain: String,
        val dir: String,
        val said: Boolean = false,
        /** Set when the call used more than one way. */
        val mixed: Boolean = false,
        /** What follows the owner's answer, once given. */
        val after: After? = null,
    ) {
        fun json(): JSONObject = JSONObject()
            .put("endedAt", endedAt).put("call", call)
            .put("route", route)
            .put("layer", layer).put("capture", capture).put("model", model)
            .put("fingerprint", fingerprint).put("line", line)
            .put("mccmnc", mccmnc).put("slot", slot).put("rat", rat)
            .put("domain", domain).put("dir", dir).put("said", said)
            .put("mixed", mixed)
            .apply { after?.let { put("after", it.wire) } }

        /** The call's context, so a voucher lands where it was measured. */
        val context: MethodEvidence.Context
            get() = MethodEvidence.Context(model, fingerprint, line, mccmnc, slot, domain, dir)

        companion object {
            // Any parse failure gives null. The "{}" written by keep has no endedAt, so it reads
            // back as null.
            fun of(s: String?): Last? = try {
                if (s == null) null else {
                    val o = JSONObject(s)
                    Last(o.getLong("endedAt"), o.optLong("call"), o.getString("route"),
                        o.getString("layer"), o.optString("capture"), o.optString("model"), o.getString("fingerprint"),
                        o.optString("line"), o.optString("mccmnc"), o.optInt("slot", -1),
                        o.optString("rat"), o.optString("domain"), o.optString("dir"),
                        o.optBoolean("said"), o.optBoolean("mixed"),
                        After.of(o.optString("after")))
                }
            } catch (_: Throwable) { null }
        }
    }

    /** What the next call does after the owner's answer. */
    enum class After(val wire: String) {
        OTHER("other"), SAME("same"), MIXED("mixed");
        companion object {
            fun of(wire: String?): After? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** The live side: reads and writes the stores around real calls. */
    object Live {
        private fun now(): Long = System.currentTimeMillis()

        /** The network's context; a domain the network did not report is left empty. */
        private fun strict(net: RelioCallVerdicts.Net): MethodEvidence.Context {
            val context = CallSoundMethods.context(net)
            // An unreported domain only matches silence rows that also have an empty domain.
            if (net.domainKnown) return context
            return context.copy(domain = "")
        }

        /** Like [strict], but an unreported domain is taken from [expectedDomain]. */
        private fun expected(net: RelioCallVerdicts.Net, rows: List<MethodEvidence.Evidence>): MethodEvidence.Context {
            val context = strict(net)
            if (net.domainKnown) return context
            val domain = MicPrivacy.expectedDomain(context, rows)
            return context.copy(domain = domain ?: "")
        }

        fun fact(ctx: Context, net: RelioCallVerdicts.Net, route: String?, layer: String?, on: CallSoundRoute): MicFact {
            if (route == null || layer == null) return MicFact.UNKNOWN
            return runCatching {
                // Uses the strict context, unlike start and of, which fill an unreported domain
                // from earlier rows.
                MicPrivacy.fact(route, layer, strict(net), CallSoundMethods.store(ctx).all(), now(), on)
            }.getOrDefault(MicFact.UNKNOWN)
        }

        fun sure(net: RelioCallVerdicts.Net, on: CallSoundRoute): Boolean =
            net.domainKnown && on != CallSoundRoute.UNKNOWN

        /** The known facts for every route as JSON, or null when there are none. */
        fun start(ctx: Context, net: RelioCallVerdicts.Net, on: CallSoundRoute = CallSoundRoute.EARPIECE): JSONObject? =
            runCatching {
                val rows = CallSoundMethods.store(ctx).all()
                val map = MicPrivacy.facts(InjectMethods.ALL, expected(net, rows), rows, now(),
                    if (on == CallSoundRoute.UNKNOWN) CallSoundRoute.EARPIECE else on)
                map.takeIf { it.isNotEmpty() }?.let { MicFacts.json(it) }
            }.getOrNull()

        fun of(ctx: Context, net: RelioCallVerdicts.Net, route: String): Map<String, MicFact> =
            runCatching {
                val rows = CallSoundMethods.store(ctx).all()
                MicPrivacy.facts(listOf(route), expected(net, rows), rows, now())[route] ?: emptyMap()
            }.getOrDefault(emptyMap())

        /** Records that the vendor mute was refused on this route. */
        fun refused(ctx: Context, net: RelioCallVerdicts.Net, route: String, call: Long): Boolean =
            runCatching {
                // Refused rows carry build 0 and sit on the vendor-mute layer, so the keyed
                // redirect filter never drops them.
                MethodEvidence.record(CallSoundMethods.store(ctx),
                    MicPrivacy.row(now(), CallSoundMethods.context(net), net.rat, route, "vendor-mute", "",
                        MIC_REFUSED, MicPrivacy.KEY, 0L, call))
            }.getOrDefault(false)

        /** Stores the call to ask about, or "{}" when there is none. */
        fun keep(ctx: Context, c: CallFeedback.CallContext, used: List<MicPairs.Used> = emptyList()) {
            runCatching {
                val store = RelioCallFeedback.store(ctx)
                val last = MicPrivacy.last(c, used)
                // With nothing to ask about, "{}" overwrites the previous call, so it can no
                // longer be answered.
                store.put(MicPrivacy.LAST, last?.json()?.toString() ?: "{}")
            }
        }

        fun lastCall(ctx: Context): Last? =
            runCatching { Last.of(RelioCallFeedback.store(ctx).get(MicPrivacy.LAST)) }.getOrNull()

        /** Takes the owner's answer for the last call when it may still be given. */
        fun say(app: TetherApp): Boolean = runCatching {
            val last = lastCall(app)
            // A missing build fingerprint becomes "", so no stored call matches it.
            if (MicPrivacy.mayBeSaid(last, Build.FINGERPRINT ?: "", now())) {
                // mayBeSaid has already checked that last is non-null.
                take(app, last!!, MicPrivacy.VERSION)
                true
            } else {
                false
            }
        }.getOrDefault(false)

        /**
         * Writes the owner's answer: a heard row unless the call was
         * mixed, then marks the stored call as said and logs what follows.
         */
        fun take(app: TetherApp, l: Last, version: Long): Boolean {
            // A mixed call records nothing and returns false.
            val recorded = !l.mixed &&
                MethodEvidence.record(CallSoundMethods.store(app), MicPrivacy.said(l, now(), version))
            // The next pairing is read after the new row is stored, so it already reflects this
            // answer.
            val pair = if (l.mixed) null else next(app, app.hub.audio.verdictNet())
            val after = when {
                l.mixed -> After.MIXED
                // OTHER only when the next call would use a pairing not known to be heard, on a
                // different route or layer.
                pair != null && pair.fact != MicFact.HEARD &&
                    (pair.route != l.route || pair.layer != l.layer) -> After.OTHER
                else -> After.SAME
            }
            // said = true makes mayBeSaid false, so the same call cannot be answered twice.
            RelioCallFeedback.store(app).put(MicPrivacy.LAST, l.copy(said = true, after = after).json().toString())
            val outcome = when (after) {
                // pair is non-null here, because OTHER requires it.
                After.OTHER -> "the next call uses ${pair!!.route}, ${pair.layer}"
                After.SAME -> "this phone has no other way known yet; a Call Sound test looks for one"
                After.MIXED -> "the call used more than one way: nothing is stored, a Call Sound test can tell"
            }
            LinkLog.add("call audio: the owner says the other side heard this phone too (${l.route}, ${l.layer}): $outcome")
            // Any failure while notifying is ignored; the answer is already stored.
            runCatching { app.hub.audio.micLearned() }
            return recorded
        }

        /** The pairing the next real call would use. */
        fun next(app: TetherApp, net: RelioCallVerdicts.Net): Pair? = runCatching {
            val caps = app.hub.helper.hello?.optJSONObject("caps")
            val route = CallSoundMethods.firstInRealCalls(app, net, app.prefs.getString("inject", "auto") ?: "auto",
                caps, app.hub.audio.mic)
            route?.let { pair(app, net, it) }
        }.getOrNull()

        /** The layer the automatic pick keeps on [route], with its fact and proof. */
        fun pair(ctx: Context, net: RelioCallVerdicts.Net, route: String, plan: AppMethodOrder.Plan? = null): Pair? =
            runCatching {
                val pick = CallSoundMethods.autoPick(ctx, net, route) ?: return@runCatching null
                // The layer of the newest non-mic row measured on this route.
                val layer = CallSoundMethods.store(ctx).all().filter {
                    // Only rows from other measurements supply the layer; mic and unclear rows are
                    // skipped.
                    it.route == route && it.fingerprint == net.key.fingerprint &&
                        it.layer.isNotEmpty() && it.outcome !in MicPrivacy.OUTCOMES &&
                        it.outcome != MIC_UNCLEAR
                }.maxByOrNull { it.at }?.layer
                val redirectCapable = InjectMethods.redirectCapable(route)
                val facts = of(ctx, net, route)
                // A route that can redirect but has no measured layer keeps no layer. A measured
                // redirect is kept unless the facts say the pick should leave it.
                val chosen = if (redirectCapable && layer == null) ""
                else if (redirectCapable && layer == MicPrivacy.REDIRECT && !MicFacts.leavesRedirect(facts, pick))
                    MicPrivacy.REDIRECT
                else pick.rung.wire
                val fact = when {
                    // The open rung does not mute, so the mic counts as heard.
                    chosen == MicLadder.Rung.OPEN.wire -> MicFact.HEARD
                    chosen != "" -> facts[chosen] ?: MicFact.UNKNOWN
                    else -> MicFact.UNKNOWN
                }
                val klass = plan?.classes?.get(route)
                // Without a plan, klass is null and strength 0, so better() never offers such a
                // pairing as a candidate.
                val strength = plan?.proofByLayer?.get(route)?.get(chosen) ?: 0
                Pair(route, chosen, fact, klass, strength, pick.why)
            }.getOrNull()

        /** The pairing a manual mute would use on [route]. */
        fun muted(app: TetherApp, net: RelioCallVerdicts.Net, route: String): Pair {
            val plan = LocalMutes.manualPlan(CallAudio.silence, app.hub.audio.memory(), route)
            val layer = when {
                plan.vendorMic -> "vendor-mute"
                plan.telecomMic -> "telecom-mute"
                else -> MicLadder.Rung.OPEN.wire
            }
            // A layer outside LAYERS is the open rung, so the mic is heard.
            val fact = if (layer in MicPrivacy.LAYERS) of(app, net, route)[layer] ?: MicFact.UNKNOWN
            else MicFact.HEARD
            return Pair(route, layer, fact, null, 0)
        }

        /** What may be told about the microphone on the next call, or null without one. */
        fun say(app: TetherApp, net: RelioCallVerdicts.Net, mic: MicPath.Setting = MicPath.Setting.AUTO): Say? {
            var pair = next(app, net) ?: return null
            // A manual mute swaps the layer but keeps the route of the automatic pick.
            if (mic == MicPath.Setting.MUTE) pair = muted(app, net, pair.route)
            val fact = pair.fact
            val mutes = runCatching {
                MicPrivacy.mutes(MicLadder.cells(CallAudio.silence, CallSoundMethods.mediatek(), pair.route),
                    CallSoundMethods.rungStates(app, net, pair.route),
                    of(app, net, pair.route))
            }.getOrDefault(emptyList())
            return MicPrivacy.say(fact, mutes)
        }
    }

    /** A tried mute layer: whether the mic is known to be heard through it and whether it failed before. */
    data class Mute(val layer: String, val heard: Boolean, val voiceLost: Boolean)

    /**
     * A (route, layer) pairing with its fact, proof class and strength,
     * and the ladder's reason when it has one.
     */
    data class Pair(
        val route: String, val layer: String, val fact: MicFact,
        val klass: MethodOrder.Klass?, val strength: Int,
        val why: MicLadder.Why? = null,
    )
}
