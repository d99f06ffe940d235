package app.tether.audio

import android.content.Context
import android.os.Build
import android.os.SystemClock
import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.adb.ConnectOrder
import app.tether.adb.HelperLife
import app.tether.adb.TcpModeBoot
import app.tether.adb.UsbUnplugWatch
import app.tether.core.Message
import app.tether.helper.HelperMain
import app.tether.helper.HelperToken
import app.tether.link.LinkLog
import com.ralvotec.relio.AdbdKeepLive
import com.ralvotec.relio.CallAudioVerdicts
import com.ralvotec.relio.CallbackGuard
import com.ralvotec.relio.HelperLaunch
import com.ralvotec.relio.HelperProof
import com.ralvotec.relio.HelperStop
import com.ralvotec.relio.RelioCallVerdicts
import com.ralvotec.relio.RelioState
import com.ralvotec.relio.UsbUnplugVerdicts
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's side of the shell helper ([HelperMain]): launches it over adb along [HelperLaunch]'s
 * ladder, reaches it on its loopback port with the token handshake and the uid proof
 * ([HelperProof]), and keeps what it reports. Requests go as JSON lines `{t, id, b}` and come back
 * as `{t, re, b}`; the call's downlink and the helper's reports come as `{t, b}`.
 */
class HelperBridge(private val app: TetherApp) {

    /** One authenticated connection to a helper. */
    private class Link(val socket: Socket, private val out: OutputStream, val port: Int, val token: String) {
        val at = SystemClock.elapsedRealtime()
        /** Closed by the app itself, so its end is no death of the helper. */
        @Volatile var dropped = false
        /** The requests waiting for an answer on this connection. */
        val pending: MutableSet<Int> = ConcurrentHashMap.newKeySet()

        fun send(m: Message): Boolean = try {
            synchronized(out) {
                out.write(m.toJson())
                out.write('\n'.code)
                out.flush()
            }
            true
        } catch (_: IOException) {
            false
        }

        fun close() {
            runCatching { socket.close() }
        }
    }

    private val store by lazy { RelioState.prefs(app, STORE) }
    private val random = SecureRandom()
    private val ids = AtomicInteger()
    private val replies = ConcurrentHashMap<Int, CompletableFuture<JSONObject?>>()
    private val launcher = Executors.newSingleThreadExecutor { Thread(it, "helper-launch").apply { isDaemon = true } }
    private val adb = Executors.newCachedThreadPool { Thread(it, "helper-adb").apply { isDaemon = true } }
    private val linkLock = Any()
    private val connectLock = Any()
    private val notShell = HelperProof.NotShellRun()

    @Volatile private var link: Link? = null
    @Volatile private var launch: Future<String?>? = null
    /** The launch's identity: the helper's port and token. */
    @Volatile private var port = 0
    @Volatile private var token = ""
    /** The helper was launched through a TCP-mode listener not known to be adbd: its uid proof is required. */
    @Volatile private var forced = false
    /** The replaced helper's identity, for a rollback. */
    @Volatile private var previous: Pair<Int, String>? = null
    @Volatile private var refusedNow = false
    /** TCP mode is asked for once the replacement helper is up. */
    @Volatile private var tcpDue = false
    /** The Partner Test echo to start once the call audio's start report is in. */
    @Volatile private var twin: String? = null
    private val stops = AtomicInteger()
    @Volatile private var stoppedAt = 0L

    /** Runs the handlers of the helper's frames and reports, counting by name those that threw. */
    val callbacks = CallbackGuard { name, t, _ -> LinkLog.add("call audio: the $name handler failed: $t") }

