/*
 * Keeps an append-only log of per-call evidence rows about call-sound routes and mute layers, and
 * derives verdicts from those rows on demand; the object holds no mutable state, so every verdict
 * is recomputed from the rows passed in. Rows enter through record, which drops same-call
 * duplicates and then prunes the Store by age and count. classify filters rows by route, counting
 * rules, freshness and context level, then settles on PROVEN, UNTRIED, FAILED, PLAYED or LIKELY in
 * a fixed order of checks. MUTE_NO rows are judged by resolution, which drives both their rewrite
 * to OWNER_NO in effective and each mute layer's rung in rungState and micLayers.
 */
package com.ralvotec.relio.callsound

import app.tether.helper.InjectMethods
import app.tether.helper.MethodOrder
import app.tether.helper.OpenGate
import org.json.JSONObject

/** Append-only evidence about call-sound routes, and the verdicts derived from it.
 *  [MethodOrder] verdicts are derived here from the stored rows. */
object MethodEvidence {

    /**
     * One day in milliseconds; the outcome TTLs below are multiples of it, so 30L * DAY_MS is
     * 2,592,000,000 ms.
     */
    const val DAY_MS = 86_400_000L
    const val LOGIC_EPOCH = 1
    /** Rows older than a year are pruned. */
    const val MAX_AGE_MS = 31_536_000_000L
    const val MAX_ROWS = 2000
    /** How long a MUTE_NO keeps its rung failed or suspect. */
    const val MUTE_NO_HOLD_MS = 259_200_000L
    /** How long a test's refutation marks a route as shown wrong. */
    const val SHOWN_WRONG_MS = 7_776_000_000L

