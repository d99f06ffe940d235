/*
 * Holds one SMS record and turns it into a JSONObject whose keys are the property names.
 */
package app.tether.core

import org.json.JSONObject

data class Sms(
    val id: Long,
    val thread: Long,
    val addr: String,
    val body: String,
    val date: Long,
    val box: Int,
    val read: Boolean,
    val sub: Int?,
) {
    fun json() = JSONObject()
        .put("id", id).put("thread", thread).put("addr", addr).put("body", body)
        .put("date", date).put("box", box).put("read", read).apply {
            // A null sub leaves the key out entirely rather than writing a JSON null.
            if (sub != null) put("sub", sub)
        }
}
