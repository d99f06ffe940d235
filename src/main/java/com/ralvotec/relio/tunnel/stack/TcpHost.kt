package com.ralvotec.relio.tunnel.stack

import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey

/**
 * What a [TcpFlow] is allowed to ask of the object that runs it.
 */
internal interface TcpHost {
    val config: TunConfig
    val budget: Budget

    /** Asks the host to wake up at [at].
     */
    fun wake(at: Long)

    /** Adjusts the count of connections still establishing.
     */
    fun halfOpen(delta: Int)

    /** Called when [f] has closed.
     */
    fun closed(f: TcpFlow)

    /**
     * The result is nullable, so a caller has to handle getting no key back.
     */
    fun register(ch: SelectableChannel, ops: Int, att: Any): SelectionKey?
    fun rearm(f: TcpFlow)
    fun segment(
        f: TcpFlow, seq: Int, ack: Int, flags: Int, window: Int, mss: Int,
        data: ByteRing?, offset: Int, len: Int,
    )
}