    /**
     * Each wire string equals its enum name and is what of() matches when a stored row is read
     * back. sign decides which side of classify a row falls on, and ttlMs is read by current() for
     * negatives and by rungState's age filter for every row.
     */
    enum class Outcome(
        val wire: String,
        val sign: Sign,
        val strength: Int,
        /** Reported from the far end of the call. */
        val farEnd: Boolean = false,
        /** A local, mechanical proof (for example a refused open). */
        val mechanical: Boolean = false,
        /** How long a negative stays current; 0 = no expiry. */
        val ttlMs: Long = 0L
    ) {
        LINE_HEARD("LINE_HEARD", Sign.POSITIVE, 2, false, ttlMs = 0),
        LINE_NOT_HEARD("LINE_NOT_HEARD", Sign.NEGATIVE, 2, false, ttlMs = 30L * DAY_MS),
        LINE_UNSURE("LINE_UNSURE", Sign.NEUTRAL, 0, false, ttlMs = 0),
        OWNER_YES("OWNER_YES", Sign.POSITIVE, 3, false, ttlMs = 0),
        /**
         * farEnd makes this outcome qualify toward FAILED, and a far-end negative after the last
         * positive also rules out PLAYED in classify.
         */
        OWNER_NO("OWNER_NO", Sign.NEGATIVE, 3, true, ttlMs = 90L * DAY_MS),
        OWNER_CHOPPY("OWNER_CHOPPY", Sign.NEGATIVE, 1, false, ttlMs = 30L * DAY_MS),
        CHECK_OK("CHECK_OK", Sign.POSITIVE, 2, false, ttlMs = 0),
        CHECK_SILENT("CHECK_SILENT", Sign.NEGATIVE, 2, false, ttlMs = 30L * DAY_MS),
        PLAYED_CALL("PLAYED_CALL", Sign.POSITIVE, 1, false, ttlMs = 0),
        /**
         * Mechanical and never expiring, but counts() drops it for test sources and for the
         * intercept route.
         */
        NEVER_PLAYED("NEVER_PLAYED", Sign.NEGATIVE, 1, false, mechanical = true, ttlMs = 0),
        OPEN_REFUSED("OPEN_REFUSED", Sign.NEGATIVE, 1, false, mechanical = true, ttlMs = 0),
        MISROUTED("MISROUTED", Sign.NEGATIVE, 1, false, mechanical = true, ttlMs = 0),
        BUSY_AFTER("BUSY_AFTER", Sign.NEGATIVE, 1, false, mechanical = true, ttlMs = 0),
        CAPTURE_CARRIED("CAPTURE_CARRIED", Sign.POSITIVE, 1, false, ttlMs = 0),
        CAPTURE_STALLED("CAPTURE_STALLED", Sign.NEGATIVE, 1, false, mechanical = true, ttlMs = 0),
        HOLD_HEARD("HOLD_HEARD", Sign.POSITIVE, 3, false, ttlMs = 0),
        HOLD_NONE("HOLD_NONE", Sign.NEGATIVE, 3, true, ttlMs = 90L * DAY_MS),
        HOLD_UNCLEAR("HOLD_UNCLEAR", Sign.NEUTRAL, 0, false, ttlMs = 0),
        DIGITS_HEARD("DIGITS_HEARD", Sign.POSITIVE, 3, false, ttlMs = 0),
        DIGITS_PARTIAL("DIGITS_PARTIAL", Sign.POSITIVE, 1, false, ttlMs = 0),
        DIGITS_NONE("DIGITS_NONE", Sign.NEGATIVE, 3, true, ttlMs = 90L * DAY_MS),
        CAPTURE_HEARD("CAPTURE_HEARD", Sign.POSITIVE, 2, false, ttlMs = 0),
        CAPTURE_NONE("CAPTURE_NONE", Sign.NEGATIVE, 1, false, ttlMs = 30L * DAY_MS),
        ECHO_YES("ECHO_YES", Sign.NEGATIVE, 1, false, ttlMs = 30L * DAY_MS),
        ECHO_NO("ECHO_NO", Sign.NEUTRAL, 0, false, ttlMs = 0),
        /**
         * counts() rejects MUTE_NO, so it reaches classify only after effective() rewrites a
         * route-blaming one as OWNER_NO.
         */
        MUTE_NO("MUTE_NO", Sign.NEGATIVE, 3, true, ttlMs = 90L * DAY_MS),
        MUTE_BREAKS("MUTE_BREAKS", Sign.NEGATIVE, 2, false, ttlMs = 90L * DAY_MS),
        MUTE_FAILED("MUTE_FAILED", Sign.NEGATIVE, 3, false, ttlMs = 90L * DAY_MS),
        AIR_HEARD("AIR_HEARD", Sign.POSITIVE, 2, false, ttlMs = 0),
        AIR_NONE("AIR_NONE", Sign.NEGATIVE, 2, false, ttlMs = 30L * DAY_MS),
        AIR_UNCLEAR("AIR_UNCLEAR", Sign.NEUTRAL, 0, false, ttlMs = 0),
        AIR_LOCAL("AIR_LOCAL", Sign.NEGATIVE, 1, false, ttlMs = 30L * DAY_MS),
        TWIN_HEARD("TWIN_HEARD", Sign.POSITIVE, 3, false, ttlMs = 0),
        TWIN_NONE("TWIN_NONE", Sign.NEGATIVE, 2, false, ttlMs = 30L * DAY_MS),
        TWIN_UNCLEAR("TWIN_UNCLEAR", Sign.NEUTRAL, 0, false, ttlMs = 0),
        TWIN_REPLY_HEARD("TWIN_REPLY_HEARD", Sign.POSITIVE, 2, false, ttlMs = 0),
        /**
         * MIC_* rows are NEUTRAL, so current() rejects them; MIC_HEARD's TTL matters only to
         * rungState's age filter.
         */
        MIC_SILENT("MIC_SILENT", Sign.NEUTRAL, 3, false, ttlMs = 0),
        MIC_HEARD("MIC_HEARD", Sign.NEUTRAL, 3, false, ttlMs = 90L * DAY_MS),
        MIC_REFUSED("MIC_REFUSED", Sign.NEUTRAL, 1, false, ttlMs = 0),
        MIC_UNCLEAR("MIC_UNCLEAR", Sign.NEUTRAL, 0, false, ttlMs = 0);

        companion object {
            /**
             * Returns null for a null or unknown wire string.
             */
            fun of(wire: String?): Outcome? = entries.firstOrNull { it.wire == wire }
        }

        /** Qualifies for removal: far-end, or locally beyond doubt. */
        val qualifies: Boolean get() = farEnd || mechanical
    }

    enum class Sign { POSITIVE, NEGATIVE, NEUTRAL }

    data class Context(
        val model: String,
        val fingerprint: String,
        val carrier: String,
        val mccmnc: String,
        val slot: Int,
        val domain: String,
        val dir: String,
        /** The route epoch positives are bound to. */
        val epoch: Int = 1
    )

    /** Appends one row unless the same call already recorded the same fact. */
    fun record(store: Store, e: Evidence, now: Long = e.at): Boolean {
        /**
         * A row counts as a duplicate only when it has a positive call id and an existing row from
         * that call has the same route, outcome and fingerprint, plus the same layer unless the
         * new row's source is "call"; rows with call <= 0 are always appended.
         */
        if (e.call > 0 && store.all().any {
                it.call == e.call && it.route == e.route && it.outcome == e.outcome &&
                    it.fingerprint == e.fingerprint &&
                    (it.layer == e.layer || e.source == "call")
            }) return false
        store.add(e)
        /**
         * Pruning runs after every successful add, with its cutoff taken from now, and MAX_ROWS
         * caps the count whatever now is.
         */
        store.prune(now - MAX_AGE_MS, MAX_ROWS)
        return true
    }

