package app.tether.link

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.tether.TetherApp
import app.tether.core.CentralHandshake
import app.tether.core.Message
import app.tether.core.P256
import app.tether.core.SecureSession
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.security.KeyPair
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The companion phone in tests: the project's own central side (CentralHandshake) over
 * DebugReceiver's in-memory transport, as DebugReceiver's loopback command drives it. [pair] runs
 * the pairing handshake against the app's open pairing window and hands the link to the app's Hub;
 * what the Hub sends is read on a thread into [inbox] (messages) and [audio] (channel 1 records).
 * With [dry] false the Hub is handed the pipe as a real line (as a Bluetooth or Wi-Fi one is), not
 * the loopback's rehearsal line; with [le], as an L2CAP line from that Bluetooth address.
 */
internal class TestCentral(private val app: TetherApp, val key: KeyPair = P256.generate(), dry: Boolean = true,
                           le: String? = null) : AutoCloseable {
    val pipe = DebugReceiver.MemoryTransport()
    private val line: Transport = le?.let { a -> object : Transport by pipe {
        override val dry = false; override val label = "l2cap"; override val address = a } }
        ?: if (dry) pipe else object : Transport by pipe { override val dry = false }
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
                if (channel == 0) inbox.offer(Message.parse(bytes)) else audio.offer(bytes)
            }
        }.apply { isDaemon = true; start() }
        return this
    }

    /** Sends a message, [re] answering one of the app's; returns its id. */
    fun send(t: String, b: JSONObject = JSONObject(), re: Int? = null): Int {
        val id = nextId++
        pipe.toPeer(session.seal(0, Message(t, b, id, re).toJson()))
        return id
    }

    /** The next message of type [t] (others read on the way are kept aside in order), or null. */
    fun next(t: String, seconds: Long = 10): Message? = first(seconds) { it.t == t }

    /** Sends [t] and waits for the message that answers it (re = its id). */
    fun request(t: String, b: JSONObject = JSONObject(), seconds: Long = 10): Message? =
        send(t, b).let { id -> first(seconds) { it.re == id } }

    /**
     * The first message that matches [wanted], others kept aside in order; on the main thread
     * its looper runs meanwhile, its clock going with the wait, as on the phone.
     */
    private fun first(seconds: Long, wanted: (Message) -> Boolean): Message? {
        val aside = ArrayList<Message>()
        val deadline = System.currentTimeMillis() + seconds * 1000
        try {
            while (System.currentTimeMillis() < deadline) {
                if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                val m = inbox.poll(20, TimeUnit.MILLISECONDS) ?: continue
                if (wanted(m)) return m
                aside += m
            }
            return null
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

/** Runs one of DebugReceiver's commands as adb would send it; its answer, or null. */
internal fun TetherApp.debug(cmd: String, vararg extras: Pair<String, String>): String? {
    var answer: String? = null
    var done = false
    val intent = Intent(this, DebugReceiver::class.java).putExtra("cmd", cmd)
    for ((k, v) in extras) intent.putExtra(k, v)
    sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { answer = resultData; done = true }
    }, null, Activity.RESULT_OK, null, null)
    val until = System.currentTimeMillis() + 20_000
    while (!done && System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
    return answer
}
