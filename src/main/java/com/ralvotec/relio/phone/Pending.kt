package com.ralvotec.relio.phone

/** An open send of this phone as a thread shows it, for [OutboxMerge]. */
data class Pending(
    val id: Long,
    val address: String,
    val body: String,
    val sub: Int?,
    val created: Long,
    /** [SendState]'s state name: "sending", "sent", "delivered" or "failed". */
    val state: String,
    val providerId: Long?,
    /** Given up after staying at "sending" too long, not failed by Android. */
    val guessed: Boolean,
    /** Android refused the send outright. */
    val refused: Boolean,
    /** The send files its own provider row. */
    val own: Boolean,
)
