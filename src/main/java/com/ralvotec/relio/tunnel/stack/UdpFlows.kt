package com.ralvotec.relio.tunnel.stack

import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey

/**
 * The UDP half of the stack: client datagrams are proxied per client source
 * address and port through a [UdpBinding]; DNS queries go through a separate
 * [DnsQuery] path that fails over across the egress's resolvers.
 *
 * The whole class is single-threaded. Replies are built in place in
 * `host.out`, and each channel closes exactly once via `DnsQuery.done` and
 * the slot tombstone on `UdpBinding`.
 */
internal class UdpFlows(private val host: UdpHost) {

    private companion object {
        const val MAX_SERVERS = 4
        const val MAX_QUERIES = 256
        const val DNS_IDLE_MS = 30_000L
        /**
         * Datagrams drained per readiness event, so one busy channel cannot
         * starve the other flows.
         */
        const val RECEIVE_BURST = 64
        /**
         * Per-binding peer cap; the least recently active peer is evicted
         * past it.
         */
        const val MAX_PEERS = 64
        /** Largest UDP payload — sizes the reusable send buffer. */
        const val MAX_DATAGRAM = 65_535
    }

    private val config = host.config
    private val dnsAddress = Ip.int_(config.dnsAddress)
    /**
     * 28 bytes cover the IPv4 header (20) and the UDP header (8), so an MTU of 1500 allows a
     * 1472-byte payload.
     */
    private val maxPayload = config.mtu - Ip.UDP_PAYLOAD
    private val idleMs = config.udpIdleMs
    /**
     * DNS peers never idle longer than 30 s, even when the configured UDP idle time is longer.
     */
    private val dnsIdleMs = minOf(config.udpIdleMs, DNS_IDLE_MS)
    private val bindings = FlowMap<UdpBinding>()
    private val list = ArrayList<UdpBinding>()
    private val queries = ArrayList<DnsQuery>()
    /** Reusable send buffer, large enough for any datagram. */
    private val send = ByteBuffer.allocate(MAX_DATAGRAM)
    /**
     * Replies are received straight into `host.out` at offset 28, where `sendUdp` expects the
     * payload, so nothing is copied again.
     */
    private val receive = ByteBuffer.wrap(host.out)

    /** Open UDP flows, for status reporting. */
    val count: Int get() = list.size

    /**
     * A client datagram.
     *
     * The destination is resolved and routed before the source-port map is
     * touched: a packet that cannot be given an egress never opens a new
     * binding.
     */
    @Throws(UnknownHostException::class)
    fun fromClient(p: PacketView, now: Long) {
        if (p.dataLen > maxPayload) {            // would not fit one datagram
            host.drop()
            return
        }
        var b = bindings[p.src.toLong(), p.srcPort]
        // An existing binding keeps the generation it was opened with; a generation of 0 means
        // there is no egress.
        val gen = if (b != null) b.generation else host.generation()
        if (gen == 0L) {
            // No egress and no binding to consult: no flow can be opened.
            host.refused()
            return
        }
        var peer = if (b != null) b.peer(p.dst, p.dstPort) else null
        val inet = peer?.inet ?: Ip.inet(p.dst)
        if (!host.routed(inet, gen)) {
            // No transport for the destination: count it and drop the datagram.
            host.unrouted(gen)
            return
        }
        if (b == null) {
            b = open(p.src, p.srcPort, gen, now) ?: return
        }

        // Bound per-binding work: one source port must not hold an unbounded
        // number of peers.
        if (peer == null) {
            peer = Peer(p.dst, p.dstPort, inet, host.route(p.dst, p.dstPort), now)
            // Evicts the least recently active peer before adding, so the list never exceeds
            // MAX_PEERS.
            if (b.peers.size >= MAX_PEERS) b.peers.removeAt(b.oldestPeer())
            b.peers.add(peer)
        }
        send.clear()
        send.put(p.buf, p.dataOff, p.dataLen)
        send.flip()
        try {
            // Datagram semantics: a failed or unsent datagram is just a
            // dropped datagram, never a flow state.
            if (b.channel.send(send, peer.address) == 0) host.drop()
        } catch (e: ClosedChannelException) {
            // The channel is gone: tear the binding down.
            close(b)
            host.drop()
            return
        } catch (e: IOException) {
            host.drop()
        } catch (e: RuntimeException) {
            host.drop()
        }
        // The attempted send counts as activity for both peer and binding.
        peer.lastActive = now
        b.lastActive = now
        // The wakeup lands when this peer would go idle.
        host.wake(idleOf(peer) + now)
    }

