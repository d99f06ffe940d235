package com.ralvotec.relio.phone

/** The locally-persisted per-thread state the list and thread read each render:
 *  pins, hide floors, mutes, manual unread marks and unsent drafts. */
data class ThreadMarks(
    /** Pinned thread keys, in pin order. */
    val pins: List<String> = emptyList(),
    /** Conversation hide-floors: date = the newest message visible at hide
     *  time; a fresh message above it brings the conversation back. */
    val hidden: Map<String, Long> = emptyMap(),
    /** Muted conversations. */
    val muted: Set<Long> = emptySet(),
    /** Manually-unread stable keys. */
    val markedUnread: Set<String> = emptySet(),
    /** Unsent drafts, thread key → body. */
    val drafts: Map<String, String> = emptyMap(),
)
