/*
 * Runs a user-space IP stack over a TUN device: a daemon reader thread fills buffers from a fixed
 * pool and queues them, and one loop thread parses each packet. The loop hands TCP to per-flow
 * objects and UDP or DNS to UdpFlows, and writes every reply back through the device. Each loop
 * turn checks the VPN generation, applies any requested reset, drains a batch of packets, runs due
 * timers and publishes counters. It then blocks in a selector for channel readiness or the next
 * timer. Other threads affect it only through volatile flags and selector wakeups, and `run()` may
 * start the engine at most once.
 */
package com.ralvotec.relio.tunnel.stack

import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.nio.channels.CancelledKeyException
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.security.SecureRandom
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

/**
 * One-thread packet engine. TCP and UDP state is owned entirely by the loop.
 */
class TunStack(
    private val tun: TunDevice,
    private val egress: Egress,
    private val config: TunConfig = TunConfig(),
) {
    @Volatile private var loopThread: Thread? = null
    @Volatile private var selector: Selector? = null
    @Volatile private var stopping = false
    /**
     * Moves NEW to RUNNING in `run()` and to DONE when it ends; `stop()` can jump NEW to DONE so a
     * later `run()` never starts.
     */
    private val phase = AtomicInteger(NEW)
    private val resetWanted = AtomicBoolean(false)
    /**
     * Released once, when the engine ends or is stopped before starting, so `stop()` callers can
     * wait on it.
     */
    private val finished = CountDownLatch(1)

    /** Runs the engine on the calling thread. Returns only when it has fully stopped. */
    fun run() {
        // A second or concurrent call loses the compare-and-set and returns at once without
        // waiting.
        if (!phase.compareAndSet(NEW, RUNNING)) return
        loopThread = Thread.currentThread()
        try {
            // Covers a `stop()` that landed between the compare-and-set and here, while no
            // selector existed yet to wake.
            if (!stopping) Loop().run()
        } finally {
            // In `finally`, so the latch is released and DONE is recorded even when the loop
            // throws.
            phase.set(DONE)
            finished.countDown()
        }
    }

    /** Asks the engine to stop. Off the loop thread, waits up to STOP_WAIT_MS for it to finish. */
    fun stop() {
        stopping = true
        // Never started: mark DONE and release any waiter; there is no loop to wake.
        if (phase.compareAndSet(NEW, DONE)) {
            finished.countDown()
            return
        }
        // Null before the loop publishes its selector or after teardown; the loop also checks
        // `stopping` at the top of every turn.
        selector?.wakeup()
        // On the loop thread itself the wait could never succeed, because the loop cannot finish
        // while its own thread blocks here.
        if (Thread.currentThread() !== loopThread) {
            try {
                // A timeout simply returns; the engine may still be shutting down.
                finished.await(STOP_WAIT_MS, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    /**
     * Resets every TCP flow and closes every UDP binding. Safe from any thread; the
     * engine applies it on its own loop.
     */
    fun resetAll() {
        // The loop clears this with `getAndSet`, so several calls before the next turn collapse
        // into one reset.
        resetWanted.set(true)
        selector?.wakeup()
    }

    /** Health snapshot. Best-effort (non-synchronized) reads. */
    fun stats(): TunStats = TunStats(
        tcpFlows,
        udpBindings,
        packetsIn,
        packetsOut,
        bytesIn,
        bytesOut,
        refusedNoVpn,
        dropped,
        buffered,
        refusedRoute,
    )

    /**
     * Written only by the loop thread, so the unsynchronized `++` on these volatiles never races
     * another writer.
     */
    @Volatile private var tcpFlows = 0
    @Volatile private var udpBindings = 0
    @Volatile private var packetsIn = 0L
    @Volatile private var packetsOut = 0L
    @Volatile private var bytesIn = 0L
    @Volatile private var bytesOut = 0L
    @Volatile private var refusedNoVpn = 0L
    @Volatile private var refusedRoute = 0L
    @Volatile private var dropped = 0L
    @Volatile private var buffered = 0L

    // Test-only seams.
    @Volatile internal var routeForTests: ((Inet4Address, Int) -> InetSocketAddress?)? = null
    /**
     * When set, the loop runs `audit()` after every select to fill the key counters below.
     */
    @Volatile internal var auditKeysForTests = false
    @Volatile internal var tcpKeysForTests = 0
    /** Keys currently parked with interestOps == 0, counted across the whole table (flows and UDP). */
    @Volatile internal var idleKeysForTests = 0
    /** High-water mark of `idleKeysForTests` over the audits that ran. */
    @Volatile internal var maxIdleKeysForTests = 0
    /** Flows re-armed by the loop so far. */
    @Volatile internal var rearmsForTests = 0L

    private inner class Loop : TcpHost, UdpHost {
        /**
         * Clamps the MTU into MIN_MTU..MAX_MTU: 100 becomes 576, 9000 stays 9000.
         */
        override val config: TunConfig = this@TunStack.config.run {
            copy(mtu = mtu.coerceIn(MIN_MTU, MAX_MTU))
        }
        override val budget = Budget(config.memoryBudgetBytes)
        /**
         * One scratch buffer for every outgoing packet; each packet is built and written before
         * the next one starts.
         */
        override val out = ByteArray(OUT_BYTES)
        override val egress = this@TunStack.egress

        /**
         * Opened when `run()` builds the Loop and closed in `run()`'s `finally`.
         */
        private val sel = Selector.open()
        private val view = PacketView()
        private val random = SecureRandom()
        /**
         * Random 16-bit start for the IP identification counter that `nextId()` advances.
         */
        private var ipId = random.nextInt() and 0xffff
        /**
         * Lookup by packed address and port key; `tcpList` holds the same flows densely, and each
         * flow's `slot` is its index there so `closed()` can remove it in constant time.
         */
        private val tcp = FlowMap<TcpFlow>()
        private val tcpList = ArrayList<TcpFlow>()
        // Double-buffered so a flow that asks to re-arm during the rearm pass lands in
        // the next pass instead of the list being iterated.
        private var rearms = ArrayList<TcpFlow>()
        private var rearming = ArrayList<TcpFlow>()
        private val udp = UdpFlows(this)
        /**
         * Starts at Long.MIN_VALUE so the first `checkVpn()` sees a change unless `generation()`
         * itself returns that value.
         */
        private var vpn = Long.MIN_VALUE
        /**
         * Adjusted only by flows through `halfOpen()`; `open()` refuses new SYNs once it reaches
         * `maxHalfOpen`.
         */
        private var halfOpenFlows = 0
        /**
         * Zero makes the first loop turn run `timers()`.
         */
        private var nextTimer = 0L
        private val tunAddress = Ip.int_(config.tunAddress)
        private val dnsAddress = Ip.int_(config.dnsAddress)
        /**
         * POOL packets circulate between `free` and `inbound`. Because `inbound` holds as many as
         * exist, its `offer` never fails, and the reader blocks once all packets are queued.
         */
        private val free = ArrayBlockingQueue<Packet>(POOL)
        private val inbound = ArrayBlockingQueue<Packet>(POOL)
        /**
         * True only around the select; the reader wakes the selector only then.
         */
        private val sleeping = AtomicBoolean(false)
        @Volatile private var tunClosed = false
        @Volatile private var readFailure: Throwable? = null

        init {
            // Buffers hold at least 1500 bytes plus slack: an MTU of 1400 gives 1564 bytes, and
            // 9000 gives 9064.
            val packet = max(config.mtu, 1500) + READ_SLACK
            repeat(POOL) { free.add(Packet(ByteArray(packet))) }
        }

        fun run() {
            // Published so `stop()` and `resetAll()` on other threads can wake this selector.
            this@TunStack.selector = sel
            // Daemon, so a reader stuck in a kernel read cannot keep the process alive.
            val reader = Thread({ readTun() }, "relio-tun-read").apply { isDaemon = true }
            reader.start()
            var failure: Throwable? = null
            try {
                loop()
            } catch (t: Throwable) {
                failure = t
            } finally {
                // Tells the reader to leave its loop, and makes later `stop()` calls only wake and
                // wait.
                this@TunStack.stopping = true
                try {
                    resetEverything()
                } catch (_: Exception) {}
                // Cleared before closing so other threads no longer reach this selector.
                this@TunStack.selector = null
                try { sel.close() } catch (_: IOException) {}
                // Bounded wait: the reader may still be blocked in read().
                try { reader.join(READER_JOIN_MS) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
                // Leave a torn-down snapshot for whatever polls after shutdown.
                publish()
            }
            // A loop failure is rethrown in preference to a reader failure.
            failure?.let { throw it }
            // Set only when the reader failed while the engine was not stopping.
            readFailure?.let { throw IOException("TUN read failed", it) }
        }

        private fun loop() {
            while (!this@TunStack.stopping && !tunClosed) {
                // Sampled once per turn; packets and timers in this pass share it.
                val now = clock()
                checkVpn()                    // tear down anything from a dead generation
                if (this@TunStack.resetWanted.getAndSet(false)) resetEverything()
                drain(now)
                if (now >= nextTimer) timers(now)
                publish()
                // `select(0)` would block without limit, so a zero or negative wait falls through
                // to `selectNow()` below.
                val wait = nextTimer - clock()
                // Set before the emptiness recheck so a packet queued after it either shows up in
                // the check or triggers the reader's wakeup.
                sleeping.set(true)
                // Recheck against a reader wakeup that happened inside drain(); otherwise
                // a packet can sit unread for a whole timer interval.
                val selected = if (wait > 0 && inbound.isEmpty() && rearms.isEmpty() &&
                    !this@TunStack.stopping && !this@TunStack.resetWanted.get()
                ) sel.select(wait) else sel.selectNow()
                sleeping.set(false)
                // Applied after select, so flows queued during this pass are re-armed before their
                // keys are handled.
                rearm()
                if (this@TunStack.auditKeysForTests) audit()
                // Fresh clock, since the select may have blocked up to the full wait.
                if (selected > 0) keys(clock())
            }
        }

        private fun rearm() {
            // Swaps the two lists, then processes the old pending one; a flow that throws is
            // counted as dropped and reset.
            if (rearms.isEmpty()) return
            val pending = rearms
            rearms = rearming
            rearming = pending
            for (i in pending.indices) {
                val flow = pending[i]
                try { flow.rearm() } catch (_: Exception) { dropped++; resetFlow(flow) }
            }
            // Counts every flow attempted, including those that failed.
            this@TunStack.rearmsForTests += pending.size
            pending.clear()
        }

        private fun audit() {
            var flows = 0
            var idle = 0
            // Counts only valid keys: TcpFlow attachments go to `flows`, while keys with no
            // interest ops from any owner go to `idle`.
            for (key in sel.keys()) {
                if (!key.isValid) continue
                if (key.attachment() is TcpFlow) flows++
                if (key.interestOps() == 0) idle++
            }
            this@TunStack.tcpKeysForTests = flows
            this@TunStack.idleKeysForTests = idle
            if (idle > this@TunStack.maxIdleKeysForTests) this@TunStack.maxIdleKeysForTests = idle
        }

        private fun readTun() {
            try {
                while (!this@TunStack.stopping) {
                    // Timed poll so a stop is noticed even while every packet is queued and none
                    // is free.
                    val packet = free.poll(READ_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS) ?: continue
                    val n = try {
                        // Negative means the device closed, zero means no packet before the
                        // timeout, and positive is the packet length.
                        this@TunStack.tun.read(packet.buf, READ_TIMEOUT_MS)
                    } catch (t: Throwable) {
                        // Returns the buffer to the pool before rethrowing, so the pool does not
                        // shrink.
                        free.offer(packet)
                        throw t
                    }
                    when {
                        n < 0 -> {
                            free.offer(packet)
                            tunClosed = true
                            sel.wakeup()
                            return
                        }
                        n == 0 -> free.offer(packet)
                        else -> {
                            // Guards against a device reporting more bytes than the buffer holds.
                            packet.len = n.coerceAtMost(packet.buf.size)
                            inbound.offer(packet)
                            if (sleeping.get()) sel.wakeup()
                        }
                    }
                }
            } catch (t: Throwable) {
                // Errors after a stop request are expected during teardown and are not reported.
                if (!this@TunStack.stopping) readFailure = t
                tunClosed = true
                // The selector may already be closed during shutdown.
                try { sel.wakeup() } catch (_: Exception) {}
            }
        }

        private fun drain(now: Long) {
            var processed = 0
            // Handles at most DRAIN_BATCH packets; the rest wait for the next turn.
            while (processed++ < DRAIN_BATCH) {
                val packet = inbound.poll() ?: break
                try {
                    packet(packet.buf, packet.len, now)
                } catch (_: Exception) {
                    dropped++
                }
                // Recycled even after a failure; nothing may keep `b` after `packet()` returns,
                // because the reader will overwrite it.
                free.offer(packet)
            }
        }

        private fun packet(b: ByteArray, n: Int, now: Long) {
            packetsIn++
            bytesIn += n
            // Unparsable packets and packets addressed to the tunnel address itself are dropped.
            if (!view.parse(b, n) || view.dst == tunAddress) {
                dropped++
                return
            }
            when {
                view.proto == Ip.TCP -> tcpIn(view, now) // TCP
                view.dst == dnsAddress && view.dstPort == Dns.PORT -> udp.dnsQuery(view, now)
                view.dst == dnsAddress -> dropped++
                else -> udp.fromClient(view, now)
            }
        }

        // TCP flag bits: FIN 0x01, SYN 0x02, RST 0x04, ACK 0x10.
        private fun tcpIn(p: PacketView, now: Long) {
            // Packs the client and server addresses into one Long and the two ports into one Int,
            // so the key is unique per four-tuple. With ports 40000 and 443, `b` is (40000 shl 16)
            // or 443, which is negative as an Int but still a valid key.
            val a = (p.src.toLong() shl 32) or (p.dst.toLong() and 0xffff_ffff)
            val b = (p.srcPort shl 16) or p.dstPort
            val flags = p.flags
            // True only for a bare SYN with none of FIN, RST or ACK.
            val syn = (flags and (Ip.FIN or Ip.SYN or Ip.RST or Ip.ACK)) == Ip.SYN
            var flow = tcp.get(a, b)
            // A bare SYN on a lingering flow means the client reused the port: the old flow is
            // disposed of and a new one opened.
            if (flow != null && syn && flow.lingering) { flow.dispose(); flow = null } // port reuse
            if (flow != null) { flow.onSegment(p, now); return }
            // A RST for an unknown connection is never answered.
            if (flags and Ip.RST != 0) return
            if (syn) { open(p, a, b, now); return }
            if (flags and Ip.SYN != 0 && flags and Ip.ACK == 0) { dropped++; return } // SYN with FIN
            // Stray segment: with ACK the reset takes its sequence from the segment's ack. Without
            // ACK it acknowledges everything the segment used, so seq 1000 with 20 data bytes and
            // FIN gives ack 1021.
            if (flags and Ip.ACK != 0) rst(p, p.ack, 0, Ip.RST)
            else rst(
                p,
                0,
                p.seq + p.dataLen + (if (flags and Ip.SYN != 0) 1 else 0) + (if (flags and Ip.FIN != 0) 1 else 0),
                Ip.RST or Ip.ACK,
            )
        }

        private fun open(p: PacketView, a: Long, b: Int, now: Long) {
            val port = p.dstPort
            val generation = vpnGeneration()
            // Checks run from cheapest to costliest, and every refusal answers with RST+ACK.
            if (p.dst == dnsAddress && port != Dns.PORT) { dropped++; refuse(p); return }
            // No VPN: RST, don't half-open toward plaintext.
            if (generation == 0L) { refusedNoVpn++; refuse(p); return }
            // Each limit check counts as dropped, separate from the VPN and route counters.
            if (tcp.size >= config.maxTcpFlows || halfOpenFlows >= config.maxHalfOpen) {
                dropped++; refuse(p); return
            }

            val egressIp: Int
            if (p.dst == dnsAddress) {
                // Reserved DNS → concrete egress address, validated BEFORE socket creation.
                val candidate = try { egress.dns() } catch (_: Exception) { emptyList() }
                val selected = candidate.firstOrNull { routed(it, generation) }
                if (selected == null) {
                    if (candidate.isEmpty()) dropped++ else unrouted(generation)
                    refuse(p)
                    return
                }
                egressIp = Ip.int_(selected)
            } else {
                // For non-DNS traffic the client's destination is the egress address.
                egressIp = p.dst
                if (!routed(Ip.inet(egressIp), generation)) { unrouted(generation); refuse(p); return }
            }
            // Resolve the target and open the channel before committing any state.
            val target = try { route(egressIp, port) } catch (_: Exception) { null }
            if (target == null) { dropped++; refuse(p); return }
            val channel = try { egress.tcp(generation) } catch (_: Exception) { null }
            // A missing channel counts as refused-for-no-VPN, since the egress could not provide
            // one for this generation.
            if (channel == null) { refusedNoVpn++; refuse(p); return }

            // Uses the client's MSS or DEFAULT_MSS, clamped to MIN_MSS..mtu minus Ip.TCP_PAYLOAD;
            // a client asking for 9000 at an MTU of 1500 gets 1500 minus Ip.TCP_PAYLOAD.
            val mss = (if (p.mss > 0) p.mss else DEFAULT_MSS).coerceIn(MIN_MSS, config.mtu - Ip.TCP_PAYLOAD)
            // Keeps the client's original destination, so replies to a rewritten DNS connection
            // still come from the reserved address; the initial sequence number is random.
            val flow = TcpFlow(this, p.src, p.srcPort, p.dst, p.dstPort, generation, p.seq, random.nextInt(), mss, now)
            flow.tableA = a
            flow.tableB = b
            // Indexed in both tables before `start()`, so a `closed()` raised during start finds
            // and removes it.
            flow.slot = tcpList.size
            tcpList.add(flow)
            tcp.put(a, b, flow)
            tcpFlows = tcp.size
            flow.start(channel, target, now)
        }

        /**
         * Acknowledges the SYN plus any payload: seq 5000 with no data gives ack 5001.
         */
        private fun refuse(p: PacketView) = rst(p, 0, p.seq + 1 + p.dataLen, Ip.RST or Ip.ACK)

        private fun rst(p: PacketView, seq: Int, ack: Int, flags: Int) {
            // Swaps the addresses and ports so the reset appears to come from the server side.
            write(Ip.tcp(out, nextId(), p.dst, p.src, p.dstPort, p.srcPort, seq, ack, flags, 0, 0, 0))
        }

        private fun keys(now: Long) {
            val ready = sel.selectedKeys()
            val it = ready.iterator()
            while (it.hasNext()) {
                val key = it.next()
                // Removed before handling so the selected set is empty for the next select even if
                // a handler throws.
                it.remove()
                val attachment = key.attachment()
                try {
                    if (!key.isValid) continue
                    val ops = key.readyOps()
                    // Any attachment that is not a TcpFlow belongs to the UDP table.
                    if (attachment is TcpFlow) attachment.onReady(ops, now) else udp.onReady(attachment, now)
                } catch (_: CancelledKeyException) {
                } catch (_: Exception) {
                    // One flow's selection failure must not take down its siblings.
                    dropped++
                    if (attachment is TcpFlow) resetFlow(attachment) else udp.abandon(attachment)
                }
            }
        }

        // Walks the live set backwards: expiring flows unindex themselves through
        // closed(), so forward iteration would skip neighbors shifted into the hole.
        private fun timers(now: Long) {
            // The next timer pass is never scheduled more than HEARTBEAT_MS ahead.
            var next = now + HEARTBEAT_MS
            for (i in tcpList.indices.reversed()) {
                // One flow's timer can close several flows, shrinking the list below `i`.
                if (i >= tcpList.size) continue
                val flow = tcpList[i]
                if (flow.deadline <= now) {
                    try { flow.onTimer(now) } catch (_: Exception) { dropped++; resetFlow(flow) }
                }
                // A negative slot means the flow closed during `onTimer` and no longer sets the
                // deadline.
                if (flow.slot >= 0 && flow.deadline < next) next = flow.deadline
            }
            // A UDP timer failure falls back to one heartbeat from now.
            val udpDeadline = try { udp.timers(now) } catch (_: Exception) { dropped++; now + HEARTBEAT_MS }
            nextTimer = minOf(next, udpDeadline)
        }

        private fun checkVpn() {
            // Runs its pass only when the generation changes, including changes to 0 when the
            // egress fails.
            val generation = vpnGeneration()
            if (generation == vpn) return
            vpn = generation
            for (i in tcpList.indices.reversed()) {
                if (i >= tcpList.size) continue
                val flow = tcpList[i]
                if (flow.generation != generation) resetFlow(flow)
            }
            udp.resetStale(generation)
            publish()
        }

        private fun resetEverything() {
            // Walked backwards with a bounds check, because each reset may remove flows through
            // `closed()`.
            for (i in tcpList.indices.reversed()) if (i < tcpList.size) resetFlow(tcpList[i])
            udp.closeAll()
            publish()
        }

        /**
         * If reset throws, `closed()` still removes the flow from both tables.
         */
        private fun resetFlow(f: TcpFlow) = try { f.reset() } catch (_: Exception) { closed(f) }

        /**
         * Copies loop-owned counts into the volatile fields that `stats()` reads.
         */
        private fun publish() {
            tcpFlows = tcp.size
            udpBindings = udp.count
            buffered = budget.used
        }

        private fun vpnGeneration(): Long = try { egress.generation() } catch (_: Exception) { 0 }

        private fun write(n: Int) {
            // A throwing or false write counts as dropped, and `out` is free to reuse either way.
            val ok = try { this@TunStack.tun.write(out, 0, n) } catch (_: Exception) { false }
            if (ok) { packetsOut++; bytesOut += n } else dropped++
        }

        /**
         * Wraps after 0xffff to 0.
         */
        private fun nextId(): Int { ipId = (ipId + 1) and 0xffff; return ipId }

        // ----- host interfaces --------------------------------------------------------

        override fun segment(
            f: TcpFlow, seq: Int, ack: Int, flags: Int, window: Int, mss: Int,
            data: ByteRing?, offset: Int, len: Int,
        ) {
            // The payload starts after the header, plus 4 bytes when an MSS option is sent.
            val dataOffset = Ip.TCP_PAYLOAD + if (mss > 0) 4 else 0
            val n = if (data != null && len > 0) {
                data.copyOut(offset, out, dataOffset, len)
                len
            } else 0
            // Writes the length that `Ip.tcp` returns, with the payload already copied into `out`
            // at that offset.
            write(Ip.tcp(out, nextId(), f.serverIp, f.clientIp, f.serverPort, f.clientPort,
                seq, ack, flags, window, mss, n))
        }

        /**
         * Returns null when registration fails, for example on a closed channel.
         */
        override fun register(ch: SelectableChannel, ops: Int, att: Any): SelectionKey? =
            try { ch.register(sel, ops, att) } catch (_: Exception) { null }

        /**
         * Applied only after the next select in `rearm()`, never while the caller is still
         * running.
         */
        override fun rearm(f: TcpFlow) { rearms.add(f) }

        override fun routed(dst: Inet4Address, generation: Long): Boolean =
            try { egress.allows(dst, generation) } catch (_: Exception) { false }

        override fun unrouted(generation: Long) {
            // Counts a route refusal only under the current, live VPN generation; otherwise the
            // refusal counts as dropped.
            if (generation != 0L && generation == vpnGeneration()) refusedRoute++ else dropped++
        }

        override fun halfOpen(delta: Int) { halfOpenFlows += delta }

        /**
         * Identity checks make a second call for the same flow do nothing. For example, closing A
         * in [A, B, C] moves C into slot 0 and leaves [C, B].
         */
        override fun closed(f: TcpFlow) {
            if (tcp.get(f.tableA, f.tableB) === f) tcp.remove(f.tableA, f.tableB)
            val slot = f.slot
            if (slot in tcpList.indices && tcpList[slot] === f) {
                val last = tcpList.removeAt(tcpList.size - 1)
                if (last !== f) { tcpList[slot] = last; last.slot = slot }
            }
            f.slot = -1
            tcpFlows = tcp.size
        }

        /**
         * Can only pull the next timer pass earlier, never push it later.
         */
        override fun wake(at: Long) { if (at < nextTimer) nextTimer = at }

        override fun sendUdp(src: Int, sport: Int, dst: Int, dport: Int, len: Int) {
            write(Ip.udp(out, nextId(), src, dst, sport, dport, len))
        }

        override fun route(ip: Int, port: Int): InetSocketAddress {
            val address = Ip.inet(ip)
            // The test seam overrides the target when it returns non-null.
            return routeForTests?.invoke(address, port) ?: InetSocketAddress(address, port)
        }

        override fun generation(): Long = vpnGeneration()
        override fun refused() { refusedNoVpn++ }
        override fun drop() { dropped++ }
    }

    /**
     * `len` is the number of valid bytes the reader stored in `buf`.
     */
    private class Packet(val buf: ByteArray) { var len = 0 }

    private companion object {
        /**
         * Values for `phase`.
         */
        const val NEW = 0
        const val RUNNING = 1
        const val DONE = 2
        const val MIN_MTU = 576
        const val MAX_MTU = 65535
        const val DEFAULT_MSS = 536
        const val MIN_MSS = 64
        const val OUT_BYTES = 65599
        const val READ_SLACK = 64
        /** Packets drained per loop turn: a sustained TCP burst can never starve timers. */
        const val DRAIN_BATCH = 256
        /** Upper bound on the wait between timer passes. */
        const val HEARTBEAT_MS = 1_000L
        const val READ_TIMEOUT_MS = 100
        const val POOL = 512
        /** Bounded so a stall cannot hang shutdown indefinitely. */
        const val STOP_WAIT_MS = 3_000L
        /** Max wait for the reader on shutdown; a reader stuck in a kernel read is abandoned. */
        const val READER_JOIN_MS = 1_000L

        /**
         * Monotonic milliseconds, unaffected by wall-clock changes.
         */
        fun clock(): Long = System.nanoTime() / 1_000_000
    }
}
