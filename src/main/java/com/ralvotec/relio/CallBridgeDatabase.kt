/*
 * Keeps one checkpoint row: the CHECK on id pins it to 1, write overwrites that row, and clear
 * empties the table.
 */
package com.ralvotec.relio

import android.database.sqlite.SQLiteDatabase

/** SQLite-backed store holding the single call bridge checkpoint row as JSON;
 * parsing is left to CallBridgeCheckpoint.parse. */
class CallBridgeDatabase(private val db: SQLiteDatabase) : CallBridgeCheckpoint.Store {
    init {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE (" +
                "id INTEGER PRIMARY KEY CHECK (id = 1), json TEXT NOT NULL, saved_at INTEGER NOT NULL)",
        )
    }

    /**
     * Returns null both when no row exists and when parse rejects the stored JSON.
     */
    override fun read(): CallBridgeCheckpoint? =
        db.rawQuery("SELECT json FROM $TABLE WHERE id = 1", null).use { c ->
            if (c.moveToFirst()) CallBridgeCheckpoint.parse(c.getString(0)) else null
        }

    /**
     * Only the json column is read back; saved_at is written beside it but never queried here.
     */
    override fun write(c: CallBridgeCheckpoint) {
        db.execSQL(
            "INSERT OR REPLACE INTO $TABLE(id, json, saved_at) VALUES(1, ?, ?)",
            arrayOf<Any>(c.json(), c.savedAt),
        )
    }

    override fun clear() {
        db.execSQL("DELETE FROM $TABLE")
    }

    companion object {
        const val TABLE = "call_bridge"
    }
}
