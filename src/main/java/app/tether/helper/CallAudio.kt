package app.tether.helper

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Build
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The call audio of this phone: how its own mic is silenced and which audio family it has, the vendor
 * mic keys, the error text of a failed open, and the levels of PCM frames. The engine that captures the
 * call and injects the iPhone's voice builds on these.
 */
object CallAudio {

    // ------------------------------------------------------------------------------ the platform

    /**
     * How this phone's own mic is silenced in a call. [vendorMicKeys]: a vendor key mutes the mic source;
     * [telecomMuteKillsUplink]: Android's mic mute also silences the injected voice; [blindSafe]: a
     * vendor mute may stay without a check.
     */
    enum class Silence(val vendorMicKeys: Boolean, val telecomMuteKillsUplink: Boolean, val blindSafe: Boolean) {
        MEDIATEK(true, true, true),
        SAMSUNG(false, false, false),
        QUALCOMM(false, true, false),
        SAMSUNG_QUALCOMM(false, true, false),
        OTHER(false, false, false),
    }

    /** This phone's audio family, from the maker and the SoC. */
    val family: AudioFamily by lazy { familyOf(Build.MANUFACTURER, Soc.live) }

    /** This phone's silence technique. */
    val silence: Silence by lazy { silenceOf(family) }

    /** Whether this phone keys the mic in the redirect mode: a measured phone whose keys can be set. */
    val measuredKeys: Boolean
        get() = CallKeys.measured(silence, CallKeys.Phone(Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT),
            KeyReach.reach())

    private fun familyOf(maker: String?, soc: Soc): AudioFamily {
        val samsung = maker.equals("samsung", ignoreCase = true)
        return when (soc) {
            Soc.QUALCOMM -> if (samsung) AudioFamily.SAMSUNG_QUALCOMM else AudioFamily.QUALCOMM
            Soc.EXYNOS -> if (samsung) AudioFamily.SAMSUNG_EXYNOS else AudioFamily.OTHER
            else -> when {
                samsung -> AudioFamily.SAMSUNG_OTHER
                soc == Soc.MEDIATEK -> AudioFamily.MEDIATEK
                soc == Soc.UNISOC -> AudioFamily.UNISOC
                else -> AudioFamily.OTHER
            }
        }
    }

    private fun silenceOf(family: AudioFamily): Silence = when (family) {
        AudioFamily.MEDIATEK -> Silence.MEDIATEK
        AudioFamily.QUALCOMM -> Silence.QUALCOMM
        AudioFamily.SAMSUNG_QUALCOMM -> Silence.SAMSUNG_QUALCOMM
        AudioFamily.SAMSUNG_EXYNOS, AudioFamily.SAMSUNG_OTHER -> Silence.SAMSUNG
        AudioFamily.UNISOC, AudioFamily.OTHER -> Silence.OTHER
    }

    /** The setParameters pair that mutes ([mute]) or opens the mic source, or null without vendor keys. */
    fun micKey(silence: Silence, mute: Boolean): String? =
        if (silence.vendorMicKeys) "${CallKeys.MIC}=${if (mute) 1 else 0}" else null

    /** The pairs that put the vendor's call keys back as a call leaves them. */
    fun restoreKeys(silence: Silence): List<String> =
        if (silence.vendorMicKeys) listOf("${CallKeys.MIC}=0", "${CallKeys.EAR}=0") else emptyList()

    // ------------------------------------------------------------------------------ errors

    /** A failure as one line: the real cause of a reflected call, its type and message. */
    fun describe(t: Throwable): String {
        var e = t
        while (e is InvocationTargetException && e.cause != null) e = e.cause!!
        return e.javaClass.simpleName + (e.message?.let { ": $it" } ?: "")
    }

    // ------------------------------------------------------------------------------ levels

    /** The root mean square of the first [n] samples. */
    fun rms(pcm: ShortArray, n: Int): Double {
        val m = minOf(n, pcm.size)
        if (m <= 0) return 0.0
        var sum = 0.0
        for (i in 0 until m) sum += pcm[i].toDouble() * pcm[i]
        return sqrt(sum / m)
    }

