/*
 * Tracks every active SIM subscription and reports its metadata and live radio state as JSON.
 * watch() stores a change callback, then rewatch() keeps one telephony listener per active
 * subscription. Those listeners run on the sim-watch executor, or on the main looper for the
 * pre-31 path. They write into a shared per-subscription Radio and invoke the callback when a
 * value changes or the default data subscription switches. sims() and status() read that Radio
 * map, fall back to direct TelephonyManager reads when a listener has no data yet, and trigger a
 * throttled re-registration for subscriptions still unwatched. The other helpers map between
 * subscription ids, ICCIDs and Telecom phone accounts, choosing a default SIM when the requested
 * one is not active.
 */
package app.tether.data

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.NetworkRegistrationInfo
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import android.util.Log
import androidx.annotation.RequiresApi
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.jvm.Volatile
import org.json.JSONArray
import org.json.JSONObject

/** SIM + network metadata. Active subscriptions can be many. */
class SimRepo(private val ctx: Context) {
    /**
     * The non-null assertions make construction throw if a service is missing, so later code never
     * null-checks these managers.
     */
    private val sm = ctx.getSystemService(SubscriptionManager::class.java)!!
    private val tm = ctx.getSystemService(TelephonyManager::class.java)!!
    private val telecom = ctx.getSystemService(TelecomManager::class.java)!!

    /** Live, event-driven radio state for one subscription (level, display network, service, roaming). */
    class Radio(
        @Volatile var level: Int = 0,
        @Volatile var net: String? = null,
        @Volatile var service: String = "in",
        @Volatile var roaming: Boolean = false,
    ) {
        /**
         * Separates "display info arrived but gave no label" (true, net null) from "no display
         * info yet" (false). Only in the second case does sims() read the network directly.
         */
        @Volatile var netKnown: Boolean = false
    }
    /**
     * Radio objects are written by listener callbacks and read by sims() on other threads, which
     * is why the map is concurrent and the Radio fields are volatile.
     */
    private val live = ConcurrentHashMap<Int, Radio>()                 // keyed by subscription id
    /**
     * Keeps the subscription-scoped TelephonyManager with its listener, because unregistering must
     * go through the same manager that registered it.
     */
    private val callbacks = ConcurrentHashMap<Int, Pair<TelephonyManager, Any>>()  // live listeners
    /**
     * Stays null until watch() runs; while null, retryUnwatched() does nothing.
     */
    private var onRadioChange: (() -> Unit)? = null

    // Single-threaded executor for the subscription listener, the radio callbacks and
    // rewatch retries, so watches don't race.
    private val watchExec = Executors.newSingleThreadExecutor { r -> Thread(r, "sim-watch") }

    fun watch(onChange: () -> Unit) {
        // Set before the first reconcile so events from the new listeners can already notify.
        onRadioChange = onChange
        // This first reconcile runs on the caller's thread; later ones run on watchExec via the
        // subscription listener below.
        rewatch()
        // A failed registration is swallowed, leaving retryUnwatched() as the only way new SIMs
        // get watched.
        runCatching {
            sm.addOnSubscriptionsChangedListener(watchExec, object : SubscriptionManager.OnSubscriptionsChangedListener() {
                override fun onSubscriptionsChanged() { rewatch() }
            })
        }
    }

    @Suppress("MissingPermission")
    private fun watchListener(repo: SimRepo) {
        runCatching {
            repo.sm.addOnSubscriptionsChangedListener(object : SubscriptionManager.OnSubscriptionsChangedListener() {
                override fun onSubscriptionsChanged() { repo.watchExec.execute { repo.rewatch() } }
            })
        }
    }