    /**
     * strength is stored on the row, apart from outcome.strength, and classify, shownWrong,
     * rungState and priorOf rank by this row field. A call of 0 or less is treated by callOf as a
     * call of its own.
     */
    data class Evidence(
        val at: Long,
        val model: String,
        /** The firmware build, not the model. */
        val fingerprint: String,
        val carrier: String,
        val mccmnc: String,
        val slot: Int,
        val rat: String,
        val domain: String,
        val dir: String,
        val route: String,
        /** The mute layer the outcome is about; empty for route facts. */
        val layer: String,
        val capture: String,
        val outcome: Outcome,
        val strength: Int,
        val source: String,
        /** The [Context] epoch this row was recorded under. */
        val epoch: Int,
        val app: Long,
        val call: Long,
        /** Which other listener heard us, if any. */
        val listener: String = "",
        val id: Long = 0
    )

    /**
     * record uses this contract: prune drops rows older than before and then keeps at most keep
     * rows.
     */
    interface Store {
        fun add(e: Evidence)

        fun all(): List<Evidence>

        fun prune(before: Long, keep: Int)
    }

    class MemoryStore : Store {
        private val rows = ArrayList<Evidence>()

        @Synchronized
        override fun add(e: Evidence) {
            rows.add(e)
        }

        @Synchronized
        override fun all(): List<Evidence> = rows.sortedByDescending { it.at }

        @Synchronized
        override fun prune(before: Long, keep: Int) {
            // Rows exactly at the cutoff survive (>=); then the newest keep rows remain, so keep =
            // 2000 with 2,500 fresh rows drops the 500 oldest.
            val kept = rows.filter { it.at >= before }.sortedByDescending { it.at }.take(keep)
            // The list is rebuilt under the same lock, so all() never sees a half-pruned list.
            rows.clear()
            rows += kept
        }
    }

    /** How closely the evidence's context matches this one. */
    enum class Level { SAME, NEAR, FIRMWARE, MODEL, NONE }

    /**
     * score orders verdicts within one klass: PROVEN packs strength and time, FAILED holds the
     * negated newest failure time, PLAYED the last positive time, LIKELY yes minus no, UNTRIED 0.
     * farEndFailed can be true only for FAILED.
     */
    data class Verdict(
        val klass: MethodOrder.Klass,
        val score: Long,
        val farEndFailed: Boolean,
        val why: String
    ) {
        /** The strength that proved [klass]; 0 unless it is PROVEN. */
        val proofStrength: Int get() = if (klass == MethodOrder.Klass.PROVEN)
            (score / STRENGTH_SCALE).toInt() else 0
    }

    /** PROVEN's score packs strength above the time: epoch millis stay below this
     *  radix, so the unpack is an exact integer divide. */
    const val STRENGTH_SCALE = 10_000_000_000_000L

    /** Which listener heard the row; older test rows imply it from their source. */
    fun listenerOf(e: Evidence): Listener? =
        Listener.of(e.listener) ?: when (e.source) {
            "air-test" -> Listener.ANDROID_MIC
            "hold-test" -> Listener.HOLD
            else -> null
        }

    /**
     * Branches are tried top to bottom and the first match wins, so a row from the same firmware
     * and domain but another carrier or slot lands on NEAR.
     */
    fun level(e: Evidence, c: Context): Level = when {
        e.fingerprint == c.fingerprint && e.domain == c.domain && e.carrier == c.carrier &&
            e.slot == c.slot && e.dir == c.dir -> Level.SAME
        e.fingerprint == c.fingerprint && e.domain == c.domain -> Level.NEAR
        e.fingerprint == c.fingerprint -> Level.FIRMWARE
        // MODEL needs only the model string; classify discards it, while priorOf matches on the
        // model directly.
        e.model == c.model -> Level.MODEL
        else -> Level.NONE
    }

