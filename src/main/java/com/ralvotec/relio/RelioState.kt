package com.ralvotec.relio

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single source of truth for WHICH of Relio's on-disk state counts as vital, and for generic
 * prefs snapshot+restore built from that inventory.
 *
 * Maintaining it: a NEW prefs file with state that must survive a device move gets added to
 * [STORES] (SharedPreferences) or [FILES] (anything else). A file that is cache/diagnostics goes
 * into [LOCAL_STORES].
 */
object RelioState {
    // ---- the inventory -----------------------------------------------------

    /** SharedPreferences files that hold vital user state. */
    val STORES: List<String> = listOf(
        "app", "keys", "lists", "sms", "scheduled_sms", "helper", "app_update",
        "setup", "support", "push", "tunnel", "tutorials",
    )

    /** Human-readable description of the state that stays bound to this device. */
    const val DEVICE_BOUND = "AndroidKeyStore pairing identity (app.tether.link.Keys), when the " +
        "keystore is available; Photos & Files key epochs (relio.db file_epochs), renegotiated " +
        "automatically at the next link-up"

    /** The diagnostics prefs store; kept local (see [LOCAL_STORES]). */
    const val DIAGNOSTICS = "diagnostics"

    /** Tables from relio.db that are carried along. */
    val MIRRORED_TABLES: Map<String, Set<String>> = mapOf(
        "relio.db" to setOf(
            "shared_files", "shared_file_imports",
            "relio_pins", "relio_favorites", "relio_hidden_threads", "relio_hidden_calls",
            "relio_seen_through", "relio_reply_recovery", "call_recordings",
            "call_audio_verdicts", "usb_unplug_verdicts", "wifi_loss_verdicts",
            "call_audio_evidence", "call_audio_lines", "call_audio_tests",
            "relio_drafts", "relio_thread_sim", "relio_marked_unread",
            "relio_phone_meta",
        ),
    )

    /** Mirrored tables whose rows count as secret. */
    val SECRET_TABLES: Map<String, Set<String>> = mapOf(
        "relio.db" to setOf("relio_reply_recovery", "relio_drafts"),
    )

    /** Non-prefs files that hold vital state. */
    val FILES: List<String> = listOf(
        "adb_key.pk8", "adb_cert.der",
        "call-audio-diag.json", "link-events.log",
    )

    /** Stores that deliberately never migrate (cache/diagnostics). */
    val LOCAL_STORES: List<String> = listOf(DIAGNOSTICS)

    // ---- generic machinery -------------------------------------------------

    /** One change listener per opened store, forwarding every change to [mirror]. */
    private val listeners = java.util.concurrent.ConcurrentHashMap<String, android.content.SharedPreferences.OnSharedPreferenceChangeListener>()

    /** Open a prefs store. Stores outside [LOCAL_STORES] report every change to [mirror]. */
    fun prefs(ctx: Context, name: String): android.content.SharedPreferences {
        // The application context keeps the store independent of the caller's lifetime.
        val p = ctx.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
        if (name in LOCAL_STORES) return p
        // SharedPreferences holds change listeners only weakly, so this map keeps each one alive.
        // computeIfAbsent registers at most one listener per store name, however often prefs() is
        // called.
        listeners.computeIfAbsent(name) {
            android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                mirror?.changed(name, key)
            }.also(p::registerOnSharedPreferenceChangeListener)
        }
        return p
    }

    /**
     * A null mirror drops changes rather than queueing them. The field is volatile because
     * listeners read it on whatever thread writes the prefs.
     */
    fun interface Mirror { fun changed(store: String, key: String?) }
    @Volatile var mirror: Mirror? = null

    // ---- generic snapshot / restore ----------------------------------------

    val SECRET: Map<String, Set<String>> get() = RelioStateSecrets.SECRET
    fun isSecret(store: String, key: String): Boolean = RelioStateSecrets.isSecret(store, key)

    /** Snapshot every vital store to JSON, leaving out secret keys unless [includeSecrets]. */
    fun snapshot(ctx: Context, includeSecrets: Boolean = false): JSONObject {
        val all = JSONObject()
        for (name in STORES) {
            val obj = JSONObject()
            // Reading through prefs() also attaches the mirror listener to this store.
            for ((k, v) in prefs(ctx, name).all) {
                if (!includeSecrets && isSecret(name, k)) continue
                // Every value goes in a typed envelope {"t":..,"v":..} so Int and Long stay
                // apart on restore.
                val tv = when (v) {
                    is Boolean -> "b" to v
                    is Int -> "i" to v
                    is Long -> "l" to v
                    is Float -> "f" to (v.toDouble())
                    is Set<*> -> "ss" to JSONArray(v.map { it.toString() })
                    else -> "s" to v.toString()
                }
                // The envelope looks like {"t":"i","v":5}. A Float is carried as a JSON double and
                // narrowed back on restore. A Set is carried as an array of strings, and any other
                // value is stored as its toString().
                obj.put(k, org.json.JSONObject().put("t", tv.first).put("v", tv.second))
            }
            // A store with no keys still appears, as {}.
            all.put(name, obj)
        }
        return all
    }

    /** Inverse of [snapshot]: writes the typed {"t","v"} envelopes back into the local stores;
     *  an unknown tag is skipped. */
    fun restore(ctx: Context, data: JSONObject) {
        for (name in STORES) {
            // A store missing from the data is left as it is. Restore only writes keys; it never
            // removes local keys, so secrets left out of a snapshot keep their local values.
            val obj = data.optJSONObject(name) ?: continue
            val ed = prefs(ctx, name).edit()
            for (k in obj.keys()) {
                val env = obj.optJSONObject(k) ?: continue
                // An entry without a known tag writes nothing. A missing or mistyped "v" throws
                // JSONException, which aborts the rest of the restore.
                when (env.optString("t")) {
                    "b" -> ed.putBoolean(k, env.getBoolean("v"))
                    "i" -> ed.putInt(k, env.getInt("v"))
                    "l" -> ed.putLong(k, env.getLong("v"))
                    "f" -> ed.putFloat(k, env.getDouble("v").toFloat())
                    "s" -> ed.putString(k, env.getString("v"))
                    "ss" -> { val a = env.getJSONArray("v"); ed.putStringSet(k, (0 until a.length()).map { a.getString(it) }.toSet()) }
                }
            }
            // Each store commits on its own, so a failure on a later store leaves earlier stores
            // already restored. Every written key also fires the listener and reaches the mirror.
            ed.commit()
        }
    }
}
