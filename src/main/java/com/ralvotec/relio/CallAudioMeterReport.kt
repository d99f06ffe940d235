/*
 * Turns three optional JSON sources into report text: a stats object, a helper meter report (its
 * `meter` holds `totals` and `runs`, beside an `uplinkEvents` array) and a link object with its
 * own `totals`. `summary` and `lines` read the sources directly, while `detail` packs them into
 * one object that `reportLines` later reads back. Both paths share `lossLine`, `eventText`,
 * `runText` and `longest`, so a wording change there shows up in both. The object holds no state
 * beyond its two constants.
 */
package com.ralvotec.relio

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The call-audio meter's reporting: turns the raw figures into readable
 * lines, a one-line summary and a structured detail object.
 */
object CallAudioMeterReport {

    /** Uplink loss events listed individually, the first ones in the array. */
    const val MAX_EVENT_LINES = 10

    /** Downlink silence runs listed individually; the longest ones. */
    const val MAX_RUN_LINES = 5

    /** The one-line summary plus a copy of the helper's report, without its
      * `meter` and `uplinkEvents` entries. */
    fun audioStatsBody(summary: String, helper: JSONObject?) = JSONObject()
        .put("summary", summary)
        .apply { helper?.let { put("helper", JSONObject(it.toString()).apply {
            // The helper is copied by serialising and reparsing it, so removing the two entries
            // changes only the copy and leaves the caller's object whole.
            remove("meter"); remove("uplinkEvents") }) } }

    /** Formats with the root locale. */
    private fun f(fmt: String, vararg a: Any?): String = String.format(Locale.ROOT, fmt, *a)

    /** One-line summary: the helper meter's downlink totals, the link's uplink
      * totals and the stats' uplink loss accounting. */
    fun summary(stats: JSONObject?, helperMeter: JSONObject?, link: JSONObject?): String {
        // A missing `meter` or `totals` at any level gives null here, which drops the downlink
        // part of the summary.
        val helper = helperMeter?.optJSONObject("meter")?.optJSONObject("totals")
        val sink = link?.optJSONObject("totals")
        val parts = ArrayList<String>()
        helper?.let {
            // A missing `downZeroPercent` prints as -1.0 %, while missing counts print 0; the 200
            // is only printed as the run threshold and is not read from the data.
            parts.add(
                f("down %d frames, exact zeros %.1f %% (%d runs ≥%d ms, longest %d ms, " +
                    "%d abrupt)",
                    it.optLong("downFrames"), it.optDouble("downZeroPercent", -1.0),
                    it.optLong("downRuns"), 200, it.optLong("downLongestRunMs"),
                    it.optLong("downAbruptRuns")))
        }
        // The uplink part needs the link's `totals`; a link object without it is treated like no
        // link.
        sink?.let {
            parts.add(
                f("up %d frames from the iPhone, %d missing in its count, %d gaps over 45 ms " +
                    "(worst %d ms)",
                    it.optLong("upFrames"), it.optLong("upMissing"),
                    it.optInt("upGaps"), it.optLong("upWorstGapMs")))
        }
        // A missing `injectUnderruns` prints -1, so an absent figure reads differently from zero
        // underruns.
        stats?.let {
            parts.add(
                f("late cut %d ms (voiced %d), %d delays kept, overflow %d frames, underruns " +
                    "%d, track skipped ~%d ms",
                    it.optInt("uplinkLateCutMs"), it.optInt("uplinkLateCutVoicedMs"),
                    it.optInt("uplinkHeldEpisodes"), it.optInt("uplinkDroppedFrames"),
                    it.optInt("injectUnderruns", -1), it.optLong("injectSkippedMs")))
        }
        // Parts are joined with "; ", so with only link totals present the result is the single
        // "up ..." part; with no part at all, the fixed fallback text is returned.
        return parts.joinToString("; ").ifEmpty { "no figures came from the helper" }
    }

