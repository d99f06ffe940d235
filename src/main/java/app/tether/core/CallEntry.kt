package app.tether.core

import org.json.JSONException
import org.json.JSONObject

/** Call history entry. */
data class CallEntry(
    val id: Long,
    val num: String, val name: String?, val date: Long,
    val dur: Int,
    val type: Int,
    val sub: Int?,
) {
    // name/sub are left out when null
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject().put("id", id).put("num", num).put("date", date).put("dur", dur).put("type", type)
        .also { if (name != null) it.put("name", name) }.also { if (sub != null) it.put("sub", sub) }
}
