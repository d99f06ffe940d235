/*
 * Stores one delivery status per SMS id in SQLite, plus a meta table holding a database id and a
 * revision counter. Each stored entry carries a rev, and changes(since) returns entries with a
 * higher rev in rev order, so a caller can page through updates from a cursor. nextRev reads the
 * counter and then writes it without its own transaction, so running it together with store inside
 * tx keeps the increment and the write atomic.
 */
package com.ralvotec.relio.phone

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.UUID

class DeliveryDatabase(private val db: SQLiteDatabase) : DeliveryTables {

    /**
     * INSERT OR IGNORE keeps an existing db_id and rev on later opens; only a new table gets a
     * random id and a rev seeded with the current epoch seconds.
     */
    init {
        db.beginTransaction()
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS relio_sms_delivery (sms_id INTEGER PRIMARY KEY, ref TEXT, st TEXT NOT NULL, at INTEGER NOT NULL, code INTEGER, rev INTEGER NOT NULL)")
            db.execSQL("CREATE INDEX IF NOT EXISTS relio_sms_delivery_rev ON relio_sms_delivery(rev)")
            db.execSQL("CREATE TABLE IF NOT EXISTS relio_delivery_meta (name TEXT PRIMARY KEY, value TEXT NOT NULL)")
            val stamp = UUID.randomUUID().toString()
            db.execSQL("INSERT OR IGNORE INTO relio_delivery_meta(name, value) VALUES('db_id', ?)", arrayOf<Any>(stamp))
            db.execSQL(
                "INSERT OR IGNORE INTO relio_delivery_meta(name, value) VALUES('rev', ?)",
                arrayOf<Any>((System.currentTimeMillis() / 1000).toString()),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun meta(name: String): String? = db.rawQuery("SELECT value FROM relio_delivery_meta WHERE name=?", arrayOf(name)).use { c ->
        if (c.moveToFirst()) c.getString(0) else null
    }

    /**
     * A missing meta row yields an empty string.
     */
    override fun dbId() = meta("db_id").orEmpty()

    /**
     * A missing or non-numeric value reads as 0.
     */
    override fun rev() = meta("rev")?.toLongOrNull() ?: 0

    /**
     * For example, a stored rev of 5 is overwritten with 6, and 6 is returned.
     */
    override fun nextRev(): Long {
        val next = rev() + 1
        db.execSQL("INSERT OR REPLACE INTO relio_delivery_meta(name, value) VALUES('rev', ?)", arrayOf<Any>(next.toString()))
        return next
    }

    private fun entry(c: Cursor) = DeliveryEntry(
        smsId = c.getLong(0),
        ref = if (c.isNull(1)) null else c.getString(1),
        st = c.getString(2),
        at = c.getLong(3),
        code = if (c.isNull(4)) null else c.getInt(4),
        rev = c.getLong(5),
    )

    override fun find(smsId: Long): DeliveryEntry? = db.rawQuery(
        "SELECT sms_id, ref, st, at, code, rev FROM relio_sms_delivery WHERE sms_id=?",
        arrayOf(smsId.toString()),
    ).use { c -> if (c.moveToFirst()) entry(c) else null }

    override fun store(entry: DeliveryEntry) {
        // CONFLICT_REPLACE swaps out the whole row for the same sms_id, so the latest store wins
        // along with its rev.
        db.insertWithOnConflict(
            "relio_sms_delivery",
            null,
            ContentValues().apply {
                put("sms_id", entry.smsId)
                put("st", entry.st)
                put("at", entry.at)
                put("rev", entry.rev)
                if (entry.ref != null) put("ref", entry.ref) else putNull("ref")
                if (entry.code != null) put("code", entry.code) else putNull("code")
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Rows whose rev equals since are excluded, so passing the last rev seen resumes just after
     * it.
     */
    override fun changes(since: Long, limit: Int): List<DeliveryEntry> = db.rawQuery(
        "SELECT sms_id, ref, st, at, code, rev FROM relio_sms_delivery WHERE rev>? ORDER BY rev LIMIT $limit",
        arrayOf(since.toString()),
    ).use { c -> buildList { while (c.moveToNext()) add(entry(c)) } }

    override fun states(ids: Collection<Long>): Map<Long, String> {
        val out = HashMap<Long, String>()
        // Ids are deduplicated and queried in chunks of 200 to keep each IN list bounded; ids with
        // no row are simply absent from the result.
        ids.distinct().chunked(200).forEach { part ->
            val marks = part.joinToString(",")
            db.rawQuery("SELECT sms_id, st FROM relio_sms_delivery WHERE sms_id IN ($marks)", null).use { c ->
                while (c.moveToNext()) out[c.getLong(0)] = c.getString(1)
            }
        }
        return out
    }

    /**
     * Removes entries whose at is strictly below before and returns the number of rows deleted.
     */
    override fun prune(before: Long): Int = db.delete("relio_sms_delivery", "at<?", arrayOf(before.toString()))

    /**
     * If block throws, setTransactionSuccessful is skipped, and endTransaction rolls back
     * everything block wrote.
     */
    override fun <T> tx(block: () -> T): T {
        db.beginTransaction()
        try {
            val out = block()
            db.setTransactionSuccessful()
            return out
        } finally {
            db.endTransaction()
        }
    }
}
