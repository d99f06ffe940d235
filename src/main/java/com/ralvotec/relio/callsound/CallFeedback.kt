/*
 * Decides after a call whether to ask the owner how it sounded, and which questions to ask, then
 * turns the owner's answer into method evidence and feedback report JSON. Measurements in Measured
 * go through known() and questions(), and decide() then checks the persisted State cadence, the
 * method class and confirmed(), which reads evidence rows, to produce a Decision. The caller
 * writes State forward through after(), dismissed() and answered(). A CallContext is held through
 * keep() until an answer arrives. answerAllowed() gates that answer, Answer.of parses it,
 * outcomes() yields evidence pairs and sections() builds the report parts.
 */
package com.ralvotec.relio.callsound

import app.tether.helper.MethodOrder
import org.json.JSONArray
import org.json.JSONObject

// Decides when to ask the user how a call sounded, and turns the answers into method
// evidence and feedback report sections.
object CallFeedback {

    /**
     * Dismissal back-off for decide(): one dismissal blocks asking for a day, and two or more
     * block it for seven days.
     */
    const val DISMISSED_SHORT_MS: Long = 24L * 60 * 60 * 1000
    const val DISMISSED_LONG_MS: Long = 7L * 24 * 60 * 60 * 1000
    /**
     * A confirmed PROVEN method with no route switch is skipped while either limit is unmet. For
     * example, with the last ask 8 days ago and callsSinceAsk 9, the 9 + 1 reaches 10, so it asks.
     * With the last ask 3 days ago and 50 calls, it skips.
     */
    const val PROVEN_EVERY_MS: Long = 7L * 24 * 60 * 60 * 1000
    const val PROVEN_EVERY_CALLS: Int = 10
    const val UNPROVEN_EVERY_MS: Long = 24L * 60 * 60 * 1000
    /**
     * A call must be connected at least this long before asking. A confirmed method needs 20 s and
     * an unconfirmed one 10 s, so a 15 s call is asked about only when unconfirmed.
     */
    const val MIN_CONNECTED_MS: Long = 20_000
    const val MIN_CONNECTED_UNCONFIRMED_MS: Long = 10_000

    fun minConnectedMs(confirmed: Boolean): Long =
        if (confirmed) MIN_CONNECTED_MS else MIN_CONNECTED_UNCONFIRMED_MS
    /**
     * Minimum gap between Android-side asks, checked in decideAndroid against State.androidAskAt.
     */
    const val ANDROID_EVERY_MS: Long = 3L * 24 * 60 * 60 * 1000
    /**
     * keep() caps the held contexts at this many and drops any whose call ended more than
     * ANSWER_WINDOW_MS ago.
     */
    const val MAX_CONTEXTS: Int = 6
    const val ANSWER_WINDOW_MS: Long = 30L * 60 * 1000
    /**
     * When Measured.muteAsk is true, this lower threshold replaces minConnectedMs in decide().
     */
    const val MUTE_MIN_CONNECTED_MS: Long = 3_000

    /**
     * Which device showed the question, written as "asked" in Answer.json.
     */
    enum class Where(val wire: String) {
        IPHONE("iphone"),
        ANDROID("android");
    }

    enum class Question(val wire: String) {
        HEARD("heard"),
        CHOPPY("choppy");
    }
    /**
     * The wire values are the strings written into answer JSON for each direction.
     */
    enum class Hear(val wire: String) {
        YES("yes"),
        NO("no"),
        UNKNOWN("unknown");

        companion object {
            /**
             * Returns null for a null wire or one that matches no entry.
             */
            fun of(wire: String?): Hear? = entries.find { it.wire == wire }
        }
    }