    val connected: Boolean get() = link != null
    /** The connected helper runs from an older install of the app. */
    val isStale: Boolean get() = connected && hello?.optString("apk") != app.applicationInfo.sourceDir
    /** The last launch kept a helper from an older install, adbd not letting it be replaced. */
    @Volatile var staleKept = false
        private set
    @Volatile var starting = false
        private set
    /** Why the last launch failed; null after a success. */
    @Volatile var failure: String? = null
        private set
    /** Goes up with every helper connection. */
    @Volatile var generation = 0
        private set
    /** The last helper's hello: version, pid, uid, sdk, apk, methods and caps. */
    @Volatile var hello: JSONObject? = null
        private set
    @Volatile var lastInfo: JSONObject? = null
        private set
    @Volatile var lastStats: JSONObject? = null
        private set
    @Volatile var lastUplink: JSONObject? = null
        private set
    @Volatile var lastMic: JSONObject? = null
        private set
    /** The path events the helper reported since the last start, by name. */
    val pathEvents = ConcurrentHashMap<String, Int>()
    /** The wall-clock times those path events came at, in order. */
    val pathTimes: MutableList<Long> = java.util.Collections.synchronizedList(ArrayList())

    @Volatile var onChange: (() -> Unit)? = null
    @Volatile var onDown: ((ShortArray) -> Unit)? = null
    @Volatile var onCalibrate: ((JSONObject) -> Unit)? = null
    @Volatile var onTonePlayed: ((JSONObject) -> Unit)? = null
    @Volatile var onFeat: ((JSONObject) -> Unit)? = null
    @Volatile var onEchoState: ((JSONObject) -> Unit)? = null
    /** A test's view of the start report and of its mic report. */
    @Volatile var testInfo: ((JSONObject) -> Boolean)? = null
    @Volatile var testMic: ((JSONObject) -> Boolean)? = null
    @Volatile private var onPrecise: ((JSONObject) -> Unit)? = null
    @Volatile private var onEndTest: ((JSONObject) -> Unit)? = null

    fun setOnPrecise(f: ((JSONObject) -> Unit)?) { onPrecise = f }

    fun setOnEndTest(f: ((JSONObject) -> Unit)?) { onEndTest = f }

    /** The helper told what this phone offers. */
    val audioLevelRead: Boolean get() = hello != null

    fun usable(): Boolean = connected && !isStale

    // ------------------------------------------------------------------------- starting

    /**
     * Null once a current helper answers, starting one when needed and waiting up to [timeoutMs];
     * otherwise why not. With [keepTcp] false the launch does not ask adbd for TCP mode.
     */
    fun ensureRunning(timeoutMs: Long = START_MS, keepTcp: Boolean = true): String? {
        if (usable()) return null
        val f = synchronized(this) {
            launch?.takeUnless { it.isDone } ?: launcher.submit(Callable { start(keepTcp) }).also { launch = it }
        }
        return try {
            f.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            "the helper did not start within ${timeoutMs / 1000} s"
        } catch (e: ExecutionException) {
            (e.cause ?: e).let { it.message ?: it.javaClass.simpleName }
        }
    }

    /** Starts the helper in the background unless the keep-sound recovery holds it back. */
    fun kick() {
        if (AdbdKeepLive.holdsKick(app, busy())) return
        kickNow()
    }

    /** Starts the helper in the background now. */
    fun kickNow() {
        synchronized(this) {
            if (launch?.isDone == false) return
            launch = launcher.submit(Callable { start(true) })
        }
    }

    /** Starts over: the last failure and the back-off are forgotten. */
    fun again() {
        failure = null
        AdbdKeepLive.newChance()
        kickNow()
    }

    /** Reaches a helper that runs already on its stored port; true when one is connected. */
    fun tryConnect(): Boolean {
        if (connected) return true
        val p = store.getInt(K_PORT, 0)
        val t = store.getString(K_TOKEN, null)
        if (p <= 0 || !HelperToken.valid(t)) return false
        port = p
        token = t!!
        forced = store.getBoolean(K_FORCED, false)
        return connect(p, t, forced)
    }

    private fun start(keepTcp: Boolean): String? {
        starting = true
        changed()
        try {
            if (!connected) tryConnect()
            if (usable()) {
                failure = null
                return null
            }
            held()?.let {
                failure = it
                return it
            }
            notShell.newAttempt()
            refusedNow = false
            val env = Env(keepTcp)
            val out = HelperLaunch.run(env)
            staleKept = out is HelperLaunch.Outcome.KeptStale
            if (out is HelperLaunch.Outcome.Up && tcpDue && !busy()) HelperLaunch.relaunchForTcp(env)
            return when (out) {
                is HelperLaunch.Outcome.Failed -> out.why.also {
                    failure = it
                    LinkLog.add("call audio: the audio helper did not start: $it")
                }
                is HelperLaunch.Outcome.KeptStale -> null.also { failure = out.why }
                else -> null.also { failure = null }
            }
        } finally {
            starting = false
            changed()
        }
    }

