/*
 * Stores call-audio evidence rows in one SQLite table and serves them through the
 * MethodEvidence.Store contract. The constructor creates the table and its index on `at`, reads
 * the live column names and runs any additive ALTERs from migrations, so the listener column
 * exists before add writes it. add inserts one record per call, all reads every row back newest
 * first, and prune trims first by age, then by count. The INSERT and SELECT share one column
 * order, so the cursor positions in all must change together with them.
 */
package com.ralvotec.relio

import android.database.sqlite.SQLiteDatabase

import com.ralvotec.relio.callsound.MethodEvidence

/**
 * The durable call-audio evidence store, pruned by age and by a row ceiling.
 */
class CallAudioEvidenceDatabase(private val db: SQLiteDatabase) : MethodEvidence.Store {

    /**
     * Runs on every construction; IF NOT EXISTS and the column check leave an existing table and
     * its rows untouched on later opens.
     */
    init {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "at INTEGER NOT NULL, " +
                "model TEXT NOT NULL, " +
                "fingerprint TEXT NOT NULL, " +
                "carrier TEXT NOT NULL, " +
                "mccmnc TEXT NOT NULL DEFAULT '', " +
                "slot INTEGER NOT NULL DEFAULT -1, " +
                "rat TEXT NOT NULL DEFAULT '', " +
                "domain TEXT NOT NULL, " +
                "dir TEXT NOT NULL DEFAULT '', " +
                "route TEXT NOT NULL, " +
                "layer TEXT NOT NULL DEFAULT '', " +
                "capture TEXT NOT NULL DEFAULT '', " +
                // one of Outcome.wire
                "outcome TEXT NOT NULL, " +
                "strength INTEGER NOT NULL, " +
                "source TEXT NOT NULL DEFAULT '', " +
                "epoch INTEGER NOT NULL, " +
                "app INTEGER NOT NULL, " +
                "call INTEGER NOT NULL DEFAULT 0" +
                ")",
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS ${TABLE}_at ON $TABLE(at)")
        // Migrations: additive ALTERs for columns added after the table shipped.
        val cols = HashSet<String>()
        db.rawQuery("PRAGMA table_info($TABLE)", null).use { c ->
            while (c.moveToNext()) cols += c.getString(1)
        }
        for (sql in migrations(cols)) db.execSQL(sql)
    }

    override fun add(e: MethodEvidence.Evidence) {
        // The listener column is not in the CREATE statement and only comes from the migration, so
        // this insert relies on the init block having run its ALTERs on this database.
        db.execSQL(
            "INSERT INTO $TABLE(at, model, fingerprint, carrier, mccmnc, slot, rat, domain, " +
                "dir, route, layer, capture, outcome, strength, source, epoch, app, call, listener) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            arrayOf(
                e.at, e.model, e.fingerprint, e.carrier, e.mccmnc, e.slot, e.rat, e.domain,
                e.dir, e.route, e.layer, e.capture, e.outcome.wire, e.strength, e.source,
                e.epoch, e.app, e.call, e.listener,
            ),
        )
    }

    override fun all(): List<MethodEvidence.Evidence> {
        val out = ArrayList<MethodEvidence.Evidence>()
        // The cursor indices below follow this SELECT list: 12 is outcome and 19 is id.
        db.rawQuery(
            "SELECT at, model, fingerprint, carrier, mccmnc, slot, rat, domain, dir, route, " +
                "layer, capture, outcome, strength, source, epoch, app, call, listener, id " +
                "FROM $TABLE ORDER BY at DESC",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                // An outcome this build does not know → skip the row.
                val outcome = MethodEvidence.Outcome.of(c.getString(12)) ?: continue
                out.add(
                    MethodEvidence.Evidence(
                        at = c.getLong(0),
                        model = c.getString(1),
                        fingerprint = c.getString(2),
                        carrier = c.getString(3),
                        mccmnc = c.getString(4),
                        slot = c.getInt(5),
                        rat = c.getString(6),
                        domain = c.getString(7),
                        dir = c.getString(8),
                        route = c.getString(9),
                        layer = c.getString(10),
                        capture = c.getString(11),
                        outcome = outcome,
                        strength = c.getInt(13),
                        source = c.getString(14),
                        epoch = c.getInt(15),
                        app = c.getLong(16),
                        call = c.getLong(17),
                        listener = c.getString(18) ?: "",
                        id = c.getLong(19),
                    ),
                )
            }
        }
        return out
    }

    /**
     * Age goes first, then count. With keep = 3 and five rows at or after before, the second
     * DELETE removes the two with the lowest at, ties going to the lower id; keep = 0 makes the
     * subquery empty, so every row is deleted.
     */
    override fun prune(before: Long, keep: Int) {
        // Drop everything older than the cut-off.
        db.execSQL("DELETE FROM $TABLE WHERE at < ?", arrayOf(before))
        // Then keep only the newest `keep` rows.
        db.execSQL(
            "DELETE FROM $TABLE WHERE id NOT IN " +
                "(SELECT id FROM $TABLE ORDER BY at DESC, id DESC LIMIT ?)",
            arrayOf(keep),
        )
    }

    /**
     * migrations maps a set of column names to ALTER statements: a table without listener gets one
     * ALTER that adds it as NOT NULL with a default, so existing rows stay valid, and a table that
     * has it gets an empty list.
     */
    companion object {
        const val TABLE = "call_audio_evidence"

        /**
         * Column by column: already present in [cols] → skip, else
         * append `ALTER` text.
         */
        fun migrations(cols: Set<String>): List<String> =
            listOf("listener").filterNot(cols::contains)
                .map { "ALTER TABLE $TABLE ADD COLUMN $it TEXT NOT NULL DEFAULT ''" }
    }
}
