package com.ralvotec.relio.tunnel.stack

/**
 * Byte-level packet source/sink for the TUN device.
 */
interface TunDevice {
    /** Reads one packet into [buf], waiting at most [timeoutMs]. */
    fun read(buf: ByteArray, timeoutMs: Int): Int

    /** Writes [len] bytes of [buf] starting at [off]. */
    fun write(buf: ByteArray, off: Int, len: Int): Boolean
}
