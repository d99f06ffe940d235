package com.ralvotec.relio.phone

// One message thread; a thread with more than one recipient is a group.
data class Conversation(
    val thread: Long,
    val address: String,
    val recipients: List<String> = listOf(address),
    val date: Long,
    val snippet: String,
    val unreadDates: List<Long> = emptyList(),
    val sub: Int? = null,
    val lastOutgoing: Boolean = false,
    val failed: Boolean = false,
    val attachment: Boolean = false,
) {
    /**
     * Recipients default to the single address, so only threads with several recipients are
     * groups.
     */
    val group get() = recipients.size > 1
    // Key for shared records: groups use a synthetic `group:<thread>` token, others their address.
    val sharedAddress get() = if (group) "group:$thread" else address
    /**
     * Groups key on their thread, e.g. thread 42 uses "group:42", not one member's address.
     */
    val key get() = AddressKeys.threadKey(sharedAddress)
    val pinKey get() = AddressKeys.pinKey(sharedAddress)
}