    /** The meters' readable lines: one per side, then the stats' loss
      * accounting, then the first uplink loss events and the longest downlink
      * silence runs. Nulls and empty sides are skipped. */
    fun lines(stats: JSONObject?, helperMeter: JSONObject?, link: JSONObject?): List<String> {
        val out = ArrayList<String>()
        val helper = helperMeter?.optJSONObject("meter")?.optJSONObject("totals")
        val sink = link?.optJSONObject("totals")
        // The two side lines need at least one totals block, and each keeps at least one part;
        // stats alone add no side line, only the loss line below.
        if (helper != null || sink != null) {
            // listOfNotNull drops the pieces whose source is absent, so the stats counts join the
            // downlink line only when totals exist too.
            out.add("call audio meter, downlink: " + listOfNotNull(
                helper?.let {
                    f("%d frames read by the helper, exact zeros %.1f %% in %d runs of 200 ms or " +
                        "more (%d ms in all, longest %d ms, %d abrupt)",
                        it.optLong("downFrames"), it.optDouble("downZeroPercent", -1.0),
                        it.optLong("downRuns"), it.optLong("downRunMs"),
                        it.optLong("downLongestRunMs"), it.optLong("downAbruptRuns")) },
                sink?.let {
                    f("%d handed over, %d frames sent to the iPhone",
                        it.optLong("downIn"), it.optLong("downSent")) },
                stats?.let {
                    f("%d empty reads, %d frames the app's connection did not take, %d capture " +
                        "reopens",
                        it.optLong("downZeroReads"), it.optLong("downSendFailures"),
                        it.optInt("downReopens")) },
            ).joinToString("; "))
            out.add("call audio meter, uplink: " + listOfNotNull(
                sink?.let {
                    f("%d frames from the iPhone, %d missing in its count (dropped by the iPhone's " +
                        "link or lost on the way), %d repeated or late, %d count restarts, %d " +
                        "arrival gaps over 45 ms here (worst %d ms)",
                        it.optLong("upFrames"), it.optLong("upMissing"),
                        it.optLong("upDropped"), it.optInt("upRestarts"),
                        it.optInt("upGaps"), it.optLong("upWorstGapMs")) },
                helper?.let {
                    f("exact zeros %.1f %% (the iPhone muted, or its microphone silent), %d ms " +
                        "written to the call",
                        it.optDouble("upZeroPercent", -1.0), it.optLong("upWrittenMs")) },
            ).joinToString("; "))
        }
        // The loss line is added whenever stats exist, whether or not any side line was written.
        stats?.let { out.add(lossLine(it)) }
        val events = helperMeter?.optJSONArray("uplinkEvents")
        if (events != null) {
            // Events are taken in array order, not by size; an entry that is not an object is
            // skipped but still counts toward the cap of 10.
            for (i in 0 until minOf(events.length(), MAX_EVENT_LINES)) {
                events.optJSONObject(i)?.let { out.add("call audio uplink " + eventText(it)) }
            }
            // With 14 events, 10 lines are written above and this adds "4 more events".
            if (events.length() > MAX_EVENT_LINES) {
                out.add("call audio uplink: " + (events.length() - MAX_EVENT_LINES) +
                    " more events in the call's row (problem report)")
            }
        }
        // Silence runs are read from `meter.runs`; `longest` picks the 5 with the most `ms` and
        // puts them back in `at` order.
        helperMeter?.optJSONObject("meter")?.optJSONArray("runs")?.let { runs ->
            for (r in longest(runs, MAX_RUN_LINES)) {
                out.add("call audio downlink silence: " + runText(r))
            }
        }
        return out
    }

    /** The uplink loss accounting, one readable line. */
    fun lossLine(s: JSONObject): String =
        f("call audio uplink losses: late cut %d ms (voiced %d, quiet %d) in %d cuts after %d " +
            "hold-ups (worst arrival gap %d ms here); %d delays kept instead of cut (nothing " +
            "came late: the track took nothing on time; up to %d ms); %d frames dropped at the " +
            "1 s capacity; %d underruns; the inject track skipped about %d ms (Android re-created " +
            "it; estimated); %d writes refused, %d ms not taken",
            s.optInt("uplinkLateCutMs"), s.optInt("uplinkLateCutVoicedMs"),
            s.optInt("uplinkLateCutQuietMs"), s.optInt("uplinkLateCuts"),
            s.optInt("uplinkHoldUps"), s.optInt("uplinkWorstGapMs"),
            s.optInt("uplinkHeldEpisodes"), s.optInt("uplinkHeldMaxMs"),
            s.optInt("uplinkDroppedFrames"), s.optInt("injectUnderruns", -1),
            s.optLong("injectSkippedMs"), s.optInt("injectWriteErrors"),
            s.optLong("injectShortMs"))

