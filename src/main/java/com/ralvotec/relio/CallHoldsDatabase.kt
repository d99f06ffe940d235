/*
 * Stores call hold episodes in a SQLite table that is created on construction, so add and recent
 * work right after the constructor returns. Each add inserts one row and trims the table to the
 * newest 200 by id in the same transaction; recent reads rows back newest first, decoding the
 * stored outcome text through Outcome.of.
 */
package com.ralvotec.relio

import android.database.sqlite.SQLiteDatabase

// SQLite-backed log of call hold episodes.
class CallHoldsDatabase(private val db: SQLiteDatabase) : CallLinkHold.Log {
    init {
        // IF NOT EXISTS lets an existing table be reused as is.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "started_at INTEGER NOT NULL, " +
                "duration_ms INTEGER NOT NULL, " +
                "grace_s INTEGER NOT NULL, " +
                "outcome TEXT NOT NULL, " +
                "calls_ended INTEGER NOT NULL DEFAULT 0, " +
                "client TEXT)",
        )
    }

    override fun add(episode: CallLinkHold.Episode) {
        // Insert and trim share one transaction: if either statement throws, endTransaction runs
        // without success and both are rolled back.
        db.beginTransaction()
        try {
            db.execSQL(
                "INSERT INTO $TABLE(started_at, duration_ms, grace_s, outcome, calls_ended, client) VALUES(?,?,?,?,?,?)",
                arrayOf(
                    episode.startedAt,
                    episode.durationMs,
                    episode.graceSeconds,
                    episode.outcome.wire,
                    episode.callsEnded,
                    episode.client,
                ),
            )
            // Keep only the newest 200 rows.
            db.execSQL("DELETE FROM $TABLE WHERE id NOT IN (SELECT id FROM $TABLE ORDER BY id DESC LIMIT 200)")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // Newest first; rows whose outcome no longer decodes are skipped.
    override fun recent(n: Int): List<CallLinkHold.Episode> {
        val out = mutableListOf<CallLinkHold.Episode>()
        // The limit is clamped to 0..200, the trim cap; a negative n gives LIMIT 0 and an empty
        // list.
        db.rawQuery(
            "SELECT started_at, duration_ms, grace_s, outcome, calls_ended, client FROM $TABLE ORDER BY id DESC LIMIT ${n.coerceIn(0, 200)}",
            null,
        ).use {
            while (it.moveToNext()) {
                // Skipped rows still count toward the limit, so fewer than n episodes may come
                // back.
                val outcome = CallLinkHold.Outcome.of(it.getString(3)) ?: continue
                out += CallLinkHold.Episode(
                    startedAt = it.getLong(0),
                    durationMs = it.getLong(1),
                    graceSeconds = it.getInt(2),
                    outcome = outcome,
                    callsEnded = it.getInt(4),
                    client = if (it.isNull(5)) null else it.getString(5),
                )
            }
        }
        return out
    }

    companion object {
        const val TABLE = "call_link_holds"
    }
}