    /** Reconcile the listener set with the current subscription list. */
    @Suppress("MissingPermission")
    private fun rewatch() {
        // Any failure reading the list counts as "no subscriptions", which makes the loop below
        // unregister every listener.
        val subs = try { sm.activeSubscriptionInfoList?.map { it.subscriptionId } ?: emptyList() }
                   catch (_: Throwable) { emptyList() }
        // drop listeners for SIMs that went away
        for ((sub, ref) in callbacks) {
            // Iterating the ConcurrentHashMap while removing from it is allowed; its iterator is
            // weakly consistent.
            if (sub !in subs) {
                runCatching { unregister(ref.first, ref.second) }
                // Dropping the Radio too means sims() will not report stale radio state if the id
                // comes back.
                callbacks.remove(sub); live.remove(sub)
            }
        }
        // add listeners for subscriptions we aren't watching yet
        for (sub in subs) {
            if (callbacks.containsKey(sub)) continue
            // Each listener is bound to a manager scoped to that one subscription, so its events
            // describe only that SIM.
            val t = tm.createForSubscriptionId(sub)
            // The Radio is created before registration so the callback and sims() share the same
            // instance.
            val r = live.getOrPut(sub) { Radio() }
            try {
                val ref: Any
                if (Build.VERSION.SDK_INT >= 31) { ref = modernCallback(r); registerModern(t, ref) }
                else { ref = legacyListener(t, r); listen(t, ref) }
                // The subscription is recorded only after registration succeeds, so a failure
                // leaves it unwatched and eligible for retry.
                callbacks[sub] = t to ref
            } catch (e: Throwable) {
                // Removing the Radio on failure makes sims() fall back to direct reads for this
                // subscription.
                live.remove(sub)
                Log.w("Tether", "SIM $sub: cannot watch signal: ${e.message}")
            }
        }
    }

    /** Throttled self-heal: while any active sub still lacks a listener, re-run rewatch() no
     *  more than once per 30 s until they register. */
    @Volatile private var lastRewatchRetry = 0L
    private fun retryUnwatched(subs: List<Int>) {
        // Nothing is retried until watch() has run.
        onRadioChange ?: return
        if (subs.none { !callbacks.containsKey(it) }) return
        val now = android.os.SystemClock.elapsedRealtime()
        // Worked example: a retry at 40 s since boot blocks calls at 55 s and lets one through at
        // 70 s. Because the stamp starts at 0, no retry happens in the first 30 s after boot.
        if (now - lastRewatchRetry < 30_000) return
        lastRewatchRetry = now
        // The retry runs on watchExec, not on the sims() caller's thread.
        runCatching { watchExec.execute { rewatch() } }
    }

    /** A subscription's data network, read directly (no live listener needed). */
    @Suppress("MissingPermission")
    private fun currentNet(t: TelephonyManager): String? = try {
        // An IWLAN data type yields null here, although netLabel would map it to LTE.
        val type = t.dataNetworkType.takeIf { it != TelephonyManager.NETWORK_TYPE_IWLAN }
        // Passing 0 matches none of the override constants checked in netLabel, so only the base
        // type decides the label.
        if (type != null) netLabel(type, 0) else null
    } catch (_: Throwable) { null }

    /** Register a modern callback, delivered on our own executor. */
    @RequiresApi(31)
    @Suppress("MissingPermission")
    private fun registerModern(t: TelephonyManager, cb: Any) {
        // The callback is typed Any elsewhere; the cast is only valid because rewatch takes this
        // branch on SDK 31+ only.
        t.registerTelephonyCallback(watchExec, cb as TelephonyCallback)
    }

    /** Coarse service label from a ServiceState. */
    private fun serviceLabel(st: ServiceState): String = when (st.state) {
        ServiceState.STATE_IN_SERVICE -> "in"
        ServiceState.STATE_POWER_OFF -> "off"
        ServiceState.STATE_EMERGENCY_ONLY -> "emergency"
        else -> {
            // OUT_OF_SERVICE / unknown — still "in" when registered on the packet domain.
            if (st.networkRegistrationInfoList.any { it.isRegistered && it.domain and NetworkRegistrationInfo.DOMAIN_PS != 0 }) "in"
            else "none"
        }
    }

    /** Apply a new ServiceState; refresh only when it actually changes. */
    private fun applyService(r: Radio, st: ServiceState) {
        // Example: an out-of-service state with a registered PS-domain entry gives "in"; with no
        // registered PS entry it gives "none".
        val service = serviceLabel(st)
        // Comparing both fields first suppresses callbacks for repeated identical service states.
        if (r.service != service || r.roaming != st.roaming) {
            r.service = service; r.roaming = st.roaming; onRadioChange?.invoke()
        }
    }

