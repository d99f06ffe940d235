package com.ralvotec.relio.phone

/** What the `stat` channel reads and writes. */
interface DeliveryTables {
    fun rev(): Long
    fun dbId(): String
    /**
     * Called only inside tx after a merge is accepted, so only stored changes consume a rev.
     */
    fun nextRev(): Long
    fun find(smsId: Long): DeliveryEntry?
    fun states(ids: Collection<Long>): Map<Long, String>
    fun changes(since: Long, limit: Int): List<DeliveryEntry>
    fun store(entry: DeliveryEntry)
    fun prune(before: Long): Int

    /** Run [block] atomically. */
    fun <T> tx(block: () -> T): T
}
