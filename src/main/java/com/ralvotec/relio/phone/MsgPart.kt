package com.ralvotec.relio.phone

/** One part of a loaded MMS. */
data class MsgPart(
    val id: Long,
    val contentType: String,
    /** The part's name/filename when one was set. */
    val name: String?,
) {
    /**
     * This is a case-sensitive prefix test, so any "image/" subtype matches but "IMAGE/png" does
     * not.
     */
    val isImage get() = contentType.startsWith("image/")
}
