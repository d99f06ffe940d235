package com.ralvotec.relio.phone

/**
 * What a message row needs to render one conversation.
 */
class RowContext(
    val book: ContactBook,
    val lines: List<SimLine>,
    val failed: Set<String>,
    val display: (String) -> String,
    val separator: String = ", ",
)
