package app.tether.core

import org.json.JSONObject

/**
 * A phone number and what kind of line it is for.
 */
data class Phone(
    val n: String,
    val type: String,
    val label: String? = null,
) {
    /**
     * The label key is left out entirely when null, never written as JSON null.
     */
    fun json(): JSONObject = JSONObject()
        .put("n", n)
        .put("type", type)
        .apply { if (label != null) put("label", label) }
}