    /** The proof hold's reason while it stands; a due retry stamps it anew and lets one launch go. */
    private fun held(): String? {
        if (!proofHeld()) return null
        val v = store.getString(K_HOLD, null)
        val now = SystemClock.elapsedRealtime()
        if (!HelperProof.Hold.retryDue(HelperProof.Hold.at(v), now)) return HelperLaunch.whyText(HelperProof.Hold.WHY)
        store.edit().putString(K_HOLD, HelperProof.Hold.value(HelperProof.Hold.marker(v).orEmpty(), now)).apply()
        return null
    }

    /**
     * Launches are held: adbd's TCP port answers through a listener RELIO did not see come up, a
     * helper launched through it could not prove it runs as the shell user, and no helper ever did
     * on this phone.
     */
    fun proofHeld(): Boolean {
        val v = store.getString(K_HOLD, null) ?: return false
        val b = Adb.boot(app)
        return HelperProof.Hold.applies(b.known && HelperProof.Hold.marker(v) == TcpModeBoot.marker(b),
            store.getBoolean(K_SEEN, false), Adb.tcpVerifiedBoot(app, b), Adb.tcpOpen(app))
    }

    /** The ladder's hands. */
    private inner class Env(private val keepTcp: Boolean) : HelperLaunch.Env {
        override fun helperUp() = connected
        override fun stale() = isStale
        override fun plan(): ConnectOrder.Plan = Adb.plan(app, true)
        override fun connect(plan: ConnectOrder.Plan): String? =
            if (runCatching { Adb.get(app).ensureConnected() }.getOrDefault(false)) null else Adb.lastWhy ?: "adb not connected"
        override fun busy() = this@HelperBridge.busy()
        override val port: Int get() = this@HelperBridge.port

        override fun newIdentity(): Int {
            val before = this@HelperBridge.port
            remember(PORT_MIN + random.nextInt(PORT_SPAN), ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }, false)
            return before
        }

        override fun shell(stopPorts: List<Int>, timeoutMs: Long): String? {
            AdbdKeepLive.beforeLaunch(app)
            val cmd = try {
                launchCommand(this@HelperBridge.port)
            } catch (_: IllegalArgumentException) {
                return "this install's path cannot be given to the shell"
            }
            val reply = adbShell(kills(stopPorts) + cmd, (token + "\n").toByteArray(Charsets.US_ASCII), timeoutMs) { route, verified ->
                forced = route == "legacy" && !verified
                store.edit().putBoolean(K_FORCED, forced).apply()
            }
            return if (reply.getOrNull()?.contains("started") == true) null
                else reply.exceptionOrNull()?.message ?: reply.getOrNull()?.trim()?.take(80)?.ifEmpty { null } ?: "no answer"
        }

        override fun awaitHelper(): Boolean {
            val p = this@HelperBridge.port
            val t = token
            return HelperLaunch.awaitHelper({ connect(p, t, forced) }, { notShell.givenUp(p) }, { Thread.sleep(it) })
        }

        override fun detach(): Boolean {
            previous = this@HelperBridge.port to token
            link?.let { drop(it) }
            return true
        }

        override fun rollback(): Boolean {
            val (p, t) = previous ?: return false
            if (!connect(p, t, false)) return false
            remember(p, t, false)
            return true
        }

        override fun retire(port: Int) { kill(listOf(port)) }
        override fun pause(ms: Long) = Thread.sleep(ms)
        override fun resetAdb() = Adb.reset()

        override fun keepTcp() {
            if (keepTcp) Adb.keepLocalTcp(app)?.let { log("adbd's TCP mode was not kept: $it") }
        }

