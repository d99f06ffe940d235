package com.ralvotec.relio

import org.json.JSONObject

/** One record of a table: its key, value and time. */
class RecordItem(
    val tbl: String,
    val key: String,
    val v: Any?,
    val at: Long,
    val rev: Long = 0
) {
    /** A copy with another revision. */
    fun withRev(r: Long) = RecordItem(tbl, key, v, at, r)

    /** The revision does not count. */
    override fun equals(other: Any?) =
        other is RecordItem && other.tbl == tbl && other.key == key &&
            other.at == at && RecordsRules.same(other.v, v)

    /** Equal items hash equal. */
    override fun hashCode() = 31 * tbl.hashCode() + key.hashCode()

    /**
     * Shows only table and time, keeping key and value out of logs.
     */
    override fun toString() = "$tbl@$at"

    /**
     * rev is not written; a null v becomes JSONObject.NULL, so the "v" field is always present.
     */
    fun json(): JSONObject = JSONObject()
        .put("tbl", tbl)
        .put("key", key)
        .put("v", v ?: JSONObject.NULL)
        .put("at", at)
}
