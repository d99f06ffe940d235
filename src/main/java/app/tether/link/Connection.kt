package app.tether.link

import android.os.Process
import android.os.SystemClock
import android.util.Log
import app.tether.audio.QueueDelay
import app.tether.core.FramingException
import app.tether.core.HandshakeException
import app.tether.core.Message
import app.tether.core.P256
import app.tether.core.PeripheralHandshake
import app.tether.core.Record
import app.tether.core.RecordReader
import app.tether.core.SecureSession
import app.tether.core.SessionException
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/**
 * One handshake + session over a [Transport]. Writes go through a single
 * writer thread fed from two queues; inbound records are handled on the
 * transport's RX thread.
 */
class Connection(val transport: Transport, private val keys: Keys, private val listener: ConnectionListener) {

    private enum class State { HELLO, FINISH, UP, CLOSED }

    companion object { const val TAG = "Tether" }

    @Volatile private var state = State.HELLO
    private var handshake: PeripheralHandshake? = null
    private val reader = RecordReader()
    private val queue = LinkedBlockingDeque<Item>()
    private val prio = LinkedBlockingDeque<Item>()
    private var graceHandshake: Pair<PeripheralHandshake, ByteArray>? = null

    @Volatile var session: SecureSession? = null; private set
    @Volatile var peerKey: ByteArray? = null; private set
    @Volatile private var hexKey: String? = null
    @Volatile private var pendingStatic: ByteArray? = null   // from HELLO, becomes peerKey at finish
    // The static key the peer sent in its HELLO.
    val helloKey: ByteArray? get() = pendingStatic
    private var pairing = false
    private var pairingToken: ByteArray? = null
    @Volatile var upAt = 0L; private set
    // The last time the phone was woken for this link.
    @Volatile var wokeAt = 0L
    @Volatile var lastRx = SystemClock.elapsedRealtime(); private set
    @Volatile var kind: String = "iphone"
    @Volatile var name: String = "iPhone"
    @Volatile var codecs: List<String> = listOf("pcmu")
    @Volatile var lastAction = 0L

    val audioDelay = QueueDelay()
    @Volatile private var partialSince = 0L
    @Volatile private var writingSince = 0L
    @Volatile var lastAudioWrittenAt = 0L; private set

    // Peer key as lowercase hex, computed once.
    val peerHex: String?
        get() {
            val hex = hexKey
            if (hex != null) return hex
            val key = peerKey ?: return null
            // Concurrent callers may both compute the hex; the result is the same.
            return key.joinToString("") { "%02x".format(it) }.also { hexKey = it }
        }

    // How long we've been waiting on a message we've only half received.
    // Zero when we aren't.
    fun stalledMs(now: Long = SystemClock.elapsedRealtime()): Long {
        val since = partialSince
        return if (since == 0L) 0L else now - since
    }

    // How long a write has been in flight with no progress.
    fun writeStalledMs(now: Long = SystemClock.elapsedRealtime()): Long {
        val since = writingSince
        if (since == 0L) return 0L
        // Judged by the transport's last progress, not by when this write started.
        return (now - maxOf(since, transport.progressAt)).coerceAtLeast(0)
    }

    val isUp get() = state == State.UP
    val isClosed get() = state == State.CLOSED

