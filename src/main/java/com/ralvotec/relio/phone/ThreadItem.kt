package com.ralvotec.relio.phone

/** What the conversation list actually lays out: messages plus the labels between them. */
sealed class ThreadItem {
    /**
     * Time and Sender are labels; Bubble carries the message.
     */
    data class Time(val at: Long) : ThreadItem()
    data class Sender(val address: String) : ThreadItem()
    data class Bubble(val msg: Msg, val tail: Boolean, val showSim: Boolean, val caption: Caption?) : ThreadItem()
}
