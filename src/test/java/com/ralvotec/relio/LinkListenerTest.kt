package com.ralvotec.relio

import app.tether.core.Record
import app.tether.link.Transport
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
