package com.ralvotec.relio

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import app.tether.TetherApp
import app.tether.link.Connection
import app.tether.link.LinkService
import app.tether.telecom.CallRegistry
import app.tether.update.Updater
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Assembles the live [RelioHealth] inputs from the running app, cached for a second
 * between samples.
 */
internal object RelioHealthLive {

    /**
     * One thread, so background fetches run one after another. Daemon, so it never keeps the
     * process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "relio-health").apply { isDaemon = true }
    }

    /**
     * The run-time permissions Relio asks for; the Bluetooth and notification ones only on
     * the Android versions that have them.
     */
    fun permissions(): List<String> =
        (if (Build.VERSION.SDK_INT >= 31) listOf(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
        ) else emptyList()) +
        (if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()) +
        listOf(
            Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS)

    /** The [permissions] that aren't granted right now. */
    fun missingPermissions(ctx: Context): List<String> =
        permissions().filter { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    /** Wall-clock time the link last came up. */
    private const val KEY_SINCE = "connected_since"

    /**
     * Held in memory only, so after a process start the first onLinkUp always stamps the date.
     */
    @Volatile private var wasUp = false

    fun onLinkUp(app: TetherApp) {
        // Only the down → up edge moves the date.
        if (!wasUp) {
            wasUp = true
            app.prefs.edit().putLong(KEY_SINCE, System.currentTimeMillis()).apply()
        }
    }

    fun onLinkDown(app: TetherApp, anyLeft: Boolean) {
        // Only the last connection going away counts, and only once per up period.
        if (!anyLeft && wasUp) {
            wasUp = false
            linkDownAt = SystemClock.elapsedRealtime()
            // Persisted too, unlike the in-memory edge above.
            app.prefs.edit().putLong("link_last_seen_at", System.currentTimeMillis()).apply()
        }
    }

    /** Elapsed time since the link last dropped in this process. */
    @Volatile private var linkDownAt = SystemClock.elapsedRealtime()
    /**
     * Before any drop this counts from process start, because linkDownAt starts at that time.
     * Started at 10000 and read at 25000, it gives 15000.
     */
    fun linkDownMs(): Long = SystemClock.elapsedRealtime() - linkDownAt

    /**
     * The license summary from [RelioLicenseClient], fetched on a background thread and
     * fetched again once it is over a minute old.
     */
    @Volatile private var license: JSONObject? = null
    @Volatile private var licenseAt = 0L
    @Volatile private var licenseLoading = false

    fun licensed(): Boolean =
        "".isNotEmpty()

    fun licenseSummary(app: TetherApp): JSONObject? {
        if (!licensed()) return null
        val now = SystemClock.elapsedRealtime()
        // Refresh past a minute, with one fetch in flight at a time.
        if (license == null || now - licenseAt > 60_000L) {
            if (!licenseLoading) {
                licenseLoading = true
                io.execute {
                    license = runCatching { RelioLicenseClient(app).cachedSummary(true) }.getOrNull()
                        // A failed fetch reads as unverified.
                        ?: JSONObject().put("state", "unverified")
                    // Stamped after the fetch finishes, so the minute counts from completion, not
                    // from the request.
                    licenseAt = SystemClock.elapsedRealtime()
                    // Cleared only after license and licenseAt are written, so a caller that sees
                    // it false also sees the new summary.
                    licenseLoading = false
                    // Let the hub redraw with the fetched summary.
                    runCatching { app.hub.refresh() }
                }
            }
        }
        // While a fetch is in flight this returns the previous summary. On the very first call
        // that is null, and the hub refresh redraws later.
        return license
    }

    /** Makes the next [licenseSummary] fetch again. */
    fun licenseChanged() { licenseAt = 0L }

    /**
     * The state the rows are labelled with. null = no license on this device; an
     * "unverified" summary that was never verified reads as "available".
     */
    fun licenseState(summary: JSONObject?): String? {
        if (!licensed()) return null
        if (summary == null) return "available"
        val s = summary.optString("state", "unverified")
        // Not yet checked at all: hold at "available".
        if (s == "unverified") {
            // An unverified summary shows as "unverified" only once it carries a verifiedAt.
            return if (summary.has("verifiedAt")) "unverified" else "available"
        }
        return s
    }

    /**
     * Clears the stop counter and the cache, so the next inputs call builds from scratch.
     */
    fun startedAgain() {
        stopped.reset()
        cached = null
    }

    /** The shared updater for Relio. */
    fun updater(ctx: Context): Updater =
        Updater.get(ctx, "Relio")

    /** An update to show: downloaded, or available while daily auto-download is off. */
    fun update(ctx: Context): RelioHealth.Update? {
        val up = updater(ctx)
        return when (val s = up.state) {
            is Updater.State.Ready -> RelioHealth.Update(s.release.version, true)
            is Updater.State.Available ->
                if (!up.daily) RelioHealth.Update(s.release.version, true) else null
            else -> null
        }
    }

    /** Where an active call is carried: "iphone" when it runs over the live link, else "android". */
    fun inCall(app: TetherApp): String? {
        if (CallRegistry.active().isEmpty()) return null
        val conn = app.hub.conn
        // "iphone" needs a live connection and a call not held on the phone. Everything else,
        // including no connection, is "android".
        return if (conn != null && conn.isUp && !app.hub.callOnPhone()) "iphone" else "android"
    }

    fun liveConn(app: TetherApp): Connection? =
        RelioHealth.liveLink(
            app.hub.conn,
            { it.isUp },
            { runCatching { RelioPush.allPaused(app) }.getOrDefault(false) },
            { app.hub.targets(fresh = true) })

    /** The capabilities the hub's debug dump lists for this connection's peer. */
    fun peerCaps(app: TetherApp, c: Connection): List<String>? = runCatching {
        // A dump without a links array, or any error while reading it, gives null.
        val links = app.hub.extensions.debug().optJSONArray("links") ?: return@runCatching null
        (0 until links.length()).mapNotNull { links.optJSONObject(it) }
            .firstOrNull { it.optString("peer") == c.name }
            ?.optJSONArray("caps")
            ?.let { caps -> (0 until caps.length()).map { caps.optString(it) } }
    }.getOrNull()

    /** False when the link's peripheral is disabled or the adapter is off; unknown counts as on. */
    fun bluetoothOn(): Boolean {
        // Compared with false so a null service or peripheral doesn't count as off.
        if (LinkService.running?.peripheral?.enabled == false) return false
        // A missing adapter or a thrown error gives null, which counts as on.
        return runCatching { BluetoothAdapter.getDefaultAdapter()?.isEnabled }.getOrNull() != false
    }

    /** Items the user has dismissed. */
    fun dismissed(ctx: Context): Set<String> =
        RelioSetup.prefs(ctx).all.keys
            .filter { it.startsWith("dismissed.") }
            .map { it.removePrefix("dismissed.") }.toSet()

    /**
     * The value is the dismissal time. dismissed() reads only the key names.
     */
    fun dismiss(ctx: Context, item: String) {
        RelioSetup.prefs(ctx).edit()
            .putLong("dismissed.$item", System.currentTimeMillis()).apply()
    }

    /** API 34+ queries the live full-screen-intent grant; null on earlier Androids. */
    fun fsi(ctx: Context): Boolean? =
        if (Build.VERSION.SDK_INT >= 34)
            /**
             * A missing NotificationManager reads as false, not null.
             */
            ctx.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true
        else null

    /**
     * A missing PowerManager reads as restricted.
     */
    fun batteryUnrestricted(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(ctx.packageName) == true

    /** Whether the system may auto-reset this app's permissions; null when that can't be read. */
    fun autoReset(ctx: Context): Boolean? =
        runCatching { !ctx.packageManager.isAutoRevokeWhitelisted }.getOrNull()

    /**
     * Drops the cached sample so the next inputs call rebuilds, even within the second.
     */
    fun changed() { cached = null }

    /** Counts the call-sound state stopping twice within the window. */
    private val stopped = RelioHealth.StoppedTwice(
        { SystemClock.elapsedRealtime() }, 30_000L)
    @Volatile private var cached: Pair<Long, RelioHealth.Inputs>? = null
    private const val CACHE_MS = 1_000L

    fun inputs(app: TetherApp, fresh: Boolean = false): RelioHealth.Inputs {
        val now = SystemClock.elapsedRealtime()
        // Read once into a local, so the check and the return use the same pair even if another
        // thread replaces it.
        val c = cached
        // A hit needs the sample to be from 0 up to 999 ms old. Stored at 5000, a read at 5999
        // reuses it and a read at 6000 rebuilds. Passing fresh = true always rebuilds.
        if (!fresh && c != null && now - c.first in 0 until CACHE_MS) return c.second
        val ctx = app
        val prefs = RelioSetup.prefs(ctx)
        val callSound = RelioSetup.callSound(app)
        val status = app.hub.helper.state()
        // Stamp the first time call sound is ready with the audio level read.
        if (callSound == "ready" && app.hub.helper.audioLevelRead
            && prefs.getLong("call_sound_ready_at", 0) == 0L) {
            // Written only while the stored value is 0, so the first ready time is kept.
            prefs.edit().putLong("call_sound_ready_at", System.currentTimeMillis()).apply()
        }
        // Remember that the helper has needed Wi-Fi at least once.
        if (status.optBoolean("needsWifi") || callSound == "needs-wifi") {
            val helperState = RelioState.prefs(ctx, "helper")
            // Checked first so a sample that sees Wi-Fi needed doesn't write the flag again every
            // time.
            if (!helperState.getBoolean("needs_wifi_seen", false)) {
                helperState.edit().putBoolean("needs_wifi_seen", true).apply()
            }
        }

        val ran = prefs.getLong("first_run_started_at", 0) > 0 ||
                  prefs.getLong("permissions_asked_at", 0) > 0
        // Whether Relio is the default dialer.
        val dialer = runCatching { app.sims.isDialer() }.getOrDefault(false)

        val sample = RelioHealth.Inputs(
            ran,
            RelioSetup.firstRunDone(ctx),
            app.keys.isPaired(),
            app.keys.centrals().size,
            bluetoothOn(),
            liveConn(app) != null,
            linkDownMs(),
            missingPermissions(ctx).size,
            dialer,
            batteryUnrestricted(ctx),
            if (dialer) fsi(ctx) else null,
            UssdAccessibility.chosen(ctx),
            licenseState(licenseSummary(app)),
            RelioHealth.CallSound(
                callSound,
                prefs.getLong("call_sound_ready_at", 0) > 0,
                RelioSetup.xiaomiNeeded(ctx),
                stopped.observe(
                    // Recovering or standby reads as "pairing", so neither counts as a stop.
                    if (AdbdKeepLive.recovering() || AdbdKeepLive.standby(ctx)) "pairing"
                    else callSound
                ),
                runCatching { GatewayPrereqsLive.wifiRefused(app) }.getOrDefault(false),
                runCatching { GatewayPrereqsLive.keyRefused(app) }.getOrDefault(false),
                runCatching { AdbdKeepLive.blockedOffWifi(app) }.getOrDefault(false),
                GatewayPrereqsLive.keyExpiring(ctx),
                runCatching { app.hub.helper.proofHeld() }.getOrDefault(false),
                callSound == "starting" &&
                    runCatching { CallSoundKeeper.debuggingOff(app) }.getOrDefault(false),
            ),
            prefs.getLong("call_sound_later_at", 0) > 0,
            dismissed(ctx),
            inCall(app),
            update(ctx),
            runCatching { RelioPush.allPaused(app) }.getOrDefault(false),
            runCatching { GatewayPrereqsLive.autostart(app) }.getOrNull(),
        )
        // The stored time is taken before the reads above, so the one-second window counts from
        // the start of the build.
        cached = now to sample
        return sample
    }

    /** The wall clock the items are dated with. */
    private val since = RelioHealth.Since { System.currentTimeMillis() }

    /**
     * Uses the cached sample when it is under a second old.
     */
    fun wireItems(app: TetherApp): List<Pair<String, Long>> =
        since.items(RelioHealth.wire(inputs(app)))
}
