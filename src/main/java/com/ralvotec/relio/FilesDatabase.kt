/*
 * A SQLite-backed store for shared-file metadata, pending file imports, file epochs and
 * gallery-save records, used through three interfaces: SharedFileStore.Catalog, EpochRows and
 * GalleryLedger. The constructor gets the database from RelioDb and passes it a block that creates
 * any missing tables and adds the retry_at column when it is absent. Shared-file rows are keyed by
 * (owner, id) and use state 1 for ready and 2 for a tombstone. Changes that touch several
 * statements run inside one transaction. Gallery rows are keyed the same way and carry text states
 * such as "queued", "pending" and "saved".
 */
package com.ralvotec.relio

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** Tables in relio.db for shared files, pending file imports, file epochs and gallery saves. */
class FilesDatabase(ctx: Context) : SharedFileStore.Catalog, EpochRows, GalleryLedger {
    /**
     * Each table is created with IF NOT EXISTS, so running this block against an existing database
     * leaves existing tables and their rows in place.
     */
    val db: SQLiteDatabase = RelioDb.get(ctx).also {
        RelioDb.create(it) {
            execSQL("CREATE TABLE IF NOT EXISTS shared_files (owner TEXT NOT NULL,id TEXT NOT NULL,name TEXT NOT NULL,mime TEXT NOT NULL,size INTEGER NOT NULL,sha256 TEXT NOT NULL,direction TEXT NOT NULL,created INTEGER NOT NULL,offset INTEGER NOT NULL,state INTEGER NOT NULL,PRIMARY KEY(owner,id))")
            execSQL("CREATE TABLE IF NOT EXISTS shared_file_imports (id TEXT PRIMARY KEY,owner TEXT NOT NULL,uri TEXT NOT NULL,name TEXT NOT NULL,attempts INTEGER NOT NULL,next INTEGER NOT NULL,error TEXT NOT NULL)")
            execSQL("CREATE TABLE IF NOT EXISTS file_epochs (central TEXT NOT NULL,epoch TEXT NOT NULL,r_c BLOB NOT NULL,r_p BLOB NOT NULL,created INTEGER NOT NULL,expires INTEGER NOT NULL,PRIMARY KEY(central,epoch))")
            execSQL("CREATE TABLE IF NOT EXISTS gallery_saves (owner TEXT NOT NULL,id TEXT NOT NULL,sha256 TEXT NOT NULL,name TEXT NOT NULL,mime TEXT NOT NULL,created INTEGER NOT NULL,state TEXT NOT NULL,uri TEXT,attempts INTEGER NOT NULL,updated INTEGER NOT NULL,retry_at INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(owner,id))")
            // Older gallery_saves tables lack retry_at; add it when missing.
            val cols = rawQuery("PRAGMA table_info(gallery_saves)", null).use { c ->
                generateSequence { if (c.moveToNext()) c.getString(1) else null }.toSet()
            }
            if ("retry_at" !in cols) execSQL("ALTER TABLE gallery_saves ADD COLUMN retry_at INTEGER NOT NULL DEFAULT 0")
            // This index serves gallerySaved, which looks rows up by sha256 alone, across all
            // owners.
            execSQL("CREATE INDEX IF NOT EXISTS gallery_saves_sha ON gallery_saves(sha256)")
        }
    }

    override fun find(owner: String, id: String): SharedFileStore.Item? = db.rawQuery(
        "SELECT $FIELDS FROM shared_files WHERE owner=? AND id=?",
        arrayOf(owner, id)).use { if (it.moveToFirst()) it.item() else null }

    /**
     * Only state 1 counts as ready. The id tie-break keeps the order stable when two files share
     * the same created value.
     */
    override fun ready(owner: String): List<SharedFileStore.Item> = db.rawQuery(
        "SELECT $FIELDS FROM shared_files WHERE owner=? AND state=1 ORDER BY created DESC,id",
        arrayOf(owner)).use { buildList { while (it.moveToNext()) add(it.item()) } }

