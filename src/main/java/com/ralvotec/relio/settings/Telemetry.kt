package com.ralvotec.relio.settings

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import app.tether.TetherApp

/**
 * Battery and SIM readings, cached for a few seconds so repeated reads stay cheap.
 */
object Telemetry {
    /** [slots] is the modem count (1 to 4), raised to one more than the highest
     * slot a SIM sits in. Never zero. */
    data class Snapshot(
        val battery: Int?,
        val charging: Boolean,
        val slots: Int,
        val sims: List<Sim>,
    )

    data class Sim(val slot: Int, val carrier: String, val level: Int, val data: Boolean)

    @Volatile private var cached: Pair<Long, Snapshot>? = null

    /**
     * The current snapshot, re-read at most every [TTL_MS]; otherwise the
     * cached one is returned.
     */
    fun read(ctx: Context, app: TetherApp): Snapshot {
        // A negative gap counts as stale, so the cache is only trusted within 0 to TTL_MS after it
        // was stored.
        val now = elapsed()
        cached?.let { (at, s) -> if (now - at in 0 until TTL_MS) return s }
        val intent = runCatching {
            // A null receiver returns the last sticky battery broadcast without listening; a
            // failure leaves battery null and charging false.
            ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val battery = intent?.let {
            val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            (level * 100 / maxOf(1, scale)).takeIf { pct -> pct >= 0 }
        }
        val charging = (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0

        val active = runCatching {
            ctx.getSystemService(TelephonyManager::class.java)!!.activeModemCount
        }.getOrDefault(1).coerceIn(1, 4)
        val defaultSub = runCatching { SubscriptionManager.getDefaultDataSubscriptionId() }
            .getOrNull() ?: SubscriptionManager.INVALID_SUBSCRIPTION_ID
        val sims = runCatching { app.sims.sims() }.getOrDefault(emptyList()).map { o ->
            Sim(
                slot = o.optInt("slot"),
                carrier = o.optString("carrier"),
                level = o.optInt("signal").coerceIn(0, 4),
                data = o.optInt("sub") == defaultSub,
            )
        }
        // With one modem and a SIM in slot 2, slots is 3; with no SIMs, -1 + 1 = 0 and the modem
        // count wins.
        val snapshot = Snapshot(battery, charging, maxOf(active, (sims.maxOfOrNull { it.slot } ?: -1) + 1), sims)
        cached = now to snapshot
        return snapshot
    }

    private const val TTL_MS = 5_000L
}
