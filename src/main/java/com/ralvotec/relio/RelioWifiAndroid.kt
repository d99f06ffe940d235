/*
 * Connects the RelioWifi controller to Android by implementing its Sys interface over the helper,
 * preferences, ADB shell, tunnel and local hotspot objects. start() runs only once: it checks the
 * Wi-Fi Direct group and attaches the tunnel, then every 10 s it rechecks the group, drops cached
 * credentials when tethering has stopped, reattaches the tunnel and calls wifi.tick(). Hotspot
 * credentials read over the ADB shell are cached for 2 minutes, and failed reads back off for 1
 * minute. Shell commands run on a separate pool so the waiting thread can time them out. Callers
 * share one instance through get(), and state changes reach every RelioNetExtension through
 * sys.changed().
 */
package com.ralvotec.relio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.os.UserManager
import android.util.Log
import app.tether.R
import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.link.LinkLog
import com.ralvotec.relio.tunnel.RelioTunnel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Android side of Relio's Wi-Fi control: it gives [RelioWifi] the device's state and actions and runs its
 * periodic check on a worker thread of its own.
 *
 * @param app the tether container.
 */
class RelioWifiAndroid private constructor(private val app: TetherApp) {
    /**
     * A single daemon thread, so the periodic check and work queued through execute() never
     * overlap and never keep the process alive.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "relio-wifi").apply { isDaemon = true } }
    /**
     * Gives LocalWifiGroup its own looper, so group callbacks do not run on the worker or the main
     * thread.
     */
    private val groupThread = HandlerThread("relio-wifi-direct").apply { start() }
    /** The Wi-Fi Direct group; its changes are reported through [sys]. */
    val group = LocalWifiGroup(app, app.prefs, Handler(groupThread.looper)) { sys.changed() }
    /**
     * Guards start() so that a second call does not schedule a second periodic check.
     */
    private val started = AtomicBoolean(false)
    private val tunnel: RelioTunnel = RelioTunnel.get(app)

