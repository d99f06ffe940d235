/*
 * Stores call sound test runs in SQLite, along with a small key-value table and a per-fingerprint
 * room-state table. The constructor creates the run table and adds any columns an older install
 * lacks. It then blanks dial on finished rows. A run's lifecycle is begin, which inserts a row,
 * prunes old ones and returns the id, followed by update, updateHold, updateMode and
 * updateOutcome, which fill in that same row by id. recent, last, holdRuns and open read rows back
 * through readRuns, and closeOpen ends any row still open. The field and room tables are created
 * lazily inside each method that touches them.
 */
package com.ralvotec.relio.callsound

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray

class CallSoundTestDatabase(private val db: SQLiteDatabase) {

    init {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "consent_at INTEGER NOT NULL, " +
                "started_at INTEGER NOT NULL, " +
                "ended_at INTEGER NOT NULL DEFAULT 0, " +
                "slot INTEGER NOT NULL DEFAULT -1, " +
                "carrier_id INTEGER NOT NULL DEFAULT -1, " +
                "mccmnc TEXT NOT NULL DEFAULT '', " +
                "line TEXT NOT NULL DEFAULT '', " +
                "calls INTEGER NOT NULL DEFAULT 0, " +
                "routes TEXT NOT NULL DEFAULT '[]', " +
                "result TEXT NOT NULL DEFAULT '', " +
                "aborted_why TEXT NOT NULL DEFAULT '', " +
                "lab INTEGER NOT NULL DEFAULT 0)"
        )
        // Serves both the ORDER BY started_at DESC reads and the retention DELETE in begin.
        db.execSQL("CREATE INDEX IF NOT EXISTS ${TABLE}_started ON $TABLE(started_at)")
        val have = HashSet<String>()
        // table_info returns one row per column with the column name at index 1, so have ends up
        // holding every existing column name.
        val cursor = db.rawQuery("PRAGMA table_info($TABLE)", null)
        cursor.use { while (it.moveToNext()) have.add(it.getString(1)) }
        // Existing installs gain the newer columns here; idempotent.
        if ("dial" !in have) db.execSQL("ALTER TABLE $TABLE ADD COLUMN dial TEXT NOT NULL DEFAULT ''")
        if ("kind" !in have) db.execSQL("ALTER TABLE $TABLE ADD COLUMN kind TEXT NOT NULL DEFAULT ''")
        if ("offset_ms" !in have) db.execSQL("ALTER TABLE $TABLE ADD COLUMN offset_ms INTEGER NOT NULL DEFAULT 0")
        // Defaulting to -1, like Run.rttMs, lets rows that never got hold timings read back as -1
        // instead of a plausible 0.
        if ("rtt_ms" !in have) db.execSQL("ALTER TABLE $TABLE ADD COLUMN rtt_ms INTEGER NOT NULL DEFAULT -1")
        // Adds listener, mode, down and why as text columns and planned as an integer column, each
        // only if absent.
        for (migration in migrations(have)) db.execSQL(migration)
        // Finished runs never need phone data again; clear the backlog too.
        db.execSQL("UPDATE $TABLE SET dial='' WHERE ended_at<>0 AND dial<>''")
    }

    /**
     * Parameter order mirrors the column indices readRuns reads, and the defaults match the column
     * defaults the constructor adds.
     */
    data class Run(
        val id: Long,
        val consentAt: Long,
        val startedAt: Long,
        val endedAt: Long,
        val slot: Int,
        val carrierId: Int,
        val mccmnc: String,
        val line: String,
        val calls: Int,
        val routes: JSONArray,
        val result: String,
        val abortedWhy: String,
        val lab: Boolean,
        val dial: String = "",
        // "" for plain runs; "hold" or "hold_digits" for hold runs.
        val kind: String = "",
        val offsetMs: Long = 0L,
        val rttMs: Long = -1L,
        // Answerer tag; empty for plain runs and old rows.
        val listener: String = "",
        // Planner mode; empty for plain runs and older rows.
        val mode: String = "",
        // Planned call count.
        val planned: Int = 0,
        // Outcome details; empty on rows written before these columns existed.
        val down: String = "",
        val why: String = "",
    )

    /**
     * Depends on the exact 22-column order of the SELECT strings in recent and recentWhere, so
     * adding a column means changing both strings and these indices together. Malformed routes
     * JSON becomes an empty array instead of throwing.
     */
    private fun readRuns(cursor: Cursor): List<Run> {
        val out = ArrayList<Run>()
        while (cursor.moveToNext()) {
            out.add(
                Run(
                    id = cursor.getLong(0),
                    consentAt = cursor.getLong(1),
                    startedAt = cursor.getLong(2),
                    endedAt = cursor.getLong(3),
                    slot = cursor.getInt(4),
                    carrierId = cursor.getInt(5),
                    mccmnc = cursor.getString(6),
                    line = cursor.getString(7),
                    calls = cursor.getInt(8),
                    routes = runCatching { JSONArray(cursor.getString(9)) }.getOrElse { JSONArray() },
                    result = cursor.getString(10),
                    abortedWhy = cursor.getString(11),
                    lab = cursor.getInt(12) != 0,
                    dial = cursor.getString(13) ?: "",
                    kind = cursor.getString(14) ?: "",
                    offsetMs = cursor.getLong(15),
                    rttMs = cursor.getLong(16),
                    listener = cursor.getString(17) ?: "",
                    mode = cursor.getString(18) ?: "",
                    planned = cursor.getInt(19),
                    down = cursor.getString(20) ?: "",
                    why = cursor.getString(21) ?: "",
                )
            )
        }
        return out
    }

    /** Starts a run, drops rows past the retention window, returns the row id. */
    fun begin(
        consentAt: Long,
        startedAt: Long,
        slot: Int,
        carrierId: Int,
        mccmnc: String,
        line: String,
        lab: Boolean,
        dial: String = "",
        kind: String = "",
    ): Long {
        // Pruning is measured from the new run's start, not the wall clock. For example, with
        // startedAt at day 100 in ms, rows started before day 10 are deleted.
        db.execSQL("DELETE FROM $TABLE WHERE started_at < ?", arrayOf<Any>(startedAt - KEEP_MS))
        db.execSQL(
            "INSERT INTO $TABLE(consent_at, started_at, slot, carrier_id, mccmnc, line, lab, dial, kind) " +
                "VALUES(?,?,?,?,?,?,?,?,?)",
            arrayOf(consentAt, startedAt, slot, carrierId, mccmnc, line, if (lab) 1 else 0, dial, kind),
        )
        // last_insert_rowid is per connection, so it reports the INSERT just above; -1 is returned
        // only if the query yields no row.
        val cursor = db.rawQuery("SELECT last_insert_rowid()", null)
        cursor.use { return if (it.moveToFirst()) it.getLong(0) else -1L }
    }

    /** Ends a run and clears its dial. */
    fun update(id: Long, calls: Int, routes: JSONArray, result: String, abortedWhy: String, endedAt: Long) {
        // Setting a nonzero ended_at is what takes the row out of open() and out of closeOpen's
        // reach.
        db.execSQL(
            "UPDATE $TABLE SET calls=?, routes=?, result=?, aborted_why=?, ended_at=?, dial='' WHERE id=?",
            arrayOf(calls, routes.toString(), result, abortedWhy, endedAt, id),
        )
    }

    /**
     * Touches only the hold columns, so it works whether or not update has already ended the run.
     */
    fun updateHold(id: Long, kind: String, offsetMs: Long, rttMs: Long) {
        db.execSQL(
            "UPDATE $TABLE SET kind=?, offset_ms=?, rtt_ms=? WHERE id=?",
            arrayOf(kind, offsetMs, rttMs, id),
        )
    }

    /** Tags the run with its planner mode and listener. */
    fun updateMode(id: Long, mode: String, listener: String) {
        db.execSQL(
            "UPDATE $TABLE SET mode=?, listener=? WHERE id=?",
            arrayOf(mode, listener, id),
        )
    }

    fun updateOutcome(id: Long, planned: Int, down: String, why: String) {
        // why is truncated to 40 characters before it is stored.
        db.execSQL(
            "UPDATE $TABLE SET planned=?, down=?, why=? WHERE id=?",
            arrayOf(planned, down, why.take(MAX_WHY), id),
        )
    }

    /**
     * Newest by started_at; null when the table is empty.
     */
    fun last(): Run? = recent(1).firstOrNull()

    /**
     * The limit is bound as a string argument; SQLite treats a negative LIMIT as no limit.
     */
    fun recent(n: Int): List<Run> =
        db.rawQuery("SELECT id, consent_at, started_at, ended_at, slot, carrier_id, mccmnc, line, " +
            "calls, routes, result, aborted_why, lab, dial, kind, offset_ms, rtt_ms, listener, mode, planned, down, why FROM $TABLE " +
            "ORDER BY started_at DESC LIMIT ?", arrayOf(n.toString()))
            .use { readRuns(it) }

    /** Most-recent hold runs, newest first. */
    fun holdRuns(n: Int): List<Run> =
        recentWhere("kind IN (?, ?)", arrayOf("hold", "hold_digits"), n)

    /**
     * where is pasted into the SQL text, so only placeholders may carry values, and args must
     * match its placeholders one to one because limit is appended as the final bind argument.
     */
    private fun recentWhere(where: String, args: Array<String>, limit: Int): List<Run> =
        db.rawQuery(
            "SELECT id, consent_at, started_at, ended_at, slot, carrier_id, mccmnc, line, " +
                "calls, routes, result, aborted_why, lab, dial, kind, offset_ms, rtt_ms, listener, mode, planned, down, why FROM $TABLE WHERE " +
                where + " ORDER BY started_at DESC LIMIT ?", args + limit.toString(),
        ).use { readRuns(it) }

    /** Runs that never finished, among the 20 most recent. */
    fun open(): List<Run> = recent(20).filter { it.endedAt == 0L }

    /**
     * Ends every row with ended_at 0, not just the 20 that open() inspects. An existing
     * aborted_why is kept; an empty one becomes 'restart'.
     */
    fun closeOpen(now: Long) {
        db.execSQL(
            "UPDATE $TABLE SET ended_at=?, dial='', result='aborted', " +
                "aborted_why=CASE WHEN aborted_why='' THEN 'restart' ELSE aborted_why END " +
                "WHERE ended_at=0", arrayOf(now),
        )
    }

    // Key-value store for state kept across runs.
    fun fieldValue(key: String): String? {
        // Created here and in setFieldValue, so either may be called first on a fresh database.
        db.execSQL("CREATE TABLE IF NOT EXISTS $FIELD (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        val cursor = db.rawQuery("SELECT value FROM $FIELD WHERE key=?", arrayOf(key))
        cursor.use { return if (it.moveToFirst()) it.getString(0) else null }
    }

    fun setFieldValue(key: String, json: String?) {
        db.execSQL("CREATE TABLE IF NOT EXISTS $FIELD (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        // A null value deletes the key, so fieldValue then returns null rather than a stale value.
        if (json == null) {
            db.execSQL("DELETE FROM $FIELD WHERE key=?", arrayOf<Any>(key))
            return
        }
        // Upsert keeps exactly one row per key, replacing the value in place.
        db.execSQL(
            "INSERT INTO $FIELD(key, value) VALUES(?, ?) " +
                "ON CONFLICT(key) DO UPDATE SET value=excluded.value",
            arrayOf(key, json),
        )
    }

    /** The remembered test number. */
    fun fieldNumber(): String? = fieldValue("typed")

    /**
     * An empty number is mapped to null, which deletes the "typed" row, so fieldNumber reports
     * null instead of "".
     */
    fun setFieldNumber(n: String) = setFieldValue(
        "typed",
        n.ifEmpty { null },
    )

    /** Durable hold context; null deletes the row. */
    fun holdResume(): String? = fieldValue("hold_resume")

    fun setHoldResume(json: String?) = setFieldValue("hold_resume", json)

    // Room state per line fingerprint and source.
    data class Room(
        val fingerprint: String,
        val source: String,
        val state: String,
        val earAudible: Boolean,
        val at: Long,
    )

    /** Upserts the state for a fingerprint and source. */
    fun setRoom(r: Room) {
        // The composite key allows one row per fingerprint and source pair; a later write for the
        // same pair overwrites state, ear_audible and at.
        db.execSQL("CREATE TABLE IF NOT EXISTS $ROOM (fingerprint TEXT NOT NULL, " +
            "source TEXT NOT NULL, state TEXT NOT NULL, ear_audible INTEGER NOT NULL DEFAULT 0, " +
            "at INTEGER NOT NULL, PRIMARY KEY(fingerprint, source))")
        db.execSQL(
            "INSERT INTO $ROOM(fingerprint, source, state, ear_audible, at) VALUES(?,?,?,?,?) " +
                "ON CONFLICT(fingerprint, source) DO UPDATE SET " +
                "state=excluded.state, ear_audible=excluded.ear_audible, at=excluded.at",
            arrayOf(r.fingerprint, r.source, r.state, if (r.earAudible) 1 else 0, r.at),
        )
    }

    fun rooms(fingerprint: String): List<Room> {
        db.execSQL("CREATE TABLE IF NOT EXISTS $ROOM (fingerprint TEXT NOT NULL, " +
            "source TEXT NOT NULL, state TEXT NOT NULL, ear_audible INTEGER NOT NULL DEFAULT 0, " +
            "at INTEGER NOT NULL, PRIMARY KEY(fingerprint, source))")
        // Newest first by at; an unknown fingerprint yields an empty list.
        val cursor = db.rawQuery(
            "SELECT fingerprint, source, state, ear_audible, at FROM $ROOM WHERE fingerprint=? " +
                "ORDER BY at DESC",
            arrayOf(fingerprint),
        )
        cursor.use {
            val out = ArrayList<Room>()
            while (it.moveToNext()) {
                out.add(
                    Room(
                        fingerprint = it.getString(0),
                        source = it.getString(1),
                        state = it.getString(2),
                        earAudible = it.getInt(3) != 0,
                        at = it.getLong(4),
                    ),
                )
            }
            return out
        }
    }

    /**
     * migrations returns only the ALTERs for columns missing from have. For example, if have
     * already lists listener and mode, it returns three statements: down, why, then planned.
     */
    companion object {
        const val TABLE = "call_audio_tests"
        const val FIELD = "call_audio_field"
        const val ROOM = "call_audio_room"
        /**
         * 90 days in milliseconds, i.e. 7,776,000,000.
         */
        const val KEEP_MS = 90L * 86_400_000L

        private const val MAX_WHY = 40

        /** Forward-only column adds for installs that predate a column. */
        fun migrations(have: Set<String>): List<String> =
            listOf("listener", "mode", "down", "why")
                .filter { it !in have }
                .map { "ALTER TABLE $TABLE ADD COLUMN $it TEXT NOT NULL DEFAULT ''" } +
                // planned is the one INTEGER column in this chain.
                (if ("planned" in have) emptyList()
                else listOf("ALTER TABLE $TABLE ADD COLUMN planned INTEGER NOT NULL DEFAULT 0"))
    }
}
