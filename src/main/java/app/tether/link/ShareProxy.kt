/*
 * Runs an HTTP and SOCKS5 proxy that listens on every tethered IPv4 address with one shared port
 * and relays client connections out through the phone's own networks. refresh() gathers the
 * tethered addresses and hands an ip-to-interface map to SharePorts, which binds a ServerSocket
 * per address and starts accept() on the pool for each. Every accepted client goes through
 * serve(), which picks socks() or http() by its first byte, and both paths end in connect() and
 * pipe(). The sharing flag gates relaying for clients not on loopback, while the autoconfig file
 * is served regardless.
 */
package app.tether.link

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.ralvotec.relio.SharePorts
import com.ralvotec.relio.TetherInterfaces
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the tunnel to LAN clients. Follows the tethered network (refresh moves the listener).
 */
class ShareProxy(private val ctx: Context, storedPort: Int = 0, storePort: (Int) -> Unit = {}) {
    companion object {
        const val TAG = "Tether"
        private val TETHER_IF = Regex("(swlan|softap|ap|rndis|usb|ncm|bt-pan|bnep|pan)\\d*.*|wlan\\d*_ap\\d*")
        /**
         * Caps the number of clients served at once through slots.
         */
        private const val MAX_CONNECTIONS = 128
        /**
         * Five minutes without data on either side of a relay ends it.
         */
        private const val IDLE_MS = 5 * 60_000
    }

    // Read on worker threads; while false, only loopback clients are relayed.
    @Volatile
    var sharing = false

    // Called from refresh() only when ports.refresh reports a change, and any exception it throws
    // is swallowed.
    @Volatile
    var onMoved: () -> Unit = {} // called when the listeners move to other addresses

