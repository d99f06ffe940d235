package app.tether.link

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** GATT server side of a link: outgoing bytes go out as notifications on [tx], split
 *  by the negotiated MTU; bytes written by the central arrive through [received]. */
internal class GattTransport(
    private val server: BluetoothGattServer,
    private val device: BluetoothDevice,
    private val tx: BluetoothGattCharacteristic
) : Transport {
    override val label = "gatt"
    override val address = device.address

    private var onBytes: ((ByteArray, Int) -> Unit)? = null
    private var onClosed: (() -> Unit)? = null
    @Volatile private var closed = false
    private val chunks = LinkedBlockingQueue<ByteArray>()
    /**
     * One permit means one notification in flight. notificationSent or a failed notify returns it.
     */
    private val sent = Semaphore(1)
    @Volatile private var awaitingAck = false
    /**
     * 23 gives chunk() its 20-byte minimum payload until a larger MTU is set.
     */
    @Volatile var mtu = 23
    @Volatile override var progressAt = 0L
        private set
    /** Called with the peer's first record when the peer restarts its side of the link. */
    var onPeerRestart: ((ByteArray) -> Unit)? = null
    override val dry: Boolean get() = super.dry

    /** Passes [firstRecord] on to [onPeerRestart], if one is set. */
    fun peerRestarted(firstRecord: ByteArray) {
        onPeerRestart?.invoke(firstRecord)
    }

    /** True once [close] has run. */
    val isClosed: Boolean get() = closed

    private val queued = AtomicInteger(0)
    /** Queues [bytes] as MTU-sized chunks for the writer thread, waiting while more
     *  than [MAX_QUEUED] bytes are still pending. Closing the transport ends the wait. */
    override fun write(bytes: ByteArray) {
        if (closed) throw IOException("closed")
        // The limit is checked before adding, so one large write can push the queue past
        // MAX_QUEUED by its whole size.
        while (queued.get() > MAX_QUEUED) {
            if (closed) throw IOException("closed")
            Thread.sleep(5)
        }
        // mtu is read once here, so every chunk of one write has the same size.
        for (c in chunk(bytes, mtu)) {
            queued.addAndGet(c.size)
            chunks.put(c)
        }
    }

    override fun start(onBytes: (ByteArray, Int) -> Unit, onClosed: () -> Unit) {
        this.onBytes = onBytes; this.onClosed = onClosed
        Thread({
            try {
                var c: ByteArray? = null
                while (!closed) {
                    // take a new chunk only after the last one was accepted — a FAILED notify
                    // retries the same chunk until it lands or the link is closed
                    if (c == null) c = chunks.poll(1, TimeUnit.SECONDS)?.also { queued.addAndGet(-it.size) } ?: continue
                    // A missing ack only delays the next notify by 2 s rather than stalling the
                    // writer.
                    val acquired = sent.tryAcquire(2, TimeUnit.SECONDS)
                    if (!acquired) Log.w(TAG, "gatt notify ack timeout")
                    // Set before the call so an ack that arrives while notify is still running
                    // finds the flag and frees the permit.
                    awaitingAck = true
                    val rc = try { GattCompat.notify(server, device, tx, c) } catch (e: RuntimeException) {
                        // A RuntimeException from the stack closes this link instead of
                        // escaping the writer thread.
                        Log.w(TAG, "gatt notify refused (${c.size} bytes): ${e.message}; closing this link")
                        LinkLog.add("GATT link closed: Android refused a ${c.size}-byte notification (${e.message})")
                        close(); return@Thread
                    }
                    // The permit is returned only if it was taken, and awaitingAck is cleared so a
                    // late ack adds none.
                    if (rc != GattCompat.SUCCESS) { awaitingAck = false; if (acquired) sent.release(); Thread.sleep(10); continue }
                    // Monotonic time of the last chunk the stack accepted.
                    progressAt = SystemClock.elapsedRealtime()
                    c = null
                }
            } catch (e: InterruptedException) {}
        }, "gatt-tx").start()
    }
    /** Bytes written by the central arrive via the server's GATT callback. */
    fun received(value: ByteArray) { onBytes?.invoke(value, value.size) }
    /** The stack reports the pending notification sent; frees the writer for the next one. */
    fun notificationSent() { if (awaitingAck) { awaitingAck = false; sent.release() } }

    override fun close() {
        // Later calls return at once. Pending chunks are dropped, not sent.
        if (closed) return; closed = true; chunks.clear(); onClosed?.invoke()
    }

    companion object {
        const val TAG = "Tether"
        const val MAX_ATTRIBUTE = 512
        const val MAX_QUEUED = 32768
        fun chunk(bytes: ByteArray, mtu: Int): List<ByteArray> {
            // For example, mtu 23 gives 20, 185 gives 182, and 600 is capped at 512. Then 50 bytes
            // at n=20 split into 20, 20 and 10. Empty input gives no chunks.
            val n = (mtu - 3).coerceIn(20, MAX_ATTRIBUTE)
            return (bytes.indices step n).map { bytes.copyOfRange(it, minOf(bytes.size, it + n)) }
        }
    }
}
