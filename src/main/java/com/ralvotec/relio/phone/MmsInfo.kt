package com.ralvotec.relio.phone

/** Everything known about a multimedia message, rolled up for display: its parts plus the details the lines show. */
data class MmsInfo(
    val parts: List<MsgPart> = emptyList(),
    val subject: String? = null,
    val downloaded: Boolean = true,
    val group: Boolean = false,
    val members: List<String> = emptyList(),
    val from: String? = null,
)
