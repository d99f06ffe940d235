package app.tether.helper

import android.os.Build
import android.os.Process
import android.telecom.TelecomManager
import app.tether.core.Message
import com.ralvotec.relio.tunnel.TunnelLineReader
import com.ralvotec.relio.tunnel.TunnelOutbox
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The shell helper's entry: `serve <port> <token file> <package>`, run by the app over adb under
 * app_process as the shell user. The token comes only from its own file, which is deleted as it is
 * read; without a valid one no socket opens.
 *
 * The control socket listens on the loopback. Each connection proves it holds the token
 * ([HelperAuth]), gets the helper's proof, and the helper hands its uid proof to the app's provider
 * ([HelperUidProof]). The newest authenticated connection is the app's; its lines are JSON messages
 * `{t, id, b}`, answered as `{t, re, b}`, and the helper's own reports and the call's downlink go
 * out as `{t, b}`.
 */
object HelperMain {

    /** The helper's protocol version, as hello and the diagnostics capture give it. */
    const val VERSION = 3

    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrNull(1)?.toIntOrNull()
        val path = args.getOrNull(2)
        val pkg = args.getOrNull(3)
        if (args.size != 4 || args[0] != "serve" || port == null || port !in 1..65535 || path == null ||
            pkg == null || !HelperUidProof.validPackage(pkg)
        ) {
            ShellEnv.log("usage: serve <port> <token file> <package>")
            return
        }
        val token = try {
            HelperToken.forServe(path)
        } catch (e: Exception) {
            // Fail closed: no token, no socket. A missing token reads "no helper token in …", which
            // the app's launch looks for.
            ShellEnv.log("not starting: ${e.message}")
            return
        }
        try {
            ShellEnv.init()
            Server(port, token, pkg).serve()
        } catch (t: Throwable) {
            ShellEnv.log("fatal: " + t.stackTraceToString())
        }
    }

    /** The system's monotonic clock in ms, which the app's clock of tune times shares. */
    fun monoMs(): Long = System.nanoTime() / 1_000_000L

    /** PCM as the wire carries it: 16-bit little-endian samples in Base64. */
    fun encodePcm(pcm: ShortArray, n: Int = pcm.size): String {
        val b = ByteArray(n * 2)
        for (i in 0 until n) {
            b[2 * i] = pcm[i].toInt().toByte()
            b[2 * i + 1] = (pcm[i].toInt() shr 8).toByte()
        }
        return Base64.getEncoder().encodeToString(b)
    }

    fun decodePcm(text: String): ShortArray {
        val b = Base64.getDecoder().decode(text)
        return ShortArray(b.size / 2) { ((b[2 * it].toInt() and 0xff) or (b[2 * it + 1].toInt() shl 8)).toShort() }
    }

    /** The control socket and everything the app asks of the helper. */
    class Server internal constructor(
        private val port: Int,
        private val token: String,
        private val pkg: String,
    ) : CallAudio.Out {
        private val outbox = TunnelOutbox()

        /** The slow requests, off the line reader so the uplink keeps flowing. */
        private val work = Executors.newSingleThreadExecutor { Thread(it, "helper-requests").apply { isDaemon = true } }
        private val linkLock = Any()
        private var current: Socket? = null
        private var links = 0
        @Volatile private var server: ServerSocket? = null

        @Volatile private var audio: CallAudio.Session? = null
        @Volatile private var lastInfo: JSONObject? = null
        @Volatile private var lastStats: JSONObject? = null
        @Volatile private var lastMeter: JSONObject? = null
        private var precise: PreciseWatch? = null
        private var feat: FeatRequest? = null
        private val ear = EarPlan()

        fun serve() {
            HelperLog.adbd = HelperLog.groupAdbd()
            val s = ServerSocket()
            s.reuseAddress = true
            s.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 8)
            server = s
            outbox.startSender()
            // The mic mute of a running call must not outlive the helper.
            Runtime.getRuntime().addShutdownHook(Thread({ runCatching { audio?.stop("the helper exits") } }, "helper-exit"))
            Thread({
                HelperLog.boot = HelperLog.bootCount()
                ShellEnv.log("helper $VERSION started for $pkg: pid ${Process.myPid()}, uid ${Process.myUid()}, " +
                    "Android ${Build.VERSION.SDK_INT}, boot count ${HelperLog.boot ?: "?"}, adbd pid ${HelperLog.adbd}")
            }, "boot-count").apply { isDaemon = true }.start()
            ShellEnv.log("listening on 127.0.0.1:$port")
            while (true) {
                val socket = try {
                    s.accept()
                } catch (e: IOException) {
                    if (s.isClosed) break else throw e
                }
                Thread({ link(socket) }, "helper-link").apply { isDaemon = true }.start()
            }
            ShellEnv.log("quit: stopped in order")
        }

        /** Authenticates one connection, makes it the current one and serves its lines. */
        private fun link(s: Socket) {
            try {
                s.tcpNoDelay = true
                val stream = s.getInputStream().buffered()
                val output = DataOutputStream(s.getOutputStream().buffered())
                s.soTimeout = AUTH_MS
                val offer = ByteArray(16).also { SecureRandom().nextBytes(it) }
                val anchor = HelperAuth.helperVerify(DataInputStream(stream), output, token, offer)
                if (anchor == null) {
                    ShellEnv.log("a connection did not prove it knows the token: closed")
                    return
                }
                HelperAuth.writeProof(output, anchor)
                s.soTimeout = 0
                if (!HelperUidProof.deliver(pkg, HelperAuth.uidProof(token, anchor.ours, anchor.offer)))
                    ShellEnv.log("uid proof: not delivered to $pkg")
                attach(s, output)
                // The same buffered stream as the handshake, so nothing it read ahead is lost.
                val lines = TunnelLineReader(stream, MAX_LINE)
                while (true) {
                    val line = lines.next() ?: return
                    val m = runCatching { Message.parse(line.toByteArray()) }.getOrNull() ?: continue
                    handle(m)
                }
            } catch (e: Exception) {
                ShellEnv.log("app connection ended: ${e.javaClass.simpleName}")
            } finally {
                detach(s)
                runCatching { s.close() }
            }
        }

        private fun attach(s: Socket, o: OutputStream) {
            val (old, n) = synchronized(linkLock) {
                val previous = current.takeUnless { it == null || it == s }
                current = s
                outbox.target(s, o)
                previous to ++links
            }
            runCatching { old?.close() }
            ShellEnv.log("app connection $n authenticated" + if (old != null) ": it takes over from the previous one" else "")
        }

        private fun detach(s: Socket) {
            val (gone, n) = synchronized(linkLock) {
                (current == s).also { if (it) { current = null; outbox.target(null, null) } } to links
            }
            if (gone && audio != null) Thread({ orphaned(n) }, "helper-orphan").apply { isDaemon = true }.start()
        }

        /**
         * The call's audio runs on without an app connection ([OrphanExpiry]): outside a call or in an
         * emergency it stops, and the mic mute with it; in a call the call's end is asked for, a few
         * times, and after that the audio is kept. An app that connects again (after the [n]th) takes it over.
         */
        private fun orphaned(n: Int) {
            val a = audio ?: return
            if (OrphanExpiry.early(CallAudio.inCall()) == OrphanExpiry.Action.STOP) return orphanStop(a)
            var asks = 0
            var askedAt = 0L
            var checkAt = monoMs() + OrphanExpiry.CHECK_EVERY_MS
            fun alone() = audio === a && synchronized(linkLock) { links == n && current == null }
            while (alone()) {
                Thread.sleep(OrphanExpiry.IDLE_CHECK_MS)
                if (monoMs() < checkAt || !alone()) continue
                checkAt = monoMs() + OrphanExpiry.CHECK_EVERY_MS
                when (OrphanExpiry.decide(CallAudio.inCall(), emergency(), asks, monoMs() - askedAt)) {
                    OrphanExpiry.Action.STOP -> return orphanStop(a)
                    OrphanExpiry.Action.END_CALL -> {
                        asks++
                        askedAt = monoMs()
                        ShellEnv.log("call audio without the app: the call's end asked ($asks of ${OrphanExpiry.MAX_END_ASKS})" +
                            if (endKey()) "" else ": the end-call key was not sent")
                    }
                    OrphanExpiry.Action.KEEP -> {}
                }
            }
        }

        private fun orphanStop(a: CallAudio.Session) {
            if (audio !== a) return
            stopAudio(if (CallAudio.inCall()) "an emergency call" else "the orphaned call ended")
            ShellEnv.log("call audio without the app: stopped")
        }

        /** Whether an emergency call is on; a phone that cannot say counts as in one. */
        private fun emergency(): Boolean =
            runCatching { ShellEnv.context.getSystemService(TelecomManager::class.java)!!.isInEmergencyCall }.getOrDefault(true)

        private fun linked(): Boolean = synchronized(linkLock) { current != null }

        // ------------------------------------------------------------------------- the wire

        private fun send(t: String, b: JSONObject, re: Int? = null) {
            val o = JSONObject().put("t", t)
            re?.let { o.put("re", it) }
            outbox.post(o.put("b", b))
        }

        private fun reply(m: Message, b: JSONObject) = send(m.t, b, m.id)

        override fun down(pcm: ShortArray, n: Int, seq: Long): Boolean {
            send("down", JSONObject().put("pcm", encodePcm(pcm, n)).put("seq", seq).put("t", monoMs()))
            return linked()
        }

        override fun event(t: String, b: JSONObject) {
            when (t) {
                "info" -> lastInfo = b
                "stats" -> lastStats = b
            }
            send(t, b)
        }

        override fun log(line: String) = ShellEnv.log(line)

        private fun handle(m: Message) {
            val b = m.b
            when (m.t) {
                "up" -> audio?.up(decodePcm(b.optString("pcm")))
                "start" -> reply(m, start(b))
                "stop" -> {
                    reply(m, JSONObject().put("ack", true))
                    send("stopped", stopAudio("STOP from the app") ?: JSONObject().put("final", true))
                }
                "tone" -> reply(m, JSONObject().put("ok", tone(b)))
                "feat" -> reply(m, feat(b))
                "echo" -> reply(m, echo(b))
                "precise" -> reply(m, precise(b))
                "quit" -> quit(m)
                else -> work.execute { reply(m, runCatching { answer(m.t, b) }.getOrElse {
                    JSONObject().put("error", CallAudio.describe(it))
                }) }
            }
        }

        private fun answer(t: String, b: JSONObject): JSONObject = when (t) {
            "hello" -> hello()
            "probe" -> probe()
            "diag" -> try {
                DiagCapture.page(b, own()) { CallAudio.inCall() }
            } catch (a: DiagCapture.Aborted) {
                JSONObject().put("error", a.message)
            }
            "net" -> {
                // A switch answers with the state after it, and its reason when it failed.
                val err = if (b.has("what")) Net.request(b) else null
                Net.state().apply { err?.let { put("err", it) } }
            }
            "simpin" -> SimPin.request(b)
            "endtest" -> endTest(b.optInt("slot", -1))
            "usb" -> usb(b.optBoolean("had"))
            "selftest" -> selftest(b)
            "micLayer" -> JSONObject().put("ok", audio?.micLayer(b.optString("layer")) == true)
            "front" -> front(b.optString("what"))
            else -> JSONObject().put("error", "unknown request $t")
        }

        private fun hello(): JSONObject {
            val sdk = Build.VERSION.SDK_INT
            val caps = CallAudio.caps()
            val why = InjectOpener.why(caps, sdk, CallAudio.interceptDead())
            return JSONObject()
                .put("version", VERSION)
                .put("pid", Process.myPid())
                .put("uid", Process.myUid())
                .put("sdk", sdk)
                .put("apk", System.getProperty("java.class.path") ?: "")
                .put("injectMethods", JSONArray(InjectOpener.BUILT.filter { it in why }))
                .put("fieldMethods", JSONArray(why.filterValues { it == null }.keys.toList()))
                .put("fieldWhy", whyJson(why))
                .put("caps", capsJson(caps))
        }

        private fun whyJson(why: Map<String, String?>) = JSONObject().apply { why.forEach { (m, w) -> put(m, w ?: JSONObject.NULL) } }

        private fun capsJson(caps: DeviceCaps): JSONObject = JSONObject()
            // The uplink's keyed tunes hold the mix keys (MixKeys); the earpiece sink plays.
            .put("air", JSONObject().put("key", true).put("ear", true).put("off", false))
            .put("precise", PreciseWatch.capability())
            .put("preciseBeat", PreciseWatch.BEAT_MS)
            // The start's inject method leads the order of its start, the others behind it (InjectOpener.order).
            .put("injectLead", true)
            .put("telephonyOut", if (caps.telephonyOut) CallAudio.telephony(android.media.AudioManager.GET_DEVICES_OUTPUTS)
                ?.productName?.toString() ?: "telephony" else JSONObject.NULL)
            .put("interceptable", caps.interceptable ?: JSONObject.NULL)
            .put("afeProxyMissing", CallAudio.interceptDead())
            .put("family", caps.family.wire)
            .put("soc", caps.soc.wire)
            .put("silence", CallAudio.silence.name.lowercase())

        /** What this phone offers the call's audio. */
        private fun probe(): JSONObject {
            val sdk = Build.VERSION.SDK_INT
            val caps = CallAudio.caps()
            val mode = CallAudio.mode()
            return capsJson(caps)
                .put("sdk", sdk)
                .put("mode", MicPath.Mode.name(mode))
                .put("inCall", MicPath.Mode.isCall(mode))
                .put("table", JSONArray(SocGate.table(caps.family, caps.soc, sdk)))
                .put("fieldWhy", whyJson(InjectOpener.why(caps, sdk, CallAudio.interceptDead())))
                .put("captures", JSONArray(ReopenCapture.order("auto", "auto", sdk)))
                .put("inCallMusic", UplinkRoutes.inCallMusicUsecase(CallAudio.mixerPaths))
                .put("running", audio != null)
        }

        /** What the helper itself knows, for the diagnostics capture. */
        private fun own(): JSONObject = JSONObject()
            .put("info", lastInfo ?: JSONObject.NULL)
            .put("stats", audio?.stats() ?: lastStats ?: JSONObject.NULL)
            .put("meter", audio?.meter?.json() ?: lastMeter ?: JSONObject.NULL)

        // ------------------------------------------------------------------------- call audio

        private fun start(b: JSONObject): JSONObject {
            stopAudio("a new START")?.let { send("stopped", it) }
            val s = CallAudio.Session(Start.Ask(b), this)
            audio = s
            s.begin()
            ShellEnv.log("call audio: start (rate ${s.rate}, inject ${s.ask.inject}, capture ${s.ask.capture})")
            return JSONObject().put("ok", true)
        }

        private fun stopAudio(why: String): JSONObject? {
            val a = synchronized(this) { audio.also { audio = null } } ?: return null
            val stats = a.stop(why)
            lastStats = stats
            lastMeter = a.meter.json()
            ShellEnv.log("call audio: stopped")
            return stats
        }

        // ------------------------------------------------------------------------- tunes

        /** A tune report to the app. */
        fun toneSend(o: JSONObject) = send("tone", o)

        private fun tone(b: JSONObject): Boolean {
            val plan = TonePlan.parse(b)
            if (plan == null) {
                toneSend(TonePlayer.answer(b.optInt("id"), "refused", "malformed plan"))
                return false
            }
            if (plan.sink == TonePlan.EARPIECE) {
                ear.play(plan)
                return true
            }
            if (audio?.tone(plan) == true) return true
            toneSend(TonePlayer.answer(plan.id, "refused", "no injection track").put("sink", plan.sink))
            return false
        }

        private fun stopTones(why: String) {
            ear.stop(why)
            audio?.endTone("stopped", why)
        }

        /** The tunes on this phone's media track, one at a time. */
        inner class EarPlan {
            @Volatile private var tone: EarTone? = null

            fun play(plan: TonePlan) {
                tone?.stop("a newer tune")
                tone = EarTone(plan, EAR_RATE, { server?.isClosed == false }, ::toneSend, ShellEnv::log)
                    .also { it.start() }
            }

            fun stop(why: String) {
                tone?.stop(why)
            }

            fun sounding(fromMs: Long, toMs: Long): DoubleArray? = tone?.sounding(fromMs, toMs)
        }

        /** The notes this phone's tunes sounded between [fromMs] and [toMs] (monotonic ms). */
        fun ownNotes(fromMs: Long, toMs: Long): DoubleArray =
            (audio?.player?.sounding(fromMs, toMs) ?: DoubleArray(0)) + (ear.sounding(fromMs, toMs) ?: DoubleArray(0))

        // ------------------------------------------------------------------------- feat and echo

        fun featSend(o: JSONObject): Result<Unit> = runCatching { send("feat", o) }

        fun echoSend(o: JSONObject): Result<Unit> = runCatching { send("echo", o) }

        private fun feat(b: JSONObject): JSONObject {
            val id = b.optInt("id")
            when (b.optString("op")) {
                "open" -> {
                    feat?.close("a newer tap")
                    val f = try {
                        FeatRequest(id, b, audio, ::featSend, ::ownNotes) { stopTones(EarTone.HOWL) }
                    } catch (e: Exception) {
                        return JSONObject().put("ok", false).put("why", "bad-request")
                    }
                    feat = f
                    f.start()
                }
                "close" -> feat?.takeIf { it.id == id }?.close("closed by the app")
                else -> return JSONObject().put("ok", false).put("why", "bad-request")
            }
            return JSONObject().put("ok", true)
        }

        private fun echo(b: JSONObject): JSONObject {
            val a = audio
            when (b.optString("op")) {
                "start" -> {
                    val start = EchoResponder.parse(b) ?: return JSONObject().put("ok", false).put("why", "bad-request")
                    val why = EchoResponder.why(a?.running == true, a?.ask?.test == true, a?.ask?.twin != null,
                        CallAudio.inCall(), a?.inject?.name)
                    if (a == null || why != null) {
                        echoSend(EchoRequest.refused(start.id, why ?: "no call"))
                        return JSONObject().put("ok", false).put("why", why)
                    }
                    a.echo(EchoRequest(start, a.rate, ::echoSend))
                }
                "stop" -> if (a != null && a.echo?.start?.id == b.optInt("id")) a.echo(null)
                else -> return JSONObject().put("ok", false).put("why", "bad-request")
            }
            return JSONObject().put("ok", true)
        }

        // ------------------------------------------------------------------------- the call's state

        @Synchronized
        private fun precise(b: JSONObject): JSONObject {
            precise?.halt()
            precise = if (b.optBoolean("on")) {
                PreciseWatch(b.optInt("slot", 0), { send("precise", it) }, ::linked).also { it.start() }
            } else null
            return JSONObject().put("ok", true)
        }

        /** Ends the test call on [slot] with the end-call key, unless its state says otherwise. */
        private fun endTest(slot: Int): JSONObject {
            val before = PreciseWatch.registry()?.let { PreciseDump.parse(it) }.orEmpty()
            PreciseDump.refuseEnd(before, slot)?.let { return JSONObject().put("ended", false).put("slot", slot).put("why", it) }
            if (!endKey()) return JSONObject().put("ended", false).put("slot", slot).put("why", "the end-call key was not sent")
            val until = monoMs() + END_WAIT_MS
            while (monoMs() < until) {
                val p = PreciseWatch.registry()?.let { PreciseDump.parse(it) }?.get(slot)
                if (p != null && p.call == 0) return JSONObject().put("ended", true).put("slot", slot)
                Thread.sleep(200)
            }
            return JSONObject().put("ended", false).put("slot", slot).put("why", "the call did not end")
        }

        /** Sends the end-call key; whether it went. */
        private fun endKey(): Boolean = shell("input", "keyevent", "KEYCODE_ENDCALL")

        /** Brings the app's screen of [what] over the call's screen, as the shell may start it. */
        private fun front(what: String): JSONObject {
            val screen = FRONT[what] ?: return JSONObject().put("ok", false).put("why", "no screen for $what")
            return JSONObject().put("ok", shell("am", "start", "--activity-reorder-to-front", "-n", "$pkg/$screen"))
        }

        /** Runs a shell command; whether it ended within 3 s. */
        private fun shell(vararg cmd: String): Boolean = runCatching {
            val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            try {
                p.waitFor(3, TimeUnit.SECONDS)
            } finally {
                p.destroy()
                runCatching { p.inputStream.close(); p.outputStream.close(); p.errorStream.close() }
            }
        }.getOrDefault(false)

        /** The self-test in the call: in its running audio, else in paths opened for it at the app's rate. */
        private fun selftest(b: JSONObject): JSONObject {
            val mic = MicPath.Setting.of(b.optString("mic"))
            val memory = MicPath.memoryOf(b.optJSONObject("memory"))
            audio?.let { return it.selftest(mic, memory) }
            if (!CallAudio.inCall()) return JSONObject().put("methods", JSONArray()).put("err", "no call")
            // The mic stays as it is, and nothing of it goes to the app.
            val s = CallAudio.Session(Start.Ask(JSONObject().put("rate", b.optInt("rate", 16000)).put("mic", MicPath.Setting.OPEN.wire)),
                object : CallAudio.Out {
                    override fun down(pcm: ShortArray, n: Int, seq: Long) = true
                    override fun event(t: String, b: JSONObject) {}
                    override fun log(line: String) = ShellEnv.log(line)
                })
            s.begin()
            return try { s.selftest(mic, memory) } finally { s.stop("SELFTEST") }
        }

        /** The USB cable came out: whether adbd, which started this helper, went or came back. */
        private fun usb(had: Boolean): JSONObject {
            val known = HelperLog.adbd
            val now = HelperLog.liveAdbd(known)
            ShellEnv.log("USB unplugged (it was connected: $had)" +
                (HelperLog.adbdChange(known, now, HelperLog.startedSecondsAfterBoot(now))?.let { "; $it" } ?: ""))
            HelperLog.adbd = now
            return JSONObject().put("adbd", now)
        }

        private fun quit(m: Message) {
            ShellEnv.log("quit: asked by the app")
            stopAudio("QUIT from the app")?.let { send("stopped", it) }
            synchronized(this) { precise?.halt() }
            ear.stop("the helper quits")
            feat?.close("the helper quits")
            reply(m, JSONObject().put("ok", true))
            outbox.drain(1_000)
            work.shutdown()
            runCatching { server?.close() }
            synchronized(linkLock) { current }?.let { runCatching { it.close() } }
        }

        companion object {
            const val AUTH_MS = 2_000
            const val MAX_LINE = 1 shl 16
            const val EAR_RATE = 48_000
            const val END_WAIT_MS = 3_000L
            /** The app's screens that "front" brings over the call's. */
            val FRONT = mapOf("hold" to "com.ralvotec.relio.HoldTestActivity")
        }
    }
}