    /** The level of [hz] in the first [n] samples: half the amplitude of a sine at that frequency. */
    fun goertzel(pcm: ShortArray, n: Int, hz: Double, rate: Int): Double {
        val m = minOf(n, pcm.size)
        if (m <= 0) return 0.0
        val w = 2 * PI * hz / rate
        val c = 2 * cos(w)
        var s1 = 0.0
        var s2 = 0.0
        for (i in 0 until m) {
            val s0 = pcm[i] + c * s1 - s2
            s2 = s1
            s1 = s0
        }
        val re = s1 - s2 * cos(w)
        val im = s2 * sin(w)
        return sqrt(re * re + im * im) / m
    }

    // ------------------------------------------------------------------------------ the engine

    /** Where a session sends the call's downlink and its reports: the app's connection. */
    interface Out {
        /** One frame of the call's downlink: [n] samples of [pcm], the [seq]th of the session; whether the app's connection took it. */
        fun down(pcm: ShortArray, n: Int, seq: Long): Boolean

        /** A report: info, calibrate, stats, path, tone, echo. */
        fun event(t: String, b: JSONObject)

        fun log(line: String)
    }

    /** A frame whose level reaches this counts as speech. */
    const val SPEECH_RMS = 100.0

    /** Keeps an Android 11 capture open for the next start in the same call. */
    val keeper = CaptureKeeper(object : CaptureKeeper.Env<Capture> {
        override fun inCall() = CallAudio.inCall()
        override fun blocked(): String? = if (Build.VERSION.SDK_INT == 30 && inCall()) "on Android 11 in a call" else null
        override fun log(line: String) = ShellEnv.log(line)
        override fun close(c: Capture) = c.stop()
        override fun watch(check: () -> Boolean) {
            Thread({ do Thread.sleep(2_000) while (check()) }, "capture-keeper").apply { isDaemon = true }.start()
        }
    })

    fun mode(): Int = runCatching { ShellEnv.audioManager.mode }.getOrDefault(MicPath.Mode.NORMAL)

    fun inCall(): Boolean = MicPath.Mode.isCall(mode())

    fun format(rate: Int, out: Boolean): AudioFormat = AudioFormat.Builder()
        .setSampleRate(rate)
        .setChannelMask(if (out) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_IN_MONO)
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .build()

    /** The Telephony Tx ([AudioManager.GET_DEVICES_OUTPUTS]) or Rx device, or null where there is none. */
    fun telephony(flag: Int): AudioDeviceInfo? =
        runCatching { ShellEnv.audioManager.getDevices(flag).firstOrNull { it.type == AudioDeviceInfo.TYPE_TELEPHONY } }.getOrNull()

    /** Whether Android offers the call's audio to the interception API; null when it does not say. */
    fun interceptable(): Boolean? = runCatching {
        AudioManager::class.java.getMethod("isPstnCallAudioInterceptable").invoke(ShellEnv.audioManager) as Boolean
    }.getOrNull()

    fun caps(): DeviceCaps = DeviceCaps(family, Soc.live, telephony(AudioManager.GET_DEVICES_OUTPUTS) != null, interceptable())

    /** The audio HAL's mixer paths, read once. */
    val mixerPaths: List<String> by lazy {
        listOf("/vendor/etc", "/odm/etc", "/system/etc").flatMap { dir ->
            File(dir).listFiles { f -> f.name.startsWith("mixer_paths") && f.name.endsWith(".xml") }.orEmpty().toList()
        }.mapNotNull { runCatching { it.readText() }.getOrNull() }
    }

    /** The interception API's uplink goes nowhere here. */
    fun interceptDead(): Boolean = UplinkRoutes.afeProxyMissing(mixerPaths)

    fun voiceVolume(): JSONObject = runCatching {
        val am = ShellEnv.audioManager
        val s = AudioManager.STREAM_VOICE_CALL
        JSONObject().put("index", am.getStreamVolume(s)).put("min", am.getStreamMinVolume(s))
            .put("max", am.getStreamMaxVolume(s)).put("muted", am.isStreamMute(s))
    }.getOrDefault(JSONObject())

