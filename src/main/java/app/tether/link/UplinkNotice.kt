package app.tether.link

import org.json.JSONObject

/**
 * Uplink visibility: watches the "inject" field across polls and turns its
 * open/closed transitions into single notifications.
 */
object UplinkNotice {

    /** True when the info carries a non-empty "inject" value; the literal
     *  "null" counts as missing. */
    fun injectOpen(info: JSONObject): Boolean = info.optString("inject").let {
        // optString returns "" for a missing key; a JSON null can come back as the text "null".
        it.isNotEmpty() && it != "null"
    }

    /** Poll transition: the value to notify with, or null to stay quiet. With
     *  nothing told yet, an open uplink stays quiet. */
    fun next(injectOpen: Boolean?, told: Boolean?): Boolean? = when {
        // A null told counts as open: next(true, null) = null, next(false, null) = false,
        // next(true, false) = true.
        injectOpen == null || injectOpen == (told ?: true) -> null
        else -> injectOpen
    }
}
