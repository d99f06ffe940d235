package com.ralvotec.relio

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Process
import android.provider.Settings
import app.tether.R
import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.adb.HelperLife
import app.tether.core.ext.ExtensionHost
import app.tether.telecom.CallRegistry
import app.tether.ui.MainActivity
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * The setup state: the first run, the grants asked for over adb, the call-sound state, the
 * setup window a paired peer pairs on, and the answers of the setup extension. Its prefs are the
 * "setup" store.
 */
object RelioSetup {

    private const val NOTICE_CALL_SOUND = 32
    /** Prompt notices take this id plus their page's place in SetupProtocol.PAGES. */
    private const val NOTICE_PROMPT = 7440
    private const val ACTION_FIX = "com.example.relio.action.FIX"
    private const val SECURE = "secure-settings"
    private const val RESTRICTED = "restricted"

    @Volatile private var app: TetherApp? = null
    @Volatile private var host: ExtensionHost? = null

    /** The window a peer pairs on; wall clock, since its end travels to the peer. */
    val window = SetupWindow(System::currentTimeMillis)

    /** How the last pairing attempt in this process ended. */
    @Volatile var last: SetupProtocol.Last? = null
        private set
    @Volatile private var lastTry: PairAttempts.Try? = null
    @Volatile private var lastRetry: PairAttempts.Try? = null

    @Volatile private var openAt = 0L
    private val promptAt = ConcurrentHashMap<String, Long>()
    private val prompted: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Set by [stopGrants]; a running [bootstrap] asks nothing more. */
    @Volatile private var stopping = false

