package com.ralvotec.relio

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.util.Log
import app.tether.adb.AdbdKeep

/**
 * Per-build counts of [AdbdKeep]'s verdicts on a Wi-Fi loss.
 */
object WifiLossVerdicts {
    private const val TAG = "WifiLoss"
    const val TABLE = "wifi_loss_verdicts"

    fun table(db: SQLiteDatabase) {
        // Run before every read and write, so a fresh database gets the table, and repeat calls do
        // nothing.
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (fingerprint TEXT PRIMARY KEY, survived INTEGER NOT NULL DEFAULT 0, returned INTEGER NOT NULL DEFAULT 0, lost INTEGER NOT NULL DEFAULT 0, last TEXT NOT NULL DEFAULT '', updated_at INTEGER NOT NULL)")
    }

    private fun fingerprint(): String = Build.FINGERPRINT ?: "unknown"

    fun column(v: AdbdKeep.WifiLoss): String? = when (v) {
        AdbdKeep.WifiLoss.SURVIVED -> "survived"
        AdbdKeep.WifiLoss.RETURNED -> "returned"
        AdbdKeep.WifiLoss.LOST -> "lost"
        AdbdKeep.WifiLoss.UNKNOWN -> null
    }

    fun add(ctx: Context, v: AdbdKeep.WifiLoss) {
        // UNKNOWN has no column, so there is nothing to count.
        val c = column(v) ?: return
        try {
            val db = RelioDb.get(ctx)
            table(db)
            // Makes sure a row exists so the UPDATE always finds one; a build's first SURVIVED
            // goes from 0 to 1.
            db.execSQL("INSERT OR IGNORE INTO $TABLE(fingerprint, last, updated_at) VALUES(?, '', ?)",
                arrayOf(fingerprint(), System.currentTimeMillis()))
            db.execSQL(
                "UPDATE $TABLE SET $c = $c + 1, last = ?, updated_at = ? WHERE fingerprint = ?",
                arrayOf(v.name.lowercase(), System.currentTimeMillis(), fingerprint())
            )
        } catch (t: Throwable) {
            // Best-effort: a failed write is only logged.
            Log.w(TAG, "not written: ${t.javaClass.simpleName}")
        }
    }

    /** The counts for this build, or null when there are none or the database
     *  can't be read. */
    fun line(ctx: Context): String? = try {
        val db = RelioDb.get(ctx)
        table(db)
        db.rawQuery("SELECT survived, returned, lost FROM $TABLE WHERE fingerprint = ?", arrayOf(fingerprint())).use {
            // Indexes follow the SELECT order, and returned and lost are shown as "came back" and
            // "stopped".
            if (it.moveToFirst()) "survived ${it.getInt(0)}, came back ${it.getInt(1)}, stopped ${it.getInt(2)}" else null
        }
    } catch (_: Throwable) {
        null
    }
}
