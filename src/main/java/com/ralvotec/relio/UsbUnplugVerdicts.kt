package com.ralvotec.relio

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.util.Log
import app.tether.adb.UsbUnplugWatch
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Per-build ([Build.FINGERPRINT]) counts of the USB unplug verdicts observed so far, kept in a
 * table of the app's database.
 *
 * A failed read yields no evidence; a failed write is logged and dropped.
 *
 * Only a STOPS or SURVIVES verdict is learned from. An absent row means "no observation yet".
 */
internal object UsbUnplugVerdicts {
    private const val TAG = "UsbUnplug"

    /** The table holding the counts. */
    const val TABLE = "usb_unplug_verdicts"

    /**
     * Called before every read and write, so the table exists even in a database created without
     * it; IF NOT EXISTS makes repeat calls harmless.
     */
    fun table(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE ("
                + "fingerprint TEXT PRIMARY KEY, "
                + "stops INTEGER NOT NULL DEFAULT 0, "
                + "survives INTEGER NOT NULL DEFAULT 0, "
                + "last TEXT NOT NULL DEFAULT '', "
                + "updated_at INTEGER NOT NULL)",
        )
    }

    /**
     * A null fingerprint makes all such builds share the one "unknown" row.
     */
    private fun fingerprint(): String = Build.FINGERPRINT ?: "unknown"

    private val reading = AtomicBoolean()

    /**
     * The last read, remembered against the [Build.FINGERPRINT] it was read for and checked before
     * every use, so a changed build simply re-reads.
     */
    @Volatile
    private var cached: Pair<String, UsbUnplugWatch.Seen?>? = null

    /**
     * The evidence for this build. Null when nothing is known.
     *
     * Never blocks the main thread: a cache hit answers immediately; on the main thread a miss starts
     * a background read and answers null; anywhere else a miss reads inline. [reading] keeps at most
     * one background read running.
     */
    fun seen(ctx: Context): UsbUnplugWatch.Seen? {
        val fingerprint = fingerprint()
        // A cached null is also a hit, so an absent or unreadable row is not re-queried until the
        // build changes or add() clears the cache.
        cached?.takeIf { it.first == fingerprint }.let { hit ->
            if (hit != null) return hit.second
        }
        if (RelioDb.onMain()) {
            val app = ctx.applicationContext
            // Only the caller that flips false to true starts a thread; other main-thread misses
            // just answer null.
            if (reading.compareAndSet(false, true)) {
                Thread(
                    {
                        try {
                            // Through the one read, so the warm-up fills the same cache.
                            seen(app)
                        } finally {
                            // Reset even if the read throws, so a later miss can start another
                            // warm-up.
                            reading.set(false)
                        }
                    },
                    "usb-verdicts",
                ).start()
            }
            return null
        }
        return try {
            val db = RelioDb.get(ctx).also(::table)
            db.rawQuery("SELECT stops, survives FROM $TABLE WHERE fingerprint = ?", arrayOf(fingerprint))
                .use { c -> if (c.moveToFirst()) UsbUnplugWatch.Seen(c.getInt(0), c.getInt(1)) else null }
        } catch (t: Throwable) {
            // A failed read counts as no evidence.
            Log.w(TAG, "not read: ${t.javaClass.simpleName}")
            // This null is cached like a real answer, so one failure stands until the build
            // changes or a write clears the cache.
            null
        }.also { cached = fingerprint to it }
    }

    /** Learn from one decisive observation on this build. Best-effort and inert for anything else. */
    fun add(ctx: Context, verdict: UsbUnplugWatch.Verdict) {
        // Only these two verdicts pick a column; any other verdict returns before the database is
        // opened.
        val column = when (verdict) {
            UsbUnplugWatch.Verdict.STOPS -> "stops"
            UsbUnplugWatch.Verdict.SURVIVES -> "survives"
            else -> return
        }
        val fingerprint = fingerprint()
        try {
            val db = RelioDb.get(ctx).also(::table)
            // Creates the zero row only when absent, so the UPDATE below always has a row to count
            // on.
            db.execSQL(
                "INSERT OR IGNORE INTO $TABLE(fingerprint, stops, survives, last, updated_at) VALUES(?, 0, 0, '', ?)",
                arrayOf(fingerprint, System.currentTimeMillis()),
            )
            // The column name comes only from the when above, so just "stops" or "survives" is
            // ever interpolated.
            db.execSQL(
                "UPDATE $TABLE SET $column = $column + 1, last = ?, updated_at = ? WHERE fingerprint = ?",
                arrayOf(verdict.name.lowercase(Locale.ROOT), System.currentTimeMillis(), fingerprint),
            )
            // The next consult re-reads the updated counts.
            cached = null
        } catch (t: Throwable) {
            Log.w(TAG, "not written: ${t.javaClass.simpleName}")
        }
    }
}
