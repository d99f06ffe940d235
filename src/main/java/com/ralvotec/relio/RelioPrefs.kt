package com.ralvotec.relio

import com.ralvotec.relio.callsound.TestSim
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * The settings sync wire, Android side.
 *
 * Holds this peer's own settings and files what the paired phones push.
 */
object RelioPrefs {

    /** What the backing store must answer. */
    interface Backend {
        fun read(key: Key): Any?
        fun apply(key: Key, v: Any)
        fun inCall(): Boolean
        fun now(): Long

        /** A validated write of an android-only key landed. Default no-op. */
        fun delivered(key: Key, v: Boolean, origin: String) {}
    }

    /**
     * One of this end's settings, and what shape it is. `allowed` set = a string enum (unlisted
     * values are refused); `androidOnly` = only a restore may write it; `restoreOn` = it can only
     * ever be set to true.
     */
    data class Key(
        val name: String,
        val store: String,
        val pref: String,
        val default: Any,
        val allowed: List<String>? = null,
        val androidOnly: Boolean = false,
        val restoreOn: Boolean = false,
    )

    /** Client keys that hold booleans. */
    private val BOOLS = setOf(
        "callsAndMessages", "lowBattery", "connectionLost", "faceID",
        "badgeMessages", "badgeCalls", "badgeIcon", "liveActivity", "saveToPhotos",
    )

    const val SET = "x.com.ralvotec.relio.prefs.set"
    const val PUT = "x.com.ralvotec.relio.prefs.put"
    /** A new peer takes over a previous peer's client settings. */
    const val ADOPT = "x.com.ralvotec.relio.prefs.adopt"
    const val ID = "x.com.ralvotec.relio.prefs"
    const val ANDROID_ONLY = "android-only"
    const val CLIENT = "client:"
    const val KEEP_SOUND = "keepSound"
    /** The message types this wire handles. */
    val TYPES = setOf(ID, SET, PUT, ADOPT)
    /**
     * Shared by the lang key and the client iphoneLanguage value.
     */
    val LANGS = listOf("system", "en", "ar", "ur", "tr", "de", "es", "fr", "it", "zh-Hans", "fa")
    /** Allowed values for the phone mic setting. */
    val MICS = listOf("auto", "mute", "open")
    /** This peer's own settings. */
    val ANDROID = listOf(
        Key("ringHere", "app", "ring_here_bridged", false),
        Key("callScreen", "app", "call_screen_bridged", true),
        Key("mic", "app", "phone_mic", "auto", MICS),
        // The call voice; its wire values come from CallTone.
        Key("callVoice", "app", "call_tone", CallTone.Preset.DEFAULT.wire, CallTone.WIRE),
        Key("autoUpdate", "app_update", "daily", true),
        Key("lang", "setup", "lang", "system", LANGS),
        Key("contactsShare", "app", "contacts_share", true, androidOnly = true),
        Key("contactsWrite", "app", "contacts_write", true, androidOnly = true),
        Key("callReports", "app", "call_reports", true, androidOnly = true),
        // Keep a copy of a saved recording. Not androidOnly, so the iPhone can toggle it remotely.
        Key("saveGallery", "app", "save_to_gallery", true),
        // Write the diagnostics log. On by default.
        Key("diagLogs", "app", "diag_logs", true),
        // Ask for feedback after a call. On by default; remote-toggleable like any setting.
        Key("callFeedback", "app", "call_feedback", true),
        // Keep the call sound in use. On by default; applied live, so it is refused mid-call.
        Key("keepSound", "app", "keep_call_sound", true),
        // Where the in-call test plays: "android" or a line slot, from TestSim's allow-list.
        Key("testLine", "app", "call_sound_test_line", "android", TestSim.ALLOWED),
        // Terms accepted. Set-once-true: only a restore writes it, and nothing turns it back off.
        Key("terms", "setup", "terms_accepted", false, androidOnly = true, restoreOn = true),
    )

    fun key(name: String): Key? = ANDROID.find { it.name == name }

    /** The live value: a stored one if it fits its shape, else the default. Never throws. */
    fun value(k: Key, b: Backend): Any {
        val raw = b.read(k) ?: return k.default
        // A stored value of the wrong type, or a string outside allowed, falls back to the
        // default.
        return if (k.default is Boolean) raw as? Boolean ?: (k.default as Boolean)
        else (raw as? String)?.let { if (k.allowed == null || it in k.allowed) it else null }
            ?: k.default
    }

