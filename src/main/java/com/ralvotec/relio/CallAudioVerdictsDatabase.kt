/*
 * Persists call audio verdict rows in one SQLite table as a CallAudioVerdicts.Store, with each row
 * identified by the pair of vkey and kind. The constructor creates the table if it is absent, so
 * every later method can assume it exists. Put overwrites, get and delete address one pair,
 * deleteKind removes by kind prefix, and all lists rows newest first. Both reads go through the
 * private row mapper, which depends on each SELECT naming the columns in the same order.
 */
package com.ralvotec.relio

import android.database.sqlite.SQLiteDatabase

/** SQLite-backed store for call audio verdicts, keyed by (vkey, kind). */
class CallAudioVerdictsDatabase(private val db: SQLiteDatabase) : CallAudioVerdicts.Store {
    init {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE (" +
                "vkey TEXT NOT NULL, kind TEXT NOT NULL, verdict TEXT NOT NULL, " +
                "source TEXT NOT NULL DEFAULT '', rat TEXT NOT NULL DEFAULT '', " +
                "updated_at INTEGER NOT NULL, PRIMARY KEY(vkey, kind))",
        )
    }

    override fun get(key: String, kind: String): CallAudioVerdicts.Row? =
        db.rawQuery(
            "SELECT vkey, kind, verdict, source, rat, updated_at FROM $TABLE " +
                "WHERE vkey=? AND kind=?",
            arrayOf(key, kind),
        ).use { if (it.moveToFirst()) row(it) else null }

    /**
     * INSERT OR REPLACE swaps out any row with the same vkey and kind primary key, so a second put
     * for one pair leaves a single row with the newer values.
     */
    override fun put(row: CallAudioVerdicts.Row) {
        db.execSQL(
            "INSERT OR REPLACE INTO $TABLE(vkey, kind, verdict, source, rat, updated_at) " +
                "VALUES(?,?,?,?,?,?)",
            arrayOf<Any>(row.key, row.kind, row.verdict, row.source, row.rat, row.updatedAt),
        )
    }

    override fun delete(key: String, kind: String) {
        db.execSQL(
            "DELETE FROM $TABLE WHERE vkey=? AND kind=?",
            arrayOf<Any>(key, kind),
        )
    }

    /**
     * Example: prefix "ab" binds length 2, so kinds "ab" and "abx" are deleted while "a" and "xab"
     * are kept.
     */
    override fun deleteKind(prefix: String) {
        // Deletes every kind starting with the prefix; substr avoids LIKE
        // treating characters such as '_' in the prefix as wildcards.
        db.execSQL(
            "DELETE FROM $TABLE WHERE substr(kind, 1, ?) = ?",
            arrayOf<Any>(prefix.length, prefix),
        )
    }

    override fun all(): List<CallAudioVerdicts.Row> = db.rawQuery(
        "SELECT vkey, kind, verdict, source, rat, updated_at FROM $TABLE ORDER BY updated_at DESC",
        null,
    ).use { c ->
        val out = ArrayList<CallAudioVerdicts.Row>()
        // An empty table yields an empty list rather than null.
        while (c.moveToNext()) out += row(c)
        out
    }

    companion object {
        const val TABLE = "call_audio_verdicts"
    }

    /**
     * Reads columns by position 0 to 5, so the SELECT lists in get and all must keep this order.
     */
    private fun row(c: android.database.Cursor) = CallAudioVerdicts.Row(
        key = c.getString(0),
        kind = c.getString(1),
        verdict = c.getString(2),
        source = c.getString(3),
        rat = c.getString(4),
        updatedAt = c.getLong(5),
    )
}
