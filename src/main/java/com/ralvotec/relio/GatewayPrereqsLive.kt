package com.ralvotec.relio

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.link.LinkLog
import java.lang.reflect.Method
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Glue that decides WHEN the prerequisite model re-reads the live system: the keep-alive
 * tick, the settings observers and the Wi-Fi-debugging consent flow.
 */
object GatewayPrereqsLive {

    // Keys in the "helper" prefs.
    private const val K_BOOT = "boot_seen"
    private const val K_STARTED_AFTER = "started_after_boot_ms"
    private const val K_AUTOSTART = "xiaomi_autostart"
    private const val K_AUTOSTART_AT = "xiaomi_autostart_at"

    private fun store(ctx: Context) = RelioState.prefs(ctx, "helper")
    private fun tapp(ctx: Context): TetherApp? = ctx.applicationContext as? TetherApp

    private const val TAG = "Tether"

    /** The settings observer, registered once per process. */
    @Volatile
    private var observer: ContentObserver? = null

    /** Recomputes the model in the hub, then pushes the status off the calling thread. */
    private fun refreshHub(ctx: Context) {
        val app = tapp(ctx) ?: return
        val hub = app.hub ?: return
        runCatching { hub.refresh() }           // recompute the model + shell/dot
        // refresh runs on the calling thread. Only pushStatus moves to a fresh daemon thread.
        Thread({ runCatching { hub.pushStatus() } }, "prereq-status").apply { isDaemon = true }.start()
    }

    // ---- the per-tick pipeline ---------------------------------------------------------

