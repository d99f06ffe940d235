/*
 * Holds one SMS delivery status and turns it into JSON, leaving out code and ref when they are
 * null and never including rev.
 */
package com.ralvotec.relio.phone

import org.json.JSONObject

data class DeliveryEntry(
    val smsId: Long,
    val ref: String?,
    val st: String,
    val at: Long,
    val code: Int?,
    val rev: Long = 0,
) {
    fun json(): JSONObject =
        JSONObject().put("id", smsId).put("st", st).put("at", at).apply {
            code?.let { put("code", it) }
            ref?.let { put("ref", it) }
        }

    override fun toString() = "delivery:$st"
}
