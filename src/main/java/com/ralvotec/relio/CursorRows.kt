package com.ralvotec.relio

import android.database.Cursor

class CursorRows(private val c: Cursor) : MmsRows {
    override fun next(): Boolean = c.moveToNext()

    // Index of a column that exists and is not null in this row, else null.
    private fun Cursor.at(column: String): Int? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }

    override fun string(column: String): String? {
        val i = c.at(column) ?: return null
        // A read that throws also gives null, so missing, NULL and unreadable columns look the
        // same to callers.
        return runCatching { c.getString(i) }.getOrNull()
    }

    override fun long(column: String): Long? {
        val i = c.at(column) ?: return null
        return runCatching { c.getLong(i) }.getOrNull()
    }

    override fun close() = c.close()
}
