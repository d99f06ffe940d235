package com.ralvotec.relio

import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

// How long a call is held before it is given up, how it is stored and how it travels on the wire.
object CallGrace {
    // JSON field carrying the grace on the wire.
    const val WIRE = "graceSeconds"

    // Preferences store, value key and the key recording where the value came from.
    const val STORE = "app"
    const val KEY = "call_grace_seconds"
    const val ORIGIN = "call_grace_origin"

    // Upper bound delivered to clients that announced themselves as not current.
    const val LEGACY_CLIENT_SECONDS = 10

    const val MIN_SECONDS = 5
    const val MAX_SECONDS = 60
    const val DEFAULT_SECONDS = 30

    /**
     * Example: 3 becomes 5, 90 becomes 60.
     */
    fun clamp(seconds: Int): Int = seconds.coerceIn(MIN_SECONDS, MAX_SECONDS)

    // Stored value -> grace. Only Int and Long are recognized; anything else gives the default.
    fun of(stored: Any?): Int =
        when (stored) {
            is Int -> clamp(stored)
            is Long -> clamp(stored.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt())
            else -> DEFAULT_SECONDS
        }

    // The stored grace, or the default when it is absent or unreadable.
    fun seconds(prefs: SharedPreferences): Int =
        runCatching { if (prefs.contains(KEY)) of(prefs.getInt(KEY, DEFAULT_SECONDS)) else DEFAULT_SECONDS }
            .getOrDefault(DEFAULT_SECONDS)

    // Stores the default, marked as "default", when no value exists yet.
    fun ensureStored(prefs: SharedPreferences) {
        // Never overwrites an existing value, whatever its origin.
        if (!prefs.contains(KEY)) {
            prefs.edit().putInt(KEY, DEFAULT_SECONDS).putString(ORIGIN, "default").apply()
        }
    }

    // An explicit setting: stored clamped and marked as "set", so client announcements no longer
    // replace it.
    fun set(
        prefs: SharedPreferences,
        seconds: Int?,
    ): Int {
        // Null stores the default of 30.
        val value = clamp(seconds ?: DEFAULT_SECONDS)
        prefs.edit().putInt(KEY, value).putString(ORIGIN, "set").apply()
        return value
    }

    // Takes a client-announced value only while the stored one is still the default: marked
    // "default", or unmarked and equal to the default. Returns whether the stored value changed.
    fun adoptFromClient(
        prefs: SharedPreferences,
        theirs: Int,
    ): Boolean {
        // A non-string value under ORIGIN reads as null rather than throwing.
        val origin = runCatching { prefs.getString(ORIGIN, null) }.getOrNull()
        val legacyDefault =
            origin == null &&
                seconds(prefs) == DEFAULT_SECONDS
        // Only a default value is replaced. Once a client value is adopted, its origin is
        // "client", so later announcements are refused.
        if ((origin != "default" && !legacyDefault) || clamp(theirs) == seconds(prefs)) return false
        prefs.edit().putInt(KEY, clamp(theirs)).putString(ORIGIN, "client").apply()
        return true
    }

    // Reads the wire value; booleans, fractions, non-finite and very large numbers are ignored.
    fun fromWire(body: JSONObject): Int? {
        // A missing field gives null here, which then returns null.
        val v = body.opt(WIRE)
        val n =
            if (v is Number && v !is Boolean) v.toDouble()
            else return null
        // Values at or above 1e6 are rejected before toInt, which would otherwise saturate.
        // Example: 12.5 is rejected, 120 gives 60.
        if (n.isNaN() || n.isInfinite() || n != Math.floor(n) || kotlin.math.abs(n) >= 1e6) return null
        return clamp(n.toInt())
    }

    // Writes the clamped grace into the body.
    @Throws(JSONException::class)
    fun put(
        body: JSONObject,
        seconds: Int,
    ): JSONObject = body.put(WIRE, clamp(seconds))

    // The grace to deliver to a client; one that announced itself as not current gets at most
    // LEGACY_CLIENT_SECONDS.
    fun forClient(
        seconds: Int,
        clientAnnounced: Boolean?,
    ): Int {
        // Only an explicit false is capped; null counts as current. Example: 30 becomes 10 for a
        // legacy client, and 5 stays 5.
        val legacy = clientAnnounced == false
        val delivered = clamp(seconds)
        return if (legacy) minOf(delivered, LEGACY_CLIENT_SECONDS) else delivered
    }
}