    /** Positives bind to the firmware and epoch; negatives bind to the firmware
     *  and age by their TTL (0 = no expiry). */
    fun current(e: Evidence, c: Context, now: Long): Boolean = when (e.outcome.sign) {
        // Neutral rows are never current, so outcomes such as LINE_UNSURE never reach a verdict in
        // classify.
        Sign.NEUTRAL -> false
        // A positive recorded under an older epoch stops counting once Context.epoch changes, even
        // on the same firmware; priorOf still reads such rows.
        Sign.POSITIVE -> e.fingerprint == c.fingerprint && e.epoch == c.epoch
        // Example: CHECK_SILENT at at = 0 with its 30-day TTL is current through now =
        // 2,592,000,000 and stale one millisecond later; a TTL of 0 never expires.
        Sign.NEGATIVE -> e.fingerprint == c.fingerprint &&
            (e.outcome.ttlMs == 0L || now - e.at <= e.outcome.ttlMs)
    }

    val MUTE_OUTCOMES = setOf(Outcome.MUTE_NO, Outcome.MUTE_BREAKS, Outcome.MUTE_FAILED)

    /**
     * Decides whether a row may rank its route; branches are tried in order, so the MUTE and
     * NEVER_PLAYED rules beat any source rule, and rows from other sources count unless they are
     * NEVER_PLAYED on the intercept route.
     */
    fun counts(e: Evidence): Boolean = when {
        // Mute outcomes are mic evidence only; they never rank routes.
        e.outcome in MUTE_OUTCOMES -> false
        // A test that never played says nothing about the route.
        e.outcome == Outcome.NEVER_PLAYED && e.source in TESTS -> false
        // Line tests never rank routes, whatever their outcome.
        e.source == "line-test" -> false
        // A field test counts only when the line was heard; its negatives are ignored.
        e.source == "field-test" -> e.outcome == Outcome.LINE_HEARD
        e.source == "hold-test" -> true
        // Rows that AirFwd.waits accepts are held out first; then positives count, and negatives
        // count only when AirProbe.noneCounts accepts them.
        e.source == "air-test" -> when {
            AirFwd.waits(e) -> false
            e.outcome.sign == Sign.POSITIVE -> true
            AirProbe.noneCounts(e) -> true
            else -> false
        }
        // Twin rows count only as positives, so a twin miss never pulls a route down.
        e.source == "twin-test" || e.source == "twin-listen" -> e.outcome.sign == Sign.POSITIVE
        else -> e.route != "intercept" || e.outcome != Outcome.NEVER_PLAYED
    }

    /**
     * Rows without a call id get a key from their negated time, so each counts as a distinct call
     * in the two-call rules; at = 5000 gives -5000, which no positive call id can equal.
     */
    private fun callOf(e: Evidence): Long = if (e.call > 0) e.call else -e.at

    /** Routes whose latest recent test refutation has not been overturned by a
     *  later, strong enough positive. */
    fun shownWrong(rows: List<Evidence>, fingerprint: String, now: Long): Set<String> {
        // Only rows from the given firmware are examined, so other builds can neither refute nor
        // rescue a route.
        val onBuild = rows.filter { it.fingerprint == fingerprint }
        return onBuild.groupBy { it.route }.filterValues { routeRows ->
            val refutation = routeRows
                .filter {
                    // A refutation is a counting HOLD_NONE or MISROUTED from a hold, air or twin
                    // test within SHOWN_WRONG_MS; the newest one is what must be overturned.
                    it.source in TESTS && it.outcome in SHOWN_WRONG && counts(it) &&
                        now - it.at <= SHOWN_WRONG_MS
                }
                .maxByOrNull { it.at }
                ?: return@filterValues false
            // Overturned by any later positive of row strength 2 or more, or, for MISROUTED only,
            // by a later positive from outside the tests at any strength. Example: MISROUTED at
            // t=10 then a non-test PLAYED_CALL of strength 1 at t=20 clears the route; the same
            // row after HOLD_NONE does not.
            routeRows.none { later ->
                later.at > refutation.at && later.outcome.sign == Sign.POSITIVE &&
                    (later.strength >= 2 ||
                        refutation.outcome == Outcome.MISROUTED && later.source !in TESTS)
            }
        }.keys
    }

    /** Routes whose newest person answer is a "no". */
    fun personNo(rows: List<Evidence>, fingerprint: String): Set<String> =
        effective(rows).filter {
            // Reads effective rows, so a MUTE_NO that blames the route takes part here as an
            // OWNER_NO.
            it.fingerprint == fingerprint && (it.outcome in PERSON_YES || it.outcome in PERSON_NO)
        }.groupBy { it.route }.filterValues { routeRows ->
            val latest = routeRows.maxOf { it.at }
            // When a yes and a no share the newest time, the no wins.
            routeRows.any { it.at == latest && it.outcome in PERSON_NO }
        }.keys

