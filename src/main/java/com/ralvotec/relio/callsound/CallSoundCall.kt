/*
 * Runs one test call on its own thread. It dials a number on a chosen SIM, picks the new call out
 * from the calls already present, opens the helper's audio route on it, plays tunes through the
 * helper and collects their reports, then stops the audio and hangs up. dial must succeed before
 * loadNet, openRoute, settle, playKeyed or playHold mean anything, and stopAudio runs before
 * hangUp. The steps share volatile fields such as cid, shell, aborted, startInfo and the frame
 * buffers, which helper callbacks, the cap scheduler and abort() also write from other threads.
 * abort() records the first reason, ends the call and interrupts the thread, so every waitUntil
 * loop then returns false.
 */
package com.ralvotec.relio.callsound

import android.os.Build
import android.util.Log
import app.tether.TetherApp
import app.tether.helper.CallFwd
import app.tether.helper.LocalMutes
import app.tether.helper.MicPath
import app.tether.link.LinkLog
import app.tether.telecom.CallRegistry
import app.tether.telecom.TestConnectionService
import com.ralvotec.relio.RelioCallVerdicts
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

// The call-level harness: places and ends the test call, and starts
// and stops the helper's audio on it.
abstract class CallSoundCall(
    val app: TetherApp,
    name: String
) : Thread(name), CallSoundTest.Owner {

    /**
     * Holds the first stop reason. abort() sets it only while it is null, and dial writes `aborted
     * ?: x`, so a later reason never replaces an earlier one; each wait loop checks it and stops.
     */
    @Volatile
    var aborted: CallSoundTestGate.Abort? = null

    companion object {
        /**
         * Caps the downlink frames kept in downFrames, and is also the cap handed to
         * HelperRoomCapture.
         */
        const val MAX_FRAMES = 10_000
        /**
         * playKeyed returns this when a howl stopped the tune before any event was usable and the
         * helper then judged it no howl (kept == false).
         */
        const val ALARM_EARLY = "a sound in the room stopped the tune before anything of it could be scored"
        /**
         * Used in the same case as ALARM_EARLY when the helper kept the howl or gave no verdict in
         * time.
         */
        const val HOWL_EARLY = "a howl stopped the tune before anything of it could be scored"
        /**
         * Sets how long an ended or wrong-SIM call stays hidden. It is added to elapsedRealtime(),
         * not to the test clock.
         */
        private const val HIDE_FOR_MS = 120_000L

        const val HOWL_LOOK_MS = 3_000L
        const val MIN_LEFT_MS = 40_000L
        /**
         * didNotTake matches this text exactly, so any change to the wording changes which methods
         * count as not taking the sound.
         */
        const val NEVER_SETTLED = "the route never settled"
        /**
         * playKeyed returns this when no "stopped" or "done" report arrives within endMs + 5 s.
         */
        const val NO_REPORT = "no report of the tune from the helper"

        /**
         * didNotTake compares against stopped("the method does not take the sound"), so the prefix
         * must stay the same.
         */
        fun stopped(why: String): String = "the tune stopped: $why"

        /**
         * Finds the first registry call that was absent from the `others` snapshot, is outgoing to
         * the same number and has not ended. It finds this test's own call on the role path, and
         * telecom's copy of the shell's call on the no-role path.
         */
        fun dialMatch(others: Set<String>, num: String): String? =
            CallRegistry.list().firstOrNull {
                it.cid !in others && it.dir == "out" &&
                    CallSoundTest.sameNumber(it.num, num) && it.state != "ended"
            }?.cid

        /**
         * True only for the three exact reason strings. A null reason is false.
         */
        fun didNotTake(why: String?): Boolean = why == NO_REPORT || why == NEVER_SETTLED ||
            why == stopped("the method does not take the sound")

        /**
         * Counts method m as having taken none of the sound only if the run was fine, the reason
         * is one didNotTake accepts, and m never played. A NEVER_SETTLED reason does not count
         * when m did settle at some point. Example: why = NEVER_SETTLED with m in settled gives
         * false.
         */
        fun tookNone(
            m: String, why: String?, fine: Boolean,
            settled: Collection<String>, played: Collection<String>
        ): Boolean = fine && didNotTake(why) && m !in played &&
            (why != NEVER_SETTLED || m !in settled)

        /**
         * Keeps every not-taken method when something played or at most one route was planned.
         * Otherwise it keeps only those that also failed in an earlier run. Example: played false,
         * planned 3, earlier {a}, notTaken {a, b} gives {a}.
         */
        fun keptNotTaken(
            notTaken: Collection<String>, played: Boolean,
            planned: Int, earlier: Set<String>
        ): Set<String> = notTaken.filter {
            played || planned <= 1 || it in earlier
        }.toSet()

        /**
         * Gathers methods that some other finished run (endedAt > 0) recorded with the
         * NEVER_PLAYED outcome. Route entries that are not objects are skipped, and empty method
         * names are dropped.
         */
        fun notTakenBefore(runs: List<CallSoundTestDatabase.Run>, runId: Long): Set<String> =
            runs.filter { it.id != runId && it.endedAt > 0L }.flatMap { run ->
                (0 until run.routes.length()).mapNotNull { i ->
                    val o = run.routes.optJSONObject(i) ?: return@mapNotNull null
                    if (o.optString("outcome") == MethodEvidence.Outcome.NEVER_PLAYED.wire)
                        o.optString("method") else null
                }
            }.filter { it.isNotEmpty() }.toSet()

        const val MIN_CUT_NOTES = 2

        /**
         * Builds log text from a howl feature message. Rule "loud" gives the duration and peak
         * level; rule "rising" gives the bin and its peaks joined with "/", so peaks [-30.0,
         * -24.5] read "-30.0/-24.5". Any other rule falls through to the last text.
         */
        fun howlWhy(o: JSONObject): String {
            val rule = o.optString("rule")
            if (rule == "loud") return "loud for ${o.optLong("ms")} ms (up to " +
                "${o.optDouble("db")} dBFS) with nothing of this phone's sounding"
            if (rule == "rising") {
                val bin = o.optString("bin")
                val peaks = o.optJSONArray("peaks")
                    ?.let { a -> (0 until a.length()).joinToString("/") { a.optDouble(it).toString() } }
                return "rising $bin: $peaks dBFS per window"
            }
            return "no numbers (an older helper)"
        }

        /**
         * Accepts only an incoming call that is still ringing from the same number, where the
         * number has at least two digits and no other call is live. Example: "+1" has one digit,
         * so it is refused.
         */
        fun answers(info: app.tether.core.CallInfo, number: String, others: List<app.tether.core.CallInfo>): Boolean =
            info.dir == "in" && info.state == "ringing" &&
                CallSoundTest.sameNumber(info.num, number) &&
                number.filter { it.isDigit() }.length >= 2 &&
                others.none { it.cid != info.cid && it.state != "ended" }

        /**
         * Uses the boot-relative monotonic clock, which wall-clock changes do not move.
         */
        fun elapsed(): Long = android.os.SystemClock.elapsedRealtime()
    }

    /**
     * Supplies the random part of the feature stream id in featOpen.
     */
    protected val rnd = SecureRandom()

    /**
     * Runs on one daemon thread and carries the follow task that dial schedules every 250 ms.
     */
    protected val caps: java.util.concurrent.ScheduledExecutorService =
        java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "$name-cap").apply { isDaemon = true }
        }

    /**
     * Stays -1 until a run is set. The id arithmetic clamps it to 0, so an unset run uses id block
     * 0.
     */
    protected var runId = -1L

    /**
     * Read once at construction. When it is false, dial goes through a NoRoleTestCall shell
     * instead of finding the call in the registry.
     */
    protected val role = CallSoundTest.phoneRoleNow(app)

    /**
     * Lazy, so it is built only the first time mutePolicy is read while muteNow is null. That
     * first read happens after the subclass's logName is available.
     */
    protected open val testMute: CallSoundMethods.TestMute by lazy {
        CallSoundMethods.TestMute(logName, app)
    }

    // The helper's capture of the room rides the same feature stream.
    protected val helperRoom = HelperRoomCapture({ clockMs() }, MAX_FRAMES)

    // Downlink feature frames, the newest MAX_FRAMES kept.
    protected val downFrames = CopyOnWriteArrayList<RawFrame>()

    /**
     * -1 means no feature stream. onFeat drops every message whose id differs, and featOpen and
     * stopAudio close the stream only when the id is above 0.
     */
    @Volatile
    protected var featId = -1

    /**
     * Test-clock time of the latest howl-guard firing; -1 until the first one.
     */
    @Volatile
    private var alarmAt = -1L

    /**
     * waitUntil asks it whether the call is over, passing ownsAudio and callGone.
     */
    private val callOver = CallOver()

    /**
     * Null from a howl firing until the helper's verdict arrives. playKeyed waits up to 3 s for it
     * to become non-null.
     */
    @Volatile
    private var alarmKept: Boolean? = null

    @Volatile
    protected var answerBy: String? = null

    /**
     * Records who ended the call: "cap", "telecom", "far-end", "owner-asked" or the shell's own
     * answer. endCall and hangUp write it only while it is still null.
     */
    @Volatile
    protected var endBy: String? = null

    /**
     * This test's call id. On the shell path it is a made-up "t-" id and not a registry id. hangUp
     * clears it.
     */
    @Volatile
    protected var cid: String? = null

    /**
     * Latest calibration message. settle waits for its "settled" flag.
     */
    @Volatile
    protected var calibInfo: JSONObject? = null

    /**
     * Subscription of the SIM chosen in dial, passed to netOf in loadNet.
     */
    @Volatile
    private var runSub: Int? = null

    /**
     * The 20 ms uplink scheduler. The first openRoute creates it and stopAudio shuts it down.
     */
    private var pump: ScheduledExecutorService? = null

    // Frames queued to go up the call in place of silence, one per pump tick.
    protected val up = java.util.concurrent.ConcurrentLinkedQueue<ShortArray>()

    /**
     * Latches true on the first howl the helper keeps; nothing here resets it.
     */
    @Volatile
    protected var howlSeen = false
        private set

    // The mute policy in force: the one set by useMute, else the test's own.
    protected val mutePolicy: CallSoundMethods.TestMute? get() = muteNow ?: testMute

    /**
     * Does nothing for the policy already in force. If muteNow was null, the mutePolicy read
     * builds the lazy testMute before releasing it.
     */
    protected fun useMute(m: CallSoundMethods.TestMute) {
        if (muteNow === m) return
        mutePolicy?.release()
        muteNow = m
    }

    /**
     * Prefix for every log line, also passed to the lazy testMute.
     */
    protected abstract val logName: String

    override val idle: Boolean
        get() = super.idle

    /**
     * True only while a dial attempt is looking for its call. It is cleared on every exit path of
     * dial.
     */
    @Volatile
    protected var dialing = false

    /**
     * Holds the number for the same window as dialing.
     */
    @Volatile
    override var dialingNumber: String? = null

    /**
     * True from helper.start in openRoute until stopAudio. It decides whether stopAudio calls
     * helper.stop, and it is passed to callOver.
     */
    @Volatile
    override var ownsAudio = false

    /**
     * True while a shell exists and its call is not yet gone.
     */
    override val endingCall: Boolean
        get() = shell != null && !callGone()

    override fun answering(info: app.tether.core.CallInfo): Boolean =
        super.answering(info)

    /**
     * Needs both a firing at or after `since` and the helper's verdict that it was a howl.
     */
    protected fun howledSince(since: Long) = alarmAt >= since && alarmKept == true

    /**
     * Later calls keep the first reason but still end the call and interrupt again.
     */
    override fun abort(why: CallSoundTestGate.Abort) {
        if (aborted == null) {
            aborted = why
            log("stopped (${why.wire})")
        }
        // Without a shell, endCall runs on the caller's thread.
        if (shell != null) {
            // The shell's end runs on its own daemon thread.
            Thread({ endCall() }, "$name-end").apply { isDaemon = true }.start()
        } else endCall()
        // Wake the call thread wherever it sleeps.
        interrupt()
    }

    // An end by the call cap is recorded as "cap" unless the far end hung up.
    protected fun endCall() {
        // The call cap only labels the end; the far end hanging up first wins.
        val capped = aborted == CallSoundTestGate.Abort.CALL_CAP
        val s = shell
        if (s != null) {
            // A null answer from the shell leaves endBy unset, so a later endCall or hangUp can
            // still label it.
            if (endBy == null) s.end()?.let {
                endBy = if (capped && it != "far-end") "cap" else it
            }
        } else {
            // Without a cid nothing was placed, so there is nothing to end.
            val c = cid ?: return
            when {
                // A failed or throwing CallRegistry.end counts as false and leaves endBy unset.
                callGone() -> if (endBy == null) endBy = "far-end"
                else -> runCatching { CallRegistry.end(c) }.getOrDefault(false)
                    .let { if (it && endBy == null) endBy = if (capped) "cap" else "telecom" }
            }
        }
    }

    @Volatile
    protected var startInfo: JSONObject? = null

    @Volatile
    protected var mic: JSONObject? = null

    /**
     * settle waits on startInfo, and the uplink pump sends nothing until it is set. The mic block
     * passes through the mute policy first.
     */
    override fun onStartInfo(o: JSONObject) {
        startInfo = o; mutePolicy?.follow(o); o.optJSONObject("mic")?.let { mic = it.honest() }
    }

    override fun onMic(o: JSONObject) {
        mic = o.honest()
    }

    /**
     * The mute policy may rewrite the mic report. With no policy the report is kept as it is.
     */
    private fun JSONObject.honest() = mutePolicy?.honest(this) ?: this

    protected fun now(): Long = System.currentTimeMillis()

    /**
     * Every deadline here is on this test clock; now() is only stored in callStartedAt.
     */
    protected fun clockMs(): Long = HoldTest.clockMs()

    /**
     * Polls cond every `step` ms until the deadline. It returns false on abort or once callOver
     * reports the call over. An interrupt with no abort behind it is swallowed and the loop goes
     * on. After the deadline it returns one last cond(). Example: a 3000 ms deadline with step 50
     * polls about 60 times.
     */
    protected fun waitUntil(deadline: Long, step: Long = 50L, cond: () -> Boolean): Boolean {
        while (clockMs() < deadline) {
            if (aborted != null) return false
            if (cond()) return true
            if (callOver.look(clockMs(), ownsAudio) { callGone() }) return false
            try {
                Thread.sleep(step)
            } catch (e: InterruptedException) {
                if (aborted != null) return false
            }
        }
        return cond()
    }

    /**
     * cond is always false, so this sleeps out the full time unless an abort or the call's end
     * cuts it short.
     */
    protected fun pause(ms: Long) {
        waitUntil(clockMs() + ms) { false }
    }

    @Volatile
    protected var shell: NoRoleTestCall? = null

    /**
     * Set by loadNet and null if netOf failed. A null value drops mic layers, privacy and
     * domainKnown in openRoute.
     */
    protected var net: RelioCallVerdicts.Net? = null

    /**
     * Telecom's id for the shell's call. It is hidden indefinitely during the call and for
     * HIDE_FOR_MS after hangUp.
     */
    @Volatile
    private var watchCid: String? = null

    @Volatile
    protected var opened: String? = null
    protected var switchUsed = false
        private set
    /**
     * Counts openRoute calls that reached helper.start.
     */
    protected var starts = 0
        private set
    /**
     * Incremented once per tune. featOpen also uses it to spread stream ids.
     */
    protected var toneIds = 0

    // Call start on the test clock and on the wall clock.
    protected var callStart = 0L
    /**
     * Both are set only once dial has found the call; left() counts from callStart.
     */
    protected var callStartedAt = 0L

    /**
     * The shell follow task. hangUp cancels it so it cannot abort during the hang-up.
     */
    @Volatile
    private var followTask: java.util.concurrent.ScheduledFuture<*>? = null

    // Howls kept while a tune played on the uplink.
    @Volatile
    protected var howls = 0

    /**
     * "open", "closed" or "refused" from the feature stream. featOpen succeeds only on "open".
     */
    @Volatile
    protected var downState: String? = null

    @Volatile
    private var muteNow: CallSoundMethods.TestMute? = null

    protected val roomState get() = helperRoom.state
    protected val roomSource get() = helperRoom.source
    protected val roomWhy get() = helperRoom.why
    protected val roomFrames: List<RawFrame> get() = helperRoom.frames
    protected fun warn(t: Throwable) = Log.w("Tether", "$logName failed: ${t.stackTraceToString()}")

    /**
     * Prefers the shell's state; otherwise looks cid up in the registry. It is null when neither
     * exists.
     */
    protected fun callState(): String? =
        shell?.state() ?: cid?.let { c -> CallRegistry.list().firstOrNull { it.cid == c }?.state }
    /**
     * A null state counts as gone, so before a call is placed this is true.
     */
    protected fun callGone() = callState().let { it == null || it == "ended" }

    /**
     * Milliseconds left of a three-minute call. Example: 50 s after callStart it gives 130000.
     * After three minutes it goes negative.
     */
    protected fun left() = (3 * 60 * 1000L) - (clockMs() - callStart)

    /**
     * Returns 0 if the package lookup fails.
     */
    protected fun versionCode(): Long = runCatching {
        app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
    }.getOrDefault(0L)

    /**
     * Uses the network key's fingerprint when net is loaded, else the device build fingerprint.
     */
    protected fun fingerprint(): String = net?.key?.fingerprint ?: Build.FINGERPRINT ?: ""

    protected val helper get() = app.hub.helper

    // Places the test call on the given SIM and finds it among the
    // calls, either through the no-role shell or by a new outgoing
    // call to the number.
    protected fun dial(number: String, sim: CallSoundTest.Sim): Boolean {
        // Recorded before dialing so loadNet has it even on the shell path.
        runSub = sim.sub
        // The calls there before this dial; the new one is not among them.
        val before = CallRegistry.list().map { it.cid }.toSet()
        // Without the phone role the no-role shell places and follows the call.
        val shell = if (!role) NoRoleTestCall(app, sim.slot, logName, number) else null
        if (shell != null) {
            this.shell = shell
            // A null snapshot means the helper sent no call state (HELPER_GONE). Otherwise
            // PreciseState.busyBefore decides whether an existing call blocks the test.
            val snapshot = shell.start()
            val refuse = if (snapshot == null) CallSoundTestGate.Abort.HELPER_GONE
                else PreciseState.busyBefore(snapshot)
            // An abort during shell.start wins over the refusal check.
            if (aborted != null) {
                shell.stop()
                this.shell = null
                return false
            }
            if (refuse != null) {
                shell.stop()
                this.shell = null
                aborted = aborted ?: refuse
                log(
                    "no call placed (" +
                        (if (snapshot == null) "the helper sent no call state" else "a call is already going") +
                        ")"
                )
                return false
            }
            shell.beforeDial()
        }
        dialing = true
        dialingNumber = number
        // A non-null result is a refusal reason. An exception clears the dialing flags and the
        // shell, then propagates.
        val other = try {
            // The internal line is the test connection service's own, never a SIM's.
            if (TestConnectionService.dialable(number)) { TestConnectionService.dialOut(app, number); null }
            else CallRegistry.dial(app, number, sim.sub)
        } catch (t: Throwable) {
            dialing = false
            dialingNumber = null
            shell?.stop(); this.shell = null
            throw t
        }
        if (other != null) {
            dialing = false
            dialingNumber = null
            shell?.stop(); this.shell = null
            // "sim-gone" maps to SIM_GONE; any other reason maps to DIAL_REFUSED.
            aborted = aborted ?: if (other == "sim-gone") CallSoundTestGate.Abort.SIM_GONE else CallSoundTestGate.Abort.DIAL_REFUSED
            return false
        }
        shell?.dialed()
        // Both paths get 5 s of the test clock to find the placed call.
        val deadline = clockMs() + 5_000
        var mine: String? = null
        if (shell != null) {
            // Polls the shell's landing every 100 ms and passes its own abort reasons to abort()
            // while waiting.
            var call = shell.landing()
            while (call == null && clockMs() < deadline && aborted == null) {
                shell.abortNow()?.let { abort(it) }
                if (aborted == null) {
                    try { Thread.sleep(100) } catch (e: InterruptedException) { }
                }
                call = shell.landing()
            }
            when {
                call == "landed" -> {
                    // The id is "t-" plus the first 8 characters of a random UUID. Telecom's copy
                    // of the call, if dialMatch finds it, is hidden with no end time.
                    val n = UUID.randomUUID().toString().substring(0, 8); mine = "t-$n"
                    val watch = dialMatch(before, number); watch?.let { CallSoundTest.hide(it, Long.MAX_VALUE) }
                    watchCid = watch
                    log("the call went out on SIM ${shell.slot + 1} (followed through the helper's precise call state)")
                }
                call == "wrong-sim" -> {
                    aborted = aborted ?: CallSoundTestGate.Abort.WRONG_SIM
                    log("Android placed the call on another SIM than SIM ${sim.slot + 1}; nothing is tested on it")
                }
                // A helper silent for 5 s gives HELPER_GONE. Otherwise a missing landing falls to
                // DIAL_REFUSED below.
                shell.stale(5_000) -> aborted = aborted ?: CallSoundTestGate.Abort.HELPER_GONE
            }
            // If the shell can end the call it is stopped now; otherwise settle {} leaves the call
            // to the shell.
            if (mine == null) {
                val e = shell.end()
                if (e != null) {
                    if (endBy == null) endBy = e
                    shell.stop()
                } else shell.settle {}
                this.shell = null
            }
        } else {
            // The role path polls the registry every 100 ms for a new outgoing call to the number.
            mine = dialMatch(before, number)
            while (mine == null && clockMs() < deadline && aborted == null) {
                try { Thread.sleep(100) } catch (e: InterruptedException) {}
                mine = dialMatch(before, number)
            }
            // A call that Android placed on another SIM is ended at once.
            val got = mine?.let { c ->
                runCatching {
                    // A null subscription, from a failed lookup or a call not among the active
                    // ones, skips the SIM check.
                    app.sims.subFor(CallRegistry.active().firstOrNull { it.cid == c }?.account)
                }.getOrNull()
            }
            // A call on the wrong SIM is ended and hidden for HIDE_FOR_MS, and the test stops with
            // WRONG_SIM.
            if (mine != null && got != null && got != sim.sub) {
                aborted = aborted ?: CallSoundTestGate.Abort.WRONG_SIM
                log("Android placed the call on another SIM than SIM ${sim.slot + 1}; it was ended at once")
                runCatching { CallRegistry.end(mine!!) }
                CallSoundTest.hide(mine!!, android.os.SystemClock.elapsedRealtime() + HIDE_FOR_MS)
                mine = null
            }
        }
        // Own calls stay hidden until hangUp gives them a finite hide time.
        mine?.let { CallSoundTest.hide(it, Long.MAX_VALUE) }; cid = mine
        dialing = false
        dialingNumber = null
        // No call found without an earlier reason counts as DIAL_REFUSED.
        if (mine == null) {
            aborted = aborted ?: CallSoundTestGate.Abort.DIAL_REFUSED; return false
        }
        callStart = clockMs(); callStartedAt = now()
        // While the shell follows the call, its aborts and a stale helper end the test.
        followTask = shell?.let { s ->
            caps.scheduleAtFixedRate({
                if (cid == mine && aborted == null) {
                    s.abortNow()?.let { abort(it) }
                    if (aborted == null && s.stale(10_000L))
                        abort(CallSoundTestGate.Abort.HELPER_GONE)
                }
            }, 250, 250, TimeUnit.MILLISECONDS)
        }
        return true
    }

    protected fun hangUp(c: String) {
        // Without this, a pending interrupt from abort() would cut the 100 ms sleeps below short.
        Thread.interrupted() // clear a pending interrupt from abort()
        followTask?.cancel(false); followTask = null
        if (!callGone()) endCall() else if (endBy == null) endBy = "far-end"
        // Waits up to 5 s for the call to be gone, then hides it for HIDE_FOR_MS.
        val end = clockMs() + 5_000
        while (!callGone() && clockMs() < end) {
            try { Thread.sleep(100) } catch (e: InterruptedException) {}
        }
        CallSoundTest.hide(c, android.os.SystemClock.elapsedRealtime() + HIDE_FOR_MS)
        val watch = watchCid
        val s = shell
        // A shell call that is still up is marked "owner-asked", and its telecom copy is hidden
        // only once the shell settles it.
        if (s != null && !callGone()) {
            log("the test call was not ended (another call shares the phone, or RELIO can't tell it apart); it is ended once alone, or on this phone")
            endBy = "owner-asked"
            s.settle { watch?.let { CallSoundTest.hide(it, android.os.SystemClock.elapsedRealtime() + HIDE_FOR_MS) } }
        } else {
            s?.stop()
            watch?.let { CallSoundTest.hide(it, android.os.SystemClock.elapsedRealtime() + HIDE_FOR_MS) }
        }
        // Clears the call fields so the follow task and callState no longer see this call.
        shell = null; watchCid = null; cid = null
    }

    protected fun loadNet() {
        val c = cid ?: return
        // answerBy comes from the shell's path, or is "telecom" without a shell.
        answerBy = shell?.let { PreciseState.answerBy(it.via) } ?: "telecom"
        // The telecom handle may be null when the call is not active, and shell.net falls back to
        // 0. Any failure leaves net null.
        net = runCatching {
            RelioCallVerdicts.netOf(app, CallRegistry.active().firstOrNull { it.cid == c }?.telecom,
                runSub, shell?.net ?: 0) { app.sims.subFor(it) }
        }.getOrNull()
    }

    /**
     * Acts only when the call is alive and the helper is connected. It clears the earlier start,
     * calibration and mic reports so settle waits for fresh ones.
     */
    protected fun openRoute(route: String, twin: String? = null, muteMic: Boolean = false): Boolean {
        if (!callGone() && helper.connected) {
            startInfo = null
            calibInfo = null
            mic = null
            starts++
            if (CallFwd.isMethod(route)) switchUsed = true
            val audio = app.hub.audio
            val memory = runCatching { audio.memory() }.getOrNull()
            helper.onDown = { _ -> }
            helper.onCalibrate = { o -> calibInfo = o }
            helper.testInfo = { o -> onStartInfo(o); true }
            helper.testMic = { o -> onMic(o); true }
            helper.onFeat = { o -> onFeat(o) }
            // Defaults to 40 when the preference is absent.
            val injectMs = app.prefs.getInt("inject_ms", 40)
            // Muting sends the MUTE setting. Without it, `muted` can still be true when LocalMutes
            // wants the mic muted for the current setting and memory.
            val micWire = (if (muteMic) MicPath.Setting.MUTE else audio.mic).wire
            val muted = muteMic || LocalMutes.wantMicMute(audio.micSetting, memory)
            val memoryJson = runCatching { MicPath.memoryJson(audio.redirectMemory()) }.getOrDefault(JSONObject())
            // A muted start drops the held memory, the mic layers and privacy.
            val held = if (muteMic) null else memory?.wire
            val layers = if (!muteMic) net?.let { CallSoundMethods.micLayers(app, it) } else null
            val privacy = if (!muteMic) net?.let { MicPrivacy.Live.start(app, it) } else null
            helper.start(
                CallSoundTest.RATE, "auto", route, injectMs, false, micWire, muted, false, memoryJson, held, true,
                testInfo = true, testMic = true,
                micLayers = layers, twin = twin, privacy = privacy,
                domainKnown = net?.domainKnown == true
            )
            ownsAudio = true
            opened = route
            // The pump is built once and survives later openRoute calls until stopAudio. The
            // silent frame holds LineProbe.frameSamples(RATE) samples.
            if (pump == null) {
                val service = Executors.newSingleThreadScheduledExecutor { r ->
                    Thread(r, "$name-up").apply { isDaemon = true }
                }
                // Uplink frames every 20 ms once the helper has started: queued audio, else silence.
                val frame = ShortArray(LineProbe.frameSamples(CallSoundTest.RATE))
                service.scheduleAtFixedRate({
                    // runCatching keeps one failed send from cancelling the fixed-rate schedule.
                    runCatching { if (startInfo != null) helper.up(up.poll() ?: frame) }
                }, 0L, 20L, TimeUnit.MILLISECONDS)
                pump = service
            }
            // False if the call ended while the route was opening.
            return !callGone()
        }
        // A call that is gone alone returns false without setting a reason.
        if (!helper.connected) aborted = aborted ?: CallSoundTestGate.Abort.HELPER_GONE
        return false
    }

    /**
     * Done when giveUp() is true, or when a start report exists and either calibration says
     * settled or the report's "inject" is null. After a timeout it can still return null.
     */
    protected fun settle(waitMs: Long = 15_000L, giveUp: () -> Boolean = { false }): JSONObject? {
        waitUntil(clockMs() + waitMs, 100L) {
            giveUp() || (startInfo != null &&
                (calibInfo?.optBoolean("settled") == true || startInfo?.isNull("inject") == true))
        }
        return startInfo
    }

    protected fun stopAudio() {
        // The pump stops first so no uplink frame goes out after helper.stop.
        pump?.shutdownNow()
        pump = null
        up.clear()
        if (featId > 0) runCatching { helper.feat(KeyedTune.featClose(featId)) }
        // A route this object never opened is not stopped here, but the test callbacks are still
        // cleared.
        if (ownsAudio) {
            runCatching { helper.stop() }
            helper.onDown = null
            helper.onCalibrate = null
        }
        helper.testInfo = null
        helper.testMic = null
        helper.onTonePlayed = null
        helper.onFeat = null
        helper.onEchoState = null
        mutePolicy?.release()
        ownsAudio = false
        runCatching { app.hub.audio.reconcileSoon() }
    }

    /**
     * Plays a keyed tune through the helper and turns its report into a Played, or into a reason
     * why none could be scored. The first element of the pair is null whenever the second is set.
     */
    protected fun playKeyed(
        events: List<KeyedTune.Keyed>,
        alphabet: DoubleArray,
        sink: String,
        dbfs: Double,
        endMs: Long,
        offDbfs: Double? = null
    ): Pair<Played?, String?> {
        // Tune ids are unique within the run and carry the run's id.
        val id = ++toneIds + (runId.coerceAtLeast(0L) % 1000).toInt() * 100
        val accepted = AtomicReference<JSONObject?>(null)
        val report = AtomicReference<JSONObject?>(null)
        var acceptedAt = 0L
        // Drops reports for other ids. "accepted" and "refused" stamp acceptedAt, which later
        // anchors TuneClock.bad.
        helper.onTonePlayed = { o ->
            if (o.optInt("id") == id) {
                when (o.optString("state")) {
                    "accepted", "refused" -> {
                        acceptedAt = clockMs()
                        accepted.set(o)
                    }
                    "stopped", "done" -> report.set(o)
                }
            }
        }
        try {
            if (!helper.tonePlan(KeyedTune.plan(id, events, alphabet, sink, dbfs, endMs, offDbfs)))
                return null to "the helper's connection is gone"
            // The helper has 3 s to accept or refuse the plan.
            waitUntil(clockMs() + 3000) { accepted.get() != null }
            val answer = accepted.get() ?: return null to "the helper did not answer the tune (an older helper)"
            if (answer.optString("state") == "refused")
                return null to "the helper refused the tune: " + answer.optString("why")
            val startedAt = acceptedAt
            // Waits the tune's length plus 5 s for its final report.
            waitUntil(clockMs() + endMs + 5000L, 100L) { report.get() != null }
            val done = report.get() ?: return null to NO_REPORT
            // A tune stopped by a howl is scored from the part that played; any other stop fails
            // it.
            val howl = done.optString("state") == "stopped" && done.optString("why") == "howl"
            if (done.optString("state") != "done" && !howl) return null to stopped(done.optString("why"))
            // After a howl the helper says whether it was kept as one.
            if (howl) waitUntil(clockMs() + 3000L, 50L) { alarmKept != null }
            val kept = if (howl) alarmKept else null
            // Only uplink howls count, and a null verdict counts too; only a helper answer of
            // false is left out.
            if (howl && kept != false && sink == "uplink") howls++
            val reported = done.optJSONArray("events") ?: return null to "the tune report has no events"
            val played = ArrayList<KeyedTune.Keyed>()
            val routed = ArrayList<Int>()
            val offRouted = ArrayList<Int>()
            val length = reported.length()
            var estimated = false
            var offExact = true
            var keysHeld: Boolean? = null
            for (i in 0 until length) {
                val e = reported.getJSONObject(i)
                // Each reported event maps to its planned event by "i", which defaults to its
                // position. Unknown indices are skipped.
                val ev = events.getOrNull(e.optInt("i", i)) ?: continue
                val keyed = ev.event.kind == HoldProbe.Kind.KEYED
                // Ands together every keyed event's "keys" flag, so one false keeps it false.
                if (keyed && e.has("keys")) keysHeld = keysHeld != false && e.optBoolean("keys")
                if (keyed) {
                    offRouted.add(e.optInt("routed", -1))
                    if (e.optLong("at", -1L) < 0L || e.optBoolean("est")) offExact = false
                }
                val at = e.optLong("at", -1L)
                if (at >= 0L) {
                    val len = e.optLong("len", ev.event.lenMs)
                    val cut = howl && e.optBoolean("cut")
                    // Notes cut short by a howl count only when long enough.
                    if (!cut || len >= 240L) {
                        played.add(KeyedTune.Keyed(HoldProbe.Event(at, len, ev.event.kind), ev.seq, cut))
                        if (ev.event.kind == HoldProbe.Kind.BURST) routed.add(e.optInt("routed", -1))
                        if (e.optBoolean("est")) estimated = true
                    }
                    continue
                }
                // A missing onset is tolerated after a howl, or for keyed events when offDbfs is
                // given; otherwise the whole tune fails.
                if (howl || keyed && offDbfs != null) continue
                return null to "the onset of event $i is unknown"
            }
            if (played.isEmpty()) {
                return null to if (howl) {
                    if (kept == false) ALARM_EARLY else HOWL_EARLY
                } else "no event of the tune was played"
            }
            // Without the helper's t0, this is the first played onset minus the first planned one.
            // Example: planned 0 and played 1520 give 1520.
            val t0 = done.optLong("t0", -1L).takeIf { it >= 0L }
                ?: (played.first().event.atMs - events.first().event.atMs)
            // Null when the report has no "disturbed" key.
            val disturbed = done.optString("disturbed").takeIf { done.has("disturbed") }
            return Played(
                played, t0, routed, estimated, keysHeld, disturbed,
                done.optBoolean("settled", false), howl, done.optBoolean("key", false),
                offRouted, offExact, TuneClock.bad(done, events.map { it.event.atMs }, startedAt),
                kept, TuneClock.lead(done)
            ) to null
        } finally {
            // Clears the callback so late reports cannot reach a later tune.
            helper.onTonePlayed = null
        }
    }

    /**
     * Uses the same accept-then-report handshake as playKeyed, but leaves the reading of the
     * report to HoldProbe.tune, with no howl handling here.
     */
    protected fun playHold(sched: HoldProbe.Schedule, own: Boolean = false): Pair<HoldProbe.Tune?, String?> {
        val id = ++toneIds + (runId.coerceAtLeast(0L) % 1000).toInt() * 100
        val accepted = AtomicReference<JSONObject?>(null)
        val report = AtomicReference<JSONObject?>(null)
        var acceptedAt = 0L
        helper.onTonePlayed = { o ->
            if (o.optInt("id") == id) {
                when (o.optString("state")) {
                    "accepted", "refused" -> {
                        acceptedAt = clockMs()
                        accepted.set(o)
                    }
                    "stopped", "done" -> report.set(o)
                }
            }
        }
        try {
            if (!helper.tonePlan(sched.plan(id, own))) return null to "the helper's connection is gone"
            waitUntil(clockMs() + 3000) { accepted.get() != null }
            val answer = accepted.get() ?: return null to "the helper did not answer the tune (an older helper)"
            if (answer.optString("state") == "refused")
                return null to "the helper refused the tune: " + answer.optString("why")
            val startedAt = acceptedAt
            waitUntil(clockMs() + sched.endMs + 5000L, 100L) { report.get() != null }
            val done = report.get() ?: return null to NO_REPORT
            return HoldProbe.tune(done, sched, startedAt)
        } finally {
            helper.onTonePlayed = null
        }
    }

    private fun onFeat(o: JSONObject) {
        // Drops messages from any stream other than the current featId.
        if (o.optInt("id", -1) != featId) return
        if (o.has("f")) {
            val f = o.optJSONArray("f") ?: return
            val t = o.optLong("t")
            // Frame times are t + i × hop, with hop clamped to 10..40. Example: t 1000 and hop 20
            // give 1000, 1020, 1040. Rows with fewer than 12 values are skipped.
            val hop = o.optInt("hop", 20).coerceIn(10, 40)
            val est = o.optBoolean("est")
            val frames = ArrayList<RawFrame>(f.length())
            for (i in 0 until f.length()) {
                val row = f.optJSONArray(i)
                if (row != null && row.length() >= 12) {
                    frames.add(RawFrame(t + i.toLong() * hop, est, DoubleArray(12) { row.optDouble(it) }))
                }
            }
            if (o.optString("src") == "room") {
                helperRoom.add(frames)
                return
            }
            downFrames.addAll(frames)
            // Trims the oldest frames. The copy-on-write list gives track() a stable snapshot
            // while this runs.
            while (downFrames.size > MAX_FRAMES) downFrames.removeAt(0)
        } else {
            if (o.optBoolean("howl")) {
                // Clears the previous verdict so waiters see null until this howl is judged.
                alarmKept = null
                alarmAt = clockMs()
                log("the howl guard fired: " + howlWhy(o))
                return
            }
            if (o.has("howlKept")) {
                alarmKept = o.optBoolean("howlKept")
                if (alarmKept == true) howlSeen = true
                log(if (alarmKept == true) "it was a howl" else "it was no howl (a sound in the room): not counted")
                return
            }
            if (o.has("state")) {
                val state = o.optString("state")
                val src = o.optString("src")
                if (src == "room") {
                    helperRoom.onState(o)
                    return
                }
                if (src == "down") {
                    downState = state
                    return
                }
                // A closed or refused state with no source applies to both streams, but an earlier
                // room refusal is not overwritten.
                if (state == "closed" || state == "refused") {
                    if (roomState != "refused") helperRoom.state = state
                    downState = state
                    helperRoom.why = o.optString("why")
                }
            }
        }
    }

    protected fun featOpen(room: Boolean, sources: List<String>, live: Boolean = false): Boolean {
        if (featId > 0) runCatching { helper.feat(KeyedTune.featClose(featId)) }
        // Feature stream ids sit in the run's id block, apart from the tune ids.
        featId = (runId.coerceAtLeast(0L) % 1000).toInt() * 100 + 50 + toneIds % 40 + 1 + rnd.nextInt(8)
        helperRoom.opening()
        downState = null
        if (!helper.feat(KeyedTune.featOpen(featId, room, true, sources, 190_000L, live))) return false
        // Waits 3 s, plus 2.2 s per source when live, for the downlink state and, if requested,
        // the room state. Only "open" downlink counts as success.
        waitUntil(clockMs() + 3000 + (if (live) 2200L * sources.size else 0L)) {
            downState != null && (!room || roomState != null)
        }
        return downState == "open"
    }

    protected fun track(
        room: Boolean,
        alpha: Int,
        from: Long = Long.MIN_VALUE,
        to: Long = Long.MAX_VALUE
    ): KeyedMatch.Track {
        if (room) return helperRoom.track(alpha, from, to)
        // Downlink frames are filtered by time inclusively and mapped to features at the given
        // alpha.
        return KeyedMatch.Track(downFrames.filter { it.t in from..to }.map { it.feat(alpha) })
    }

    /**
     * Returns null when a start report exists and the check finds no route problem. Otherwise it
     * returns a verdict and reason; a report with no route problem absent gives UNSURE.
     */
    protected fun refusedOrMisrouted(info: JSONObject?, m: String): Pair<FieldTest.Verdict, String>? {
        val check = StartReport.check(info, m, true)
        if (info != null && check.route == null) return null
        val verdict = when (check.route) {
            CallSoundVerdict.Route.MISROUTED -> FieldTest.Verdict.MISROUTED
            CallSoundVerdict.Route.REFUSED -> FieldTest.Verdict.REFUSED
            else -> FieldTest.Verdict.UNSURE
        }
        return verdict to (check.why ?: "no start report")
    }

    protected fun log(line: String) {
        LinkLog.add("$logName: $line")
    }

    /**
     * The scored result of playKeyed. It is built only when at least one event played, so events
     * is never empty.
     */
    class Played(
        val events: List<KeyedTune.Keyed>,
        val t0: Long,
        val routed: List<Int>,
        val estimated: Boolean,
        val keysHeld: Boolean?,
        val disturbed: String?,
        val settled: Boolean,
        val howl: Boolean,
        val keyedReport: Boolean,
        val offRouted: List<Int> = emptyList(),
        val offExact: Boolean = true,
        val badTimes: Boolean = false,
        val howlKept: Boolean? = null,
        val lead: Pair<Long, Long>? = null
    ) {
        val plain: List<HoldProbe.Event>
            get() = events.map { it.event }

        /**
         * The disturbance reason takes precedence over the bad-times reason.
         */
        val untimed: String?
            get() = disturbed ?: if (badTimes) "the phone's own times of the melody were wrong" else null

        /**
         * Example: lead (30, 30) gives "; said to play 30 ms after its write"; lead (20, 45) gives
         * "20 to 45".
         */
        val leadNote: String
            get() = lead?.let { (from, to) ->
                "; said to play " + (if (from == to) "$from" else "$from to $to") + " ms after its write"
            } ?: ""

        fun bursts(kind: HoldProbe.Kind = HoldProbe.Kind.BURST): List<KeyedMatch.Burst> =
            events.filter { it.event.kind == kind }
                .map { KeyedMatch.Burst(it.event.atMs, it.event.lenMs, it.seq, cut = it.cut) }

        /**
         * maxOf needs at least one event, which playKeyed guarantees before building.
         */
        val endMs: Long
            get() = events.maxOf { it.event.endMs }
    }
}
