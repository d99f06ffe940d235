package app.tether.core

import org.json.JSONException
import org.json.JSONObject

/**
 * One live call leg.
 */
data class CallInfo @JvmOverloads constructor(
    val cid: String,
    val num: String,
    val name: String?,
    val state: String,
    val dir: String,
    val sub: Int?,
    val since: Long?,
    val cause: String?,
    val hold: Boolean,
    val tone: String? = null,
) {
    // name/sub/since/cause: absent if null.
    // tone: absent if null, and only written when the leg has ended.
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject().put("cid", cid).put("num", num).put("state", state)
        .put("dir", dir).put("hold", hold)
        .also { if (name != null) it.put("name", name) }
        .also { if (sub != null) it.put("sub", sub) }
        .also { if (since != null) it.put("since", since) }
        .also { if (cause != null) it.put("cause", cause) }
        .also { if (state == "ended" && tone != null) it.put("tone", tone) }
}
