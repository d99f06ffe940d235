package com.ralvotec.relio

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.function.BooleanSupplier

/**
 * The Photos & Files server: plain HTTP/1.1, one request a connection, on the addresses [update]
 * gives. Each request names its key epoch in [EPOCH]; the sealed body or [REQUEST] header is
 * opened by [SharedFileEndpoint], [SharedFileBulk] or [RecordingTransfer].
 */
class FileServer(
    private val keyring: Keyring,
    store: SharedFileStore,
    busy: () -> Boolean,
    private val hooks: Hooks,
    private val listenPort: Int = PORT,
    recordings: RecordingStore?,
) {
    data class Bind(val ip: String, val prefix: Int, val kind: String, val iface: String)

    interface Hooks {
        fun transferStarted()
        fun transferProgress()
        fun transferEnded()
        /** A request with a live epoch came in on this local address. */
        fun reached(ip: String)
        fun log(line: String)
    }

    /** The key epochs requests name. */
    interface Keyring {
        fun find(epoch: String?): FileKeys.Epoch?
        fun valid(e: FileKeys.Epoch): Boolean
    }

    private val files = SharedFileEndpoint(store, keyring, BooleanSupplier(busy), hooks)
    private val calls = recordings?.let { RecordingTransfer(it, keyring, BooleanSupplier(busy), hooks) }
    private val pool = Executors.newCachedThreadPool { Thread(it, "relio-files-http").apply { isDaemon = true } }
    private val slots = Semaphore(MAX_CONNECTIONS)
    /** Listening sockets by address. */
    private val open = LinkedHashMap<String, Pair<Bind, ServerSocket>>()
    private var closed = false

    fun port(): Int = listenPort

    @Synchronized
    fun bound(): List<Bind> = open.values.map { it.first }

    /** Listens on exactly these addresses; one that cannot be bound is tried again next time. */
    @Synchronized
    fun update(binds: List<Bind>) {
        if (closed) return
        for (ip in open.keys.filter { ip -> binds.none { it.ip == ip } }) open.remove(ip)?.let { runCatching { it.second.close() } }
        for (b in binds) {
            // A kept address still takes the new kind and interface.
            val kept = open[b.ip]
            if (kept != null) { open[b.ip] = b to kept.second; continue }
            try {
                val s = ServerSocket().apply {
                    reuseAddress = true
                    try { bind(InetSocketAddress(InetAddress.getByName(b.ip), listenPort), 16) } catch (e: IOException) { close(); throw e }
                }
                open[b.ip] = b to s
                pool.execute { accept(s) }
                hooks.log("files: listening on ${b.iface}:$listenPort")
            } catch (e: IOException) {
                hooks.log("files: cannot listen on ${b.iface}: ${e.javaClass.simpleName}")
            }
        }
    }

    /** Stops listening; requests already running finish on their own. */
    @Synchronized
    fun close() {
        closed = true
        open.values.forEach { runCatching { it.second.close() } }
        open.clear()
        files.close()
        pool.shutdown()
    }

    private fun accept(s: ServerSocket) {
        while (!s.isClosed) {
            val c = try { s.accept() } catch (e: IOException) { return }
            // Past the cap a connection is closed unanswered.
            if (!slots.tryAcquire()) { runCatching { c.close() }; continue }
            runCatching {
                pool.execute { try { c.use { serve(it) } } catch (_: Exception) { } finally { slots.release() } }
            }.onFailure { slots.release(); runCatching { c.close() } }
        }
    }

    private fun serve(c: Socket) {
        c.soTimeout = HEAD_MS
        val input = BufferedInputStream(c.getInputStream())
        val request = line(input)?.split(' ') ?: return
        if (request.size != 3) return
        val (method, path) = request
        val headers = HashMap<String, String>()
        while (true) {
            val h = line(input) ?: return
            if (h.isEmpty()) break
            if (headers.size >= MAX_HEADERS) return
            val colon = h.indexOf(':')
            if (colon > 0) headers[h.substring(0, colon).trim().lowercase()] = h.substring(colon + 1).trim()
        }
        fun header(name: String) = headers[name.lowercase()].orEmpty()
        val out = c.getOutputStream()
        val epoch = keyring.find(headers[EPOCH.lowercase()])
        if (epoch == null) {
            SharedFileEndpoint.respond(out, "401 Unauthorized", ByteArray(0))
            // A body already on its way is read off before the close.
            if (method != "GET" && !header("Expect").equals("100-continue", true)) SharedFileEndpoint.drain(c, input)
            return
        }
        hooks.reached(c.localAddress?.hostAddress.orEmpty())
        val length = header("Content-Length")
        val expect = header("Expect").equals("100-continue", true)
        val sealed = header(REQUEST)
        when {
            path == FILES && method == "POST" -> files.serve(epoch, c, length, input)
            path == BULK && (method == "GET" || method == "PUT") ->
                files.serveBulk(epoch, c, input, method, sealed, length, header("Range"), header("If-Range"), expect)
            // The epoch's identity proof over the caller's challenge, so an address can be told
            // to be this phone's without a sealed exchange.
            path == IDENTITY && method == "GET" -> {
                val challenge = FileKeys.unb64url(header(CHALLENGE))?.takeIf { it.size in 16..64 }
                if (challenge == null) SharedFileEndpoint.respond(out, "400 Bad Request", ByteArray(0))
                else SharedFileEndpoint.respond(out, "200 OK", "text/plain", epoch.proof(challenge).toByteArray())
            }
            calls != null && path == "/v1/recordings" && method == "GET" -> calls.list(epoch, c, input, sealed)
            calls != null && path == "/v1/recording-begin" && method == "POST" -> calls.small(epoch, c, input, length, true)
            calls != null && path == "/v1/recording-delete" && method == "POST" -> calls.small(epoch, c, input, length, false)
            calls != null && path.startsWith("/v1/recordings/") && (method == "GET" || method == "PUT") ->
                calls.stream(epoch, c, input, method, path, sealed, length, expect)
            else -> SharedFileEndpoint.respond(out, "404 Not Found", ByteArray(0))
        }
    }

    /** One header line without its CRLF; null at the end of the stream or past 8 KiB. */
    private fun line(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0 || sb.length >= 8192) return null
            if (b == '\n'.code) return sb.toString()
            if (b != '\r'.code) sb.append(b.toChar())
        }
    }

    companion object {
        const val PORT = 46611
        /** The epoch id, and the sealed request of a bulk or recordings transfer (base64). */
        const val EPOCH = "X-Relio-Epoch"
        const val REQUEST = "X-Relio-Request"
        const val CHALLENGE = "X-Relio-Challenge"
        const val FILES = "/v1/files"
        const val BULK = "/v1/files/bulk"
        const val IDENTITY = "/v1/identity"
        private const val HEAD_MS = 10_000
        private const val MAX_HEADERS = 64
        private const val MAX_CONNECTIONS = 16
    }
}
