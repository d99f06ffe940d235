package com.ralvotec.relio.phone

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.ralvotec.relio.RelioDb
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The phone's live conversation maps (drafts, marked-unread threads), a small meta table and
 * the outbox of this phone's own sends, in tables of relio.db (or of a demo's own database).
 *
 * Every write that changes something tells the listeners, on the writing thread.
 */
class PhoneStore private constructor(private val db: SQLiteDatabase) {

    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    init {
        RelioDb.create(db) {
            execSQL("CREATE TABLE IF NOT EXISTS relio_phone_drafts (thread_key TEXT PRIMARY KEY, address TEXT NOT NULL, body TEXT NOT NULL, at INTEGER NOT NULL)")
            execSQL("CREATE TABLE IF NOT EXISTS relio_phone_unread (thread_key TEXT PRIMARY KEY)")
            execSQL("CREATE TABLE IF NOT EXISTS relio_phone_meta (name TEXT PRIMARY KEY, value TEXT NOT NULL)")
            execSQL("CREATE TABLE IF NOT EXISTS relio_phone_outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT NOT NULL UNIQUE," +
                " thread_key TEXT NOT NULL, address TEXT NOT NULL, body TEXT NOT NULL, sub INTEGER NOT NULL, created INTEGER NOT NULL," +
                " parts INTEGER NOT NULL, sent_mask INTEGER NOT NULL DEFAULT 0, failed INTEGER NOT NULL DEFAULT 0," +
                " error INTEGER NOT NULL DEFAULT 0, delivered INTEGER NOT NULL DEFAULT 0, delivery_failed INTEGER NOT NULL DEFAULT 0," +
                " provider_id INTEGER, retried INTEGER NOT NULL DEFAULT 0, origin TEXT NOT NULL, own_row INTEGER NOT NULL," +
                " ref TEXT, report_at INTEGER, report_code INTEGER)")
            execSQL("CREATE INDEX IF NOT EXISTS relio_phone_outbox_key ON relio_phone_outbox(thread_key)")
            // Provider rows already sent again, so each is sent again at most once.
            execSQL("CREATE TABLE IF NOT EXISTS relio_phone_retried (provider_id INTEGER PRIMARY KEY)")
        }
    }

    fun addListener(l: () -> Unit) {
        listeners.add(l)
    }

    private fun changed() {
        for (l in listeners) runCatching { l() }
    }

    // ── Drafts and marks ──

    /** thread key → (address, draft body). */
    fun drafts(): Map<String, Pair<String, String>> =
        db.rawQuery("SELECT thread_key, address, body FROM relio_phone_drafts", null).use { c ->
            buildMap { while (c.moveToNext()) put(c.getString(0), c.getString(1) to c.getString(2)) }
        }

    /** (address, draft body, when it was written), newest first. */
    fun draftRows(): List<Triple<String, String, Long>> =
        db.rawQuery("SELECT address, body, at FROM relio_phone_drafts ORDER BY at DESC", null).use { c ->
            buildList { while (c.moveToNext()) add(Triple(c.getString(0), c.getString(1), c.getLong(2))) }
        }

    /** Keep [body] as the draft to [address]; null or blank clears it. */
    fun setDraft(address: String, body: String?) {
        val key = AddressKeys.threadKey(address)
        val n = if (body.isNullOrBlank()) {
            db.delete("relio_phone_drafts", "thread_key = ?", arrayOf(key))
        } else {
            db.insertWithOnConflict("relio_phone_drafts", null, ContentValues().apply {
                put("thread_key", key); put("address", address); put("body", body); put("at", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_REPLACE)
            1
        }
        if (n > 0) changed()
    }

    /** Thread keys marked unread by hand. */
    fun markedUnread(): Set<String> =
        db.rawQuery("SELECT thread_key FROM relio_phone_unread", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(0)) }
        }

    fun setMarkedUnread(key: String, on: Boolean) {
        val changed = if (on) {
            db.insertWithOnConflict("relio_phone_unread", null, ContentValues().apply { put("thread_key", key) },
                SQLiteDatabase.CONFLICT_IGNORE) != -1L
        } else {
            db.delete("relio_phone_unread", "thread_key = ?", arrayOf(key)) > 0
        }
        if (changed) changed()
    }

