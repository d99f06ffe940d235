package com.ralvotec.relio

/**
 * The `epoch` table, storage-shaped. [FileEpochs] keeps the file epochs it opened here
 * and reads them back in [FileEpochs.find].
 */
interface EpochRows {
    /**
     * The caller passes the same now it used to build the row.
     */
    fun insert(row: EpochRow, now: Long)
    fun all(): List<EpochRow>
    fun deleteExpired(now: Long)
    fun deleteCentral(central: String)
}
