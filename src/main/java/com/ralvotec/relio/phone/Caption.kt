package com.ralvotec.relio.phone

/**
 * The text under an outgoing bubble.
 */
enum class Caption { SENDING, SENT, DELIVERED, FAILED }
