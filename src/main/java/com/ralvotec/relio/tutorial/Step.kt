package com.ralvotec.relio.tutorial

import org.json.JSONObject

/**
 * A single step of the tutorial, parsed from its JSON object. The step's
 * [kind] is one of [KINDS]:
 *
 *   • card   — shown as a card.
 *   • coach  — anchored on the UI when the step has a [targets] entry for the
 *              current platform.
 *   • system — shown as a system step.
 *   • other  — treated like coach when a target exists, otherwise a card.
 *
 * [variants] carry per-maker overrides of the step's text and scene.
 * Keys the parser doesn't read are ignored.
 */
data class Step(
    val id: String,
    val kind: String,                    // card | coach | system | other
    val device: String,                  // device the step applies to, or "both"
    val approval: Boolean,
    val opens: String?,                  // null when "opens" is absent or empty
    val routes: Map<String, String>,
    val targets: Map<String, String>,    // platform → UI target (coach anchor)
    val advance: String,                 // defaults to "next"
    val whenExpr: String?,               // "when" expression, null when absent or empty
    val doneExpr: String?,               // "done" expression, null when absent or empty
    val makers: List<String>,
    val title: String,
    val text: String,                    // default line, used when the maker has no variant
    val why: String?,
    val cond: String?,
    val scene: Scene?,                   // default scene
    val variants: Map<String, Variant>   // per-maker overrides of the line/scene
) {
    /** A per-maker variant of this step's text and scene. */
    data class Variant(val text: String, val scene: Scene?)

    /** The line shown for a maker — their variant when one exists, else the default. */
    fun text(maker: String): String = variants[maker]?.text ?: text

    /** The scene shown for a maker — their variant's scene when it has one, else the default. */
    fun scene(maker: String): Scene? = variants[maker]?.scene ?: scene

    /**
     * How this step presents on [platform]: "other" when its device is neither
     * "both" nor [platform]; "coach" when a coach/other step has a target for
     * [platform]; "system" for system steps; otherwise "card".
     */
    fun kindOn(platform: String): String = when {
        // Device is checked first, so a step for another device is "other" whatever its kind. A
        // step with no "device" key parses as "android", so on "ios" it reads as "other".
        device != "both" && device != platform -> "other"
        // A coach step with no target for this platform falls back to a card instead of anchoring
        // nowhere.
        kind == "coach" || kind == "other" -> if (targets[platform] != null) "coach" else "card"
        kind == "system" -> "system"
        else -> "card"
    }

    companion object {
        /**
         * parse stores "kind" unchecked, and kindOn shows any kind outside this set as a card.
         */
        val KINDS = setOf("card", "coach", "system", "other")

        /** Parse one step object from the tutorial JSON. */
        fun parse(o: JSONObject): Step {
            val va = o.optJSONObject("variants")
            // Keys are maker names. A variant that is not an object, or has no "text", throws and
            // fails the whole step.
            val variants = va?.keys()?.asSequence()?.associateWith {
                val v = va.getJSONObject(it)
                // A variant without a scene keeps null here, so scene(maker) falls back to the
                // step's default scene.
                Variant(v.getString("text"), Scene.parse(v.optJSONObject("scene")))
            } ?: emptyMap()
            // A missing or non-object key gives an empty map, not an error.
            fun map(k: String) = o.optJSONObject(k)?.let { r ->
                r.keys().asSequence().associateWith { s -> r.getString(s) }
            } ?: emptyMap()
            // id, title and text are required and throw when absent. Every other field has a
            // default.
            return Step(
                id = o.getString("id"),
                kind = o.optString("kind", "card"),
                device = o.optString("device", "android"),
                approval = o.optBoolean("approval", false),
                opens = o.optString("opens").takeIf { it.isNotEmpty() },
                routes = map("routes"),
                targets = map("targets"),
                advance = o.optString("advance", "next"),
                whenExpr = o.optString("when").takeIf { it.isNotEmpty() },
                doneExpr = o.optString("done").takeIf { it.isNotEmpty() },
                makers = o.optJSONArray("makers").jsonStrings(),
                title = o.getString("title"),
                text = o.getString("text"),
                why = o.optString("why").takeIf { it.isNotEmpty() },
                cond = o.optString("cond").takeIf { it.isNotEmpty() },
                scene = Scene.parse(o.optJSONObject("scene")),
                variants = variants,
            )
        }
    }
}
