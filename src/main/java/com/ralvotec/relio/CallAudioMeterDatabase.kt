/*
 * Keeps a bounded log of call-audio meter records in one SQLite table. add inserts a row and trims
 * back to the newest KEEP by id in one transaction. recent reads up to KEEP rows newest first and
 * parses the optional JSON detail only on request.
 */
package com.ralvotec.relio

import android.database.sqlite.SQLiteDatabase

import org.json.JSONObject

/**
 * The call-audio meter ledger — a ring of the newest KEEP rows.
 * `detail` is an optional JSON forensic, read only when asked for.
 */
class CallAudioMeterDatabase(private val db: SQLiteDatabase) {

    init {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "started_at INTEGER NOT NULL, " +
                "duration_ms INTEGER NOT NULL, " +
                "summary TEXT NOT NULL, " +
                "detail TEXT" +
                ")",
        )
    }

    /**
     * n is clamped to 0..KEEP, so n = 50 reads at most 20 rows and a negative n reads none.
     * Without withDetail the fourth column is a literal NULL, so detail is null, and stored JSON
     * that does not parse also gives null.
     */
    fun recent(n: Int, withDetail: Boolean = false): List<Row> {
        val out = ArrayList<Row>()
        db.rawQuery(
            "SELECT started_at, duration_ms, summary, ${if (withDetail) "detail" else "NULL"} " +
                "FROM $TABLE ORDER BY id DESC LIMIT ${n.coerceIn(0, KEEP)}",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    Row(
                        startedAt = c.getLong(0),
                        durationMs = c.getLong(1),
                        summary = c.getString(2),
                        detail = if (c.isNull(3)) null else runCatching { JSONObject(c.getString(3)) }.getOrNull(),
                    ),
                )
            }
        }
        return out
    }

    /**
     * Record a row and hold the ring at the newest KEEP rows.
     */
    fun add(r: Row) {
        // If the insert or trim throws, setTransactionSuccessful is skipped and endTransaction
        // rolls both back.
        db.beginTransaction()
        try {
            db.execSQL(
                "INSERT INTO $TABLE(started_at, duration_ms, summary, detail) VALUES(?,?,?,?)",
                arrayOf(r.startedAt, r.durationMs, r.summary, r.detail?.toString()),
            )
            // With 20 rows present, the 21st insert is followed by deleting the row with the
            // lowest id.
            db.execSQL("DELETE FROM $TABLE WHERE id NOT IN (SELECT id FROM $TABLE ORDER BY id DESC LIMIT $KEEP)")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    data class Row(
        val startedAt: Long,
        val durationMs: Long,
        val summary: String,
        val detail: JSONObject?,
    )

    companion object {
        const val TABLE = "call_audio_meter"

        /** Ring size. */
        const val KEEP = 20
    }
}
