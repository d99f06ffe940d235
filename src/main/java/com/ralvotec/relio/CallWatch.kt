package com.ralvotec.relio

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import app.tether.TetherApp
import app.tether.link.LinkLog
import app.tether.telecom.CallRegistry
import java.util.concurrent.Executors

/**
 * Follows phone calls through Android's call state while RELIO isn't the default phone app,
 * so they can still reach the iPhone.
 */
object CallWatch {
    const val NUMBER_WAIT_MS = 500L
    const val PREF = "calls_no_phone_app"
    private const val RETRY_MS = 10_000L
    const val STATUS_KEY = "callsWithoutPhoneApp"
    const val STATUS_ON_KEY = "callsWithoutPhoneAppOn"
    const val TAG = "Tether"

    /** On by default until the user turns it off. */
    fun enabled(app: TetherApp): Boolean = app.prefs.getBoolean(PREF, true)

    /** The call-state watch is registered. */
    fun watching(): Boolean = registered != null

    /** Android lets RELIO answer calls. */
    fun canAnswer(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) ==
            PackageManager.PERMISSION_GRANTED

    /** Whether this fallback has the calls now (decided by NoRoleCalls). */
    fun inCharge(app: TetherApp): Boolean =
        NoRoleCalls.inCharge(enabled(app), runCatching { app.sims.isDialer() }.getOrDefault(true), watching(), canAnswer(app))

    /** A call followed by this watch is ringing or off-hook. */
    fun busy(): Boolean = followedNow != NoRoleCalls.Phone.IDLE

    @Volatile
    private var hubReady: Boolean = false

    /** Called once the hub is ready; registers the watch if possible. */
    fun start(app: TetherApp) {
        // The hub must be marked ready first, or ensure returns without registering.
        hubReady = true
        ensure(app)
    }

    @Volatile
    private var lastTry = 0L

    /** Registers the call-state watch on the main thread if it isn't registered yet, at most
     * once per [RETRY_MS]. */
    fun ensure(app: TetherApp) {
        if (registered != null || !hubReady) return
        val now = SystemClock.elapsedRealtime()
        // A lastTry of 0 means no attempt yet. Otherwise a failed attempt at 1,000 ms blocks
        // retries until 11,000 ms.
        if (now - lastTry < RETRY_MS && lastTry != 0L) return
        lastTry = now
        // Registration runs on the main thread. The listeners use the main executor, so the
        // non-volatile call state is only touched there.
        if (Looper.myLooper() === Looper.getMainLooper()) {
            register(app)
        } else {
            main.post { register(app) }
        }
    }

    /** Retries registration now, skipping the retry limit. */
    fun allowed(app: TetherApp) {
        // Resetting to 0 makes the next ensure skip the RETRY_MS limit.
        lastTry = 0L
        runCatching { ensure(app) }
    }