    fun meta(name: String): String? =
        db.rawQuery("SELECT value FROM relio_phone_meta WHERE name = ?", arrayOf(name)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    fun setMeta(name: String, value: String) {
        db.insertWithOnConflict("relio_phone_meta", null, ContentValues().apply { put("name", name); put("value", value) },
            SQLiteDatabase.CONFLICT_REPLACE)
    }

    // ── Outbox ──

    /** Open a row for a send of [parts] parts to the address [address]; [held] says the send files its own provider row. */
    fun addOutbox(
        address: String, body: String, sub: Int, parts: Int, origin: String, held: Boolean, created: Long, ref: String? = null,
    ): OutboxRow {
        val row = OutboxRow(
            0, UUID.randomUUID().toString(), AddressKeys.threadKey(address), address, body, sub, created,
            SendState.Progress(parts), null, false, origin, held, ref,
        )
        val id = db.insertOrThrow("relio_phone_outbox", null, values(row).apply {
            put("token", row.token); put("thread_key", row.key); put("address", row.address); put("body", row.body)
            put("sub", row.sub); put("created", row.created); put("parts", parts); put("origin", origin)
            put("own_row", if (held) 1 else 0); put("ref", ref)
        })
        changed()
        return row.copy(id = id)
    }

    /**
     * Apply [change] to row [id] and store the result; null when there is no such row. Whole
     * under one lock, so two callbacks of a send never overwrite each other.
     */
    fun updateOutbox(id: Long, change: (OutboxRow) -> OutboxRow): OutboxRow? {
        val (before, after) = synchronized(this) {
            val r = outbox(id) ?: return null
            val n = change(r)
            if (n != r) db.update("relio_phone_outbox", values(n), "id = ?", arrayOf(id.toString()))
            r to n
        }
        if (after != before) changed()
        return after
    }

    /** The columns a send's progress moves. */
    private fun values(r: OutboxRow) = ContentValues().apply {
        put("sent_mask", r.progress.sentMask); put("failed", if (r.progress.failed) 1 else 0)
        put("error", r.progress.error); put("delivered", if (r.progress.delivered) 1 else 0)
        put("delivery_failed", if (r.progress.deliveryFailed) 1 else 0); put("provider_id", r.providerId)
        put("retried", if (r.retried) 1 else 0); put("report_at", r.reportAt); put("report_code", r.reportCode)
    }

    fun outbox(id: Long): OutboxRow? = rows("id = ?", arrayOf(id.toString())).firstOrNull()

    fun outboxByToken(token: String): OutboxRow? = rows("token = ?", arrayOf(token)).firstOrNull()

    /** The open sends of one thread, oldest first. */
    fun outboxFor(key: String): List<OutboxRow> = rows("thread_key = ? AND retried = 0", arrayOf(key))

    /** Every send not yet sent again or retired. */
    fun outboxOpen(): List<OutboxRow> = rows("retried = 0", null)

    /** The provider rows already linked to a send. */
    fun outboxProviderIds(): Set<Long> =
        db.rawQuery("SELECT provider_id FROM relio_phone_outbox WHERE provider_id IS NOT NULL", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getLong(0)) }
        }

    fun deleteOutbox(id: Long) {
        if (db.delete("relio_phone_outbox", "id = ?", arrayOf(id.toString())) > 0) changed()
    }

    /** Drop the sends created before [before]. */
    fun pruneOutbox(before: Long) {
        if (db.delete("relio_phone_outbox", "created < ?", arrayOf(before.toString())) > 0) changed()
    }

    fun isRetried(providerId: Long): Boolean =
        db.rawQuery("SELECT 1 FROM relio_phone_retried WHERE provider_id = ?", arrayOf(providerId.toString()))
            .use { it.moveToFirst() }

    fun markRetried(providerId: Long) {
        db.insertWithOnConflict("relio_phone_retried", null, ContentValues().apply { put("provider_id", providerId) },
            SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun retried(): Set<Long> =
        db.rawQuery("SELECT provider_id FROM relio_phone_retried", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getLong(0)) }
        }

    private fun rows(where: String, args: Array<String>?): List<OutboxRow> =
        db.rawQuery(
            "SELECT id, token, thread_key, address, body, sub, created, parts, sent_mask, failed, error, delivered," +
                " delivery_failed, provider_id, retried, origin, own_row, ref, report_at, report_code" +
                " FROM relio_phone_outbox WHERE $where ORDER BY created, id",
            args,
        ).use { c -> buildList { while (c.moveToNext()) add(row(c)) } }

    private fun row(c: Cursor) = OutboxRow(
        id = c.getLong(0), token = c.getString(1), key = c.getString(2), address = c.getString(3), body = c.getString(4),
        sub = c.getInt(5), created = c.getLong(6),
        progress = SendState.Progress(
            parts = c.getInt(7), sentMask = c.getLong(8), failed = c.getInt(9) != 0, error = c.getInt(10),
            delivered = c.getInt(11) != 0, deliveryFailed = c.getInt(12) != 0,
        ),
        providerId = c.longOrNull(13), retried = c.getInt(14) != 0, origin = c.getString(15), ownRow = c.getInt(16) != 0,
        ref = if (c.isNull(17)) null else c.getString(17), reportAt = c.longOrNull(18),
        reportCode = if (c.isNull(19)) null else c.getInt(19),
    )

    private fun Cursor.longOrNull(i: Int): Long? = if (isNull(i)) null else getLong(i)

    companion object {
        @Volatile private var instance: PhoneStore? = null

        /** The live store in relio.db, or while a demo runs, the demo's own store in its database. */
        fun get(ctx: Context): PhoneStore {
            PhoneDemo.active?.let { d ->
                return d.store ?: synchronized(d) { d.store ?: PhoneStore(d.db).also { d.store = it } }
            }
            return instance ?: synchronized(this) {
                instance ?: PhoneStore(RelioDb.get(ctx.applicationContext)).also { instance = it }
            }
        }
    }
}