    /** Modern (SDK 31+) radio callback. */
    @RequiresApi(31)
    private fun modernCallback(r: Radio): Any = object : TelephonyCallback(),
        TelephonyCallback.SignalStrengthsListener,
        TelephonyCallback.DisplayInfoListener,
        TelephonyCallback.ServiceStateListener,
        TelephonyCallback.ActiveDataSubscriptionIdListener {
        // Level 0 is also the Radio default, so a first report of 0 causes no refresh.
        override fun onSignalStrengthsChanged(ss: SignalStrength) {
            // Only a real change triggers a refresh.
            if (r.level != ss.level) { r.level = ss.level; onRadioChange?.invoke() }
        }
        override fun onDisplayInfoChanged(d: TelephonyDisplayInfo) {
            val n = netLabel(d.networkType, d.overrideNetworkType)
            // Set even when n is null, so an unrecognised display type is reported as no network
            // rather than triggering a direct read.
            r.netKnown = true
            if (r.net != n) { r.net = n; onRadioChange?.invoke() }
        }
        override fun onServiceStateChanged(st: ServiceState) { applyService(r, st) }
        // Default-data subscription flipped; nudge a refresh.
        override fun onActiveDataSubscriptionIdChanged(subId: Int) { onRadioChange?.invoke() }
    }