        override fun log(line: String) = LinkLog.add("call audio: $line")
        override fun proofRefused() = refusedNow
        override fun stopRefused(port: Int) = kill(listOf(port))
        override fun drop() { link?.let { drop(it) } }
        override fun stopEarlier(ports: List<Int>) = kill(ports)
        override fun helperLogTail(): String? = adbShell("tail -n 20 $LOG 2>&1", null, 3_000).getOrNull()
        override fun tcpLater() { tcpDue = true }
        override fun tcpAsked() { tcpDue = false }
        override fun tcpHeldBack() = Adb.tcpHeldBack()
    }

    private fun remember(p: Int, t: String, f: Boolean) {
        port = p
        token = t
        forced = f
        // Committed before the launch, so a process that dies meanwhile still reaches its helper.
        store.edit().putInt(K_PORT, p).putString(K_TOKEN, t).putBoolean(K_FORCED, f).commit()
    }

    /** The shell command that deposits the token (read from stdin) and starts the helper detached. */
    private fun launchCommand(port: Int): String {
        val apk = app.applicationInfo.sourceDir
        require(apk.matches(SAFE) && app.packageName.matches(SAFE)) { "bad path" }
        return HelperToken.fromStdin(port) +
            "(setsid sh -c \"CLASSPATH=$apk exec app_process / $MAIN serve $port ${HelperToken.path(port)} ${app.packageName}\" " +
            "</dev/null >>$LOG 2>&1 &); echo started"
    }

    fun launchCommandForDebug(): String = runCatching { launchCommand(port) }.getOrElse { it.message ?: "no command" }

    private fun kills(ports: List<Int>): String =
        ports.filter { it > 0 }.joinToString("") { "pkill -f '${MAIN.replace(".", "[.]")} serve $it ' 2>/dev/null; " }

    /** Stops the helpers on [ports]. */
    private fun kill(ports: List<Int>) {
        if (ports.any { it > 0 }) adbShell(kills(ports) + "echo done", null, 5_000)
    }

    private fun adbShell(cmd: String, stdin: ByteArray?, ms: Long, before: ((String?, Boolean) -> Unit)? = null): Result<String> {
        val f = adb.submit(Callable { Adb.get(app).shell(cmd, stdin, before) })
        return try {
            Result.success(f.get(ms, TimeUnit.MILLISECONDS))
        } catch (e: ExecutionException) {
            Result.failure(e.cause ?: e)
        } catch (e: TimeoutException) {
            // A shell that does not answer may leave adb stuck: the next call starts afresh.
            f.cancel(true)
            Adb.reset()
            Result.failure(IllegalStateException("adb's shell did not answer within ${ms / 1000} s"))
        }
    }

    // ------------------------------------------------------------------------- the connection

    /** Reaches the helper on [p] holding [t]; true once it proved itself and said hello. */
    private fun connect(p: Int, t: String, forced: Boolean): Boolean = synchronized(connectLock) {
        if (connected) return true
        val sock = Socket()
        val helloId = ids.incrementAndGet()
        val hi = CompletableFuture<JSONObject?>().also { replies[helloId] = it }
        try {
            sock.connect(InetSocketAddress("127.0.0.1", p), CONNECT_MS)
            sock.tcpNoDelay = true
            sock.soTimeout = HelperProof.AUTH_READ_MS
            val input = DataInputStream(sock.getInputStream().buffered())
            val out = DataOutputStream(sock.getOutputStream().buffered())
            val l = Link(sock, out, p, t).apply { pending += helloId }
            val seen = store.getBoolean(K_SEEN, false)
            // The hello goes ahead of the uid proof; the helper reads it once its handshake is done.
            val verdict = HelperProof.authenticate(input, out, t, ByteArray(16).also(random::nextBytes), required = true,
                enforced = HelperProof.enforced(seen, forced), beforeProof = { l.send(Message("hello", id = helloId)) })
            when (verdict) {
                HelperProof.Verdict.NO_TOKEN -> return false.also { l.close() }
                HelperProof.Verdict.NOT_SHELL -> return false.also { l.close(); refused(p, forced, seen) }
                HelperProof.Verdict.OK -> proven(forced)
                HelperProof.Verdict.UNPROVEN -> {}
            }
            sock.soTimeout = 0
            Thread({ read(l, input) }, "helper-rx").apply { isDaemon = true }.start()
            val h = hi.get(HELLO_MS, TimeUnit.MILLISECONDS)
            if (h == null || h.has("error")) return false.also { l.close() }
            attach(l, h)
            true
        } catch (_: Exception) {
            runCatching { sock.close() }
            false
        } finally {
            replies.remove(helloId)
        }
    }

    /** The helper's uid proof arrived: the shell user runs it, and a TCP-mode listener it came through is adbd. */
    private fun proven(forced: Boolean) {
        notShell.accepted()
        store.edit().putBoolean(K_SEEN, true).apply()
        HelperProof.Hold.clear(store, listOf(K_HOLD))
        if (forced) Adb.noteProvenListener(app)
    }

    /** A helper that had to prove itself did not: it is not taken, and launches may be held. */
    private fun refused(p: Int, forced: Boolean, seen: Boolean) {
        notShell.refused(p)
        refusedNow = true
        LinkLog.add("call audio: the helper on port $p did not prove it runs as Android's shell user: not used")
        val b = Adb.boot(app)
        if (b.known && HelperProof.Hold.record(true, forced, seen))
            store.edit().putString(K_HOLD, HelperProof.Hold.value(TcpModeBoot.marker(b), SystemClock.elapsedRealtime())).apply()
    }

    private fun attach(l: Link, h: JSONObject) {
        synchronized(linkLock) {
            link = l
            hello = h
            generation++
        }
        LinkLog.add("call audio: the audio helper is connected (pid ${h.optInt("pid")}, version ${h.optInt("version")}" +
            (if (isStale) ", from an older install" else "") + ")")
        AdbdKeepLive.helperUp()
        changed()
    }

    /** Closes [l] on the app's own account. */
    private fun drop(l: Link) {
        l.dropped = true
        synchronized(linkLock) { if (link === l) link = null }
        l.close()
        changed()
    }

    private fun read(l: Link, input: InputStream) {
        try {
            while (true) {
                val line = readLine(input) ?: break
                val m = runCatching { Message.parse(line) }.getOrNull() ?: continue
                val re = m.re
                if (re != null) replies.remove(re)?.complete(m.b)
                else if (link === l) event(m.t, m.b)
            }
        } catch (_: IOException) {
        } finally {
            ended(l)
        }
    }

    /** A line of any length up to [MAX_LINE]: the diagnostics pages are long. */
    private fun readLine(input: InputStream): ByteArray? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) return buf.toByteArray()
            if (buf.size() >= MAX_LINE) throw IOException("a line over $MAX_LINE bytes")
            buf.write(b)
        }
    }

    private fun ended(l: Link) {
        l.close()
        l.pending.forEach { replies.remove(it)?.complete(null) }
        synchronized(linkLock) {
            if (link !== l) return
            link = null
        }
        val lived = SystemClock.elapsedRealtime() - l.at
        if (!l.dropped) {
            stoppedAt = SystemClock.elapsedRealtime()
            LinkLog.add("call audio: the audio helper stopped after ${lived / 1000} s")
            runCatching { AdbdKeepLive.helperStopped(app, lived) }
        }
        changed()
    }

    private fun event(t: String, b: JSONObject) {
        when (t) {
            "down" -> onDown?.let { f -> callbacks.run("down") { f(HelperMain.decodePcm(b.optString("pcm"))) } }
            "info" -> {
                lastInfo = b
                b.optJSONObject("uplink")?.let { lastUplink = it }
                b.optJSONObject("mic")?.let { mic(it) }
                testInfo?.let { f -> callbacks.run("testInfo") { f(b) } }
                twin?.let { echo ->
                    twin = null
                    runCatching { send("echo", JSONObject(echo).put("op", "start")) }
                }
            }
            "uplink" -> lastUplink = b
            "mic" -> mic(b)
            "stats" -> lastStats = b
            "stopped" -> {
                lastStats = b
                stops.incrementAndGet()
            }
            "calibrate" -> onCalibrate?.let { f -> callbacks.run("calibrate") { f(b) } }
            "tone" -> onTonePlayed?.let { f -> callbacks.run("tone") { f(b) } }
            "feat" -> onFeat?.let { f -> callbacks.run("feat") { f(b) } }
            "echo" -> onEchoState?.let { f -> callbacks.run("echo") { f(b) } }
            "precise" -> onPrecise?.let { f -> callbacks.run("precise") { f(b) } }
            "path" -> {
                b.optString("event").ifEmpty { null }?.let { pathEvents.merge(it, 1, Int::plus); pathTimes.add(System.currentTimeMillis()) }
                b.optString("text").ifEmpty { null }?.let { LinkLog.add("call audio: $it") }
            }
        }
    }

    private fun mic(m: JSONObject) {
        lastMic = m
        testMic?.let { f -> callbacks.run("testMic") { f(m) } }
    }

    /** Sends a request whose answer is not waited for; false without a helper. */
    private fun send(t: String, b: JSONObject = JSONObject()): Boolean =
        link?.send(Message(t, b, ids.incrementAndGet())) ?: false

    /** Sends a request and waits up to [ms] for its answer. */
    private fun ask(t: String, b: JSONObject, ms: Long): JSONObject? {
        val l = link ?: return null
        val id = ids.incrementAndGet()
        val f = CompletableFuture<JSONObject?>().also { replies[id] = it }
        l.pending += id
        return try {
            if (!l.send(Message(t, b, id))) null else f.get(ms, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            null
        } finally {
            replies.remove(id)
            l.pending -= id
        }
    }

    // ------------------------------------------------------------------------- requests

    /** The helper's answer to [type], or null without one in [timeoutS]; a diagnostics capture comes whole. */
    fun request(type: String, timeoutS: Long = 10L, body: JSONObject = JSONObject()): JSONObject? =
        if (type == "diag") diag(timeoutS * 1000, body) else ask(type, body, timeoutS * 1000)

    /** Every page of one capture, joined; the helper's refusal as it came. */
    private fun diag(ms: Long, body: JSONObject): JSONObject? {
        val until = System.currentTimeMillis() + ms
        val req = JSONObject(body.toString())
        if (!req.has("case")) req.put("case", ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) })
        val data = StringBuilder()
        var page = 0
        do {
            val r = ask("diag", req.put("page", page), until - System.currentTimeMillis()) ?: return null
            if (r.has("error")) return r
            data.append(r.optString("data"))
            page++
        } while (page < r.optInt("of", 1))
        return runCatching { JSONObject(data.toString()) }.getOrNull()
    }

    /** A network switch ([what] on or off) and the state after it, with `err` when it failed. */
    fun net(what: String?, on: Boolean, sub: Int? = null): JSONObject? =
        request("net", NET_S, JSONObject().put("what", what).put("on", on).apply { sub?.let { put("sub", it) } })

    /** The phone's network state as the helper sees it. */
    fun net(): JSONObject? = request("net")

    fun quit(): Boolean {
        val l = link ?: return false
        l.dropped = true
        return l.send(Message("quit", id = ids.incrementAndGet()))
    }

    /** The pid of a helper connected for at least [ms], else -1. */
    fun pidSince(ms: Int): Int {
        val l = link ?: return -1
        return if (SystemClock.elapsedRealtime() - l.at >= ms) hello?.optInt("pid", -1) ?: -1 else -1
    }

    // ------------------------------------------------------------------------- call audio

    /** Starts the call's audio in the helper; its downlink comes to [onDown], its reports as they come. */
    fun start(
        rate: Int, capture: String, inject: String, injectMs: Int, loopback: Boolean, mic: String, muted: Boolean,
        check: Boolean, redirectMemory: JSONObject, muteMemory: String?, test: Boolean,
        testInfo: Boolean = false, testMic: Boolean = false, probe: Boolean = false, layer: String? = null,
        hold: Boolean = false, micLayers: JSONObject? = null, twin: String? = null, privacy: JSONObject? = null,
        domainKnown: Boolean = true, later: List<String> = emptyList(), laterConfirmed: List<String> = emptyList(),
    ): Boolean {
        this.twin = twin
        pathEvents.clear(); pathTimes.clear()
        lastUplink = null; lastMic = null
        return send("start", JSONObject().put("rate", rate).put("capture", capture).put("inject", inject)
            .put("injectMs", injectMs).put("loopback", loopback).put("mic", mic).put("muted", muted).put("check", check)
            .put("redirectMemory", redirectMemory).put("muteMemory", muteMemory).put("test", test)
            .put("testInfo", testInfo).put("testMic", testMic).put("probe", probe).put("layer", layer).put("hold", hold)
            .put("micLayers", micLayers).put("twin", twin).put("privacy", privacy).put("domainKnown", domainKnown)
            .put("later", JSONArray(later)).put("laterConfirmed", JSONArray(laterConfirmed)))
    }

    /** One frame of the uplink. */
    fun up(pcm: ShortArray) {
        send("up", JSONObject().put("pcm", HelperMain.encodePcm(pcm)))
    }

    /** Stops the call's audio; a helper that acks the stop and does not finish it is dropped and stopped. */
    fun stop() {
        val l = link ?: return
        twin = null
        val id = ids.incrementAndGet()
        val acked = CompletableFuture<JSONObject?>().also { replies[id] = it }
        l.pending += id
        val before = stops.get()
        if (!l.send(Message("stop", id = id))) return
        Thread({
            val acks = runCatching { acked.get(HelperStop.ANSWER_MS, TimeUnit.MILLISECONDS) }.getOrNull()?.optBoolean("ack") == true
            replies.remove(id)
            val from = System.nanoTime()
            while (true) {
                when (HelperStop.state(acks, stops.get() != before, link === l, (System.nanoTime() - from) / 1_000_000)) {
                    HelperStop.State.WAIT -> Thread.sleep(50)
                    HelperStop.State.STUCK -> {
                        LinkLog.add("call audio: the audio helper did not finish its stop within ${HelperStop.ANSWER_MS / 1000} s: stopped")
                        drop(l)
                        kill(listOf(l.port))
                        return@Thread
                    }
                    else -> return@Thread
                }
            }
        }, "helper-stop").apply { isDaemon = true }.start()
    }

    /** Plays a tune ([app.tether.helper.TonePlan]); its reports come to [onTonePlayed]. */
    fun tonePlan(plan: JSONObject): Boolean = send("tone", plan)

    /** Opens or closes a feature tap; its frames come to [onFeat]. */
    fun feat(o: JSONObject): Boolean = send("feat", o)

    /** Follows the precise call state of [slot]; the frames come to the precise listener. */
    fun precise(on: Boolean, slot: Int): Boolean = send("precise", JSONObject().put("on", on).put("slot", slot))

    /** Ends the test call on [slot]; the answer comes to the end-test listener. */
    fun endTest(slot: Int): Boolean {
        val l = link ?: return false
        val id = ids.incrementAndGet()
        replies[id] = CompletableFuture<JSONObject?>().apply {
            thenAccept { r -> if (r != null) onEndTest?.let { f -> callbacks.run("endTest") { f(r) } } }
        }
        l.pending += id
        return l.send(Message("endtest", JSONObject().put("slot", slot), id))
    }

    /** Asks for a mic layer; the mic report shows where the mic went. */
    fun micLayer(layer: String): Boolean = send("micLayer", JSONObject().put("layer", layer))

    /** Asks for the helper's part of [what] to come to the front. */
    fun front(what: String) {
        send("front", JSONObject().put("what", what))
    }

    // ------------------------------------------------------------------------- the state

    /** The helper's state, the methods of its last start and whether it needs Wi-Fi to be reached. */
    fun state(): JSONObject {
        val info = lastInfo
        fun text(o: JSONObject?, key: String) = o?.optString(key)?.takeIf { it.isNotEmpty() && it != "null" }
        return JSONObject()
            .put("state", when {
                connected -> "running"
                starting -> "starting"
                failure != null -> "failed"
                else -> "stopped"
            })
            .put("method", text(info, "inject"))
            .put("why", failure ?: if (isStale) "from an older install" else null)
            .put("capture", text(info, "capture"))
            .put("micPath", text(lastMic, "layer"))
            .put("uplink", text(lastUplink, "state"))
            .put("needsWifi", HelperLife.needsWifi(connected, Build.VERSION.SDK_INT, Adb.usbDebugging(app), AdbdKeepLive.canRestart(app)))
    }

    /**
     * The call audio this phone gives: blocked (this install on this firmware never gave any),
     * unavailable (before Android 11), unknown before the helper said, listen (no way into the
     * call) or full.
     */
    fun audioLevel(): String = when {
        audioBlocked() -> "blocked"
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> "unavailable"
        hello == null -> "unknown"
        (hello?.optJSONArray("injectMethods")?.length() ?: 0) == 0 -> "listen"
        else -> "full"
    }

    /** This firmware, with this install, carries the never-gives-call-audio verdict. */
    fun audioBlocked(): Boolean = runCatching {
        val p = app.packageManager.getPackageInfo(app.packageName, 0)
        RelioCallVerdicts.get(app).blocked(CallAudioVerdicts.firmwareKey(Build.FINGERPRINT, p.longVersionCode, p.lastUpdateTime))
    }.getOrDefault(false)

    /** Neither the helper nor the app keeps a copy of the call's audio. */
    fun audioDumpOn(): Boolean = false

    /**
     * The USB cable came out: the helper is told, started again when it went with adb, and what the
     * unplug did is judged, logged and kept for this phone.
     */
    fun usbUnplugged(had: Boolean) {
        val u = UsbUnplugWatch.Unplug(SystemClock.elapsedRealtime(), connected, pidSince(0), had)
        val stopsBefore = stoppedAt
        send("usb", JSONObject().put("had", had))
        Thread({
            var lastTry = 0L
            var said = false
            val steps = (UsbUnplugWatch.RECOVER_MS / WATCH_STEP_MS).toInt()
            repeat(steps) { i ->
                Thread.sleep(WATCH_STEP_MS)
                val now = SystemClock.elapsedRealtime()
                val stopped = stoppedAt.takeIf { it != stopsBefore }
                if (stopped != null && !said) {
                    said = true
                    LinkLog.add(UsbUnplugWatch.stopLine(stopped - u.at, busy()))
                }
                if (UsbUnplugWatch.startNow(connected, starting, u.at, lastTry, now)) {
                    lastTry = now
                    kickNow()
                }
                val v = UsbUnplugWatch.verdict(u, stopped, pidSince(0), now) ?: return@repeat
                // A helper that went with adb is waited for until the watch ends.
                if (v == UsbUnplugWatch.Verdict.STOPS && !connected && i < steps - 1) return@repeat
                UsbUnplugVerdicts.add(app, v)
                UsbUnplugWatch.line(v, pidSince(0), if (connected) now - (stopped ?: u.at) else null, failure,
                    Adb.tcpReachable(app))?.let { LinkLog.add(it) }
                return@Thread
            }
        }, "usb-unplug-watch").apply { isDaemon = true }.start()
    }

    private fun busy() = runCatching { app.hub.callBusy() }.getOrDefault(false)

    private fun changed() {
        runCatching { onChange?.invoke() }
    }

    companion object {
        const val STORE = "helper"
        private const val K_PORT = "helper_port"
        private const val K_TOKEN = "helper_token"
        private const val K_FORCED = "helper_forced"
        /** A helper proved once that it runs as the shell user on this phone. */
        private const val K_SEEN = "helper_proof_seen"
        private const val K_HOLD = "helper_proof_hold"

        const val MAIN = "app.tether.helper.HelperMain"
        const val LOG = "/data/local/tmp/tether-helper.log"
        /** What may stand in the command unquoted: a class path (an APK, or a list of them) and a package. */
        private val SAFE = Regex("[A-Za-z0-9_./=+~:-]+")
        /** The helper's ports, 46000 through 47999 (the tunnel's are above). */
        private const val PORT_MIN = 46_000
        private const val PORT_SPAN = 2_000

        const val START_MS = 45_000L
        private const val CONNECT_MS = 500
        private const val HELLO_MS = 5_000L
        private const val NET_S = 30L
        private const val MAX_LINE = 1 shl 22
        private const val WATCH_STEP_MS = 500L

        /** adbd's TCP listener changed ([why]): a hold taken against the earlier listener no longer stands. */
        fun listenerChanged(ctx: Context, why: String) {
            if (HelperProof.Hold.clear(RelioState.prefs(ctx, STORE), listOf(K_HOLD)).isNotEmpty())
                LinkLog.add("call audio: helper launches are no longer held: adbd's TCP listener changed ($why)")
        }
    }
}
