/*
 * Rows are addressed by table, central and key, and each central's rows are read and stored
 * separately; changes lists rows after a given revision up to a limit, and tx runs a block and
 * returns its result.
 */
package com.ralvotec.relio

// The storage operations that record transactions run against.
interface RecordsTables {
    fun nextRev(): Long
    fun rev(): Long
    fun dbId(): String
    fun find(tbl: String, central: String, key: String): RecordItem?
    fun store(central: String, item: RecordItem)
    fun recoveries(central: String): List<RecordItem>
    fun changes(since: Long, central: String, limit: Int): List<RecordItem>
    fun count(tbl: String): Int
    fun recoveryCentrals(): Set<String>
    fun deleteRecovery(central: String, key: String)
    fun deleteRecoveries(central: String): Int
    fun <R> tx(block: () -> R): R
}
