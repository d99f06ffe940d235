package com.ralvotec.relio.callsound

import org.json.JSONArray
import org.json.JSONObject

class HoldProbe {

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

}
