/*
 * Rows are read one at a time by column name, and int truncates the long value to Int.
 */
package com.ralvotec.relio

import java.io.Closeable

interface MmsRows : Closeable {
    fun next(): Boolean
    fun string(column: String): String?
    fun long(column: String): Long?
    fun int(column: String): Int? = long(column)?.toInt()
}
