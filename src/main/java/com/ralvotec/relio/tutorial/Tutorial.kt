/*
 * Holds one tutorial read from JSON; parse fills the fields, and step and steps then search its
 * step list.
 */
package com.ralvotec.relio.tutorial

import org.json.JSONObject

/** One tutorial, as a value. */
data class Tutorial(
    val id: String,
    val version: Int,
    val status: String,
    val runsOn: List<String>,
    val minutes: Int,
    val features: List<String>,
    val setup: String?,
    val entries: List<String>,
    val title: String,
    val summary: String,
    val steps: List<Step>,
) {
    /**
     * Returns the first step with that id, so a later step with a duplicate id is never found;
     * null when none matches.
     */
    fun step(id: String): Step? = steps.firstOrNull { it.id == id }

    /**
     * A step with an empty makers list applies to every maker; otherwise the given maker must be
     * listed.
     */
    fun steps(maker: String): List<Step> =
        steps.filter { it.makers.isEmpty() || maker in it.makers }

    /** Whether any step is limited to certain makers or has variants. */
    val perMaker: Boolean get() = steps.any { it.makers.isNotEmpty() || it.variants.isNotEmpty() }

    companion object {
        /**
         * Only id and title must be present, else getString throws; an empty setup string becomes
         * null.
         */
        fun parse(o: JSONObject) = Tutorial(
            id = o.getString("id"),
            version = o.optInt("version", 1),
            status = o.optString("status", "built"),
            runsOn = o.optJSONArray("runsOn").jsonStrings(),
            minutes = o.optInt("minutes", 1),
            features = o.optJSONArray("features").jsonStrings(),
            setup = o.optString("setup").takeIf { it.isNotEmpty() },
            entries = o.optJSONArray("entries").jsonStrings(),
            title = o.getString("title"),
            summary = o.optString("summary"),
            steps = o.optJSONArray("steps").jsonObjects().map(Step::parse),
        )
    }
}