    /**
     * 0 when the key has never been written.
     */
    fun rev(db: SettingsStore, k: Key) = db.get(k.store, k.pref)?.rev ?: 0

    fun status(db: SettingsStore, b: Backend) = JSONObject().put("android", androidScope(db, b))

    fun androidScope(db: SettingsStore, b: Backend) = JSONObject().also { o ->
        for (k in ANDROID) o.put(k.name, JSONObject().put("v", value(k, b)).put("rev", rev(db, k)))
    }

    /**
     * Every answer carries the value and rev as they stand after the attempt.
     */
    private fun answer(ok: Boolean, k: Key, db: SettingsStore, b: Backend, why: String? = null) =
        JSONObject().put("ok", ok).apply { if (why != null) put("why", why) }
            .put("key", k.name).put("v", value(k, b)).put("rev", rev(db, k))

    /** Type-check a candidate against its key's shape; null back if it does not fit. */
    private fun valid(k: Key, v: Any?): Any? =
        if (k.default is Boolean) v as? Boolean
        else (v as? String)?.takeIf { k.allowed == null || it in k.allowed }

    fun set(
        body: JSONObject, origin: String, dry: Boolean, db: SettingsStore, b: Backend,
    ): JSONObject {
        val fields = body.keys().asSequence().toSet()
        // A restore may write android-only keys and needs no baseRev.
        val restore = body.opt("restore") == true
        if ("key" !in fields || "v" !in fields) return bad()
        // Any field beyond these four is refused.
        if ((fields - setOf("key", "v", "baseRev", "restore")).isNotEmpty()) return bad()
        // Only a real boolean true marks a restore; a non-boolean restore field is refused.
        if ("restore" in fields && body.opt("restore") !is Boolean) return bad()
        // The key must be a JSON string; optString alone would turn a number into text.
        val k = key(body.optString("key").takeIf { body.opt("key") is String } ?: return bad())
            ?: return bad()
        val v = valid(k, body.opt("v")) ?: return bad()
        val baseRev = body.opt("baseRev")
        // Outside a restore, baseRev is required and must be integral.
        if (!restore && baseRev !is Int && baseRev !is Long) return bad()
        // A dry run passes full validation and then stops before the android-only, in-call and
        // conflict checks, answering ok=false "dry".
        if (dry) return answer(false, k, db, b, "dry")
        if (k.androidOnly && !restore) return answer(false, k, db, b, ANDROID_ONLY)
        // lang / keepSound apply live, so they are refused mid-call.
        val live = k.name == "lang" || k.name == KEEP_SOUND
        if (live && b.inCall()) return answer(false, k, db, b, "in-call")
        val rev = rev(db, k)
        // A restore lands only on a never-written key; a live write must name the current rev.
        if (restore) {
            if (rev != 0) return answer(false, k, db, b, "conflict")
        } else if ((baseRev as Number).toLong() != rev.toLong()) return answer(false, k, db, b, "conflict")
        if (k.restoreOn) {
            // Anything but true is acknowledged and dropped.
            if (v != true) return answer(true, k, db, b)
        } else if (k.androidOnly && v != false) {
            // A restored android-only switch that is on needs no row: just report it.
            b.delivered(k, true, origin)
            return answer(true, k, db, b)
        }
        // An equal value writes no row and keeps the rev. keepSound set to true outside a restore
        // is still re-applied.
        if (value(k, b) == v) {
            // Already in that state: no new revision.
            if (k.androidOnly) b.delivered(k, v as Boolean, origin)
            if (k.name == KEEP_SOUND && v == true && !restore) b.apply(k, v)
            return answer(true, k, db, b)
        }
        db.put(SettingRow(k.store, k.pref, RelioSettings.encode(v)!!, rev + 1, b.now(),
            if (restore) "restore" else origin))
        db.queue(k.store, k.pref, b.now())
        // Apply the new value, and report android-only writes.
        b.apply(k, v)
        if (k.androidOnly) b.delivered(k, v as Boolean, origin)
        return answer(true, k, db, b)
    }

    private fun bad(why: String = "bad-request") = JSONObject().put("ok", false).put("why", why)

    // ---- client: per-peer iPhone state (this peer's phones) ----

