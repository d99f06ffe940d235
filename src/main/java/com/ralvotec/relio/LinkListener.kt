package com.ralvotec.relio

import android.os.SystemClock
import app.tether.core.Kind
import app.tether.core.Record
import app.tether.core.Reject
import app.tether.link.Transport
import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The Wi-Fi line's TCP listeners: one per usable address, all on one port from [LinkGate.PORT]
 * to [LinkGate.PORT_LAST]. A socket is admitted through [LinkGate], its first record read and
 * routed, and the link goes on as a [TcpTransport] to [onTransport].
 */
class LinkListener(
    private val onTransport: (Transport) -> Unit,
    /** Whether a handed transport is a live link (up, or standing by). */
    private val acceptable: (Transport) -> Boolean,
    private val log: (String) -> Unit,
    /** A sealed LAN hello's body to the plain hello record it carries, or null. */
    private val openHello: (ByteArray) -> ByteArray?,
    /** Whether this static key may resume with a plain hello. */
    private val lanKnown: (ByteArray) -> Boolean,
) {
    private val gate = LinkGate()
    private val pool = Executors.newCachedThreadPool { Thread(it, "relio-link-wifi").apply { isDaemon = true } }
    private val ports = SharePorts(
        LinkGate.PORT,
        { ip, port -> ServerSocket().apply { reuseAddress = true; try { bind(InetSocketAddress(InetAddress.getByName(ip), port), 16) } catch (e: Throwable) { close(); throw e } } },
        { s -> pool.execute { accept(s) } },
        {},
        { log(it.replaceFirst("share:", "link wifi:")) },
        LinkGate.PORT, LinkGate.PORT_LAST,
    )
    @Volatile private var wanted: List<FileServer.Bind> = emptyList()
    /** Links handed on, until they close. */
    private val handed = CopyOnWriteArrayList<TcpTransport>()

    val port: Int get() = ports.port

    /** Listens on exactly these addresses. */
    fun update(binds: List<FileServer.Bind>) {
        wanted = binds
        ports.refresh(binds.associate { it.ip to it.iface })
    }

    fun bound(): List<FileServer.Bind> = ports.addresses().let { at -> wanted.filter { it.ip in at } }

    /** The addresses of the phones on a live link through this listener. */
    fun peers(): List<String> {
        handed.removeAll { it.isClosed }
        return handed.filter(acceptable).map { it.address }
    }

    /** Stops listening; links already handed on stay with their owner. */
    fun close() {
        update(emptyList())
        pool.shutdown()
    }

    private fun accept(s: ServerSocket) {
        while (!s.isClosed) {
            val c = try { s.accept() } catch (e: Exception) { return }
            val admit = gate.admit(c.inetAddress?.hostAddress ?: "?", SystemClock.elapsedRealtime())
            if (admit != LinkGate.Admit.OK) {
                log("link wifi: a connection turned away (${admit.name.lowercase()})")
                runCatching { c.close() }
                continue
            }
            runCatching { pool.execute { try { first(c) } finally { gate.release() } } }
                .onFailure { gate.release(); runCatching { c.close() } }
        }
    }

    /** Reads the first record within [LinkGate.HELLO_MS] and routes it. */
    private fun first(c: Socket) {
        try {
            c.soTimeout = LinkGate.HELLO_MS
            val input = DataInputStream(c.getInputStream())
            val len = input.readUnsignedShort()
            if (!LinkGate.lengthOk(len)) return drop(c)
            val kind = input.readUnsignedByte()
            val body = ByteArray(len - 1).also { input.readFully(it) }
            when (LinkGate.firstRecord(kind, body)) {
                LinkGate.First.SEALED -> openHello(body)?.let { hand(c, it) } ?: drop(c)
                LinkGate.First.RESUME ->
                    if (LanHello.staticKey(body)?.let(lanKnown) == true) hand(c, Record(kind, body).encoded()) else drop(c)
                // Pairing is never offered over Wi-Fi.
                LinkGate.First.REJECT_PAIR -> {
                    c.getOutputStream().write(Record(Kind.REJECT, byteArrayOf(Reject.PAIRING_CLOSED.toByte())).encoded())
                    drop(c)
                }
                LinkGate.First.CLOSE -> drop(c)
            }
        } catch (e: Exception) {
            drop(c)
        }
    }

    /** The hello goes ahead of the socket's own bytes. */
    private fun hand(c: Socket, hello: ByteArray) {
        val t = TcpTransport(c, hello)
        handed += t
        onTransport(t)
    }

    private fun drop(c: Socket) {
        runCatching { c.close() }
    }
}