    /**
     * Sources that counts and shownWrong treat as tests; line-test and field-test are not among
     * them.
     */
    private val TESTS = setOf("hold-test", "air-test", "twin-test")

    private val SHOWN_WRONG = setOf(Outcome.HOLD_NONE, Outcome.MISROUTED)

    private val PERSON_YES = setOf(
        Outcome.HOLD_HEARD, Outcome.DIGITS_HEARD, Outcome.OWNER_YES
    )
    private val PERSON_NO = setOf(
        Outcome.HOLD_NONE, Outcome.DIGITS_NONE, Outcome.OWNER_NO
    )

    /** MUTE_NO rows whose resolution blames the route read as OWNER_NO. */
    fun effective(rows: List<Evidence>): List<Evidence> =
        if (rows.none { it.outcome == Outcome.MUTE_NO }) {
            // With no MUTE_NO present the input list is returned as is, skipping resolution, which
            // scans the rows again for each row it checks.
            rows
        } else {
            rows.map {
                // resolution runs with its default mutedIs, so legacy `muted` rows are read as
                // VENDOR_MUTE here; the copy keeps every other field, including the row's
                // strength.
                if (it.outcome == Outcome.MUTE_NO && resolution(it, rows) == MuteNo.ROUTE_AT_FAULT)
                    it.copy(outcome = Outcome.OWNER_NO) else it
            }
        }

    const val TELECOM_MUTE = "telecom-mute"
    const val VENDOR_MUTE = "vendor-mute"
    /** Older mic rows name no layer, only `muted`. */
    const val LEGACY_MUTED = "muted"

    /**
     * Reported by micLayers in this order, since setOf keeps insertion order.
     */
    val MUTED_LAYERS = setOf(VENDOR_MUTE, TELECOM_MUTE)

    /**
     * Rows pass through effective, then must match the route, pass counts and current, and come
     * from SAME or NEAR level. The checks then run in a fixed order: PROVEN, UNTRIED when nothing
     * applies, FAILED, PLAYED, a one-strike UNTRIED, and finally LIKELY.
     */
    fun classify(route: String, c: Context, rows: List<Evidence>, now: Long): Verdict {
        val eff = effective(rows)
        val applicable = eff.filter { it.route == route && counts(it) && current(it, c, now) }
            .map { it to level(it, c) }
            .filter { (_, lv) -> lv != Level.MODEL && lv != Level.NONE }
            // Only evidence from this software and network decides.
            .filter { (_, lv) -> lv == Level.SAME || lv == Level.NEAR }
        // A positive proves only with row strength 2 or more and only if no later SAME-level
        // negative of at least equal strength follows it; a NEAR negative never cancels a proof.
        val connected = applicable.filter { (e, _) -> e.outcome.sign == Sign.POSITIVE }
            .filter { (e, lv) ->
                !((lv == Level.SAME || lv == Level.NEAR) && e.strength < 2) &&
                    !(lv == Level.FIRMWARE && e.strength < 3)
            }.map { it.first }.filter { e ->
                applicable.none { (n, lv) ->
                    lv == Level.SAME && n.outcome.sign == Sign.NEGATIVE &&
                        n.at > e.at && n.strength >= e.strength
                }
            }
        if (connected.isNotEmpty()) {
            // The strongest surviving positive wins, and the newest breaks ties.
            val e = connected.maxWith(compareBy({ it.strength }, { it.at }))
            // Example: strength 2 at at = 1,700,000,000,000 packs to 21,700,000,000,000, which
            // proofStrength divides back to 2.
            return Verdict(
                MethodOrder.Klass.PROVEN,
                e.strength * STRENGTH_SCALE + e.at, false, "${e.outcome.wire} (strength ${e.strength})"
            )
        }
        if (applicable.isEmpty()) {
            return Verdict(MethodOrder.Klass.UNTRIED, 0L, false, "nothing on this software and network")
        }
        val yes = applicable.filter { it.first.outcome.sign == Sign.POSITIVE }
        // With no positive, lastYes is Long.MIN_VALUE, so every applicable negative counts as
        // after it.
        val lastYes = yes.maxOfOrNull { it.first.at } ?: Long.MIN_VALUE
        // Qualifying failures after the last positive, from at least two distinct calls.
        val strictFailures = applicable.filter {
            // qualifies admits only far-end or mechanical outcomes, so LINE_NOT_HEARD or
            // CHECK_SILENT alone never reach FAILED.
            it.first.outcome.sign == Sign.NEGATIVE &&
                it.first.outcome.qualifies && it.first.at > lastYes
        }
        val calls = strictFailures.map { callOf(it.first) }.distinct()
        // Example: OWNER_NO in call 7 and OPEN_REFUSED in call 9, both after the last positive,
        // give FAILED; two such rows from call 7 alone do not.
        if (calls.size >= 2) {
            // The score is the negated newest failure time, so a more recent failure yields a
            // lower score.
            return Verdict(
                MethodOrder.Klass.FAILED,
                -strictFailures.maxOf { it.first.at },
                strictFailures.any { it.first.outcome.farEnd },
                strictFailures.map { it.first.outcome.wire }.distinct().joinToString("+") +
                    " in ${calls.size} calls"
            )
        }
        val yesCount = applicable.count { it.first.outcome.sign == Sign.POSITIVE }
        val negCount = applicable.count { it.first.outcome.sign == Sign.NEGATIVE }
        // Unlike strictFailures, this takes every negative after the last positive, qualifying or
        // not.
        val against = applicable.filter {
            it.first.outcome.sign == Sign.NEGATIVE && it.first.at > lastYes
        }
        val againstCalls = against.map { callOf(it.first) }.distinct().size
        // PLAYED needs at least one positive, no far-end negative after the last one, and
        // negatives from at most one call since.
        if (yesCount > 0 && against.none { it.first.outcome.farEnd } && againstCalls <= 1) {
            return Verdict(MethodOrder.Klass.PLAYED, lastYes, false,
                "played in a call ($yesCount positive" +
                    (if (againstCalls > 0) ", then one call against it" else "") + ")")
        }
        // One strike is a suspicion, not a verdict.
        if (yesCount == 0 && againstCalls <= 1) {
            // With no positive and negatives from at most one call, the route keeps an untried
            // standing with score 0.
            return Verdict(
                MethodOrder.Klass.UNTRIED, 0, false,
                "one call against it only (G4): kept in its place"
            )
        }
        // Reached with positives plus a far-end negative or negatives from two or more calls, or
        // with no positives and negatives from two or more calls that did not already make it
        // FAILED; 1 yes and 3 no give a score of -2.
        return Verdict(MethodOrder.Klass.LIKELY, (yesCount - negCount).toLong(), false,
            "$yesCount positive, $negCount negative")
    }