    /** Shapes of the client keys; anything else is refused. */
    private val DISMISSED_RE = Regex("^dismissed\\.[a-z0-9-]{1,24}$")
    private val TUTORIAL_RE = Regex("^tutorial\\.[a-z0-9-]{1,24}$")
    private val TUTORIAL_MAKER_RE = Regex("^[a-z0-9-]{1,24}$")
    /**
     * Accepts, for example, "done.12" or "step.intro.3".
     */
    private val TUTORIAL_VALUE_RE = Regex("^(done|skipped|step\\.[a-z0-9-]{1,24})\\.[0-9]{1,4}$")
    private val DEFAULT_LINE_RE = Regex("^(android|slot\\.[0-9])$")
    // `textTone` is an index 0..10. The other non-bool keys are stored as sent once they fit
    // their shape; this end never acts on them.
    fun clientValue(key: String, v: Any?): String? =
        when {
            key in BOOLS -> (v as? Boolean)?.toString()
            // Only integral JSON numbers pass; 2.0 arrives as a Double and is refused.
            key == "textTone" -> (v as? Number)?.takeIf { it is Int || it is Long }
                ?.toLong()?.takeIf { it in 0..10 }?.toString()
            key == "termsAccepted" -> (v as? Number)?.takeIf { it is Int || it is Long }
                ?.toLong()?.takeIf { it > 0 }?.toString()
            key == "defaultAppsAck" -> when (v) {
                // An explicit null is stored as the JSON text "null", unlike the other keys, which
                // refuse it.
                null, JSONObject.NULL -> "null"
                else -> (v as? Number)?.takeIf { it is Int || it is Long }?.toLong()
                    ?.takeIf { it >= 0 }?.toString()
            }
            // Per-step dismissal: an epoch-ms number; PUT caps how many are stored.
            DISMISSED_RE.matches(key) -> (v as? Number)?.takeIf { it is Int || it is Long }
                ?.toLong()?.takeIf { it >= 0 }?.toString()
            // In-app tutorial state: the tutorial maker plus each tutorial's progress.
            key == "tutorialMaker" -> (v as? String)?.takeIf {
                // An empty maker is accepted as well.
                it.isEmpty() || TUTORIAL_MAKER_RE.matches(it)
            }?.let(JSONObject::quote)
            TUTORIAL_RE.matches(key) -> (v as? String)?.takeIf {
                TUTORIAL_VALUE_RE.matches(it)
            }?.let(JSONObject::quote)
            key == "iphoneLanguage" -> (v as? String)?.takeIf { it in LANGS }?.let(JSONObject::quote)
            // Only the closed shape ("android" / "slot.N") is stored.
            key == "defaultLine" -> (v as? String)?.takeIf { it.matches(DEFAULT_LINE_RE) }?.let(JSONObject::quote)
            // Indexes 0 to 6 inclusive.
            key == "ringtone" -> (v as? Number)?.takeIf { it is Int || it is Long }
                ?.toLong()?.takeIf { it in 0..RINGTONES }?.toString()
            else -> null
        }

    /** Highest ringtone index a client may store. */
    private const val RINGTONES = 6L

    fun clientStore(peerHex: String) = "$CLIENT$peerHex"
    /**
     * Keys starting with "_" are meta rows and are left out.
     */
    fun items(db: SettingsStore, store: String) =
        db.all(store).filter { !it.key.startsWith("_") }

