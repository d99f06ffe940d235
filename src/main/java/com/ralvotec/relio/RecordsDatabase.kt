/*
 * Keeps versioned key/value records in SQLite: one table per shared record kind, plus a
 * reply-recovery table keyed by a central and an id. The constructor builds the schema
 * idempotently and seeds a database id and a revision counter in the meta table. Writers take a
 * number from nextRev, stamp items with it and pass them to store. Readers page through changes by
 * passing the last revision they saw. nextRev reads the counter and then writes it, so tx is what
 * keeps both steps in one transaction.
 */
package com.ralvotec.relio

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import java.util.UUID

class RecordsDatabase(private val db: SQLiteDatabase) : RecordsTables {
    init {
        db.beginTransaction()
        try {
            for (tbl in RecordsRules.SHARED) {
                // A row with a NULL value keeps its key and rev, so changes still reports it while
                // liveRows skips it.
                db.execSQL("CREATE TABLE IF NOT EXISTS ${table(tbl)} (key TEXT PRIMARY KEY, value TEXT, at INTEGER NOT NULL, rev INTEGER NOT NULL)")
                // Supports the rev > bound scans that changes runs on every shared table.
                db.execSQL("CREATE INDEX IF NOT EXISTS ${table(tbl)}_rev ON ${table(tbl)}(rev)")
            }
            // The composite key lets the same id exist once per central, and the fields sit in
            // their own columns rather than as encoded text.
            db.execSQL("CREATE TABLE IF NOT EXISTS relio_reply_recovery (central TEXT NOT NULL, id TEXT NOT NULL, number TEXT NOT NULL, body TEXT NOT NULL, updated_at INTEGER NOT NULL, cleared INTEGER NOT NULL DEFAULT 0, at INTEGER NOT NULL, rev INTEGER NOT NULL, PRIMARY KEY(central, id))")
            db.execSQL("CREATE INDEX IF NOT EXISTS relio_reply_recovery_rev ON relio_reply_recovery(central, rev)")
            db.execSQL("CREATE TABLE IF NOT EXISTS relio_records_meta (name TEXT PRIMARY KEY, value TEXT NOT NULL)")
            // INSERT OR IGNORE leaves an existing id and counter alone when the database is
            // reopened.
            db.execSQL("INSERT OR IGNORE INTO relio_records_meta(name, value) VALUES('db_id', ?)", arrayOf(UUID.randomUUID().toString()))
            // A new counter starts at the current time in seconds, not at zero.
            db.execSQL("INSERT OR IGNORE INTO relio_records_meta(name, value) VALUES('rev', ?)", arrayOf((System.currentTimeMillis() / 1000).toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Falls back to an empty id, and rev falls back to 0, when the meta row is missing or
     * unparsable.
     */
    override fun dbId(): String = meta("db_id") ?: ""
    override fun rev(): Long = meta("rev")?.toLongOrNull() ?: 0
    /**
     * With a stored rev of 41, this returns 42 and saves 42 as the new counter.
     */
    override fun nextRev(): Long = (rev() + 1).also {
        db.execSQL("INSERT OR REPLACE INTO relio_records_meta(name, value) VALUES('rev', ?)", arrayOf(it.toString()))
    }

    override fun find(tbl: String, central: String, key: String): RecordItem? {
        // Only recovery lookups are narrowed by central; the shared tables ignore it.
        if (tbl == "reply_recovery") {
            db.rawQuery("SELECT id, number, body, updated_at, cleared, at, rev FROM relio_reply_recovery WHERE central=? AND id=?", arrayOf(central, key)).use { c ->
                return if (c.moveToFirst()) recovery(c) else null
            }
        }
        db.rawQuery("SELECT key, value, at, rev FROM ${table(tbl)} WHERE key=?", arrayOf(key)).use { c ->
            return if (c.moveToFirst()) RecordItem(tbl, c.getString(0), RecordsRules.decode(tbl, c.getStringOrNull(1)), c.getLong(2), c.getLong(3)) else null
        }
    }

    override fun store(central: String, item: RecordItem) {
        if (item.tbl == "reply_recovery") {
            // The cast fails on a non-JSONObject value, and the getters throw JSONException when a
            // field is missing.
            val v = item.v as JSONObject
            db.execSQL("INSERT OR REPLACE INTO relio_reply_recovery(central, id, number, body, updated_at, cleared, at, rev) VALUES(?,?,?,?,?,?,?,?)",
                arrayOf(central, item.key, v.getString("number"), v.getString("body"), v.getLong("updatedAt"), if (v.getBoolean("cleared")) 1 else 0, item.at, item.rev))
            return
        }
        // A null value is written as SQL NULL rather than encoded.
        db.execSQL("INSERT OR REPLACE INTO ${table(item.tbl)}(key, value, at, rev) VALUES(?,?,?,?)",
            arrayOf(item.key, item.v?.let(RecordsRules::encode), item.at, item.rev))
    }

    /**
     * ORDER BY and LIMIT apply to the whole union, so since=10 with limit=2 returns the two lowest
     * revisions above 10 from any table. Each branch fills with NULL the columns it lacks.
     */
    override fun changes(since: Long, central: String, limit: Int): List<RecordItem> {
        // ?1 is the revision bound, ?2 the central; both are reused across every UNION part
        val sql = RecordsRules.SHARED.joinToString(" UNION ALL ") { tbl ->
            "SELECT '$tbl' AS tbl, key, value, NULL AS number, NULL AS body, NULL AS updated, NULL AS cleared, at, rev FROM ${table(tbl)} WHERE rev > ?1"
        } + " UNION ALL SELECT 'reply_recovery', id, NULL, number, body, updated_at, cleared, at, rev FROM relio_reply_recovery WHERE central = ?2 AND rev > ?1 ORDER BY rev LIMIT $limit"
        db.rawQuery(sql, arrayOf(since.toString(), central)).use { c ->
            return buildList {
                while (c.moveToNext()) {
                    val tbl = c.getString(0)
                    // Recovery rows are rebuilt with the same JSON keys that store reads.
                    val v: Any? = if (tbl == "reply_recovery") JSONObject().put("number", c.getString(3)).put("body", c.getString(4)).put("updatedAt", c.getLong(5)).put("cleared", c.getInt(6) != 0) else RecordsRules.decode(tbl, if (c.isNull(2)) null else c.getString(2))
                    add(RecordItem(tbl, c.getString(1), v, c.getLong(7), c.getLong(8)))
                }
            }
        }
    }

    override fun recoveries(central: String): List<RecordItem> {
        db.rawQuery("SELECT id, number, body, updated_at, cleared, at, rev FROM relio_reply_recovery WHERE central=? ORDER BY rev", arrayOf(central)).use { c ->
            return buildList { while (c.moveToNext()) add(recovery(c)) }
        }
    }
    override fun deleteRecovery(central: String, key: String) = db.execSQL("DELETE FROM relio_reply_recovery WHERE central=? AND id=?", arrayOf(central, key))
    override fun deleteRecoveries(central: String): Int = db.delete("relio_reply_recovery", "central=?", arrayOf(central))
    override fun recoveryCentrals(): Set<String> = db.rawQuery("SELECT DISTINCT central FROM relio_reply_recovery", null).use { HashSet<String>().apply { while (it.moveToNext()) add(it.getString(0)) } }
    /**
     * The count includes rows whose value is NULL.
     */
    override fun count(tbl: String): Int = db.rawQuery("SELECT COUNT(*) FROM ${table(tbl)}", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    /**
     * The transaction commits only if block returns normally; an exception rolls it back and
     * propagates.
     */
    override fun <T> tx(block: () -> T): T {
        db.beginTransaction()
        try {
            return block().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }
    private fun meta(name: String): String? = db.rawQuery("SELECT value FROM relio_records_meta WHERE name=?", arrayOf(name)).use {
        if (it.moveToFirst()) it.getString(0) else null
    }
    /**
     * Expects the column order id, number, body, updated_at, cleared, at, rev that find and
     * recoveries select.
     */
    private fun recovery(c: Cursor, tbl: String = "reply_recovery"): RecordItem = RecordItem(tbl, c.getString(0), JSONObject().put("number", c.getString(1)).put("body", c.getString(2)).put("updatedAt", c.getLong(3)).put("cleared", c.getInt(4) != 0), c.getLong(5), c.getLong(6))
    companion object {
        fun table(tbl: String) = "relio_$tbl"
        val TABLES = RecordsRules.TABLES.map(::table)
        fun liveRows(db: SQLiteDatabase, tbl: String): Map<String, String> {
            // Names outside SHARED, such as reply_recovery, throw IllegalArgumentException.
            require(tbl in RecordsRules.SHARED); return HashMap<String, String>().also {
                db.rawQuery("SELECT key, value FROM ${table(tbl)} WHERE value IS NOT NULL", null).use { c -> while (c.moveToNext()) it[c.getString(0)] = c.getString(1) }
            }
        }
    }
}
/**
 * Checks for NULL first so a missing value becomes null rather than passing through getString.
 */
private fun Cursor.getStringOrNull(i: Int) = if (isNull(i)) null else getString(i)