    /**
     * One run of the call's audio, from the app's start to its stop: the downlink captured and sent
     * to the app frame by frame, the app's frames written to the injection track on a 20 ms clock
     * (or a tune or an echo in their place), and once a second the call's bookkeeping and alarms.
     */
    class Session(val ask: Start.Ask, private val out: Out) {
        val rate = ask.rate
        private val frame = rate / 50
        private val startNs = System.nanoTime()
        private val startedMs = HelperMain.monoMs()

        @Volatile var running = true
            private set
        /** The paths of the start have been tried. */
        @Volatile var opened = false
            private set

        private val env = object : PathOpener.Env {
            override fun alive() = running
            override fun sleep(ms: Long) = Thread.sleep(ms)
            override fun mode() = CallAudio.mode()
            override fun nowMs() = HelperMain.monoMs()
            override fun activeForMs() = HelperMain.monoMs() - startedMs
        }
        val start = Start(ask, env, keeper)
        val meter = CallMeter(rate, startNs).apply { context = { CallMeter.Context(MicPath.Mode.name(mode()), inCall()) } }
        private val watch = PathWatch(testLine = ask.test)
        private val seconds = UplinkSeconds(rate)
        private val buffer = UplinkBuffer(frame, rate, ask.injectMs)
        private val writer = UplinkWriter(frame, rate, ClockRate()) { false }

        @Volatile var inject: Inject? = null
            private set
        @Volatile private var capture: Capture? = null

        /** The tune on the uplink, and the Partner Test echo, in place of the app's frames while set. */
        @Volatile var player: TonePlayer? = null
            private set
        @Volatile var echo: EchoRequest? = null
            private set

        /** Listeners of the downlink frames ([pcm], [n], monotonic ms), such as a feature tap. */
        val taps = CopyOnWriteArrayList<(ShortArray, Int, Long) -> Unit>()

        // This second's downlink counts, taken by the tick.
        private val downFrames = AtomicInteger()
        private val downNonZero = AtomicInteger()
        private val downCuts = AtomicInteger()
        @Volatile private var downError = 0

        // The run's downlink mishaps: captures opened again, reads that came up empty, frames the app's connection did not take.
        private val downReopens = AtomicInteger()
        private val downZeroReads = AtomicInteger()
        private val downSendFailures = AtomicInteger()

        // The app's speech frames of this second, and the uplink capture's running levels.
        private val levelLock = Any()
        private var speechFrames = 0
        private var speechRms = 0.0
        private var levels = Levels()
        private var tickLevels = Levels()
        @Volatile private var upTap: Capture? = null
        private var upTried = false

        /** Frames the injection track played ahead of the time gone by, before its last settle ([TrackSkip]). */
        @Volatile private var skipped = 0L
        @Volatile private var settledNs = startNs

        /** Samples the injection track took short of what was written. */
        @Volatile private var shortSamples = 0L
        /** The injection track's underruns after its first second, -1 before it or without one. */
        @Volatile private var firstUnderruns = -1
        /** Whether the injection played: true once its position moved, false while it sticks before that, null not yet known. */
        @Volatile private var played: Boolean? = null

        // The run's totals.
        private val downTotal = AtomicLong()
        private val downSpeech = AtomicLong()
        private val upFrames = AtomicLong()
        private val upSpeech = AtomicLong()

        private val main = Thread({ run() }, "call-audio").apply { isDaemon = true }
        private val loops = CopyOnWriteArrayList<Thread>()

        fun begin() = main.start()

        /** A frame of the iPhone's voice from the app. */
        fun up(pcm: ShortArray) {
            upFrames.incrementAndGet()
            val level = rms(pcm, pcm.size)
            if (level >= SPEECH_RMS) upSpeech.incrementAndGet()
            if (level >= UplinkCheck.SPEECH_RMS) synchronized(levelLock) { speechFrames++; speechRms += level }
            meter.upArrived(pcm, System.nanoTime())
            buffer.push(pcm)
        }