    /**
     * A plain INSERT fails on a duplicate (owner, id), even against a tombstoned row. The argument
     * order must match FIELDS.
     */
    override fun insert(item: SharedFileStore.Item) {
        db.execSQL("INSERT INTO shared_files($FIELDS) VALUES(?,?,?,?,?,?,?,?,?,?)", arrayOf<Any>(item.owner, item.id, item.name, item.mime,
            item.size, item.sha, item.direction, item.created, item.offset, item.state))
    }
    override fun setOffset(owner: String, id: String, offset: Long) = db.execSQL(
        "UPDATE shared_files SET offset=? WHERE owner=? AND id=?", arrayOf<Any>(offset, owner, id))
    override fun setReady(owner: String, id: String) = db.execSQL(
        "UPDATE shared_files SET state=1 WHERE owner=? AND id=?", arrayOf<Any>(owner, id))
    /**
     * The row is kept, so its (owner, id) key stays taken, but its metadata is blanked. State 2
     * excludes it from usage and ready.
     */
    override fun tombstone(owner: String, id: String) = db.execSQL(
        "UPDATE shared_files SET name='',mime='',sha256='',size=0,offset=0,state=2 WHERE owner=? AND id=?", arrayOf<Any>(owner, id))
    /**
     * Returns [count, total size, bytes not yet reached by offset]; COALESCE turns an empty table
     * into zeros. For example, rows of size 100/offset 40 and size 50/offset 50 give [2, 150, 60].
     */
    override fun usage(): LongArray = db.rawQuery(
        "SELECT COUNT(*),COALESCE(SUM(size),0),COALESCE(SUM(size-offset),0) FROM shared_files WHERE state<>2",
        null).use { c -> c.moveToFirst(); longArrayOf(c.getLong(0), c.getLong(1), c.getLong(2)) }