    /** Strength of one layer's standing proof: only positives recorded for that
     *  layer count. */
    fun proofStrength(route: String, layer: String, c: Context, rows: List<Evidence>, now: Long): Int {
        // An empty layer marks a route fact, which has no layer proof, so 0 is returned without
        // classifying.
        if (layer.isEmpty()) return 0
        val scoped = rows.filter {
            // Negatives of every layer stay in so they can still cancel a proof or fail the route,
            // but only positives tagged with this layer can prove it.
            it.route == route && (it.outcome.sign != Sign.POSITIVE || it.layer == layer)
        }
        return classify(route, c, scoped, now).proofStrength
    }

    /**
     * SUSPECT when no other layer has answered yet, CLEARED when this layer was heard first,
     * RUNG_FAILED when another layer answered yes, ROUTE_AT_FAULT when it answered no or when this
     * row is itself the other-layer answer to an earlier MUTE_NO.
     */
    enum class MuteNo { SUSPECT, RUNG_FAILED, ROUTE_AT_FAULT, CLEARED }

    /** The row's layer, reading a legacy `muted` row as [mutedIs]. */
    fun layerOf(e: Evidence, mutedIs: String): String =
        if (e.layer == LEGACY_MUTED) mutedIs else e.layer

    /**
     * Answers must be on the same route and firmware, strictly later, and from a different call,
     * so answers within the same call never settle a MUTE_NO.
     */
    private fun answersAfter(n: Evidence, rows: List<Evidence>): List<Evidence> = rows.filter {
        it.route == n.route && it.fingerprint == n.fingerprint && it.at > n.at &&
            callOf(it) != callOf(n) &&
            (it.outcome == Outcome.OWNER_YES || it.outcome == Outcome.OWNER_NO ||
                it.outcome == Outcome.MUTE_NO)
    }

    /** The first later answer from a different mute layer than this one. */
    private fun firstOther(n: Evidence, rows: List<Evidence>, mutedIs: String): Evidence? = answersAfter(n, rows)
        .filter { layerOf(it, mutedIs) != layerOf(n, mutedIs) }.minByOrNull { it.at }

