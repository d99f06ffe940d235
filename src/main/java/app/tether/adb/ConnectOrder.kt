package app.tether.adb

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import javax.net.ssl.SSLException

/**
 * Decides how RELIO reaches adb, and with how much patience, plus the small
 * socket probes and error classifications those decisions rest on.
 */
object ConnectOrder {

    enum class Way { TLS, LEGACY }

    /** One rung on the ladder: which way to connect, and how long it may take. */
    data class Step(
        val way: Way,
        /* Budget passed to connectTls() for a TLS rung. */
        val timeoutMs: Long,
    ) {
        /* A TLS rung may take more wall-clock than its headline budget, so
         * the caller watches an extra 10 s before declaring it failed. */
        val budgetMs: Long
            get() = if (way == Way.TLS) timeoutMs + 10_000L else timeoutMs
    }

    /**
     * @param steps ordered rungs to try; empty means nothing to attempt.
     * @param why a status report code ([TCP_HELD], [TCP_STARTING], …) or null.
     */
    data class Plan(val steps: List<Step>, val why: String?) {
        /* Worst case for the whole plan: every rung's budget plus 2 s of slack. */
        val budgetMs: Long get() = steps.sumOf { it.budgetMs } + 2_000L
    }

    /* adb did not accept RELIO's key over legacy TCP. */
    const val KEY_REFUSED = "adb-key-not-accepted"
    /* The legacy TCP port is held by something else. */
    const val TCP_HELD = "tcp-port-held"
    /* A TCP-mode restart is still in flight; callers must not race it. */
    const val TCP_STARTING = "tcp-starting"
    /**
     * Returned for a plan with no TLS rung whose legacy attempt was not refused, including an
     * empty plan.
     */
    const val TCP_CONNECT_FAILED = "tcp-connect-failed"
    /* The wireless-debugging service could not be found. */
    const val NOT_FOUND = "wireless-debugging-not-found"
    /* Wireless debugging was tried but did not let RELIO in. */
    const val TLS_FAILED = "wireless-debugging-no-answer"

    const val TLS_MS = 3_000L

    /* Budget of the TLS rung when wireless debugging is the way to go. */
    const val TLS_ONLY_MS = 10_000L

    /* Budget of the legacy TCP rung. */
    const val LEGACY_MS = 10_000L

    /* How long a TCP-mode restart may keep the port closed before it
     * counts as lost. */
    const val TCP_SETTLE_MS = 15_000L

    /* Default port of adb in TCP mode. */
    const val DEFAULT_LEGACY_PORT = 5555

    /* True while [startedAt] lies less than [TCP_SETTLE_MS] before [now].
     * Missing (0) or future timestamps do not count. */
    private fun within(startedAt: Long, now: Long): Boolean =
        startedAt > 0L && now - startedAt in 0L until TCP_SETTLE_MS

    /* True while a TCP-mode restart may legitimately be in flight: the port
     * is closed, and either the restart was asked for recently, or the port
     * closed recently in the same boot that brought TCP up. */
    fun tcpPending(open: Boolean, askedAt: Long, tcpBoot: Boolean, closedSince: Long, now: Long): Boolean =
        !open && (within(askedAt, now) || tcpBoot && within(closedSince, now))

    /* True when the TCP session of this boot is gone for good: close
     * detection is armed ([fresh]), RELIO is not holding the port itself,
     * the port is closed, no restart was asked for recently, and it has
     * stayed closed for at least [TCP_SETTLE_MS]. */
    fun tcpLost(
        open: Boolean,
        askedAt: Long,
        tcpBoot: Boolean,
        closedSince: Long,
        now: Long,
        fresh: Boolean = true,
        held: Boolean = false,
    ): Boolean =
        fresh && !held && !open && tcpBoot && !within(askedAt, now) &&
            closedSince > 0L && now - closedSince >= TCP_SETTLE_MS

    /* A probe counts as answered when it connected, or when it merely timed
     * out rather than being refused. */
    fun probeAnswers(error: Throwable?): Boolean =
        error == null || error is SocketTimeoutException

    /**
     * Opens and closes a plain connection. A timeout still counts as an answer, so only a refusal
     * or another error reads as silent.
     */
    fun probe(host: String, port: Int, timeoutMs: Int): Boolean {
        val error = runCatching {
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        }.exceptionOrNull()
        return probeAnswers(error)
    }

    /**
     * True only for a legacy connection whose TCP mode is unverified. TLS or no connection never
     * forces proof.
     */
    fun proofForced(connectedBy: String?, tcpVerified: Boolean): Boolean =
        connectedBy == "legacy" && !tcpVerified

    /* Whether another process already binds [port] on a wildcard address. */
    fun portHeld(port: Int): Boolean = portHeld { address ->
        Socket().use { socket ->
            socket.reuseAddress = true
            // SO_REUSEADDR lets the bind ignore lingering TIME_WAIT connections, so an "in use"
            // error points at a live binder. The socket is closed straight away, releasing the
            // port.
            socket.bind(InetSocketAddress(address, port))
        }
    }

    /* The IPv6 and IPv4 wildcard addresses. */
    val WILDCARDS: List<InetAddress>
        get() = listOf(InetAddress.getByAddress(ByteArray(16)), InetAddress.getByAddress(ByteArray(4)))

