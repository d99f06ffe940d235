package com.ralvotec.relio

import org.json.JSONArray
import org.json.JSONObject

/**
 * The portable half of app settings: which (store, key) pairs Relio remembers across devices,
 * and how each value travels.
 *
 * Anything not listed here stays on the device. Wire encoding is typed {t,v}, so Booleans,
 * Ints, Longs, Floats and string Sets come back as the type they went out as; a value that
 * fails to decode reads as null.
 */
object RelioSettings {
    const val K_CALL_SOUND_READY = "call_sound_ready_at"
    const val K_CONNECTED_SINCE = "connected_since"
    /**
     * Same string as the "setup" prefix in PREFIXES, so "dismissed.<item>" keys travel.
     */
    const val K_DISMISSED = "dismissed."
    const val K_LAB = "settings_lab"
    const val K_LAST_IPHONE = "link_last_iphone"
    const val K_LAST_SEEN = "link_last_seen_at"
    const val K_NEEDS_WIFI_SEEN = "needs_wifi_seen"

    /**
     * mirror writes tag rows with ANDROID by default, and backfill writes tag them MIGRATED.
     */
    const val ORIGIN_ANDROID = "android"
    const val ORIGIN_RESTORE = "restore"
    const val ORIGIN_MIGRATED = "migrated"
    const val ORIGIN_RESTORED_LOCAL = "restored"

    const val MIGRATED_FLAG = "settings_migrated_v1"

    // Allowlist: the keys that travel, per store.
    val ALLOW: Map<String, Set<String>> = mapOf(
        "app" to setOf(
            "ring_here_bridged", "call_screen_bridged", "phone_mic", "phone_mic_mute",
            "adb_legacy", "adb_legacy_port", "connected_since", "link_last_seen_at", "link_last_iphone", "call_tone",
            "contacts_share", "contacts_write", "share_vpn", "share_port", "wifi_mode", "wifi_mode_boot",
            "wifi_vpn_whole", "offer_local_file_hotspot", "local_wifi_group", "local_wifi_group_name",
            "call_grace_seconds", "call_grace_origin", "usb_keepalive_consent_at", "keep_call_sound",
            "adb_tcp_verified_boot", "adb_tcp_seen_boot", "adb_tcp_set_boot",
            "call_reports", "calls_no_phone_app", "save_to_gallery", "diag_logs", "call_feedback",
            "call_sound_test_line", "call_sound_test_mode", "call_sound_test_listener",
            "settings_lab", "link_wifi", "link_lan_discovery", "link_wifi_prefer",
        ),
        "app_update" to setOf(
            "daily", "checked_at", "read_at", "read_code", "read_failed_at",
            "seen_code", "seen_name", "approval_code", "approval_name", "approval_since",
            "notice_code", "notice_at", "dismissed_at",
            "opened_at", "failed_code", "failed_status", "failed_at", "failed_count",
        ),
        "setup" to setOf(
            "lang", "first_run_done", "first_run_version",
            "call_sound_later_at", "call_sound_ready_at", "pairing", "terms_accepted",
        ),
        "helper" to setOf(
            "needs_wifi_seen", "replace_held_boot", "proof_held_boot",
            "usb_on_by_relio", "usb_on_boot", "usb_person_off", "usb_blocked_boot",
        ),
        "tutorials" to setOf(
            "maker", "offered_glance",
        ),
    )

    /** Per-item flags whose names are made at runtime, so they can't be listed in ALLOW.
     * They match by prefix instead. */
    private val PREFIXES: Map<String, Set<String>> = mapOf(
        "setup" to setOf("dismissed."),
        "app" to setOf("link_dual/"),
        "tutorials" to setOf("seen.", "step."),
    )

    fun allowed(store: String, key: String?): Boolean {
        if (key == null) return false
        // A secret never travels, whatever the lists say.
        if (RelioStateSecrets.isSecret(store, key)) return false
        // The secret check runs before both lists, so listing a secret key here has no effect.
        if (ALLOW[store]?.contains(key) == true) return true
        return PREFIXES[store]?.any { key.startsWith(it) } == true
    }

    /** A restored adb_legacy always comes back off. */
    private fun restoredValue(store: String, key: String, v: Any): Any =
        if (store == "app" && key == "adb_legacy") false else v

    // --- Typed wire values: {t,v} round-trip Booleans, Ints, Longs, Floats and string Sets ---

