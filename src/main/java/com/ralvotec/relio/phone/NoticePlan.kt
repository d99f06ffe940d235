package com.ralvotec.relio.phone

/**
 * The decisions behind message notifications: which unread lines a
 * notification carries, and whether an incoming message should alert at all.
 */
object NoticePlan {
    /** Most lines quoted in one notification. */
    const val MAX_LINES = 8

    /**
     * Incoming messages the thread notification quotes, oldest first,
     * capped at [MAX_LINES] - unread messages newer than its
     * hidden-at time, so reading half of a burst drops that half.
     */
    fun lines(messages: List<Msg>, hiddenAt: Long?): List<Msg> =
        messages
            .filter { it.incoming && !it.read && (hiddenAt == null || it.date > hiddenAt) }
            .sortedBy { it.date }
            .takeLast(MAX_LINES)

    /** An incoming message alerts only when not muted, not blocked and not already on screen. */
    fun alerts(muted: Boolean, blocked: Boolean, onScreen: Boolean): Boolean =
        !muted && !blocked && !onScreen

    /** One notification id per conversation, built from the thread's low 24 bits. */
    fun id(thread: Long): Int =
        ((thread and 0xFFFFFF).toInt() or 0x4D000000)
}