    /** A client DNS query, resolved through the egress's resolvers. */
    @Throws(UnknownHostException::class)
    fun dnsQuery(p: PacketView, now: Long) {
        val buf = p.buf
        val off = p.dataOff
        val dlen = p.dataLen
        val qEnd = Dns.questionEnd(buf, off, dlen, false)
        if (qEnd < 0) {                          // not a question: drop, no reply
            host.drop()
            return
        }
        // The DNS header is 12 bytes: the id at offset 0, the flags at 2, and the question right
        // after.
        val id = Ip.u16(buf, off)
        val flags = Ip.u16(buf, off + 2)
        val qStart = off + Dns.HEADER
        val qLen = qEnd - qStart

        // A client retransmit of a pending query re-sends it to the server
        // currently asked instead of starting a new query.
        for (i in 0 until queries.size) {
            val q = queries[i]
            if (q.clientIp == p.src && q.clientPort == p.srcPort &&
                q.id == id && Dns.sameQuestion(q.question, buf, qStart, qLen)
            ) {
                resend(q)
                return
            }
        }

        val gen = host.generation()
        // Without an egress, or when the egress fails to list resolvers, the query is answered
        // with SERVFAIL instead of waiting for a timeout.
        val dns = if (gen != 0L) {
            try {
                host.egress.dns()
            } catch (e: Exception) {
                emptyList()
            }
        } else {
            emptyList()
        }
        if (dns.isEmpty()) {
            // No egress counts as refused; an egress with no resolvers counts as a drop.
            if (gen == 0L) host.refused() else host.drop()
            servfail(p.src, p.srcPort, id, flags, buf, qStart, qLen)
            return
        }
        val servers = ArrayList<InetSocketAddress>(minOf(dns.size, MAX_SERVERS))
        for (ip in dns) {
            if (servers.size >= MAX_SERVERS) break
            // Only ask resolvers the current egress can route.
            if (host.routed(ip, gen)) servers.add(host.route(Ip.int_(ip), Dns.PORT))
        }
        if (servers.isEmpty()) {
            host.unrouted(gen)
            servfail(p.src, p.srcPort, id, flags, buf, qStart, qLen)
            return
        }
        if (queries.size >= MAX_QUERIES) {
            host.drop()                          // budget exhausted: the client retries
            return
        }

        var ch: DatagramChannel? = null
        try {
            ch = host.egress.udp(gen)
        } catch (e: Exception) {
        }
        if (ch == null) {
            host.refused()
            servfail(p.src, p.srcPort, id, flags, buf, qStart, qLen)
            return
        }

        // The question and query are copied so they outlive the packet buffer and survive later
        // writes to `host.out`.
        val q = DnsQuery(
            clientIp = p.src,
            clientPort = p.srcPort,
            id = id,
            flags = flags,
            question = buf.copyOfRange(qStart, qEnd),
            query = buf.copyOfRange(off, off + dlen),
            servers = servers,
            channel = ch,
            generation = gen,
        )
        var k: SelectionKey? = null
        try {
            ch.configureBlocking(false)
            k = host.register(ch, SelectionKey.OP_READ, q)
        } catch (e: Exception) {
        }
        q.key = k
        if (q.key == null) {
            // The channel was opened only for this query: close it and fail
            // the query; clients retry.
            closeQuietly(ch)
            host.drop()
            servfail(q)
            return
        }
        // Only a registered query enters the table, so every query there has a key for `finish` to
        // cancel.
        queries.add(q)
        ask(q, now)
    }

    /** A registered channel is readable: `att` is its binding or query. */
    fun onReady(att: Any?, now: Long) {
        if (att is UdpBinding) replies(att, now)
        else if (att is DnsQuery) answer(att)
    }

    fun abandon(att: Any?) {
        if (att is UdpBinding) close(att)
        else if (att is DnsQuery) {
            servfail(att)
            finish(att)
        }
    }

    /**
     * Idle sweep over bindings and peers; per-query timeouts failing over to
     * the next resolver. Returns the earliest remaining deadline (or
     * `Long.MAX_VALUE` when idle).
     */
    fun timers(now: Long): Long {
        var earliest = Long.MAX_VALUE

        // UDP bindings and their peers age out individually.
        for (i in list.indices.reversed()) {
            // Swap-remove moves an already swept binding into slot i, so the reverse walk still
            // visits each binding once.
            if (i >= list.size) continue         // closes during the sweep shrink the list
            val b = list[i]
            var e = Long.MAX_VALUE
            for (j in b.peers.indices.reversed()) {
                val pr = b.peers[j]
                val exp = pr.lastActive + idleOf(pr)
                if (exp <= now) {
                    b.peers.removeAt(j)
                } else if (exp < e) {
                    e = exp
                }
            }
            // A binding without peers is closed.
            if (b.peers.isEmpty()) close(b) else if (e < earliest) earliest = e
        }

        // DNS deadline / failover.
        for (i in queries.indices.reversed()) {
            // `finish` removes by shifting later entries down, which the reverse walk has already
            // passed.
            if (i >= queries.size) continue      // finished queries leave the list
            val q = queries[i]
            // An expired deadline moves the query to the next server, or SERVFAILs and finishes
            // it.
            if (q.deadline <= now) ask(q, now)
            // A query finished just above no longer sets a deadline.
            if (!q.done && q.deadline < earliest) earliest = q.deadline
        }
        return earliest
    }

