/*
 * Keeps settings in SQLite as a SettingsStore, with one `setting` row per (store, key) and a
 * `mirror_queue` of (store, key) pairs ordered by change time. Reads run `rawQuery` with a fixed
 * column order that `row` depends on. Writes use `CONFLICT_REPLACE`, so `put` and `queue` both act
 * as upserts on their primary keys. One instance per process comes from the companion `get`.
 */
package com.ralvotec.relio

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The private constructor means every caller goes through the companion `get`, so all callers
 * share one helper.
 */
class RelioSettingsDb private constructor(ctx: Context) : SQLiteOpenHelper(ctx, NAME, null, VERSION), SettingsStore {

    override fun onCreate(db: SQLiteDatabase) {
        // The primary key (store, key) is what makes `put` replace an existing row rather than add
        // a second one.
        db.execSQL(
            "CREATE TABLE setting(" +
                "store TEXT NOT NULL, " +
                "key TEXT NOT NULL, " +
                "value TEXT NOT NULL, " +
                "rev INTEGER NOT NULL, " +
                "updated_at INTEGER NOT NULL, " +
                "origin TEXT NOT NULL, " +
                "PRIMARY KEY(store, key))"
        )
        // Holds at most one entry per store/key, so queueing the same key again replaces its
        // earlier entry.
        db.execSQL(
            "CREATE TABLE mirror_queue(" +
                "store TEXT NOT NULL, " +
                "key TEXT NOT NULL, " +
                "changed_at INTEGER NOT NULL, " +
                "PRIMARY KEY(store, key))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Reads by column index, so every SELECT passed here must list `store`, `key`, `value`, `rev`,
     * `updated_at`, `origin` in that order.
     */
    private fun row(c: Cursor) = SettingRow(
        store = c.getString(0),
        key = c.getString(1),
        value = c.getString(2),
        rev = c.getInt(3),
        updatedAt = c.getLong(4),
        origin = c.getString(5)
    )

    /**
     * Returns null when no row matches, and `use` closes the cursor on both paths.
     */
    override fun get(store: String, key: String): SettingRow? =
        readableDatabase.rawQuery(
            "SELECT store,key,value,rev,updated_at,origin FROM setting WHERE store=? AND key=?",
            arrayOf(store, key)
        ).use { c -> if (c.moveToFirst()) row(c) else null }

    override fun all(store: String): List<SettingRow> =
        readableDatabase.rawQuery(
            "SELECT store,key,value,rev,updated_at,origin FROM setting WHERE store=? ORDER BY key",
            arrayOf(store)
        ).use { c -> buildList { while (c.moveToNext()) add(row(c)) } }

    // Prefix match via substr so that '%' and '_' in the prefix are taken literally.
    override fun stores(prefix: String): List<String> =
        readableDatabase.rawQuery(
            "SELECT DISTINCT store FROM setting WHERE substr(store,1,?)=?",
            arrayOf(prefix.length.toString(), prefix)
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * Overwrites the whole row for the same store and key without comparing `rev`, so any revision
     * check has to happen before this call.
     */
    override fun put(row: SettingRow) {
        writableDatabase.insertWithOnConflict(
            "setting",
            null,
            ContentValues().apply {
                put("store", row.store)
                put("key", row.key)
                put("value", row.value)
                put("rev", row.rev)
                put("updated_at", row.updatedAt)
                put("origin", row.origin)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    override fun delete(store: String, key: String) {
        writableDatabase.delete("setting", "store=? AND key=?", arrayOf(store, key))
    }

    /**
     * Removes only `setting` rows and leaves that store's `mirror_queue` entries in place.
     */
    override fun deleteStore(store: String) {
        writableDatabase.delete("setting", "store=?", arrayOf(store))
    }

    /**
     * Re-queueing a key overwrites `changed_at`, which moves it later in the `queued` order.
     */
    override fun queue(store: String, key: String, at: Long) {
        writableDatabase.insertWithOnConflict(
            "mirror_queue",
            null,
            ContentValues().apply {
                put("store", store)
                put("key", key)
                put("changed_at", at)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Lists entries oldest first and does not remove them.
     */
    override fun queued(): List<Pair<String, String>> =
        readableDatabase.rawQuery("SELECT store,key FROM mirror_queue ORDER BY changed_at", null).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) }
        }

    companion object {
        const val NAME = "relio_settings.db"
        private const val VERSION = 1

        @Volatile private var instance: RelioSettingsDb? = null

        /**
         * Double-checked locking on the volatile field, so at most one instance is built even with
         * concurrent first calls.
         */
        fun get(ctx: Context): RelioSettingsDb =
            instance ?: synchronized(this) {
                // Keeps the application context so the singleton does not hold on to the caller's
                // context.
                instance ?: RelioSettingsDb(ctx.applicationContext).also { instance = it }
            }
    }
}