    /**
     * One owner answer expanded into what the owner heard in each direction, plus whether it was
     * choppy. UNKNOWN marks a direction the answer says nothing about.
     */
    data class Answer(
        val answer: String,
        val up: Hear,
        val down: Hear,
        val choppy: Boolean?,
        val where: Where,
        val afterS: Long,
        // Null means the asked questions are not known.
        val questions: List<String>? = null
    ) {
        /**
         * skipped comes from sections(). choppy and questions are left out of the JSON when they
         * are null, not written as null.
         */
        fun json(skipped: List<String>): JSONObject = JSONObject()
            .put("asked", where.wire).put("answer", answer)
            .put("up", up.wire).put("down", down.wire).put("afterS", afterS)
            .put("skipped", JSONArray(skipped)).also { o ->
                choppy?.let { o.put("choppy", it) }
                questions?.let { o.put("questions", JSONArray(it)) }
            }

        companion object {
            /**
             * The answer ids that of() maps; any other id makes of() return null.
             */
            val ANSWERS = setOf("clear", "choppy", "up-no", "down-no", "both-no", "one-way", "room")

            // Maps an answer id to heard directions; unknown ids give null.
            fun of(answer: String?, where: Where, afterS: Long, questions: List<String>? = null): Answer? {
                // Only known question ids are kept; "clear" says "not choppy" only when
                // the choppy question was actually asked (or the asked set is unknown).
                val kept = questions?.filter { q -> Question.entries.any { it.wire == q } }?.distinct()
                // Unknown question ids and duplicates are dropped first. For example,
                // ["heard","heard","x"] becomes ["heard"], so choppyAsked is false and "clear"
                // gets choppy null instead of false.
                val choppyAsked = kept == null || kept.contains(Question.CHOPPY.wire)
                // "choppy" implies both directions were heard. "room" marks up as heard and leaves
                // down unknown. "one-way" leaves both directions unknown, since it does not say
                // which way failed.
                return when (answer) {
                    "clear" -> Answer("clear", Hear.YES, Hear.YES,
                        false.takeIf { choppyAsked }, where, afterS, kept)
                    "choppy" -> Answer("choppy", Hear.YES, Hear.YES, true, where, afterS, kept)
                    "up-no" -> Answer("up-no", Hear.NO, Hear.UNKNOWN, null, where, afterS, kept)
                    "down-no" -> Answer("down-no", Hear.UNKNOWN, Hear.NO, null, where, afterS, kept)
                    "both-no" -> Answer("both-no", Hear.NO, Hear.NO, null, where, afterS, kept)
                    "one-way" -> Answer("one-way", Hear.UNKNOWN, Hear.UNKNOWN, null, where, afterS, kept)
                    "room" -> Answer("room", Hear.YES, Hear.UNKNOWN, null, where, afterS, kept)
                    else -> null
                }
            }
        }
    }

    /**
     * The reason a question was not asked, written as "why" in Decision.json.
     */
    enum class Skip(val wire: String) {
        OFF("off"), SHORT("short"), TEST_LINE("test-line"), KNOWN("known"), PROVEN("proven"),
        DISMISSED("dismissed"), RECENT("recent")
    }

    // Persisted ask cadence: when and for which method the user was last asked, how many
    // calls passed since, and the dismissal back-off.
    data class State(
        val lastAskAt: Long = 0, val callsSinceAsk: Int = 0, val androidAskAt: Long = 0,
        val lastAskMethod: String? = null,
        val dismissals: Int = 0, val dismissedAt: Long = 0
    ) {
        /**
         * lastAskMethod is omitted when null, so of() reads it back as an empty string and turns
         * that into null again.
         */
        fun json(): JSONObject = JSONObject().put("lastAskAt", lastAskAt)
            .put("callsSinceAsk", callsSinceAsk).put("androidAskAt", androidAskAt)
            .put("dismissals", dismissals).put("dismissedAt", dismissedAt).also { o ->
                lastAskMethod?.let { o.put("lastAskMethod", it) }
            }

        companion object {
            // A missing or corrupt blob falls back to the default state.
            fun of(wire: String?): State {
                // Fields missing from the JSON read as 0 or an empty string through the opt
                // getters. runCatching turns malformed JSON into the default State.
                if (wire == null) return State()
                return runCatching {
                    val j = JSONObject(wire)
                    State(
                        j.optLong("lastAskAt"), j.optInt("callsSinceAsk"),
                        j.optLong("androidAskAt"),
                        j.optString("lastAskMethod").takeIf { it.isNotEmpty() },
                        j.optInt("dismissals"), j.optLong("dismissedAt")
                    )
                }.getOrDefault(State())
            }
        }
    }

    // A method is confirmed when the latest owner answer for it on this fingerprint was yes.
    fun confirmed(
        rows: List<MethodEvidence.Evidence>,
        method: String?,
        fingerprint: String
    ): Boolean {
        // A null method is never confirmed.
        method ?: return false
        // Only owner outcomes count. MUTE_NO and other outcomes cannot confirm or unconfirm a
        // method.
        val mine = rows.filter {
            it.route == method &&
                it.fingerprint == fingerprint &&
                it.outcome in OWNER
        }
        // The latest owner row decides, so a yes followed by a later choppy is not confirmed. No
        // matching rows gives false.
        return mine.maxByOrNull { it.at }?.outcome == MethodEvidence.Outcome.OWNER_YES
    }