    fun start() {
        // The writer runs at audio priority and exits once state is CLOSED.
        Thread({ Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO); writerLoop() }, "link-tx").start()
        transport.start(onBytes = { b, n -> onBytes(b, n) }, onClosed = { close("transport closed") })
        Thread({
            // Sleeps the full 15 s even if the link came up or closed sooner.
            Thread.sleep(15_000)
            if (state != State.UP && state != State.CLOSED) close("handshake timeout")
        }, "hs-timeout").start()
    }

    /**
     * Outside UP the message is silently discarded.
     */
    fun send(m: Message) { if (state == State.UP) fits(m)?.let { queue.put(Item(0, it, false)) } }
    private fun fits(m: Message): ByteArray? {
        val bytes = m.toJson()
        // Oversized messages are logged and dropped, never split.
        if (bytes.size > 65000) { Log.e(TAG, "dropped ${m.t}: over the record limit"); return null }
        return bytes
    }
    /**
     * Priority lane for messages that must not wait behind bulk traffic.
     * The writer takes from this lane before [queue].
     */
    fun sendUrgent(m: Message) { if (state == State.UP) fits(m)?.let { prio.put(Item(0, it, false)) } }
    // never block the audio thread on a stalled link; losing a frame is fine
    fun sendAudio(frame: ByteArray) {
        if (state != State.UP) return
        // When the lane is full the oldest audio leaves first and the newest goes in.
        if (prio.size > 25) prio.firstOrNull { it.audio }?.let { if (prio.remove(it)) audioDelay.droppedOverflow() }
        prio.put(Item(1, frame, true))
    }
    // Handshake records go out unsealed, through the same lane.
    private fun sendRaw(r: Record) { prio.put(Item(0, ByteArray(0), false, r)) }

    private class Item(val channel: Int, val payload: ByteArray, val audio: Boolean,
                       val raw: Record? = null,
                       val at: Long = SystemClock.elapsedRealtime(), val atNs: Long = System.nanoTime())

    private fun writerLoop() {
        try {
            while (state != State.CLOSED) {
                // Priority lane first, then the bulk queue; the blocking wait watches only the
                // priority lane. An idle writer may leave a bulk item waiting up to 20 ms, and
                // rechecks CLOSED at least that often.
                val it = prio.poll() ?: queue.poll() ?: prio.poll(20, TimeUnit.MILLISECONDS) ?: continue
                if (it.raw != null) { timedWrite(it.raw.encoded()); continue }
                // Judge an audio frame once, at write time: one that already
                // missed its window is dropped rather than sent late.
                if (it.audio && SystemClock.elapsedRealtime() - it.at > 60) { audioDelay.droppedLate(); continue }
                // Without a session, sealed items are discarded rather than held.
                val sess = session ?: continue
                timedWrite(sess.seal(it.channel, it.payload).encoded())
                // Queue delay is measured across the real write: from when the caller
                // enqueued the frame to when it actually hit the wire.
                if (it.audio) { audioDelay.written((System.nanoTime() - it.atNs) / 1_000_000.0); lastAudioWrittenAt = SystemClock.elapsedRealtime() }
            }
        } catch (e: Exception) { close("write failed: ${e.message}") }
    }

    private fun timedWrite(bytes: ByteArray) {
        writingSince = SystemClock.elapsedRealtime()
        try { transport.write(bytes) } finally { writingSince = 0L }
    }

    // Serialised: at most one inbound onBytes in flight per Connection.
    @Synchronized private fun onBytes(b: ByteArray, n: Int) {
        if (state == State.CLOSED) return
        lastRx = SystemClock.elapsedRealtime()
        try {
            reader.append(b, 0, n)
            while (true) {
                val r = reader.next() ?: break
                handle(r)
                // Records still buffered behind a rejection are not handled.
                if (state == State.CLOSED) return  // terminal rejection: stop reading
            }
            // A partial message is accumulating. Note when that started;
            // an empty buffer means we are not waiting on anything.
            partialSince = if (reader.pendingBytes == 0) 0L
                           else if (partialSince == 0L) lastRx else partialSince
        } catch (e: FramingException) { close("framing: ${e.message}") }
        catch (e: HandshakeException) { close("handshake: ${e.message}") }
        catch (e: SessionException) { close("session: ${e.message}") }
        catch (e: Exception) { Log.e(TAG, "link error", e); close("error: $e") }
    }

    private fun handle(r: Record) {
        when (state) {
            State.HELLO -> {
                if (r.kind != 1) throw HandshakeException("expected HELLO, got ${r.kind}")
                val eph = P256.generate()
                val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
                val hs = PeripheralHandshake(keys.staticPrivate, eph, nonce, keys.staticPublic)
                handshake = hs
                graceHandshake = null
                var pairToken: ByteArray? = null
                // A central that is not admitted still gets an answer.
                val reply = if (!listener.admits(this)) Record(3, byteArrayOf(4))
                else hs.receiveHello(r, { keys.isKnown(it) }, { st -> keys.tokenFor(st).also { pairToken = it } }, keys::pairKeyFor)
                // The pairing code that was just replaced is still accepted
                // for this handshake.
                if (reply.kind == 2 && hs.hello?.mode == 1) {
                    // The grace handshake reuses the same ephemeral key and nonce; only the
                    // current handshake's reply is sent.
                    val token = keys.graceTokenFor(hs.hello!!.staticKey)
                    if (token != null) {
                        val grace = PeripheralHandshake(keys.staticPrivate, eph, nonce)
                        val retry = grace.receiveHello(r, { keys.isKnown(it) }, { token })
                        if (retry.kind == 2) { graceHandshake = grace to token }
                    }
                }
                // Set on every HELLO, so a stale token never carries over.
                pairingToken = pairToken
                sendRaw(reply)
                if (reply.kind == 3) {
                    Log.i(TAG, "rejected hello: reason ${reply.body[0]}")
                    // Let the reply reach the wire before the link comes down.
                    Thread({ Thread.sleep(300); close("rejected") }).start()
                    // With handshake null, any further record throws in FINISH and closes the
                    // link.
                    state = State.FINISH; handshake = null
                    return
                }
                pairing = hs.hello!!.mode == 1
                pendingStatic = hs.hello!!.staticKey
                state = State.FINISH
            }
            State.FINISH -> {
                val hs = handshake ?: throw HandshakeException("rejected peer kept talking")
                val grace = graceHandshake
                graceHandshake = null
                var finished = hs
                val (sess, reply) = if (grace == null) hs.receiveFinish(r) else {
                    // The central finished with either the current code or
                    // the one just replaced.
                    try { hs.receiveFinish(r) } catch (_: Exception) {
                        val pair = grace.first.receiveFinish(r)
                        pairingToken = grace.second
                        finished = grace.first
                        Log.i(TAG, "paired with the code that just turned over")
                        pair
                    }
                }
                // An in-memory pairing closes pairing without storing the central.
                if (pairing && transport.label == "memory") { keys.closePairing() }
                else if (pairing) {
                    // An already known central keeps its stored name.
                    val centralName = keys.central(pendingStatic)?.name ?: "New device"
                    keys.addCentral(pendingStatic!!, centralName)
                    keys.completePairing(pendingStatic!!, pairingToken)
                    Log.i(TAG, "paired with new central (${keys.centrals().size} paired)")
                }
                // The central keeps the same pair key for its next mode-2 hello.
                if (transport.label != "memory") finished.pairKey?.let { keys.storePairKey(pendingStatic!!, it) }
                // The session is set before UP, so the writer can seal anything queued once sends
                // are allowed. peerKey is set before listeners are told.
                session = sess
                peerKey = pendingStatic
                sendRaw(reply)
                state = State.UP
                upAt = SystemClock.elapsedRealtime()
                Log.i(TAG, "link up via ${transport.label} (${if (pairing) "pair" else "resume"})")
                listener.onEstablished(this, pairing)
            }
            State.UP -> {
                // A fresh HELLO on an established link means the peer
                // started a new session.
                if (r.kind == 1 && transport is GattTransport) {
                    close("peer started a new session")
                    transport.peerRestarted(r.encoded())
                    return
                }
                // Channel 0 carries JSON messages and channel 1 audio.
                val (ch, body) = session!!.open(r)
                when (ch) {
                    0 -> listener.onMessage(this, Message.parse(body))
                    1 -> listener.onAudio(this, body)
                    else -> Log.w(TAG, "unknown channel $ch")
                }
            }
            State.CLOSED -> {}
        }
    }

    fun close(reason: String) {
        synchronized(this) {
            // Makes close idempotent; the wake and onClosed run at most once.
            if (state == State.CLOSED) return
            val wasUp = state == State.UP
            state = State.CLOSED
            Log.i(TAG, "link closed (${transport.label}): $reason")
            LinkLog.add("link down ($name, ${transport.label})" +
                (if (upAt > 0) " after ${(SystemClock.elapsedRealtime() - upAt)/1000} s" else "") +
                ": $reason")
            // Only call back if the handshake actually completed.
            if (!wasUp) { transport.close(); return }
        }
        // Ask the peripheral to wake the phone, unless the transport itself
        // reported the close or this is an in-memory link.
        if (reason != "transport closed" && transport.label != "memory")
            // Called outside the lock, as are the transport close and onClosed.
            LinkService.running?.peripheral?.wake(transport.address)
        transport.close()
        listener.onClosed(this)
    }
}
