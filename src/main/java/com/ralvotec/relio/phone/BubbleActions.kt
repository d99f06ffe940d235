package com.ralvotec.relio.phone

/**
 * The gestures a message bubble answers to.
 */
interface BubbleActions {
    fun onLongPress(m: Msg)
    fun onTap(m: Msg)
    /** Fetch an MMS attachment. */
    fun onDownload(m: Msg)
    /**
     * Called for one picture part, not the whole message.
     */
    fun onPicture(m: Msg, part: MsgPart)
}