        private fun run() {
            try {
                start.open()
            } catch (_: InterruptedException) {
                return
            }
            inject = start.inject?.path
            capture = start.capture?.path
            settledNs = System.nanoTime()
            opened = true
            if (!running) {
                // Stopped while opening: what opened closes here.
                inject?.close()
                capture?.stop()
                start.unmute()
                return
            }
            val info = start.info()
            saidMic = info.optJSONObject("mic")?.toString()
            saidUplink = info.optJSONObject("uplink")?.toString()
            out.event("info", info)
            out.log("call audio: capture ${start.capture?.why ?: "none"}; inject ${start.inject?.why ?: "none"}" +
                (if (start.errors.isEmpty()) "" else "; errors: " + start.errors.joinToString("; ")))
            if (capture != null) loops += loop("call-audio-down") { downLoop() }
            if (inject != null) loops += loop("call-audio-up") { upLoop() }
            tickLoop()
        }

        private fun loop(name: String, body: () -> Unit) =
            Thread({ runCatching(body).onFailure { if (running) out.log("$name: ${describe(it)}") } }, name)
                .apply { isDaemon = true; start() }

        // ------------------------------------------------------------------------- downlink

        private fun downLoop() {
            val buf = ShortArray(frame)
            var seq = 0L
            var c = capture
            while (running) {
                if (c == null) {
                    // The capture ended: a new one is tried every REOPEN_MS while the session runs.
                    Thread.sleep(REOPEN_MS)
                    c = start.reopenCapture()?.path
                    capture = c
                    c?.let { downReopens.incrementAndGet(); meter.event(System.nanoTime(), "capture", "reopened ${it.name}") }
                    continue
                }
                val n = try { c.read(buf) } catch (e: Throwable) { -1 }
                if (!running) break
                if (n == 0) downZeroReads.incrementAndGet()
                if (n > 0) deliver(buf, n, seq++)
                if (n < buf.size) {
                    // A short count: this capture ended.
                    if (n < 0) downError = n
                    downCuts.incrementAndGet()
                    meter.event(System.nanoTime(), "capture", "${c.name} ended ($n)")
                    out.log("call audio: the ${c.name} capture ended ($n)")
                    c.stop()
                    c = null
                    capture = null
                }
            }
        }

        private fun deliver(pcm: ShortArray, n: Int, seq: Long) {
            meter.down(pcm, n, System.nanoTime())
            downFrames.incrementAndGet()
            var nonZero = 0
            for (i in 0 until n) if (pcm[i].toInt() != 0) nonZero++
            downNonZero.addAndGet(nonZero)
            downTotal.incrementAndGet()
            if (rms(pcm, n) >= SPEECH_RMS) downSpeech.incrementAndGet()
            if (!out.down(pcm, n, seq)) downSendFailures.incrementAndGet()
            val t = HelperMain.monoMs()
            echo?.down(pcm, n, t)
            taps.forEach { runCatching { it(pcm, n, t) } }
        }

        // ------------------------------------------------------------------------- uplink

        private fun upLoop() {
            val silence = ShortArray(frame)
            var next = System.nanoTime()
            while (running) {
                val inj = inject ?: return
                val wait = next - System.nanoTime()
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                    continue
                }
                val now = System.nanoTime()
                // One frame a slot; after a stall of more than 100 ms the clock starts over from now.
                next = if (now - next > 100_000_000L) now + FRAME_NS else next + FRAME_NS
                if (writer.follow(inj, buffer, now) == UplinkWriter.Change.TRACK) seconds.newTrack(inj.errors)
                if (writer.holds(inj)) continue
                val tune = player
                val pcm = when {
                    tune != null -> tune.next(frame, inj.totalFrames, HelperMain.monoMs(), inj.routedType())
                        ?: run { endTone("done", null); silence }
                    echo != null -> echo?.up(frame, HelperMain.monoMs()) ?: silence
                    fixed != null -> fixed ?: silence
                    else -> buffer.next(writer.fill(inj))
                        ?: if (writer.pad(inj, now, start.profile == DirectPath.Profile.DIRECT && inCall())) silence
                        else continue
                }
                val took = inj.write(pcm, pcm.size) { !running }
                meter.upWritten(took, now)
                val short = pcm.size - took
                if (short > 0) { shortSamples += short; meter.upShort(short.toLong(), now) }
                tune?.observe(inj.headTotal(), HelperMain.monoMs())
                writer.wrote(inj, buffer, now)?.let {
                    out.log(it)
                    meter.event(now, "uplink", "head capped")
                }
            }
        }

