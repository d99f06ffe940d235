/*
 * Holds one message as a type string, JSON object body and optional integer id and re. It converts
 * to and from UTF-8 JSON bytes.
 */
package app.tether.core

import org.json.JSONObject

/** One decoded message. `b` defaults to "{}" so a bodyless message is
    well-formed; `id` and `re` are optional. */
class Message(
    val t: String, val b: JSONObject = JSONObject(),
    val id: Int? = null, val re: Int? = null,
) {
    fun toJson(): ByteArray {
        val j = JSONObject().put("t", t)
        // A null id or re is left out, so parse reads it back as null.
        id?.let { j.put("id", it) }
        re?.let { j.put("re", it) }
        j.put("b", b)
        return j.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * The body is left out.
     */
    override fun toString() = "Message($t id=$id re=$re)"

    companion object {
        fun parse(bytes: ByteArray): Message {
            val j = JSONObject(String(bytes, Charsets.UTF_8))
            // A missing "t" throws JSONException.
            val t = j.getString("t")
            // A missing or non-object "b" becomes an empty body.
            val b = j.optJSONObject("b") ?: JSONObject()
            val id = if (j.has("id")) j.getInt("id") else null
            val re = if (j.has("re")) j.getInt("re") else null
            return Message(t, b, id, re)
        }
    }
}
