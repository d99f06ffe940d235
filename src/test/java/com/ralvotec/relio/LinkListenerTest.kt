package com.ralvotec.relio

import android.os.HandlerThread
import app.tether.TetherApp
import app.tether.core.CentralHandshake
import app.tether.core.Message
import app.tether.core.P256
import app.tether.core.Record
import app.tether.link.Transport
import app.tether.until
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkListenerTest {
    private val central = byteArrayOf(4) + FileKeys.randomBytes(64)
    private val kLan = FileKeys.randomBytes()
    private val handed = LinkedBlockingQueue<Transport>()
    private val seen = LanHello.Seen()
    // As LinkServer joins it: sealed hellos open against the paired keys; a plain hello needs a key off the LAN list.
    private val listener = LinkListener(
        onTransport = { handed += it },
        acceptable = { true },
        log = {},
        openHello = { LanHello.unseal(it, listOf(central to kLan), System.currentTimeMillis(), seen) },
        lanKnown = { false },
    ).apply { update(listOf(FileServer.Bind("127.0.0.1", 8, "wifi", "lo"))) }

    @After fun close() { listener.close(); handed.forEach { it.close() } }

    private fun hello(mode: Int) = byteArrayOf(1, mode.toByte()) + ByteArray(81) + central

    /** Sends a first record; what the listener writes back before it closes, or null if it keeps the socket. */
    private fun send(record: Record, socket: Socket = Socket("127.0.0.1", listener.port)): ByteArray? = socket.use { s ->
        s.getOutputStream().write(record.encoded())
        s.soTimeout = 1000
        runCatching { s.getInputStream().readBytes() }.getOrNull()
    }

    @Test
    fun aSealedLanHelloIsOpenedAndTheLinkHandedOnWithThePlainHelloFirst() {
        val socket = Socket("127.0.0.1", listener.port)
        socket.getOutputStream().write(Record(LanHello.KIND, LanHello.seal(kLan, hello(0), System.currentTimeMillis(), ByteArray(12))).encoded())
        val t = handed.poll(5, TimeUnit.SECONDS)!!
        val got = ByteArrayOutputStream()
        val first = LinkedBlockingQueue<Unit>()
        t.start({ b, n -> got.write(b, 0, n); first += Unit }, {})
        first.poll(5, TimeUnit.SECONDS)
        assertArrayEquals(Record(1, hello(0)).encoded(), got.toByteArray())
        assertEquals(listOf("127.0.0.1"), listener.peers())
        socket.close()
    }

    @Test
    fun pairingIsRejectedAndAPlainOrReplayedHelloIsClosed() {
        assertArrayEquals(Record(3, byteArrayOf(3)).encoded(), send(Record(1, hello(1))))
        assertArrayEquals(ByteArray(0), send(Record(1, hello(0))))
        val sealed = Record(LanHello.KIND, LanHello.seal(kLan, hello(0), System.currentTimeMillis(), ByteArray(12)))
        assertNull(send(sealed))
        assertArrayEquals(ByteArray(0), send(sealed))
        assertEquals(1, handed.size)
    }

    @Test
    fun aPairedCentralLinksOverLinkServersWifiLineToTheHub() {
        val app = RuntimeEnvironment.getApplication() as TetherApp
        val key = P256.generate()
        val phone = app.keys.staticPublic
        app.keys.addCentral(P256.encode(key.public), "Test iPhone", "iphone")
        val server = LinkServer.get(app).apply { open() }
        // Its first look binds what FileInterfaces finds, which skips loopback; then the line is given 127.0.0.1.
        fun <T> field(name: String) = LinkServer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(server) as T
        shadowOf(field<HandlerThread>("thread").looper).idle()
        val line = field<LinkListener>("listener").apply { update(listOf(FileServer.Bind("127.0.0.1", 8, "wifi", "lo"))) }
        assertTrue(server.listening())
        val kLan = LanName.key(P256.ecdh(key.private, phone), phone, P256.encode(key.public))
        Socket("127.0.0.1", line.port).use { s ->
            val input = DataInputStream(s.getInputStream())
            fun next() = input.readUnsignedShort().let { n -> Record(input.readUnsignedByte(), ByteArray(n - 1).also { input.readFully(it) }) }
            val hs = CentralHandshake(key, phone, null)
            s.getOutputStream().write(Record(LanHello.KIND, LanHello.seal(kLan, hs.hello().body, System.currentTimeMillis(), FileKeys.randomBytes(12))).encoded())
            val ready = hs.receive(next())
            s.getOutputStream().write(ready.second.encoded())
            hs.verifyFinish(ready.first, next())
            s.getOutputStream().write(ready.first.seal(0, Message("ping", org.json.JSONObject().put("ts", 9), 1, null).toJson()).encoded())
            val got = LinkedBlockingQueue<Message>()
            kotlin.concurrent.thread(isDaemon = true) { runCatching { while (true) got += Message.parse(ready.first.open(next()).second) } }
            until { got.any { it.re == 1 } }
            val pong = got.first { it.re == 1 }
            assertEquals(listOf("pong", 9), listOf(pong.t, pong.b.optInt("ts")))
            assertTrue(app.hub.conns.any { it.isUp && it.transport.label == "wifi" })
            assertEquals(listOf("127.0.0.1"), line.peers())
        }
        server.close()
    }
}