    /**
     * Android asks use the fixed 20 s minimum and a three-day gap, not the dismissal or proven
     * rules. An androidAskAt of 0 always passes the gap for realistic clocks.
     */
    fun decideAndroid(on: Boolean, connectedMs: Long, state: State, now: Long): Boolean =
        on && connectedMs >= MIN_CONNECTED_MS && now - state.androidAskAt >= ANDROID_EVERY_MS

    // An unproven mute layer is asked about HEARD only, even when feedback is off.
    fun decide(
        on: Boolean, testLine: Boolean, m: Measured,
        klass: MethodOrder.Klass?, state: State, now: Long,
        confirmed: Boolean = false
    ): Decision {
        val known = known(m)
        // The forced mute path applies only when feedback is off and the layer is an unproven mute
        // layer.
        val inMute = !on && m.unprovenMute
        var qs = questions(known)
        if (inMute) qs = qs.filter { it == Question.HEARD }
        // The first matching branch wins, so a test line is reported as TEST_LINE even when the
        // call was also short.
        val skip = when {
            testLine -> Skip.TEST_LINE
            !on && !inMute -> Skip.OFF
            // The threshold is 3 s for mute asks, 20 s for a confirmed method and 10 s otherwise.
            m.connectedMs < (if (m.muteAsk) MUTE_MIN_CONNECTED_MS else minConnectedMs(confirmed)) -> Skip.SHORT
            qs.isEmpty() -> Skip.KNOWN
            // Mute asks bypass the cadence limits below.
            m.muteAsk -> null
            // With one dismissal 5 h ago the result is DISMISSED. With two dismissals 3 days ago
            // it is still DISMISSED, inside the 7-day window. A dismissedAt in the future gives a
            // negative difference, which is outside the range and does not block.
            state.dismissals > 0 && now - state.dismissedAt in 0L until (if (state.dismissals >= 2)
                DISMISSED_LONG_MS else DISMISSED_SHORT_MS) -> Skip.DISMISSED
            // A confirmed proven method is asked again only after a week or every few calls.
            klass == MethodOrder.Klass.PROVEN && confirmed && m.switches == 0 &&
                (now - state.lastAskAt < PROVEN_EVERY_MS ||
                    state.callsSinceAsk + 1 < PROVEN_EVERY_CALLS) -> Skip.PROVEN
            // Otherwise the same method is not asked about twice within a day.
            !(klass == MethodOrder.Klass.PROVEN && confirmed) && m.switches == 0 &&
                m.inject != null && m.inject == state.lastAskMethod &&
                now - state.lastAskAt in 0L until UNPROVEN_EVERY_MS -> Skip.RECENT
            else -> null
        }
        // forced records that the ask happens only through the mute path, with feedback off.
        return Decision(qs, skip, known, klass, mute = m.unprovenMute, forced = inMute, room = m.roomAsk)
    }

    /**
     * With feedback off, answers are accepted only for a held context flagged muteAsk. A null
     * context then gives false.
     */
    fun answerAllowed(on: Boolean, ctx: CallContext?): Boolean =
        on || ctx?.muteAsk == true

    // Up-no on an unproven mute layer is recorded as MUTE_NO; up-no and choppy count for
    // the inject method only when no route switch happened.
    fun outcomes(
        a: Answer,
        inject: String?,
        capture: String?,
        switches: Int = 0,
        layer: String? = null,
        layerProven: Boolean? = null
    ): List<Pair<String, MethodEvidence.Outcome>> = buildList {
        // This mirrors Measured.unprovenMute, using the layer stored with the answered call.
        val mute = layer in MethodEvidence.MUTED_LAYERS && layerProven == false
        // The branches are exclusive and checked in order. An up-no with a route switch adds
        // nothing for inject instead of falling through to a later branch. A "choppy" answer
        // records OWNER_CHOPPY, not OWNER_YES, even though its up is YES.
        if (inject != null) when {
            a.up == Hear.NO -> if (switches == 0)
                add(inject to if (mute) MethodEvidence.Outcome.MUTE_NO else MethodEvidence.Outcome.OWNER_NO)
            a.choppy == true -> if (switches == 0)
                add(inject to MethodEvidence.Outcome.OWNER_CHOPPY)
            // "clear" and "room" land here. Their OWNER_YES is recorded even after route switches.
            a.up == Hear.YES -> add(inject to MethodEvidence.Outcome.OWNER_YES)
            else -> Unit
        }
        // A down-no blames the capture route through CallSoundMethods.captureRoute, whatever the
        // switch count. For example, "both-no" with one switch yields only the capture pair.
        if (capture != null && a.down == Hear.NO) add(
            CallSoundMethods.captureRoute(capture) to MethodEvidence.Outcome.OWNER_NO)
    }

