/*
 * Decides when to turn USB debugging on so the audio helper can come back through adbd without
 * Wi-Fi, and runs the recovery that brings it back. Device and app facts are gathered into an
 * AdbdKeep.State by state() and cached for 250 ms by shown(); every verdict (keep, standby,
 * mayWrite, mayRecover) comes from AdbdKeep applied to that snapshot. Event entry points such as
 * helperStopped, wifiLost, callNeeds, needed, tick and personAsks call begin(), which allows one
 * Recovery at a time. That Recovery is stepped every 250 ms on a single daemon timer thread, under
 * a partial wake lock, until it ends. The "helper" prefs keep what must survive a restart: whether
 * RELIO turned USB debugging on, whether the person turned it off, and the boot on which it would
 * not stay on. In-memory fields (failedAt, failures, pause, returns, shortLives) throttle retries.
 */
package com.ralvotec.relio

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import app.tether.R
import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.adb.AdbdKeep
import app.tether.adb.TcpModeBoot
import app.tether.link.LinkLog
import app.tether.link.LinkService
import app.tether.telecom.CallRegistry
import app.tether.ui.MainActivity
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object AdbdKeepLive {

    private const val TAG = "Tether"
    /**
     * Stored in the app prefs; every other key here lives in the "helper" store.
     */
    const val KEY_ON = "keep_call_sound"
    /**
     * Boot marker written when RELIO turns USB debugging on; start() hands it with the current
     * boot to AdbdKeep.offWasPersons.
     */
    const val K_ON_BOOT = "usb_on_boot"
    const val K_BY_RELIO = "usb_on_by_relio"
    /**
     * Marker of a boot on which USB debugging would not stay on; blocked() compares it with the
     * current boot through TcpModeBoot.matches.
     */
    const val K_BLOCKED = "usb_blocked_boot"
    const val K_PERSON_OFF = "usb_person_off"
    /** Notification id for the one-time told notice. */
    private const val NOTIF_TOLD = 36

    /**
     * A single thread, so recovery steps and Wi-Fi loss checks never run at the same time; daemon
     * so it cannot keep the process alive.
     */
    private val timer =
        Executors.newSingleThreadScheduledExecutor { Thread(it, "relio-keep-sound").apply { isDaemon = true } }

    /**
     * The one recovery in progress, or null; step() checks identity against it so a replaced
     * recovery stops at its next step.
     */
    @Volatile private var run: AdbdKeep.Recovery? = null
    /**
     * Elapsed-realtime time of the last failure, where 0 means none; writers use coerceAtLeast(1)
     * so a real failure is never read as none.
     */
    @Volatile private var failedAt = 0L
    /**
     * Recoveries given up in a row; reset on UP, helperUp, newChance and approved.
     */
    @Volatile private var failures = 0
    /**
     * In-memory block used when the boot cannot be identified, so it lasts only as long as the
     * process.
     */
    @Volatile private var blockedHere = false
    @Volatile private var flips: AdbdKeep.Flips? = null
    private val returns = AdbdKeep.Returns()
    private val pause = AdbdKeep.Pause()
    /** The keep verdict last handed out by [keep]. */
    @Volatile private var lastKeep: AdbdKeep.Keep = AdbdKeep.Keep.NOT_OFFERED
    /**
     * Consecutive helper lives shorter than 5 s; any longer life resets it to 0.
     */
    @Volatile private var shortLives = 0
    /**
     * Call id that last got a fresh back-off in callNeeds; holdsKick clears it once no call is
     * busy.
     */
    @Volatile private var lastCall: String? = null
    /** Last state read and when, reused for 250 ms so close reads do not redo it. */
    @Volatile private var seen: Pair<Long, AdbdKeep.State>? = null
    private val started = AtomicBoolean()
    private var wake: PowerManager.WakeLock? = null

    /**
     * Monotonic and counting deep sleep, so every interval here is immune to wall-clock changes.
     */
    private fun now() = SystemClock.elapsedRealtime()

    private fun tapp(ctx: Context) = ctx.applicationContext as? TetherApp

    private fun helperStore(ctx: Context) = RelioState.prefs(ctx, "helper")

    /**
     * A throwing hub reads as no call going.
     */
    private fun callGoing(tether: TetherApp) = runCatching { tether.hub.callBusy() }.getOrDefault(false)

    /**
     * Gives the first active call's cid, falls back to "call" when a call is busy but no id is
     * found, and gives null when no call is going.
     */
    private fun callNow(tether: TetherApp) =
        if (callGoing(tether)) runCatching { CallRegistry.active().firstOrNull()?.cid }.getOrNull() ?: "call" else null

    /**
     * Drops the cached state first so the refreshed status reads fresh facts, then pushes status
     * on its own thread, which keeps the timer thread and UI callers from waiting on the hub.
     */
    private fun changed(tether: TetherApp) {
        seen = null
        Thread(
            {
                runCatching { tether.hub.refresh() }
                runCatching { tether.hub.pushStatus() }
            },
            "keep-sound-status",
        ).apply { isDaemon = true }.start()
    }

    /** Default on; [setOn] turns it off. */
    fun on(ctx: Context) =
        tapp(ctx)?.prefs?.let { prefs -> runCatching { prefs.getBoolean(KEY_ON, true) }.getOrDefault(true) } ?: false

    /** When the person was told, 0 when never. */
    fun toldAt(ctx: Context) = tapp(ctx)?.prefs?.getLong("usb_keepalive_consent_at", 0L) ?: 0L

    /**
     * Blocked either for this process or, persistently, for the boot the stored marker matches.
     */
    private fun blocked(ctx: Context) =
        blockedHere ||
            TcpModeBoot.matches(runCatching { helperStore(ctx).getString(K_BLOCKED, null) }.getOrNull(), Adb.boot(ctx))

    /**
     * Fields are positional and must follow AdbdKeep.State's constructor order; a swap between two
     * Booleans compiles silently. Outside a TetherApp, State(0) is returned.
     */
    fun state(ctx: Context, wifi: Boolean = Adb.onWifi(ctx)): AdbdKeep.State {
        val tether = tapp(ctx) ?: return AdbdKeep.State(0)
        // The back-off is active while the last failure is younger than failedFor of the larger of
        // failures and returns.caps; for example, if failedFor gives 60_000 and the failure was 10
        // s ago, age 10_000 lies in 0..<60_000 and wait is true.
        val wait = failedAt.takeIf { it > 0 }?.let {
            val long = AdbdKeep.failedFor(maxOf(failures, returns.caps))
            val age = now() - it
            age in 0..<long
        } ?: false
        return AdbdKeep.State(
            Build.VERSION.SDK_INT,
            on(ctx),
            toldAt(ctx) > 0,
            Adb.hasSecureSettings(ctx),
            tether.prefs.getBoolean("adb_paired", false),
            Adb.usbDebugging(ctx),
            Adb.tcpModeThisBoot(ctx),
            wifi,
            runCatching { tether.hub.helper.connected }.getOrDefault(false),
            callGoing(tether),
            runCatching { helperStore(ctx).getBoolean(K_PERSON_OFF, false) }.getOrDefault(false),
            blocked(ctx),
            wait,
            PairWatch.busy(),
        )
    }

    /** State, or null when reading it failed. */
    private fun safe(ctx: Context) = runCatching { state(ctx) }.getOrNull()

    /**
     * A read at 1_000 ms serves calls up to 1_249 ms; at 1_250 ms, or if the clock reads earlier,
     * a fresh state is taken. A failed read is not cached.
     */
    private fun shown(ctx: Context): AdbdKeep.State? {
        val now = now()
        seen?.let { (at, state) -> if (now - at in 0..<250) return state }
        return safe(ctx)?.also { seen = now to it }
    }

    fun available(ctx: Context) = shown(ctx)?.let(AdbdKeep::available) ?: false

    /**
     * Records the verdict so keepsHere() can answer without a context; it stays as it was until
     * keep() is called again.
     */
    fun keep(ctx: Context): AdbdKeep.Keep =
        (shown(ctx)?.let(AdbdKeep::keep) ?: AdbdKeep.Keep.NOT_OFFERED).also { lastKeep = it }

    fun keepsHere() = lastKeep == AdbdKeep.Keep.ON || lastKeep == AdbdKeep.Keep.PERSON_OFF
    fun recovering() = run != null
    /**
     * A running recovery counts as able to restart whatever the snapshot says.
     */
    fun canRestart(ctx: Context) = recovering() || (shown(ctx)?.let(AdbdKeep::canRestart) ?: false)

    /**
     * Besides a running recovery, comes back only while LinkService is running and the state turns
     * on by itself.
     */
    fun comesBack(ctx: Context) =
        recovering() || (LinkService.running != null && (shown(ctx)?.let(AdbdKeep::turnsOnItself) ?: false))

    fun standby(ctx: Context) = !recovering() && (shown(ctx)?.let(AdbdKeep::standby) ?: false)

    fun blockedOffWifi(ctx: Context) =
        shown(ctx)?.let { AdbdKeep.keep(it) == AdbdKeep.Keep.BLOCKED && !it.wifi } ?: false

    /**
     * Double-checked lazy creation; the first Flips starts from the current USB debugging setting,
     * or off if reading it throws.
     */
    private fun flips(ctx: Context): AdbdKeep.Flips {
        flips?.let { return it }
        synchronized(this) {
            flips?.let { return it }
            val fresh = AdbdKeep.Flips(runCatching { Adb.usbDebugging(ctx) }.getOrDefault(false))
            flips = fresh
            return fresh
        }
    }

    /**
     * Tells Flips about the write before the setting changes, with a call id only for CALL, so a
     * later usbChanged is classified against it. The prefs also claim the setting as RELIO's,
     * clear the person-off mark and stamp this boot.
     */
    private fun write(tether: TetherApp, why: AdbdKeep.Why): Boolean {
        flips(tether).wrote(true, now(), if (why == AdbdKeep.Why.CALL) callNow(tether) else null)
        helperStore(tether).edit()
            .putBoolean(K_BY_RELIO, true)
            .putBoolean(K_PERSON_OFF, false)
            .putString(K_ON_BOOT, bootMarker(tether))
            .apply()
        val wrote = Adb.enableUsbDebugging(tether)
        LinkLog.add(
            "call audio: USB debugging turned on so call sound does not need Wi-Fi (" +
                why.words + ")" + if (wrote) "" else ": Android refused",
        )
        // A refused write blocks further writes; an accepted write that still reads off is fed to
        // usbChanged now instead of waiting for a broadcast.
        if (!wrote) block(tether) else if (!Adb.usbDebugging(tether)) usbChanged(tether, false)
        return wrote
    }

    /** Log wording of a reason. */
    private val AdbdKeep.Why.words: String
        get() = when (this) {
            AdbdKeep.Why.LAUNCH -> "before the audio helper starts"
            AdbdKeep.Why.STOPPED -> "the audio helper stopped"
            AdbdKeep.Why.WIFI_LOST -> "this phone left Wi-Fi"
            AdbdKeep.Why.CALL -> "a call needs it"
            AdbdKeep.Why.PERSON -> "someone asked for it now"
            AdbdKeep.Why.KEEP -> "kept on while nothing is going on"
        }

    /**
     * A known boot gets a persistent marker; an unknown boot only sets blockedHere.
     */
    private fun block(tether: TetherApp) {
        val boot = Adb.boot(tether)
        if (boot.known) helperStore(tether).edit().putString(K_BLOCKED, TcpModeBoot.marker(boot)).apply()
        else blockedHere = true
        LinkLog.add(
            "call audio: USB debugging does not stay on here: RELIO stops turning it on " +
                "until this phone restarts or someone taps for it",
        )
    }

    private fun bootMarker(ctx: Context) = Adb.boot(ctx).takeIf { it.known }?.let(TcpModeBoot::marker)

    /**
     * Runs once per process. With USB debugging on and claimed by RELIO, the boot marker moves to
     * this boot. With it off and offWasPersons true, it is marked as the person's choice and
     * unclaimed. Otherwise, if RELIO had claimed it, the change is only logged.
     */
    fun start(tether: TetherApp) {
        if (!started.compareAndSet(false, true)) return
        flips(tether)
        val store = helperStore(tether)
        val usb = Adb.usbDebugging(tether)
        val ours = runCatching { store.getBoolean(K_BY_RELIO, false) }.getOrDefault(false)
        if (usb) {
            if (ours) store.edit().putString(K_ON_BOOT, bootMarker(tether)).apply()
        } else if (AdbdKeep.offWasPersons(
                ours,
                usb,
                runCatching { store.getString(K_ON_BOOT, null) }.getOrNull(),
                Adb.boot(tether),
            )
        ) {
            store.edit().putBoolean(K_PERSON_OFF, true).putBoolean(K_BY_RELIO, false).apply()
        } else if (ours) {
            LinkLog.add("call audio: USB debugging is off since this phone restarted (RELIO had turned it on)")
        }
    }

    fun ownWrite(ctx: Context, on: Boolean) = flips(ctx).own(on, now())

    /**
     * Flips classifies the change. ON clears every block and the back-off, PERSON and CALL_FLIP
     * record the person's choice, FLIP only logs, BLOCKED blocks, and NONE returns without a
     * status refresh.
     */
    fun usbChanged(tether: TetherApp, on: Boolean) {
        when (flips(tether).changed(on, now(), callNow(tether))) {
            AdbdKeep.Flips.Seen.NONE -> return
            AdbdKeep.Flips.Seen.ON -> {
                helperStore(tether).edit()
                    .remove(K_PERSON_OFF)
                    .remove(K_BLOCKED)
                    .putBoolean(K_BY_RELIO, false)
                    .apply()
                blockedHere = false
                failedAt = 0
                pause.end()
            }
            AdbdKeep.Flips.Seen.PERSON -> {
                helperStore(tether).edit()
                    .putBoolean(K_PERSON_OFF, true)
                    .putBoolean(K_BY_RELIO, false)
                    .apply()
                LinkLog.add(
                    "call audio: USB debugging was turned off on this phone: RELIO turns it " +
                        "on again only when a call needs it or someone asks",
                )
            }
            AdbdKeep.Flips.Seen.FLIP -> LinkLog.add(
                "call audio: USB debugging went off again right after RELIO turned it on (once more is tried)",
            )
            AdbdKeep.Flips.Seen.CALL_FLIP -> {
                helperStore(tether).edit()
                    .putBoolean(K_PERSON_OFF, true)
                    .putBoolean(K_BY_RELIO, false)
                    .apply()
                LinkLog.add(
                    "call audio: USB debugging went off again in the call RELIO had turned it on for (once more is tried)",
                )
            }
            AdbdKeep.Flips.Seen.BLOCKED -> block(tether)
        }
        changed(tether)
    }

    /**
     * Blocks the caller. After a write it waits 700 ms, then polls every 250 ms for at most 8 s.
     * When TCP mode was set for this boot, it stops once Settle reports the port probes settled;
     * otherwise it stops after a fixed 2.5 s, so about 2.5 to 2.75 s in all.
     */
    @Throws(InterruptedException::class)
    fun beforeLaunch(ctx: Context) {
        val tether = tapp(ctx) ?: return
        val before = safe(ctx) ?: return
        if (!AdbdKeep.mayWrite(AdbdKeep.Why.LAUNCH, before) || !write(tether, AdbdKeep.Why.LAUNCH)) return
        val begun = now()
        val settle = AdbdKeep.Settle(begun, true)
        Thread.sleep(700)
        while (now() - begun < 8_000) {
            val settled = if (before.tcpSet) settle.feed(now(), Adb.tcpOpen(tether, 0L)) else now() - begun >= 2_500
            if (settled) break
            Thread.sleep(250)
        }
    }

    fun helperStopped(ctx: Context, livedMs: Long) {
        val tether = tapp(ctx) ?: return
        // A false result from returns means the helper came back too often: any recovery ends, the
        // failure time is set, and a pause starts unless a call is going.
        val went = returns.went(now(), livedMs, callNow(tether))
        // A life of 3_000 ms adds one, a life of 6_000 ms resets to 0, and so does a negative one.
        shortLives = if (livedMs in 0..<5_000) shortLives + 1 else 0
        if (!went) {
            run?.let { end(tether, it) }
            failedAt = now().coerceAtLeast(1)
            if (!callGoing(tether)) pause.begin(now(), AdbdKeep.failedFor(maxOf(failures, returns.caps)))
            LinkLog.add(
                "call audio: the audio helper came back and went again too often: " +
                    "RELIO pauses before it tries again",
            )
            changed(tether)
            return
        }
        // Repeated short lives are only logged; no recovery is started for them.
        if (shortLives > 3) {
            LinkLog.add(
                "call audio: the audio helper went $shortLives times right after its " +
                    "start: tried again with the usual pauses",
            )
            return
        }
        // begin() never relabels a running recovery with STOPPED, so an existing recovery keeps
        // its reason.
        begin(tether, AdbdKeep.Why.STOPPED)
    }

    fun paused() = pause.on(now())
    /**
     * Clears the back-off counters and the cached state, but leaves any pause running.
     */
    fun helperUp() { failedAt = 0L; failures = 0; seen = null }
    /** Someone needs the sound now: ends the pause and, on standby and outside a call,
     *  starts a recovery. */
    fun needed(ctx: Context) {
        val tether = tapp(ctx) ?: return
        pause.end()
        if (callGoing(tether)) return
        if (standby(tether)) begin(tether, AdbdKeep.Why.PERSON)
    }

    /** After a short grace, watches whether the helper survives Wi-Fi going and brings
     *  it back when it does not. */
    fun wifiLost(tether: TetherApp) {
        // Takes the time and the helper pid before Wi-Fi went; the check runs 1.2 s later on the
        // timer and does nothing if Wi-Fi is back by then.
        val leftAt = now()
        val pidBefore = runCatching { tether.hub.helper.pidSince(5_000) }.getOrDefault(-1)
        timer.schedule(
            {
                runCatching {
                    if (Adb.onWifi(tether)) return@runCatching
                    // Only reads and reschedules itself, so the helper decision below is not
                    // delayed.
                    watchLoss(tether, leftAt, pidBefore)
                    val now = state(tether)
                    when {
                        // A helper that is down gets a recovery labelled CALL or WIFI_LOST; a
                        // helper that is up only gets a write when mayWrite allows it.
                        !now.helperUp -> begin(tether, if (now.callGoing) AdbdKeep.Why.CALL else AdbdKeep.Why.WIFI_LOST)
                        AdbdKeep.mayWrite(AdbdKeep.Why.WIFI_LOST, now) -> write(tether, AdbdKeep.Why.WIFI_LOST)
                        else -> {}
                    }
                }.onFailure { Log.w(TAG, "keep sound: ${it.javaClass.simpleName}") }
            },
            1_200,
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * A null verdict means undecided, so it checks again every second on the timer; UNKNOWN is
     * dropped; other verdicts are stored in WifiLossVerdicts and logged.
     */
    private fun watchLoss(tether: TetherApp, leftAt: Long, pidBefore: Int) {
        val pidNow = runCatching { tether.hub.helper.pidSince(0) }.getOrDefault(-1)
        val verdict = AdbdKeep.wifiLoss(pidBefore, pidNow, Adb.onWifi(tether), now() - leftAt)
        when (verdict) {
            null -> timer.schedule({ runCatching { watchLoss(tether, leftAt, pidBefore) } }, 1_000, TimeUnit.MILLISECONDS)
            AdbdKeep.WifiLoss.UNKNOWN -> {}
            else -> {
                WifiLossVerdicts.add(tether, verdict)
                LinkLog.add(
                    "call audio without Wi-Fi: " + when (verdict) {
                        AdbdKeep.WifiLoss.SURVIVED -> "the audio helper kept running (pid $pidNow)"
                        AdbdKeep.WifiLoss.RETURNED ->
                            "the audio helper came back ${(now() - leftAt) / 1_000} s after Wi-Fi went (pid $pidNow)"
                        else -> "the audio helper did not come back within 35 s"
                    },
                )
            }
        }
    }
    /** Clears the failure back-off. */
    fun newChance() { failedAt = 0L; failures = 0; pause.end() }

    /** A new call id clears the back-off once, so every call gets its own attempt. */
    fun callNeeds(ctx: Context) {
        val tether = tapp(ctx) ?: return
        val call = callNow(tether)
        if (call != null && call != lastCall) {
            lastCall = call
            failedAt = 0
        }
        // A running recovery is relabelled CALL, and begin() never replaces that label afterwards;
        // otherwise a recovery starts only when adbd's port does not answer.
        run?.let { it.why = AdbdKeep.Why.CALL; return }
        if (!Adb.tcpOpen(tether)) begin(tether, AdbdKeep.Why.CALL)
    }

    /** Whether the helper kick should be held back for now. */
    fun holdsKick(ctx: Context, busy: Boolean): Boolean {
        // A running recovery decides; during a call the pause ends and the kick is never held;
        // otherwise it is held while paused or on standby.
        if (!busy) lastCall = null
        run?.let { return it.holds }
        if (busy) { pause.end(); return false }
        return paused() || standby(ctx)
    }

    /** Someone asked for it: clears every block and back-off, then restarts or writes. */
    fun personAsks(ctx: Context) {
        val tether = tapp(ctx) ?: return
        flips(tether).reset()
        helperStore(tether).edit().remove(K_BLOCKED).remove(K_PERSON_OFF).apply()
        blockedHere = false
        failedAt = 0
        shortLives = 0
        returns.reset()
        pause.end()
        val before = safe(tether) ?: return
        // A helper that is down and can restart gets a recovery; otherwise USB debugging is
        // written when allowed.
        if (!before.helperUp && AdbdKeep.canRestart(before)) begin(tether, AdbdKeep.Why.PERSON)
        else if (AdbdKeep.mayWrite(AdbdKeep.Why.PERSON, before)) write(tether, AdbdKeep.Why.PERSON)
        changed(tether)
    }

    /**
     * With a recovery running, STOPPED changes nothing and a CALL label is kept; any other reason
     * relabels it. Otherwise mayRecover must agree, and run is claimed under the lock again
     * because another thread may have claimed it since the first check. Then the wake lock is
     * taken and the first step is queued.
     */
    private fun begin(tether: TetherApp, why: AdbdKeep.Why) {
        run?.let {
            if (why == AdbdKeep.Why.STOPPED || it.why == AdbdKeep.Why.CALL) return
            it.why = why
            return
        }
        val before = safe(tether) ?: return
        if (!AdbdKeep.mayRecover(why, before)) return
        val recovery = AdbdKeep.Recovery(now(), why)
        synchronized(this) {
            if (run != null) return
            run = recovery
        }
        wake(tether, true)
        timer.execute { step(tether, recovery) }
        changed(tether)
    }

    /**
     * Each pass feeds a fresh snapshot and a port probe to r.step, acts on the result and
     * reschedules itself 250 ms later; UP, GIVE_UP and STAND_DOWN end the loop. Any throw also
     * ends the recovery, which releases the wake lock.
     */
    private fun step(tether: TetherApp, r: AdbdKeep.Recovery) {
        runCatching {
            if (run != r) return
            val helper = tether.hub.helper
            val state = state(tether)
            val tcp = Adb.tcpOpen(tether, 0L)
            val recovered = r.step(
                now(),
                state.helperUp,
                helper.starting,
                tcp,
                state.usb,
                AdbdKeep.mayWrite(r.why, state),
                state.wifi && Adb.adbWifiOn(tether),
            )
            when (recovered) {
                AdbdKeep.Recovery.Step.UP -> {
                    failures = 0
                    returns.came()
                    LinkLog.add(
                        "call audio: call sound is back ${tenths(now() - r.startedAt)} s after it " +
                            "stopped, without asking for Wi-Fi",
                    )
                    end(tether, r)
                    return
                }
                AdbdKeep.Recovery.Step.GIVE_UP -> {
                    failedAt = now().coerceAtLeast(1)
                    failures++
                    // Port silent while USB debugging is on: drop the TCP mode noted for this boot.
                    if (!tcp && state.usb) runCatching { Adb.forgetTcpSet(tether) }
                    val usb = if (state.usb) "on" else "off"
                    val port = if (tcp) "answers" else "does not answer"
                    LinkLog.add(
                        "call audio: call sound did not come back within 30 s " +
                            "(USB debugging $usb, adbd's port $port${helper.failure?.let { ", $it" }.orEmpty()})",
                    )
                    end(tether, r)
                    return
                }
                AdbdKeep.Recovery.Step.LAUNCH -> helper.kickNow()
                AdbdKeep.Recovery.Step.WRITE -> write(tether, r.why)
                AdbdKeep.Recovery.Step.STAND_DOWN -> {
                    end(tether, r)
                    return
                }
                AdbdKeep.Recovery.Step.WAIT -> {}
            }
            timer.schedule({ step(tether, r) }, 250, TimeUnit.MILLISECONDS)
        }.onFailure {
            Log.w(TAG, "keep sound: ${it.javaClass.simpleName}: ${it.message}")
            end(tether, r)
        }
    }

    /**
     * Clears run only if it is still this recovery, but always releases the wake lock and
     * refreshes status.
     */
    private fun end(tether: TetherApp, r: AdbdKeep.Recovery) {
        synchronized(this) { if (run == r) run = null }
        wake(tether, false)
        changed(tether)
    }

    /**
     * 2_340 ms gives "2.3"; Locale.ROOT keeps the dot whatever the phone's language.
     */
    private fun tenths(ms: Long) = String.format(Locale.ROOT, "%.1f", ms / 1_000.0)

    @Synchronized
    private fun wake(ctx: Context, on: Boolean) {
        runCatching {
            val lock = wake ?: ctx.getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "relio:keep-sound")
                ?.also { it.setReferenceCounted(false); wake = it } ?: return
            if (on) lock.acquire(35_000) else if (lock.isHeld) lock.release()
        }
    }

    /** After the person approved USB debugging: clears the blocks and the back-off. */
    fun approved(ctx: Context, again: Boolean) {
        val store = helperStore(ctx)
        val ours = runCatching { store.getBoolean(K_BY_RELIO, false) }.getOrDefault(false)
        // K_BY_RELIO is recomputed by AdbdKeep.mineAfterApproval from the previous claim and the
        // current setting.
        store
            .edit()
            .remove(K_PERSON_OFF)
            .remove(K_BLOCKED)
            .putBoolean(K_BY_RELIO, AdbdKeep.mineAfterApproval(again, ours, Adb.usbDebugging(ctx)))
            .apply()
        blockedHere = false
        failedAt = 0
        failures = 0
        shortLives = 0
        returns.reset()
        pause.end()
    }

    /**
     * Turning on stamps the first tell and then acts as the person asking.
     */
    fun setOn(tether: TetherApp, value: Boolean) {
        tether.prefs.edit().putBoolean(KEY_ON, value).apply()
        LinkLog.add("call audio: Keep Call Sound Without Wi-Fi is ${if (value) "on" else "off"}")
        if (value) {
            markTold(tether)
            personAsks(tether)
            return
        }
        // Turning off undoes only what RELIO turned on, and never during a call.
        val mine = helperStore(tether).getBoolean(K_BY_RELIO, false)
        if (mine && Adb.usbDebugging(tether) && !callGoing(tether)) {
            // Tells Flips before the setting changes so the resulting usbChanged is classified
            // against it.
            flips(tether).wrote(false, now())
            Adb.enableUsbDebugging(tether, false)
            LinkLog.add("call audio: USB debugging turned off again (RELIO had turned it on)")
        }
        helperStore(tether).edit().putBoolean(K_BY_RELIO, false).remove(K_PERSON_OFF).apply()
        changed(tether)
    }

    /**
     * Returns without writing when the app or its prefs are missing.
     */
    fun markTold(ctx: Context) {
        val tether = tapp(ctx) ?: return
        val prefs = tether.prefs ?: return
        // Stamped only the first time.
        if (prefs.getLong("usb_keepalive_consent_at", 0) != 0L) return
        prefs.edit().putLong("usb_keepalive_consent_at", System.currentTimeMillis()).apply()
    }

    /**
     * False when the state cannot be read.
     */
    fun untold(ctx: Context) = safe(ctx)?.let { AdbdKeep.available(it) && it.on && !it.told } ?: false

    /** Periodic check while idle: tells once, otherwise recovers or keeps USB debugging on. */
    fun tick(tether: TetherApp, busy: Boolean) {
        // Does nothing while busy, recovering or pairing. While the person is still untold and
        // notifications are off, it returns every time, so no recovery or write happens until the
        // notice can be posted.
        if (busy || recovering() || PairWatch.busy()) return
        if (untold(tether)) {
            if (notificationsOn(tether)) {
                postTold(tether)
                markTold(tether)
                LinkLog.add("call audio: told once that RELIO keeps USB debugging on so call sound works without Wi-Fi")
                changed(tether)
            }
            return
        }
        val now = safe(tether) ?: return
        // Recovers only when the helper is down, Wi-Fi is off and adbd's port does not answer, so
        // a port that answers leaves a return to the helper.
        val recover = !now.helperUp && !now.wifi && !Adb.tcpOpen(tether, 0L) &&
            AdbdKeep.mayRecover(AdbdKeep.Why.KEEP, now)
        if (recover) {
            begin(tether, AdbdKeep.Why.KEEP)
            return
        }
        if (AdbdKeep.mayWrite(AdbdKeep.Why.KEEP, now)) write(tether, AdbdKeep.Why.KEEP)
    }

    /**
     * A missing "setup" channel makes importance null, which is not IMPORTANCE_NONE, so it counts
     * as on.
     */
    private fun notificationsOn(ctx: Context): Boolean =
        ctx.getSystemService(NotificationManager::class.java)?.let {
            it.areNotificationsEnabled() && it.getNotificationChannel("setup")?.importance != NotificationManager.IMPORTANCE_NONE
        } ?: false

    /**
     * The PendingIntent reuses NOTIF_TOLD as its request code, and FLAG_UPDATE_CURRENT refreshes
     * the extras of an earlier one. A tap opens MainActivity on the usb-debugging page; a failure
     * to post is swallowed.
     */
    private fun postTold(ctx: Context) {
        val local = RelioLocale.localized(ctx)
        val text = local.getString(R.string.st_usb_keep_on_text)
        val open = Intent(ctx, MainActivity::class.java)
            .setAction("com.example.relio.action.FIX")
            .putExtra("page", "usb-debugging")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val note = Notification.Builder(ctx, "setup")
            .setSmallIcon(R.drawable.ic_tether)
            .setContentTitle(local.getString(R.string.mn_keep_without_wifi))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(
                PendingIntent.getActivity(ctx, NOTIF_TOLD, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
            .setGroup("relio-keep")
            .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
            .setAutoCancel(true)
            .build()
        runCatching { ctx.getSystemService(NotificationManager::class.java)!!.notify(NOTIF_TOLD, note) }
    }

    /** Opens developer options and counts it as the person asking. */
    fun openSettings(activity: Activity) {
        runCatching { activity.startActivity(Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")) }
        // personAsks runs on its own thread whether or not the settings screen opened.
        Thread({ personAsks(activity) }, "keep-sound-ask").apply { isDaemon = true }.start()
    }

    /**
     * Builds one status line from the same snapshot, and ends with the stored Wi-Fi loss verdicts
     * when any exist.
     */
    fun report(ctx: Context) = safe(ctx)?.let {
        "${AdbdKeep.keep(it).wire ?: "not offered"}, USB debugging ${if (it.usb) "on" else "off"}, " +
            "adbd's port ${if (it.tcpSet) "set for this boot" else "not set for this boot"}, " +
            "${if (AdbdKeep.canRestart(it)) "can come back without Wi-Fi" else "cannot come back without Wi-Fi"}" +
            "${if (it.failed) ", the last try failed" else ""}" +
            "${if (recovering()) ", coming back now" else ""}" +
            WifiLossVerdicts.line(ctx)?.let { "; leaving Wi-Fi here so far: $it" }.orEmpty()
    } ?: "not known"
}
