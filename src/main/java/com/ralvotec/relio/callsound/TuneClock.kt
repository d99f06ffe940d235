package com.ralvotec.relio.callsound

import org.json.JSONArray
import org.json.JSONObject

/**
 * What a clean tune must look like, judged from a capture's JSON record.
 *
 * Pure: parses only the JSON it receives and touches no Android type.
 */
object TuneClock {
    const val ONE_LATE_MS = 100L
    const val EARLY_MS = 250L
    const val START_MS = 1500L
    const val SPACING_MS = 60L

    /**
     * Whether this capture's timing is bad. The record may flag itself
     * bad outright; otherwise the accepted events are measured against
     * the planned offsets. A partial capture is judged on what arrived.
     *
     * When a measured `t0` is present it is the anchor (and, with
     * `acceptedAt`, must fall within -EARLY_MS..START_MS of it);
     * otherwise the first accepted event is.
     */
    fun bad(f: JSONObject, planned: List<Long>, acceptedAt: Long? = null): Boolean {
        if (f.optString("clock") == "bad") return true
        // No events array means not bad, unless the record flagged itself.
        val events = f.optJSONArray("events") ?: return false

        // (heard time, planned offset) for every accepted note
        val acc = (0 until events.length()).mapNotNull { i ->
            val e = events.optJSONObject(i) ?: return@mapNotNull null
            val at = e.optLong("at", -1L)
            val pi = e.optInt("i", i)
            // Estimated or timeless events, and indexes past `planned`, are dropped; `i` defaults
            // to the array position.
            if (at < 0 || e.optBoolean("est")) null else planned.getOrNull(pi)?.let { at to it }
        }
        // The start check needs no accepted note, so it runs first
        val t0 = f.optLong("t0", -1L)
        if (t0 >= 0 && !f.optBoolean("t0Est") && acceptedAt != null &&
            (t0 - acceptedAt !in -EARLY_MS..START_MS)) return true

        // A measured t0 anchors at planned offset 0; otherwise the first accepted note anchors
        // itself, so its own drift is 0.
        val anchor = if (t0 >= 0 && !f.optBoolean("t0Est")) t0 to 0L else acc.firstOrNull() ?: return false
        // Each note's drift from the anchor relative to the planned
        // cadence: any outside -SPACING_MS..ONE_LATE_MS is bad, and so is
        // more than one note later than SPACING_MS
        val (anchorAt, anchorPlanned) = anchor
        // Anchor (1000, 0) and a note at 1580 planned 500 give drift 80: allowed once, bad if a
        // second note also exceeds 60.
        val late = acc.map { (at, p) -> at - anchorAt - (p - anchorPlanned) }
        return late.any { it !in -SPACING_MS..ONE_LATE_MS } ||
            late.count { it > SPACING_MS } > 1
    }

    /**
     * `Pair(minLead, maxLead)` over the measured events that carry a
     * written time `w`, where lead = at - w; null when none do.
     */
    fun lead(f: JSONObject): Pair<Long, Long>? {
        val events = f.optJSONArray("events") ?: return null
        val pairs = (0 until events.length()).mapNotNull { i ->
            val e = events.optJSONObject(i) ?: return@mapNotNull null
            when {
                e.optLong("at", -1) >= 0 && e.has("w") && !e.optBoolean("est") -> e.optLong("at") - e.optLong("w")
                else -> null // events without a written time, or estimated ones, are skipped
            }
        }
        if (pairs.isEmpty()) return null
        // Leads of 40, -10 and 25 give (-10, 40).
        return pairs.min() to pairs.max()
    }

    /**
     * The written times (`w`) of all events, or null when any event is
     * missing one.
     */
    fun written(f: JSONObject): List<Long>? {
        val events = f.optJSONArray("events") ?: return null
        val out = ArrayList<Long>()
        for (i in 0 until events.length()) {
            // A non-object entry also makes the whole result null.
            val e = events.optJSONObject(i) ?: return null
            val w = e.optLong("w", -1L)
            if (w < 0) return null
            out.add(w)
        }
        return out
    }
}
