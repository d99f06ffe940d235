/*
 * Keeps recording rows in the SQLite table `call_recordings`, each with an id, an owner, a numeric
 * rev and JSON metadata. The constructor creates or upgrades the table before any query runs.
 * Every read turns cursor rows into Row objects through one shared parser. Callers page by owner
 * in rev order, and new revs come from the largest rev on disk.
 */
package com.ralvotec.relio

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.ralvotec.relio.RecordingStore.Row
import org.json.JSONObject

/**
 * Recording catalog in `call_recordings`. Tables from before the `owner` and `rev` columns are
 * migrated in place; rows without an owner are tagged `legacy`.
 */
class RecordingsDatabase(private val db: SQLiteDatabase) : RecordingStore.Catalog {
    init {
        // The steps run in one transaction, so if any fails, endTransaction rolls back the added
        // columns and the owner backfill together.
        db.beginTransaction()
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS call_recordings (id TEXT PRIMARY KEY, metadata TEXT NOT NULL)")
            val cols = RelioDb.columns(db, "call_recordings")
            if ("owner" !in cols) db.execSQL("ALTER TABLE call_recordings ADD COLUMN owner TEXT")
            if ("rev" !in cols) db.execSQL("ALTER TABLE call_recordings ADD COLUMN rev INTEGER NOT NULL DEFAULT 0")
            // The added owner column starts out null on old rows, so this tags them; on later
            // opens it touches only rows stored with a null owner.
            db.execSQL("UPDATE call_recordings SET owner=? WHERE owner IS NULL", arrayOf("legacy"))
            db.execSQL("CREATE INDEX IF NOT EXISTS call_recordings_owner_rev ON call_recordings(owner, rev)")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The column indexes depend on every SELECT listing id, owner, rev, metadata in that order.
     */
    private fun row(c: Cursor): Row? = try {
        Row.of(c.getString(0), c.getString(1), c.getLong(2), JSONObject(c.getString(3)))
    } catch (t: Throwable) {
        // A row that fails to parse is skipped.
        null
    }

    override fun find(id: String): Row? =
        db.rawQuery("SELECT id, owner, rev, metadata FROM call_recordings WHERE id=?", arrayOf(id)).use {
            if (it.moveToFirst()) row(it) else null
        }

    override fun put(row: Row) {
        // REPLACE overwrites the whole row for an existing id, owner and rev included.
        db.execSQL(
            "INSERT OR REPLACE INTO call_recordings(id, metadata, owner, rev) VALUES(?,?,?,?)",
            arrayOf(row.id, row.metadata().toString(), row.owner, row.rev),
        )
    }

    /**
     * The rev bound is exclusive, so passing the last rev seen resumes after it: rev 5 with limit
     * 2 returns revs 6 and 7. Skipped rows can make a page shorter than limit.
     */
    override fun since(owner: String, rev: Long, limit: Int): List<Row> =
        db.rawQuery(
            "SELECT id, owner, rev, metadata FROM call_recordings WHERE owner=? AND rev>? ORDER BY rev LIMIT $limit",
            arrayOf(owner, rev.toString()),
        ).use { c ->
            buildList {
                while (c.moveToNext()) row(c)?.let(::add)
            }
        }

    // The largest rev on disk, or 0 for an empty table.
    override fun rev(): Long = db.rawQuery("SELECT COALESCE(MAX(rev), 0) FROM call_recordings", null).use {
        if (it.moveToFirst()) it.getLong(0) else 0L
    }

    /**
     * With a largest rev of 7 this gives 8; an empty table gives 1.
     */
    override fun nextRev(): Long = rev() + 1

    override fun owners(): Set<String> =
        db.rawQuery("SELECT DISTINCT owner FROM call_recordings", null).use { c ->
            buildSet { while (c.moveToNext()) if (!c.isNull(0)) add(c.getString(0)) }
        }

    /**
     * Returns the number of rows deleted.
     */
    override fun deleteOwner(owner: String): Int = db.delete("call_recordings", "owner=?", arrayOf(owner))

    override fun legacy(): Int =
        db.rawQuery("SELECT COUNT(*) FROM call_recordings WHERE owner=?", arrayOf("legacy"))
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }
}