        /** Plays [plan] on the uplink in place of the app's frames; false without an injection track. */
        @Synchronized
        fun tone(plan: TonePlan): Boolean {
            if (inject == null) return false
            endTone("stopped", "a newer tune")
            // A keyed event holds the mix keys off while it sounds; without applied keys it stays silent.
            player = TonePlayer(plan, rate, MixKeys.live::hold)
            out.event("tone", TonePlayer.answer(plan.id, "accepted").put("sink", plan.sink))
            return true
        }

        /** Ends the tune on the uplink with its final report. */
        @Synchronized
        fun endTone(state: String, why: String?) {
            val p = player ?: return
            player = null
            p.ended(HelperMain.monoMs())
            p.estimateRest(buffer.target * 1000 / rate)
            out.event("tone", p.report(state, why))
        }

        @Synchronized
        fun echo(e: EchoRequest?) {
            echo?.end("stopped", if (e != null) "a newer echo" else "stopped")
            echo = e
        }

        // ------------------------------------------------------------------------- the second

        private fun tickLoop() {
            var n = 0
            var lastMode = mode()
            var lastTs = -1L
            var calibrated = false
            var slowSaid = false
            while (running) {
                try {
                    Thread.sleep(1_000)
                } catch (_: InterruptedException) {
                    break
                }
                if (!running) break
                n++
                val now = System.nanoTime()
                val mode = mode()
                val active = MicPath.Mode.isCall(mode)
                val inj = inject
                if (mode != lastMode) {
                    meter.event(now, "mode", MicPath.Mode.name(mode))
                    // The route under the track changed: what it queued is stale.
                    if (inj != null) {
                        val played = inj.playedFrames()
                        skipped += TrackSkip.skipped(played, now - settledNs, rate)
                        settledNs = now
                        inj.settle()
                        seconds.rearm(keepsPosition = false, settled = true, playedAtPause = played)
                        watch.rearmUplink()
                    }
                    lastMode = mode
                }
                val ts = capture?.timestampFrames() ?: -1L
                val advanced = if (ts >= 0L && lastTs >= 0L) ts - lastTs else -1L
                lastTs = ts
                val r = seconds.second(active, inj?.playedFrames() ?: -1L, inj?.writtenFrames ?: -1L,
                    inj?.errors ?: 0, inj?.underruns() ?: -1, buffer.arrived)
                if (inj != null) meter.trackPlayed(inj.playedFrames(), now)
                if (n == 1) firstUnderruns = inj?.underruns() ?: -1
                val error = downError.also { downError = 0 }
                val frames = downFrames.getAndSet(0)
                val nonZero = downNonZero.getAndSet(0)
                val cuts = downCuts.getAndSet(0)
                val event = watch.second(PathWatch.Second(
                    active, frames, nonZero,
                    upWaiting = r.arrived > 0L, upPlayed = r.delta,
                    downCuts = cuts, downAdvanced = advanced, downError = error,
                    upPositionLost = r.positionLost, upWriteErrors = r.errDelta,
                ))
                // The mic's second: the redirect mode's watchdog, the mute's lift and check.
                val health = CrossChange.Health(CrossChange.downAlive(active, frames, nonZero, advanced, error),
                    CrossChange.upAlive(active, r.arrived > 0L, r.delta, r.positionLost, r.errDelta, rate),
                    CrossChange.downHeard(active, frames, nonZero))
                val act = start.second(RedirectGuard.Second(frames, nonZero, mode, upWindow(), active, cuts), health, HelperMain.monoMs())
                if (act == RedirectGuard.Action.APPLY || act == RedirectGuard.Action.REASSERT) watch.modeSwitched()
                if (start.wantsUplink()) uplinkTap()
                report()
                // Whether the injection played goes to the app in the start report once it is known.
                if (inj != null && played != true) {
                    val p = if (inj.playedFrames() > 0L) true else if (event == PathWatch.Event.UP_STUCK) false else played
                    if (p != played) { played = p; out.event("info", info()) }
                }
                if (event != null) {
                    meter.event(now, "path", event.wire)
                    out.event("path", JSONObject().put("event", event.wire).put("dead", event.dead)
                        .put("diagnoses", PathWatch.diagnoses(event))
                        .put("text", PathWatch.text(event, start.capture?.method ?: "none", inj?.name ?: "none",
                            routed(inj), watch.lastError)))
                }
                val hz = writer.clock.hz()
                if (!slowSaid && inj != null && hz != null && PathWatch.slowInject(hz, rate)) {
                    slowSaid = true
                    out.event("path", JSONObject().put("event", "up-slow")
                        .put("text", PathWatch.slowText(inj.name, routed(inj), hz, rate)))
                }
                if (!calibrated && inj != null && writer.startWrites >= 50) {
                    calibrated = true
                    out.event("calibrate", JSONObject().put("settled", true).put("inject", inj.name)
                        .put("routedType", inj.routedType()).put("routed", routed(inj)))
                }
                if (player?.stalled(HelperMain.monoMs()) == true) endTone("stopped", "the uplink stalled")
                echo?.let { if (!it.tick(HelperMain.monoMs())) echo(null) }
                if (n % 5 == 0) out.event("stats", stats())
                if (n % 10 == 0) meter.windowText(10, now)?.let { out.log(it) }
            }
        }