    /** One uplink loss event, one readable line. */
    fun eventText(e: JSONObject): String {
        // `at` is read as milliseconds and shown in seconds, so 12340 prints as 12.34 s.
        val t = e.optLong("at") / 1000.0
        val kind = e.optString("kind")
        // A kind not listed here, or a missing one (empty string), falls through to the else
        // branch and prints only its `ms`.
        val detail = when (kind) {
            "late-cut" -> f("%d ms cut (voiced %d, quiet %d) after a hold-up of %d ms; " +
                "track %d ms, queue %d ms, target %d ms",
                e.optInt("ms"), e.optInt("voicedMs"), e.optInt("quietMs"), e.optInt("gapMs"),
                e.optInt("trackMs"), e.optInt("queueMs"), e.optInt("targetMs"))
            "underrun" -> f("%d underrun(s) of the inject track", e.optInt("count"))
            "held" -> f("up to %d ms of delay kept for %d ms (nothing came late; longest arrival " +
                "gap %d ms); track %d ms, queue %d ms",
                e.optInt("ms"), e.optLong("lastsMs"), e.optInt("gapMs"),
                e.optInt("trackMs"), e.optInt("queueMs"))
            "overflow" -> f("%d ms of voice dropped at the 1 s capacity (longest arrival gap %d ms)",
                e.optInt("ms"), e.optInt("gapMs"))
            else -> f("%d ms", e.optInt("ms"))
        }
        // The kind and time prefix is added to every detail text, including the else branch.
        return f("%s at %.2f s: ", kind, t) + detail
    }

    /** One downlink silence run, one readable line. */
    fun runText(r: JSONObject): String {
        val t = r.optLong("at") / 1000.0
        val ms = r.optLong("ms")
        val entry = r.optString("entry")
        val before = r.optInt("before")
        // A missing `after` defaults to -1 and prints as a dash rather than a number.
        val after = r.optInt("after", -1)
        val mode = r.optString("mode")
        // A missing `active` flag counts as active.
        val onWire = r.optBoolean("active", true)
        return f("at %.2f s for %d ms (%s entry, rms %d before, %s after; mode %s, %s)",
            t, ms, entry, before, if (after < 0) "–" else after.toString(), mode,
            if (onWire) "active" else "not active")
    }

    /** The `n` longest of a runs array, original order restored (by time). */
    fun longest(runs: JSONArray, n: Int): List<JSONObject> =
        (0 until runs.length()).mapNotNull { runs.optJSONObject(it) }
            .sortedByDescending { it.optLong("ms") }
            .take(n)
            .sortedBy { it.optLong("at") }

    /** The structured detail: the stats, the helper's meter and uplink events,
      * and the link block, verbatim. */
    fun detail(stats: JSONObject?, helperMeter: JSONObject?, link: JSONObject?): JSONObject =
        JSONObject()
            .put("helper", stats ?: JSONObject.NULL)
            .put("meter", helperMeter?.opt("meter") ?: JSONObject.NULL)
            .put("uplinkEvents", helperMeter?.opt("uplinkEvents") ?: JSONObject.NULL)
            .put("link", link ?: JSONObject.NULL)

    /** The detail's call-audio entries, one readable line each: the loss
      * accounting first, then the first uplink events, then the longest
      * downlink silence runs. */
    fun reportLines(detail: JSONObject): List<String> {
        val out = ArrayList<String>()
        // In a detail object, `helper` holds the stats, so this is the same loss line that `lines`
        // writes; a JSONObject.NULL stored there yields null and is skipped.
        detail.optJSONObject("helper")?.let { out.add("    " + lossLine(it)) }
        detail.optJSONArray("uplinkEvents")?.let { events ->
            for (i in 0 until minOf(events.length(), 20)) {
                events.optJSONObject(i)?.let { out.add("    uplink " + eventText(it)) }
            }
        }
        // The run selection matches `lines`, with longest picking 5 by duration in time order;
        // each line here is indented by four spaces.
        detail.optJSONObject("meter")?.optJSONArray("runs")?.let { runs ->
            for (r in longest(runs, MAX_RUN_LINES)) {
                out.add("    downlink silence " + runText(r))
            }
        }
        return out
    }
}