    @Volatile private var screenSound: String? = null
    private val reading = AtomicBoolean(false)
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "relio-setup").apply { isDaemon = true } }

    fun prefs(ctx: Context): SharedPreferences = RelioState.prefs(ctx, "setup")

    // ---- first run -------------------------------------------------------------------------

    fun firstRunDone(ctx: Context): Boolean = prefs(ctx).getBoolean("first_run_done", false)

    /** Not done, and not an install from before the first-run flag. */
    fun firstRunNeeded(app: TetherApp): Boolean {
        if (firstRunDone(app)) return false
        val p = prefs(app)
        val started = p.getLong("first_run_started_at", 0L) > 0L || p.getLong("permissions_asked_at", 0L) > 0L
        return !SetupFlow.isUpgrade(false, started, app.keys.isPaired(), app.keys.centrals().size,
            app.prefs.getBoolean("adb_paired", false))
    }

    /** The first start of the first run is kept. */
    fun markFirstRunStarted(ctx: Context) {
        val p = prefs(ctx)
        if (p.getLong("first_run_started_at", 0L) == 0L) {
            p.edit().putLong("first_run_started_at", System.currentTimeMillis()).apply()
        }
    }

    fun finishFirstRun(ctx: Context) {
        prefs(ctx).edit().putBoolean("first_run_done", true).putInt("first_run_version", 1).commit()
        changed()
    }

    // ---- the phone now ---------------------------------------------------------------------

    /** The running app, for the calls that come without one. */
    fun here(ctx: Context) {
        (ctx.applicationContext as? TetherApp)?.let { app = it }
    }

    /** A call on this phone, ringing or going; a failed read counts as none. */
    fun inCall(): Boolean = runCatching { CallRegistry.active().isNotEmpty() }.getOrDefault(false)

    fun developerOptionsOn(ctx: Context): Boolean =
        Settings.Global.getInt(ctx.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1

    fun helperRunning(ctx: Context): Boolean =
        runCatching { (ctx.applicationContext as TetherApp).hub.helper.connected }.getOrDefault(false)

    /** Notifications allowed and the setup channel not muted. */
    fun notificationsOn(ctx: Context): Boolean = runCatching {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return@runCatching false
        nm.areNotificationsEnabled() &&
            nm.getNotificationChannel(TetherApp.CH_SETUP)?.importance != NotificationManager.IMPORTANCE_NONE
    }.getOrDefault(false)

    /** The call-sound state: SetupProtocol.callSound over the helper, adb and pairing. */
    fun callSound(app: TetherApp): String {
        val helper = app.hub.helper
        val paired = app.prefs.getBoolean("adb_paired", false)
        val running = helperRunning(app)
        val forgotten = SetupProtocol.forgotten(paired, running, Adb.onWifi(app), Adb.adbWifiOn(app), helper.failure)
        val why = HelperLife.why(running, Build.VERSION.SDK_INT, Adb.onWifi(app), Adb.adbWifiOn(app), Adb.tcpReachable(app),
            AdbdKeepLive.canRestart(app))
        return SetupProtocol.callSound(Build.VERSION.SDK_INT, helper.audioLevel(), paired, running, why,
            PairWatch.checking(), forgotten)
    }

    /**
     * The call-sound state without blocking a screen: the last one read, read again off the
     * calling thread, and [redraw] when it moved. Only the first read of a process blocks.
     */
    fun callSoundForScreen(app: TetherApp, redraw: () -> Unit): String {
        val had = screenSound ?: return callSound(app).also { screenSound = it }
        if (reading.compareAndSet(false, true)) worker.execute {
            try {
                val now = runCatching { callSound(app) }.getOrNull()
                if (now != null) {
                    screenSound = now
                    if (now != had) redraw()
                }
            } finally { reading.set(false) }
        }
        return had
    }

    /** Xiaomi refused the grant for want of its USB debugging security setting. */
    fun xiaomiNeeded(ctx: Context): Boolean =
        MiuiSetup.applies() && !Adb.hasSecureSettings(ctx) && report(ctx).optString(SECURE).contains("SecurityException")

    /** Notes what setup saw of this phone in the "capabilities" report; null drops it. */
    fun observe(ctx: Context, key: String, value: String?) {
        val p = prefs(ctx)
        val seen = runCatching { JSONObject(p.getString("capabilities", null) ?: "{}") }.getOrDefault(JSONObject())
        if (seen.optString(key, null) == value) return
        if (value == null) seen.remove(key) else seen.put(key, value)
        p.edit().putString("capabilities", seen.toString()).apply()
    }

    // ---- grants over adb -------------------------------------------------------------------

    /** One grant: its name in the reports, the shell command that gives it, and its live check. */
    private class Grant(val name: String, val command: (String) -> String, val held: (Context) -> Boolean)

    private fun grants(): List<Grant> = listOfNotNull(
        // Lets the app turn Wireless debugging and the carrier-menu reader on itself.
        Grant(SECURE, { "pm grant $it android.permission.WRITE_SECURE_SETTINGS" }) { Adb.hasSecureSettings(it) },
        // A side-loaded app may not be given an accessibility service until this is allowed.
        if (Build.VERSION.SDK_INT >= 33) Grant(RESTRICTED, { "appops set $it ACCESS_RESTRICTED_SETTINGS allow" }) {
            restrictedAllowed(it)
        } else null,
        Grant("background", { "cmd deviceidle whitelist +$it" }) { RelioHealthLive.batteryUnrestricted(it) },
    )

    private fun restrictedAllowed(ctx: Context): Boolean = runCatching {
        val mode = ctx.getSystemService(AppOpsManager::class.java)!!
            .unsafeCheckOpNoThrow("android:access_restricted_settings", Process.myUid(), ctx.packageName)
        mode != AppOpsManager.MODE_ERRORED && mode != AppOpsManager.MODE_IGNORED
    }.getOrDefault(true)

    private fun report(ctx: Context): JSONObject =
        runCatching { JSONObject(prefs(ctx).getString("grants_report", null) ?: "{}") }.getOrDefault(JSONObject())

    /** The grants this phone does not hold yet, by name. */
    fun grantsLeft(ctx: Context): List<String> = grants().filter { !it.held(ctx) }.map { it.name }

    /** What setup still lacks: the grants left, and the Xiaomi setting when it blocks them. */
    fun missingItems(ctx: Context): Collection<String> =
        grantsLeft(ctx) + listOfNotNull(SetupProtocol.NEED_XIAOMI.takeIf { xiaomiNeeded(ctx) })

    /**
     * Asks adb for the grants ([onlyMissing]: only those not held), turns the carrier-menu reader
     * on once where it may, and stores what each command said as "grants_report".
     */
    fun bootstrap(ctx: Context, onlyMissing: Boolean, shell: (String) -> String): String {
        stopping = false
        val report = (if (onlyMissing) report(ctx) else JSONObject()).put("at", System.currentTimeMillis())
        for (g in grants()) {
            if (stopping) break
            if (onlyMissing && g.held(ctx)) continue
            val said = runCatching { shell(g.command(ctx.packageName) + " 2>&1").trim() }
                .getOrElse { it.message ?: it.javaClass.simpleName }
            report.put(g.name, if (g.held(ctx)) "ok" else said.ifEmpty { "not granted" }.take(160))
        }
        if (!stopping) readerOn(ctx)
        observe(ctx, MiuiSetup.OBS_FIRMWARE, MiuiSetup.firmware)
        prefs(ctx).edit().putString("grants_report", report.toString()).apply()
        changed()
        return report.toString()
    }

    fun stopGrants() {
        stopping = true
    }

    /** The helper runs with every grant: the call-sound setup is over. */
    fun grantsDone(ctx: Context) {
        if (window.current() != null) {
            window.close()
            changed()
        }
        clearCallSoundNotice(ctx)
    }

    /**
     * Turns the carrier-menu reader on, once: with secure settings held, restricted settings
     * allowed, and never chosen or turned on before, so a person who turned it off keeps it off.
     */
    private fun readerOn(ctx: Context) {
        val p = prefs(ctx)
        if (UssdAccessibility.chosen(ctx) || p.getLong("ussd_by_setup_at", 0L) > 0L ||
            !Adb.hasSecureSettings(ctx) || RESTRICTED in grantsLeft(ctx)) return
        val cr = ctx.contentResolver
        val me = ComponentName(ctx, UssdAccessibility::class.java).flattenToString()
        val on = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        runCatching {
            Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, if (on.isEmpty()) me else "$on:$me")
            Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
            p.edit().putLong("ussd_by_setup_at", System.currentTimeMillis()).apply()
        }
    }

    // ---- intents from RELIO itself ---------------------------------------------------------

    /** The secret RELIO's own intents carry as "relio_nonce"; made once. */
    @Synchronized
    fun intentNonce(ctx: Context): String {
        val p = prefs(ctx)
        p.getString("intent_nonce", null)?.let { return it }
        val made = SetupProtocol.hex(ByteArray(16).also { SecureRandom().nextBytes(it) })!!
        p.edit().putString("intent_nonce", made).commit()
        return made
    }

    fun fromRelio(ctx: Context, intent: Intent?): Boolean {
        val said = intent?.getStringExtra("relio_nonce") ?: return false
        return MessageDigest.isEqual(said.toByteArray(), intentNonce(ctx).toByteArray())
    }

    // ---- the call-sound setup --------------------------------------------------------------

    /** Opens the window, owned by [peer] (null: anyone), and starts looking for pairing. */
    fun openWindow(peer: String?, known: String?): SetupWindow.Open {
        val w = window.open(peer)
        app?.let { PairWatch.started(it, known) }
        changed()
        return w
    }

    /** The call sound put off; from a peer, only the setup that peer started. */
    fun later(app: TetherApp, peer: String? = null) {
        if (peer != null && !PairWatch.startedBy(app, peer) && window.owner() != peer) return
        prefs(app).edit().putLong("call_sound_later_at", System.currentTimeMillis()).apply()
        window.close()
        PairWatch.notNow(app)
        changed()
    }

    fun cancel(peer: String, window: String) {
        if (this.window.cancel(window, peer)) changed()
    }

    fun clearCallSoundNotice(ctx: Context) {
        runCatching { ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTICE_CALL_SOUND) }
    }

    /** Offers the call-sound setup that [peer] asked for; a tap starts it for that peer. */
    private fun callSoundNotice(app: TetherApp, peer: String): Boolean = runCatching {
        if (!notificationsOn(app)) return@runCatching false
        val loc = RelioLocale.localized(app)
        val start = Intent(app, SetupActivity::class.java).setAction(SetupActivity.ACTION_CALL_SOUND)
            .putExtra(SetupActivity.EXTRA_PEER, peer)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        app.getSystemService(NotificationManager::class.java)!!.notify(NOTICE_CALL_SOUND,
            Notification.Builder(app, TetherApp.CH_SETUP)
                .setSmallIcon(R.drawable.ic_tether)
                .setContentTitle(loc.getString(R.string.onb_call_sound_title))
                .setContentText(loc.getString(R.string.onb_notice_text))
                .setContentIntent(PendingIntent.getActivity(app, NOTICE_CALL_SOUND, start,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .setTimeoutAfter(SetupWindow.GOOD_MS)
                .build())
        true
    }.getOrDefault(false)

    // ---- the setup extension ---------------------------------------------------------------

    fun attach(app: TetherApp, host: ExtensionHost) {
        this.app = app
        this.host = host
    }

    fun detach() {
        host = null
    }

    /** The peers that speak the setup extension, by hex key. */
    fun agreedPeers(app: TetherApp): Set<String> =
        host?.sessions()?.mapNotNull { SetupProtocol.hex(app.hub.peerKey(it.link)) }?.toSet().orEmpty()

    /** The peer a start on this phone is for: the only one there is, else nobody in particular. */
    fun localStartPeer(app: TetherApp): String? = agreedPeers(app).singleOrNull()

    /** The setup state changed: the window may take its extension, and the peers hear of it. */
    fun changed() {
        val a = app
        if (a != null && runCatching { Adb.adbWifiOn(a) }.getOrDefault(false)) window.wirelessDebuggingOn()
        runCatching { host?.statusChanged() }
    }

    private fun refused(why: String) = JSONObject().put("ok", false).put("why", why)

    /** A peer asks this phone to set the call sound up: a notice offers it to the person here. */
    fun open(app: TetherApp, peer: String, dry: Boolean, reply: (JSONObject) -> Unit) {
        here(app)
        worker.execute {
            reply(runCatching {
                val now = System.currentTimeMillis()
                SetupProtocol.openRefusal(dry, callSound(app), inCall(), openAt, now)?.let { return@runCatching refused(it) }
                openAt = now
                if (callSoundNotice(app, peer)) JSONObject().put("ok", true) else refused("notifications-off")
            }.getOrElse { refused("failed") })
        }
    }

    fun qr(app: TetherApp, peer: String, dry: Boolean, start: Boolean): JSONObject {
        here(app)
        return PairWatch.qr(app, peer, dry, start)
    }

    /** A pairing code from a peer, on its window or on a setup it started. */
    fun code(app: TetherApp, peer: String, dry: Boolean, req: SetupProtocol.CodeRequest): JSONObject {
        here(app)
        if (dry) return refused("dry")
        if (inCall()) return refused("in-call")
        val open = req.window?.let { window.accept(it, peer) }
            ?: (window.current()?.let { it.peer == null || it.peer == peer } == true || PairWatch.startedBy(app, peer))
        if (!open) return refused("window-closed")
        val hint = req.ip?.let { ip -> req.port?.let { ip to it } }
        val answer = PairWatch.submit(app, PairLogic.Way.IPHONE, PairSecret(req.code), peer, req.window, hint)
        if (answer == PairAttempts.Answer.TOO_MANY) return refused(PairAttempts.WHY_TOO_MANY)
        return JSONObject().put("ok", true).put("state", answer.name.lowercase())
    }

    /** A peer asks that a settings page be offered here; a notice opens it. */
    fun prompt(app: TetherApp, peer: String, peerName: String, body: JSONObject, version: Int?, dry: Boolean): JSONObject {
        val now = System.currentTimeMillis()
        SetupProtocol.promptRefusal(body, version, SetupProtocol.openPages(MiuiSetup.applies()), dry, inCall(),
            { pageNeeded(app, it) }, promptAt[peer], now, notificationsOn(app))?.let { return refused(it) }
        promptAt[peer] = now
        val page = body.getString("page")
        val id = NOTICE_PROMPT + SetupProtocol.PAGES.indexOf(page)
        val loc = RelioLocale.localized(app)
        val fix = Intent(app, MainActivity::class.java).setAction(ACTION_FIX).putExtra("page", page)
            .putExtra("relio_nonce", intentNonce(app))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        runCatching {
            app.getSystemService(NotificationManager::class.java)!!.notify(id, Notification.Builder(app, TetherApp.CH_SETUP)
                .setSmallIcon(R.drawable.ic_tether)
                .setContentTitle(loc.getString(R.string.onb_notice_title))
                .setContentText(loc.getString(R.string.st_prompt_text, peerName))
                .setContentIntent(PendingIntent.getActivity(app, id, fix,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build())
        }.getOrElse { return refused("failed") }
        prompted += page
        return JSONObject().put("ok", true)
    }

    /** The page was opened here: its prompt is done with. */
    fun cancelPrompt(ctx: Context, page: String) {
        if (!prompted.remove(page)) return
        runCatching {
            ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTICE_PROMPT + SetupProtocol.PAGES.indexOf(page))
        }
    }

    /** Drops the prompts whose page is no longer needed. */
    fun clearPrompts(app: TetherApp) {
        for (page in prompted.toList()) {
            if (!runCatching { pageNeeded(app, page) }.getOrDefault(false)) cancelPrompt(app, page)
        }
    }

    /** Whether the setup page still has something to do on this phone. */
    fun pageNeeded(app: TetherApp, page: String): Boolean = when (page) {
        "phone-app" -> !app.sims.isDialer()
        "ussd" -> !UssdAccessibility.chosen(app)
        "call-sound" -> callSound(app).let { it != SetupProtocol.READY && it != SetupProtocol.UNSUPPORTED }
        "xiaomi" -> xiaomiNeeded(app)
        // The rest are the pages the health codes open.
        else -> RelioHealth.codes(RelioHealthLive.inputs(app)).any { RelioHealth.info(it)?.openPage == page }
    }

    /** The setup status a peer sees: version 1. */
    fun status(app: TetherApp): JSONObject {
        val cs = PairWatch.wireCallSound(app, callSound(app))
        return SetupProtocol.status(cs, developerOptionsOn(app), window.current(), last ?: PairWatch.recorded(app),
            grants().associate { it.name to it.held(app) }, SetupProtocol.blockers(missingItems(app).toList(), cs),
            System.currentTimeMillis())
    }

    /** Version 2: the pairing state, the pages on offer, the health codes and what this phone can do. */
    fun statusV2(app: TetherApp): JSONObject =
        SetupProtocol.withCan(
            SetupProtocol.withHealth(status(app).put("pair", PairWatch.status(app)),
                RelioHealthLive.wireItems(app), SetupProtocol.openPages(MiuiSetup.applies())),
            runCatching { app.hub.testRing.status() }.getOrNull())

    fun onLinkDown(app: TetherApp, peer: String) {
        promptAt.remove(peer)
        PairWatch.peerGone(peer)
    }

    /** The way the last attempt is reported to [peer]. */
    fun lastWay(peer: String?): String? = lastTry?.wayFor(peer, lastRetry)

    /** An attempt ended: it is the last result, and each peer that joined it is told. */
    fun onPairingResult(app: TetherApp, end: PairEnd, t: PairAttempts.Try, retry: PairAttempts.Try?, at: Long) {
        last = SetupProtocol.Last(end.result, at, end.why, t.way.wire)
        lastTry = t
        lastRetry = retry
        val running = helperRunning(app)
        for ((peer, win) in t.peers.toList()) {
            tell(app, peer, SetupProtocol.resultBody(win, end.result, running, end.why, t.wayFor(peer, retry), t.offer))
        }
        changed()
    }

    /** A waiting code was dropped unrun: its peers hear why, except those a newer attempt holds. */
    fun onNumberDropped(app: TetherApp, t: PairAttempts.Try, why: String, peers: Set<String>) {
        val running = helperRunning(app)
        for ((peer, win) in t.peers.toList()) {
            if (peer in peers) continue
            tell(app, peer, SetupProtocol.resultBody(win, "dropped", running, why, t.wayFor(peer, null), t.offer))
        }
    }

    private fun tell(app: TetherApp, peer: String, body: JSONObject) {
        runCatching {
            host?.sessions()?.filter { SetupProtocol.hex(app.hub.peerKey(it.link)) == peer }
                ?.forEach { it.send(SetupProtocol.RESULT, body) }
        }
    }
}
