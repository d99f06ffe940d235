package com.ralvotec.relio.phone

/**
 * One conversation as the list shows it: the thread with its unread count and its local marks.
 * [earlier] marks the extra deleted row [Conversations.rows] adds at the hide time of a thread
 * hidden earlier that has had new messages since.
 */
data class ConversationRow(
    val c: Conversation,
    val unread: Int,
    val markedUnread: Boolean,
    val muted: Boolean,
    val pinned: Boolean,
    val draft: String?,
    val deleted: Boolean,
    val earlier: Boolean = false,
) {
    /** Unread messages, or marked unread by hand. */
    val showsUnread get() = unread > 0 || markedUnread
}

/** The contact names of the thread's recipients, or their numbers as [RowContext.display] gives them. */
fun conversationTitle(c: Conversation, rc: RowContext): String =
    c.recipients.ifEmpty { listOf(c.address) }.joinToString(rc.separator) { a -> rc.book.name(a) ?: rc.display(a) }

/**
 * What the avatar shows: the name its initials come from and the contact's photo. A group takes
 * its [title]; a lettered sender its own name; a bare number none, so the person glyph shows.
 */
fun conversationAvatar(c: Conversation, title: String, book: ContactBook): Pair<String?, String?> {
    if (c.group) return title to null
    val entry = book.find(c.address)
    return (entry?.name ?: c.address.takeIf { AddressKeys.hasLetter(it) }) to entry?.photo
}
