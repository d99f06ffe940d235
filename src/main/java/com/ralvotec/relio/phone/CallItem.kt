package com.ralvotec.relio.phone

// One call-log entry. `sub` is the call's SIM line, or null when unknown.
data class CallItem(
    val id: Long,
    val number: String,
    val cachedName: String?,
    val date: Long,
    val duration: Int,
    val type: Int,
    val sub: Int?,
    val numberType: Int? = null,
    val numberLabel: String? = null,
)