    /** What a MUTE_NO concluded, judged by the answers that followed it. */
    fun resolution(n: Evidence, rows: List<Evidence>, mutedIs: String = VENDOR_MUTE): MuteNo {
        val own = layerOf(n, mutedIs)
        // Checked first: if this row is the first other-layer answer to an earlier MUTE_NO, both
        // layers went silent and the route is blamed. Example: vendor-mute MUTE_NO in call 1, then
        // telecom-mute MUTE_NO in call 2 makes the call-2 row ROUTE_AT_FAULT, and the call-1 row
        // resolves the same way through the else branch.
        rows.firstOrNull {
            it.outcome == Outcome.MUTE_NO && it.route == n.route &&
                it.fingerprint == n.fingerprint && it.at < n.at &&
                layerOf(it, mutedIs) != own && firstOther(it, rows, mutedIs) == n
        }?.let { return MuteNo.ROUTE_AT_FAULT }
        val first = firstOther(n, rows, mutedIs)
        // The first later OWNER_YES on this row's own layer.
        val audible = answersAfter(n, rows).filter {
            layerOf(it, mutedIs) == own && it.outcome == Outcome.OWNER_YES
        }.minByOrNull { it.at }
        return when {
            // A same-layer yes before any other-layer answer clears it; at equal times the other
            // layer's answer takes precedence.
            audible != null && (first == null || audible.at < first.at) -> MuteNo.CLEARED
            first == null -> MuteNo.SUSPECT
            // Another layer heard while this one was muted means this layer's rung failed; an
            // other-layer OWNER_NO or MUTE_NO falls through and blames the route.
            first.outcome == Outcome.OWNER_YES -> MuteNo.RUNG_FAILED
            else -> MuteNo.ROUTE_AT_FAULT
        }
    }

    /**
     * The wire strings are what micLayers reports and what awaitsMuteNo compares against.
     */
    enum class Rung(val wire: String) { PROVEN("proven"), FAILED("failed"), SUSPECT("suspect") }

    /** A mute layer's standing on a route, or null when nothing speaks for it. */
    fun rungState(
        route: String,
        layer: String,
        c: Context,
        rows: List<Evidence>,
        now: Long,
        mutedIs: String = VENDOR_MUTE,
        checkProves: Boolean = true
    ): Rung? {
        // Limited to this route, firmware and layer, with legacy `muted` rows read as mutedIs, and
        // with every row aged by its outcome's TTL.
        val scoped = rows.filter {
            it.route == route && it.fingerprint == c.fingerprint && layerOf(it, mutedIs) == layer &&
                (it.outcome.ttlMs == 0L || now - it.at <= it.outcome.ttlMs)
        }
        // The newest counting positive of row strength 2 or more under the current epoch; with
        // checkProves false, CHECK_OK cannot prove.
        val lastProof = scoped.filter {
            it.outcome.sign == Sign.POSITIVE && it.strength >= 2 && counts(it) && it.epoch == c.epoch &&
                (checkProves || it.outcome != Outcome.CHECK_OK)
        }.maxOfOrNull { it.at } ?: Long.MIN_VALUE
        // Only evidence after the last proof can fail or suspect the rung, so a fresh proof resets
        // it.
        val since = scoped.filter { it.at > lastProof }
        // One MUTE_BREAKS or MUTE_FAILED since the proof fails the rung at once, for as long as
        // its TTL keeps it in scope.
        if (since.any { it.outcome == Outcome.MUTE_BREAKS || it.outcome == Outcome.MUTE_FAILED }) {
            return Rung.FAILED
        }
        // resolution gets the full rows list, not just scoped, so answers on other layers can
        // settle each MUTE_NO.
        val muteNos = since.filter { it.outcome == Outcome.MUTE_NO }
            .map { it to resolution(it, rows, mutedIs) }
        val rungFailed = muteNos.filter { it.second == MuteNo.RUNG_FAILED }.map { it.first }
        // RUNG_FAILED from two distinct calls fails the rung while those rows stay in scope; from
        // one call it fails only while under MUTE_NO_HOLD_MS old.
        if (rungFailed.map { callOf(it) }.distinct().size >= 2) return Rung.FAILED
        if (rungFailed.any { (now - it.at) in 0L until MUTE_NO_HOLD_MS }) return Rung.FAILED
        // An unanswered MUTE_NO marks the rung SUSPECT for MUTE_NO_HOLD_MS; the lower bound of 0
        // excludes rows stamped after now.
        if (muteNos.any { (e, r) -> r == MuteNo.SUSPECT && (now - e.at) in 0L until MUTE_NO_HOLD_MS }) {
            return Rung.SUSPECT
        }
        // With nothing against it, a proof gives PROVEN; with no proof and nothing live, the layer
        // has no standing and null is returned.
        return if (lastProof != Long.MIN_VALUE) Rung.PROVEN else null
    }

