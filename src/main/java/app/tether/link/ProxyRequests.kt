package app.tether.link

import java.io.InputStream
import java.net.InetAddress
import java.net.URI
import kotlin.text.Charsets

/**
 * Request-parsing logic of the proxy as pure functions (no sockets, no
 * threads, no service).
 */
object ProxyRequests {

    data class Forward(val host: String, val port: Int, val head: String)
    data class Socks(val cmd: Int, val host: String, val port: Int)

    /** Interface name prefix → link kind. */
    fun kindOf(iface: String) = when {
        /**
         * Plain prefix checks; any interface matching neither list counts as a hotspot.
         */
        iface.startsWith("bt-pan") || iface.startsWith("bnep") || iface.startsWith("pan") -> "bt"
        iface.startsWith("rndis") || iface.startsWith("usb") || iface.startsWith("ncm") -> "usb"
        else -> "hotspot"
    }

    /** PAC script: while sharing, plain, .local and private/loopback hosts go
     *  direct and the rest via the proxy (HTTP, then SOCKS5, then direct);
     *  otherwise everything goes direct. */
    fun pac(sharing: Boolean, ip: String, port: Int): String = if (sharing)
        """
            function FindProxyForURL(url, host) {
              var literal = /^[0-9]{1,3}(\.[0-9]{1,3}){3}$/.test(host);
              if (isPlainHostName(host) || shExpMatch(host, "*.local") ||
                  (literal && (isInNet(host, "10.0.0.0", "255.0.0.0") || isInNet(host, "172.16.0.0", "255.240.0.0") ||
                   isInNet(host, "192.168.0.0", "255.255.0.0") || isInNet(host, "127.0.0.0", "255.0.0.0"))))
                return "DIRECT";
              return "PROXY $ip:$port; SOCKS5 $ip:$port; DIRECT";
            }
        """.trimIndent()
    else "function FindProxyForURL(url, host) { return \"DIRECT\"; }"

    /** CONNECT target "host:port" → (host, port); port defaults to 443. */
    fun connectTarget(target: String): Pair<String, Int> {
        // Splits at the last ':' so "[::1]:8443" gives ("::1", 8443); "example.com" has no colon,
        // so both sides are the whole string and the port falls back to 443.
        val host = target.substringBeforeLast(':').trim('[', ']')
        val port = target.substringAfterLast(':').toIntOrNull() ?: 443
        return host to port
    }

    /** Absolute http URI → forwarded request (proxy and hop headers stripped,
     *  connection forced close). Null = not a forwardable absolute http URL. */
    fun forward(method: String, target: String, version: String, headers: List<String>): Forward? {
        // A malformed URI yields null rather than an exception.
        val uri = try { URI(target) } catch (_: Throwable) { null }
        // Only plain http is forwarded this way.
        if (uri?.host == null || uri.scheme?.lowercase() != "http") return null
        val path = uri.rawPath.takeIf { !it.isNullOrEmpty() } ?: "/"
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        val head = buildString {
            append("$method $path$query $version\r\n")
            headers.forEach {
                // Header names are compared case-insensitively; a line without ':' is matched by
                // its whole text.
                val name = it.substringBefore(':').trim().lowercase()
                if (!name.startsWith("proxy-") && name != "connection" && name != "keep-alive")
                    append(it).append("\r\n")
            }
            // Replaces the stripped Connection and Keep-Alive headers and ends the head with a
            // blank line.
            append("Connection: close\r\n\r\n")
        }
        // URI.port is -1 when absent, so the port falls back to 80.
        return Forward(uri.host, if (uri.port > 0) uri.port else 80, head)
    }

    /** SOCKS5 request (after the greeting): VER CMD RSV ATYP DST.ADDR
     *  DST.PORT with IPv4 / domain / IPv6 (ATYPs 1, 3, 4). Null = malformed. */
    fun socksRequest(inp: InputStream): Socks? {
        // read() gives -1 at end of stream, so an empty stream fails here.
        if (inp.read() != 5) return null
        // If the stream ends here, the RSV read below also gets -1 and the request is rejected, so
        // cmd is never -1 in a result.
        val cmd = inp.read()
        if (inp.read() < 0) return null              // RSV
        val host = when (inp.read()) {
            // Given exactly 4 or 16 bytes, getByAddress does no lookup; hostAddress is the literal
            // text.
            1 -> InetAddress.getByAddress(read(inp, 4) ?: return null).hostAddress
            // A zero length byte or end of stream rejects the domain.
            3 -> inp.read().takeIf { it > 0 }?.let { read(inp, it)?.toString(Charsets.US_ASCII) }
            4 -> InetAddress.getByAddress(read(inp, 16) ?: return null).hostAddress
            else -> null
        } ?: return null
        val hi = inp.read(); val lo = inp.read()
        if (hi < 0 || lo < 0) return null
        // Big-endian: bytes 0x01, 0xBB give port 443.
        return Socks(cmd, host, (hi shl 8) or lo)
    }

    /** Destinations SOCKS may never reach: loopback, link-local, wildcard,
     *  multicast and the device's own addresses. */
    fun forbidden(addr: InetAddress, own: Set<InetAddress>): Boolean =
        addr.isLoopbackAddress || addr.isLinkLocalAddress || addr.isAnyLocalAddress ||
            addr.isMulticastAddress || addr in own

    /**
     * read may return fewer bytes than asked for, so it loops; it returns null if the stream ends
     * early.
     */
    private fun read(inp: InputStream, n: Int): ByteArray? {
        val b = ByteArray(n); var off = 0
        while (off < n) { val r = inp.read(b, off, n - off); if (r < 0) return null; off += r }
        return b
    }
}
