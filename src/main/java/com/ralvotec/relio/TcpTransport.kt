package com.ralvotec.relio

import android.os.Process
import android.os.SystemClock
import android.util.Log
import app.tether.link.Transport
import java.io.IOException
import java.net.Socket
import kotlin.math.min

/**
 * A plain TCP link over Wi‑Fi. One of these exists per connection.
 */
internal class TcpTransport(
    private val socket: Socket,
    private val prefetched: ByteArray = ByteArray(0),
) : Transport {
    override val label = "wifi"
    override val address: String = socket.inetAddress?.hostAddress ?: "?"

    /**
     * Fetched once; write() locks on it so concurrent writes never interleave their pieces.
     */
    private val out = socket.getOutputStream()
    private var onClosed: (() -> Unit)? = null

    @Volatile
    var isClosed = false
        private set

    /** When this link last wrote a piece to the socket. */
    @Volatile
    override var progressAt = 0L
        private set

    init {
        // Socket tuning is best effort: a setting that fails keeps its default.
        // READ_TIMEOUT bounds a dead peer holding the socket open.
        runCatching { socket.tcpNoDelay = true }
        // A timeout raises SocketTimeoutException, which is an IOException, so a silent peer ends
        // the read loop and closes the link.
        runCatching { socket.soTimeout = READ_TIMEOUT_MS }
        // 0xB8: DSCP Expedited Forwarding, a low-latency hint.
        runCatching { socket.trafficClass = TRAFFIC_CLASS }
        runCatching { socket.keepAlive = true }
    }

    override fun start(onBytes: (ByteArray, Int) -> Unit, onClosed: () -> Unit) {
        this.onClosed = onClosed
        Thread({
            runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO) }
            val buf = ByteArray(4096)
            try {
                // Bytes read before the start are delivered first.
                if (prefetched.isNotEmpty()) onBytes(prefetched.copyOf(), prefetched.size)
                val stream = socket.getInputStream()
                while (!isClosed) {
                    val n = stream.read(buf)
                    // -1 means the peer closed the stream; a zero-length read is skipped.
                    if (n < 0) break
                    if (n > 0) onBytes(buf, n)
                }
            } catch (e: IOException) {
                // Either side hanging up ends the link.
                if (!isClosed) Log.i(TAG, "wifi read ended: ${e.javaClass.simpleName}")
            } finally {
                // Every exit from the loop closes the link, whether from end of stream, an error,
                // or close() called elsewhere.
                close()
            }
        }, "wifi-rx").start()
    }

    override val dry: Boolean
        get() = super.dry

    override fun write(bytes: ByteArray) {
        if (isClosed) throw IOException("closed")
        // Written in pieces, so progressAt advances while a large message goes out.
        synchronized(out) {
            var offset = 0
            while (offset < bytes.size) {
                // 5000 bytes go out as 2048, 2048 and 904.
                val n = min(PIECE, bytes.size - offset)
                out.write(bytes, offset, n)
                offset += n
                progressAt = SystemClock.elapsedRealtime()
            }
            out.flush()
        }
    }

    /** Idempotent: a write failing and the read loop ending may both land here. */
    override fun close() {
        // The check and the set happen under one lock, so only the first caller closes the socket
        // and runs the callback. The callback runs outside that lock.
        val onClosed = synchronized(this) {
            if (isClosed) return
            isClosed = true
            onClosed
        }
        runCatching { socket.close() }
        onClosed?.invoke()
    }

    companion object {
        const val TAG = "RelioLinkWifi"

        const val READ_TIMEOUT_MS = 15_000

        const val PIECE = 2048

        const val TRAFFIC_CLASS = 0xB8
    }
}
