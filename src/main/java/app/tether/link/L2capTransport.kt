/*
 * Moves bytes over a connected L2CAP socket. start runs an audio-priority reader thread that
 * passes each read to onBytes until end of stream, an I/O error or close, then closes the socket
 * and calls onClosed. write sends data in PIECE-byte chunks, stamping progressAt after each.
 */
package app.tether.link

import android.bluetooth.BluetoothSocket
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import kotlin.math.min

/**
 * [Transport] over an already-connected L2CAP CoC socket. This class only
 * moves bytes; every write is split into [PIECE]-byte chunks.
 */
class L2capTransport(private val socket: BluetoothSocket) : Transport {
    override val label = "l2cap"
    override val address: String = socket.remoteDevice?.address ?: "?"

    private val out: OutputStream = socket.outputStream
    @Volatile private var closed = false
    // Time of the last piece written.
    @Volatile private var progress = 0L

    override val dry: Boolean get() = super.dry
    override val progressAt: Long get() = progress

    override fun start(onBytes: (ByteArray, Int) -> Unit, onClosed: () -> Unit) {
        Thread({
            // The reader runs at audio priority.
            android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_AUDIO)
            // One buffer is reused for every read, so onBytes must use or copy its first n bytes
            // before returning.
            val buf = ByteArray(4096)
            try {
                val inp = socket.inputStream
                while (!closed) {
                    val n = inp.read(buf)
                    if (n < 0) break
                    if (n > 0) onBytes(buf, n)
                }
            } catch (e: IOException) {
                // A read error after close is expected, so it is not logged.
                if (!closed) Log.i(TAG, "l2cap read ended: ${e.message}")
            } finally { close(); onClosed() }
        }, "l2cap-rx").start()
    }

    override fun write(bytes: ByteArray) {
        if (closed) throw IOException("closed")
        // Locking on the stream keeps concurrent writes from interleaving pieces.
        synchronized(out) {
            var i = 0
            while (i < bytes.size) {
                // For example, 5000 bytes go out as 2048, 2048 and 904.
                val n = min(PIECE, bytes.size - i)
                out.write(bytes, i, n)
                i += n
                // Updated per piece, not per write.
                progress = SystemClock.elapsedRealtime()
            }
            out.flush()
        }
    }

    override fun close() {
        if (closed) return; closed = true
        runCatching { socket.close() }
    }

    companion object {
        const val TAG = "Tether"
        const val PIECE = 2048
    }
}