    /** For each route with mute evidence, the wire state of each mute layer. */
    fun micLayers(
        routes: List<String>,
        c: Context,
        rows: List<Evidence>,
        now: Long,
        mutedIs: String,
        checkProves: (String) -> Boolean = { true }
    ): Map<String, Map<String, String>> {
        // Only rows on this firmware tagged with a mute layer or legacy `muted` decide which
        // routes are examined.
        val muted = rows.filter {
            it.fingerprint == c.fingerprint && (it.layer in MUTED_LAYERS || it.layer == LEGACY_MUTED)
        }
        if (muted.isEmpty()) return emptyMap()
        // LinkedHashMap keeps the caller's route order.
        val layers = LinkedHashMap<String, Map<String, String>>()
        for (route in routes) {
            // Routes without a mute row are left out of the map rather than mapped to empty.
            if (muted.none { it.route == route }) continue
            // checkProves is asked per layer, so a caller can refuse CHECK_OK as proof on one
            // layer only; layers whose state is null are omitted.
            val states = MUTED_LAYERS.mapNotNull { layer ->
                rungState(route, layer, c, rows, now, mutedIs, checkProves(layer))?.let { layer to it.wire }
            }.toMap()
            if (states.isNotEmpty()) layers[route] = states
        }
        return layers
    }

    fun awaitsMuteNo(layers: Map<String, Map<String, String>>, route: String?): Boolean {
        if (route == null) return false
        // True only while one of the route's layers is SUSPECT, i.e. a MUTE_NO still awaits an
        // answer; an absent route gives false.
        return (layers[route] ?: emptyMap()).values.any { it == Rung.SUSPECT.wire }
    }

    /** The best packed score of strong positives from this model's other builds or epochs. */
    fun priorOf(route: String, c: Context, rows: List<Evidence>): Long? = rows.filter {
        // Rows from the same model but another firmware, or the same firmware under another epoch;
        // the packing matches PROVEN's, so any strength 3 outranks any strength 2.
        it.route == route && counts(it) && it.outcome.sign == Sign.POSITIVE && it.strength >= 2 &&
            it.model == c.model && (it.fingerprint != c.fingerprint || it.epoch != c.epoch)
    }.maxOfOrNull { it.strength * STRENGTH_SCALE + it.at }

    /**
     * Same rule as MemoryStore.prune with cutoff now - MAX_AGE_MS: rows exactly that old are kept,
     * and the result is newest first.
     */
    fun prune(rows: List<Evidence>, now: Long): List<Evidence> =
        rows.filter { now - it.at <= MAX_AGE_MS }.sortedByDescending { it.at }.take(MAX_ROWS)

    /** Route outcomes reported in a start-info object. */
    fun fromStartInfo(o: JSONObject): List<Pair<String, Outcome>> {
        // Missing keys give an empty list, and empty entries are dropped.
        fun names(key: String): List<String> = o.optJSONArray(key)?.let { array ->
            (0 until array.length()).mapNotNull { i -> array.optString(i).takeIf { it.isNotEmpty() } }
        } ?: emptyList()

        // Used as an ordered set, so repeated name and outcome pairs collapse while first-seen
        // order is kept.
        val found = LinkedHashMap<Pair<String, Outcome>, Unit>()
        // Played and restored injections both count as PLAYED_CALL.
        for (name in names("injectPlayed") + names("injectRestored")) {
            found[name to Outcome.PLAYED_CALL] = Unit
        }
        for (name in names("injectNeverPlayed")) {
            found[name to Outcome.NEVER_PLAYED] = Unit
        }
        // Only errors of the form inject:<method> <detail> yield rows; the method name ends at the
        // first space.
        for (error in names("errors")) {
            if (!error.startsWith("inject:")) continue
            val method = error.removePrefix("inject:").substringBefore(' ')
            if (method.isEmpty() || !InjectMethods.known(method)) continue
            val detail = error.substringAfter(' ', "")
            // Details that OpenGate.transient accepts yield no row.
            if (OpenGate.transient(detail)) continue
            // Details containing "not the call's uplink" or "routed to" become MISROUTED and any
            // other detail OPEN_REFUSED, so "inject:X routed to speaker" gives X with MISROUTED
            // when X is known.
            found[method to
                if (!detail.contains("not the call's uplink") && !detail.contains("routed to"))
                    Outcome.OPEN_REFUSED else Outcome.MISROUTED] = Unit
        }
        // Keys pair name and outcome, so one method can appear twice, for example with PLAYED_CALL
        // and OPEN_REFUSED.
        return found.keys.toList()
    }
}