    /**
     * Closes every binding and fails every query not stamped with
     * [generation]; clients retry through fresh sockets.
     */
    fun resetStale(generation: Long) {
        for (i in list.indices.reversed()) {
            if (i < list.size && list[i].generation != generation) close(list[i])
        }
        for (i in queries.indices.reversed()) {
            if (i >= queries.size) continue
            val q = queries[i]
            if (q.generation != generation) {
                servfail(q)
                finish(q)
            }
        }
    }

    fun closeAll() {
        // `close` always removes the binding it is given, so this loop shrinks the list each pass
        // and ends.
        while (list.isNotEmpty()) close(list[list.size - 1])
        while (queries.isNotEmpty()) {
            val q = queries[queries.size - 1]
            servfail(q)
            finish(q)
        }
    }

    // --- DNS ----------------------------------------------------------------

    private fun replies(b: UdpBinding, now: Long) {
        // Bounded drain: a reply stream that never runs dry must yield to the
        // other flows and the timer sweep.
        for (burst in 0 until RECEIVE_BURST) {
            receive.limit(receive.capacity())
            // Each receive starts again at offset 28, leaving room for the IP and UDP headers
            // built in front.
            receive.position(Ip.UDP_PAYLOAD)
            val from = try {
                // A null address means no datagram is pending, which ends the drain.
                b.channel.receive(receive) ?: return
            } catch (e: IOException) {
                close(b)
                return
            }
            val len = receive.position() - Ip.UDP_PAYLOAD

            // A datagram from an address that is not one of the binding's peers is never
            // forwarded.
            val peer = b.from(from)
            if (peer == null || len > maxPayload) {
                // Not from a known peer, or too large for the tunnel: drop it.
                host.drop()
                continue
            }
            peer.lastActive = now
            b.lastActive = now
            host.sendUdp(peer.ip, peer.port, b.clientIp, b.clientPort, len)
        }
    }

    private fun answer(q: DnsQuery) {
        // Drained the same way as replies(); the first matching reply ends
        // the query.
        for (burst in 0 until RECEIVE_BURST) {
            receive.limit(receive.capacity())
            receive.position(Ip.UDP_PAYLOAD)
            val from = try {
                q.channel.receive(receive) ?: return
            } catch (e: IOException) {
                // The query stays open, and its deadline moves it to the next server.
                return
            }
            val len = receive.position() - Ip.UDP_PAYLOAD

            // Accept only a reply from a server this query was sent to that
            // answers its id and question.
            if (!askedOf(q, from) ||
                !Dns.answers(host.out, Ip.UDP_PAYLOAD, len, q.id, q.question)
            ) {
                host.drop()
                continue
            }

            if (len > maxPayload) {
                // Too large for the tunnel: send a truncated reply instead.
                val tcLen = Dns.truncate(host.out, Ip.UDP_PAYLOAD, q.question.size)
                // Replies appear to come from the DNS address on port 53 that the client queried.
                host.sendUdp(dnsAddress, Dns.PORT, q.clientIp, q.clientPort, tcLen)
            } else {
                host.sendUdp(dnsAddress, Dns.PORT, q.clientIp, q.clientPort, len)
            }
            finish(q)
            return
        }
    }

    /**
     * An asked server sent it. The identity is the full socket address,
     * address and port.
     */
    private fun askedOf(q: DnsQuery, from: SocketAddress): Boolean {
        // InetSocketAddress equality compares both address and port.
        for (i in 0 until q.asked) if (q.servers[i] == from) return true
        return false
    }

    /** Ask the next untried server; SERVFAIL when none remain. */
    private fun ask(q: DnsQuery, now: Long) {
        while (q.asked < q.servers.size) {
            // The index advances before the send, so a server whose send failed is never tried
            // again.
            val server = q.servers[q.asked++]
            if (sendQuery(q, server)) {
                q.deadline = now + config.dnsTimeoutMs
                host.wake(q.deadline)
                return
            }
            // A failed send already consumed this server: try the next one.
        }
        servfail(q)
        finish(q)
    }

