package com.ralvotec.relio.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.RouteInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.Process
import android.util.Range
import androidx.annotation.RequiresApi
import com.ralvotec.relio.tunnel.stack.Egress
import java.io.Closeable
import java.io.FileDescriptor
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.StandardProtocolFamily
import java.net.StandardSocketOptions
import java.nio.channels.DatagramChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.atomic.AtomicLong
import kotlin.ranges.IntRange

/**
 * Sends every flow the tunnel originates through a device VPN: picks the VPN, binds each socket to its
 * network and pins it to its interface. Only IPv4 is carried. Any failure of the bind or the pin refuses
 * the flow; there is no other way out.
 */
internal class VpnEgress(
    context: Context,
    private val onChange: (alive: Boolean) -> Unit = {},
    private val onCoverage: () -> Unit = {},
) : Egress, Closeable {

    private val cm = ShellConnectivity.of(context)
    private val shellUid: Int = Process.myUid()
    // Every callback runs on this one thread, so the maps and the choice are changed one at a
    // time.
    private val thread = HandlerThread("tunnel-vpn").apply { start() }
    private val handler = Handler(thread.looper)

    private class Seen(var lp: LinkProperties?, var uids: List<IntRange>?) {
        // The routes are kept with the LinkProperties they were read from, so an unchanged one is not
        // read again.
        var routesFrom: LinkProperties? = null
        var routes: VpnRoutes = VpnRoutes.NONE
    }
    // Read and written only on the handler thread, from the callbacks.
    private val vpns = LinkedHashMap<Network, Seen>()
    // Why each network was passed over, so the reason is logged once, and again only when it changes.
    private val passedOver = HashMap<Network, String>()

    /** A pick with its IPv4 DNS servers, its generation and the coverage derived from them. */
    private class Choice(
        val pick: VpnChoice.Candidate<Network>,
        val dns: List<Inet4Address>,
        val generation: Long,
    ) {
        val network get() = pick.key
        val iface get() = pick.iface
        val routes get() = pick.routes
        val coverage: VpnCoverage = VpnCoverage.of(generation, pick.routes, dns)
    }

    // Written on the handler thread; read by tcp, udp and allows on other threads.
    @Volatile private var chosen: Choice? = null
    // Counts changes; VpnChoice.generation takes a new generation from it.
    private val changes = AtomicLong()
    @Volatile private var closed = false
    // Generation last told about a refused socket, so it is logged once per VPN.
    @Volatile private var saidFor = -1L
    // Generation last told about a refused keep-alive option, so it is logged once per VPN.
    @Volatile private var saidKeepAliveFor = -1L
    // Generation last told about an unrouted destination, so it is logged once per VPN.
    @Volatile private var saidRouteFor = -1L
    // Not volatile: routesOf runs only from choose(), on the handler thread.
    private var saidRoutesUnreadable = false

    // Sockets that could not be bound or pinned, each one a refused flow.
    val bindFailures = AtomicLong()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = guarded { seen(network); choose() }
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) =
            // The uid ranges arrive with the capabilities.
            guarded { seen(network).uids = uidRanges(networkCapabilities); choose() }
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) =
            guarded { seen(network).lp = linkProperties; choose() }
        // Both maps forget the network, so if it comes back its reasons are logged again.
        override fun onLost(network: Network) = guarded { vpns.remove(network); passedOver.remove(network); choose() }
    }

    init {
        try {
            // clearCapabilities(): a default request carries NOT_VPN, which would hide every VPN.
            cm.registerNetworkCallback(
                NetworkRequest.Builder().clearCapabilities().addTransportType(NetworkCapabilities.TRANSPORT_VPN).build(),
                callback, handler,
            )
        } catch (t: Throwable) {
            // A refused registration must not leave the HandlerThread running.
            thread.quitSafely()
            throw t
        }
    }

    /** Interface name of the chosen VPN, or null. */
    val name: String? get() = chosen?.iface

    /** Whether a VPN is chosen and its interface is known. */
    val vpn: Boolean get() = generation() != 0L

    /** What the chosen VPN carries, or NONE without one. */
    internal val coverage: VpnCoverage get() = chosen?.coverage ?: VpnCoverage.NONE

    override fun generation(): Long = chosen?.generation ?: 0L

    // A chosen VPN with generation 0 gives no DNS servers, even when its LinkProperties lists
    // some.
    override fun dns(): List<Inet4Address> = chosen?.takeIf { it.generation != 0L }?.dns ?: emptyList()

    override fun tcp(generation: Long): SocketChannel? {
        val c = chosen ?: return null
        val iface = c.iface
        // A generation taken before the VPN changed no longer matches, so a flow opened for the
        // old VPN is never put on the new one.
        if (closed || !VpnChoice.current(generation, c.generation) || iface == null) return null
        return pinOrRefuse(
            { SocketChannel.open() },
            { ch ->
                // Bind to the VPN's network, then pin to its interface; if either fails, the flow is refused.
                pin(c, ch) { c.network.bindSocket(ch.socket()) }
                // Keep-alive is set on the descriptor that was pinned; a refused option is logged and the
                // flow still runs.
                var keptAlive = false
                pinToInterface(
                    ch, iface,
                    { ParcelFileDescriptor.fromSocket(ch.socket()) },
                    { keptAlive = SocketPin.keepAlive(it, KEEPALIVE_IDLE_S, KEEPALIVE_INTERVAL_S, KEEPALIVE_COUNT, USER_TIMEOUT_MS) },
                )
                // Logged once per VPN generation, and the socket is still returned.
                if (!keptAlive) untimed(c)
                ch.configureBlocking(false)
                // A refused TCP_NODELAY neither refuses the flow nor is logged.
                runCatching { ch.setOption(StandardSocketOptions.TCP_NODELAY, true) }
            },
            { refused(c, "TCP", it) },
        )
    }

    override fun udp(generation: Long): DatagramChannel? {
        val c = chosen ?: return null
        val iface = c.iface
        if (closed || !VpnChoice.current(generation, c.generation) || iface == null) return null
        return pinOrRefuse(
            { DatagramChannel.open(StandardProtocolFamily.INET) },
            { ch ->
                pin(c, ch) { c.network.bindSocket(ch.socket()) }
                pinToInterface(ch, iface, { ParcelFileDescriptor.fromDatagramSocket(ch.socket()) })
                ch.configureBlocking(false)
                // Port 0 lets the kernel pick the port. The bind comes after the network bind and
                // the pin, so the socket gets its address only once it is tied to the VPN.
                ch.bind(InetSocketAddress(ANY, 0))
            },
            { refused(c, "UDP", it) },
        )
    }

    override fun allows(dst: Inet4Address, generation: Long): Boolean {
        // The destination must be inside the chosen VPN's routes; anything else is refused.
        val c = chosen ?: return false
        if (closed || !VpnChoice.current(generation, c.generation)) return false
        if (c.routes.allows(dst)) return true
        unrouted(c)
        return false
    }

    override fun close() {
        if (closed) return
        closed = true
        // With chosen null, generation() is 0, and tcp, udp and allows refuse every request.
        chosen = null
        runCatching { cm.unregisterNetworkCallback(callback) }
        thread.quitSafely()
    }

    private fun seen(network: Network): Seen = vpns.getOrPut(network) {
        val lp = runCatching { cm.getLinkProperties(network) }.getOrNull()
        val caps = runCatching { cm.getNetworkCapabilities(network) }.getOrNull()
        // Read only the first time a network is seen; later callbacks overwrite these fields.
        Seen(lp, uidRanges(caps))
    }

    private fun choose() {
        // After close, a late callback cannot set chosen again.
        if (closed) return
        val active = runCatching { cm.activeNetwork }.getOrNull()
        val decision = VpnChoice.choose(
            vpns.map { (network, s) -> VpnChoice.Candidate(network, s.lp?.interfaceName, s.uids, routes(s)) },
            active, shellUid,
        )
        notePassedOver(decision.skipped)
        val pick = decision.pick
        val dns = (pick?.let { vpns[it.key]?.lp?.dnsServers } ?: emptyList())
            .filterIsInstance<Inet4Address>()
        val prev = chosen
        // Each number from changes is 1 or more, so 0 stays free to mean no usable VPN.
        val generation = VpnChoice.generation(prev?.pick, prev?.generation ?: 0L, pick) { changes.incrementAndGet() }
        when {
            prev != null && pick != null && prev.network == pick.key && prev.iface == pick.iface && prev.generation == generation ->
                // Same network, interface and generation: only the DNS servers or the pick itself changed.
                if (dns != prev.dns || prev.pick != pick) {
                    val refreshed = Choice(pick, dns, generation)
                    chosen = refreshed
                    if (VpnCoverage.reportOnly(prev.coverage, refreshed.coverage)) {
                        TunnelLog.log("VPN ${pick.iface}: its DNS servers changed: ${dnsNote(refreshed)}")
                        runCatching { onCoverage() }.onFailure { TunnelLog.log("VPN coverage: ${it::class.java.simpleName}") }
                    }
                }
            pick != null || prev != null -> {
                // A VPN chosen, lost or replaced.
                val next = pick?.let { Choice(it, dns, generation) }
                chosen = next
                val note = when {
                    next == null -> "none (every new flow is refused)"
                    // Generation 0 with a pick: chosen holds it, but generation() returns 0, so
                    // vpn is false.
                    generation == 0L -> "interface not known yet (every new flow is refused until it is)"
                    else -> {
                        val which = if (decision.active) "the shell's active network" else "not the shell's active network"
                        "${next.iface} ($which), ${next.routes.describe()}" +
                            (if (prev != null && prev.generation != 0L) {
                                if (prev.network == next.network && prev.iface == next.iface) ", its routes changed"
                                else ", replacing ${prev.iface}"
                            } else "") +
                            ", ${dnsNote(next)}" +
                            (if (next.coverage.carrying == 0) ": every flow is refused (it routes no IPv4 destination)" else "")
                    }
                }
                TunnelLog.log("VPN: $note")
                // onChange fires only when the generation moves, for example from 0 to 3 or from 3
                // to 4. A pick that stays at 0, or a refresh that keeps its generation, never
                // calls it.
                if ((prev?.generation ?: 0L) != generation) {
                    runCatching { onChange(generation != 0L) }
                        .onFailure { TunnelLog.log("VPN change: ${it::class.java.simpleName}") }
                }
            }
        }
    }

    /** The DNS servers of [choice] and how many are routed through it, for the log. */
    private fun dnsNote(choice: Choice): String =
        "${choice.dns.size} IPv4 DNS server(s) (${choice.coverage.dnsRouted} routed through it)" +
            if (choice.coverage.carrying > 0 && choice.coverage.dnsRouted == 0)
                ", so every name asked of the virtual DNS gets SERVFAIL" else ""

    /** The routes of [s], read again only when its LinkProperties object changed. */
    private fun routes(s: Seen): VpnRoutes {
        val lp = s.lp
        // Compared by identity, not equals: only the very object last read is skipped, and an
        // equal copy is read again.
        if (lp !== s.routesFrom) {
            s.routes = routesOf(lp)
            s.routesFrom = lp
        }
        return s.routes
    }

    /** Routes are read on Android 13 and later only; below it, or when reading fails, the VPN carries nothing. */
    private fun routesOf(lp: LinkProperties?): VpnRoutes {
        // No LinkProperties yet: no routes, and nothing is logged.
        if (lp == null) return VpnRoutes.NONE
        return try {
            // Thrown so that older releases take the same logged-once path as a failed read.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) throw UnsupportedOperationException("before Android 13")
            routesOf13(lp)
        } catch (t: Throwable) {
            if (!saidRoutesUnreadable) {
                saidRoutesUnreadable = true
                TunnelLog.log("VPN ${lp.interfaceName ?: "?"}: its routes could not be read " +
                    "(${t::class.java.simpleName}: ${t.message?.take(80)}): it carries nothing, " +
                    "every flow through it is refused (said once)")
            }
            VpnRoutes.NONE
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun routesOf13(lp: LinkProperties): VpnRoutes = VpnRoutes.of(
        lp.interfaceName,
        lp.routes.mapNotNull { r ->
            val d = r.destination
            // Only IPv4 destinations are kept, and IPv6 routes are dropped.
            if (d.rawAddress.size != 4) return@mapNotNull null
            VpnRoutes.Route(d.address, d.prefixLength, when (r.type) {
                RouteInfo.RTN_UNICAST -> VpnRoutes.Kind.UNICAST
                RouteInfo.RTN_UNREACHABLE -> VpnRoutes.Kind.UNREACHABLE
                RouteInfo.RTN_THROW -> VpnRoutes.Kind.THROW
                else -> VpnRoutes.Kind.OTHER
            }, r.`interface`)
        },
    )

    /** Logs why each skipped VPN was not used, once per reason. */
    private fun notePassedOver(skipped: List<Pair<VpnChoice.Candidate<Network>, String>>) {
        val named = HashSet<Network>()
        for ((cand, reason) in skipped) {
            // Added before the continue, so a network whose reason is unchanged is still kept in
            // passedOver.
            named.add(cand.key)
            if (passedOver[cand.key] == reason) continue
            passedOver[cand.key] = reason
            val uids = cand.uids
            // At most three ranges are shown. Four or more give, for example, " (uids
            // 0-99,1000-1999,10000-10999,…)".
            val who = uids?.let { " (uids ${it.take(3).joinToString(",") { r -> "${r.first}-${r.last}" }}${if (it.size > 3) ",…)" else ")"}" } ?: ""
            TunnelLog.log("VPN ${cand.iface ?: "?"}: not used: $reason$who")
        }
        // Forget networks that are no longer passed over.
        passedOver.keys.retainAll(named)
    }

    /** Binds the socket to the chosen network, falling back to its descriptor. */
    private fun pin(c: Choice, channel: Any, direct: () -> Unit) {
        // Binding through the socket object failed, so the raw descriptor is tried next. Without a
        // descriptor, the first failure is thrown.
        runCatching(direct).getOrElse { e ->
            val fd = descriptor(channel) ?: throw e
            try {
                c.network.bindSocket(fd)
            } catch (t: Throwable) {
                // A failure here propagates with the first failure as the suppressed cause.
                t.addSuppressed(e)
                throw t
            }
        }
    }

    /**
     * Pins the socket to [iface] by its own descriptor, or else by a duplicate from [dup]; [more] runs on
     * the pinned descriptor.
     */
    private fun pinToInterface(channel: Any, iface: String, dup: () -> ParcelFileDescriptor?, more: (FileDescriptor) -> Unit = {}) {
        // The return leaves pinToInterface, so a duplicate from dup is made only when the
        // channel's own descriptor cannot be read.
        descriptor(channel)?.let { fd -> SocketPin.bindToDevice(fd, iface); more(fd); return }
        val pfd = dup() ?: throw IOException("no descriptor to pin the socket to $iface")
        try {
            SocketPin.bindToDevice(pfd.fileDescriptor, iface)
            more(pfd.fileDescriptor)
        } catch (t: Throwable) { runCatching { pfd.close() }; throw t }
        // The duplicate refers to the same socket as the channel, so the pin and the keep-alive
        // stay in force after it is closed here.
        runCatching { pfd.close() }
    }

    // The channel's own descriptor, read by reflection, or null.
    private fun descriptor(channel: Any): FileDescriptor? {
        try {
            // The first try goes through the getFD of the SelChImpl interface, the second through
            // a getFD declared on the channel's own class.
            return Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(channel) as? FileDescriptor
        } catch (_: Throwable) {}
        return try {
            val m = channel.javaClass.getDeclaredMethod("getFD").apply { isAccessible = true }
            m.invoke(channel) as? FileDescriptor
        } catch (_: Throwable) { null }
    }

    private fun uidRanges(nc: NetworkCapabilities?): List<IntRange>? {
        // getUids() is read by reflection; null when it cannot be read.
        if (nc == null) return null
        val raw = try {
            NetworkCapabilities::class.java.getMethod("getUids").invoke(nc) as? Collection<*>
        } catch (_: Throwable) {
            return null
        } ?: return null
        // One range that cannot be read makes the whole answer null.
        return raw.map { uidRange(it) ?: return null }
    }

    // An android.util.Range, or else an object with int fields start and stop.
    private fun uidRange(r: Any?): IntRange? =
        if (r == null) null
        else try {
            // The bounds become the inclusive first and last of an IntRange.
            if (r is Range<*>) @Suppress("UNCHECKED_CAST") (r as Range<Int>).let { IntRange(it.lower, it.upper) }
            else IntRange(r.javaClass.getField("start").getInt(r), r.javaClass.getField("stop").getInt(r))
        } catch (_: Throwable) {
            null
        }

    private fun refused(c: Choice, protocol: String, cause: Throwable) {
        bindFailures.incrementAndGet()
        if (saidFor != c.generation) {
            saidFor = c.generation
            TunnelLog.log("VPN ${c.iface ?: "?"}: a $protocol socket could not be bound to it or pinned " +
                "to its interface (${cause::class.java.simpleName}: ${cause.message?.take(80)}): " +
                "that flow is refused, never sent another way (said once per VPN)")
        }
    }

    /** Logs once per VPN that keep-alive could not be set; the flow is not refused. */
    private fun untimed(c: Choice) {
        if (saidKeepAliveFor == c.generation) return
        saidKeepAliveFor = c.generation
        TunnelLog.log("VPN ${c.iface ?: "?"}: the kernel refused a keep-alive option on a TCP socket, " +
            "so a dead path may show later than in two minutes (up to Linux's 2 h 11 min); the flow runs (said once per VPN)")
    }

    /** Logs once per VPN that a destination outside its routes was refused. */
    private fun unrouted(c: Choice) {
        if (saidRouteFor == c.generation) return
        saidRouteFor = c.generation
        TunnelLog.log("VPN ${c.iface ?: "?"} (${c.routes.describe()}): a destination outside its routes was asked for: refused " +
            "(TCP RST, UDP dropped, DNS server skipped), never sent into it or any other way (said once per VPN)")
    }

    /** Runs a callback body; a failure is logged, not thrown. */
    private fun guarded(block: () -> Unit) {
        // No throw reaches the callback dispatch of ConnectivityManager.
        try { block() } catch (t: Throwable) { TunnelLog.log("VPN callback: ${t::class.java.simpleName}: ${t.message?.take(80)}") }
    }

    private companion object {
        // Keep-alive: 60 s idle, then 4 probes 15 s apart, so a dead path shows within two minutes.
        const val KEEPALIVE_IDLE_S = 60
        const val KEEPALIVE_INTERVAL_S = 15
        const val KEEPALIVE_COUNT = 4
        /**
         * 120 000 ms matches the keep-alive limit: 60 s idle plus 4 probes × 15 s is 120 s.
         */
        const val USER_TIMEOUT_MS = 120_000
        val ANY: InetAddress = InetAddress.getByAddress(ByteArray(4)) // 0.0.0.0
    }
}