    /** Apply pushed values: keep a value only at a newer or equal iPhone timestamp. Revisions here
     * are local apply-order numbers. */
    fun put(body: JSONObject, peerHex: String, dry: Boolean, db: SettingsStore, now: Long): JSONObject {
        // The body must hold exactly "items".
        if (body.keys().asSequence().toSet() != setOf("items")) return bad()
        val items = body.opt("items") as? JSONArray ?: return bad()
        val count = items.length()
        // From 1 to MAX_PUT items per push.
        if (count !in 1..MAX_PUT) return bad()
        // A dry push checks only the envelope, not the items.
        if (dry) return bad("dry")
        val store = clientStore(peerHex)
        var stored = 0
        val ignored = org.json.JSONArray()
        for (i in 0 until count) {
            val item = items.opt(i) as? JSONObject
            val key = item?.optString("key")?.takeIf { item.opt("key") is String }
            val at = item?.opt("at")?.let { if (it is Int || it is Long) (it as Number).toLong() else null }
            // "v" must be present; an explicit JSON null reaches clientValue as JSONObject.NULL.
            val v = if (item != null && key != null && item.has("v")) clientValue(key, item.opt("v")) else null
            // Ignored entries record the key, or JSON null when the item had no string key.
            if (key == null || at == null || at < 0 || v == null) { ignored.put(key ?: JSONObject.NULL); continue }
            val existing = db.get(store, key)
            // The caps apply only to keys not yet stored, so existing dismissal and tutorial keys
            // can still update when full.
            val isNewDismissal = existing == null && key.startsWith("dismissed.") &&
                items(db, store).count { it.key.startsWith("dismissed.") } >= MAX_DISMISSED
            val isNewTutorialState = existing == null && key.startsWith("tutorial.") &&
                items(db, store).count { it.key.startsWith("tutorial.") } >= 16
            if (isNewDismissal || isNewTutorialState) { ignored.put(key); continue }
            // At equal to the stored timestamp overwrites; an older one is skipped without
            // counting it as stored or ignored.
            if (existing != null && at < existing.updatedAt) continue // stale heartbeat: keep the newer
            db.put(SettingRow(store, key, v, (existing?.rev ?: 0) + 1, at, "client"))
            stored++
        }
        // One queue entry covers the whole batch.
        if (stored > 0) db.queue(store, "*", now)
        return JSONObject().put("ok", true).put("stored", stored).put("ignored", ignored)
    }

    const val MAX_PUT = 32
    const val MAX_DISMISSED = 16

    fun clientScope(db: SettingsStore, store: String): JSONObject {
        // Each stored value is JSON text: parse it back, or null if it no longer parses.
        return JSONObject().also { o ->
            for (r in items(db, store)) {
                // Stored values are JSON text (true, 3, "null", a quoted string), so wrapping them
                // as {"v":...} parses them back; text that no longer parses reads as null.
                val parsed = runCatching { JSONObject("""{"v":${r.value}}""").get("v") }
                    .getOrNull() ?: JSONObject.NULL
                o.put(r.key, JSONObject().put("v", parsed).put("at", r.updatedAt))
            }
        }
    }
    /**
     * 30 days, 2,592,000,000 ms.
     */
    const val KEEP_AFTER_FORGET_MS = 30L * 24 * 60 * 60 * 1000
    const val MAX_PREVIOUS = 3
    const val DAY_MS = 24L * 60 * 60 * 1000

    fun seen(db: SettingsStore, peerHex: String, name: String, kind: String, now: Long) {
        val store = clientStore(peerHex)
        // Meta rows use rev 0 and a "_" key, so items() and the client scope never show them.
        db.put(SettingRow(store, META_SEEN, now.toString(), 0, now, "meta"))
        db.put(SettingRow(store, META_NAME, JSONObject.quote(name.take(60)), 0, now, "meta"))
        db.put(SettingRow(store, META_KIND, JSONObject.quote(kind.take(16)), 0, now, "meta"))
        // Seeing the peer again cancels a pending removal.
        db.delete(store, META_REMOVED)
    }

    /**
     * Marks the start of the forget grace only. It never deletes the scope; that happens via
     * [tidy] after the grace.
     */
    fun forgotten(db: SettingsStore, peerHex: String, now: Long) {
        val store = clientStore(peerHex)
        // Only the first mark is kept, so repeated forgets do not push back the grace.
        if (db.all(store).isNotEmpty() && db.get(store, META_REMOVED) == null)
            db.put(SettingRow(store, META_REMOVED, now.toString(), 0, now, "meta"))
    }

    /** Reap GC for orphan/old scopes; never forgets a paired iPhone. */
    fun tidy(db: SettingsStore, paired: Set<String>, now: Long) {
        for (store in db.stores(CLIENT)) {
            val peer = store.removePrefix(CLIENT)
            val removed = db.get(store, META_REMOVED)?.value?.toLongOrNull()
            // A paired peer loses any pending removal mark and is never reaped.
            if (peer in paired) { if (removed != null) db.delete(store, META_REMOVED); continue }
            // An unpaired scope is first only marked; a later tidy deletes it once the mark is
            // over 30 days old.
            if (removed == null) db.put(SettingRow(store, META_REMOVED, now.toString(), 0, now, "meta"))
            else if (now - removed > KEEP_AFTER_FORGET_MS) db.deleteStore(store)
        }
    }

