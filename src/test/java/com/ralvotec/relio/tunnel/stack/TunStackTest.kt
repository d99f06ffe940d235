package com.ralvotec.relio.tunnel.stack

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TunStackTest {
    /** The TUN stand-in: what the hotspot's clients send goes in, what the stack writes comes out. */
    private class Tun : TunDevice {
        val toStack = LinkedBlockingQueue<ByteArray>()
        val fromStack = LinkedBlockingQueue<ByteArray>()
        override fun read(buf: ByteArray, timeoutMs: Int): Int =
            toStack.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS)?.also { it.copyInto(buf) }?.size ?: 0
        override fun write(buf: ByteArray, off: Int, len: Int) = fromStack.add(buf.copyOfRange(off, off + len))
    }

    /** A VPN egress on this machine's loopback, with one resolver. */
    private val egress = object : Egress {
        override fun tcp(generation: Long): SocketChannel = SocketChannel.open()
        override fun udp(generation: Long): DatagramChannel = DatagramChannel.open()
        override fun dns() = listOf(v4(203, 0, 113, 53))
        override fun generation() = 1L
        override fun allows(dst: Inet4Address, generation: Long) = true
    }

    private val tun = Tun()
    private val stack = TunStack(tun, egress)
    private val tcpServer = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val udpServer = DatagramSocket(0, InetAddress.getLoopbackAddress())
    private val dnsServer = DatagramSocket(0, InetAddress.getLoopbackAddress())
    private val client = v4(10, 0, 0, 2)
    private val server = v4(198, 51, 100, 7)

    init {
        // Every destination the VPN would reach is this machine's server for its port.
        val ports = mapOf(80 to tcpServer.localPort, 9 to udpServer.localPort, 53 to dnsServer.localPort)
        stack.routeForTests = { _, port -> InetSocketAddress(InetAddress.getLoopbackAddress(), ports.getValue(port)) }
        Thread(stack::run, "stack").start()
    }

    @After fun stop() { stack.stop(); tcpServer.close(); udpServer.close(); dnsServer.close() }

    @Test
    fun tcpIsRelayedBothWaysAndClosed() {
        Thread {
            tcpServer.accept().use { s -> s.getOutputStream().write("pong:".toByteArray() + s.getInputStream().readBytes()) }
        }.start()
        tun.toStack += tcp(1000, 0, SYN)
        val synAck = next()
        assertEquals(SYN or ACK, synAck[33].toInt())
        assertEquals(1001, synAck.int(28))
        val ours = synAck.int(24) + 1
        tun.toStack += tcp(1001, ours, ACK)
        tun.toStack += tcp(1001, ours, PSH or ACK, "ping".toByteArray())
        tun.toStack += tcp(1005, ours, FIN or ACK)

        // The server's answer, then its close, come back in order (a retransmission is skipped).
        val got = StringBuilder()
        var seq = ours
        while (true) {
            val p = next()
            if (p[9].toInt() != 6 || p.int(24) != seq) continue
            val data = p.copyOfRange(20 + (p[32].toInt() shr 4 and 0xf) * 4, p.size)
            got.append(String(data)); seq += data.size
            if (p[33].toInt() and FIN != 0) break
        }
        assertEquals("pong:ping", got.toString())
    }

    @Test
    fun udpIsRelayedAndDnsAnsweredThroughTheResolver() {
        tun.toStack += udp(client, 40001, server, 9, "hi".toByteArray())
        val d = DatagramPacket(ByteArray(512), 512).also { udpServer.receive(it) }
        udpServer.send(DatagramPacket("HI".toByteArray(), 2, d.socketAddress))
        val back = next()
        assertArrayEquals(server.address, back.copyOfRange(12, 16))
        assertEquals(9, back.short(20))
        assertEquals("HI", String(back, 28, back.size - 28))

        val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 7) + "example".toByteArray() +
            byteArrayOf(3) + "com".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
        tun.toStack += udp(client, 40002, v4(192, 0, 2, 2), 53, query)
        val q = DatagramPacket(ByteArray(512), 512).also { dnsServer.receive(it) }
        val answer = q.data.copyOf(q.length).also { it[2] = 0x81.toByte(); it[3] = 0x80.toByte(); it[7] = 1 } +
            byteArrayOf(0xc0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 192.toByte(), 0, 2, 1)
        dnsServer.send(DatagramPacket(answer, answer.size, q.socketAddress))
        val reply = next()
        assertArrayEquals(byteArrayOf(192.toByte(), 0, 2, 2), reply.copyOfRange(12, 16))
        assertEquals(53, reply.short(20))
        assertEquals(40002, reply.short(22))
        assertArrayEquals(answer, reply.copyOfRange(28, reply.size))
    }

    private fun next(): ByteArray = tun.fromStack.poll(5, TimeUnit.SECONDS) ?: error("the stack wrote nothing")

    private fun ByteArray.short(i: Int) = ByteBuffer.wrap(this).getShort(i).toInt() and 0xffff
    private fun ByteArray.int(i: Int) = ByteBuffer.wrap(this).getInt(i)

    private fun tcp(seq: Int, ack: Int, flags: Int, data: ByteArray = ByteArray(0)): ByteArray =
        ip(6, client, server, ByteBuffer.allocate(20 + data.size).putShort(40000.toShort()).putShort(80).putInt(seq).putInt(ack)
            .put(0x50).put(flags.toByte()).putShort(-1).putInt(0).put(data).array(), 16)

    private fun udp(src: Inet4Address, sport: Int, dst: Inet4Address, dport: Int, data: ByteArray): ByteArray =
        ip(17, src, dst, ByteBuffer.allocate(8 + data.size).putShort(sport.toShort()).putShort(dport.toShort())
            .putShort((8 + data.size).toShort()).putShort(0).put(data).array(), 6)

    /** An IPv4 packet around [l4], with both checksums; the transport's goes at [sumAt]. */
    private fun ip(proto: Int, src: Inet4Address, dst: Inet4Address, l4: ByteArray, sumAt: Int): ByteArray {
        val pseudo = ByteBuffer.allocate(12).put(src.address).put(dst.address).putShort(proto.toShort()).putShort(l4.size.toShort())
        ByteBuffer.wrap(l4).putShort(sumAt, checksum(pseudo.array() + l4))
        val h = ByteBuffer.allocate(20).put(0x45).put(0).putShort((20 + l4.size).toShort()).putInt(0)
            .put(64).put(proto.toByte()).putShort(0).put(src.address).put(dst.address).array()
        ByteBuffer.wrap(h).putShort(10, checksum(h))
        return h + l4
    }

    private fun checksum(b: ByteArray): Short {
        var s = 0L
        for (i in b.indices step 2) s += ((b[i].toInt() and 0xff) shl 8) + (if (i + 1 < b.size) b[i + 1].toInt() and 0xff else 0)
        while (s > 0xffff) s = (s and 0xffff) + (s shr 16)
        return s.inv().toShort()
    }

    private fun v4(vararg b: Int) = InetAddress.getByAddress(ByteArray(4) { b[it].toByte() }) as Inet4Address

    private companion object {
        const val FIN = 1; const val SYN = 2; const val PSH = 8; const val ACK = 0x10
    }
}
