package com.ralvotec.relio.tunnel

import android.os.ParcelFileDescriptor
import com.ralvotec.relio.tunnel.stack.TunDevice
import java.io.Closeable

/**
 * Reads and writes the TUN through its file descriptor.
 */
class AndroidTun(private val pfd: ParcelFileDescriptor) : TunDevice, Closeable {

    // Non-blocking mode is set once so read() can drain queued packets without
    // waiting; if fcntl fails, read() always waits in poll() first.
    private val fd = pfd.fileDescriptor
    private val nonBlocking: Boolean =
        runCatching {
            val fl = android.system.Os.fcntlInt(
                fd, android.system.OsConstants.F_GETFL, 0)
            if (fl and android.system.OsConstants.O_NONBLOCK == 0) {
                android.system.Os.fcntlInt(fd, android.system.OsConstants.F_SETFL,
                    fl or android.system.OsConstants.O_NONBLOCK)
            }
            true
        }.getOrDefault(false)
    @Volatile private var closed = false

    /**
     * Why the device failed, once it has. Null while it is sound.
     */
    @Volatile
    var failure: String? = null
        private set

    /**
     * Writes the interface has refused.
     */
    val writeErrors = java.util.concurrent.atomic.AtomicLong()

    /**
     * Returns a byte count above 0 for a packet, 0 when nothing arrived in time, and -1 once the
     * device is closed or has failed.
     */
    override fun read(buf: ByteArray, timeoutMs: Int): Int {
        if (closed) return -1
        // Drain already-queued packets without waiting.
        if (nonBlocking) {
            val n = readNow(buf)
            // A negative n means the device just failed. A zero or negative timeout means a caller
            // only wants what is already queued, so poll() is skipped.
            if (n != 0 || timeoutMs <= 0) return n
        }
        // Wait in poll(), so a close() during the wait is seen before reading.
        val pollFd = android.system.StructPollfd()
        pollFd.fd = fd
        pollFd.events = android.system.OsConstants.POLLIN.toShort()
        val ready = try {
            // A negative timeout would make poll() wait forever, so it is clamped to 0, which only
            // checks readiness.
            android.system.Os.poll(arrayOf(pollFd), timeoutMs.coerceAtLeast(0))
        } catch (e: android.system.ErrnoException) {
            // EINTR counts as nothing ready: read() returns 0 and the caller may simply call
            // again.
            if (e.errno != android.system.OsConstants.EINTR) return end("poll", e)
            0
        } catch (e: Throwable) {
            return end("poll", e)
        }
        // Checked after the wait so that a close() during poll() returns -1 instead of reading a
        // closed descriptor.
        if (closed) return -1
        if (ready <= 0) return 0
        val revents = pollFd.revents.toInt()
        if (revents and android.system.OsConstants.POLLIN == 0) {
            // No data waiting, but the descriptor failed: end here rather than
            // spin on the error.
            if (revents and (android.system.OsConstants.POLLERR or
                    android.system.OsConstants.POLLHUP or
                    android.system.OsConstants.POLLNVAL) != 0)
                return end("poll", null, "revents $revents")
            return 0
        }
        // POLLIN is set, so this read has a packet to take even when the descriptor is blocking.
        return readNow(buf)
    }

    private fun readNow(buf: ByteArray): Int = try {
        val n = android.system.Os.read(fd, buf, 0, buf.size)
        // A zero-length read is reported the same way as an empty queue.
        if (n >= 0) n else 0
    } catch (e: android.system.ErrnoException) {
        // EAGAIN is the empty queue of a non-blocking descriptor, not a failure.
        if (e.errno == android.system.OsConstants.EAGAIN ||
            e.errno == android.system.OsConstants.EINTR) 0 else end("read", e)
    } catch (e: Throwable) { end("read", e) }

    /**
     * Only the first failure is recorded, and none after close(). Every later read() then returns
     * -1 at once.
     */
    private fun end(call: String, t: Throwable?, detail: String? = null): Int {
        if (!closed && failure == null) {
            // The reason is the first of these that exists: detail, errno name, "errno N",
            // exception class name, "?".
            val text = detail ?: (t as? android.system.ErrnoException)?.let {
                android.system.OsConstants.errnoName(it.errno) ?: "errno ${it.errno}" }
                ?: t?.javaClass?.simpleName ?: "?"
            failure = "$call: $text"
        }
        closed = true
        return -1
    }

    override fun write(buf: ByteArray, off: Int, len: Int): Boolean {
        // A bad range is refused before the descriptor is touched and is not counted in
        // writeErrors.
        if (closed || len <= 0 || off < 0 || off + len > buf.size) return false
        return try {
            // A short write returns false without being counted; only a thrown error increments
            // writeErrors.
            android.system.Os.write(fd, buf, off, len) == len
        } catch (t: Throwable) {
            writeErrors.incrementAndGet()
            false
        }
    }

    override fun close() {
        // Set before closing, so a read() waking from poll() sees it and does not touch the closed
        // descriptor.
        closed = true
        runCatching { pfd.close() }
    }
}