    /** The device state and actions [RelioWifi] works with; every read degrades to a safe default on failure. */
    private val sys: RelioWifi.Sys = object : RelioWifi.Sys {
        // A failed query reads as no call in progress, so the checks can go on.
        override fun inCall(): Boolean = runCatching { app.hub.callBusy() }.getOrDefault(false)
        override fun helperRunning(): Boolean = runCatching { app.hub.helper.state().optString("state") == "running" }.getOrDefault(false)
        // Success here means ensureRunning answered null within waitMs. Any exception counts as
        // failure.
        override fun ensureHelper(waitMs: Long): Boolean = runCatching { app.hub.helper.ensureRunning(waitMs) == null }.getOrDefault(false)
        override fun kickHelper() { runCatching { app.hub.helper.kick() } }
        override fun tethering(): Boolean {
            // The tethered-interface read when it is available, the address scan otherwise.
            val read = TetherInterfaces.read(app)
            return if (read != null) TetherInterfaces.wifiTethering(read)
            else FileInterfaces.tethering(FileInterfaces.scan(), RelioFiles.get(app).hotspot?.owns() == true)
        }
        // True only when the device cannot run station and access point at once and the helper
        // reports that it needs Wi-Fi. A helper that cannot be reached reads as false.
        override fun hotspotEndsHelper(): Boolean = !LocalFileHotspot.staApConcurrency(app) && runCatching { app.hub.helper.state().optBoolean("needsWifi") }.getOrDefault(false)
        // A stored ADB pairing counts as ready even when the helper is not running.
        override fun shellReady(): Boolean = app.prefs.getBoolean("adb_paired", false) || helperRunning()
        override fun setTethering(on: Boolean): String? {
            // A missing answer and a non-empty err field both end the request before any waiting.
            // An err that reads "null" counts as no error.
            val answer = app.hub.helper.net("hotspot", on) ?: return "the helper did not answer"
            val err = answer.optString("err").takeIf { it.isNotEmpty() && it != "null" }
            if (err != null) return err
            // Give Android up to 8 s to follow the request.
            val until = SystemClock.elapsedRealtime() + 8_000
            // Polls every 250 ms, so there are at most about 32 checks within the 8 s before the
            // result is judged.
            while (tethering() != on && SystemClock.elapsedRealtime() < until) Thread.sleep(250)
            // Stopped tethering makes cached credentials stale, so they are dropped at once rather
            // than after the 2-minute cache time.
            if (!on) wifiCache = null
            runCatching { app.hub.share.refresh() }
            // The state is read again after the refresh, so a change that lands late in the wait
            // still counts as success.
            return if (tethering() == on) null else "Android did not ${if (on) "start" else "stop"} the hotspot"
        }
        override fun sharing(): Boolean = app.hub.share.sharing
        override fun setSharing(on: Boolean) {
            // The preference is saved first so the choice outlasts the process. The live flag is
            // set next, and then the share is refreshed, with any refresh failure ignored.
            app.prefs.edit().putBoolean("share_vpn", on).apply(); app.hub.share.sharing = on; runCatching { app.hub.share.refresh() }
        }
        override fun wholeVpn(): Boolean = false
        override fun proxy(): JSONObject = app.hub.share.json()
        override fun addresses(local: Boolean): JSONArray {
            val read = TetherInterfaces.read(app)
            // Null when the interface read is unavailable, which sends the code to the address
            // classification below. An empty set is not null, so a read that finds no Wi-Fi
            // interface gives no addresses.
            val kept: Set<String>? = read?.let { if (local) it.localOnly else it.tethered }?.filter { TetherInterfaces.isWifi(it) }?.toSet()
            // Only interfaces that are up, not loopback, and hold a private IPv4 address are
            // candidates.
            val all = FileInterfaces.scan().filter { it.up && !it.loopback && FileInterfaces.isPrivateV4(it.ip) }
            val usable = kept?.let { names -> all.filter { it.name in names } }
                ?: run {
                    val (stations, excluded) = FileInterfaces.networks(app)
                    // The hotspot-ownership flag is passed only for local requests, so in hotspot
                    // mode classification never credits the app's own local hotspot.
                    val binds = FileInterfaces.classify(all, stations, excluded, local && RelioFiles.get(app).hotspot?.owns() == true)
                        .filter { it.kind == if (local) "local" else "hotspot" }
                    // Maps each classified bind back to its scanned interface by IP, which
                    // provides the prefix length for the result.
                    binds.map { bind -> all.first { it.ip == bind.ip } }
                }
            // At most four distinct addresses.
            return JSONArray(usable.distinctBy { it.ip }.take(4)
                .map { JSONObject().put("ip", it.ip).put("prefix", it.prefix) })
        }
        override fun stored(): String? = app.prefs.getString("wifi_mode", null)
        // Blocks the calling thread for 1.5 s. The caller is expected to be the worker or a shell
        // thread, not the main thread.
        override fun settle() { Thread.sleep(1500) }
        override fun tetheringRestricted(): Boolean = runCatching {
            val users = app.getSystemService(UserManager::class.java) ?: return@runCatching false
            // Either restriction is enough to report tethering as restricted. The second one is
            // checked by its string name.
            users.hasUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING) || users.hasUserRestriction("no_wifi_tethering")
        }.getOrElse { false }
        override fun restartOwed(): String? = runCatching { app.prefs.getString("wifi_restart_pending", null) }.getOrNull()
        override fun setRestartOwed(mode: String?) {
            val editor = app.prefs.edit()
            if (mode == null) editor.remove("wifi_restart_pending") else editor.putString("wifi_restart_pending", mode)
            // commit() writes synchronously, so the owed restart is on disk before the caller goes
            // on. This matters if the process dies during the restart.
            editor.commit()
        }
        // The boot count is saved alongside the mode, so rebooted() can tell whether the stored
        // mode came from this boot.
        override fun store(mode: String) { app.prefs.edit().putString("wifi_mode", mode).putInt("wifi_mode_boot", bootCount()).apply() }
        // Example: the mode was stored at boot count 41 and the device now reports 42, so this
        // returns true. If boot_count cannot be read, -1 is stored, and every later call returns
        // true.
        override fun rebooted(): Boolean { val boot = app.prefs.getInt("wifi_mode_boot", -1); return boot < 0 || boot != bootCount() }
        // Each extension is told in turn. A failure inside any of them is swallowed and stops the
        // rest of that pass.
        override fun changed() { runCatching { app.hub.extensions.extensions.filterIsInstance<RelioNetExtension>().forEach { it.statusChanged() } } }
        override fun log(line: String) { Log.i(TAG, line); LinkLog.add(line) }
        override fun canTether(): Boolean? = null
        // Reports local sharing as on when the Wi-Fi Direct group is enabled or the local hotspot
        // is offered in preferences.
        override fun local(): Boolean = group.enabled || app.prefs.getBoolean("offer_local_file_hotspot", false)
        override fun setLocal(on: Boolean): JSONObject {
            if (!on) {
                // Turning off always stops the group first. The local hotspot is then stopped only
                // if it is running, and otherwise an "off" answer is built directly.
                if (group.enabled) group.enable(false)
                val lohs = getLohs()
                if (lohs?.enabled() == true) return RelioFiles.get(app).hotspot(false)
                return JSONObject().put("ok", true).put("state", "off")
            }
            if (LocalFileHotspot.permitted(app) && LocalFileHotspot.locationReady(app)) {
                // The group gives way before the local hotspot starts.
                if (group.enabled) group.enable(false)
                return RelioFiles.get(app).hotspot(true)
            }
            return RelioFiles.get(app).hotspot(true)
        }
        override fun localRefusal(): String? = when {
            // When the app lacks hotspot permission, a posted access notice lets the reason be
            // "permission"; without one it becomes "permission-app".
            !LocalFileHotspot.permitted(app) -> if (offerWifiAccess()) "permission" else "permission-app"
            !LocalFileHotspot.locationReady(app) -> "location"
            else -> null
        }
        // The group's state wins whenever it is enabled. A missing local hotspot reads as "off".
        // The result always passes through withAccessNotice.
        override fun localNow(): JSONObject = withAccessNotice(if (group.enabled) group.now() else getLohs()?.let { lohs ->
            // The hotspot's own waiting reason when it has one; otherwise its status is mapped to one.
            val creds = lohs.credentials()
            // Example: a hotspot with no waiting reason and status "call" gives "busy". Any status
            // not listed gives null.
            val reason = lohs.waitingReason() ?: when (lohs.status()) {
                "permission" -> "permission"
                "retrying" -> "failed"
                "call" -> "busy"
                "location" -> "location"
                else -> null
            }
            val state = if (lohs.enabled()) {
                if (creds != null) "on"
                else if (reason != null) "waiting"
                // Enabled with neither credentials nor a reason: still starting.
                else "starting"
            } else "off"
            JSONObject().put("state", state).also {
                if (state == "waiting") it.put("why", reason)
                // Credentials go out whenever they exist, even when the state is not "on".
                if (creds != null) it.put("wifi", JSONObject().put("ssid", creds.ssid).put("pass", creds.password).put("sae", creds.sae))
            }
        } ?: JSONObject().put("state", "off"))
        override fun labParts(): Boolean = false

