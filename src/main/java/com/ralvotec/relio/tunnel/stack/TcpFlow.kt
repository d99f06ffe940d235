package com.ralvotec.relio.tunnel.stack

import java.io.IOException
import java.net.InetSocketAddress
import java.net.StandardSocketOptions
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** The largest window that fits 16 bits without window scaling. */
internal const val MAX_WINDOW = 65535

/** Sequence-number comparison modulo 2^32: a < b. */
internal fun seqLt(a: Int, b: Int) = a - b < 0

/** Sequence-number comparison modulo 2^32: a <= b. */
internal fun seqLe(a: Int, b: Int) = a - b <= 0

/** Sequence-number comparison modulo 2^32: a > b. */
internal fun seqGt(a: Int, b: Int) = a - b > 0

/** Sequence-number comparison modulo 2^32: a >= b. */
internal fun seqGe(a: Int, b: Int) = a - b >= 0

/**
 * One accelerated TCP flow: the endpoint of the client↔proxy leg, ACK'd locally and carried over a
 * real upstream socket. We ACK client data into a bounded ring (the upstream reads it), and write
 * in-window upstream bytes back as segments; retransmission and flow control are honored without letting a
 * slow peer stall the loop.
 */
internal class TcpFlow(
    host: TcpHost,
    val clientIp: Int, val clientPort: Int,
    val serverIp: Int, val serverPort: Int,
    val generation: Long,
    private val irs: Int,   // initial receive sequence (client ISN)
    private val iss: Int,   // initial send sequence (our ISN)
    private val mss: Int,
    now: Long,
) {
    private val host = host
    private val cfg = host.config
    /**
     * The 16-bit window field limits any advertisement to 0xFFFF.
     */
    private val bufMax = min(MAX_WINDOW, cfg.tcpBufferBytes)
    private var ops = -1           // -1 = not registered with the selector
    var tableA = 0L; var tableB = 0; var slot = -1   // slot-table bookkeeping
    private var lastActive = now

    // ---- receive side (client -> us): ACK and buffer for the upstream ----
    private val rx = ByteRing(cfg.tcpBufferBytes, host.budget)
    private var rcvNxt = irs + 1        // next byte expected from the client
    private var rcvRight = irs + 1      // right edge of the advertised window
    private var clientFin = false
    // out-of-order segments waiting for the hole before them, sorted by seq
    private var ooo: ArrayList<Pending>? = null
    private var oooBytes = 0

    // ---- send side (upstream -> client): window-limited segments ----
    private val tx = ByteRing(cfg.tcpBufferBytes, host.budget)
    private var txSeq = iss + 1         // seq of tx.peek(0)
    private var sndUna = iss            // oldest unacked
    private var sndNxt = iss + 1        // next to send (rewound on loss)
    private var sndMax = iss + 1        // highest sent (FIN occupies one seq)
    private var sndWnd = 0              // client's advertised window
    private var maxSndWnd = 0           // largest window ever seen (for SWS avoidance)
    private var sndWl1 = 0; private var sndWl2 = 0
    private var upEof = false; private var finSeq = 0; private var finAcked = false
    // ---- congestion (Reno): cwnd, ssthresh + fast retransmit / fast recovery ----
    private var cwnd = min(mss * 10, max(mss * 2, 14600))
    private var ssthresh = SSTHRESH_INITIAL
    private var dupAcks = 0
    private var recover = iss; private var recovering = false
    // RTT estimation — Karn's algorithm: time one segment, never retransmitted ones
    private var srtt = -1L; private var rttvar = 0L; private var rto = RTO_INITIAL_MS
    private var timedSeq = 0; private var timedAt = 0L; private var timing = false
    private var retries = 0

    private var unacked = 0         // in-window bytes received but not yet ACKed
    private var persistShift = 0

    private var state = CONNECTING
    private var halfOpenBy = 0L
    // Earliest time this flow can possibly need a timer callback — the lesser of its delayed-ACK,
    // retransmit (RTO), persist and idle/handshake/linger deadlines.
    var deadline = Long.MAX_VALUE; private set
    private var rtoAt = 0L; private var persistAt = 0L; private var ackAt = 0L; private var synAcks = 0
    private var lingerUntil = 0L
    private val connectBy = now + cfg.connectTimeoutMs
    private var ch: SocketChannel? = null
    private var key: SelectionKey? = null

    // Upstream socket readiness is dispatched by the loop's selector into onReady.
    fun start(channel: SocketChannel, target: InetSocketAddress, now: Long) {
        ch = channel
        host.halfOpen(1)
        try {
            channel.configureBlocking(false)
            // Options the platform refuses are ignored, and the flow proceeds without them.
            try { channel.setOption(StandardSocketOptions.TCP_NODELAY, true) } catch (e: Exception) {}
            try { channel.setOption(StandardSocketOptions.SO_KEEPALIVE, true) } catch (e: Exception) {}
            if (channel.connect(target)) connected(now) else interest(SelectionKey.OP_CONNECT)
        } catch (e: Exception) { reset(); return }
        settle(now)
    }

    fun onReady(readyOps: Int, now: Long) {
        if ((readyOps and SelectionKey.OP_CONNECT) != 0) connectable(now)
        if ((readyOps and SelectionKey.OP_WRITE) != 0 && state == OPEN) flushUp()
        if ((readyOps and SelectionKey.OP_READ) != 0 && (state == SYN_RCVD || state == OPEN)) readUp(now)
        settle(now)
    }

    /** A flow-demultiplexed TCP segment from the client. */
    fun onSegment(p: PacketView, now: Long) {
        when (state) {
            CONNECTING -> {
                // No SYN-ACK has been sent yet, so only an RST exactly at rcvNxt is taken; every
                // other segment is dropped.
                if (p.flags and Ip.RST != 0 && p.seq == rcvNxt) { abortUpstream(); close() }
                return
            }
            // A valid handshake ACK falls through to established(), so any data or FIN it carries
            // is processed.
            SYN_RCVD -> { if (!handshake(p)) { settle(now); return } }
            LINGER -> {
                if (p.flags and Ip.RST != 0) close() else sendAck()
                return
            }
            CLOSED -> return
            else -> {}
        }
        lastActive = now
        established(p, now)
        settle(now)
    }

    fun onTimer(now: Long) {
        when (state) {
            CONNECTING -> { if (now >= connectBy) { reset(); return } }
            SYN_RCVD -> {
                if (now >= halfOpenBy) { reset(); return }
                if (rtoAt != 0L && now >= rtoAt) {
                    if (synAcks >= SYN_ACK_RESENDS) { reset(); return }
                    // Resends follow 1 s after connecting and then 2, 4, 8, … s apart.
                    // HALF_OPEN_MS (60 s) ends the handshake before the sixth resend.
                    synAcks++; sendSynAck(); rtoAt = now + (SYN_ACK_MS shl synAcks)
                }
            }
            OPEN -> {
                if (now - lastActive >= IDLE_MS) { reset(); return }
                if (ackAt != 0L && now >= ackAt) sendAck()
                if (rtoAt != 0L && now >= rtoAt) timeout(now)
                // timeout() may have reset the flow.
                if (state == OPEN && persistAt != 0L && now >= persistAt) probe(now)
            }
            LINGER -> { if (now >= lingerUntil) { close(); return } }
            else -> return
        }
        settle(now)
    }

    /** Abort both legs, sending the client an RST while the connection is still in progress or open. */
    fun reset() {
        try {
            when (state) {
                // No ISN of ours has reached the client yet, so the RST uses sequence 0 and relies
                // on its ACK field.
                CONNECTING -> host.segment(this, 0, rcvNxt, Ip.RST or Ip.ACK, 0, 0, null, 0, 0)
                SYN_RCVD, OPEN -> host.segment(this, controlSeq(), rcvNxt, Ip.RST or Ip.ACK, 0, 0, null, 0, 0)
            }
        } finally { abortUpstream(); close() }
    }

    fun dispose() { close() }

    private fun abortUpstream() { try { ch?.setOption(StandardSocketOptions.SO_LINGER, 0) } catch (e: Exception) {} }

    private fun connectable(now: Long) {
        if (state != CONNECTING) return
        val done = try { ch?.finishConnect() == true } catch (e: Exception) { reset(); return }
        if (done) connected(now)
    }

    private fun connected(now: Long) {
        state = SYN_RCVD; halfOpenBy = now + HALF_OPEN_MS
        sendSynAck(); rtoAt = now + SYN_ACK_MS
        interest(wantedOps())
    }

    private fun sendSynAck() {
        host.segment(this, iss, rcvNxt, Ip.SYN or Ip.ACK, advertise(), cfg.mtu - Ip.TCP_PAYLOAD, null, 0, 0)
    }

    private fun handshake(s: PacketView): Boolean {
        val f = s.flags
        if (f and Ip.RST != 0) {              // only an in-window RST aborts
            if (seqGe(s.seq, rcvNxt) && seqLt(s.seq, rcvRight)) { abortUpstream(); close() }
            return false
        }
        if (f and Ip.SYN != 0) {             // retransmitted SYN: re-send our SYN-ACK
            if (f and Ip.ACK == 0) sendSynAck()
            return false
        }
        if (f and Ip.ACK == 0) return false
        // An ACK for the wrong ISN gets a bare RST whose sequence is that ACK value, and the flow
        // stays in SYN_RCVD.
        if (s.ack != iss + 1) { host.segment(this, s.ack, 0, Ip.RST, 0, 0, null, 0, 0); return false }
        state = OPEN
        host.halfOpen(-1)
        sndUna = iss + 1                             // our SYN is now acknowledged
        sndWnd = s.window; sndWl1 = s.seq; sndWl2 = s.ack
        maxSndWnd = sndWnd
        rtoAt = 0L; retries = 0
        return true
    }

    private fun established(s: PacketView, now: Long) {
        val f = s.flags
        val hasFin = f and Ip.FIN != 0
        val segLen = s.dataLen + (if (hasFin) 1 else 0)
        // 1) sequence acceptance; out-of-window non-RST gets an ACK
        if (!acceptable(s.seq, segLen)) { if (f and Ip.RST == 0) sendAck(); return }
        // 2) RST (in-window): tear both legs when it is exactly at rcvNxt, otherwise answer with an ACK
        if (f and Ip.RST != 0) { if (s.seq == rcvNxt) { abortUpstream(); close() } else sendAck(); return }
        // 3) SYN in-window is answered with an ACK
        if (f and Ip.SYN != 0) { sendAck(); return }
        // 4) ACK processing
        if (f and Ip.ACK != 0) {
            if (seqGt(s.ack, sndMax)) { sendAck(); return }   // ACKs bytes never sent
            if (seqGt(s.ack, sndUna)) acked(s.ack, now)
            // duplicate ACK: no payload, same window, data still outstanding
            else if (s.ack == sndUna && segLen == 0 && s.window == sndWnd && sndNxt != sndUna) duplicate(now)
            // window update (monotonic via SEQ/ACK), also the reopen that ends persist mode
            if (seqGe(s.ack, sndUna) && (seqLt(sndWl1, s.seq) || (sndWl1 == s.seq && seqLe(sndWl2, s.ack)))) {
                sndWnd = s.window; sndWl1 = s.seq; sndWl2 = s.ack
                if (sndWnd > maxSndWnd) maxSndWnd = sndWnd
                if (sndWnd > 0) { persistAt = 0L; persistShift = 0 }
            }
            // 5) client bytes + client FIN, trimmed to the window edge
            if (segLen > 0) received(s, hasFin, now)
            if (state == OPEN) output(now)
        }
    }

    private fun acceptable(seq: Int, segLen: Int): Boolean {
        val wnd = max(rcvRight - rcvNxt, 0)
        // With a zero window, only a bare segment exactly at rcvNxt is acceptable, and no data
        // segment is.
        if (segLen == 0) return if (wnd == 0) seq == rcvNxt else seqGe(seq, rcvNxt) && seqLt(seq, rcvNxt + wnd)
        if (wnd == 0) return false
        val last = seq + segLen - 1
        return (seqGe(seq, rcvNxt) && seqLt(seq, rcvNxt + wnd)) || (seqGe(last, rcvNxt) && seqLt(last, rcvNxt + wnd))
    }

    private fun acked(ackSeq: Int, now: Long) {
        // bytes newly acknowledged by this ACK
        val freed = ackSeq - sndUna
        if (timing && seqGe(ackSeq, timedSeq)) { sample(now - timedAt); timing = false }   // Karn: timed seg not retransmitted
        // The ACK may cover the FIN, one sequence past the buffered data, so the discard is
        // clamped to tx.size.
        val consumed = min(max(ackSeq - txSeq, 0), tx.size)
        if (consumed > 0) { tx.discard(consumed); txSeq += consumed }
        // The FIN occupies finSeq, so only an ACK beyond it acknowledges the FIN.
        if (upEof && seqGt(ackSeq, finSeq)) finAcked = true
        sndUna = ackSeq
        if (seqLt(sndNxt, sndUna)) sndNxt = sndUna
        retries = 0
        if (recovering) {
            if (seqGe(ackSeq, recover)) {                       // full ACK: exit recovery
                recovering = false; cwnd = min(ssthresh, max(sndMax - sndUna, mss) + mss)
            } else { retransmit(now); cwnd = max(cwnd - freed + (if (freed >= mss) mss else 0), mss) }  // partial ACK
        } else if (cwnd < ssthresh) cwnd += min(freed, mss)     // slow start
        else cwnd += max(1, mss * mss / cwnd)                   // congestion avoidance
        if (cwnd > CWND_MAX) cwnd = CWND_MAX
        dupAcks = 0
        rtoAt = if (sndUna == sndMax) 0L else now + rto
    }

    private fun duplicate(now: Long) {
        dupAcks++
        if (recovering) { cwnd = min(cwnd + mss, CWND_MAX); return }
        // Requiring sndUna past recover stops duplicate ACKs for data sent before the last
        // recovery or timeout from starting another one.
        if (dupAcks == DUP_ACKS && seqGt(sndUna, recover)) {    // fast retransmit + recovery entry
            ssthresh = max((sndMax - sndUna) / 2, mss * 2)
            recover = sndMax; recovering = true
            // Inflates cwnd by the DUP_ACKS segments that the duplicate ACKs show have left the
            // network.
            retransmit(now); cwnd = ssthresh + mss * DUP_ACKS
        }
    }

    private fun sample(rttMs: Long) {
        val m = max(rttMs, 0L)
        if (srtt < 0) { srtt = m; rttvar = m / 2 }
        else { rttvar = (3 * rttvar + abs(srtt - m)) / 4; srtt = (7 * srtt + m) / 8 }
        // Integer smoothing: a first sample of 100 ms gives srtt 100, rttvar 50 and rto 300. A
        // second 100 ms sample gives rttvar 37 and rto 248. The result is kept within 200..60000
        // ms.
        rto = (srtt + max(1L, 4 * rttvar)).coerceIn(RTO_MIN_MS, RTO_MAX_MS)
    }

    private fun timeout(now: Long) {
        rtoAt = 0L
        if (sndUna == sndMax) return
        if (++retries > MAX_RETRANSMITS) { reset(); return }
        if (retries == 1) ssthresh = max((sndMax - sndUna) / 2, mss * 2)   // ssthresh is only lowered on the first timeout
        cwnd = mss; recovering = false; dupAcks = 0; recover = sndMax; timing = false
        // Go-back-N: output() resends everything from sndUna under a one-mss cwnd, and the timer
        // backs off by doubling.
        sndNxt = sndUna; rto = min(rto * 2, RTO_MAX_MS)
        output(now)
    }

    private fun retransmit(now: Long) {
        val off = sndUna - txSeq
        // Bounded by mss, by the bytes still buffered past sndUna and by the bytes actually sent.
        // It is 0 when only the FIN is outstanding.
        val len = min(mss, min(tx.size - off, sndMax - sndUna)).coerceAtLeast(0)
        // The FIN is resent only if it was already sent once, i.e. sndMax lies beyond finSeq.
        val withFin = upEof && sndUna + len == finSeq && seqGt(sndMax, finSeq)
        if (len != 0 || withFin) { send(sndUna, len, withFin); timing = false; if (rtoAt == 0L) rtoAt = now + rto }
    }

    private fun output(now: Long) {
        if (state != OPEN) return
        while (true) {
            val inflight = sndNxt - sndUna
            // Goes negative when the window shrinks or cwnd is cut below what is in flight; the
            // loop then stops.
            val usable = min(sndWnd, cwnd) - inflight
            val dataAvail = txSeq + tx.size - sndNxt
            // Only first transmissions carry a timing sample (Karn's algorithm)
            val countsBefore = seqGe(sndNxt, sndMax)
            if (dataAvail > 0) {
                if (usable <= 0) break
                val seg = min(dataAvail, min(mss, usable))
                // Nagle: hold a sub-MSS, sub-window fragment while earlier data sits unacked
                if (seg < mss && seg < dataAvail && inflight > 0 && seg < maxSndWnd / 2) break
                // piggyback the FIN on the segment that ends at finSeq, if the window has room for it
                val fin = upEof && (sndNxt + seg == finSeq) && usable > seg
                send(sndNxt, seg, fin)
                sndNxt += seg + (if (fin) 1 else 0)
            } else if (upEof && sndNxt == finSeq && usable >= 1) {
                send(sndNxt, 0, true)
                sndNxt += 1
            } else break
            // timedSeq is the end of the segment just sent, so the first ACK covering all of it
            // produces the sample.
            if (countsBefore && !timing) { timing = true; timedSeq = sndNxt; timedAt = now }
            if (seqGt(sndNxt, sndMax)) sndMax = sndNxt
            if (rtoAt == 0L) rtoAt = now + rto
        }
        // arm the persist timer whenever data is waiting but nothing is in flight to elicit a window update (sndNxt == sndUna)
        val waiting = seqLt(sndNxt, txSeq + tx.size) || (upEof && sndNxt == finSeq) // sndNxt == finSeq means the client-leg FIN still waits to be sent
        if (sndWnd == 0 && waiting && sndNxt == sndUna) { if (persistAt == 0L) persistAt = now + persistDelay() }
        else if (sndWnd > 0) persistAt = 0L
    }

    private fun probe(now: Long) {
        persistAt = 0L
        if (sndWnd == 0 && sndNxt == sndUna) {
            when {                                        // one-byte window probe, else a FIN probe
                seqLt(sndNxt, txSeq + tx.size) -> send(sndNxt, 1, false)
                upEof && sndNxt == finSeq -> send(sndNxt, 0, true)
                else -> return
            }
            // Raising sndMax lets the ACK that covers the probe byte pass the check against ACKs
            // of unsent bytes. sndNxt stays put, so the byte goes out again as normal data once
            // the window opens.
            if (seqGt(sndNxt + 1, sndMax)) sndMax = sndNxt + 1
            if (persistShift < PERSIST_SHIFT_MAX) persistShift++
            persistAt = now + persistDelay()
        } else output(now)
    }

    /** Persist-timer delay: rto clamped at the 200 ms floor, doubled per shift, capped. */
    private fun persistDelay(): Long = minOf(max(rto, RTO_MIN_MS) shl persistShift, RTO_MAX_MS)

    private fun send(seq: Int, len: Int, fin: Boolean) {
        val push = if (len > 0 && seq + len == txSeq + tx.size) Ip.PSH else 0
        host.segment(this, seq, rcvNxt, Ip.ACK or push or (if (fin) Ip.FIN else 0),
            advertise(), 0, tx, seq - txSeq, len)
        unacked = 0; ackAt = 0L
    }

    private fun sendAck() { if (state == OPEN || state == LINGER) { host.segment(this, controlSeq(), rcvNxt, Ip.ACK, advertise(), 0, null, 0, 0); unacked = 0; ackAt = 0L } }

    private fun controlSeq(): Int = if (sndWnd == 0 && state == OPEN) sndUna else sndMax   // zero-window probes reuse sndUna

    /** Window to advertise — grows only by at least min(mss, bufMax / 2) and never pulls back the promised right edge. */
    private fun advertise(): Int { var fw = windowFree(); if (fw < max(rcvRight - rcvNxt, 0) + min(mss, bufMax / 2)) fw = max(rcvRight - rcvNxt, 0); rcvRight = rcvNxt + fw; return fw }

    /** Free space left in the receive ring, capped at 0xFFFF. */
    private fun windowFree(): Int = min(MAX_WINDOW, cfg.tcpBufferBytes - rx.size).coerceAtLeast(0)

    /** Trim a segment to the receive window; accept in-order bytes, queue the rest for reassembly. */
    private fun received(s: PacketView, hasFin: Boolean, now: Long) {
        if (clientFin) { sendAck(); return }   // stream already complete; no reassembly of new data
        var seq = s.seq; var off = s.dataOff; var len = s.dataLen; var fin = hasFin
        val clip = rcvNxt - seq
        if (clip > 0) {                    // front overlap with bytes already received
            // A segment whose bytes are all old is dropped, unless it carries a FIN, which is
            // still new.
            if (clip > len || (clip == len && !hasFin)) { sendAck(); return }
            seq += clip; off += clip; len -= clip
        }
        val wnd = rcvRight - seq          // clip to the advertised right edge; a clipped segment loses its FIN
        // When len equals wnd the data fits, but a FIN would sit at rcvRight, outside the window,
        // so the FIN is dropped and the client resends it.
        if (len >= wnd) { len = min(len, max(wnd, 0)); fin = false }
        if (len == 0 && !fin) { sendAck(); return }
        if (seq != rcvNxt) { queue(seq, s.buf, off, len, fin); sendAck(); return }   // out of order
        val wasEmpty = ooo.isNullOrEmpty()
        // append may take fewer bytes than offered; the FIN then stays unaccepted until the rest
        // arrives.
        val took = if (len > 0) rx.append(s.buf, off, len) else 0
        rcvNxt += took
        if (took >= len && fin) { rcvNxt += 1; clientFin = true; forgetQueued() }
        else if (!wasEmpty && took == len) merge()
        // ACK at once after filling a hole, on a FIN, or when the ring took fewer bytes than
        // offered. Otherwise ACK every second in-order segment, or after DELAYED_ACK_MS.
        if (!wasEmpty || clientFin || took < len) sendAck()
        else if (took > 0) { if (++unacked >= 2) sendAck() else if (ackAt == 0L) ackAt = now + DELAYED_ACK_MS }
        flushUp()
    }

    /** Queue an out-of-order segment (bounded; duplicates and overflow are dropped). */
    private fun queue(seq: Int, b: ByteArray, off: Int, len: Int, fin: Boolean) {
        val q = ooo
        if ((q != null && q.size >= OOO_SEGMENTS) || oooBytes + len > bufMax) return
        var i = 0
        if (q != null) {
            // A queued segment at the same seq that is at least as long, and has a FIN whenever
            // the new one does, already covers the new one.
            while (i < q.size && seqLt(q[i].seq, seq)) i++
            if (i < q.size && q[i].seq == seq && q[i].data.size >= len && (q[i].fin || !fin)) return // dup
        }
        if (!host.budget.take(len, false)) return     // shared head-room exhausted — shed, the client resends
        val list = q ?: ArrayList<Pending>(4).also { ooo = it }
        list.add(i, Pending(seq, b.copyOfRange(off, off + len), fin)); oooBytes += len
    }

    /** Fold queued in-order segments into the ring once the hole before them has been filled. */
    private fun merge() {
        val q = ooo ?: return
        while (q.isNotEmpty()) {
            // skip is how much of the segment the ring already holds. When it covers the whole
            // segment, only the FIN can still matter.
            val p = q[0]; val skip = rcvNxt - p.seq
            if (skip < 0) return                    // still a hole
            q.removeAt(0); oooBytes -= p.data.size; host.budget.give(p.data.size)
            if (skip < p.data.size) {
                val took = rx.append(p.data, skip, p.data.size - skip)
                rcvNxt += took
                // The ring is full; the queued segments after this one are dropped, and the client
                // resends them.
                if (took < p.data.size - skip) { forgetQueued(); return }
            }
            // The FIN counts only once every queued byte before it is in the ring.
            if (p.fin && rcvNxt == p.seq + p.data.size) { rcvNxt += 1; clientFin = true; forgetQueued(); return }
        }
    }

    private fun forgetQueued() { if (oooBytes != 0) host.budget.give(oooBytes); oooBytes = 0; ooo = null }

    // ---- upstream I/O: rx ring -> socket, then socket -> tx ring ----

    private fun flushUp() {
        val sc = ch ?: return
        if (state != OPEN) return
        try {
            while (rx.size > 0 && rx.writeTo(sc) > 0) {}   // write until the socket stops taking bytes
            if (rx.size == 0 && clientFin && !upShut) {    // half-close upstream once everything buffered is through
                sc.shutdownOutput(); upShut = true
            }
        } catch (e: IOException) { reset(); return }
        if (!clientFin) {      // window may have reopened since the last advertisement
            val inWnd = rcvRight - rcvNxt
            // Uses the same threshold as advertise(), so the ACK sent here carries a larger window
            // instead of repeating the old one.
            if (inWnd < bufMax / 2 && windowFree() - inWnd >= min(mss, bufMax / 2)) sendAck()
        }
    }
    private var upShut = false

    private fun readUp(now: Long) {
        val sc = ch ?: return
        var burst = 0
        try {
            // READ_BURST bounds one call, so a busy upstream cannot hold the loop.
            while (!upEof && burst < READ_BURST) {
                val n = tx.readFrom(sc)
                // The FIN takes the sequence right after the last buffered byte.
                if (n < 0) { upEof = true; finSeq = txSeq + tx.size }   // upstream EOF -> our FIN after buffered data
                else if (n == 0) break
                else burst += n
            }
        } catch (e: IOException) { reset(); return }
        if (burst > 0 || upEof) lastActive = now
        output(now)
    }

    private fun settle(now: Long) {
        // LINGER requires both directions to be finished and our FIN acknowledged. The socket and
        // buffers are released now, while the flow stays for LINGER_MS to ACK a retransmitted FIN.
        if (state == OPEN && clientFin && upShut && upEof && finAcked) { release(); state = LINGER; lingerUntil = now + LINGER_MS; rtoAt = 0L; persistAt = 0L; ackAt = 0L }
        if (state == SYN_RCVD || state == OPEN) interest(wantedOps())
        deadline = when (state) {
            CONNECTING -> connectBy
            SYN_RCVD -> min(halfOpenBy, orNever(rtoAt))
            OPEN -> minOf(lastActive + IDLE_MS, orNever(ackAt), orNever(rtoAt), orNever(persistAt))
            LINGER -> lingerUntil
            else -> Long.MAX_VALUE
        }
        host.wake(deadline)
    }

    private fun wantedOps(): Int {
        var ops = 0
        // Not reading while tx is full pushes back on the upstream. Writing is wanted only while
        // rx holds data and the upstream output is still open.
        if (!upEof && tx.canTake()) ops = ops or SelectionKey.OP_READ
        if (rx.size > 0 && !upShut) ops = ops or SelectionKey.OP_WRITE
        return ops
    }

    // The channel is registered on first non-zero interest; once its key has been dropped, re-registration
    // goes through host.rearm(), which calls back into rearm().
    private var rearming = false
    /**
     * ops holds the last interest applied. -1 means never registered; 0 means the key was
     * cancelled, so a later non-zero interest must re-register through host.rearm().
     */
    private fun interest(ops: Int) {
        if (ops == this.ops) return
        val c = ch ?: return
        try {
            val k = key
            if (ops == 0) { k?.cancel(); key = null }
            else if (k != null) k.interestOps(ops)
            else if (this.ops == -1) { key = host.register(c, ops, this) ?: throw IOException("not registered") }
            else if (!rearming) { rearming = true; host.rearm(this) }   // key was dropped: re-register through the host
            this.ops = ops
        } catch (e: Exception) { reset() }
    }
    /**
     * The rearming flag drops a callback that was never requested or that arrives after release().
     */
    fun rearm() { if (!rearming) return; rearming = false
        if ((state != SYN_RCVD && state != OPEN) || ch == null || key != null) return
        val w = wantedOps(); ops = w; if (w == 0) return
        try { key = host.register(ch!!, w, this) ?: throw IOException("not registered") }
        catch (e: Exception) { reset() } }

    private fun release() {
        key?.cancel(); key = null; ops = 0; rearming = false; try { ch?.close() } catch (e: IOException) {}; ch = null
        rx.release(); tx.release()
        forgetQueued()
    }

    /**
     * The halfOpen(1) from start() is undone exactly once: here for a flow that never opened, or
     * in handshake() on reaching OPEN.
     */
    private fun close() { if (state == CLOSED) return; if (state == SYN_RCVD || state == CONNECTING) host.halfOpen(-1); state = CLOSED; release(); deadline = Long.MAX_VALUE; host.closed(this) }

    private class Pending(val seq: Int, val data: ByteArray, val fin: Boolean)

    val lingering get() = state == LINGER

    private companion object {
        /** An unset timer (0L) never fires. */
        fun orNever(t: Long) = if (t == 0L) Long.MAX_VALUE else t
        const val READ_BURST = 65536     // bytes read from the upstream per loop tick
        const val CONNECTING = 0; const val SYN_RCVD = 1; const val OPEN = 2
        const val LINGER = 3; const val CLOSED = 4
        const val OOO_SEGMENTS = 64          // reassembly queue bound
        const val SSTHRESH_INITIAL = 1 shl 30
        const val CWND_MAX = 1 shl 20        // never grow the send window past ~1 MB
        const val DELAYED_ACK_MS = 40L
        const val RTO_INITIAL_MS = 1_000L
        const val RTO_MIN_MS = 200L
        const val RTO_MAX_MS = 60_000L
        const val SYN_ACK_MS = 1_000L
        const val HALF_OPEN_MS = 60_000L
        const val IDLE_MS = 2 * 60 * 60 * 1000L
        const val LINGER_MS = 2_000L
        const val SYN_ACK_RESENDS = 6
        const val MAX_RETRANSMITS = 12
        const val DUP_ACKS = 3
        const val PERSIST_SHIFT_MAX = 10     // probe cadence saturates around the RTO cap
    }
}
