package com.ralvotec.relio.callsound

import android.os.Build
import app.tether.TetherApp
import app.tether.core.CallInfo
import app.tether.helper.CallFwd
import app.tether.helper.FeatTap
import app.tether.telecom.CallRegistry
import com.ralvotec.relio.CallSoundReport
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

// The air test. The phone calls the owner's far number (the iPhone, on speaker beside it) and
// plays keyed tunes up the call; a listener judges them from the room: the iPhone's microphone
// over the mic link, or this phone's own through the helper. AirFlow picks each step; methods
// the listener can't settle are offered to the ear (ManualRounds).
object AirTest {

    @Volatile var state: AirState? = null
        private set

    private val current = AtomicReference<Runner?>(null)

    /** How long the owner has to put the iPhone on speaker. */
    const val SPEAKER_MS = 4_000L

    /** How long the downlink step listens for a voice. */
    const val DOWN_MS = 8_000L

    /** The iPhone's capture runs at most this long. */
    const val CAP_MS = 190_000L

    fun running(): Boolean = current.get() != null

    /** An air run started on this phone shows its own screen over the call. */
    fun needsItsScreen(): Boolean = state?.let { it.running && it.from == "android" } == true

    /** Why an air test with [listener] can't run now, or null. [earOnly]: only the ear can judge its plan. */
    fun unavailable(app: TetherApp, listener: Listener, earOnly: Boolean): String? {
        val helper = runCatching { app.hub.helper }.getOrNull()
        if (helper == null || !helper.connected) return CallSoundTestGate.Refusal.HELPER.wire
        val air = helper.hello?.optJSONObject("caps")?.optJSONObject("air")
        if (air == null || !air.optBoolean("key") || (earOnly && !air.optBoolean("ear"))) return "helper-too-old"
        if (listener == Listener.ANDROID_MIC &&
            blocked(runCatching { CallSoundTest.db(app).rooms(Build.FINGERPRINT.orEmpty()) }.getOrDefault(emptyList()))
        ) return CallSoundMode.Why.CANNOT_LISTEN.wire
        return null
    }

    /** Whether this phone's room capture is refused: the latest state of every recorded source is "refused". */
    fun blocked(rooms: List<CallSoundTestDatabase.Room>): Boolean =
        rooms.isNotEmpty() && rooms.groupBy { it.source }.values.all { rs -> rs.maxByOrNull { it.at }?.state == "refused" }

    /**
     * Starts an air test to the owner's far number; null once it runs, else why not. [handoff]:
     * the side that started it can take methods to the ear.
     */
    fun start(
        app: TetherApp,
        sim: CallSoundTest.Sim?,
        choice: HoldTest.Choice,
        consentAt: Long,
        from: String,
        all: Boolean,
        pick: CallSoundTest.SimPick?,
        listener: Listener = Listener.ANDROID_MIC,
        clock: List<HoldProbe.Ping> = emptyList(),
        link: MicLink? = null,
        handoff: Boolean = false,
    ): String? {
        if (sim == null) return FieldTest.Refusal.NO_SIM.wire
        if (running() || CallSoundTest.running()) return CallSoundTestGate.Refusal.RUNNING.wire
        HoldTest.gate(app, sim, choice, true)?.let { return it.wire }
        unavailable(app, listener, false)?.let { return it }
        if (listener == Listener.HOLD || (listener == Listener.IPHONE_MIC && link == null)) return "bad-request"
        val plan = runCatching {
            AirPlan.forStart(plan(app, listener, all), handoff) { plan(app, listener, true) }
        }.getOrNull() ?: return AirPlan.refusal(app)
        val st = AirState(from, listener)
        val rc = RemoteClock().also { it.add(clock) }
        val runner = Runner(app, sim, choice, consentAt, st, all, plan, rc, link, handoff, pick)
        if (!CallSoundTest.claim(runner)) return CallSoundTestGate.Refusal.RUNNING.wire
        if (!current.compareAndSet(null, runner)) { CallSoundTest.release(runner); return CallSoundTestGate.Refusal.RUNNING.wire }
        state = st
        AutoTests.last = "air"
        runner.start()
        CallSoundTest.changed()
        return null
    }

    private fun plan(app: TetherApp, listener: Listener, all: Boolean): AirPlan.Plan =
        AirPlan.forApp(app, all, test = setOf(listener)).getValue(listener)

    fun stop() {
        current.get()?.abort(CallSoundTestGate.Abort.OWNER)
    }

