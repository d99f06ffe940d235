package com.ralvotec.relio

// One queued relay action for a central, with its payload kept opaque.
data class RelayEvent(
    val central: String,
    val id: String,
    val kind: String,
    val payload: String,
    val created: Long,
    val attempts: Int = 0,
)