    // Replaces the context of the same case, drops expired ones and keeps the newest.
    fun keep(all: List<CallContext>, c: CallContext?, now: Long): List<CallContext> {
        // The new context replaces any older one with the same case and goes to the end. Order is
        // list order, not endedAt. A null c only prunes. Contexts with endedAt in the future are
        // dropped as well.
        return (all.filter { it.case != c?.case } + listOfNotNull(c))
            .filter { now - it.endedAt in 0..ANSWER_WINDOW_MS }.takeLast(MAX_CONTEXTS)
    }

    // Builds the answers, measured and context sections of a feedback report.
    fun sections(
        c: CallContext?, a: Answer, iphone: JSONObject?
    ): Triple<JSONObject, JSONObject, JSONObject> {
        // Questions sent with the answer take precedence over those stored at ask time.
        val original = a.questions ?: c?.asked
        // For example, asked ["heard"] gives skipped ["choppy"]. When neither source is known,
        // skipped is empty.
        val skipped = original?.let { qs ->
            Question.entries.map { it.wire }.filter { it !in qs }
        } ?: emptyList()
        val answers = a.json(skipped)
        val measured = JSONObject().apply {
            c?.let { put("android", it.measured) }
            iphone?.let { put("iphone", it) }
            // Empty path event maps are left out of the measured section.
            c?.pathEvents?.takeIf { it.isNotEmpty() }
                ?.let { put("pathEvents", JSONObject(it)) }
        }
        val context = JSONObject().apply {
            c?.apply {
                inject?.let { put("inject", it) }
                capture?.let { put("capture", it) }
                layer?.let { put("layer", it) }
                klass?.let { put("klass", it) }
                put("family", family)
                uplink?.let { put("uplink", it) }
                put("adaptive", JSONArray(adaptive))
                put("tried", JSONArray(tried))
                // Empty carrier and network strings are omitted, not written as empty.
                if (mccmnc.isNotEmpty()) put("mccmnc", mccmnc)
                if (rat.isNotEmpty()) put("net", rat)
                // Any domain other than "ims" or "cs", including an empty one, is reported as
                // "unknown".
                put("domain", domain.takeIf { it == "ims" || it == "cs" } ?: "unknown")
                // A slot of -1, the default when it is missing, is not reported. Likewise any dir
                // other than "in" or "out" is dropped.
                if (slot >= 0) put("slot", slot)
                when (dir) {
                    "in", "out" -> put("dir", dir)
                }
            }
        }
        return Triple(answers, measured, context)
    }