    /**
     * The owners of both tables are collected into one set, so an owner that appears in both is
     * listed once.
     */
    override fun owners(): Set<String> {
        val owners = HashSet<String>()
        for (sql in listOf(
            "SELECT DISTINCT owner FROM shared_files",
            "SELECT DISTINCT owner FROM shared_file_imports")) db.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) owners.add(c.getString(0))
        }
        return owners
    }

    /**
     * OR IGNORE skips any row whose id already exists under the target owner, so that row stays
     * under the old owner. The return value counts moved shared_files rows only; import rows are
     * not counted.
     */
    override fun moveOwner(from: String, to: String): Int {
        db.beginTransaction()
        try {
            val moved = db.compileStatement(
                "UPDATE OR IGNORE shared_files SET owner=? WHERE owner=?")
                .use { it.bindString(1, to); it.bindString(2, from); it.executeUpdateDelete() }
            db.execSQL("UPDATE shared_file_imports SET owner=? WHERE owner=?", arrayOf<Any>(to, from))
            db.setTransactionSuccessful()
            return moved
        } finally {
            db.endTransaction()
        }
    }

    /** Deletes every row of the owner; returns how many ready files were removed. */
    override fun deleteOwner(owner: String): Int {
        // The ready rows must be counted before the unconditional delete. Once that delete runs,
        // no rows remain to count.
        db.beginTransaction()
        try {
            val objects = db.compileStatement(
                "DELETE FROM shared_files WHERE owner=? AND state=1")
                .use { it.bindString(1, owner); it.executeUpdateDelete() }
            db.execSQL("DELETE FROM shared_files WHERE owner=?", arrayOf<Any>(owner))
            db.execSQL("DELETE FROM shared_file_imports WHERE owner=?", arrayOf<Any>(owner))
            db.setTransactionSuccessful()
            return objects
        } finally {
            db.endTransaction()
        }
    }

    /** Stores the epoch, drops expired ones and keeps only the three newest epochs per central. */
    override fun insert(row: EpochRow, now: Long) {
        // For example, if a central holds epochs created at 1, 2, 3 and 4, the one created at 1 is
        // removed. The expiry purge covers every central, not only this one.
        db.beginTransaction()
        try {
            db.execSQL("INSERT OR REPLACE INTO file_epochs(central,epoch,r_c,r_p,created,expires) VALUES(?,?,?,?,?,?)",
                arrayOf<Any>(row.central, row.epoch, row.rC, row.rP, row.created, row.expires))
            db.execSQL("DELETE FROM file_epochs WHERE expires<=?", arrayOf<Any>(now))
            db.execSQL("DELETE FROM file_epochs WHERE central=? AND epoch NOT IN (SELECT epoch FROM file_epochs WHERE central=? ORDER BY created DESC,epoch LIMIT 3)", arrayOf<Any>(row.central, row.central))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
    /**
     * Returns every stored epoch, including expired ones that have not yet been purged.
     */
    override fun all(): List<EpochRow> = db.rawQuery("SELECT central,epoch,r_c,r_p,created,expires FROM file_epochs",
        null).use { c -> buildList { while (c.moveToNext()) add(EpochRow(c.getString(0), c.getString(1), c.getBlob(2), c.getBlob(3), c.getLong(4), c.getLong(5))) } }
    override fun deleteCentral(central: String) = db.execSQL("DELETE FROM file_epochs WHERE central=?", arrayOf<Any>(central))
    /**
     * The comparison uses <=, so an epoch whose expires equals now is already treated as expired.
     */
    override fun deleteExpired(now: Long) = db.execSQL("DELETE FROM file_epochs WHERE expires<=?", arrayOf<Any>(now))

    /**
     * The column indexes follow FIELDS. Changing one requires changing the other.
     */
    private fun Cursor.item() = SharedFileStore.Item(getString(0), getString(1), getString(2), getString(3),
        getLong(4), getString(5), getString(6), getLong(7), getLong(8), getInt(9))

    /**
     * The indexes follow GALLERY. uri is the only nullable column, so it is checked with isNull
     * before it is read.
     */
    private fun Cursor.gallery() = GalleryRow(getString(0), getString(1), getString(2), getString(3),
        getString(4), getLong(5), getString(6), if (isNull(7)) null else getString(7), getInt(8), getLong(9), getLong(10))

    override fun galleryRow(owner: String, id: String): GalleryRow? = db.rawQuery(
        "SELECT $GALLERY FROM gallery_saves WHERE owner=? AND id=?",
        arrayOf(owner, id)).use { if (it.moveToFirst()) it.gallery() else null }

    /**
     * This returns true when a row with this hash is saved under any owner, not just one.
     */
    override fun gallerySaved(sha: String): Boolean = db.rawQuery(
        "SELECT 1 FROM gallery_saves WHERE sha256=? AND state=? LIMIT 1",
        arrayOf(sha, "saved")).use { it.moveToFirst() }

    /**
     * REPLACE overwrites the whole row for (owner, id), so every field, including attempts and
     * retryAt, must be supplied. The Any? array allows a null uri.
     */
    override fun putGalleryRow(row: GalleryRow) {
        db.execSQL("INSERT OR REPLACE INTO gallery_saves($GALLERY) VALUES(?,?,?,?,?,?,?,?,?,?,?)", arrayOf<Any?>(row.owner,
            row.id, row.sha, row.name, row.mime, row.created, row.state, row.uri, row.attempts, row.updated, row.retryAt))
    }

    /** Gallery saves still queued or pending, oldest update first. */
    override fun openGalleryRows(): List<GalleryRow> = db.rawQuery(
        "SELECT $GALLERY FROM gallery_saves WHERE state IN (?,?) ORDER BY updated,rowid",
        arrayOf("queued", "pending")).use { buildList { while (it.moveToNext()) add(it.gallery()) } }

    /** Gallery save state by file id for one owner. */
    override fun galleryStates(owner: String): Map<String, String> = db.rawQuery(
        "SELECT id,state FROM gallery_saves WHERE owner=?",
        arrayOf(owner)).use { buildMap { while (it.moveToNext()) put(it.getString(0), it.getString(1)) } }

    /**
     * The order of these column lists sets the placeholder counts and the cursor indexes used by
     * item() and gallery().
     */
    companion object { private const val FIELDS = "owner,id,name,mime,size,sha256,direction,created,offset,state"
        private const val GALLERY = "owner,id,sha256,name,mime,created,state,uri,attempts,updated,retry_at"
        const val NAME = "relio.db" }
}
