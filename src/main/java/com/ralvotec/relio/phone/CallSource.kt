package com.ralvotec.relio.phone

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.util.Log
import app.tether.TetherApp
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Reads the system call log, or [PhoneDemo]'s exemplar while one is active, and tells listeners when
 * the log changes. Reading needs [android.Manifest.permission.READ_CALL_LOG]; [canRead] reports whether
 * either source is available.
 */
class CallSource private constructor(private val app: TetherApp) {

    /** The call log is readable: granted for real, or there is an exemplar standing in. */
    fun canRead(): Boolean =
        PhoneDemo.active != null ||
            app.checkSelfPermission(Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED

    // ---- change stream ------------------------------------------------------------------------
    //
    // One ContentObserver feeds every listener; bursts of changes are coalesced into one call.

    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    private var observer: ContentObserver? = null

    /** Runs every listener; a listener that throws does not stop the others. */
    private val settle = Runnable { for (l in listeners) runCatching { l() } }

    /** Adds a listener and registers the observer if it is not yet registered and the log is readable. */
    fun addListener(l: () -> Unit) {
        listeners.add(l)
        observe()
    }

    /**
     * This does not unregister the observer. With no listeners left, settle simply runs nothing.
     */
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    private fun observe() {
        // The observer is registered at most once. While the log is unreadable nothing is
        // registered, and a later addListener tries again.
        if (observer != null || !canRead()) return
        // Each change restarts a 300 ms wait on the main thread, so listeners run once the writes settle.
        val o = object : ContentObserver(main) {
            // The observer was built on the main handler, so this runs on the main thread and
            // cannot race the posted settle run.
            override fun onChange(selfChange: Boolean) {
                main.removeCallbacks(settle)
                main.postDelayed(settle, 300L)
            }
        }
        try {
            // Passing true for descendants makes changes under individual call URIs notify as
            // well.
            app.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, o)
            // This is set only after registration succeeds, so a refused registration leaves it
            // null for a retry.
            observer = o
        } catch (_: SecurityException) {
            // The grant was taken back between canRead() and this; the next addListener retries.
        }
    }

    // ---- reads ----------------------------------------------------------------------------------

    /**
     * Newest first, at most [limit] rows. [number] keeps only calls from that key.
     *
     * Returns null when the call log cannot be read right now; an empty list means nothing matched.
     */
    fun calls(limit: Int, number: String? = null): List<CallItem>? {
        val key = CallRows.numberFilter(number)
        // While an exemplar is active it is read instead of the live log.
        PhoneDemo.active?.let { exemplar ->
            return exemplar.calls().filter { CallRows.matches(it, key) }.take(limit)
        }
        if (!canRead()) return null
        val out = ArrayList<CallItem>()
        // A filter that matches no number reads nothing.
        if (key != null && key.isEmpty()) return out
        val cols = arrayOf(
            CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE,
            CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.PHONE_ACCOUNT_ID,
            CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NUMBER_LABEL,
        )
        try {
            // Selection, sort order and limit are passed as Bundle query arguments.
            val args = Bundle().apply {
                // Narrow by the key's last seven digits; the exact key is checked per row below.
                if (key != null) {
                    putString(
                        ContentResolver.QUERY_ARG_SQL_SELECTION,
                        "${CallLog.Calls.NUMBER} LIKE ?",
                    )
                    // For example, key "15551234567" gives pattern "%1234567", which matches any
                    // number ending in those digits. A key shorter than seven is used whole.
                    putStringArray(
                        ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                        arrayOf("%${key.takeLast(7)}"),
                    )
                }
                putString(
                    ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                    "${CallLog.Calls.DATE} DESC",
                )
                // The provider caps rows before the exact-key check below, so a keyed read can
                // return fewer than limit even when more matches exist.
                putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
            }
            app.contentResolver.query(CallLog.Calls.CONTENT_URI, cols, args, null)?.use { c ->
                while (out.size < limit && c.moveToNext()) {
                    // A null number becomes "" so matchKey and CallItem always get a string.
                    val number = c.getString(1) ?: ""
                    // The last-seven narrowing alone is not the caller's key: keep only rows whose
                    // full match key equals it.
                    if (key != null && AddressKeys.matchKey(number) != key) continue
                    // Column indices follow the order of cols.
                    out.add(
                        CallItem(
                            id = c.getLong(0),
                            number = number,
                            cachedName = c.getString(2)?.takeIf { it.isNotBlank() },
                            date = c.getLong(3),
                            duration = c.getInt(4),
                            type = c.getInt(5),
                            sub = app.sims.subForAccountId(c.getString(6)),
                            numberType = if (c.isNull(7)) null else c.getInt(7),
                            numberLabel = c.getString(8),
                        ),
                    )
                }
            }
        } catch (_: SecurityException) {
            return null // the grant was taken back between canRead() and this query
        } catch (e: RuntimeException) {
            // A provider that refuses the query yields the rows read so far; the failure is logged.
            Log.w("RelioPhone", "call log not readable: ${e.javaClass.simpleName}")
        }
        // After a provider failure this may hold only the rows read before it.
        return out
    }

    /** The newest call's id, or 0 on an empty or unreadable log. */
    fun newestId(): Long = calls(1)?.firstOrNull()?.id ?: 0L

    companion object {
        @Volatile private var instance: CallSource? = null

        /** The process-wide source, bound to the application context - the one every reader shares. */
        fun get(ctx: Context): CallSource = instance ?: synchronized(this) {
            // The cast requires the application to be a TetherApp. The second null check stops two
            // threads from both creating an instance.
            instance ?: CallSource((ctx.applicationContext as TetherApp)).also { instance = it }
        }
    }
}
