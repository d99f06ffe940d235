package com.ralvotec.relio

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.provider.CallLog
import android.provider.Telephony
import android.util.Log
import app.tether.TetherApp
import app.tether.core.ext.ExtensionLink
import app.tether.link.LinkLog
import app.tether.telecom.CallRegistry
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONException

/**
 * Assembles the Records slice: owns the two Records stores ([RecordsBook] and [RecordingStore]),
 * supplies their seams to the RELIO extensions, and runs the one-time import of RELIO 0.1.x's data.
 *
 * Everything that touches Tether (the link's `peerKey`, the installed extensions) sits behind
 * `runCatching`, so a store write or a status query never fails because Tether is not ready.
 */
class RelioRecords private constructor(private val ctx: Context) :
    RelioRecordsExtension.Backend, RelioRecordingsExtension.Backend {

    private val tables = RecordsDatabase(RelioDb.get(ctx))

    override val book = RecordsBook(tables).apply {
        // `changeListeners` is initialized after this property. The lambda reads it only when it
        // is invoked.
        onChanged = {
            // Refresh the records extensions' status; runCatching: an extension that is missing or
            // not started must never break the store write that triggered this.
            runCatching {
                app.hub.extensions.extensions.filterIsInstance<RelioRecordsExtension>()
                    .forEach { it.statusChanged() }
            }
            // Then every plain change listener, each isolated from the others' failures.
            changeListeners.forEach { runCatching { it() } }
        }
    }

    /** Plain store-change callbacks. */
    val changeListeners: CopyOnWriteArrayList<() -> Unit> = CopyOnWriteArrayList()

    /** One table as plain rows. */
    fun rows(tbl: String): Map<String, String> = RecordsDatabase.liveRows(RelioDb.get(ctx), tbl)

    override val recordings = RecordingStore(
        RecordingsDatabase(RelioDb.get(ctx)),
        File(ctx.filesDir, "call-recordings"),
        { System.currentTimeMillis() },
        { tables.dbId() },
    ).apply {
        setOnChanged {
            // runCatching keeps a store write from ever failing on the extension side.
            runCatching {
                app.hub.extensions.extensions.filterIsInstance<RelioRecordingsExtension>()
                    .forEach { it.statusChanged() }
            }
        }
    }

    /**
     * `ctx` is the application context from get(). The cast fails if the application is not a
     * TetherApp, which the runCatching wrappers absorb where they are used.
     */
    private val app get() = ctx as TetherApp

    // ── RelioRecordsExtension.Backend ───────────────────────────────────────────────────────────

    override fun central(link: ExtensionLink): String? {
        val key = runCatching { app.hub.peerKey(link) }.getOrNull() ?: return null
        // An unknown key yields null, so no legacy checkpoints are adopted for it.
        if (!app.keys.isKnown(key)) return null // only keys of a known pairing count
        return FileKeys.centralId(key).also { central ->
            adoptLegacy(central)
        }
    }

    /**
     * Move reply checkpoints kept under the `legacy` stand-in onto [central], but only when exactly
     * one iPhone is paired and that pairing is [central].
     */
    private fun adoptLegacy(central: String) {
        if (!book.hasRecoveries("legacy")) return
        val pairings = app.keys.centrals()
        // With zero or several pairings, the owner of the legacy checkpoints is ambiguous, so they
        // stay under `legacy`.
        if (pairings.size != 1) return
        if (FileKeys.centralId(pairings.single().key) != central) return
        val adopted = book.adopt("legacy", central)
        if (adopted > 0) {
            LinkLog.add("records: $adopted reply checkpoint(s) from RELIO before the Tether core kept for the paired iPhone")
        }
    }

    /**
     * Drop a forgotten iPhone's reply checkpoints AND recording backups.
     */
    fun forget(central: String) {
        val recoveries = book.forgetCentral(central)
        val files = recordings.forget(central)
        // Logs only when something was actually deleted.
        if (recoveries + files > 0) {
            log("records: a forgotten iPhone's $recoveries reply checkpoint(s) and $files " +
                "recording backup(s) deleted")
        }
    }

    /**
     * Drop reply checkpoints AND recording backups of centrals that are no longer paired.
     */
    fun tidy() {
        // With no pairings the keep set is empty. If reading the pairings throws, nothing is
        // deleted.
        val keep = app.keys.centrals().map { FileKeys.centralId(it.key) }.toSet()
        val recoveries = book.retain(keep)
        val files = recordings.retain(keep)
        if (recoveries + files > 0) {
            log("records: $recoveries reply checkpoint(s) and $files recording backup(s) of " +
                "unpaired iPhones deleted")
        }
    }

    // Whether a call is in progress: ask the Tether core; if that fails, fall back to the call registry.
    override fun busy(): Boolean = runCatching { app.hub.callBusy() }.getOrElse {
        CallRegistry.active().isNotEmpty()
    }

    // Logged both to logcat and to the link log.
    override fun log(line: String) {
        Log.i(TAG, line)
        LinkLog.add(line)
    }

    // ── One-time import from RELIO 0.1.x ────────────────────────────────────────────────────────

    /**
     * Copy RELIO 0.1.x's Records data once: the records go into the book now, while the muted
     * conversations and the call-log seen checkpoint are stored as pending markers that
     * [finishPending] applies (and retries until they go through). Mutes are only queued when
     * [RecordsMigration.restoresMutes] allows it; otherwise the log says why they were not restored.
     */
    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun migrateOnce() {
        val marker = RelioState.prefs(ctx, "app")
        if (!marker.getBoolean(MIGRATED, false)) {
            val snapshot = RecordsMigration.snapshot(SqliteLegacy(RelioDb.get(ctx)))
            val plan = RecordsMigration.plan(
                snapshot,
                System.currentTimeMillis(),
            )
            // 0.1.x reply-recovery rows are kept under 'legacy' until [adoptLegacy] re-keys them.
            var moved = 0
            for (record in plan.records) {
                // Rows from every other table are stored with an empty central.
                val central = if (record.tbl == "reply_recovery") "legacy" else ""
                if (book.import_(central, record)) moved++
            }
            // If the pairing list cannot be read, it is passed on as non-empty.
            val restore = RecordsMigration.restoresMutes(
                runCatching { app.keys.centrals().isNotEmpty() }.getOrDefault(true),
                tetherMutesUsed(),
            )
            // The completion marker is committed together with every pending restore.
            val editor = marker.edit().putBoolean(MIGRATED, true)
            if (plan.mute.isNotEmpty() && restore) editor.putStringSet(PENDING_MUTE, plan.mute.toSet())
            plan.callsSeenThroughDate?.let { editor.putLong(PENDING_SEEN, it) }
            // The completion marker and the pending restores are written in one synchronous
            // commit. Records are imported before it, so an interruption before this point reruns
            // the whole import on the next start.
            editor.commit()
            if (!snapshot.empty) {
                val items = plan.counts.entries.joinToString { "${it.key} ${it.value}" }
                LinkLog.add(
                    "records: RELIO 0.1.x data imported, $items; $moved stored. " +
                        "0.1.x call recordings stay on this phone (sealed with the old pairing, not restorable).",
                )
            }
            // Say so when the mutes are not restored.
            if (plan.mute.isNotEmpty() && !restore) {
                LinkLog.add(
                    "records: ${plan.mute.size} muted conversation(s) from RELIO before the Tether core " +
                        "not muted again: the Tether core was already in use here, its mute choices stand",
                )
            }
        }
        // Runs on every call, not just the first, so markers left by a failed provider read are
        // retried on each start.
        finishPending()
    }

    /** Apply the pending restores; each marker stays until its restore goes through. */
    @Throws(IOException::class, JSONException::class)
    private fun finishPending() {
        val marker = RelioState.prefs(ctx, "app")
        // Re-mute conversations whose saved form matches a Tether thread; if the SMS provider cannot
        // be read, the marker stays for a later run.
        val mutePending = marker.getStringSet(PENDING_MUTE, null)?.takeIf { it.isNotEmpty() }
        if (mutePending != null) {
            // Rechecked on every run, so a mute choice made with the Tether core after the import
            // cancels the pending restore.
            if (tetherMutesUsed()) {
                // Mute choices were made with the Tether core since: they stand.
                marker.edit().remove(PENDING_MUTE).commit()
                LinkLog.add(
                    "records: ${mutePending.size} muted conversation(s) from RELIO before the Tether core " +
                        "not muted again: mute choices were made with the Tether core since",
                )
            } else {
                val threads = runCatching { threadsByKey() }
                if (threads.isSuccess) {
                    var restored = 0
                    for (form in mutePending) {
                        // Forms with letters (handles) match trimmed and lowercased; numbers go through
                        // the migration's matching key.
                        val key = if (form.any { it.isLetter() }) form.trim().lowercase()
                                  else RecordsMigration.matchKey(form)
                        val thread = threads.getOrThrow()[key] ?: continue // no matching thread
                        if (!app.lists.isMuted(thread)) app.lists.setMuted(thread, true)
                        // Counts already-muted threads too, so the log reports matches rather than
                        // new mutes.
                        restored++
                    }
                    // The marker is cleared even when some forms matched no thread. Unmatched
                    // forms are dropped, not retried.
                    marker.edit().remove(PENDING_MUTE).commit()
                    LinkLog.add(
                        "records: $restored of ${mutePending.size} muted conversation(s) from RELIO " +
                            "before the Tether core muted again",
                    )
                }
            }
        }
        // Checked with contains because getLong's default of 0 cannot tell a stored 0 from an
        // absent key.
        val seen = if (marker.contains(PENDING_SEEN)) marker.getLong(PENDING_SEEN, 0L) else null
        if (seen != null) {
            val through = runCatching { callIdThrough(seen) }
            if (through.isSuccess) {
                val cursor = through.getOrThrow()
                // Checkpoint a real call id only; the marker clears either way once the log was read.
                if (cursor != null && cursor > 0) {
                    book.import_(
                        "",
                        RecordItem("seen_through", "calls", cursor, System.currentTimeMillis()),
                    )
                }
                marker.edit().remove(PENDING_SEEN).commit()
            }
        }
    }

    /**
     * Whether the Tether core has ever stored a mute list. An unreadable prefs file counts as used,
     * so a mute restore never overrides a choice.
     */
    private fun tetherMutesUsed(): Boolean = runCatching {
        RelioState.prefs(ctx, "lists").contains("muted")
    }.getOrDefault(true)

    /** Tether's own threads keyed by the migration's matching form (first thread wins). */
    private fun threadsByKey(): Map<String, Long> {
        val out = HashMap<String, Long>()
        ctx.contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf(Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS),
            null, null, null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val raw = cursor.getString(1) ?: continue
                // Same key rule as the lookup in [finishPending].
                val key = if (raw.any { it.isLetter() }) raw.trim().lowercase()
                          else RecordsMigration.matchKey(raw)
                // Threads are keyed with the same rule as the pending forms. If several threads
                // share a key, the first row read wins, and blank keys are skipped.
                if (key.isNotEmpty()) out.putIfAbsent(key, cursor.getLong(0))
            }
        } ?: throw SecurityException("sms provider unavailable")
        return out
    }

    /** The highest call-log `_id` dated at or before [epochMs], `null` if there is none. */
    private fun callIdThrough(epochMs: Long): Long? {
        val query = ctx.contentResolver.query(
            CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls._ID),
            "${CallLog.Calls.DATE}<=?", arrayOf(epochMs.toString()), null,
        ) ?: throw SecurityException("call log unavailable")
        return query.use { cursor ->
            var newest: Long? = null
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                // The query has no sort order, so every row is scanned for the largest id.
                if (newest == null || id > newest) newest = id
            }
            newest
        }
    }

    companion object {
        const val MIGRATED = "relio_records_migrated"
        /** Matching keys of 0.1.x muted conversations, pending a restore. */
        const val PENDING_MUTE = "relio_records_pending_mute"
        /** 0.1.x's call-log seen checkpoint (ms), pending its mapping to a call id. */
        const val PENDING_SEEN = "relio_records_pending_seen"
        private const val TAG = "RelioRecords"

        @Volatile private var instance: RelioRecords? = null

        @JvmStatic
        fun get(ctx: Context): RelioRecords = instance ?: synchronized(this) {
            // The instance is published before the import thread starts, so callers get it at once
            // while the import may still be running. Holding the application context keeps an
            // Activity from being retained and lets the `app` cast succeed.
            instance ?: RelioRecords(ctx.applicationContext).also {
                instance = it
                // Off the caller's thread: the import reads databases and content providers, then
                // the same thread sweeps data of centrals that are no longer paired.
                Thread({
                    // A failed import does not stop the tidy. Only the exception class is logged.
                    runCatching { it.migrateOnce() }.onFailure {
                        Log.w(TAG, "import failed: ${it.javaClass.simpleName}")
                    }
                    runCatching { it.tidy() }.onFailure {
                        Log.w(TAG, "tidy failed: ${it.javaClass.simpleName}")
                    }
                }, "relio-records-import").start()
            }
        }
    }

    /**
     * [RecordsMigration.LegacyTables] over the RELIO database connection: tables, columns and rows
     * are read as the legacy schema actually has them.
     */
    private class SqliteLegacy(private val db: SQLiteDatabase) :
        RecordsMigration.LegacyTables {
        override fun has(table: String): Boolean = RelioDb.hasTable(db, table)
        override fun columns(table: String): Set<String> = RelioDb.columns(db, table)

        override fun rows(table: String, columns: List<String>): List<List<Any?>> {
            // Of the config table only the rows named in CONFIG_KEYS are read.
            val filter = if (table == "gateway_config") " WHERE name IN (" +
                RecordsMigration.CONFIG_KEYS.joinToString { "'$it'" } + ")" else ""
            return db.rawQuery("SELECT ${columns.joinToString()} FROM $table$filter", null).use {
                buildList {
                    while (it.moveToNext()) {
                        // Values come back in the order of `columns`, so index i matches the
                        // caller's list. Types are read per cell, so one column may yield mixed
                        // types.
                        add(columns.indices.map { i ->
                            when (it.getType(i)) {
                                android.database.Cursor.FIELD_TYPE_INTEGER -> it.getLong(i)
                                android.database.Cursor.FIELD_TYPE_FLOAT -> it.getDouble(i)
                                android.database.Cursor.FIELD_TYPE_STRING -> it.getString(i)
                                else -> null // BLOB and NULL read as null
                            }
                        })
                    }
                }
            }
        }
    }
}