    /** Legacy PhoneStateListener fallback (below SDK 31). The listener is created on the main
     *  thread; from any other thread this waits up to 2 s for it. */
    private fun legacyListener(t: TelephonyManager, r: Radio): Any {
        // On the main thread the listener can be built directly; waiting on a latch here would
        // block the very looper that must run the post.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            return LegacyListener30(t, r)
        }
        // rewatch usually runs on the sim-watch thread, which has no Looper, so construction is
        // posted to the main looper while this thread waits.
        val holder = java.util.concurrent.atomic.AtomicReference<Any?>()
        val latch = java.util.concurrent.CountDownLatch(1)
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            // countDown sits in finally so a throwing constructor still releases the waiter, which
            // then reports "listener not created".
            try { holder.set(LegacyListener30(t, r)) } finally { latch.countDown() }
        }
        // On timeout the exception propagates to rewatch, which leaves the subscription unwatched
        // for a later retry. A post that runs late still builds a listener, but nothing registers
        // it.
        if (!latch.await(2, java.util.concurrent.TimeUnit.SECONDS))
            throw IllegalStateException("main thread busy")
        return holder.get() ?: throw IllegalStateException("listener not created")
    }

    /** Shared legacy listener: signal strength + service state(service/roaming). */
    private open inner class LegacyListener(val t: TelephonyManager, val r: Radio) : PhoneStateListener() {
        /**
         * Same only-on-change rule as the modern callback.
         */
        override fun onSignalStrengthsChanged(ss: android.telephony.SignalStrength) {
            if (r.level != ss.level) { r.level = ss.level; onRadioChange?.invoke() }
        }
        override fun onServiceStateChanged(st: ServiceState) { applyService(r, st) }
    }

    /** SDK-30 adds the display-info listener. */
    @RequiresApi(30)
    private inner class LegacyListener30(t: TelephonyManager, r: Radio) : LegacyListener(t, r) {
        override fun onDisplayInfoChanged(d: TelephonyDisplayInfo) {
            // Mirrors the modern display-info handling, including setting netKnown for a null
            // label.
            val n = netLabel(d.networkType, d.overrideNetworkType)
            r.netKnown = true
            if (r.net != n) { r.net = n; onRadioChange?.invoke() }
        }
        // See the modern callback above.
        override fun onActiveDataSubscriptionIdChanged(subId: Int) { onRadioChange?.invoke() }
    }

    @Suppress("DEPRECATION")
    private fun listen(t: TelephonyManager, l: Any) {
        // One combined mask subscribes to exactly the four events the legacy listener overrides.
        t.listen(l as PhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
            or PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED or PhoneStateListener.LISTEN_SERVICE_STATE
            or PhoneStateListener.LISTEN_ACTIVE_DATA_SUBSCRIPTION_ID_CHANGE)
    }

    @Suppress("DEPRECATION")
    private fun unregister(t: TelephonyManager, l: Any) {
        // The SDK check matches the one used at registration, so each cast sees the type that was
        // actually registered.
        if (Build.VERSION.SDK_INT >= 31) t.unregisterTelephonyCallback(l as TelephonyCallback)
        else t.listen(l as PhoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    companion object {
        /**
         * Maps a radio type plus a display override to a short label, or null when neither is
         * recognised.
         */
        fun netLabel(type: Int, override: Int): String? {
            // Overrides are checked first: an LTE type with the LTE_CA override gives "LTE+", and
            // with NR_NSA it gives "5G".
            if (override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO ||
                override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA) return "LTE+"
            if (override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
                override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE ||
                override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED) return "5G"
            // Without a matching override the base type decides; for example, HSPAP gives "H+" and
            // an unlisted type gives null.
            return when (type) {
                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "LTE"
                TelephonyManager.NETWORK_TYPE_HSPAP -> "H+"
                TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_HSPA -> "H"
                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"
                TelephonyManager.NETWORK_TYPE_EDGE -> "E"
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_GSM -> "2G"
                else -> null
            }
        }
    }

    /** All active subscriptions with live signal bars and display network type. */
    @Suppress("MissingPermission")
    fun sims(): List<JSONObject> = try {
        // A SecurityException anywhere in this body makes the whole result an empty list; other
        // exceptions propagate to the caller.
        val active = sm.activeSubscriptionInfoList ?: emptyList()
        // Runs before building the result, so a retry can start even though this call still
        // reports older state.
        retryUnwatched(active.map { it.subscriptionId })  // cheap self-heal; one debounced retry
        active.map { info ->
            val t = tm.createForSubscriptionId(info.subscriptionId)
            // A null display name for slot index 0 becomes "SIM 1".
            val j = JSONObject()
                .put("slot", info.simSlotIndex)
                .put("sub", info.subscriptionId)
                .put("name", info.displayName?.toString() ?: "SIM ${info.simSlotIndex + 1}")
                // Carrier from the subscription-scoped TelephonyManager, falling back to the
                // subscription's carrier name.
                .put("carrier", t.networkOperatorName?.takeIf { it.isNotBlank() }
                    ?: info.carrierName?.toString() ?: "")
            // Omitted entirely when neither the SIM nor the network reports a country.
            country(t)?.let { j.put("country", it) }
            // Prefer the live listener's level; fall back to a direct read.
            j.put("signal", live[info.subscriptionId]?.level ?: t.signalStrength?.level ?: 0)
            // Prefer the live listener's event-driven network/service; fall back to a direct read.
            val r = live[info.subscriptionId]
            // Once a Radio exists, its level (0 until the first signal event) is used instead of
            // the direct read.
            val net = if (r != null && r.netKnown) r.net else currentNet(t)
            net?.let { j.put("net", it) }
            // Service and roaming come only from a live listener; there is no direct-read fallback
            // for them.
            if (r != null) { j.put("service", r.service); j.put("roaming", r.roaming) }
            // A failing number lookup is swallowed so the rest of this SIM's entry is still
            // returned.
            try { phoneNumber(info).takeIf { it.isNotBlank() }?.let { j.put("number", it) } }
            catch (_: Throwable) {}
            j
        }
    } catch (_: SecurityException) { emptyList() }

    /** Sub id of the default data SIM, or null. */
    fun dataSub(): Int? {
        try {
            // The default data id is only returned if it is also in the active list; any exception
            // yields null.
            val d = SubscriptionManager.getDefaultDataSubscriptionId()
            if (d == SubscriptionManager.INVALID_SUBSCRIPTION_ID) return null
            if (sm.activeSubscriptionInfoList?.any { it.subscriptionId == d } == true) return d
        } catch (_: Throwable) {}
        return null
    }

    /** Country of the SIM card, else of the network. Lowercased ISO. */
    private fun country(t: TelephonyManager): String? = try {
        // The SIM's own country wins; blank strings are skipped like nulls.
        val iso = t.simCountryIso?.takeIf { it.isNotBlank() }
            ?: t.networkCountryIso?.takeIf { it.isNotBlank() }
        iso?.lowercase(Locale.ROOT)
    } catch (_: Throwable) { null }

    /**
     * Resolves an account id to a subscription id. Numeric ids in 1..99999 are returned as-is
     * without checking activity; any other string is matched against active ICCIDs.
     */
    fun subForAccountId(id: String?): Int? {
        if (id == null) return null
        // Example: "3" returns 3, while "120000" is out of range and falls through to the ICCID
        // lookup.
        id.toIntOrNull()?.takeIf { it in 1..99999 }?.let { return it }
        return try { sm.activeSubscriptionInfoList?.firstOrNull { it.iccId == id }?.subscriptionId }
        catch (_: Throwable) { null }
    }

    /** Is [sub] among the currently active subscriptions? */
    fun isActive(sub: Int): Boolean = try {
        sm.activeSubscriptionInfoList?.any { it.subscriptionId == sub } == true
    } catch (_: Throwable) { false }

    /**
     * Returns the requested subscription if active, else the default SMS or voice subscription if
     * active, else the first active one. With nothing active it returns the input unchanged.
     */
    fun resolveSub(sub: Int?, forSms: Boolean): Int? {
        val active = try { sm.activeSubscriptionInfoList?.map { it.subscriptionId } ?: emptyList() }
                     catch (_: Throwable) { emptyList() }
        if (sub != null && sub in active) return sub
        val k = if (forSms) SubscriptionManager.getDefaultSmsSubscriptionId()
                else SubscriptionManager.getDefaultVoiceSubscriptionId()
        return when {
            // Worked example: sub 5 with active [2, 3] and default 3 gives 3; with an invalid
            // default it gives 2.
            k != SubscriptionManager.INVALID_SUBSCRIPTION_ID && k in active -> k
            active.isNotEmpty() -> active.first()
            else -> sub
        }
    }

    @Suppress("MissingPermission")
    private fun phoneNumber(info: SubscriptionInfo): String =
        // 33+ → SubscriptionManager.getPhoneNumber; older SDKs read the subscription's number.
        if (Build.VERSION.SDK_INT >= 33) sm.getPhoneNumber(info.subscriptionId)
        else @Suppress("DEPRECATION") info.number ?: ""

    /**
     * Reads which subscription a Telecom phone account belongs to, via TelephonyManager.
     */
    private fun subIdOf(h: PhoneAccountHandle) = tm.getSubscriptionId(h)

    fun accountFor(sub: Int?): PhoneAccountHandle? {
        // Unlike accountForExact, an inactive or null sub falls back to resolveSub's voice
        // default.
        val will = resolveSub(sub, forSms = false) ?: return null
        // Returns null when no call-capable account maps to the chosen subscription or the lookup
        // fails.
        return try { telecom.callCapablePhoneAccounts.firstOrNull { subIdOf(it) == will } }
        catch (_: Throwable) { null }
    }

    /** Call-capable phone account for exactly [sub]: null unless [sub] is currently active and
     *  has one. Unlike [accountFor] there is no fallback to another subscription. */
    fun accountForExact(sub: Int): PhoneAccountHandle? {
        // Checked first so an inactive id returns null without querying Telecom.
        if (!isActive(sub)) return null
        return try { telecom.callCapablePhoneAccounts.firstOrNull { subIdOf(it) == sub } }
        catch (_: Throwable) { null }
    }

    fun subFor(handle: PhoneAccountHandle?): Int? {
        if (handle == null) return null
        // The invalid-id sentinel is turned into null so callers see one "no subscription" value.
        return try { subIdOf(handle).takeIf { it != SubscriptionManager.INVALID_SUBSCRIPTION_ID } } catch (_: Throwable) { null }
    }

    /**
     * Builds one device snapshot JSON; sims() and dataSub() each re-read the subscription list.
     */
    fun status(helper: JSONObject): JSONObject {
        // A null receiver returns the current sticky battery intent without registering anything.
        val batt = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Example: level 150 with scale 200 gives 75. The scale defaults to 100 and is kept at
        // least 1 so the division cannot hit zero.
        val level = batt?.let { it.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 /
            it.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1) } ?: 0
        // Any nonzero plugged source counts as charging.
        val charging = (batt?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        // Reports Wi-Fi only when the active default network uses that transport; no active
        // network gives false.
        val wifi = cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        // Omitted from the JSON when no default voice subscription is set.
        val def = SubscriptionManager.getDefaultVoiceSubscriptionId().takeIf {
            it != SubscriptionManager.INVALID_SUBSCRIPTION_ID
        }
        // The device name falls back to the hardware model when the global setting is absent.
        return JSONObject()
            .put("device", Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL)
            .put("battery", level).put("charging", charging)
            .put("sims", JSONArray(sims()))
            .also { j -> def?.let { j.put("defaultSub", it) } }
            .also { j -> dataSub()?.let { j.put("dataSub", it) } }
            .put("dialer", isDialer())
            .put("helper", helper)
            .put("wifi", wifi)
            // Wi-Fi ADB is on when adb_wifi_enabled is 1.
            .put("adbWifi", Settings.Global.getInt(ctx.contentResolver, "adb_wifi_enabled", 0) == 1)
    }

    /**
     * True when this app holds the dialer role.
     */
    fun isDialer(): Boolean =
        ctx.getSystemService(android.app.role.RoleManager::class.java)!!.isRoleHeld(android.app.role.RoleManager.ROLE_DIALER)
}