        override fun tetherWifi(waitMs: Long): JSONObject? {
            val now = SystemClock.elapsedRealtime()
            // Example: credentials cached 90 s ago are returned as they are. At 130 s the cache is
            // past 120 s and a fresh read follows.
            wifiCache?.let { (at, creds) -> if (now - at < WIFI_CACHE_MS) return creds }
            // wifiFailedAt starts at -60 s, so the first read is never held back by the back-off.
            if (now - wifiFailedAt < WIFI_RETRY_MS) return null
            // Never wait more than 10 s; below the floor the read is not attempted.
            val budget = waitMs.coerceAtMost(RelioWifi.WIFI_READ_MS)
            if (budget < MIN_WIFI_READ_MS) return null
            var shortBudget = false
            // Runs on shellPool so the get() below can give up after the budget while the shell
            // call is cancelled with an interrupt.
            val answer = shellPool.submit<String?> { Adb.get(app).shell(ShellWifi.command(app.applicationInfo.sourceDir, "softap")) }
                .let { job ->
                    @Suppress("TooGenericExceptionCaught")
                    try {
                        job.get(budget, TimeUnit.MILLISECONDS)
                    } catch (e: Throwable) {
                        job.cancel(true)
                        // A timeout on a shortened budget neither resets ADB nor counts as a failed read.
                        if (e is TimeoutException && budget < RelioWifi.WIFI_READ_MS) shortBudget = true
                        else if (e is TimeoutException) runCatching { Adb.reset() }
                        Log.w(TAG, "hotspot name not read: ${(e.cause ?: e).javaClass.simpleName}")
                        null
                    }
                }
            if (shortBudget) return null
            // An answer that yields no credentials also starts the back-off, stamped with the time
            // this read began.
            val creds = answer?.let { ShellWifi.credentials(ShellWifi.parse(it)) } ?: return null.also { wifiFailedAt = now }
            wifiCache = now to creds
            return creds
        }

