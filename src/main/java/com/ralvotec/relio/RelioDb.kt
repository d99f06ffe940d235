package com.ralvotec.relio

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * One database connection for the life of the process. Every
 * table is opened through [get] instead of an opener of its own,
 * so every thread writes into the same handle.
 *
 * This file owns only the connection.
 */
internal object RelioDb {
    const val NAME = "relio.db"

    /** The shared handle, opened on first use. */
    @JvmStatic
    fun get(ctx: Context): SQLiteDatabase = handle ?: first(ctx)

    private fun first(ctx: Context): SQLiteDatabase {
        // Only a wait on the main thread is timed and logged.
        val mainThread = onMain()
        // Zero marks "not timed", so the log step below runs only on the main thread.
        val t0 = if (mainThread) System.nanoTime() else 0L
        // The lock is taken only after get found no handle. The second check inside it means two
        // threads racing here open the file once and both return that one handle.
        val db = synchronized(this) {
            handle ?: ctx.applicationContext
                .openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null)
                .also { handle = it }
        }
        if (t0 != 0L) {
            ((System.nanoTime() - t0) / 1_000_000L).let { ms ->
                RelioLogRing.add(
                    "RelioDb",
                    waited(opener(Thread.currentThread().stackTrace), ms),
                    "W"
                )
            }
        }
        return db
    }

    /** The log line for a main-thread wait on the open. */
    internal fun waited(opener: String, ms: Long): String =
        "the main thread stood $ms ms for the database: $opener"

    /** Whether this thread is the main looper's; false if that cannot be told. */
    internal fun onMain(): Boolean = try {
        android.os.Looper.myLooper() != null &&
            android.os.Looper.myLooper() == android.os.Looper.getMainLooper()
    } catch (_: Throwable) {
        // Any throw while asking Looper counts as not main, so the open is simply not timed.
        false
    }

    /**
     * The first frame of Relio or Tether code outside this class,
     * as "Class.method", or "unknown" when there is none.
     */
    internal fun opener(stack: Array<StackTraceElement>): String {
        // The stack starts with getStackTrace and this object's own frames. The prefix test skips
        // them, and nested classes of RelioDb, to reach the caller.
        val ours = stack.firstOrNull {
            (it.className.startsWith("com.ralvotec.relio.") ||
                it.className.startsWith("app.tether.")) &&
                !it.className.startsWith(RelioDb::class.java.name)
        } ?: return "unknown"
        // For example, a frame in com.ralvotec.relio.phone.SmsDelivery.ledger gives
        // "SmsDelivery.ledger".
        return "${ours.className.substringAfterLast('.')}.${ours.methodName}"
    }

    /**
     * Volatile so the unlocked read in get sees a handle set inside synchronized.
     */
    @Volatile
    private var handle: SQLiteDatabase? = null

    /**
     * Write one set of tables inside one transaction. A run that
     * threw halfway through commits nothing.
     */
    fun create(db: SQLiteDatabase, tables: SQLiteDatabase.() -> Unit) {
        // endTransaction in finally rolls back unless setTransactionSuccessful was reached. An
        // exception from tables still propagates after the rollback.
        db.beginTransaction()
        try {
            tables(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Does the database have this table, before anything is read. */
    fun hasTable(db: SQLiteDatabase, table: String): Boolean =
        db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf(table)
        ).use { it.moveToFirst() }

    /** The columns a table actually has, read through PRAGMA table_info. */
    fun columns(db: SQLiteDatabase, table: String): Set<String> =
        db.rawQuery("PRAGMA table_info(\"${table.replace("\"", "")}\")", null).use { c ->
            HashSet<String>().apply {
                // The index is -1 when no "name" column comes back; then rows are walked but
                // nothing is added. A table that does not exist gives no rows and so an empty set.
                val j = c.getColumnIndex("name")
                while (c.moveToNext()) if (j >= 0) add(c.getString(j))
            }
        }
}
