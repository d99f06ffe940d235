package com.ralvotec.relio.phone

/**
 * One send in the outbox table: the text, its per-part progress, and the provider row it was
 * filed under once one is known.
 */
data class OutboxRow(
    val id: Long,
    /** Names the send in its callbacks' data uris and in link sends' extras. */
    val token: String,
    /** The thread key of [address]. */
    val key: String,
    val address: String,
    val body: String,
    /** The subscription sent on; -1 for none. */
    val sub: Int,
    val created: Long,
    val progress: SendState.Progress,
    val providerId: Long?,
    /** Sent again, or settled and retired: no longer open. */
    val retried: Boolean,
    /** Where the text came from: "android", "reply", "link"... */
    val origin: String,
    /** This app files the send into the provider itself (it held the SMS role when sending). */
    val ownRow: Boolean,
    /** The sender's own reference for a link send. */
    val ref: String? = null,
    /** When the delivery verdict came, and the report's code. */
    val reportAt: Long? = null,
    val reportCode: Int? = null,
) {
    val state: String get() = progress.state
}