    /* Tries [bind] on each wildcard: the first successful bind means the
     * port is free, an "address in use" failure means it is held. */
    fun portHeld(bind: (InetAddress) -> Unit): Boolean {
        // IPv6 wildcard first, then IPv4.
        for (address in WILDCARDS) {
            // A clean bind proves the port free without trying the other address. Errors other
            // than "in use" fall through to the next address.
            val error = runCatching { bind(address) }.exceptionOrNull() ?: return false
            if (inUse(error)) return true
        }
        // Both binds failed for other reasons, so the port is reported as not held.
        return false
    }

    fun closedByPeer(connectedBy: String?, hasConnection: Boolean, established: Boolean): Boolean =
        connectedBy == "legacy" && hasConnection && !established

    /* Connects on a clean slate and leaves nothing half-open behind when
     * the connect fails or throws. */
    fun connectClosing(connect: () -> Boolean, disconnect: () -> Unit): Boolean {
        // Errors from this disconnect are dropped so they never mask the connect result.
        runCatching { disconnect() }
        val connected = try {
            connect()
        } catch (e: Throwable) {
            // The cleanup error is swallowed so the caller sees the original exception.
            runCatching { disconnect() }
            throw e
        }
        if (!connected) runCatching { disconnect() }
        return connected
    }

    fun inUse(t: Throwable): Boolean =
        generateSequence(t) { it.cause }.take(4).any {
            val message = it.message ?: ""
            "EADDRINUSE" in message || "Address already in use" in message
        }

    /* Binds [port] on loopback so nothing else can take it. */
    @Throws(IOException::class)
    fun holdPort(port: Int): ServerSocket {
        val socket = ServerSocket()
        try {
            socket.reuseAddress = true
            // Backlog of 1: the socket only occupies the port and does not serve.
            socket.bind(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port), 1)
            return socket
        } catch (e: Throwable) {
            // Close on failure so the socket does not leak. Any close error is dropped in favour
            // of the bind error.
            runCatching { socket.close() }
            throw e
        }
    }

    /**
     * A null reply is false. Leading whitespace is ignored, and the prefix match is
     * case-sensitive.
     */
    fun tcpModeReply(reply: String?): Boolean =
        reply?.trim()?.startsWith("restarting in TCP mode") == true

    /**
     * Only while the legacy port is silent and the current connection is TLS.
     */
    fun mayRequestTcp(answersNow: Boolean, connectedBy: String?): Boolean =
        !answersNow && connectedBy == "tls"

    /* The status code for a connect cycle that ran [plan]; null when it
     * succeeded ([how] is the way it connected). */
    fun failure(how: String?, plan: Plan, refused: Boolean, notFound: Boolean,
                forgot: Boolean = false): String? {
        if (how != null) return null
        // Any TLS rung makes this a TLS failure, even if a legacy rung is also present.
        if (plan.steps.any { it.way == Way.TLS }) {
            return when {
                // A refused key overrides not-found.
                notFound && !refused -> NOT_FOUND
                // forgot defaults to false, so callers must pass true to report a forgotten pairing.
                forgot -> "adb not connected"
                else -> TLS_FAILED
            }
        }
        return if (refused) KEY_REFUSED else TCP_CONNECT_FAILED
    }

    /* Whether wireless debugging no longer trusts RELIO's pairing. */
    fun tlsForgot(t: Throwable): Boolean =
        generateSequence(t) { it.cause }.take(6).any {
            // Matched by simple class name across up to six causes. Locale.ROOT keeps the
            // uppercase match independent of the device locale.
            it.javaClass.simpleName == "AdbPairingRequiredException" ||
                it is SSLException && (it.message ?: "").uppercase(Locale.ROOT).let { message ->
                    "CERTIFICATE" in message || "PROTOCOL ERROR" in message
                }
        }

    /**
     * Only the top-level message is checked, by prefix; causes are ignored.
     */
    fun tlsNotFound(t: Throwable): Boolean {
        val message = t.message ?: ""
        return message.startsWith("Timed out while trying to find a valid host address and port") ||
            message.startsWith("Could not find any valid host address or port")
    }

    /* Whether this handset runs the TLS wireless-debugging flow at all.
     * Wireless debugging shipped in Android 11 (API 30). */
    fun tlsSupported(sdk: Int): Boolean = sdk >= 30

    /**
     * Order attempts for a single connect cycle.
     *
     * Rules, in priority order:
     *  - The legacy TCP port answers → connect there.
     *  - Something else holds the port → report [TCP_HELD].
     *  - A TCP-mode restart is in flight → report [TCP_STARTING].
     *  - Wireless debugging is reachable → one TLS rung.
     *  - Otherwise nothing can be attempted; the reason tells what is missing.
     */
    fun plan(r: AdbReach): Plan = when {
        // Order matters: an open port wins over held and pending, and TLS is then not tried.
        // Budget: 10_000 + 2_000 = 12_000 ms.
        r.tcpOpen -> Plan(listOf(Step(Way.LEGACY, LEGACY_MS)), null)
        r.tcpHeld -> Plan(emptyList(), TCP_HELD)
        r.tcpPending -> Plan(emptyList(), TCP_STARTING)
        // Budget: (10_000 + 10_000) + 2_000 = 22_000 ms.
        r.tls -> Plan(listOf(Step(Way.TLS, TLS_ONLY_MS)), null)
        else -> Plan(
            emptyList(),
            if (!r.tlsSupported) "unsupported" else if (r.wifi) "wireless-debugging-off" else "wifi",
        )
    }
}
