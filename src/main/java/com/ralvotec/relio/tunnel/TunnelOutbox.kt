package com.ralvotec.relio.tunnel

import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 *  The tunnel's outbound plane: a bounded queue drained by a single sender, so producers
 *  contend on one short lock — never on a socket write.
 *  The policy is drop-OLDEST: when the queue is full, the oldest line is discarded to make
 *  room for the newest.
 */
internal class TunnelOutbox {

    /** The peer the sender is currently writing to, or null between peers. */
    private var socket: Socket? = null
    private var out: OutputStream? = null

    // Same depth as QUEUE.
    private val queue = LinkedBlockingDeque<String>(64)
    /**
     * Lines posted but not yet finished by the sender. drain waits for this to reach zero.
     */
    private val pending = AtomicInteger()
    private val lock = Any()

    /** Retarget the sender at [s], or away from any peer. One lock covers both fields so the
     *  sender can never pair a socket with another peer's stream. */
    fun target(s: Socket?, o: OutputStream?) {
        synchronized(lock) {
            socket = s
            out = o
        }
    }

    /** Queue one report for the sender; if the queue is full, the oldest line is dropped. */
    fun post(report: JSONObject) {
        val line = report.toString()
        // Counted before the offer, so drain cannot see zero while this line is still on its way
        // in.
        pending.incrementAndGet()
        // drop-OLDEST: discard the head until the new line fits, uncounting each line dropped.
        while (!queue.offerLast(line)) {
            if (queue.pollFirst() != null) pending.decrementAndGet()
        }
    }

    /** Start the daemon sender thread that drains the queue to the current target. */
    fun startSender() {
        Thread({ sendLoop() }, "tunnel-send").apply { isDaemon = true }.start()
    }

    /**
     *  Give the queued reports a chance to reach the peer before the socket goes.
     *  Bounded: waits at most [ms] milliseconds. */
    fun drain(ms: Long) {
        // 1000 ms becomes 1,000,000,000 ns.
        val deadline = System.nanoTime() + ms * 1_000_000
        while (pending.get() > 0 && System.nanoTime() < deadline) Thread.sleep(10)
    }

    private fun sendLoop() {
        while (true) {
            val line = queue.takeFirst()
            // Read the current target once per line, under the lock.
            val (s, o) = synchronized(lock) { socket to out }
            try {
                // With no target, the line is taken and discarded unsent.
                o?.write((line + "\n").toByteArray())
                o?.flush()
            } catch (_: Exception) {
                // A failed write: drop the line and close the socket.
                runCatching { s?.close() }
            } finally {
                // Uncounted whether the line was written, discarded for lack of a target, or lost
                // to a failed write.
                pending.decrementAndGet()
            }
        }
    }
}
