package com.ralvotec.relio.tutorial

import org.json.JSONObject

/**
 * The manifest's vocabulary: the maker menu, the chrome wording, and the
 * walkthroughs.
 */
data class Tutorials(
    /** The chrome keys the host reads directly. Templates keep `%1$s`. */
    val ui: Map<String, String>,
    val makers: List<Maker>,
    val defaultMaker: String,
    /** In the order the bundle keeps them. The host shows the subset [shown]. */
    val items: List<Tutorial>,
) {
    /**
     * checked defaults to false when absent, so notChecked applies to such a maker.
     */
    data class Maker(val id: String, val title: String, val skins: List<String>, val checked: Boolean)

    /** The walkthroughs that run on Android. */
    val shown: List<Tutorial> by lazy { items.filter { "android" in it.runsOn } }

    /**
     * A missing key gives "", never null.
     */
    fun ui(key: String): String = ui[key].orEmpty()
    fun ui(key: String, vararg args: String): String {
        var out = ui(key)
        // Placeholders are positional: args[0] fills %1$s. With "%2$s of %1$s" and ("A", "B") this
        // gives "B of A". A placeholder with no argument stays as written.
        args.forEachIndexed { i, a -> out = out.replace("%${i + 1}\$s", a) }
        return out
    }

    /**
     * With duplicate ids the first in bundle order wins.
     */
    fun item(id: String) = items.firstOrNull { it.id == id }
    fun maker(id: String) = makers.firstOrNull { it.id == id }

    /**
     * The wording a step is qualified with before it is shown. Null unless the
     * step has variants and its maker is known and unchecked.
     */
    fun notChecked(step: Step, makerId: String): String? =
        ui("notChecked").takeIf { step.variants.isNotEmpty() && maker(makerId)?.checked == false }

    /**
     * The maker a skin is shown under. A skin the bundle does not know folds
     * into [defaultMaker].
     */
    fun makerFor(skin: String?): String =
        makers.firstOrNull { skin != null && skin in it.skins }?.id ?: defaultMaker

    companion object {
        /**
         * Null only for a null root. A maker without id or title makes getString throw instead.
         */
        fun parse(root: JSONObject?): Tutorials? {
            if (root == null) return null
            val makers = root.optJSONArray("makers").jsonObjects().map {
                Maker(
                    id = it.getString("id"),
                    title = it.getString("title"),
                    skins = it.optJSONArray("skins").jsonStrings(),
                    checked = it.optBoolean("checked", false),
                )
            }
            val ui = root.optJSONObject("ui")?.let { o ->
                o.keys().asSequence().associateWith { o.getString(it) }
            } ?: emptyMap()
            return Tutorials(
                ui = ui,
                makers = makers,
                defaultMaker = root.optString("defaultMaker", "aosp"),
                items = root.optJSONArray("items").jsonObjects().map { Tutorial.parse(it) },
            )
        }
    }
}
