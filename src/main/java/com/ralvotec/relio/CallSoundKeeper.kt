package com.ralvotec.relio

import android.app.Activity
import android.app.Application
import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.adb.AdbPairing
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.max
import kotlin.math.min

// Keeps the helper reachable outside calls: watches the debugging
// switches, Wi-Fi and the app's screens, looks on a timer, and logs
// what changes. The decisions are KeeperRules'.
object CallSoundKeeper {
    const val LOG: String = "RelioSetup"

    private fun now(): Long = SystemClock.elapsedRealtime()

    // Logging must never throw.
    fun log(line: String) {
        runCatching { RelioLogRing.add(LOG, KeeperRules.clean(line)) }
    }

    private val main: Handler = Handler(Looper.getMainLooper())
    private val timer: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "relio-keeper").apply { isDaemon = true }
        }
    private val pool: ExecutorService =
        Executors.newCachedThreadPool { r ->
            Thread(r, "relio-keeper-run").apply { isDaemon = true }
        }

    private var next: ScheduledFuture<*>? = null
    private var dueAt: Long = Long.MAX_VALUE

    @Volatile
    private var app: TetherApp? = null

    // Identity of the activity in front, 0 if none.
    @Volatile
    private var front: Int = 0

    // When an activity was last paused.
    @Volatile
    private var pausedAt: Long = 0L

    // When the grants may be asked for again, and how often they were.
    @Volatile
    private var grantDueAt: Long = 0L
    @Volatile
    private var grantTries: Int = 0

    // Set on coming back or starting over; cleared once nothing is
    // starting.
    @Volatile
    private var returned: Boolean = false

    // Start of the current stretch without a usable helper, 0 if none.
    @Volatile
    private var since: Long = 0L

    // The line we last said, so it is said once.
    private var said: String = ""

    // Whether the connect plan had steps on the last look.
    private var wasReachable: Boolean = false

    // Whether the helper was usable on the last look, and whether the
    // process age was already logged.
    private var wasUsable: Boolean = false
    private var startSaid: Boolean = false

    // The grants line we last said, so it is said once.
    private var grantSaid: String = ""

    // The first way of the current plan, lower case.
    private var way: String? = null

    @Volatile
    private var planWhy: String? = null

    // Tracks which activity is in front.
    private val screens: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(a: Activity) {
            front = System.identityHashCode(a)
            back()
        }

        override fun onActivityPaused(a: Activity) {
            // Front is only cleared when the paused activity is still the one recorded, so a
            // resume already handled is not undone.
            if (front == System.identityHashCode(a)) front = 0
            pausedAt = now()
        }

        override fun onActivityCreated(a: Activity, b: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        override fun onActivityDestroyed(a: Activity) {}
    }

    // One of the watched debugging settings changed.
    fun setting(a: TetherApp, key: String?) {
        if (key == null) return
        // Keys other than the three watched ones return here without logging or acting.
        val on = when (key) {
            "adb_enabled" -> Adb.usbDebugging(a)
            "development_settings_enabled" -> RelioSetup.developerOptionsOn(a)
            "adb_wifi_enabled" -> Adb.adbWifiOn(a)
            else -> return
        }
        log(
            when (key) {
                "adb_enabled" -> "USB debugging "
                "adb_wifi_enabled" -> "Wireless debugging "
                else -> "Developer options "
            } + if (on) "on" else "off"
        )
        if (key == "adb_wifi_enabled" && on) PairWatch.wirelessOn(a)
        if (key == "adb_enabled") {
            // USB debugging switched on by someone else asks for the key again.
            if (on && !AdbdKeepLive.ownWrite(a, true)) Adb.keyAsk.again()
            runCatching { AdbdKeepLive.usbChanged(a, on) }
        }
        // A settings change makes the grants worth asking for from the first try again.
        grantTries = 0
        changed(a)
    }

    // Logs a Wi-Fi change while paired and the helper is down, outside calls.
    fun wifiSaid(a: TetherApp, what: String) {
        if (paired(a) && !RelioSetup.helperRunning(a) && !inCall(a)) log("Wi-Fi $what")
    }

    fun changed(a: TetherApp) {
        grantDueAt = 0L
        if (paired(a) && !RelioSetup.helperRunning(a) && !inCall(a)) begin(a)
        soon(1500L)
        runCatching { a.hub.refresh() }
    }

    fun poke(a: TetherApp) {
        attach(a)
        soon(0L)
    }

    // Restarts the helper a moment later, unless a call or a running
    // helper is in the way by then.
    private fun begin(a: TetherApp) {
        since = now()
        RelioHealthLive.startedAgain()
        main.postDelayed({
            pool.execute {
                // The check is repeated on the pool after the delay, since a call or a helper may
                // have come since.
                if (!inCall(a) && !RelioSetup.helperRunning(a)) a.hub.helper.again()
            }
        }, 1500L)
    }

    // The card's "Try Again" button. Returns whether it actually acted:
    // not during a call and not while pairing is busy.
    fun tryAgain(a: TetherApp): Boolean {
        attach(a)
        if (inCall(a)) return false
        if (PairWatch.busy()) return false
        startOver(a, "Try Again")
        pool.execute {
            runCatching {
                if (RelioSetup.helperRunning(a)) return@runCatching
                Adb.reset()
                AdbdKeepLive.personAsks(a)
                // With Secure Settings, wireless debugging can be switched on here.
                val wm = GatewayPrereqsLive.wifiNets(a).firstOrNull()
                if (wm != null && Adb.hasSecureSettings(a) && !Adb.adbWifiOn(a)) {
                    GatewayPrereqsLive.enableWirelessDebugging(a, wm, a.hub.callBusy()) {
                        a.hub.callBusy()
                    }
                }
                if (!a.hub.helper.tryConnect() || !RelioSetup.helperRunning(a)) a.hub.helper.again()
            }.onFailure { Log.w("Tether", "keeper: try again", it) }
            soon(0L)
        }
        // True only means the start-over was done. The connecting itself goes on in the
        // background.
        return true
    }

    // Starts the keeper's reading over and logs why.
    fun startOver(a: TetherApp, why: String) {
        attach(a)
        log(why)
        since = now()
        grantDueAt = 0L
        grantTries = 0
        returned = true
        Adb.keyAsk.again()
        RelioHealthLive.startedAgain()
        runCatching { a.hub.refresh() }
    }

    // An activity of the app came to the front.
    fun resumed(activity: Activity, a: TetherApp) {
        front = System.identityHashCode(activity)
        attach(a)
        back()
    }

    // Coming back after a real pause makes the grants due again.
    private fun back() {
        if (KeeperRules.cameBack(pausedAt, now())) {
            grantDueAt = 0L
            grantTries = 0
            returned = true
        }
        soon(0L)
    }

    @Synchronized
    fun attach(a: TetherApp) {
        RelioSetup.here(a)
        // Everything below runs once per process. RelioSetup.here above runs on every call.
        if (app != null) return
        app = a
        // An existing listener is kept, not replaced.
        if (a.hub.helper.onChange == null) a.hub.helper.onChange = { a.hub.refresh() }
        runCatching { AdbdKeepLive.start(a) }
        runCatching { a.registerActivityLifecycleCallbacks(screens) }
        val observer = object : ContentObserver(main) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                setting(a, uri?.lastPathSegment)
            }
        }
        listOf("adb_enabled", "development_settings_enabled", "adb_wifi_enabled").forEach {
            runCatching {
                a.contentResolver.registerContentObserver(Settings.Global.getUriFor(it), false, observer)
            }.onFailure { e ->
                Log.w("Tether", "keeper: setting $it not observed", e)
            }
        }
        // The first onAvailable only reports the Wi-Fi already joined.
        runCatching {
            (a.getSystemService(ConnectivityManager::class.java))?.registerNetworkCallback(
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                object : ConnectivityManager.NetworkCallback() {
                    // Starts true only when already on Wi-Fi at registration, so that network's
                    // first onAvailable is not logged as a join.
                    private var first: Boolean = Adb.onWifi(a)
                    override fun onAvailable(network: Network) {
                        if (first) {
                            first = false
                            soon(0L)
                            return
                        }
                        wifiSaid(a, "joined")
                        changed(a)
                    }
                    // After a loss, the next onAvailable is a real join.
                    override fun onLost(network: Network) { first = false; wifiSaid(a, "left"); soon(1500L) }
                }
            )
        }.onFailure { Log.w("Tether", "keeper: Wi-Fi not observed", it) }
        soon(0L)
    }

    private fun processStart(): Long =
        runCatching { Process.getStartElapsedRealtime() }.getOrDefault(now())

    // Whether a call is going on or ringing; a check that fails counts
    // as no.
    fun inCall(a: TetherApp): Boolean {
        if (RelioSetup.inCall()) return true
        if (runCatching { a.hub.callBusy() }.getOrDefault(false)) return true
        if (runCatching {
                // Ringing counts as a call, as well as being in one.
                val mode = a.getSystemService(AudioManager::class.java)!!.mode
                mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE
            }.getOrDefault(false)) return true
        return runCatching { SoundVerdictLive.running().first }.getOrDefault(false)
    }

    fun paired(ctx: Context): Boolean =
        (ctx.applicationContext as? TetherApp)?.prefs?.getBoolean("adb_paired", false) == true

    /**
     * No stretch under way counts as young.
     */
    fun young(): Boolean = since == 0L || KeeperRules.young(since, now())

    // Whether debugging is off in a way that does not come back by itself.
    fun debuggingOff(a: TetherApp): Boolean =
        paired(a)
            && !AdbdKeepLive.comesBack(a)
            && KeeperRules.debuggingOff(
                planWhy, Adb.onWifi(a), Adb.adbWifiOn(a), Adb.hasSecureSettings(a), young()
            )

    private fun look() {
        val a = app ?: return
        // The due time is cleared before anything else, so a soon() made during this look, and the
        // closing soon(wait), set a fresh time instead of keeping the one that just fired.
        started()
        // Unpaired, the stretch and plan reason are dropped and the state is looked at once a
        // minute.
        if (!paired(a)) {
            planWhy = null
            since = 0L
            soon(KeeperRules.BACK_MS)
            return
        }
        if (inCall(a)) {
            // During a call, looks come every 5 s with a screen in front, otherwise every minute.
            soon(if (front != 0) KeeperRules.FRONT_MS else KeeperRules.BACK_MS)
            return
        }
        var wait = KeeperRules.BACK_MS
        runCatching {
            var f = facts(a)
            // When the plan says find, a connect is tried once first, and the facts are read again
            // so the remaining steps see its result.
            if (KeeperRules.Step.FIND in KeeperRules.steps(f, false) && !f.starting) {
                a.hub.helper.tryConnect()
                f = facts(a)
            }
            // Right after coming back, a refused start is tried again in full.
            val patient = returned && Adb.legacyRefusedAt > 0L
            // Grants only count as due once now reaches grantDueAt. A grantDueAt of 0 makes them
            // due at once.
            val steps = KeeperRules.steps(f, now() >= grantDueAt)
            if (KeeperRules.Step.GRANT in steps) grants(a)
            // The call is checked again because grants() may have taken up to 45 seconds.
            if (KeeperRules.Step.START in steps && !inCall(a)) {
                if (since == 0L && !f.usable) since = now()
                if (patient) a.hub.helper.again() else a.hub.helper.kick()
            }
            // The returned flag outlives the look only while a start is under way.
            if (!f.starting) returned = false
            if (f.usable && !f.grantsLeft) RelioSetup.grantsDone(a)
            if (!f.usable) {
                if (f.paired && since == 0L) since = now()
            } else since = 0L
            wait = KeeperRules.next(front != 0, f, grantDueAt - now())
            note(a, f)
        }.onFailure { Log.w("Tether", "keeper", it) }
        soon(wait)
    }

    // Schedules the next look no later than ms from now.
    @Synchronized
    fun soon(ms: Long) {
        dueAt = min(dueAt, now() + ms)
        // A later request never pushes back an earlier one: with a look due in 5000 ms,
        // soon(60000) keeps 5000, and soon(0) brings it forward to now.
        next?.cancel(false)
        // The earlier future is already cancelled here, so if scheduling throws, next stays null
        // and no look is pending until the next soon().
        next = runCatching {
            timer.schedule(Runnable { look() }, max(0L, dueAt - now()), TimeUnit.MILLISECONDS)
        }.getOrNull()
    }

    @Synchronized
    private fun started() {
        // Long.MAX_VALUE means nothing is due, so the next min() in soon() takes whatever is
        // asked.
        dueAt = Long.MAX_VALUE
    }

    // Collects what KeeperRules decides on.
    private fun facts(a: TetherApp): KeeperRules.Facts {
        val h = a.hub.helper
        val run = RelioSetup.helperRunning(a)
        val granted = RelioSetup.grantsLeft(a).isEmpty()
        val missing = !granted
        // The plan is only worked out when the helper is down or grants are missing. Otherwise it
        // is null, and way and planWhy are cleared.
        val plan = if (run && granted) null else Adb.plan(a, true)
        planWhy = plan?.why
        way = plan?.steps?.firstOrNull()?.way?.name?.lowercase()
        // A way that just opened makes the grants due at once.
        val reachable = plan?.steps?.isNotEmpty() == true
        // This only fires on a change from no steps to some steps, not on every look while
        // reachable.
        if (reachable && !wasReachable) grantDueAt = 0L
        wasReachable = reachable
        val refused = Adb.legacyRefusedAt
        val pair = paired(a)
        val call = inCall(a)
        val working = PairWatch.busy()
        val usable = h.connected && !h.isStale
        val frozen = h.connected && h.isStale
        val starting = h.starting || AdbdKeepLive.recovering()
        val proofHeld = h.proofHeld()
        // A refused start is waited out for a while, unless the person came back.
        val kickRefused = if (refused > 0L && !returned) {
            val refusedWait = KeeperRules.refusedWait(Adb.keyAsk.times)
            // The range starts at 0, so a refusal time later than now is not waited out. Example:
            // refused 10000 ms ago with a 30000 ms wait gives 10000 in 0 until 30000, so true.
            now() - refused in 0L until refusedWait
        } else false
        return KeeperRules.Facts(
            true,
            pair,
            call,
            working,
            usable,
            frozen,
            run,
            starting,
            reachable,
            proofHeld,
            kickRefused,
            missing,
            AdbdKeepLive.paused(),
        )
    }

    // Asks for the missing grants again, waiting at most 45 seconds for
    // an answer, and logs the outcome once.
    private fun grants(a: TetherApp) {
        val before = RelioSetup.grantsLeft(a)
        var silent: String? = null
        val f = pool.submit(Runnable { Adb.bootstrap(a, true) })
        try {
            // This waits at most 45 seconds. On timeout the asking is stopped, the task is
            // interrupted, and Adb is reset, so a hung bootstrap does not hold up the next look.
            f.get(KeeperRules.GRANT_LIMIT_MS, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            RelioSetup.stopGrants()
            f.cancel(true)
            Adb.reset()
            silent = "no answer"
        } catch (e: Throwable) {
            // Failures thrown inside the task arrive wrapped, so the cause gives the reason.
            silent = AdbPairing.shortReason(e.cause ?: e)
        }
        val missing = RelioSetup.grantsLeft(a)
        grantTries++
        grantDueAt = now() + KeeperRules.grantEvery(grantTries)
        val absent = RelioSetup.missingItems(a)
        val still = before.filter { it in absent }
        val asked = before.joinToString(" ")
        val how = silent ?: if (still.isEmpty()) "all there" else "still missing ${still.joinToString(" ")}"
        val line = "grants asked for again ($asked): $how"
        if (line != grantSaid) {
            grantSaid = line
            log(line)
        }
        if (missing != before) {
            // Any change in what is missing, better or worse, restarts the spacing from the first
            // try.
            grantTries = 0
            RelioSetup.changed()
        }
    }

    // Tells RelioSetup when usability changed, and outside calls logs the
    // state line once per change.
    private fun note(a: TetherApp, f: KeeperRules.Facts) {
        if (f.usable != wasUsable) {
            wasUsable = f.usable
            RelioSetup.changed()
        }
        if (inCall(a)) return
        // The process age is logged once per process, the first time the helper is seen unusable
        // outside a call.
        if (!f.usable && !startSaid) {
            startSaid = true
            log("RELIO's process started ${(now() - processStart()) / 1000} s ago")
        }
        val said = if (f.usable) "ready" else RelioSetup.callSound(a)
        val report = if (f.usable) null else runCatching {
            RelioHealth.callSoundCode(RelioHealthLive.inputs(a, true).callSound)
        }.getOrNull()
        val line = KeeperRules.line(
            said, report, f, Adb.onWifi(a), RelioSetup.developerOptionsOn(a),
            Adb.adbWifiOn(a), Adb.usbDebugging(a), Adb.hasSecureSettings(a), way,
            a.hub.helper.failure
        )
        // The state line is only logged when it differs from the last one.
        if (line != this.said) {
            this.said = line
            log(line)
        }
    }
}
