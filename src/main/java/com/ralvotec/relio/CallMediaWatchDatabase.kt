/*
 * Keeps the call media watch's events in a SQLite table, created on construction if absent. Each
 * add inserts a row and then deletes all but the 200 highest ids, so the table never holds more
 * than 200 rows afterwards. recent reads them back newest first by id.
 */
package com.ralvotec.relio

import android.database.sqlite.SQLiteDatabase

/**
 * Stores the call media watch's events: the action, why and the attempt, keeping the newest 200.
 */
class CallMediaWatchDatabase(private val db: SQLiteDatabase) : CallMediaWatch.Log {

    init {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "at INTEGER NOT NULL, action TEXT NOT NULL, reason TEXT NOT NULL, attempt INTEGER NOT NULL DEFAULT 0)"
        )
    }

    override fun add(at: Long, e: CallMediaWatch.Event) {
        db.beginTransaction()
        try {
            db.execSQL(
                "INSERT INTO $TABLE(at, action, reason, attempt) VALUES(?,?,?,?)",
                arrayOf<Any>(at, e.action.wire, e.reason, e.attempt),
            )
            // Runs in the same transaction as the insert, so both commit together or neither does;
            // with ids 1 to 201, the row with id 1 is removed.
            db.execSQL("DELETE FROM $TABLE WHERE id NOT IN (SELECT id FROM $TABLE ORDER BY id DESC LIMIT 200)")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun recent(n: Int): List<Pair<Long, CallMediaWatch.Event>> {
        val out = ArrayList<Pair<Long, CallMediaWatch.Event>>()
        db.rawQuery(
            "SELECT at, action, reason, attempt FROM $TABLE ORDER BY id DESC LIMIT ${n.coerceIn(0, 200)}", null,
        ).use { c ->
            while (c.moveToNext()) {
                // Rows whose stored action Action.of does not resolve are skipped, so fewer than n
                // pairs may come back.
                val action = CallMediaWatch.Action.of(c.getString(1)) ?: continue
                out += c.getLong(0) to CallMediaWatch.Event(action, c.getString(2), c.getInt(3))
            }
        }
        return out
    }

    companion object {
        const val TABLE = "call_media_watch"
    }
}
