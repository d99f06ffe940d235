package com.ralvotec.relio.tutorial

import org.json.JSONException
import org.json.JSONObject

/**
 * One scene, decoded from JSON. [id] is the motion to dispatch on; everything
 * else the scene needs lives in [params].
 */
data class Scene(val id: String, val params: JSONObject) {

    /**
     * Missing or non-numeric values give the default, which is 0 unless given.
     */
    fun int(key: String, default: Int = 0): Int = params.optInt(key, default)

    /** A text param, or null when it is missing or empty. */
    fun text(key: String): String? {
        val value = params.optString(key)
        // The has() check and the emptiness check together make a missing key and an empty string
        // both come back as null.
        return value.takeIf { params.has(key) && value.isNotEmpty() }
    }

    fun list(key: String): List<String> {
        val array = params.optJSONArray(key) ?: return emptyList()
        return List(array.length()) { array.getString(it) }
    }

    companion object {
        @Throws(JSONException::class)
        fun parse(o: JSONObject?): Scene? = o?.let {
            // A null object gives no scene; a missing "id" throws. A missing "params" becomes an
            // empty object, so every lookup falls to its default.
            Scene(it.getString("id"), it.optJSONObject("params") ?: JSONObject())
        }
    }
}
