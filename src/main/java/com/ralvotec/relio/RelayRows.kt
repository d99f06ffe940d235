package com.ralvotec.relio

// The queue's persistence: insert, a read window, deletes scoped by
// central, a count and a failed-attempt mark.
interface RelayRows {
    fun insert(e: RelayEvent): Boolean
    fun batch(limit: Int): List<RelayEvent>
    fun delete(central: String, id: String)
    fun deleteCentral(central: String, kind: String? = null)
    fun count(): Int

    // Records a failed attempt; the row stays.
    fun attempted(central: String, id: String)
}