        // A successful read refreshes the credential cache and clears the back-off, unlike
        // tetherWifi, which has no back-off of its own here.
        override fun readSoftap(): JSONObject? = bounded("softap")?.also { remember(it) }

        // The password is passed as standard input to the shell command, not on the command line.
        override fun setSoftapPassword(pass: String): JSONObject? = bounded("setpass", pass)?.also { remember(it) }

        override fun tunnelOn(): Boolean = this@RelioWifiAndroid.tunnel.on
        override fun tunnelHolds(): Boolean = this@RelioWifiAndroid.tunnel.holds
        override fun setTunnel(on: Boolean, leftMs: Long): String? {
            val tunnel = this@RelioWifiAndroid.tunnel
            // The tunnel is given an absolute deadline of leftMs from now on the elapsed-realtime
            // clock.
            return if (on) tunnel.start(SystemClock.elapsedRealtime() + leftMs) else tunnel.stop()
        }
        override fun tunnelReport(): JSONObject? = this@RelioWifiAndroid.tunnel.report()?.let { RelioTunnel.wire(it) }
        override fun hideTunnelReport() { this@RelioWifiAndroid.tunnel.hideFinished() }
        override fun tunnelBackstopRunning(): Boolean = this@RelioWifiAndroid.tunnel.backstopRunning
        override fun cancelTunnelBackstop() { this@RelioWifiAndroid.tunnel.cancelBackstop() }
        override fun clearTunnelOwedIfOn(): Boolean = this@RelioWifiAndroid.tunnel.clearOwedIfOn()
        // Uses nanoseconds of elapsed realtime, which count time in deep sleep and never move
        // backwards.
        override fun stamp(): Long = SystemClock.elapsedRealtimeNanos()
        /** Committed at once so the mark survives the process. */
        override fun tunnelOwed(): Boolean = runCatching { app.prefs.getBoolean("wifi_tunnel_owed", false) }.getOrDefault(false)
        // A false value removes the key instead of storing false, so the getter's default covers
        // it.
        override fun setTunnelOwed(owed: Boolean) { app.prefs.edit().run { if (owed) putBoolean("wifi_tunnel_owed", true) else remove("wifi_tunnel_owed") }.commit() }

        private fun getLohs(): LocalFileHotspot? {
            val files = RelioFiles.get(app)
            return files.hotspot
        }

