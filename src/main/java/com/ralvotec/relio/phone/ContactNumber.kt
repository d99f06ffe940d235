package com.ralvotec.relio.phone

/** One saved number of a contact, with its type and optional label. */
data class ContactNumber(
    val number: String,
    val type: Int,
    val label: String?
)