    /** Answers the open offer from [from]'s side: [go] checks its methods by ear. Null once taken. */
    fun answerOffer(from: String, go: Boolean): String? {
        val s = state?.takeIf { it.running && it.from == from } ?: return "no-offer"
        val o = s.offer?.takeIf { it.answer == null } ?: return "no-offer"
        o.answer = go
        CallSoundTest.changed()
        return null
    }

    /** The listener's newest level in dB, null when nothing is measured. */
    fun levelDb(): Double? = current.get()?.capture?.levelDb()

    /** A press of the by-ear button from [from]'s side, timed by [at] through the run's clock. */
    fun press(from: String, down: Boolean, a11y: Boolean, at: (HoldProbe.Clock?) -> Long?): Boolean {
        val r = current.get()?.takeIf { it.st.from == from } ?: return false
        val t = at(r.clock.best()) ?: return false
        r.manual.presses.add(HoldProbe.Press(down, t))
        if (a11y) r.manual.a11y = true
        return true
    }

    fun sync(pings: List<HoldProbe.Ping>) {
        current.get()?.clock?.add(pings)
    }

    fun screen(from: String, visible: Boolean): Boolean {
        val r = current.get()?.takeIf { it.st.from == from } ?: return false
        r.st.visible = visible
        r.manual.screens.add(HoldProbe.Screen(HoldTest.clockMs(), visible))
        return true
    }

    fun linkChanged(up: Boolean) {
        val r = current.get() ?: return
        if (r.st.from == "iphone" && !up) r.manual.linkDrops.add(HoldTest.clockMs())
    }

    private fun remoteOf(link: MicLink): RemoteRoomCapture? =
        current.get()?.remote?.takeIf { link.same(it.link) }?.also { it.link = link }

    fun onMicFrames(link: MicLink, b: JSONObject): Boolean = remoteOf(link)?.onFrames(b) ?: false

    fun onMicState(link: MicLink, b: JSONObject): Boolean = remoteOf(link)?.onState(b) ?: false

    /** The iPhone's report of the melody it played. */
    fun onTonePlayed(link: MicLink, b: JSONObject): Boolean {
        val r = current.get() ?: return false
        if (remoteOf(link) == null) return false
        r.toneReport.set(b)
        return true
    }

    fun onMicLinkDown(link: MicLink) {
        current.get()?.remote?.takeIf { link.same(it.link) }?.linkDown()
    }

    /** The last air run as the iPhone reads it, running or done; null when there is none. */
    fun progress(): JSONObject? {
        val s = state ?: return null
        return JSONObject()
            .put("state", if (s.running) "running" else "done")
            .put("kind", "air")
            .put("run", s.run)
            .put("from", s.from)
            .put("phase", s.phase)
            .put("listener", s.listener.wire)
            .put("step", s.step)
            .put("of", s.of ?: s.methods.size)
            .put("results", JSONArray(s.results.map {
                JSONObject().put("method", it.method).put("verdict", it.verdict.wire).put("listener", it.listener.wire)
            }))
            .put("byEar", JSONArray(s.byEar))
            .putOpt("method", s.method)
            .putOpt("iphoneListen", s.iphoneListen?.wire)
            .putOpt("offer", s.offer?.takeIf { it.answer == null }?.let {
                JSONObject().put("methods", JSONArray(it.methods)).put("leftS", it.leftS(HoldTest.clockMs())).put("why", it.why.name.lowercase())
            })
            .putOpt("passed", s.passed)
            .putOpt("result", s.result)
            .putOpt("why", s.why)
            .putOpt("down", s.down?.let { if (it) "heard" else "none" })
            .putOpt("earWhy", s.earWhy?.wire)
    }

    class AirState(val from: String, listener: Listener) {
        val run = CallSoundReport.newId()
        @Volatile var running = true
        @Volatile var phase = "dial"
        /** Who judges now: the planned listener, or the ear once methods are checked by ear. */
        @Volatile var listener: Listener = listener
        @Volatile internal var iphoneListen: RemoteListen? = null
        /** The downlink step asks for a voice. */
        @Volatile var speak = false
        @Volatile var offer: AirHandoff.Offer? = null
        @Volatile var method: String? = null
        @Volatile var step = 0
        @Volatile var of: Int? = null
        @Volatile var methods = emptyList<String>()
        /** Methods only the ear can judge. */
        @Volatile var byEar = emptyList<String>()
        val results = CopyOnWriteArrayList<Entry>()
        /** This phone's own microphone is to be checked too. */
        @Volatile var ownMic = false
        /** The starting side's screen shows the test. */
        @Volatile var visible = true
        @Volatile var passed: String? = null
        /** passed, none-passed, unclear, aborted, no-answer or nothing-to-test once done. */
        @Volatile var result: String? = null
        @Volatile var why: String? = null
        /** Whether the downlink was heard; null until judged. */
        @Volatile var down: Boolean? = null
        @Volatile var earWhy: AirFwd.EarWhy? = null
    }