        private fun routed(inj: Inject?) = InjectOpener.routedName(inj?.routedType() ?: -1) ?: "?"

        // ------------------------------------------------------------------------- the mic

        @Volatile private var saidMic: String? = null
        @Volatile private var saidUplink: String? = null

        /** Sends the mic and uplink reports that changed since they were last sent. */
        @Synchronized
        private fun report() {
            val m = start.mic()
            if (m.toString() != saidMic) { saidMic = m.toString(); out.event("mic", m) }
            val u = start.uplink()
            if (u.toString() != saidUplink) { saidUplink = u.toString(); out.event("uplink", u) }
        }

        /** The app asks for the mic [layer] ("" for the redirect mode); the next mic report shows where the mic went. */
        fun micLayer(layer: String): Boolean = start.micLayer(layer).also { report() }

        /** The levels of the uplink capture: squares and samples, frames and those that carried the self-test's tone. */
        private data class Levels(val sq: Double = 0.0, val n: Long = 0, val frames: Long = 0, val tones: Long = 0) {
            operator fun minus(o: Levels) = Levels(sq - o.sq, n - o.n, frames - o.frames, tones - o.tones)
            val rms: Double get() = if (n > 0) sqrt(sq / n) else 0.0
        }

        /** The call's uplink as this phone sends it (VOICE_UPLINK), opened once a check needs it; null where it does not open. */
        @Synchronized
        private fun uplinkTap(): Capture? {
            if (!upTried) {
                upTried = true
                upTap = runCatching { ReopenCapture.open("voice_uplink", rate) }
                    .onFailure { out.log("call audio: no uplink capture: ${describe(it)}") }.getOrNull()
                    ?.also { c -> loops += loop("call-audio-uplink") { uplinkLoop(c) } }
            }
            return upTap
        }

        private fun uplinkLoop(c: Capture) {
            val buf = ShortArray(frame)
            while (running) {
                val n = c.read(buf)
                if (n <= 0) break
                var sq = 0.0
                for (i in 0 until n) sq += buf[i].toDouble() * buf[i]
                val tone = goertzel(buf, n, TONE_HZ, rate) >= maxOf(UplinkCheck.ALIVE_RMS, sqrt(sq / n) / 4)
                synchronized(levelLock) {
                    levels = Levels(levels.sq + sq, levels.n + n, levels.frames + 1, levels.tones + if (tone) 1 else 0)
                }
            }
        }

