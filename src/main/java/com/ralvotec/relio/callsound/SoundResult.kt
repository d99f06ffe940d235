package com.ralvotec.relio.callsound

import app.tether.helper.CallFwd
import org.json.JSONArray
import org.json.JSONObject

/**
 * The verdict of one [Run], as Call Sound reports it. [make] derives it from the run's digest
 * fields and per-method rows; [rowJson] and [runsJson] lower saved Activity rows into the digest
 * shape that [of] reads back.
 */
data class SoundResult(
    val verdict: Verdict,
    /** The listener the verdict credits; null when nothing was heard. */
    val by: Listener?,
    /** Methods that got a verdict. */
    val tried: Int,
    /** Methods the run planned, at least as many as it has results. */
    val of: Int,
    /** The palette word for the run's verdict. */
    val up: Word,
    /** The word for the run's `down` check; null when the run recorded none. */
    val down: Word?,
) {
    enum class Verdict {
        HEARD,
        HEARD_BY_TEST,
        HEARD_HERE,
        CHECK_BY_EAR,
        COULDNT_TELL,
        NOT_HEARD,
        KEEPS,
        CALL_ENDED,
        NOTHING_TO_TEST,
    }

    /** The word shown for a verdict or a method. */
    enum class Word { HEARD, BY_TEST, HERE, CHECKED_BY_EAR, NOT_HEARD, NOT_SURE, COULDNT_TELL, WRONG_PATH, NOT_TRIED }

    data class Method(val id: String, val verdict: FieldTest.Verdict?, val by: Listener?)

    /** One finished test run as parsed from its digest: the head fields and the per-method rows. */
    data class Run(
        val at: Long,
        val kind: String,            // hold / air / twin / twin_listen
        val mode: String,
        val from: String,
        val results: List<Method>,
        val of: Int,
        val down: String?,
        val result: String?,
        val passed: String?,
        val leads: Boolean?,
        val uplinkOnly: Boolean,
        val unconfirmed: Boolean,
        val why: String?,
        val away: Boolean,
        val remaining: Int,
        val digits: String?,
        /** The run's kind is `twin_listen`. */
        val listen: Boolean = false,
        /** Methods listed as cannot-judge or by-ear that have no verdict yet. */
        val open: Int = 0,
        val tune: AirProbe.Tune? = null,
        val listener: Listener? = null,
        val earWhy: AirFwd.EarWhy? = null,
        val keeps: String? = null,
        val downWhy: String? = null,
        /** The digest's fault was `not-played`. */
        val fault: Boolean = false,
    ) {
        val hold get() = kind == "hold"
        val air get() = kind == "air"
        val twin get() = kind == "twin" || kind == "twin_listen"

        /** An unclear air run with no reason given, where sound did play: worth a check by ear. */
        val byEarNext get() = air && result == "unclear" && !away &&
            why.isNullOrEmpty() && !notPlayed

        /** The phone played nothing: the fault is set, nothing is open, and no method got a
         *  verdict beyond UNSURE. */
        val notPlayed get() = fault && open == 0 && results.all {
            // Vacuously true with no rows, so a fault with no results and nothing open counts as
            // not played.
            word(it) == Word.NOT_TRIED || it.verdict == FieldTest.Verdict.UNSURE
        }

        /** An unclear air run that stopped for a reason of its own, not an iPhone-side one. */
        val brokenOff get() = air && result == "unclear" &&
            !away && !why.isNullOrEmpty() && !why.startsWith("iphone-")
    }

    companion object {
        /** How many runs [runsJson] sends. */
        const val MAX_RUNS = 20

        private val HEARD = setOf(FieldTest.Verdict.HEARD)
        /** `down` words that count as a judgement. */
        private val JUDGED = setOf("heard", "none")
        /** Per-line outcomes of older rows, mapped to verdict wires. */
        private val LINE_OUTCOME = mapOf(
            "LINE_HEARD" to FieldTest.Verdict.HEARD.wire,
            "LINE_NOT_HEARD" to FieldTest.Verdict.NONE.wire,
            "LINE_UNSURE" to FieldTest.Verdict.UNSURE.wire,
            "MISROUTED" to FieldTest.Verdict.MISROUTED.wire,
        )

        /**
         * Branch order decides the verdict: any credited listener wins over every result string,
         * so a heard row on a no-answer or aborted run still reads as heard.
         */
        fun make(r: Run, gatePassed: Boolean = false): SoundResult {
            val heardRows = r.results.filter { it.verdict in HEARD }
            val judged = r.results.filter { word(it) != Word.NOT_TRIED }
            val down = when (r.down) {
                // No `down` word but a `downWhy` means the check was skipped for a reason, so it
                // shows as not tried rather than being absent.
                null -> if (r.downWhy != null) Word.NOT_TRIED else null
                "heard" -> Word.HEARD
                "none" -> Word.NOT_HEARD
                else -> Word.COULDNT_TELL
            }
            // `leads` must be exactly true; null (key absent) counts the same as false.
            val routed = r.leads == true && !r.uplinkOnly && !r.unconfirmed
            // Credit the heard row named as passed that a person judged, then any row a person
            // judged, then the first heard row.
            val credited = heardRows.firstOrNull { it.id == r.passed && ownerEar(r, it) }
                ?: heardRows.firstOrNull { ownerEar(r, it) }
                ?: heardRows.firstOrNull()
            // A passed id without a row of its own still credits a listener.
            val passed = r.passed?.takeIf { credited == null && r.results.none { row -> row.id == it } }
            val by = credited?.let { attribution(r, it) } ?: when (passed) {
                null -> null
                else -> when {
                    r.hold -> Listener.HOLD
                    // The run's own listener counts only on air runs; any other kind falls back to
                    // the Android mic even when a listener is recorded.
                    r.listener != null -> r.listener.takeIf { r.air }
                        ?: Listener.ANDROID_MIC
                    else -> Listener.ANDROID_MIC
                }
            }
            val confirmed = credited?.id ?: passed
            val selfChecked = CallFwd.isMethod(confirmed)
            // With no credited row, whether a person judged falls back to the run being a hold
            // run.
            val directVoice = credited?.let { ownerEar(r, it) } ?: r.hold
            // Not judged by a person, and not vetoed by the gate or by an unconfirmed run.
            val byTest = !directVoice && (!gatePassed || selfChecked) && (selfChecked || !r.unconfirmed)
            val verdict = when {
                by != null && byTest -> Verdict.HEARD_BY_TEST
                by != null && routed -> Verdict.HEARD
                by != null -> Verdict.HEARD_HERE
                r.result == "nothing-to-test" -> Verdict.NOTHING_TO_TEST
                r.result == "no-answer" ||
                    (r.result == "aborted" && judged.isEmpty()) -> Verdict.CALL_ENDED
                // Refused rows read as NOT_TRIED in [word], so they are absent from `judged`;
                // adding them here lets a run where some methods were refused still count as fully
                // judged.
                r.result == "none-passed" && r.keeps != null &&
                    allJudged(r, judged + r.results.filter { it.verdict == FieldTest.Verdict.REFUSED }) ->
                    Verdict.KEEPS
                // `down` must be `heard` or `none`; a missing or other word leaves the run at
                // "couldn't tell".
                r.result == "none-passed" && allJudged(r, judged) && r.down in JUDGED ->
                    Verdict.NOT_HEARD
                // An aborted run with some judged rows; the empty case was caught above and shows
                // NOT_TRIED instead.
                r.result == "aborted" -> Verdict.CALL_ENDED
                r.byEarNext -> Verdict.CHECK_BY_EAR
                r.brokenOff -> Verdict.CALL_ENDED
                else -> Verdict.COULDNT_TELL
            }
            val word = when (verdict) {
                Verdict.HEARD -> Word.HEARD
                Verdict.HEARD_BY_TEST -> Word.BY_TEST
                // Only a hold listener earns HERE; a heard-here credit to a mic shows as BY_TEST.
                Verdict.HEARD_HERE -> if (by == Listener.HOLD) Word.HERE else Word.BY_TEST
                Verdict.NOT_HEARD, Verdict.KEEPS -> Word.NOT_HEARD
                Verdict.CALL_ENDED -> if (judged.isEmpty()) Word.NOT_TRIED else Word.COULDNT_TELL
                Verdict.NOTHING_TO_TEST -> Word.NOT_TRIED
                Verdict.CHECK_BY_EAR -> Word.NOT_SURE
                Verdict.COULDNT_TELL -> Word.COULDNT_TELL
            }
            // `of` never falls below the row count: planned 2 with 3 rows reports 3.
            return SoundResult(verdict, by, judged.size, maxOf(r.of, r.results.size), word, down)
        }

        /** A person judged this method: it says so, or it says nothing on a hold run. */
        private fun ownerEar(run: Run, method: Method) = method.by == Listener.HOLD ||
            (method.by == null && run.hold)

        /** The method's own listener, else the one its run's kind implies. */
        private fun attribution(run: Run, method: Method) =
            method.by ?: if (run.hold) Listener.HOLD else Listener.ANDROID_MIC

        fun keepsToo(r: Run, v: SoundResult) = r.keeps != null && r.keeps != r.passed &&
            (v.verdict == Verdict.COULDNT_TELL || v.verdict == Verdict.CHECK_BY_EAR ||
                v.verdict == Verdict.HEARD_HERE || v.verdict == Verdict.HEARD_BY_TEST ||
                (v.verdict == Verdict.CALL_ENDED && r.brokenOff))

        /** Every planned method got a verdict other than "couldn't tell", and nothing is left
         *  to run or to judge. */
        private fun allJudged(r: Run, judged: List<Method>): Boolean {
            // A zero or unknown plan never counts as fully judged.
            if (r.of <= 0 || judged.size < r.of) return false
            if (judged.any { word(it) == Word.COULDNT_TELL }) return false
            if (r.remaining != 0) return false
            return r.open == 0
        }

        /** One route's palette word. */
        fun word(m: Method) = when (m.verdict) {
            FieldTest.Verdict.HEARD ->
                if (m.by == Listener.HOLD) Word.CHECKED_BY_EAR else Word.HEARD
            FieldTest.Verdict.NONE -> Word.NOT_HEARD
            FieldTest.Verdict.MISROUTED -> Word.WRONG_PATH
            FieldTest.Verdict.UNCLEAR, FieldTest.Verdict.UNSURE,
            FieldTest.Verdict.PLAYED, FieldTest.Verdict.NO_REACTION -> Word.COULDNT_TELL
            else -> Word.NOT_TRIED
        }

        private fun ofText(o: JSONObject, key: String) = o.optString(key).takeIf { it.isNotEmpty() }

        private fun ofNames(o: JSONObject, key: String): List<String> {
            val a = o.optJSONArray(key) ?: return emptyList()
            return (0 until a.length()).map { a.optString(it) }
        }

        /** The listener a `kind` implies when a row names none; unknown kinds imply nothing. */
        private fun defaultBy(kind: String): Listener? = when (kind) {
            "twin_listen", "air", "twin" -> Listener.ANDROID_MIC
            "hold" -> Listener.HOLD
            else -> null
        }

        /** One saved digest → its [Run], or null unless its state is `done`. [at] defaults to the
         *  digest's own `at`. */
        fun of(o: JSONObject?, at: Long = o?.optLong("at") ?: 0L): Run? {
            if (o == null || o.optString("state") != "done") return null
            val seq = o.optJSONArray("results") ?: JSONArray()
            val kind = o.optString("kind")
            val results = (0 until seq.length()).mapNotNull { seq.optJSONObject(it) }.map { e ->
                Method(
                    id = e.optString("method"),
                    verdict = FieldTest.Verdict.of(e.optString("verdict")),
                    by = Listener.of(e.optString("listener").takeIf { it.isNotEmpty() })
                        ?: defaultBy(kind),
                )
            }
            // `open` counts each name once across both lists. Example: cannotJudge [a, b], byEar
            // [b, c], with a judged, gives {b, c}, so 2.
            val judgedIds = results.filter { word(it) != Word.NOT_TRIED }.map { it.id }.toSet()
            val open = (ofNames(o, "cannotJudge") + ofNames(o, "byEar"))
                .filter { it.isNotEmpty() && it !in judgedIds }.toSet().size
            return Run(
                at = at,
                kind = kind,
                mode = o.optString("mode"),
                from = o.optString("from"),
                results = results,
                of = o.optInt("of"),
                down = ofText(o, "down"),
                result = ofText(o, "result"),
                passed = ofText(o, "passed"),
                leads = if (o.has("leads")) o.optBoolean("leads") else null,
                uplinkOnly = o.optBoolean("uplinkOnly"),
                unconfirmed = o.optBoolean("unconfirmed"),
                why = ofText(o, "why"),
                away = o.optBoolean("away"),
                remaining = o.optInt("remaining"),
                digits = ofText(o, "digits"),
                listen = kind == "twin_listen",
                open = open,
                tune = AirProbe.Tune.of(ofText(o, "tune")),
                listener = Listener.of(ofText(o, "listener")),
                earWhy = AirFwd.EarWhy.of(ofText(o, "earWhy")),
                keeps = ofText(o, "keeps"),
                downWhy = ofText(o, "downWhy"),
                fault = ofText(o, "fault") == "not-played",
            )
        }

        /** Rewrites the result words of a digest into the ones the iPhone reads. */
        fun forIphone(o: JSONObject): JSONObject {
            // Edits the digest in place and returns the same object; digests not in state `done`
            // come back untouched.
            val r = of(o) ?: return o
            // Checked first, so an air run that cannot listen is never rewritten to aborted.
            if (r.result == "unclear" && r.earWhy == AirFwd.EarWhy.CANT_LISTEN && r.air) {
                o.put("result", "cannot-listen").put("why", "cannot-listen")
                return o
            }
            if (r.result == "unclear" && r.notPlayed) {
                // Nothing played, so the run reads as aborted.
                o.put("result", "aborted")
            }
            return o
        }

        /** One Activity DB row → its digest; null while the run is still going and for
         *  twin-listen rows. Routes with no verdict word are dropped. */
        fun rowJson(r: CallSoundTestDatabase.Run): JSONObject? {
            // An `endedAt` of 0 marks a run still going.
            if (r.endedAt == 0L || r.kind == "twin_listen") return null
            // Any kind starting with `hold` folds into hold; unknown kinds become field and take
            // the field result rules below.
            val kind = when {
                r.kind.startsWith("hold") -> "hold"
                r.kind == "air" || r.kind == "twin" -> r.kind
                else -> "field"
            }
            // Insertion order is kept, so a later entry for the same route replaces the value but
            // keeps the route's first position.
            val results = LinkedHashMap<String, JSONObject>()
            for (i in 0 until r.routes.length()) {
                val e = r.routes.optJSONObject(i) ?: continue
                // Older rows name the route under `route` instead of `method`.
                val route = e.optString("method").ifEmpty { e.optString("route") }
                if (route.isEmpty()) continue
                // An unknown verdict falls back to the older per-line outcome; a row with neither
                // is dropped.
                val verdict = e.optString("verdict").takeIf { FieldTest.Verdict.of(it) != null }
                    ?: LINE_OUTCOME[e.optString("outcome")] ?: continue
                // The route's own listener, then the row's, then the kind default.
                val listener = Listener.of(e.optString("listener").takeIf { it.isNotEmpty() })
                    ?: Listener.of(r.listener.takeIf { it.isNotEmpty() })
                    ?: defaultBy(kind)
                // On an air run, a person's verdict only replaces an earlier one for the same
                // route where the handoff allows it.
                if (kind == "air" && listener == Listener.HOLD) {
                    val earlier = results[route]?.let { FieldTest.Verdict.of(it.optString("verdict")) }
                    if (!AirHandoff.replaces(earlier, FieldTest.Verdict.of(verdict))) continue
                }
                val method = JSONObject().put("method", route).put("verdict", verdict)
                if (listener != null) method.put("listener", listener.wire)
                results[route] = method
            }
            // The first heard route in insertion order becomes `passed`.
            val heard = results.values.find { it.optString("verdict") == FieldTest.Verdict.HEARD.wire }
                ?.optString("method")
            val declared = CallSoundVerdict.Result.of(r.result)
            val result = when {
                // On non-field kinds the stored result passes through, except that an empty one,
                // or nothing-to-test after calls were placed, reads as aborted.
                r.result == "nothing-to-test" && r.calls > 0 && kind != "field" -> "aborted"
                kind != "field" -> r.result.ifEmpty { "aborted" }
                declared == CallSoundVerdict.Result.NO_ANSWER -> "no-answer"
                declared == CallSoundVerdict.Result.ABORTED || r.result.isEmpty() -> "aborted"
                heard != null -> "passed"
                declared == CallSoundVerdict.Result.NOT_HEARD -> "none-passed"
                else -> "unsure"
            }
            val row = JSONObject().put("at", r.startedAt).put("state", "done")
                .put("kind", kind).put("step", results.size).put("of", maxOf(r.planned, results.size))
                .put("result", result).put("results", JSONArray(results.values.toList()))
            if (r.mode.isNotEmpty()) row.put("mode", r.mode)
            if (r.listener.isNotEmpty() && kind == "air") row.put("listener", r.listener)
            if (kind == "air" && r.result == "unclear") {
                AirProbe.tuneOf(r.routes)?.let { row.put("tune", it.wire) }
            }
            if (r.result == "unclear") {
                kept(r, "earWhy")?.let { row.put("earWhy", it) }
            }
            kept(r, "keeps")?.let { row.put("keeps", it) }
            kept(r, "downWhy")?.let { row.put("downWhy", it) }
            kept(r, "fault")?.let { row.put("fault", it) }
            if (heard != null) row.put("passed", heard)
            // A not-heard row with no `down` gets `heard`, which is in JUDGED and so lets `make`
            // reach NOT_HEARD.
            val down = r.down.ifEmpty { if (declared == CallSoundVerdict.Result.NOT_HEARD) "heard" else "" }
                .takeIf { it.isNotEmpty() }
            if (down != null) row.put("down", down)
            val why = r.abortedWhy.ifEmpty { r.why }
            // `nothing-to-test` already travels as the result, so it is not repeated as a reason.
            if (why.isNotEmpty() && why != "nothing-to-test") row.put("why", why)
            return row
        }

        /** The first non-empty value of [key] among the row's routes. */
        private fun kept(r: CallSoundTestDatabase.Run, key: String): String? {
            for (i in 0 until r.routes.length()) {
                val e = r.routes.optJSONObject(i) ?: continue
                val v = e.optString(key)
                if (v.isNotEmpty()) return v
            }
            return null
        }

        /** The digests of the first [MAX_RUNS] finished rows, as the iPhone reads them. */
        fun runsJson(rows: List<CallSoundTestDatabase.Run>): JSONObject =
            JSONObject().put("runs", JSONArray(rows.mapNotNull { rowJson(it) }.take(MAX_RUNS).map { forIphone(it) }))
    }
}