    fun encode(v: Any?): String? {
        if (v == null) return null
        // A Double travels under "f" but decodes as a Float. Set elements travel as their toString
        // and come back as Strings. Any other type falls to "s" and comes back as a String.
        val (t, wv) = when (v) {
            is Boolean -> "b" to v
            is Int -> "i" to v
            is Long -> "l" to v
            // Floats and Doubles both travel as doubles under "f".
            is Float -> "f" to v.toDouble()
            is Double -> "f" to v
            // Set goes out sorted so two encodings of one set are byte-equal.
            is Set<*> -> "ss" to JSONArray(v.map { it.toString() }.sorted())
            else -> "s" to v.toString()
        }
        return JSONObject().put("t", t).put("v", wv).toString()
    }

    fun decode(s: String?): Any? {
        if (s == null) return null
        // Bad JSON, a missing field or a wrong field type is caught and reads as null, the same as
        // an unknown tag.
        return try {
            val o = JSONObject(s)
            when (o.getString("t")) {
                "b" -> o.getBoolean("v")
                "i" -> o.getInt("v")
                "l" -> o.getLong("v")
                "f" -> o.getDouble("v").toFloat()
                "s" -> o.getString("v")
                "ss" -> {
                    val arr = o.getJSONArray("v")
                    (0 until arr.length()).map { arr.getString(it) }.toSet()
                }
                else -> null
            }
        } catch (_: Throwable) { null }
    }

    // --- Merge / mirror / apply ---

    /** Equality by wire encoding. */
    fun same(a: Any?, b: Any?): Boolean = encode(a) == encode(b)

    /**
     * Record one write of an allowed setting. A null value deletes the row. Returns whether a
     * row changed and was queued for sync.
     */
    fun mirror(db: SettingsStore, store: String, key: String, value: Any?, now: Long,
               origin: String = ORIGIN_ANDROID): Boolean {
        if (!allowed(store, key)) return false
        val cur = db.get(store, key)
        if (value == null) {
            if (cur == null) return false
            // A delete is queued like a write, so the removal syncs too.
            db.delete(store, key); db.queue(store, key, now); return true
        }
        val enc = encode(value) ?: return false
        // An unchanged encoding writes nothing and queues nothing.
        if (cur?.value == enc) return false
        // Revision counts up from the stored row, e.g. rev 3 becomes 4. A key with no row starts
        // at 1.
        db.put(SettingRow(store, key, enc, (cur?.rev ?: 0) + 1, now, origin))
        db.queue(store, key, now)
        return true
    }

    /**
     * What a restore writes into the live device: store -> (key -> value). Rows equal to what's
     * already here are not returned.
     */
    fun restorePlan(
        prefs: Map<String, Map<String, Any?>>, db: SettingsStore,
    ): Map<String, Map<String, Any>> {
        val out = mutableMapOf<String, MutableMap<String, Any>>()
        // Walk the union, not just the allowlist: a PREFIXES row must restore too.
        for (store in (ALLOW.keys + PREFIXES.keys)) {
            // A store that appears in both ALLOW and PREFIXES is visited once, because the union
            // is a set.
            for (row in db.all(store)) {
                if (!allowed(store, row.key)) continue
                // A stored value that fails to decode is skipped rather than restored.
                val v = decode(row.value) ?: continue
                val cur = prefs[store]?.get(row.key)
                // Every restored value goes through restoredValue. A key already present is
                // written only when it differs from both the backup value and that value.
                val restored = restoredValue(store, row.key, v)
                if (cur == null || !same(cur, v) && !same(cur, restored)) {
                    out.getOrPut(store) { mutableMapOf() }[row.key] = restored
                }
            }
        }
        return out
    }

