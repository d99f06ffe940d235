package com.ralvotec.relio

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.ralvotec.relio.DiagQueue.Item
import org.json.JSONObject

/**
 * One store for the diagnostic queue table and the per-phone records
 * (install id, last call, recent calls, clock anchor).
 */
class DiagBundlesDatabase(private val db: SQLiteDatabase) : DiagQueue.Rows {

    /**
     * Table names and meta keys shared by every query below; the meta keys name rows in the
     * key/value table, not tables.
     */
    companion object {
        const val BUNDLES = "diag_bundles"
        const val PENDING = "diag_pending"
        const val META = "diag_meta"
        const val CLIENTS = "relio_clients"

        // The per-phone records kept in the meta table.
        const val INSTALL = "install"
        const val LAST_CALL = "last_call"
        const val RECENT_CALLS = "recent_calls"
        const val CLOCK = "clock"

        /**
         * A bundle is still waiting only while both flags are zero; sent holds a time and ended
         * holds a code, so either turning nonzero takes it out of the queue for good.
         */
        private const val WAITS = "sent = 0 AND ended = 0"

        /**
         * Columns listed once so the CREATE statement and the upgrade loop below always agree on
         * them.
         */
        val COLUMNS = listOf("last_try", "last_code", "ended")
    }

    /**
     * Every statement uses IF NOT EXISTS, so building a new store over an existing database keeps
     * its tables and rows.
     */
    init {
        RelioDb.create(db) {
            execSQL(
                "CREATE TABLE IF NOT EXISTS $BUNDLES (" +
                    "case_id TEXT PRIMARY KEY, " +
                    "trigger TEXT NOT NULL, " +
                    "created INTEGER NOT NULL, " +
                    "attempts INTEGER NOT NULL DEFAULT 0, " +
                    "next_try INTEGER NOT NULL, " +
                    "sent INTEGER NOT NULL DEFAULT 0, " +
                    "bytes INTEGER NOT NULL DEFAULT 0, " +
                    "body BLOB, " + COLUMNS.joinToString { "$it INTEGER NOT NULL DEFAULT 0" } +
                    ")"
            )
            // An older table may lack these columns: add the missing ones.
            val have = RelioDb.columns(this, BUNDLES)
            for (column in COLUMNS) {
                // SQLite only accepts an added NOT NULL column when it has a non-null default, so
                // older rows read 0 for it.
                if (column !in have) {
                    execSQL("ALTER TABLE $BUNDLES ADD COLUMN $column INTEGER NOT NULL DEFAULT 0")
                }
            }
            execSQL(
                "CREATE TABLE IF NOT EXISTS $PENDING (" +
                    // The slot: at most one per case.
                    "case_id TEXT PRIMARY KEY, trigger TEXT NOT NULL, created INTEGER NOT NULL, " +
                    "stage INTEGER NOT NULL DEFAULT 0, call TEXT)"
            )
            // One text value per key; setMeta replaces, so a key never holds two rows.
            execSQL("CREATE TABLE IF NOT EXISTS $META (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
            // What the phone told us, keyed by a hash of its key.
            execSQL(
                "CREATE TABLE IF NOT EXISTS $CLIENTS (key_hash TEXT PRIMARY KEY, kind TEXT, " +
                    "model TEXT, os TEXT, app TEXT, build INTEGER, seen INTEGER)"
            )
        }
    }

    /**
     * The call object is stored as JSON text and parsed back by pending().
     */
    data class Pending(val case: String, val trigger: String, val created: Long, val stage: Int, val call: JSONObject?)

    // ---- Bundles ------------------------------------------------------

    private fun items(where: String, args: Array<String>, order: String = "created, case_id", limit: Int? = null, body: Boolean = false): List<Item> =
        db.rawQuery(
            "SELECT case_id, trigger, created, attempts, next_try, sent, last_try, last_code, ended, bytes" +
                (if (body) ", body" else "") +
                " FROM $BUNDLES WHERE $where ORDER BY $order" + (limit?.let { " LIMIT $it" } ?: ""),
            args
        ).use { c ->
            val out = ArrayList<Item>()
            // Column 10 exists only when the body was selected, so the index is read under the
            // same flag.
            while (c.moveToNext()) {
                // A NULL body, as left by sent(), end() or dropBody(), becomes an empty array
                // rather than null.
                val blob = (if (body) c.getBlob(10) else null) ?: ByteArray(0)
                // Item takes body between sent and lastTry, so the cursor indexes 0 to 5 come
                // first, then the blob, then 6 to 8.
                out.add(
                    Item(
                        c.getString(0), c.getString(1), c.getLong(2), c.getInt(3), c.getLong(4), c.getLong(5),
                        blob, c.getLong(6), c.getInt(7), c.getInt(8),
                        // Listings never load bodies: their size comes from the
                        // stored length, not from the bytes.
                        bytes = if (body) blob.size else c.getInt(9)
                    )
                )
            }
            out
        }

    override fun insert(item: Item): Boolean = synchronized(this) {
        db.insertWithOnConflict(
            BUNDLES, null,
            ContentValues().apply {
                put("case_id", item.case)
                put("trigger", item.trigger)
                put("created", item.created)
                put("attempts", item.attempts)
                put("next_try", item.nextTry)
                put("sent", item.sent)
                put("bytes", item.bytes)
                put("body", item.body)
                put("last_try", item.lastTry)
                put("last_code", item.lastCode)
                put("ended", item.ended)
            },
            SQLiteDatabase.CONFLICT_IGNORE
        ) != -1L
    }

    /** Due bundles with their bodies: manual cases first, then oldest-first. */
    override fun due(now: Long, limit: Int): List<Item> = synchronized(this) {
        // In SQLite the test trigger <> 'manual' gives 0 for manual and 1 otherwise, so ascending
        // order puts manual first; with now 1000, a bundle whose next_try is 1000 is already due.
        items(
            "$WAITS AND next_try <= ?", arrayOf(now.toString()),
            order = "trigger <> 'manual', created, case_id", limit = limit, body = true
        )
    }

    /**
     * Listing only: no bodies, with sizes taken from the bytes column.
     */
    override fun unsent(): List<Item> = synchronized(this) { items(WAITS, emptyArray()) }

    override fun ended(): List<Item> = synchronized(this) {
        // Most recent outcome first, since end() writes the outcome time into last_try.
        items("ended <> 0", emptyArray(), order = "last_try DESC, case_id")
    }

    override fun one(case: String): Item? = synchronized(this) {
        // case_id is the primary key, so there is at most one row; its body is not loaded.
        items("case_id = ?", arrayOf(case)).firstOrNull()
    }

    /** Manual bundles, newest first. */
    override fun manual(): List<Item> = synchronized(this) {
        // No waiting filter here, so sent and ended manual bundles are listed too.
        items("trigger = ?", arrayOf("manual"), order = "created DESC, case_id")
    }

    /**
     * Includes sent bundles, since sent() resets ended to 0; since is inclusive and the rows come
     * in no fixed order.
     */
    @Synchronized
    override fun history(since: Long): List<Pair<Long, String>> {
        val out = ArrayList<Pair<Long, String>>()
        db.rawQuery(
            "SELECT created, trigger FROM $BUNDLES WHERE created >= ? AND ended = 0",
            arrayOf(since.toString())
        ).use { c ->
            while (c.moveToNext()) out.add(c.getLong(0) to c.getString(1))
        }
        return out
    }

    /**
     * A case name counts as taken unless its bundle ended with no body left; an ended bundle that
     * kept its body still holds the name, because reopen() can bring it back. moveToFirst gives
     * false on an empty result.
     */
    @Synchronized
    override fun has(case: String): Boolean = db.rawQuery(
        "SELECT 1 FROM $BUNDLES WHERE case_id = ? AND NOT (ended <> 0 AND bytes = 0)" +
            // A pending case holds its name too.
            " UNION SELECT 1 FROM $PENDING WHERE case_id = ?",
        arrayOf(case, case)
    ).use(Cursor::moveToFirst)

    /**
     * execSQL reports no row count, so a sent or ended case is skipped without any sign to the
     * caller.
     */
    @Synchronized
    override fun retry(case: String, attempts: Int, nextTry: Long, lastTry: Long, lastCode: Int) {
        // Only a live attempt is rewritten.
        db.execSQL(
            "UPDATE $BUNDLES SET attempts = ?, next_try = ?, last_try = ?, last_code = ? " +
                "WHERE case_id = ? AND sent = 0 AND ended = 0",
            arrayOf(attempts, nextTry, lastTry, lastCode, case)
        )
    }

    /**
     * Moves a live bundle's times without touching its attempt count or last code.
     */
    @Synchronized
    override fun rebase(case: String, created: Long, nextTry: Long, lastTry: Long) {
        db.execSQL(
            "UPDATE $BUNDLES SET created = ?, next_try = ?, last_try = ? WHERE case_id = ? AND sent = 0 AND ended = 0",
            arrayOf(created, nextTry, lastTry, case)
        )
    }

    /**
     * Sets a new attempt count and due time, leaving last_try and last_code as they were.
     */
    @Synchronized
    override fun bring(case: String, attempts: Int, nextTry: Long) {
        db.execSQL(
            "UPDATE $BUNDLES SET attempts = ?, next_try = ? WHERE case_id = ? AND sent = 0 AND ended = 0",
            arrayOf(attempts, nextTry, case)
        )
    }

    /**
     * bytes is kept equal to the new body's size, because listings report size from that column;
     * false means the case is missing, sent or ended.
     */
    @Synchronized
    override fun replace(case: String, body: ByteArray): Boolean = db.update(
        BUNDLES,
        ContentValues().apply {
            put("body", body)
            put("bytes", body.size)
        },
        "case_id = ? AND sent = 0 AND ended = 0",
        arrayOf(case)
    ) > 0

    /**
     * No waiting filter: any row is marked, and a nonzero at is what tells sent rows apart from
     * waiting ones, both here and in deleteSentBefore().
     */
    @Synchronized
    override fun sent(case: String, at: Long) {
        db.execSQL(
            "UPDATE $BUNDLES SET sent = ?, ended = 0, body = NULL, bytes = 0 WHERE case_id = ?",
            arrayOf<Any>(at, case)
        )
    }

    /**
     * The code itself is the ended flag, so only a nonzero code takes the bundle out of the queue;
     * false means it was already sent or ended.
     */
    @Synchronized
    override fun end(case: String, code: Int, at: Long, keepBody: Boolean): Boolean = db.update(
        BUNDLES,
        ContentValues().apply {
            put("ended", code)
            put("last_try", at)
            // Keeping the body keeps bytes above zero, which lets has() still count the case and
            // reopen() revive it.
            if (!keepBody) {
                putNull("body")
                put("bytes", 0)
            }
        },
        "case_id = ? AND sent = 0 AND ended = 0",
        arrayOf(case)
    ) > 0

    /**
     * Applies to any row; once an ended bundle loses its body, has() no longer counts it and
     * reopen() refuses it.
     */
    @Synchronized
    override fun dropBody(case: String) {
        db.execSQL("UPDATE $BUNDLES SET body = NULL, bytes = 0 WHERE case_id = ?", arrayOf<Any>(case))
    }

    /**
     * Turns an ended bundle back into a fresh live one due at now, with attempts and last result
     * cleared; false if it is not ended or has no body.
     */
    @Synchronized
    override fun reopen(case: String, now: Long): Boolean = db.update(
        BUNDLES,
        ContentValues().apply {
            put("ended", 0)
            put("attempts", 0)
            put("created", now)
            put("next_try", now)
            put("last_try", 0L)
            put("last_code", 0)
        },
        // Only an ended case that still has a body.
        "case_id = ? AND ended <> 0 AND bytes > 0",
        arrayOf(case)
    ) > 0

    @Synchronized
    override fun delete(case: String) {
        db.delete(BUNDLES, "case_id = ?", arrayOf(case))
    }

    /**
     * sent > 0 keeps waiting rows: with before 5000, a row sent at 4000 is deleted and one with
     * sent 0 stays.
     */
    @Synchronized
    override fun deleteSentBefore(before: Long) {
        db.delete(BUNDLES, "sent > 0 AND sent < ?", arrayOf(before.toString()))
    }

    /**
     * Age is measured from last_try, which end() set to the moment the bundle ended.
     */
    @Synchronized
    override fun deleteEndedBefore(before: Long) {
        db.delete(BUNDLES, "ended <> 0 AND last_try < ?", arrayOf(before.toString()))
    }

    /**
     * Bundles only; pending cases and meta records stay.
     */
    @Synchronized
    override fun clear() {
        db.delete(BUNDLES, null, null)
    }

    @Synchronized
    override fun syncClock(boot: Int, offset: Long, now: Long) {
        // The stored clock record is the baseline; DiagClock.moved gives the shift to apply and
        // the anchor it is measured from.
        val prior = DiagClock.of(meta(CLOCK))
        val (shift, anchor) = DiagClock.moved(prior, boot, offset, now)
        // Same boot and no shift: nothing to rewrite and nothing new to store.
        if (shift == 0L && prior?.first == boot) return
        RelioDb.create(db) {
            if (shift != 0L) {
                // what was written before the change is read against the old clock
                val old = anchor + 60000L
                // A last_try or sent of 0 means unset and stays 0; with a shift of 5000, a
                // last_try of 1000 becomes 6000.
                execSQL(
                    "UPDATE $BUNDLES SET created = created + ?, next_try = next_try + ?, " +
                        "last_try = CASE WHEN last_try > 0 THEN last_try + ? ELSE 0 END, " +
                        "sent = CASE WHEN sent > 0 THEN sent + ? ELSE 0 END " +
                        "WHERE created <= ?",
                    arrayOf<Any>(shift, shift, shift, shift, old)
                )
                execSQL(
                    "UPDATE $PENDING SET created = created + ? WHERE created <= ?",
                    arrayOf<Any>(shift, old)
                )
            }
            // Written even when the shift is 0, so a new boot is recorded and the next call
            // compares against it.
            setMeta(CLOCK, DiagClock.text(boot, offset))
        }
        if (shift != 0L) {
            // Logged only when stored times actually moved.
            RelioLogRing.add("Diag", "this phone's clock was changed: the times of waiting bundles follow it")
        }
    }

    // ---- Pending cases and the per-phone records ----------------------

    @Synchronized
    fun addPending(p: Pending): Boolean = db.insertWithOnConflict(
        PENDING, null,
        ContentValues().apply {
            put("case_id", p.case)
            put("trigger", p.trigger)
            put("created", p.created)
            put("stage", p.stage)
            // Stored as JSON text or NULL; with CONFLICT_IGNORE a second slot for the same case is
            // refused and the call returns false.
            put("call", p.call?.toString())
        },
        SQLiteDatabase.CONFLICT_IGNORE
    ) != -1L

    /**
     * Oldest first; a call text that no longer parses becomes null instead of failing the whole
     * list.
     */
    @Synchronized
    fun pending(): List<Pending> = db.rawQuery(
        "SELECT case_id, trigger, created, stage, call FROM $PENDING ORDER BY created", null
    ).use { c ->
        val out = ArrayList<Pending>()
        while (c.moveToNext()) {
            out.add(
                Pending(
                    c.getString(0), c.getString(1), c.getLong(2), c.getInt(3),
                    c.getString(4)?.let { runCatching { JSONObject(it) }.getOrNull() }
                )
            )
        }
        out
    }

    @Synchronized
    fun stage(case: String, stage: Int) {
        // An unknown case updates nothing.
        db.execSQL("UPDATE $PENDING SET stage = ? WHERE case_id = ?", arrayOf<Any>(stage, case))
    }

    @Synchronized
    fun deletePending(case: String) {
        db.delete(PENDING, "case_id = ?", arrayOf(case))
    }

    @Synchronized
    fun clearPending() {
        // Leaves bundles in place.
        db.delete(PENDING, null, null)
    }

    @Synchronized
    fun meta(key: String): String? = db.rawQuery(
        "SELECT value FROM $META WHERE key = ?", arrayOf(key)
    ).use { c -> if (c.moveToFirst()) c.getString(0) else null }

    @Synchronized
    fun setMeta(key: String, value: String) {
        // CONFLICT_REPLACE overwrites any earlier value for the key.
        db.insertWithOnConflict(
            META, null, ContentValues().apply {
                put("key", key)
                put("value", value)
            }, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    @Synchronized
    fun deleteMeta(key: String) {
        db.delete(META, "key = ?", arrayOf(key))
    }

    @Synchronized
    fun install(): String {
        // A stored id that fails validation is replaced, so callers always get a valid id that
        // stays stable across calls.
        meta(INSTALL)?.let { if (DiagnosticBundle.validId(it)) return it }
        val fresh = CallSoundReport.newId()
        setMeta(INSTALL, fresh)
        return fresh
    }

    /**
     * Removes waiting bundles, pending cases and the per-phone records;
     * ended bundles stay.
     */
    @Synchronized
    fun wipe() {
        // Sent bundles also have ended 0, so they go too; only bundles with a nonzero end code
        // remain.
        db.delete(BUNDLES, "ended = 0", null)
        db.delete(PENDING, null, null)
        // The clock record is kept, so syncClock() still has its baseline after a wipe.
        listOf(INSTALL, LAST_CALL, RECENT_CALLS).forEach(::deleteMeta)
    }

    // ---- What the phone told us ---------------------------------------

    @Synchronized
    fun putClient(keyHash: String, c: Client, now: Long) {
        // The whole row is replaced, so any field not given is overwritten and seen becomes now.
        db.insertWithOnConflict(
            CLIENTS, null, ContentValues().apply {
                put("key_hash", keyHash)
                put("kind", c.kind)
                put("model", c.model)
                put("os", c.os)
                put("app", c.app)
                put("build", c.build)
                put("seen", now)
            }, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * A missing kind reads as iphone; build is checked with isNull because getLong would turn NULL
     * into 0.
     */
    @Synchronized
    fun client(keyHash: String): Client? = db.rawQuery(
        "SELECT kind, model, os, app, build FROM $CLIENTS WHERE key_hash = ?", arrayOf(keyHash)
    ).use { c ->
        if (!c.moveToFirst()) null
        else Client(
            c.getString(0) ?: "iphone", c.getString(1), c.getString(2), c.getString(3),
            c.getLong(4).takeIf { !c.isNull(4) }
        )
    }

    data class Client(val kind: String, val model: String?, val os: String?, val app: String?, val build: Long?)
}