    data class Entry(val method: String, val verdict: FieldTest.Verdict, val listener: Listener)

    /** One air run: its call, the listener's capture and each step AirFlow picks. */
    private class Runner(
        app: TetherApp,
        val sim: CallSoundTest.Sim,
        val choice: HoldTest.Choice,
        val consentAt: Long,
        val st: AirState,
        val all: Boolean,
        val plan: AirPlan.Plan,
        val clock: RemoteClock,
        link: MicLink?,
        val handoff: Boolean,
        val pick: CallSoundTest.SimPick?,
    ) : CallSoundCall(app, "call-sound-air") {
        override val logName = "call sound air test"

        private val iphone = st.listener == Listener.IPHONE_MIC
        val remote: RemoteRoomCapture? = link?.takeIf { iphone }?.let {
            RemoteRoomCapture(it, "air-" + st.run.take(8), clock) { clockMs() }
        }
        val capture: RoomCapture get() = remote ?: helperRoom
        val toneReport = AtomicReference<JSONObject?>(null)

        private var planned = plan
        /** Each method's last verdict by the listener. */
        private val finals = LinkedHashMap<String, FieldTest.Verdict>()
        private val rounds = ArrayList<Pair<String, FieldTest.Verdict>>()
        private val rows = ArrayList<FieldTest.Result>()
        private val tried = LinkedHashSet<String>()
        private val fwdRounds = HashMap<String, MutableList<AirFwd.Result>>()
        private val fwdOff = HashMap<String, AirFwd.Off>()
        private var calib = AirProbe.Calib.NONE
        private var ownCalib = AirProbe.Calib.NONE
        private var fwdA: AirFwd.A? = null
        private var melody: Triple<KeyedMatch.Track, KeyedMatch.Track, List<KeyedMatch.Burst>>? = null
        private var listens = true
        private var checked = false
        private var downTried = false
        private var asked = false
        private var controlTried = false
        private var controlFailed = false
        /** The ear's rounds use the phone's own mute setting, not the test's muted microphone. */
        private var realMute = false
        private var openMuted = false
        private var noAnswer = false
        private var dialedAt = 0L
        private var openedMs: Long? = null
        private var melodies = 0
        private var ended: AirFlow.Why? = null
        private val loud = LoudNear()

        private val listener: (CallInfo) -> Unit = { info ->
            if (info.cid != cid && !CallSoundTest.owns(info.cid)) {
                CallSoundTestGate.abortFor(cid, info.cid, info.state, info.dir)?.let { abort(it) }
            }
        }

        private val host = object : ManualRounds.Host {
            override fun gone(): Boolean = aborted != null || callGone()
            override fun useRealMute() { realMute = true }
            override fun left(): Long = this@Runner.left()
            override fun phase(p: String, method: String, step: Int, of: Int) {
                st.method = method; st.step = step; st.of = of
                this@Runner.phase(p)
            }
            override fun open(method: String): ManualRounds.Opened? {
                // A route the listener opened with this phone's microphone muted is opened again.
                if (opened != method || openMuted == realMute) {
                    if (!openRoute(method, muteMic = !realMute)) return null
                    openMuted = !realMute
                    settle()
                }
                val info = startInfo
                return ManualRounds.Opened(capturedBy(), layer(), routedType(), refusedOrMisrouted(info, method),
                    calibInfo?.optBoolean("settled") != false, info?.optBoolean("routeInHal") == true,
                    info?.optJSONObject("mix")?.optString("method") == method)
            }
            override fun play(sched: HoldProbe.Schedule): Pair<HoldProbe.Tune?, String?> = playHold(sched)
            override fun pause(ms: Long) = this@Runner.pause(ms)
            override fun added(r: ManualRounds.Round) {
                add(r.method, r.verdict, Listener.HOLD, r.why, r.row, null)
            }
            override fun log(line: String) = this@Runner.log(line)
        }
        val manual = ManualRounds(host, st.from, rnd)

        private fun phase(p: String) {
            st.phase = p
            st.iphoneListen = remote?.listen()
            CallSoundTest.show(CallSoundTest.Snapshot(true, st.step, st.of ?: st.methods.size, p))
        }

        private fun layer(): String = startInfo?.optJSONObject("mic")?.optString("layer").orEmpty()
        private fun capturedBy(): String = startInfo?.optString("capture")?.takeUnless { it == "null" }.orEmpty()
        private fun routedType(): Int = calibInfo?.optInt("routedType", -1) ?: -1

        override fun run() {
            CallRegistry.addListener(listener)
            val capped = caps.schedule({ abort(CallSoundTestGate.Abort.RUN_CAP) }, CallSoundTestGate.RUN_CAP_MS, TimeUnit.MILLISECONDS)
            try {
                runId = runCatching {
                    CallSoundTest.db(app).begin(consentAt, now(), sim.slot, sim.carrierId, sim.mccmnc,
                        FieldTest.Line.OWNER.wire, false, choice.number, "air")
                }.getOrDefault(-1L)
                runCatching { CallSoundTest.db(app).updateMode(runId, "auto", st.listener.wire) }
                log("calling the other phone from SIM ${sim.slot + 1}; the ${st.listener.wire} listens")
                oneCall()
            } catch (t: Throwable) {
                warn(t)
            } finally {
                capped.cancel(false)
                caps.shutdownNow()
                CallRegistry.removeListener(listener)
                finish()
            }
        }

        private fun oneCall() {
            phase("dial")
            dialedAt = now()
            if (!dial(choice.number, sim)) return
            val id = cid ?: return
            val budget = caps.schedule({ if (cid == id) abort(CallSoundTestGate.Abort.CALL_CAP) }, 3 * 60_000L, TimeUnit.MILLISECONDS)
            if (st.from == "android") TestRunNotice.show(app, true, sim.slot)
            try {
                phase("ringing")
                if (!waitUntil(callStart + CallSoundTestGate.ANSWER_MS, 100L) { callState() == "active" || callGone() } || callGone()) {
                    if (aborted == null) { noAnswer = true; log("not answered") }
                    return
                }
                loadNet()
                planned = AirPlan.replanned(plan,
                    runCatching { AirPlan.forApp(app, all, net, setOf(st.listener))[st.listener] }.getOrNull(), handoff)
                st.methods = (planned.mic + planned.ear).distinct()
                st.of = st.methods.size
                st.byEar = planned.ear
                phase("speaker")
                pause(SPEAKER_MS)
                listens = listen()
                var steps = 0
                while (steps++ < 40) {
                    when (val s = AirFlow.next(flowNow())) {
                        is AirFlow.Step.Open -> open(s.method)
                        is AirFlow.Step.Check -> check()
                        is AirFlow.Step.Test -> test(s.method, false)
                        is AirFlow.Step.Again -> test(s.method, true)
                        is AirFlow.Step.Down -> down()
                        is AirFlow.Step.Ask -> ask(s.methods, s.waitMs)
                        is AirFlow.Step.End -> { ended = s.why; break }
                    }
                }
            } finally {
                Thread.interrupted()
                budget.cancel(false)
                remote?.close()
                stopAudio()
                hangUp(id)
            }
        }

        private fun flowNow(): AirFlow.Now = AirFlow.Now(
            over = AirFlow.over(aborted, callGone()),
            mic = planned.mic,
            ear = planned.ear,
            next = planned.next,
            finals = finals.toMap(),
            tried = tried.toSet(),
            open = opened,
            listens = listens,
            checked = checked,
            hears = !iphone || calib.roomMic,
            controlFailed = controlFailed,
            howls = howls,
            handoff = handoff,
            visible = st.visible,
            leftMs = left(),
            openMs = AirHandoff.openMs(openedMs),
            downNeedMs = if (st.down == null && !downTried) DOWN_MS + 2_000L else null,
            again = AirHandoff.onceMore(rounds, opened),
            asked = asked,
        )

        /** Opens the listener's capture: the iPhone's microphone, or this phone's room through the helper. */
        private fun listen(): Boolean {
            val r = remote ?: return true
            phase("iphone-mic")
            val why = r.open(KeyedTune.U, KeyedTune.D, CAP_MS) ?: return true
            log("the iPhone can't listen ($why)")
            st.earWhy = AirFwd.EarWhy.CANT_LISTEN
            return false
        }

        /** Opens [m] for the listener with this phone's microphone muted; false when it is refused or gone. */
        private fun open(m: String): Boolean {
            st.method = m
            st.step = st.methods.indexOf(m) + 1
            phase("prepare")
            val at = clockMs()
            openMuted = true
            if (!openRoute(m, muteMic = true)) {
                tried += m
                return false
            }
            settle()
            openedMs = clockMs() - at
            refusedOrMisrouted(startInfo, m)?.let { (v, why) ->
                tried += m
                add(m, v, st.listener, why, if (v == FieldTest.Verdict.MISROUTED) MethodEvidence.Outcome.MISROUTED
                    else if (v == FieldTest.Verdict.REFUSED) MethodEvidence.Outcome.OPEN_REFUSED else null, null)
                stopAudio()
                opened = null
                return false
            }
            // The downlink, and this phone's room, ride one feature stream.
            featOpen(true, FeatTap.ROOM_SOURCES)
            return true
        }

        /**
         * The iPhone plays a melody beside this phone: its own microphone calibrates the listener,
         * the downlink shows whether the other side is heard, and a melody that comes back shows
         * this phone's microphone open.
         */
        private fun check() {
            checked = true
            val r = remote
            val l = r?.link ?: return
            phase("iphone-check")
            val sched = HoldProbe.schedule(rnd, 3, timing = KeyedTune.TIMING)
            val events = KeyedTune.keyed(rnd, sched)
            val plan = ++melodies
            toneReport.set(null)
            val t = clockMs()
            if (l.request(MicLink.Type.TONE, MicTone.plan(r.id, plan, events, sched.endMs), 5_000L) == null) {
                log("the iPhone did not take its melody")
                return
            }
            waitUntil(clockMs() + sched.endMs + 8_000L) { toneReport.get() != null }
            val o = toneReport.get()
            val map = clock.map(t, clockMs())
            if (o == null || map == null) { log("the iPhone did not report its melody"); return }
            val (played, why) = MicTone.played(o, r.id, plan, events, map)
            if (played == null) { log("the iPhone's melody: $why"); return }
            val bursts = played.filter { it.event.kind == HoldProbe.Kind.BURST }
                .map { KeyedMatch.Burst(it.event.atMs, it.event.lenMs, it.seq, cut = it.cut) }
            val from = bursts.minOf { it.onset } - 2_000L
            val to = bursts.maxOf { it.onset + it.lenMs } + AirProbe.LOOP_MAX_MS
            waitUntil(to + 3_000L) { r.coveredTo() >= to }
            val iph = r.track(1, from, to)
            val down = track(false, 1, from, to)
            val own = if (roomState == "open") helperRoom.track(1, from, to) else KeyedMatch.Track(emptyList())
            val remoteNow = AirProbe.Remote(r.gapPct(from, to), r.stoppedIn(from, to))
            calib = AirProbe.calibrateIphone(iph, down, bursts, own, emptyList(), remoteNow, rnd)
            ownCalib = AirProbe.calibrateIphone(own, down, bursts, own, emptyList(), null, rnd)
            fwdA = AirFwd.a(iph, down, bursts, capturedBy(), starts, rnd)
            melody = Triple(iph, down, bursts)
            if (st.down == null && calib.downlink) st.down = true
            log("the iPhone's melody: " + (if (calib.roomMic) "heard beside it at ${calib.iphoneLagMs} ms" else "not heard beside it") +
                (if (calib.downlink) ", on the downlink at ${calib.downLagMs} ms" else ", not on the downlink") +
                (calib.loopLagMs?.let { ", came back at $it ms" } ?: ""))
        }

        /** One round of [m]'s tune up the call, judged by the listener. */
        private fun test(m: String, again: Boolean) {
            if (opened != m && !open(m)) return
            tried += m
            st.method = m
            st.step = st.methods.indexOf(m) + 1
            if (CallFwd.isMethod(m) && iphone) return fwd(m)
            phase(if (again) "again" else "listen")
            val inHal = startInfo?.optBoolean("routeInHal") == true
            val sched = HoldProbe.schedule(rnd, HoldProbe.burstsOf(if (again) 2 else 1),
                if (controlTried) -1 else 1 + rnd.nextInt(2), if (inHal) HoldProbe.keyedSlot(rnd) else -1, KeyedTune.TIMING)
            val (p, why) = playKeyed(KeyedTune.keyed(rnd, sched), KeyedTune.U, "uplink", KeyedTune.U_DBFS, sched.endMs)
            if (p == null) return notPlayed(m, why)
            val to = p.endMs + AirProbe.LATE_MS
            waitUntil(to + 3_000L) { capture.coveredTo() >= to }
            val from = p.events.minOf { it.event.atMs } - 500L
            val room = capture.track(0, from, to)
            val control = p.bursts(HoldProbe.Kind.CONTROL).firstOrNull()
            if (control != null) controlTried = true
            val howled = remote?.let { loud.feed(it.levels(from), p.plain.map { e -> e.atMs..e.endMs }) } == true
            if (howled) phase("howl")
            val heard = AirProbe.judge(AirProbe.Round(
                room, p.bursts(), from, p.endMs, p.settled, p.disturbed, p.howl || howled,
                remote?.let { AirProbe.Remote(it.gapPct(from, to), it.stoppedIn(from, to)) }, st.listener,
                if (iphone) calib else roomCalib(from, to), p.badTimes, p.estimated,
                runCatching { AirPlan.onDevice(app) }.getOrDefault(false), control,
            ), rnd)
            if (heard.control?.let { AirProbe.controlFailed(it) } == true) controlFailed = true
            var v = when (heard.verdict) {
                AirProbe.Verdict.HEARD -> FieldTest.Verdict.HEARD
                AirProbe.Verdict.NONE -> FieldTest.Verdict.NONE
                AirProbe.Verdict.UNCLEAR -> FieldTest.Verdict.UNCLEAR
            }
            var why2 = heard.why
            // This phone's own microphone must not have carried the tune at once.
            if (v == FieldTest.Verdict.HEARD && iphone && roomState == "open") {
                val g = AirGuard.Guard(helperRoom.track(0, from, to), ownCalib)
                val lag = heard.scan?.lagMs
                val read = AirGuard.read(g, p.bursts(), lag, room.slackMs, p.estimated, from, p.endMs, rnd, calib)
                val keyed = p.bursts(HoldProbe.Kind.KEYED).firstOrNull()
                val mute = AirGuard.Mute(layer(), null, starts, null)
                val own = AirGuard.own(mute, AirGuard.keyedShut(g, read, keyed,
                    keyed?.let { k -> lag?.let { KeyedMatch.share(room, k, it).share } }, p.keysHeld))
                if (AirGuard.stops(read, own, lag)) {
                    v = FieldTest.Verdict.UNCLEAR
                    why2 = "$why2; ${AirGuard.note(g, read, own, mute)}"
                }
            }
            if (howled) howls++
            rounds.add(m to v)
            add(m, v, st.listener, why2, outcomeOf(v), heard.tune)
        }

        /** A forwarding method judged by the iPhone: the OFF take once, then rounds until two agree. */
        private fun fwd(m: String) {
            val r = remote ?: return
            val a = fwdA ?: AirFwd.A.none(capturedBy(), starts)
            phase("listen")
            val off = fwdOff[m] ?: run {
                val s = HoldProbe.schedule(rnd, 3, timing = AirFwd.TIMING)
                val keyed = KeyedTune.keyed(rnd, HoldProbe.Schedule(s.events.map { it.copy(kind = HoldProbe.Kind.KEYED) }))
                val (p, why) = playKeyed(keyed, KeyedTune.U, "uplink", KeyedTune.U_DBFS, s.endMs, KeyedTune.OFF_DBFS)
                val to = (p?.endMs ?: 0L) + AirProbe.LATE_MS
                if (p != null) waitUntil(to + 3_000L) { r.coveredTo() >= to }
                val bursts = p?.bursts(HoldProbe.Kind.KEYED).orEmpty()
                val from = (bursts.minOfOrNull { it.onset } ?: 0L) - 500L
                AirFwd.off(r.track(0, from, to), AirFwd.OffPlayed(bursts, p?.keysHeld == true, p?.offExact == true,
                    p?.offRouted.orEmpty(), why), a, rnd).also { fwdOff[m] = it }
            }
            val list = fwdRounds.getOrPut(m) { ArrayList() }
            while (aborted == null && !callGone() && left() > AirFlow.FWD_ROUND_MS) {
                val sched = HoldProbe.schedule(rnd, 3, if (controlTried) -1 else 1 + rnd.nextInt(2),
                    HoldProbe.keyedSlot(rnd), AirFwd.TIMING)
                val (p, why) = playKeyed(KeyedTune.keyed(rnd, sched), KeyedTune.U, "uplink", KeyedTune.U_DBFS, sched.endMs,
                    KeyedTune.OFF_DBFS)
                if (p == null) return notPlayed(m, why)
                val to = p.endMs + AirProbe.LATE_MS
                waitUntil(to + 3_000L) { r.coveredTo() >= to }
                val from = p.events.minOf { it.event.atMs } - 500L
                val control = p.bursts(HoldProbe.Kind.CONTROL).firstOrNull()
                if (control != null) controlTried = true
                list.add(AirFwd.round(AirFwd.Round(
                    m, r.track(0, from, to), track(false, 0, from, to), p.bursts(), p.bursts(HoldProbe.Kind.KEYED).firstOrNull(),
                    control, from, p.endMs, p.routed + p.offRouted, p.keysHeld, p.offExact, p.estimated, p.settled, p.disturbed,
                    p.howl, layer(), AirProbe.Remote(r.gapPct(from, to), r.stoppedIn(from, to)), capturedBy(), starts,
                ), a, off, null, rnd))
                if (!AirFwd.again(list)) break
                phase("again")
            }
            val d = melody?.takeIf { AirFwd.needsD(list) }?.let { (iph, down, b) -> AirFwd.d(iph, down, b, rnd) }
            val method = AirFwd.method(list, d)
            val v = if (method.heard) FieldTest.Verdict.HEARD else FieldTest.Verdict.UNCLEAR
            method.earWhy?.let { st.earWhy = it }
            rounds.add(m to v)
            add(m, v, st.listener, method.why, outcomeOf(v), null)
        }

        /** The listener's calibration when it is this phone's room: shown to hear when the capture is open and live. */
        private fun roomCalib(from: Long, to: Long): AirProbe.Calib {
            val live = roomState == "open" && helperRoom.live(from, to).first > 0
            return AirProbe.Calib(calib.downlink, Double.NaN, null, null, live, false, Double.NaN, null, null, null, null, 0L, false)
        }

        private fun notPlayed(m: String, why: String?) {
            val none = CallSoundCall.didNotTake(why)
            rounds.add(m to if (none) FieldTest.Verdict.REFUSED else FieldTest.Verdict.UNSURE)
            add(m, if (none) FieldTest.Verdict.REFUSED else FieldTest.Verdict.UNSURE, st.listener, why ?: "the tune was not played",
                if (none) MethodEvidence.Outcome.NEVER_PLAYED else null, null)
        }

        /** The downlink step: a voice on the far side, heard on this phone's downlink. */
        private fun down() {
            downTried = true
            st.speak = true
            phase("down")
            val from = clockMs()
            pause(DOWN_MS)
            st.speak = false
            val voiced = downFrames.count { it.t >= from && !it.zero && it.rmsDb > -45.0 }
            st.down = voiced >= 25
            log("the downlink step: " + if (st.down == true) "a voice was heard" else "no voice was heard")
        }

        /** Offers [methods] to the ear for [waitMs]; once taken, checks them by ear. */
        private fun ask(methods: List<String>, waitMs: Long) {
            asked = true
            val why = when {
                !listens || (iphone && !calib.roomMic) -> AirHandoff.Why.CANT_LISTEN
                finals.values.any { it == FieldTest.Verdict.HEARD } -> AirHandoff.Why.FOUND
                else -> AirHandoff.Why.UNTOLD
            }
            val offer = AirHandoff.Offer(methods, clockMs(), waitMs, why)
            st.offer = offer
            phase("manual-offer")
            waitUntil(clockMs() + waitMs) { offer.answer != null }
            st.offer = null
            if (offer.answer != true || aborted != null || callGone()) return
            st.listener = Listener.HOLD
            val rest = manual.run(methods)
            st.byEar = rest
        }

        private fun outcomeOf(v: FieldTest.Verdict): MethodEvidence.Outcome? = when (v) {
            FieldTest.Verdict.HEARD -> MethodEvidence.Outcome.AIR_HEARD
            FieldTest.Verdict.NONE -> MethodEvidence.Outcome.AIR_NONE
            FieldTest.Verdict.UNCLEAR -> MethodEvidence.Outcome.AIR_UNCLEAR
            else -> null
        }

        /** Records a method's verdict from [by]: the state's entry and the run's row. */
        private fun add(
            m: String, v: FieldTest.Verdict, by: Listener, why: String, outcome: MethodEvidence.Outcome?,
            tune: AirProbe.Tune?,
        ) {
            if (by != Listener.HOLD) finals[m] = v
            st.results.add(Entry(m, v, by))
            val extra = JSONObject().put("listener", by.wire)
            tune?.let { extra.put("tune", it.wire) }
            st.earWhy?.takeIf { v != FieldTest.Verdict.HEARD }?.let { extra.put("earWhy", it.wire) }
            rows.add(FieldTest.Result(m, v, rows.size, net?.mccmnc ?: sim.mccmnc, net?.rat.orEmpty(), sim.slot, "out",
                FieldTest.Line.OWNER, layer(), capturedBy(), routedType(), p = -1.0, outcome = outcome?.wire.orEmpty(),
                evidence = listOf(why.take(StartReport.MAX_WHY)), extra = extra))
            log("$m by the ${by.wire}: ${v.wire} ($why)")
            CallSoundTest.changed()
        }

        private fun finish() {
            stopAudio()
            TestRunNotice.cancel(app)
            val now = now()
            val mic = finals.toMap()
            val ear = manual.finals().mapValues { it.value.verdict }
            val words = AirHandoff.Words(mic, ear).all
            st.passed = words.entries.firstOrNull { it.value == FieldTest.Verdict.HEARD }?.key
            val decided = setOf(FieldTest.Verdict.NONE, FieldTest.Verdict.MISROUTED, FieldTest.Verdict.REFUSED)
            val result = when {
                noAnswer -> "no-answer"
                st.passed != null -> "passed"
                st.methods.isEmpty() -> "nothing-to-test"
                words.isEmpty() && aborted != null -> "aborted"
                words.isNotEmpty() && words.values.all { it in decided } && FieldTest.Verdict.NONE in words.values -> "none-passed"
                else -> "unclear"
            }
            st.why = aborted?.wire ?: when (ended) {
                AirFlow.Why.NO_TIME -> "no-time"
                AirFlow.Why.NO_SCREEN -> "no-screen"
                else -> null
            }
            val db = runCatching { CallSoundTest.db(app) }.getOrNull()
            runCatching {
                db?.update(runId, if (cid != null || callStart > 0L) 1 else 0, JSONArray(rows.map { it.json() }), result,
                    aborted?.wire.orEmpty(), now)
                db?.updateOutcome(runId, st.methods.size, st.down?.let { if (it) "heard" else "none" }.orEmpty(), st.why.orEmpty())
            }
            val n = net
            if (n != null) runCatching {
                val store = CallSoundMethods.store(app)
                for (r in rows) {
                    val o = MethodEvidence.Outcome.of(r.outcome) ?: continue
                    val strength = if (o == MethodEvidence.Outcome.AIR_NONE && !(if (iphone) calib.roomMic else listens))
                        o.strength - 1 else o.strength
                    MethodEvidence.record(store, MethodEvidence.Evidence(
                        now, n.key.model, n.key.fingerprint, n.key.line, n.mccmnc, n.slot, n.rat, n.key.domain, "out",
                        r.method, r.layer, r.capture, o, strength, AirProbe.SOURCE, 1, versionCode(), callStartedAt,
                        r.extra?.optString("listener").orEmpty()))
                }
            }
            runCatching {
                val left = AirHandoff.unsettled(planned.mic, words, emptyList())
                val byEar = AirHandoff.manualLeft(st.byEar, planned.ear, emptyList(), ear.keys)
                db?.setFieldValue("air_resume", AirHandoff.resume(now, fingerprint(), left, byEar))
                if (roomState != null && !iphone) db?.setRoom(CallSoundTestDatabase.Room(
                    Build.FINGERPRINT.orEmpty(), roomSource.ifEmpty { FeatTap.ROOM_SOURCES.first() },
                    when {
                        roomState == "refused" -> "refused"
                        mic.values.any { it == FieldTest.Verdict.HEARD } -> "room"
                        roomFrames.isNotEmpty() && roomFrames.all { it.zero } -> "silent"
                        else -> "quiet"
                    },
                    ownCalib.earAudible, now,
                ))
            }
            if (dialedAt > 0L) CallSoundTest.hideCalls(app, choice.number, dialedAt - 10_000L)
            log(result + (st.passed?.let { " ($it)" } ?: ""))
            st.result = result
            st.offer = null
            st.method = null
            st.running = false
            st.phase = "done"
            current.compareAndSet(this, null)
            CallSoundTest.release(this)
            CallSoundTest.show(CallSoundTest.Snapshot(false, 0, 0, "done"))
            runCatching { app.hub.pushStatus() }
        }
    }
}