        // Null is passed through from LocalFileHotspot as an unknown answer.
        override fun vpn(): Boolean? = LocalFileHotspot.usesVpn(app)
    }

    /**
     * Built over sys. Every call from RelioWifi back to the device goes through the object above.
     */
    val wifi: RelioWifi = RelioWifi(sys)
    /**
     * Tunnel changes are reported just as other state changes are.
     */
    init { tunnel.onChange = { sys.changed() } }
    /**
     * A cached pool, so a shell call that hangs after cancellation does not block later reads,
     * which get new threads.
     */
    private val shellPool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "relio-wifi-shell").apply { isDaemon = true } }
    /** The last hotspot credentials read, with the time they were read. */
    @Volatile private var wifiCache: Pair<Long, JSONObject>? = null
    /** When the last hotspot read failed; reads back off for [WIFI_RETRY_MS] after it. */
    @Volatile private var wifiFailedAt = -WIFI_RETRY_MS
    /** When the Wi-Fi access notice was last posted. */
    @Volatile private var accessOfferedAt = 0L

    /**
     * Lets outside code and the companion's changed() trigger the same notification that sys
     * sends.
     */
    fun changed() { sys.changed() }

    /** Caches the credentials in a shell answer and clears the failure back-off. */
    private fun remember(answer: JSONObject) {
        // An answer without credentials leaves both the cache and the back-off as they were.
        ShellWifi.credentials(answer)?.let {
            wifiCache = SystemClock.elapsedRealtime() to it
            wifiFailedAt = -WIFI_RETRY_MS
        }
    }

    /** Posts the notice that leads to the Wi-Fi access screen; false when notifications cannot be shown. */
    private fun offerWifiAccess(): Boolean = runCatching {
        // A missing manager or hidden notifications make this return false without posting, which
        // callers take as no notice.
        val manager = app.getSystemService(NotificationManager::class.java) ?: return@runCatching false
        if (!notificationsShown()) return@runCatching false
        // The fixed request code together with FLAG_UPDATE_CURRENT reuses one pending intent, and
        // the extra marks the launch as the Wi-Fi access request.
        val intent = PendingIntent.getActivity(
            app,
            NOTICE_WIFI_ACCESS,
            Intent(app, HotspotActivity::class.java)
                .putExtra(HotspotActivity.EXTRA_WIFI_ACCESS, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val text = app.getString(R.string.relio_wifi_access_tap)
        manager.notify(
            NOTICE_WIFI_ACCESS,
            Notification.Builder(app, "setup")
                .setSmallIcon(R.drawable.ic_tether)
                .setContentTitle(app.getString(R.string.hotspot_permission))
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(WIFI_CACHE_MS * 5)
                .setLocalOnly(true)
                .build(),
        )
        true
    }.getOrDefault(false)

    /** Whether notifications are enabled and the setup channel is not muted. */
    private fun notificationsShown(): Boolean = runCatching {
        val manager = app.getSystemService(NotificationManager::class.java) ?: return@runCatching false
        manager.areNotificationsEnabled() &&
            (manager.getNotificationChannel("setup")?.importance != NotificationManager.IMPORTANCE_NONE)
    }.getOrDefault(false)

    private fun withAccessNotice(state: JSONObject): JSONObject {
        // Only a state of "waiting" with why "permission" is changed. Every other state passes
        // through untouched.
        if (state.optString("state") != "waiting" || state.optString("why") != "permission") return state
        // Within 10 minutes of a post, only the visibility of notifications is checked again.
        // After that, or when none has been posted yet (0), the notice is posted again and the
        // time is recorded only if the post worked.
        val show = SystemClock.elapsedRealtime().let { now ->
            if (accessOfferedAt != 0L && now - accessOfferedAt < WIFI_CACHE_MS * 5) notificationsShown()
            else offerWifiAccess().also { if (it) accessOfferedAt = now }
        }
        // Without a visible notice, report the app-side reason instead.
        return state.put("why", if (show) "permission" else "permission-app")
    }

    /**
     * -1 when the setting is missing or unreadable. rebooted() treats that value as a reboot.
     */
    private fun bootCount(): Int = DeviceSpec.bootCount(app)

    /** Runs a Wi-Fi shell command through ADB, waiting at most 15 s and cancelling on expiry. */
    private fun bounded(command: String, input: String? = null): JSONObject? {
        // A trailing newline ends the input line for the command. The bytes are ASCII-encoded.
        val input = input?.let { "$it\n".toByteArray(Charsets.US_ASCII) }
        val job = shellPool.submit<String?> { Adb.get(app).shell(ShellWifi.command(app.applicationInfo.sourceDir, command), input) }
        @Suppress("TooGenericExceptionCaught", "SwallowedException")
        val answer = try { job.get(15, TimeUnit.SECONDS) } catch (e: Throwable) {
            job.cancel(true)
            // Only a timeout resets ADB. Other failures just log and return null, with no
            // back-off.
            if (e is TimeoutException) runCatching { Adb.reset() }
            Log.w(TAG, "shell $command did not answer: ${(e.cause ?: e).javaClass.simpleName}")
            null
        }
        return answer?.let { ShellWifi.parse(it) }
    }

    /**
     * Any failure inside the controller becomes null rather than reaching the caller.
     */
    fun status(): JSONObject? = runCatching { wifi.status() }.getOrNull()

    /** Starts the periodic check, off any caller's thread, since it issues shell commands. */
    fun start() {
        if (!started.compareAndSet(false, true)) return
        // This first group check runs on the caller's thread. The tunnel attach is queued so it
        // runs on the worker before the first tick.
        runCatching { checkGroup(start = true) }
        worker.execute {
            runCatching { tunnel.attach() }.onFailure { Log.w(TAG, "tunnel not reached: ${it.javaClass.simpleName}") }
        }
        // The first run comes after 15 s, and each later run starts 10 s after the previous one
        // ends, so slow shell reads stretch the interval instead of piling up.
        worker.scheduleWithFixedDelay({
            runCatching { checkGroup() }
            // Drop cached credentials once the hotspot is gone.
            if (runCatching { !sys.tethering() }.getOrDefault(false)) { wifiCache = null; wifiFailedAt = -WIFI_RETRY_MS }
            runCatching { tunnel.attach() }
            // Each step is wrapped on its own, so a failure in one does not skip the others or
            // stop the schedule.
            runCatching { wifi.tick() }.onFailure { Log.w(TAG, "check failed: ${it.javaClass.simpleName}") }
        }, 15, 10, TimeUnit.SECONDS)
    }

    private fun checkGroup(start: Boolean = false) {
        // This build runs no lab parts.
        val check = LocalWifiGroup.check(false, group.enabled, start)
        // RECHECK hands the work to the group. Only TURN_OFF disables it, and every other result
        // leaves the group alone.
        if (check == LocalWifiGroup.Check.RECHECK) { group.recheck(); return }
        if (check != LocalWifiGroup.Check.TURN_OFF) return
        sys.log("wifi: the Wi-Fi Direct group an earlier lab build left on is turned off (this build does not run it)")
        group.enable(false)
    }

    /** Queues work on the worker, behind any read in flight. */
    fun execute(work: () -> Unit) { worker.execute { runCatching(work).onFailure { Log.w(TAG, "request failed: ${it.javaClass.simpleName}") } } }

    companion object {
        private const val TAG = "RelioWifi"
        /**
         * How long read credentials stay valid. Times five, it also sets the notice timeout and
         * the repost window.
         */
        private const val WIFI_CACHE_MS = 120_000L
        /**
         * How long hotspot reads pause after a failed read.
         */
        private const val WIFI_RETRY_MS = 60_000L
        /**
         * Used as both the notification id and the pending intent request code, so a later notice
         * replaces the earlier one.
         */
        private const val NOTICE_WIFI_ACCESS = 7433
        /** Below this budget the hotspot read is not attempted. */
        private const val MIN_WIFI_READ_MS = 1_000L

        /**
         * Volatile, so the unlocked first read in get() sees a fully built instance.
         */
        @Volatile private var instance: RelioWifiAndroid? = null
        /** @param app the tether container. @return the singleton, created with that container. */
        fun get(app: TetherApp): RelioWifiAndroid = instance ?: synchronized(this) {
            // Checked a second time under the lock, so two racing callers build only one instance.
            // Once it exists, later app arguments are ignored.
            instance ?: RelioWifiAndroid(app).also { instance = it }
        }

        /** Reports a change to the instance, if one exists. */
        @JvmStatic
        fun changed(app: TetherApp) {
            // Does nothing until get() has created the instance.
            instance?.changed()
        }
    }
}
