package app.tether.link

import app.tether.TetherApp
import app.tether.core.CentralHandshake
import app.tether.core.Message
import app.tether.core.P256
import app.tether.core.SecureSession
import org.json.JSONObject
import java.security.KeyPair
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The companion phone in tests: the project's own central side (CentralHandshake) over
 * DebugReceiver's in-memory transport, as DebugReceiver's loopback command drives it. [pair] runs
 * the pairing handshake against the app's open pairing window and hands the link to the app's Hub;
 * what the Hub sends is read on a thread into [inbox] (messages) and [audio] (channel 1 records).
 * With [dry] false the Hub is handed the pipe as a real line (as a Bluetooth or Wi-Fi one is), not
 * the loopback's rehearsal line.
 */
internal class TestCentral(private val app: TetherApp, val key: KeyPair = P256.generate(), dry: Boolean = true) : AutoCloseable {
    val pipe = DebugReceiver.MemoryTransport()
    private val line: Transport = if (dry) pipe else object : Transport by pipe { override val dry = false }
    val inbox = LinkedBlockingQueue<Message>()
    val audio = LinkedBlockingQueue<ByteArray>()
    lateinit var session: SecureSession
        private set
    private var nextId = 100
    private var reader: Thread? = null

    /**
     * Pairs through the app's pairing window and links; the Hub sees a new transport. An in-memory
     * pairing stores no central (Connection), so [pair] leaves none; [link] links one that is paired.
     */
    fun pair(): TestCentral = handshake(app.keys.openPairing().let { it.peripheralKey to it.token })

    /** Stores this central as paired ([kind], [name]) and links with a resume hello. */
    fun link(name: String = "Test iPhone", kind: String = "iphone"): TestCentral {
        val peripheral = app.keys.openPairing().peripheralKey
        app.keys.closePairing()
        app.keys.addCentral(P256.encode(key.public), name, kind)
        return handshake(peripheral to null)
    }

    private fun handshake(peer: Pair<ByteArray, ByteArray?>): TestCentral {
        val hs = CentralHandshake(key, peer.first, peer.second)
        app.hub.onTransport(line)
        pipe.toPeer(hs.hello())
        val ready = hs.receive(pipe.next()!!)
        pipe.toPeer(ready.second)
        hs.verifyFinish(ready.first, pipe.next()!!)
        session = ready.first
        reader = Thread {
            while (!Thread.currentThread().isInterrupted) {
                val r = runCatching { pipe.next(1) }.getOrNull() ?: continue
                val (channel, bytes) = runCatching { session.open(r) }.getOrNull() ?: continue
                if (channel == 0) inbox.put(Message.parse(bytes)) else audio.put(bytes)
            }
        }.apply { isDaemon = true; start() }
        return this
    }

    /** Sends a message; returns its id. */
    fun send(t: String, b: JSONObject = JSONObject()): Int {
        val id = nextId++
        pipe.toPeer(session.seal(0, Message(t, b, id).toJson()))
        return id
    }

    /** The next message of type [t] (others read on the way are kept aside in order), or null. */
    fun next(t: String, seconds: Long = 10): Message? {
        val aside = ArrayList<Message>()
        val deadline = System.currentTimeMillis() + seconds * 1000
        try {
            while (true) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                val m = inbox.poll(left, TimeUnit.MILLISECONDS) ?: return null
                if (m.t == t) return m
                aside += m
            }
        } finally {
            val rest = ArrayList<Message>().also { inbox.drainTo(it) }
            inbox.addAll(aside); inbox.addAll(rest)
        }
    }

    /** Sends [t] and waits for the message that answers it (re = its id). */
    fun request(t: String, b: JSONObject = JSONObject(), seconds: Long = 10): Message? {
        val id = send(t, b)
        val aside = ArrayList<Message>()
        val deadline = System.currentTimeMillis() + seconds * 1000
        try {
            while (true) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                val m = inbox.poll(left, TimeUnit.MILLISECONDS) ?: return null
                if (m.re == id) return m
                aside += m
            }
        } finally {
            val rest = ArrayList<Message>().also { inbox.drainTo(it) }
            inbox.addAll(aside); inbox.addAll(rest)
        }
    }

    override fun close() {
        reader?.interrupt()
        pipe.close()
    }
}
