package com.ralvotec.relio.phone

/** One received text, its parts joined, as the SMS_DELIVER broadcast brought it. */
data class IncomingSms(
    val address: String,
    val body: String,
    /** The sender's own timestamp. */
    val sentAt: Long,
    val protocol: Int,
    val replyPath: Boolean,
    val serviceCenter: String?,
    val subject: String?,
    /** A replace-type message: it overwrites the earlier one of the same origin and protocol. */
    val replace: Boolean,
)
