/*
 * Logs the phone's network changes during a call, on Android S and above only. start registers a
 * TelephonyCallback on its own single daemon thread, scoped to the subscription when the id is
 * non-negative. The listener turns service-state and display-info events into lines via text, and
 * say drops repeats of the previous line and stops after MAX_LINES. stop unregisters and shuts the
 * executor down; start while registered does nothing, and start after stop registers again.
 */
package com.ralvotec.relio

import android.content.Context
import android.os.Build
import android.telephony.ServiceState
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Registers a telephony listener and logs network changes between [start] and [stop],
 * at most [MAX_LINES] lines per call.
 */
class CallNetworkWatch(private val ctx: Context, private val log: (String) -> Unit) {

    /**
     * Kept so the listener reads the voice type from the same subscription-scoped manager and stop
     * can unregister from it.
     */
    private var tm: TelephonyManager? = null
    private var callback: TelephonyCallback? = null
    private var executor: ExecutorService? = null

    // Reset by start(), otherwise touched from the telephony executor thread.
    @Volatile private var last: String = ""

    @Volatile private var lines = 0

    @Synchronized
    fun start(subId: Int?) {
        // registerTelephonyCallback exists only from API 31, so older devices return here without
        // a log line.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        if (callback != null) return
        try {
            var m = ctx.getSystemService(TelephonyManager::class.java) ?: return
            if (subId != null && subId >= 0) m = m.createForSubscriptionId(subId)
            // Callbacks run on this thread, which is why last and lines are volatile.
            val ex = Executors.newSingleThreadExecutor { r -> Thread(r, "call-network").apply { isDaemon = true } }
            val cb = Listener()
            tm = m
            lines = 0; last = ""
            m.registerTelephonyCallback(ex, cb)
            // callback and executor are set only after registration succeeds, so a failed start
            // leaves callback null and a later start can retry.
            callback = cb; executor = ex
        } catch (t: Throwable) {
            // Any failure, including one from the registration, is reported once with only the
            // exception's class name.
            log("call audio: the call's network changes are not logged (${t.javaClass.simpleName})")
        }
    }

    @Synchronized
    fun stop() {
        val cb = callback ?: return
        // Errors while unregistering are ignored, so the state below is still cleared and a later
        // start can register again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) try { tm?.unregisterTelephonyCallback(cb) } catch (t: Throwable) {}
        executor?.shutdown()
        callback = null; tm = null; executor = null
    }

    private fun say(net: String) {
        // With MAX_LINES at 30, the 30th distinct line carries the notice and every later line is
        // dropped.
        if (net == last || lines >= MAX_LINES) return
        last = net; lines++
        if (lines == MAX_LINES) log("$net (further network changes of this call are not logged)")
        else log(net)
    }

    private inner class Listener : TelephonyCallback(), TelephonyCallback.ServiceStateListener,
        TelephonyCallback.DisplayInfoListener {
        override fun onServiceStateChanged(ss: ServiceState) {
            // Falls back to 0, which ratName shows as "unknown", if reading the voice network type
            // fails.
            val rat = runCatching { tm?.voiceNetworkType ?: 0 }.getOrDefault(0)
            say(text(rat, ss.state, null))
        }
        override fun onDisplayInfoChanged(dinfo: TelephonyDisplayInfo) =
            say(text(dinfo.networkType, null, dinfo.overrideNetworkType))
    }

    companion object {
        const val MAX_LINES = 30

        /** One change line from readable parts; [serviceState] is a ServiceState.STATE_* value, [override] the
         * DisplayInfo override (OVERRIDE_NETWORK_TYPE_*; > OVERRIDE_NETWORK_TYPE_NONE means the phone shows another type). */
        fun text(networkType: Int, serviceState: Int?, override: Int?): String {
            val rat = CallNetwork.ratName(networkType)
            val voice = serviceState?.let { state -> ", voice service " + when (state) {
                ServiceState.STATE_IN_SERVICE -> "in service"
                ServiceState.STATE_OUT_OF_SERVICE -> "out of service"
                ServiceState.STATE_EMERGENCY_ONLY -> "emergency only"
                ServiceState.STATE_POWER_OFF -> "power off"
                else -> "state $state"
            } } ?: ""
            // An override of 0 (OVERRIDE_NETWORK_TYPE_NONE) or below adds nothing.
            val over = override?.takeIf { it > 0 }?.let { ", shown as " + when (it) {
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO -> "LTE advanced pro"
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA -> "LTE+"
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA -> "5G NSA"
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE -> "5G NSA mmWave"
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED -> "5G advanced"
                else -> "override $it"
            } } ?: ""
            // For example, text(13, null, OVERRIDE_NETWORK_TYPE_NR_NSA) gives "call network: LTE,
            // shown as 5G NSA".
            return "call network: $rat$voice$over"
        }
    }
}