    // What is kept about an ended call until its answer arrives.
    data class CallContext(
        val case: String, val endedAt: Long, val callStartedAt: Long, val inject: String?,
        val capture: String?, val layer: String?, val klass: String?, val model: String,
        val fingerprint: String, val line: String, val mccmnc: String,
        val slot: Int, val rat: String, val domain: String, val dir: String,
        val family: String, val adaptive: List<String>, val tried: List<String>,
        val asked: List<String>, val measured: JSONObject,
        val pathEvents: Map<String, Int> = emptyMap(),
        val uplink: String? = null,
        val layerProven: Boolean? = null,
        val rung: Int = -1,
        val muteAsk: Boolean = false
    ) {
        /**
         * Null fields are written as JSON null so that of() can read them back as absent.
         */
        fun json(): JSONObject = JSONObject().put("case", case).put("endedAt", endedAt)
            .put("callStartedAt", callStartedAt)
            .put("inject", inject ?: JSONObject.NULL)
            .put("capture", capture ?: JSONObject.NULL)
            .put("layer", layer ?: JSONObject.NULL)
            .put("klass", klass ?: JSONObject.NULL)
            .put("model", model).put("fingerprint", fingerprint).put("line", line).put("mccmnc", mccmnc).put("slot", slot)
            .put("rat", rat).put("domain", domain).put("dir", dir).put("family", family)
            .put("adaptive", JSONArray(adaptive)).put("tried", JSONArray(tried))
            .put("asked", JSONArray(asked)).put("measured", measured)
            .put("pathEvents", JSONObject(pathEvents))
            .put("uplink", uplink ?: JSONObject.NULL)
            .put("layerProven", layerProven ?: JSONObject.NULL)
            .put("rung", rung).put("muteAsk", muteAsk)

        companion object {
            // case and endedAt are required. Missing or mistyped values throw, and runCatching
            // turns that into null.
            fun of(o: JSONObject): CallContext? = runCatching {
                // A missing array reads as an empty list.
                fun strings(name: String): List<String> =
                    o.optJSONArray(name)?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
                // A missing key, JSON null or an empty string all read as null.
                fun optional(name: String): String? =
                    o.optString(name).takeIf { o.has(name) && !o.isNull(name) && it.isNotEmpty() }

                CallContext(
                    o.getString("case"), o.getLong("endedAt"), o.optLong("callStartedAt"),
                    optional("inject"),
                    optional("capture"),
                    optional("layer"),
                    optional("klass"),
                    o.optString("model"),
                    o.optString("fingerprint"),
                    o.optString("line"), o.optString("mccmnc"), o.optInt("slot", -1),
                    o.optString("rat"), o.optString("domain"), o.optString("dir"),
                    o.optString("family"), strings("adaptive"), strings("tried"),
                    strings("asked"), o.optJSONObject("measured") ?: JSONObject(),
                    pathEvents = o.optJSONObject("pathEvents")
                        ?.let { p -> p.keys().asSequence().associateWith { p.optInt(it) } } ?: emptyMap(),
                    uplink = optional("uplink"),
                    layerProven = if (o.has("layerProven") && !o.isNull("layerProven"))
                        o.optBoolean("layerProven") else null,
                    rung = o.optInt("rung", -1),
                    muteAsk = o.optBoolean("muteAsk")
                )
            }.getOrNull()
        }
    }

    /**
     * Per-call measurements that feed known() and decide(). Counters are frame and gap counts, and
     * -1 marks unknown for rung and ownMic.
     */
    data class Measured(
        val connectedMs: Long, val downFrames: Long, val upFrames: Long,
        val inject: String?, val injectPlayed: Boolean?,
        val injectNeverPlayed: Boolean,
        val switches: Int, val capture: String?, val layer: String?,
        val upGaps: Long, val upWorstGapMs: Long, val concealed: Long, val downZeroPct: Double,
        val pathEvents: Map<String, Int> = emptyMap(),
        val uplinkState: String? = null,
        val layerProven: Boolean? = null,
        val rung: Int = -1,
        val afterMuteNo: Boolean = false,
        val ownMic: Int = -1,
        val roomAsk: Boolean = false
    ) {
        val unprovenMute: Boolean
            get() = layer in MethodEvidence.MUTED_LAYERS && layerProven == false

        /**
         * A mute ask is also triggered by afterMuteNo on a proven or non-mute layer.
         */
        val muteAsk: Boolean get() = unprovenMute || afterMuteNo

        /**
         * connectedS truncates, so 19 999 ms reports 19. downZeroPct is rounded to one decimal, so
         * 12.34 becomes 12.3.
         */
        fun json(): JSONObject = JSONObject().put("connectedS", connectedMs / 1000)
            .put("downFrames", downFrames).put("upFrames", upFrames).put("switches", switches).put("upGaps", upGaps)
            .put("upWorstGapMs", upWorstGapMs).put("concealed", concealed)
            .put("downZeroPct", Math.round(downZeroPct * 10) / 10.0)
            .put("injectPlayed", injectPlayed.triState())
            .put("injectNeverPlayed", injectNeverPlayed.triState())
            .put("layerProven", layerProven.triState())
            .put("rung", rung)
            .put("afterMuteNo", afterMuteNo.triState())
            .put("ownMic", ownMic)

        /**
         * Encodes nullable flags as 1, 0 or -1 so that unknown differs from false.
         */
        private fun Boolean?.triState(): Int = when (this) {
            true -> 1
            false -> 0
            null -> -1
        }
    }

