/*
 * Stores support pages in a SQLite table keyed by room and cursor. The table is created lazily on
 * first use in the process, and old non-latest pages are trimmed after every write.
 */
package com.ralvotec.relio

import android.content.Context
import android.database.sqlite.SQLiteDatabase

class SupportPages(ctx: Context) : SupportMailbox.Pages {
    private val app = ctx.applicationContext

    private fun <T> open(block: (SQLiteDatabase) -> T): T {
        val db = RelioDb.get(app)
        // The flag lives in the companion, so all instances share it, and CREATE TABLE runs once
        // per process.
        if (!created) synchronized(SupportPages::class.java) {
            if (!created) {
                db.execSQL("CREATE TABLE IF NOT EXISTS support_pages(room TEXT NOT NULL,cursor INTEGER NOT NULL,data TEXT NOT NULL,saved INTEGER NOT NULL,PRIMARY KEY(room,cursor))")
                created = true
            }
        }
        return block(db)
    }
    override fun get(room: String, cursor: Long) = open { db ->
        db.rawQuery("SELECT data FROM support_pages WHERE room=? AND cursor=?",
            arrayOf(room, cursor.toString())).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    override fun put(room: String, cursor: Long, page: String) = open { db ->
        db.beginTransaction(); try {
            db.execSQL("INSERT OR REPLACE INTO support_pages VALUES(?,?,?,?)",
                arrayOf<Any>(room, cursor, page, System.currentTimeMillis()))
            // Within the room, pages other than the LATEST cursor are capped at the 20 most
            // recently saved. This trim never removes the LATEST page, and it runs in the same
            // transaction as the insert.
            db.execSQL("DELETE FROM support_pages WHERE room=? AND cursor<>? AND rowid NOT IN " +
                "(SELECT rowid FROM support_pages WHERE room=? AND cursor<>? ORDER BY saved DESC LIMIT 20)",
                arrayOf<Any>(room, SupportMailbox.LATEST, room, SupportMailbox.LATEST))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    private companion object {
        @Volatile private var created = false
    }
}
