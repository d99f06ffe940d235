/*
 * Keeps call reports in SQLite as an upload queue, next to a key/value meta table that holds the
 * install id and other strings. The constructor creates both tables. insert adds rows, due and
 * unsent read pending rows through the shared items query, and retry, sent, body and delete change
 * one row by id. Marking a row sent stores the send time and blanks its body, so deleteSentBefore
 * can later prune by that time. Every public method holds the instance lock, so calls from
 * different threads run one at a time on the shared handle.
 */
package com.ralvotec.relio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/**
 * Upload queue for call reports, plus a small key/value meta table.
 * A sent row keeps its id and send time but loses its body.
 */
internal class CallReportsDatabase(private val db: SQLiteDatabase) :
    CallReportQueue.Rows {
    init {
        RelioDb.create(db) {
            // The sent column is both a flag and a timestamp: 0 means pending, and any other value
            // is the time given to sent. due, unsent, body and deleteSentBefore all rely on this.
            execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE (id TEXT PRIMARY KEY, body TEXT NOT NULL, created INTEGER NOT NULL, attempts INTEGER NOT NULL DEFAULT 0, next_try INTEGER NOT NULL, sent INTEGER NOT NULL DEFAULT 0)",
            )
            execSQL(
                "CREATE TABLE IF NOT EXISTS $META (key TEXT PRIMARY KEY, value TEXT NOT NULL)",
            )
        }
    }

    /**
     * With CONFLICT_IGNORE, an id that already exists leaves the stored row untouched. The result
     * is true unless insertWithOnConflict returns -1.
     */
    @Synchronized
    override fun insert(item: CallReportQueue.Item): Boolean =
        db.insertWithOnConflict(
            TABLE,
            null,
            ContentValues().apply {
                put("id", item.id)
                put("body", item.body)
                put("created", item.created)
                put("attempts", item.attempts)
                put("next_try", item.nextTry)
                put("sent", item.sent)
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        ) != -1L

    /**
     * Returns pending rows whose next_try has come, at most limit of them. For example, now = 1000
     * picks a row with next_try 1000 but not one with 1001.
     */
    @Synchronized
    override fun due(now: Long, limit: Int): List<CallReportQueue.Item> =
        items("sent = 0 AND next_try <= ?", arrayOf(now.toString()), limit)

    override fun unsent(): List<CallReportQueue.Item> = synchronized(this) {
        items("sent = 0", emptyArray())
    }

    @Synchronized
    override fun retry(id: String, attempts: Int, nextTry: Long) {
        // Leaves sent alone, so the row stays pending and due returns it again once nextTry is
        // reached.
        db.execSQL(
            "UPDATE $TABLE SET attempts = ?, next_try = ? WHERE id = ?",
            arrayOf(attempts, nextTry, id),
        )
    }

    @Synchronized
    override fun sent(id: String, at: Long) {
        // at must be nonzero, since a 0 would leave the row pending with an empty body. The id
        // stays, so inserting the same id later is still ignored.
        db.execSQL(
            "UPDATE $TABLE SET sent = ?, body = '' WHERE id = ?",
            arrayOf(at, id),
        )
    }

    /** Replaces the body of a row that has not been sent yet. */
    @Synchronized
    override fun body(id: String, body: String) {
        // The sent = 0 guard makes this a no-op on sent rows, so their body stays empty.
        db.execSQL(
            "UPDATE $TABLE SET body = ? WHERE id = ? AND sent = 0",
            arrayOf(body, id),
        )
    }

    @Synchronized
    override fun delete(id: String) {
        db.delete(TABLE, "id = ?", arrayOf(id))
    }

    @Synchronized
    override fun clear() {
        db.delete(TABLE, null, null)
    }

    /**
     * Counts every row created at or after since, sent or not. It falls back to 0 if the cursor
     * has no row.
     */
    @Synchronized
    override fun madeSince(since: Long): Int =
        db.rawQuery("SELECT COUNT(*) FROM $TABLE WHERE created >= ?", arrayOf(since.toString()))
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** Drops rows that were sent before [before]. */
    @Synchronized
    override fun deleteSentBefore(before: Long) {
        // sent > 0 keeps pending rows. For example, before = 500 removes a row sent at 400 but
        // keeps one sent at 500.
        db.delete(TABLE, "sent > 0 AND sent < ?", arrayOf(before.toString()))
    }

    /**
     * This install's id: read from the meta table, or newly minted and
     * stored when it is missing or not a valid id.
     */
    fun install(): String = synchronized(this) {
        db.rawQuery("SELECT value FROM $META WHERE key = ?", arrayOf(INSTALL)).use { cursor ->
            if (cursor.moveToFirst()) {
                // A stored value that fails validation is replaced by a fresh one.
                cursor.getString(0).takeIf(CallSoundReport::validId)?.let { return it }
            }
        }
        // CONFLICT_REPLACE overwrites an invalid stored value, so later calls read this id back.
        CallSoundReport.newId().also {
            db.insertWithOnConflict(
                META,
                null,
                ContentValues().apply { put("key", INSTALL); put("value", it) },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    /** Drops the stored id; the next [install] call mints a new one. */
    @Synchronized
    fun forgetInstall() {
        db.delete(META, "key = ?", arrayOf(INSTALL))
    }

    // Free-form key/value store in the meta table.
    fun meta(key: String): String? = synchronized(this) {
        db.rawQuery("SELECT value FROM $META WHERE key = ?", arrayOf(key)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    fun setMeta(key: String, value: String) {
        synchronized(this) {
            db.insertWithOnConflict(
                META,
                null,
                ContentValues().apply { put("key", key); put("value", value) },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    fun deleteMeta(key: String) {
        synchronized(this) {
            db.delete(META, "key = ?", arrayOf(key))
        }
    }

    private fun items(
        where: String,
        args: Array<String>,
        limit: Int? = null,
    ): List<CallReportQueue.Item> {
        // A null limit, as unsent passes, adds no LIMIT clause and returns all matches.
        val suffix = limit?.let { " LIMIT $it" }.orEmpty()
        // Ordering by created and then id keeps the order stable when two rows share a created
        // time.
        return db.rawQuery(
            "SELECT id, body, created, attempts, next_try, sent FROM $TABLE WHERE $where ORDER BY created, id$suffix",
            args,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        CallReportQueue.Item(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getLong(2),
                            cursor.getInt(3),
                            cursor.getLong(4),
                            cursor.getLong(5),
                        ),
                    )
                }
            }
        }
    }

    companion object {
        const val TABLE = "call_reports"
        const val META = "call_report_meta"
        private const val INSTALL = "install"
    }
}