        /** This second's window for the uplink checks: the app's speech and the uplink capture's level; null without the capture. */
        private fun upWindow(): UplinkCheck.Window? = synchronized(levelLock) {
            val w = if (upTap == null) null
                else UplinkCheck.Window(speechFrames, if (speechFrames > 0) speechRms / speechFrames else 0.0, (levels - tickLevels).rms)
            tickLevels = levels
            speechFrames = 0
            speechRms = 0.0
            w
        }

        // ------------------------------------------------------------------------- the self-test

        /** What the injection writes in place of the app's frames while set: the self-test's silence or tone. */
        @Volatile private var fixed: ShortArray? = null

        /**
         * The self-test of the redirect modes in this call. Each mode of the call mode's ladder is set
         * and judged by [MicPath.selftestVerdict] from a reading before it and one in it, and the call
         * mode is put back; a mode left without a verdict gets the speech check of the next call.
         * [mic] and [memory] (the line's verdicts) give the choice the verdicts lead to.
         */
        fun selftest(mic: MicPath.Setting, memory: Map<MicPath.Redirect, MicPath.Verdict>): JSONObject {
            val until = HelperMain.monoMs() + OPEN_MS
            while (!opened && running && HelperMain.monoMs() < until) Thread.sleep(50)
            val sdk = Build.VERSION.SDK_INT
            val callMode = MicPath.Mode.callModeOf(mode())
            val o = JSONObject().put("silence", silence.name.lowercase()).put("callMode", MicPath.Mode.name(callMode))
            val methods = JSONArray()
            val found = LinkedHashMap<MicPath.Redirect, MicPath.Verdict>()
            when {
                inject == null || uplinkTap() == null -> o.put("err", "no uplink injection or uplink capture in this call")
                start.guard?.holding == true -> o.put("err", "a redirect mode holds the mic in this call")
                else -> {
                    val before = reading()
                    for (r in MicPath.Redirect.ladder(callMode, true).filter { sdk >= it.minSdk }) {
                        val at = HelperMain.monoMs()
                        val accepted = modeTo(r.audioMode)
                        val delay = HelperMain.monoMs() - at
                        val inMode = reading()
                        modeTo(callMode)
                        val (v, note) = MicPath.selftestVerdict(accepted, before.down, inMode.down, before.tone, inMode.tone,
                            before.floor, inMode.floor)
                        v?.let { found[r] = it }
                        methods.put(JSONObject().put("name", r.wire).put("ok", v?.usable == true).put("note", note)
                            .put("delayMs", delay).put("speechCheck", MicPath.wantSpeechCheck(v)))
                    }
                }
            }
            val all = memory + found
            val chosen = MicPath.choose(sdk, mic, callMode, inject?.name, true, all, SocGate.samsung(family))
            return o.put("methods", methods).put("redirect", MicPath.memoryJson(found))
                .put("chosen", chosen?.wire ?: start.layer().wire)
                .apply { if (chosen == null) put("why", MicPath.noRedirectWhy(sdk, inject?.name, callMode, all, SocGate.samsung(family))) }
        }

        /** Sets the audio mode [m] and waits up to a second for it to stand; whether it did. */
        private fun modeTo(m: Int): Boolean {
            runCatching { ShellEnv.audioManager.mode = m }
            repeat(10) { if (mode() == m) return true else Thread.sleep(100) }
            return mode() == m
        }

        private class Reading(val down: Boolean, val tone: Boolean, val floor: Double)