    /** The single prereqs worker: a tick pass runs here, and an overlapping trigger is
     *  dropped, not queued. */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "relio-prereqs").apply { isDaemon = true }
    }

    /** One keep-alive tick: maintain our ADB key, re-read Autostart and re-pulse the adbd
     *  keep against the current call state ([busy]). */
    fun tick(app: TetherApp, busy: Boolean) {
        // An overlapping trigger is dropped, not queued. The flag is cleared in the finally below,
        // so a throwing step cannot leave later ticks locked out.
        if (!ticking.compareAndSet(false, true)) return   // a pass is still on the wire
        io.execute {
            try {
                runCatching { Adb.keepKeyFresh(app, busy) }
                    .onFailure { Log.w(TAG, "adb key: ${it.message}") }
                // Autostart is rate-limited by its own stored stamp.
                runCatching { refreshAutostart(app) }
                // The adbd keep pulses under the same non-reentrant pass.
                runCatching { AdbdKeepLive.tick(app, busy) }
                    .onFailure { Log.w(TAG, "keep sound: ${it.message}") }
            } finally { ticking.set(false) }
        }
    }

    /** Set while a tick pass runs. */
    private val ticking = AtomicBoolean(false)

    /** Per-network record of Wireless debugging grants and refusals. */
    val wifiTrust = WifiDebugTrust()

    /**
     * The lookup is resolved once. If the method is absent, this is null and localAutostart
     * returns null.
     */
    private val checkOp: Method? by lazy {
        runCatching {
            AppOpsManager::class.java.getMethod(
                "checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java)
        }.getOrNull()
    }

    /** Notes the boot, starts the adbd keep and registers the developer-settings observer once. */
    fun start(app: TetherApp) {
        noteBoot(app)
        runCatching { AdbdKeepLive.start(app) }
        // Later calls still note the boot and start the keep, but they register no second
        // observer.
        if (observer != null) return
        val handler = Handler(Looper.getMainLooper())
        val o = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                // Keys other than these three return early, with no log line and no refresh.
                val key = uri?.lastPathSegment ?: return
                val what = when (key) {
                    "adb_enabled" -> "USB debugging " + onOff(Adb.usbDebugging(app))
                    "development_settings_enabled" -> "Developer options " + onOff(runCatching {
                        Settings.Global.getInt(app.contentResolver, "development_settings_enabled", 0) == 1
                    }.getOrDefault(false))
                    "adb_wifi_enabled" -> "Wireless debugging " + onOff(Adb.adbWifiOn(app))
                    else -> return
                }
                LinkLog.add("settings: $what")
                // A refused network that now has Wireless debugging on was allowed after all.
                if (uri.lastPathSegment == "adb_wifi_enabled" && Adb.adbWifiOn(app) && wifiTrust.refused != null) {
                    wifiTrust.update(true, wifiNets(app))
                    LinkLog.add("call audio: Wireless debugging allowed on this Wi-Fi network")
                    runCatching { app.hub?.helper?.kick() }
                }
                if (uri.lastPathSegment == "adb_enabled") {
                    runCatching { AdbdKeepLive.usbChanged(app, Adb.usbDebugging(app)) }
                }
                refreshHub(app)
            }
        }
        runCatching {
            for (s in listOf("adb_enabled", "development_settings_enabled", "adb_wifi_enabled")) {
                app.contentResolver.registerContentObserver(Settings.Global.getUriFor(s), false, o)
            }
            // observer is set only after the whole loop runs without throwing.
            observer = o
        }.onFailure { Log.w(TAG, "prereqs: settings observer not registered", it) }
    }

    private fun onOff(on: Boolean): String = if (on) "on" else "off"

    /** Records the first start after each boot and how long after the boot it came. */
    private fun noteBoot(app: TetherApp) {
        // A missing or unreadable boot_count gives -1, and then nothing is recorded.
        val boot = runCatching { Settings.Global.getInt(app.contentResolver, "boot_count") }.getOrDefault(-1)
        if (boot < 0) return
        val sp = store(app)
        // This boot count is already recorded, so only the first start after each boot is logged.
        if (sp.getInt(K_BOOT, -1) == boot) return
        // elapsedRealtime counts from boot, so this is the delay since boot. For example, 95,000
        // ms is logged as "95 s".
        val after = SystemClock.elapsedRealtime()
        sp.edit().putInt(K_BOOT, boot).putLong(K_STARTED_AFTER, after).apply()
        LinkLog.add("Android restarted (boot $boot): RELIO started ${after / 1000} s after it (nothing of RELIO runs before the first unlock)")
    }

    /** The last noted boot, or null when none was noted. */
    fun bootLine(ctx: Context): String? {
        val sp = store(ctx)
        // -1 is the default for "never noted".
        val boot = sp.getInt(K_BOOT, -1).takeIf { it >= 0 } ?: return null
        return "boot $boot, RELIO started ${sp.getLong(K_STARTED_AFTER, 0L) / 1000} s after it"
    }

    /** Live read of the Wi-Fi networks on offer: every network with a Wi-Fi transport, not
     *  just the default one. Empty = Wi-Fi off / disconnected. */
    fun wifiNets(ctx: Context): Set<String> = runCatching {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        // Each Network's toString is the key that wifiTrust stores and compares.
        cm.allNetworks
            .filter { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
            .map { it.toString() }.toSet()
    }.getOrDefault(emptySet())

    /** True when Wireless debugging is refused on the current Wi-Fi network; the trust record
     *  is updated from the live state first. */
    fun wifiRefused(ctx: Context): Boolean {
        val nets = wifiNets(ctx)
        val on = Adb.adbWifiOn(ctx)
        wifiTrust.update(on, nets)   // the grant landing is visible to us only by reading back
        return wifiTrust.untrustedNow(on, nets)
    }

    /** Turns Wireless debugging on when the trust record wants it for [net]. [callBridged] is
     *  the caller's snapshot; [bridged] re-reads the live call before the one retry. */
    fun enableWirelessDebugging(
        ctx: Context,
        net: String,
        callBridged: Boolean,
        bridged: () -> Boolean = { callBridged },
    ): Boolean {
        if (!Adb.hasSecureSettings(ctx)) return false
        if (!wifiTrust.want(net, callBridged)) {
            LinkLog.add("call audio: Wireless debugging is turned on after the call (not during it)")
            return false
        }
        val wasOn = Adb.adbWifiOn(ctx)
        if (!Adb.enableWirelessDebugging(ctx)) return false
        // It was already on, so no grant can be read back. Sleeping and retrying would only delay
        // the caller.
        if (wasOn) return true   // flipping the flag is all there ever was; no consent to observe
        // These two sleeps block the caller for about 4.5 s. Callers here run them on their own
        // threads.
        Thread.sleep(1500)
        // One retry, only while still on that network and still wanted.
        if (!Adb.adbWifiOn(ctx) && net in wifiNets(ctx) && wifiTrust.want(net, bridged()))
            Adb.enableWirelessDebugging(ctx)
        Thread.sleep(3000)
        // Read back whether it stuck.
        if (wifiTrust.checked(net, Adb.adbWifiOn(ctx), wifiNets(ctx))) {
            LinkLog.add("call audio: Android did not turn Wireless debugging on for this Wi-Fi network (it asks once per network)")
            refreshHub(ctx)
        }
        return true
    }

    /** Asks again for Wireless debugging on the current Wi-Fi network, off the caller's thread. */
    fun askWifiAgain(ctx: Context) {
        Thread({
            // With no Wi-Fi network on offer, nothing is asked.
            val net = wifiNets(ctx).firstOrNull() ?: return@Thread
            // Re-read the call state now rather than trusting an older snapshot.
            val callBridged = tapp(ctx)?.hub?.callBusy() == true
            enableWirelessDebugging(ctx, net, callBridged)
            // Kick the helper right away rather than a tick later.
            tapp(ctx)?.hub?.helper?.kick()
            refreshHub(ctx)
        }, "prereq-wifi").apply { isDaemon = true }.start()
    }

    /** True when Android refused our ADB key and the TCP port is still open. */
    fun keyRefused(ctx: Context): Boolean = Adb.legacyRefusedAt > 0L && Adb.tcpOpen(ctx)

    /** Whether our ADB key is about to expire; false when it can't be read. */
    fun keyExpiring(ctx: Context): Boolean = runCatching { Adb.keyExpiring(ctx) }.getOrDefault(false)

    /** Asks Android again to accept RELIO's ADB key, off the caller's thread. */
    fun askKeyAgain(ctx: Context) {
        Thread({
            val ok = runCatching { Adb.askLegacyApproval(ctx) }.getOrDefault(false)
            LinkLog.add(if (ok) "call audio: Android accepted RELIO's key"
                        else "call audio: Android has not accepted RELIO's key yet")
            // Accepted: start the helper now.
            if (ok) tapp(ctx)?.hub?.helper?.kick()
            refreshHub(ctx)
        }, "prereq-key").apply { isDaemon = true }.start()
    }

    // ---- OEM background autostart (Xiaomi/MIUI "Autostart") --------------------------------

    /** Reads the MIUI autostart app-op (10008) for RELIO itself; null when it can't be read. */
    private fun localAutostart(ctx: Context): Boolean? = runCatching {
        // A null checkOp makes the whole read null, so autostart falls back to the stored shell
        // result.
        val get = checkOp ?: return null
        XiaomiAutostart.fromMode(
            get.invoke(ctx.getSystemService(AppOpsManager::class.java),
                10008, Process.myUid(), ctx.packageName) as? Int)
    }.getOrNull()

    /** True once Autostart is allowed, false not, null when unknown/inapplicable. The local
     *  app-op read wins; otherwise the last shell read from the store. The result is also
     *  reported to [RelioSetup]. */
    fun autostart(ctx: Context): Boolean? {
        if (!MiuiSetup.applies()) return null   // one gate, shared with the grant's factory
        // The live app-op read takes precedence. The stored word may be up to 30 min old, or
        // absent.
        val word = localAutostart(ctx) ?: XiaomiAutostart.of(store(ctx).getString(K_AUTOSTART, null))
        runCatching { RelioSetup.observe(ctx, "miui_autostart", XiaomiAutostart.word(word)) }
        return word
    }

    /** Re-read LIVE via the shell, rate-limited to one shell per 30 min by the stored stamp
     *  unless [force]. Needs a connected ADB bridge. */
    fun refreshAutostart(ctx: Context, force: Boolean = false) {
        if (!MiuiSetup.applies()) return           // one gate, shared with the grant's factory
        // Without a live bridge, this returns before touching the stamp.
        if (!Adb.connectedNow()) return            // no bridge, no read — keeps the tick offline
        val sp = store(ctx)
        val now = System.currentTimeMillis()
        // The window is [0, 30 min): a stamp 20 min old (1,200,000 ms) skips the read. The default
        // stamp of 0 always reads. A stamp in the future after a clock change gives a negative
        // gap, which also reads.
        if (!force && now - sp.getLong(K_AUTOSTART_AT, 0L) in 0L until 30 * 60_000L) return
        // stderr is merged into the output so parse sees error text too. If the shell throws, this
        // returns before the stamp is written, so the next tick tries again.
        val out = runCatching { Adb.get(ctx).shell("appops get ${ctx.packageName} 2>&1") }.getOrNull() ?: return
        val word = XiaomiAutostart.word(XiaomiAutostart.parse(out))
        val prev = sp.getString(K_AUTOSTART, null)
        // The stamp is written even when the word is unchanged, so the 30-minute limit holds
        // between identical reads.
        sp.edit().putString(K_AUTOSTART, word).putLong(K_AUTOSTART_AT, now).apply()
        // The first read after install finds prev null, so it always logs and refreshes once.
        if (word != prev) {
            LinkLog.add("Xiaomi Autostart for RELIO: $word")
            refreshHub(ctx)
        }
    }

    /** Opens the first Autostart settings page that can be started
     *  ([MiuiSetup.autostartTargets]), then re-reads Autostart shortly after. */
    fun openAutostart(activity: Activity) {
        val pkg = activity.packageName
        MiuiSetup.startFirst(MiuiSetup.autostartTargets(pkg)) { activity.startActivity(it) }
        Thread({
            // force bypasses the 30-minute limit, but the read still needs a connected bridge.
            Thread.sleep(500)
            refreshAutostart(activity, force = true)  // bring the ledger to the new reality now
        }, "prereq-autostart").apply { isDaemon = true }.start()
    }
}