    // ip -> iface, kept until the stop on that ip is logged with the name
    private val ifaceOf = ConcurrentHashMap<String, String>()
    // Daemon threads, so open relays do not keep the process alive; each listener loop and each
    // client takes a pool thread.
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "share-proxy").apply { isDaemon = true }
    }

    // one listener per tethered IP, all on the same port
    private val ports: SharePorts<ServerSocket> = SharePorts(
        storedPort,
        { ip, port -> ServerSocket().apply { reuseAddress = true; try { bind(InetSocketAddress(InetAddress.getByName(ip), port), 64) } catch (e: Throwable) { close(); throw e } } },
        { s -> pool.execute { accept(s) } },
        storePort,
        { m -> Log.i(TAG, m); if ("another app" in m || "no free port" in m) LinkLog.add(m) },
    )

    @Volatile
    var loopbackForTests = false // tests only
    // A permit is taken in accept() before a client is handed to the pool and is returned when
    // serve() ends.
    private val slots = Semaphore(MAX_CONNECTIONS)

    val port: Int get() = ports.port

    // Returns (interface, IPv4) pairs for interfaces that are up, not loopback, not among the
    // phone's own networks and accepted by TetherInterfaces.sharable; an interface with several
    // addresses yields one pair each.
    fun tetherAddresses(): List<Pair<String, String>> {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        // A network counts as own if its capabilities are unknown or it has internet, VPN or
        // cellular; if the query throws, only wlan0 is excluded.
        val own = try {
            // the phone's own uplinks, never shared back
            cm.allNetworks
                .filter { val c = cm.getNetworkCapabilities(it); c == null || c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }
                .mapNotNull { cm.getLinkProperties(it)?.interfaceName }.toSet()
        } catch (e: Throwable) { setOf("wlan0") }
        val learned = TetherInterfaces.read(ctx)
        val out = ArrayList<Pair<String, String>>()
        try {
            for (nif in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp || nif.isLoopback || nif.name in own) continue
                if (!TetherInterfaces.sharable(nif.name, nif.name.matches(TETHER_IF), learned)) continue
                for (addr in Collections.list(nif.inetAddresses).filterIsInstance<Inet4Address>())
                    out.add(nif.name to addr.hostAddress!!)
            }
        } catch (e: Throwable) { Log.w(TAG, "share: interfaces unreadable: ${e.message}") }
        return out
    }

    fun refresh() = synchronized(this) {
        val current = tetherAddresses().toMap().entries.associate { (iface, ip) -> ip to iface }.toMutableMap()
        if (loopbackForTests) current["127.0.0.1"] = "lo"
        // Dropped addresses are logged by interface name, which must be looked up before the entry
        // is removed.
        ports.addresses().filterNot { it in current }.forEach { ip -> Log.i(TAG, "share: stopped on ${ifaceOf[ip] ?: ip}"); ifaceOf.remove(ip) }
        ifaceOf.putAll(current)
        if (ports.refresh(current)) runCatching { onMoved() }
    }

    /** Tether page state: shared port and one entry per tethered address. */
    fun json(): JSONObject = JSONObject().apply {
        put("port", port)
        // The loopback listener is left off the page, and each entry gets a PAC URL on its own
        // address and the shared port.
        put("addrs", JSONArray(ports.addresses().filter { it != "127.0.0.1" }.map { ip ->
            val iface = ifaceOf[ip].orEmpty()
            JSONObject().apply { put("iface", iface); put("ip", ip); put("kind", ProxyRequests.kindOf(iface)); put("pac", "http://$ip:$port/proxy.pac") }
        }))
    }

    // Runs on a pool thread for one listener until the socket closes or accept throws.
    private fun accept(s: ServerSocket) {
        while (!s.isClosed) {
            val client = try { s.accept() } catch (e: Throwable) { return }
            // Over MAX_CONNECTIONS, the client is closed at once without a reply rather than
            // queued.
            if (!slots.tryAcquire()) { runCatching { client.close() }; continue }
            pool.execute {
                // The listener's bound address decides the PAC contents and the loopback check in
                // http().
                try { serve(client, s.inetAddress.hostAddress ?: "") } finally { slots.release() }
            }
        }
    }

    /**
     * 0x05 is SOCKS5; anything else is an HTTP request line, where the autoconfig is served and
     * CONNECT/absolute-URI become an upstream connect.
     */
    private fun serve(client: Socket, localIp: String) {
        // A client silent for 30 seconds during the handshake fails its read and is closed; pipe()
        // later sets the idle limit.
        client.soTimeout = 30_000
        client.tcpNoDelay = true
        runCatching {
            val inp = client.getInputStream()
            val first = inp.read()
            if (first < 0) return@runCatching
            // SOCKS5 greetings begin with version byte 5; any other byte is the first character of
            // the request line and is passed on as seed.
            if (first == 0x05) socks(client, inp) else http(client, inp, first, localIp)
        }
        runCatching { client.close() }
    }

    private fun readLine(inp: InputStream, seed: Int = -1): String {
        val sb = StringBuilder()
        if (seed >= 0) sb.append(seed.toChar())
        // Reads up to LF, dropping CR, with each byte taken as one char; lines stop at 8192 chars,
        // and end of stream returns what was read.
        while (sb.length < 8192) { val c = inp.read(); if (c < 0 || c == 10) break; if (c != 13) sb.append(c.toChar()) }
        return sb.toString()
    }

    private fun http(client: Socket, inp: InputStream, first: Int, localIp: String) {
        val requestLine = readLine(inp, first)
        val headers = ArrayList<String>()
        // Headers end at the first empty line, and more than 100 drops the request without a
        // reply.
        while (true) { val h = readLine(inp); if (h.isEmpty()) break; headers.add(h); if (headers.size > 100) return }
        val parts = requestLine.split(" ")
        if (parts.size < 3) return
        val (method, target) = parts
        val out = client.getOutputStream()
        // Answered before the sharing check, so clients can fetch the autoconfig while sharing is
        // off.
        if (method == "GET" && (target == "/proxy.pac" || target == "/wpad.dat")) return pac(out, localIp)
        if (!sharing && localIp != "127.0.0.1") return
        if (method == "CONNECT") {
            val (host, p) = ProxyRequests.connectTarget(target)
            val remote = connect(host, p)
                ?: return out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); out.flush()
            pipe(client, remote)
            return
        }
        val fwd = ProxyRequests.forward(method, target, parts[2], headers)
            ?: return out.write(("HTTP/1.1 400 Bad Request\r\nContent-Type: text/plain\r\nContent-Length: ${
                "Tether VPN sharing proxy. Set this address as the HTTP / HTTPS / SOCKS proxy, or use /proxy.pac.\n".length
            }\r\nConnection: close\r\n\r\nTether VPN sharing proxy. Set this address as the HTTP / HTTPS / SOCKS proxy, or use /proxy.pac.\n").toByteArray())
        val remote = connect(fwd.host, fwd.port)
            ?: return out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        // ISO-8859-1 turns each char back into one byte; any request body is relayed afterwards by
        // pipe().
        remote.getOutputStream().write(fwd.head.toByteArray(Charsets.ISO_8859_1))
        pipe(client, remote)
    }

    private fun pac(out: OutputStream, localIp: String) {
        val body = ProxyRequests.pac(sharing, localIp, port).toByteArray()
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-ns-proxy-autoconfig\r\n" +
            "Cache-Control: no-cache, max-age=0\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray())
        out.write(body); out.flush()
    }

    private fun socks(client: Socket, inp: InputStream) {
        // while not sharing, only clients on the loopback address are answered
        if (!sharing && client.localAddress?.isLoopbackAddress != true) return
        val out = client.getOutputStream()
        val nmethods = inp.read()
        if (nmethods <= 0) return
        // The offered methods are read and ignored, and the reply 5,0 selects no authentication.
        repeat(nmethods) { inp.read() }; out.write(byteArrayOf(5, 0)); out.flush()
        // A malformed request ends the connection without a reply.
        val (cmd, host, port) = ProxyRequests.socksRequest(inp) ?: return
        if (cmd != 1) { out.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0)); return } // BIND and UDP unsupported
        val remote = connect(host, port)
        // Reply code 1 (general failure) covers unreachable, unresolvable and forbidden targets
        // alike.
        if (remote == null) { out.write(byteArrayOf(5, 1, 0, 1, 0, 0, 0, 0, 0, 0)); return }
        out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0)); out.flush()
        pipe(client, remote)
    }

    // Returns null on any failure, including DNS errors, the 15-second connect timeout and targets
    // ProxyRequests.forbidden rejects given this device's own addresses.
    private fun connect(host: String, port: Int): Socket? = runCatching {
        val target = InetAddress.getByName(host)
        val mine = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }.toSet() }.getOrDefault(emptySet())
        if (ProxyRequests.forbidden(target, mine)) return@runCatching null
        Socket().apply { tcpNoDelay = true; connect(InetSocketAddress(target, port), 15_000); soTimeout = IDLE_MS }
    }.getOrNull()

    /** Tunnels must not hold a thread pair forever: an idle connection reads a timeout and closes. */
    private fun pipe(a: Socket, b: Socket) {
        a.soTimeout = IDLE_MS // the client side gets the same idle rule as the upstream
        // The downstream copy runs on its own thread while the caller copies upstream, and each
        // side half-closes its target when its source ends so the other direction can finish.
        val down = Thread({ copy(b.getInputStream(), a.getOutputStream()); runCatching { a.shutdownOutput() } }, "share-pipe").apply { isDaemon = true; start() }
        copy(a.getInputStream(), b.getOutputStream()); runCatching { b.shutdownOutput() }
        // Waits at most two minutes for the downstream copy before closing b; serve() closes a.
        down.join(120_000L)
        runCatching { b.close() }
    }

    private fun copy(i: InputStream, o: OutputStream) {
        val buf = ByteArray(16 * 1024)
        // Any read or write error, including an idle timeout, ends the copy quietly, and each
        // chunk is flushed as soon as it is written.
        try { while (true) { val n = i.read(buf); if (n < 0) break; o.write(buf, 0, n); o.flush() } } catch (e: Throwable) {}
    }
}