    private fun resend(q: DnsQuery) {
        // The resend does not extend the deadline, so failover timing is unchanged.
        if (q.asked > 0) sendQuery(q, q.servers[q.asked - 1])
    }

    private fun sendQuery(q: DnsQuery, target: InetSocketAddress): Boolean {
        send.clear()
        send.put(q.query)
        send.flip()
        // A datagram that did not leave the socket is the same as one ignored
        // by the server: the deadline or the failover takes over.
        return try {
            // In non-blocking mode `send` returns 0 when the socket has no room, which counts as a
            // failure here.
            q.channel.send(send, target) > 0
        } catch (e: Exception) {
            false
        }
    }

    private fun servfail(q: DnsQuery) =
        servfail(q.clientIp, q.clientPort, q.id, q.flags, q.question, 0, q.question.size)

    /** Build a minimal SERVFAIL for the given question into `host.out` and send it. */
    private fun servfail(
        clientIp: Int, clientPort: Int, id: Int, queryFlags: Int, qb: ByteArray, qOff: Int, qLen: Int,
    ) {
        val out = host.out
        Ip.put16(out, Ip.UDP_PAYLOAD, id)
        // The mask keeps the opcode (0x7800) and RD (0x0100); 0x8082 sets QR, RA and RCODE 2.
        Ip.put16(out, 30, (queryFlags and 0x7900) or 0x8082)     // QR+RA, SERVFAIL
        Ip.put16(out, 32, 1); Ip.put16(out, 34, 0)               // qdcount, ancount
        Ip.put16(out, 36, 0); Ip.put16(out, 38, 0)               // ns, ar
        // Offset 40 is 28 plus the 12-byte DNS header.
        System.arraycopy(qb, qOff, out, 40, qLen)
        host.sendUdp(dnsAddress, Dns.PORT, clientIp, clientPort, Dns.HEADER + qLen)
    }

    /** End a query exactly once: cancel its key, close its channel, drop it from the table. */
    private fun finish(q: DnsQuery) {
        // Repeated calls from the timer, abandon and reset paths do nothing after the first.
        if (q.done) return
        q.done = true
        q.key?.cancel()
        closeQuietly(q.channel)
        queries.remove(q)
    }

    // --- Bindings -----------------------------------------------------------

    private fun open(ip: Int, port: Int, gen: Long, now: Long): UdpBinding? {
        var ch: DatagramChannel? = null
        try {
            ch = host.egress.udp(gen)
        } catch (e: Exception) {
        }
        if (ch == null) {
            host.refused()
            return null
        }

        // At capacity: evict the least recently active bindings.
        while (list.size >= config.maxUdpBindings && list.isNotEmpty()) close(list[oldest()])

        val b = UdpBinding(ip, port, ch, gen, now)
        var k: SelectionKey? = null
        try {
            ch.configureBlocking(false)
            k = host.register(ch, SelectionKey.OP_READ, b)
        } catch (e: Exception) {
        }
        b.key = k
        if (b.key == null) {
            closeQuietly(ch)
            host.drop()
            return null
        }
        // The slot is the binding's index in `list`, and `close` relies on it for O(1) removal.
        b.slot = list.size
        list.add(b)
        bindings.put(ip.toLong(), port, b)
        return b
    }

    /**
     * Flows to port 53 use the shorter DNS idle time.
     */
    private fun idleOf(p: Peer): Long = if (p.port == Dns.PORT) dnsIdleMs else idleMs

    private fun oldest(): Int {
        var oi = 0
        for (i in 1 until list.size) {
            if (list[i].lastActive < list[oi].lastActive) oi = i
        }
        return oi
    }

    private fun UdpBinding.oldestPeer(): Int {
        var oi = 0
        for (i in 1 until peers.size) {
            if (peers[i].lastActive < peers[oi].lastActive) oi = i
        }
        return oi
    }

    /** Close once; a closed binding is a tombstone (slot -1). */
    private fun close(b: UdpBinding) {
        if (b.slot < 0) return
        b.key?.cancel()
        closeQuietly(b.channel)
        // The map may already hold a newer binding for the same client address, which must
        // survive.
        if (bindings[b.clientIp.toLong(), b.clientPort] === b) bindings.remove(b.clientIp.toLong(), b.clientPort)
        val s = b.slot
        // Swap-remove: the last binding takes over the freed slot.
        val last = list.removeAt(list.size - 1)
        if (last !== b) {
            list[s] = last
            last.slot = s
        }
        // A slot of -1 marks the binding as closed, so a second `close` returns early.
        b.slot = -1
    }

    private fun closeQuietly(ch: DatagramChannel) {
        try {
            ch.close()
        } catch (e: IOException) {
        }
    }
}
