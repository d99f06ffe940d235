package com.ralvotec.relio

/** Sink that ignores the bytes it is given. */
internal object DiscardBytes : (ByteArray) -> Nothing? {
    /**
     * Returns null for any input and never reads or keeps the array.
     */
    override fun invoke(it: ByteArray): Nothing? = null
}