    /**
     * The one-time migration of an existing install's prefs. Returns the rows it derived; every
     * allowed pref, with those rows laid over it, is backfilled into [db].
     */
    fun migrate(
        prefs: Map<String, Map<String, Any?>>,
        db: SettingsStore,
        facts: Facts,
        now: Long,
    ): Map<String, Map<String, Any>> {
        val written = mutableMapOf<String, MutableMap<String, Any>>()

        val setupV = prefs["setup"] ?: emptyMap()
        val done = setupV["first_run_done"] == true
        // A missing or non-numeric stamp reads as 0, which counts as not started.
        val stampMS = (setupV["first_run_started_at"] as? Number)?.toLong() ?: 0L
        val asked = (setupV["permissions_asked_at"] as? Number)?.toLong() ?: 0L
        // Either stamp shows setup was started on this install.
        val looksInstalled = stampMS > 0 || asked > 0
        // When done is true, isUpgrade is never called.
        if (done || SetupFlow.isUpgrade(done, looksInstalled, facts.paired, facts.centrals, facts.adbPaired)) {
            if (!done) {
                // An upgrade that never set the flag counts as having finished first run.
                writeSetting(written, "setup", "first_run_done", true)
                writeSetting(written, "setup", "first_run_version", 1)
                // Marks that first_run_done came from migration. Not in ALLOW, so it stays local.
                writeSetting(written, "setup", "first_run_migrated", true)
            }

            // Never overwrites an existing ready stamp. A new stamp takes the migration time.
            if (callSoundSetUpBefore(prefs, facts) && setupV["call_sound_ready_at"] == null) {
                writeSetting(written, "setup", "call_sound_ready_at", now)
            }
            if (setupV["lang"] == null) {
                // Exact tag first (ignoring case), then the first tag with the same base language.
                val resolved = facts.appLocale?.let { g ->
                    facts.tags.firstOrNull { it.equals(g, ignoreCase = true) }
                        ?: facts.tags.firstOrNull { base(it) == base(g) }
                }
                // Example: appLocale "PT-br" with tags ["pt-BR","en"] gives "pt-BR". "pt_PT" with
                // tags ["pt-BR"] matches on base "pt" and also gives "pt-BR". A null locale or no
                // match writes "system".
                writeSetting(written, "setup", "lang", resolved ?: "system")
            }
        }

        val merged = mutableMapOf<String, MutableMap<String, Any?>>()
        prefs.forEach { (k, v) -> merged[k] = v.toMutableMap() }
        // Derived rows are laid over the prefs so they win over any pref of the same key. backfill
        // still skips keys that already have a row in db.
        written.forEach { (k, v) -> merged.getOrPut(k) { mutableMapOf() }.putAll(v) }
        backfill(merged, db, now)
        // The result includes local-only keys such as first_run_migrated, which backfill leaves
        // out of db.
        return written
    }

    private fun writeSetting(
        into: MutableMap<String, MutableMap<String, Any>>,
        store: String, key: String, value: Any,
    ) {
        into.getOrPut(store) { mutableMapOf() }[key] = value
    }

    /** Writes every allowed, non-null pref missing from [db] as a first-revision migrated row.
     * Returns how many rows were written. */
    fun backfill(prefs: Map<String, Map<String, Any?>>, db: SettingsStore, now: Long): Int {
        var created = 0
        prefs.forEach { (store, map) ->
            for ((key, value) in map) {
                // The existing-row check makes repeat runs write nothing for keys already
                // backfilled.
                if (value == null || !allowed(store, key) || db.get(store, key) != null) continue
                // encode returns null only for null, which the line above already skipped.
                val enc = encode(value) ?: continue
                db.put(SettingRow(store, key, enc, 1, now, ORIGIN_MIGRATED))
                db.queue(store, key, now)
                created += 1
            }
        }
        return created
    }

    /**
     * Cuts at the first '-' and then at the first '_', so "en_US" and "en-GB" both give "en".
     */
    private fun base(tag: String): String =
        tag.lowercase().substringBefore('-').substringBefore('_')

    /**
     * Had call-sound setup been done before migration? True when ADB is paired, the helper ran,
     * or the app prefs hold an ADB, inject or mic-redirect trace.
     */
    fun callSoundSetUpBefore(prefs: Map<String, Map<String, Any?>>, facts: Facts): Boolean {
        val app = prefs["app"] ?: emptyMap()
        return facts.adbPaired
            || facts.helperRan
            || app["adb_paired"] == true
            || app["adb_legacy"] == true
            || app["inject"] is String
            || app.keys.any { it.startsWith("mic_redirect:") }
    }

    /**
     * Device facts [migrate] reads, gathered by the host.
     */
    data class Facts(
        val paired: Boolean,
        val centrals: Int,
        val adbPaired: Boolean,
        /** Raw, possibly mis-cased; matched against [tags] ignoring case. */
        val appLocale: String?,
        val helperRan: Boolean,
        val tags: List<String>,
    )
}
