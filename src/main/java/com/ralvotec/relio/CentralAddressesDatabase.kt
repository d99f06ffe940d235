/*
 * Persists CentralAddresses entries in a SQLite table, created on construction if missing, with
 * one row per key.
 */
package com.ralvotec.relio

import android.database.sqlite.SQLiteDatabase
import kotlin.io.use

class CentralAddressesDatabase(private val db: SQLiteDatabase) : CentralAddresses.Store {
    init {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE (client TEXT PRIMARY KEY, address TEXT NOT NULL, last_seen INTEGER NOT NULL)",
        )
    }

    /**
     * Reads every row into entries in the column order key, address, time, and closes the cursor
     * through use.
     */
    override fun load(): List<CentralAddresses.Entry> =
        db.rawQuery("SELECT client, address, last_seen FROM $TABLE", null).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(
                        CentralAddresses.Entry(
                            c.getString(0),
                            c.getString(1),
                            c.getLong(2),
                        ),
                    )
                }
            }
        }

    override fun put(e: CentralAddresses.Entry) {
        // The key is the primary key, so INSERT OR REPLACE overwrites an existing row instead of
        // adding a second one.
        db.execSQL(
            "INSERT OR REPLACE INTO $TABLE(client, address, last_seen) VALUES(?,?,?)",
            arrayOf<Any>(e.key, e.address, e.lastSeenMs),
        )
    }

    override fun remove(key: String) {
        db.execSQL("DELETE FROM $TABLE WHERE client = ?", arrayOf<Any>(key))
    }

    override fun clear() {
        db.execSQL("DELETE FROM $TABLE")
    }

    companion object {
        const val TABLE = "central_addresses"
    }
}