    data class Known(val up: Boolean?, val down: Boolean?, val choppy: Boolean?)

    data class Decision(
        val questions: List<Question>, val skip: Skip?,
        val known: Known, val klass: MethodOrder.Klass?,
        // The call ran on a mute layer that is not proven yet.
        val mute: Boolean = false,
        // Asked although feedback is off.
        val forced: Boolean = false,
        val room: Boolean = false
    ) {
        /**
         * A Decision asks only when nothing was skipped and at least one question remains.
         */
        val ask: Boolean get() = skip == null && questions.isNotEmpty()
        /**
         * The questions array is empty when not asking, and the mute and room flags appear only on
         * actual asks.
         */
        fun json(case: String?, method: String?): JSONObject = JSONObject().put("ask", ask)
            .put("questions", JSONArray(if (ask) questions.map { it.wire } else emptyList<String>())).also { o ->
                if (ask && mute) o.put("mute", true)
                if (ask && room) o.put("room", true)
                skip?.let { o.put("why", it.wire) }
                case?.let { o.put("case", it) }
                method?.let { o.put("method", it) }
                // Only what the measurements settled is written. Unknown directions are omitted.
                known.up?.let { o.put("up", it) }
                known.down?.let { o.put("down", it) }
                known.choppy?.let { o.put("choppy", it) }
            }
    }

    // What the measurements already tell: false means a direction carried no audio,
    // true means the call was measurably choppy, null means unknown.
    fun known(m: Measured): Known {
        // Up is known silent unless an inject method exists and frames went up, with one
        // exception. If the inject was never played and injectPlayed is false, up is silent even
        // with frames. A call with no inject method always reads as silent up.
        val up = when {
            m.inject != null && m.upFrames != 0L && !(m.injectPlayed == false && m.injectNeverPlayed) ->
                null
            else -> false
        }
        // Zero downlink frames mark down as silent, while any frames leave it unknown.
        val down = if (m.downFrames != 0L) null else false
        // Any one threshold is enough. For example, 5 up gaps mark a call choppy even when the
        // worst gap was short. Below all thresholds the result is null, never false.
        val choppy = if (
            m.upGaps >= CHOPPY_GAPS ||
            m.upWorstGapMs >= CHOPPY_WORST_GAP_MS ||
            m.downZeroPct >= CHOPPY_ZERO_PCT
        ) true else null
        return Known(up, down, choppy)
    }

    private val OWNER = setOf(
        MethodEvidence.Outcome.OWNER_YES,
        MethodEvidence.Outcome.OWNER_NO,
        MethodEvidence.Outcome.OWNER_CHOPPY
    )

    // Nothing is asked once a direction is known to be silent; CHOPPY is skipped when
    // the call was already measured as choppy.
    fun questions(k: Known): List<Question> =
        if (k.up == false || k.down == false) emptyList()
        else if (k.choppy == true) listOf(Question.HEARD)
        else listOf(Question.HEARD, Question.CHOPPY)

    /**
     * An ask resets the call counter and records the method for the RECENT rule. Otherwise the
     * counter grows, capped at 1 000 to avoid overflow in State.
     */
    fun after(
        state: State,
        asked: Boolean,
        now: Long,
        method: String? = null
    ): State = if (asked) state.copy(
        lastAskAt = now, callsSinceAsk = 0, lastAskMethod = method
    ) else state.copy(callsSinceAsk = (state.callsSinceAsk + 1).coerceAtMost(1_000))

    /**
     * The dismissal count is capped at 100, and decide() treats any count of 2 or more the same.
     */
    fun dismissed(state: State, now: Long): State =
        state.copy(dismissals = (state.dismissals + 1).coerceAtMost(100), dismissedAt = now)

    // An answer clears the dismissal back-off.
    fun answered(state: State): State = state.copy(dismissals = 0, dismissedAt = 0)

    const val DISMISSED = "dismissed"
    const val ROOM = "room"

    // Measured thresholds that mark a call as choppy.
    const val CHOPPY_GAPS = 5
    /**
     * These limits are compared inclusively in known(), so a worst gap of exactly 400 ms counts as
     * choppy.
     */
    const val CHOPPY_WORST_GAP_MS = 400L
    const val CHOPPY_ZERO_PCT = 20.0
}
