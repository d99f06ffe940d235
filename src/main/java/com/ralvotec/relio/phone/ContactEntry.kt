package com.ralvotec.relio.phone

/** One contact row: identity + every saved number. */
data class ContactEntry(
    val id: Long,
    val lookupKey: String?,
    val name: String,
    val starred: Boolean,
    val photo: String?,
    val numbers: List<ContactNumber>
)