    fun ref(peerHex: String): String =
        MessageDigest.getInstance("SHA-256").run {
            update("relio-prefs-ref".toByteArray())
            // peerHex is read as hex byte pairs; a non-hex pair makes toInt(16) throw.
            update(peerHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
            // 16 hex chars, the first 8 bytes of the digest; adopt() accepts only this shape.
            digest().joinToString("") { "%02x".format(it) }.take(16)
        }

    data class Previous(val ref: String, val name: String, val lastSeen: Long, val store: String)

    /**
     * Newest same-kind unlinked scopes for an empty peer. Producing this list is read-only.
     */
    fun previous(
        db: SettingsStore, peerHex: String, kind: String, linked: Set<String>, now: Long,
    ): List<Previous> {
        /**
         * Only a peer with no items of its own is offered earlier scopes.
         */
        if (items(db, clientStore(peerHex)).isNotEmpty()) return emptyList()
        /**
         * Results are sorted newest lastSeen first and capped at MAX_PREVIOUS.
         */
        return db.stores(CLIENT).mapNotNull { store ->
            val oldPeer = store.removePrefix(CLIENT)
            if (oldPeer == peerHex || oldPeer in linked || items(db, store).isEmpty()) return@mapNotNull null
            // Kind is stored as quoted JSON; a scope without a readable kind counts as "iphone".
            if ((db.get(store, META_KIND)?.value?.let {
                    runCatching { JSONObject("""{"v":$it}""").getString("v") }.getOrNull()
                } ?: "iphone") != kind) return@mapNotNull null
            val seen = db.get(store, META_SEEN)?.value?.toLongOrNull() ?: 0L
            val removed = db.get(store, META_REMOVED)?.value?.toLongOrNull()
            // && binds tighter than ||: a scope drops out once its removal mark is older than the
            // grace, or when it was never marked and has no positive seen time.
            if (removed != null && now - removed > KEEP_AFTER_FORGET_MS || removed == null && seen <= 0) null
            else Previous(ref(oldPeer), db.get(store, META_NAME)?.value?.let {
                runCatching { JSONObject("""{"v":$it}""").getString("v") }.getOrNull()
            } ?: "iPhone", seen, store)
        }.sortedByDescending { it.lastSeen }.take(MAX_PREVIOUS)
    }

    fun get(db: SettingsStore, b: Backend, peerHex: String, kind: String, linked: Set<String>): JSONObject =
        JSONObject()
            .put("android", androidScope(db, b))
            .put("client", clientScope(db, clientStore(peerHex)))
            .put("previous", JSONArray(previous(db, peerHex, kind, linked, b.now()).map {
                JSONObject().put("ref", it.ref).put("name", it.name).put("lastSeen", it.lastSeen)
            }))

    /** Copies a previous scope's items into this peer's empty scope. */
    fun adopt(
        body: JSONObject, peerHex: String, kind: String, linked: Set<String>, dry: Boolean,
        db: SettingsStore, now: Long,
    ): JSONObject {
        if (body.keys().asSequence().toSet() != setOf("ref")) return bad()
        val ref = (body.opt("ref") as? String)?.takeIf { it.matches(Regex("^[0-9a-f]{16}$")) } ?: return bad()
        if (dry) return bad("dry")
        val store = clientStore(peerHex)
        if (items(db, store).isNotEmpty()) return bad("not-empty")
        // The ref must be in the current previous() list, so adopting obeys the same kind, link,
        // emptiness and grace rules as the offer.
        val selected = previous(db, peerHex, kind, linked, now).firstOrNull { it.ref == ref } ?: return bad("unknown-ref")
        val moved = items(db, selected.store)
        // Copies keep each item's "at" but restart rev at 1; the source scope is left in place,
        // and its "_" meta rows are never copied.
        for (row in moved) db.put(row.copy(store = store, rev = 1, origin = "adopt"))
        db.queue(store, "*", now)
        return JSONObject().put("ok", true).put("items", JSONArray(moved.map { r ->
            JSONObject().put("key", r.key).put("v", runCatching {
                JSONObject("""{"v":${r.value}}""").get("v")
            }.getOrDefault(JSONObject.NULL)).put("at", r.updatedAt)
        }))
    }

    const val META_SEEN = "_seen"
    const val META_NAME = "_name"
    const val META_KIND = "_kind"
    const val META_REMOVED = "_removed"
}