    /** On resume: retries registration once Phone State is granted. */
    fun resumed(app: TetherApp) {
        if (registered != null) return
        if (app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return
        allowed(app)
    }

    // Token of the Telecom-wide listener; non-null once registered.
    @Volatile private var registered: Any? = null

    private fun register(app: TetherApp) {
        if (registered != null) return
        if (app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return
        val tm = app.getSystemService(TelephonyManager::class.java) ?: return
        // A failure here doesn't stop the Telecom-wide watch from registering below.
        runCatching { watchSims(app) }.onFailure { e ->
            // The Telecom-wide watch still registers without per-SIM follow.
            // Only the exception type is logged.
            android.util.Log.w(TAG, "SIM call watch not registered: ${e.javaClass.simpleName}")
        }
        val token = runCatching { listen(app, tm) { p, num -> onTelecom(app, p, num) } }
            .onFailure { e -> android.util.Log.w(TAG, "call watch not registered: ${e.javaClass.simpleName}") }
            .getOrNull() ?: return
        // The token is set only after the Telecom-wide listen succeeds. Until then, syncSims
        // doesn't re-evaluate state.
        registered = token
        LinkLog.add("calls: watching Android's call state for ${sims.size} SIM(s) (used only while RELIO isn't the default phone app)")
        // Let the hub's status show the watch, off the main thread.
        Thread { runCatching { app.hub.pushStatus() } }.start()
    }

    private fun listen(
        app: TetherApp,
        tm: TelephonyManager,
        on: (NoRoleCalls.Phone, String?) -> Unit,
    ): Any =
        if (Build.VERSION.SDK_INT >= 31) modern(app, tm, on) else legacy(app, tm, on)

    // Token is the same listener object the matching unlisten* expects. API 31+ uses
    // TelephonyCallback; older needs a PhoneStateListener.
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    @SuppressLint("NewApi")
    private fun modern(app: TetherApp, tm: TelephonyManager, on: (NoRoleCalls.Phone, String?) -> Unit): Any {
        val cb = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
            // TelephonyCallback gives no number, so null is passed. The number then comes from the
            // PHONE_STATE broadcast.
            override fun onCallStateChanged(state: Int) = on(phoneOf(state), null)
        }
        tm.registerTelephonyCallback(app.mainExecutor, cb)
        return cb
    }

    // Before API 31: a PhoneStateListener, which also gets the ringing number.
    @Suppress("DEPRECATION")
    private fun legacy(app: TetherApp, tm: TelephonyManager, on: (NoRoleCalls.Phone, String?) -> Unit): Any {
        val l = object : android.telephony.PhoneStateListener(app.mainExecutor) {
            override fun onCallStateChanged(state: Int, phoneNumber: String?) =
                on(phoneOf(state), phoneNumber)
        }
        tm.listen(l, android.telephony.PhoneStateListener.LISTEN_CALL_STATE)
        return l
    }

    private fun unlisten(tm: TelephonyManager, token: Any?) =
        if (Build.VERSION.SDK_INT >= 31) unlistenModern(tm, token) else unlistenLegacy(tm, token)

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    @SuppressLint("NewApi")
    private fun unlistenModern(tm: TelephonyManager, token: Any?) {
        (token as? TelephonyCallback)?.let { tm.unregisterTelephonyCallback(it) }
    }

    @Suppress("DEPRECATION")
    private fun unlistenLegacy(tm: TelephonyManager, token: Any?) {
        (token as? android.telephony.PhoneStateListener)?.let {
            tm.listen(it, android.telephony.PhoneStateListener.LISTEN_NONE)
        }
    }

    private val main = android.os.Handler(Looper.getMainLooper())
    // Single worker thread for call-log reads.
    private val logReader = Executors.newSingleThreadExecutor { r -> Thread(r, "call-watch-log") }
    // Delays of the call-log checks after a call waiting stops ringing.
    private val LOG_CHECK_MS = longArrayOf(1_500L, 4_000L)
    private var subsListener: android.telephony.SubscriptionManager.OnSubscriptionsChangedListener? = null
    // A ring held back while the caller's number may still arrive.
    private class HeldRing(val sub: Int?) : Runnable {
        override fun run() {
            // The field is cleared before reporting, so flushRing and cancelRing don't act on a
            // ring that already ran.
            pendingRing = null
            CallRegistry.phoneState(NoRoleCalls.Phone.RINGING, null, sub)
        }
    }

    private var pendingRing: Runnable? = null
    private var telecom: NoRoleCalls.Phone = NoRoleCalls.Phone.IDLE
    private val sims = LinkedHashMap<Int, NoRoleCalls.Phone>()
    // Per-SIM TelephonyManager and listener token, for unregistering.
    private val simWatches = HashMap<Int, Pair<TelephonyManager, Any>>()
    // Last state reported by NoRoleCalls.followed.
    @Volatile private var followedNow: NoRoleCalls.Phone = NoRoleCalls.Phone.IDLE

    /** Watches each active SIM's call state, and re-syncs when the SIMs change. */
    private fun watchSims(app: TetherApp) {
        val sm = app.getSystemService(android.telephony.SubscriptionManager::class.java) ?: return
        // The subscription listener is added only once, even when register is retried.
        if (subsListener == null) {
            val l = object : android.telephony.SubscriptionManager.OnSubscriptionsChangedListener() {
                override fun onSubscriptionsChanged() { runCatching { syncSims(app, sm) } }
            }
            sm.addOnSubscriptionsChangedListener(app.mainExecutor, l)
            subsListener = l
        }
        syncSims(app, sm)
    }

    private fun syncSims(app: TetherApp, sm: android.telephony.SubscriptionManager) {
        val tmRoot = app.getSystemService(TelephonyManager::class.java) ?: return
        val active = runCatching {
            sm.activeSubscriptionInfoList?.map { it.subscriptionId }
        }.getOrNull() ?: emptyList()
        var changed = false
        for (gone in simWatches.keys - active.toSet()) {
            // The entry is removed from simWatches before its state, so onSim drops any late
            // callback for this SIM.
            simWatches.remove(gone)?.let { (tm, token) -> runCatching { unlisten(tm, token) } }
            sims.remove(gone)
            changed = true
        }
        for (sub in active.toSet() - simWatches.keys) {
            val tm = tmRoot.createForSubscriptionId(sub)
            runCatching { listen(app, tm) { p, _ -> onSim(app, sub, p) } }
                .onSuccess { simWatches[sub] = tm to it; sims[sub] = NoRoleCalls.Phone.IDLE; changed = true }
                .onFailure { e -> android.util.Log.w(TAG, "SIM $sub call watch not registered: ${e.javaClass.simpleName}") }
        }
        // Re-evaluate at once when the SIM set changed.
        if (changed && registered != null) update(app, telecomNumber)
    }

    /**
     * Any state other than ringing or off-hook counts as idle.
     */
    private fun phoneOf(state: Int): NoRoleCalls.Phone = when (state) {
        TelephonyManager.CALL_STATE_RINGING -> NoRoleCalls.Phone.RINGING
        TelephonyManager.CALL_STATE_OFFHOOK -> NoRoleCalls.Phone.OFFHOOK
        else -> NoRoleCalls.Phone.IDLE
    }

    // Number of the ringing call from the Telecom-wide listener, cleared once it stops ringing.
    private var telecomNumber: String? = null

    private fun onTelecom(app: TetherApp, p: NoRoleCalls.Phone, number: String?) {
        telecom = p
        // While still ringing, a blank or missing number keeps the one already seen, so a later
        // callback without a number doesn't erase it. Any other state clears it, so the next call
        // starts with no number.
        telecomNumber = if (p == NoRoleCalls.Phone.RINGING) number?.takeIf { it.isNotBlank() } ?: telecomNumber else null
        update(app, telecomNumber)
    }

    private fun onSim(app: TetherApp, sub: Int, p: NoRoleCalls.Phone) {
        // A SIM torn down in the same change must not write a stale state back afterwards.
        if (sub !in simWatches) return
        sims[sub] = p
        update(app, telecomNumber)
    }

    /** Whether Telecom reports a managed call; false when unknown. */
    private fun managedCall(app: TetherApp): Boolean =
        runCatching { app.getSystemService(android.telecom.TelecomManager::class.java)!!.isInManagedCall }
            .getOrDefault(false)

    private fun update(app: TetherApp, number: String?) {
        val prev = followedNow
        // NoRoleCalls.followed merges the Telecom-wide and per-SIM states, and it also gets the
        // previous result. Telecom's managed-call flag is passed as a lambda, so it is only
        // queried if followed asks for it.
        val (now, sub) = NoRoleCalls.followed(telecom, sims, prev) { managedCall(app) }
        followedNow = now
        // Only a change of the followed state goes further. A repeated report of the same state
        // does nothing.
        if (now == prev) return
        onState(app, now, number, sub)
    }

    @Volatile private var saidInCharge: Boolean? = null

    /** Acts on a change of the followed call state: passes it to CallRegistry while this
     * fallback has the calls, otherwise drops what it had. */
    private fun onState(app: TetherApp, p: NoRoleCalls.Phone, number: String?, sub: Int?) {
        // Android going idle is reported to CallRegistry whether or not this fallback has the
        // calls.
        if (p == NoRoleCalls.Phone.IDLE) CallRegistry.androidIdle()
        // If isDialer throws, RELIO is taken to be the default phone app, so this fallback stays
        // out.
        val isDialer = runCatching { app.sims.isDialer() }.getOrDefault(true)
        val enabled = enabled(app)
        // Watching is passed as true because a state change only arrives through a registered
        // callback.
        val ok = NoRoleCalls.inCharge(enabled, isDialer, true, canAnswer(app))
        // Logs once per change of who has the calls.
        if (saidInCharge != ok && p != NoRoleCalls.Phone.IDLE) {
            // Idle states never update this, so the message is logged when a call starts, not when
            // it ends.
            saidInCharge = ok
            LinkLog.add(when {
                ok -> "calls: RELIO isn't the default phone app; this call is followed through Android's call state (the phone's own Phone app rings and shows its screen too)"
                isDialer -> "calls: RELIO is the default phone app; its in-call service has the calls"
                !enabled(app) -> "calls: RELIO isn't the default phone app and Calls Without Default Phone App is off; calls don't reach the iPhone"
                else -> "calls: RELIO isn't the default phone app and Android doesn't let it answer calls (Calls and Texts permission); calls don't reach the iPhone"
            })
        }
        if (!ok) {
            cancelRing()
            // Calls followed here are dropped once this fallback loses the calls. The flag tells
            // CallRegistry whether Android is idle by now.
            if (!CallRegistry.noRole.isEmpty()) CallRegistry.noRoleClear(p == NoRoleCalls.Phone.IDLE)
            return
        }
        if (p == NoRoleCalls.Phone.IDLE) { cancelRing(); publish(app, p, null, null); return }
        if (p == NoRoleCalls.Phone.RINGING) {
            // No number yet: hold the ring briefly so the PHONE_STATE broadcast can bring it.
            if (number.isNullOrBlank() && Build.VERSION.SDK_INT >= 31 &&
                !CallRegistry.noRole.ringing() &&
                !CallRegistry.noRole.hasRingNumber(System.currentTimeMillis()) &&
                canReadCallLog(app)
            ) {
                // Only one ring is held at a time. Further RINGING reports during the wait don't
                // restart the delay.
                if (pendingRing == null) {
                    val held = HeldRing(sub)
                    pendingRing = held
                    // If no PHONE_STATE number comes within NUMBER_WAIT_MS (500 ms), HeldRing runs
                    // and reports the ring without a number.
                    main.postDelayed(held, NUMBER_WAIT_MS)
                }
                return
            }
        }
        // A held ring is sent first, without a number, so CallRegistry sees RINGING before the new
        // state. For example, a call answered within the 500 ms wait still goes RINGING then
        // OFFHOOK.
        flushRing()
        publish(app, p, number, sub)
    }

    // Passes the state to CallRegistry and checks the call log when a new unsure call waiting appears.
    private fun publish(app: TetherApp, p: NoRoleCalls.Phone, number: String?, sub: Int?) {
        // Comparing the unsure call waiting before and after means the log check starts only once
        // for each new one, not on every state report.
        val before = CallRegistry.noRole.unsure()
        CallRegistry.phoneState(p, number, sub)
        val after = CallRegistry.noRole.unsure()
        if (after != null && after != before) checkWaiting(app, after)
    }

    private fun flushRing() {
        // Only a HeldRing is flushed. Nothing held means nothing to send.
        val held = pendingRing as? HeldRing ?: return
        main.removeCallbacks(held)
        pendingRing = null
        CallRegistry.phoneState(
            NoRoleCalls.Phone.RINGING,
            null,
            held.sub,
        )
    }

    private fun cancelRing() {
        pendingRing?.let { main.removeCallbacks(it) }
        pendingRing = null
    }

    // A call waiting stopped ringing here; the call log tells whether it ended or was answered.
    private fun checkWaiting(app: TetherApp, u: NoRoleCalls.Unsure) {
        LinkLog.add("calls: a call waiting stopped ringing on this phone; ending calls from the iPhone waits until Android's call log shows it was declined or missed (it may have been answered here)")
        if (!canReadCallLog(app)) {
            // Without call-log access, nothing can show the call waiting ended, so ends are
            // refused at once.
            CallRegistry.endsRefused(CallRegistry.noRole.notShown(u))
            return
        }
        CallRegistry.noRole.checkingLog(u)
        // Re-read the log after each delay while the same call waiting is still unsure.
        for (delay in LOG_CHECK_MS) {
            main.postDelayed({
                // Each delayed check runs only while this same call waiting is still unsure. With
                // delays of 1,500 and 4,000 ms, the log is read at most twice.
                if (CallRegistry.noRole.unsure() != u) return@postDelayed  // resolved elsewhere
                logReader.execute {
                    val rows = runCatching { logRows(app, u.since) }.getOrDefault(emptyList())
                    // The log is read on the worker thread, but the result goes back to the main
                    // thread, where CallRegistry is otherwise driven.
                    if (NoRoleCalls.logShowsOver(u, rows)) main.post {
                        if (!CallRegistry.noRole.waitingOver(u)) return@post
                        LinkLog.add("calls: Android's call log shows the call waiting over; ending calls from the iPhone works again")
                        CallRegistry.endAsked()
                    } else if (delay == LOG_CHECK_MS.last()) main.post {
                        // Last check and still not over: keep refusing ends.
                        CallRegistry.endsRefused(CallRegistry.noRole.notShown(u))
                    }
                }
            }, delay)
        }
    }

    // Up to 20 call-log rows (number, date) since [since], newest first.
    private fun logRows(ctx: Context, since: Long): List<Pair<String, Long>> {
        val c = ctx.contentResolver.query(
            android.provider.CallLog.Calls.CONTENT_URI,
            arrayOf(android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.DATE),
            "${android.provider.CallLog.Calls.DATE} >= ?", arrayOf(since.toString()),
            "${android.provider.CallLog.Calls.DATE} DESC",
        ) ?: return emptyList()
        return c.use {
            generateSequence {
                // A null number becomes an empty string. The sequence ends at the last row, and
                // take(20) caps it.
                if (it.moveToNext()) (it.getString(0) ?: "") to it.getLong(1) else null
            }.take(20).toList()
        }
    }

    private fun canReadCallLog(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED

    /**
     * Opens the call screen: the Phone app's own while only calls followed here exist,
     * otherwise RELIO's CallActivity.
     */
    fun openCallScreen(activity: Activity) {
        // Only calls followed here exist, so the Phone app's own screen is opened, without its
        // dialpad.
        if (CallRegistry.onlyNoRole()) {
            runCatching {
                activity.getSystemService(android.telecom.TelecomManager::class.java)!!.showInCallScreen(false)
            }.onFailure { e ->
                android.util.Log.w(TAG, "the Phone app's call screen not opened: ${e.javaClass.simpleName}")
            }
            return
        }
        runCatching {
            // NEW_TASK lets this start from any Activity, and REORDER_TO_FRONT brings an existing
            // CallActivity forward.
            activity.startActivity(Intent(activity, app.tether.ui.CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
    }

    // Handles the PHONE_STATE broadcast: a ringing number reaches CallRegistry and releases a
    // held ring; idle or off-hook drops the ring number.
    fun onBroadcast(app: TetherApp, state: String?, number: String?) {
        // Every broadcast is also a chance to register the watch if it isn't registered yet.
        ensure(app)
        when (state) {
            TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                CallRegistry.noRole.dropRingNumber()
            }
            TelephonyManager.EXTRA_STATE_RINGING -> {
                // Blank numbers are ignored, and so are rings while this fallback doesn't have the
                // calls.
                if (number.isNullOrBlank() || !inCharge(app)) return
                CallRegistry.phoneNumber(number)
                // A held ring is released at once with its SIM. The number has already gone to
                // CallRegistry just above.
                val held = pendingRing as? HeldRing
                if (held != null) {
                    main.removeCallbacks(held)
                    pendingRing = null
                    CallRegistry.phoneState(NoRoleCalls.Phone.RINGING, null, held.sub)
                }
            }
        }
    }

    /** Receives android.intent.action.PHONE_STATE. */
    class Receiver : android.content.BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
            // Broadcasts are ignored unless the application is a TetherApp.
            val app = context.applicationContext as? TetherApp ?: return
            val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
            runCatching { onBroadcast(app, intent.getStringExtra(TelephonyManager.EXTRA_STATE), number) }
                // Only the exception's class name is logged.
                .onFailure { e -> android.util.Log.w(TAG, "call watch broadcast: ${e.javaClass.simpleName}") }
        }
    }
}