        /** One reading: the uplink's floor with silence injected, then whether the injected tone shows, and the downlink meanwhile. */
        private fun reading(): Reading {
            val frames = AtomicInteger()
            val nonZero = AtomicInteger()
            val tap: (ShortArray, Int, Long) -> Unit = { pcm, n, _ ->
                frames.incrementAndGet()
                for (i in 0 until n) if (pcm[i].toInt() != 0) nonZero.incrementAndGet()
            }
            taps += tap
            try {
                fixed = ShortArray(frame)
                val floor = window()
                fixed = ShortArray(frame) { (Tune.amplitude * sin(2 * PI * TONE_HZ * it / rate)).toInt().toShort() }
                val tone = window()
                return Reading(frames.get() > 0 && nonZero.get() >= RedirectGuard.ALIVE_SAMPLES, tone.tones * 2 > tone.frames, floor.rms)
            } finally {
                fixed = null
                taps -= tap
            }
        }

        /** The uplink capture's levels over one window, after the injection settled. */
        private fun window(): Levels {
            Thread.sleep(SETTLE_MS)
            val from = synchronized(levelLock) { levels }
            Thread.sleep(WINDOW_MS)
            return synchronized(levelLock) { levels } - from
        }

        /** The start report, with whether the injection played once that is known. */
        private fun info(): JSONObject = start.info().apply {
            val p = played
            val inj = inject
            if (p != null && inj != null) put(if (p) "injectPlayed" else "injectNeverPlayed", JSONArray().put(inj.name))
        }

        /** The run's figures. */
        fun stats(): JSONObject {
            val inj = inject
            return JSONObject()
                .put("inject", inj?.name ?: JSONObject.NULL)
                .put("injectWhy", start.inject?.why ?: "no injection method opened")
                .put("capture", start.capture?.method ?: JSONObject.NULL)
                .put("profile", start.profile.wire)
                .put("downFrames", downTotal.get())
                .put("downReopens", downReopens.get())
                .put("downZeroReads", downZeroReads.get())
                .put("downSendFailures", downSendFailures.get())
                .put("downlinkSpeechFrames", downSpeech.get())
                .put("uplinkFrames", upFrames.get())
                .put("uplinkSpeechFrames", upSpeech.get())
                .put("writtenMs", (inj?.totalFrames ?: 0L) * 1000 / rate)
                .put("uplinkLateCutMs", buffer.cut * 1000 / rate)
                .put("uplinkDroppedFrames", buffer.dropped)
                .put("targetMs", buffer.target * 1000 / rate)
                .put("injectUnderruns", inj?.underruns() ?: -1)
                .put("injectUnderrunsFirstSecond", firstUnderruns)
                .put("injectWriteErrors", inj?.errors ?: 0)
                .put("injectShortMs", shortSamples * 1000 / rate)
                .put("injectSkippedMs", (skipped + (inj?.let {
                    TrackSkip.skipped(it.playedFrames(), System.nanoTime() - settledNs, rate) } ?: 0L)) * 1000 / rate)
                .put("injectClockHz", writer.clock.hz() ?: -1.0)
                .put("fedSeconds", seconds.fedSeconds)
                .put("uplink", start.uplink())
                .put("mic", start.mic())
                .put("meter", meter.json())
        }

        /**
         * Ends the session: the loops stop, the tune and the echo end, the track closes, the capture
         * is kept for the next start of this call where Android 11 needs that, and the mic mute comes
         * off. Returns the final figures, with [why] it stopped.
         */
        fun stop(why: String): JSONObject {
            running = false
            upTap?.stop()
            main.interrupt()
            main.join(3_000)
            loops.forEach { it.join(1_000) }
            endTone("stopped", "the call audio stopped")
            echo(null)
            inject?.close()
            capture?.let { c ->
                val method = start.capture?.method ?: c.name
                if (!(Build.VERSION.SDK_INT == 30 && keeper.keep(method, rate, c))) c.stop()
            }
            start.unmute()
            meter.close()
            return stats().put("final", true).put("stopReason", why)
        }

        companion object {
            const val FRAME_NS = 20_000_000L
            const val REOPEN_MS = 1_000L
            /** The self-test's tone: 20 whole periods in every 20 ms frame. */
            const val TONE_HZ = 1_000.0
            const val SETTLE_MS = 300L
            const val WINDOW_MS = 1_000L
            const val OPEN_MS = 10_000L
        }
    }
}
