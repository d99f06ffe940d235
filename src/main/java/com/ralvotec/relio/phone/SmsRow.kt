package com.ralvotec.relio.phone

/** One row of the SMS store. */
data class SmsRow(
    val id: Long,
    val thread: Long,
    val address: String,
    val body: String,
    val date: Long,
    val type: Int,
    val read: Boolean,
    val sub: Int?,
    val status: Int = -1,
)
