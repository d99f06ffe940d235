package com.ralvotec.relio.phone

/** One message in a conversation. */
data class Msg(
    val id: Long,
    val thread: Long,
    val address: String,
    val body: String,
    val date: Long,
    val box: Int,
    val read: Boolean,
    val sub: Int?,
    /** Telephony STATUS_* value; -1 (STATUS_NONE) by default. */
    val status: Int = -1,
    /** MMS details, if any. */
    val mms: MmsInfo? = null,
    /** The outbox row id for a locally pending bubble; null otherwise. */
    val outbox: Long? = null,
    /** Local delivery state such as "sending" or "failed"; null for normal messages. */
    val sending: String? = null,
    /** Delivery report text, if any. */
    val report: String? = null,
) {
    /**
     * Only the inbox box counts as incoming.
     */
    val incoming get() = box == BOX_INBOX
    /**
     * Every other box (sent, draft, outbox, failed and queued) counts as outgoing.
     */
    val outgoing get() = !incoming
    /**
     * A message is failed through the provider's failed box or through Relio's own local "failed"
     * state.
     */
    val failed get() = box == BOX_FAILED || sending == "failed"

    companion object {
        const val BOX_INBOX = 1
        const val BOX_SENT = 2
        const val BOX_DRAFT = 3
        const val BOX_OUTBOX = 4
        const val BOX_FAILED = 5
        const val BOX_QUEUED = 6

        /** Telephony.TextBasedSmsColumns.STATUS_* values; STATUS_NONE (-1) when not a receipt. */
        const val STATUS_NONE = -1
        const val STATUS_COMPLETE = 0
        const val STATUS_PENDING = 32
        const val STATUS_FAILED = 64
    }
}
