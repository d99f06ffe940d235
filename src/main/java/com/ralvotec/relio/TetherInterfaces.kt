package com.ralvotec.relio

import android.content.Context
import android.content.IntentFilter
import android.os.Build

/**
 * The phone's sharable interfaces. A NAMED interface counts whether or not
 * anything is tethered on it.
 */
internal object TetherInterfaces {

    /** Interface names of tethering that is not Wi‑Fi. */
    private val NOT_WIFI = Regex("(bt-pan|bnep|pan|rndis|usb|ncm|eth)\\d*.*")

    /** Hidden platform broadcast with the tethering state. */
    const val ACTION = "android.net.conn.TETHER_STATE_CHANGED"
    const val LOCAL_ONLY = "android.net.extra.ACTIVE_LOCAL_ONLY"

    data class Now(val tethered: List<String>, val localOnly: List<String>)

    /** One sticky broadcast read, or null when none is available or the read fails. */
    fun read(ctx: Context): Now? = runCatching {
        /**
         * With a null receiver, nothing is registered; the call only returns the current sticky
         * intent. API 33 and up require the export flag.
         */
        val intent = if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(null, IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.registerReceiver(null, IntentFilter(ACTION))
        } ?: return null
        /**
         * The LOCAL_ONLY key is preferred over "localOnlyArray". A list missing under both keys
         * becomes empty.
         */
        Now(
            intent.getStringArrayListExtra("tetherArray").orEmpty(),
            intent.getStringArrayListExtra(LOCAL_ONLY)
                ?: intent.getStringArrayListExtra("localOnlyArray").orEmpty(),
        )
    }.getOrNull()

    /**
     * The whole name must match to count as not Wi‑Fi, so unknown names such as "wlan0" count as
     * Wi‑Fi.
     */
    fun isWifi(iface: String) = !NOT_WIFI.matches(iface)

    /** Whether a Wi‑Fi interface is tethered. */
    fun wifiTethering(now: Now) = now.tethered.any(::isWifi)

    /**
     * A local-only interface is never sharable; otherwise one named by the
     * user, or one currently tethered, is.
     */
    fun sharable(iface: String, byName: Boolean, now: Now?): Boolean {
        // A local-only interface is refused even when the user named it. With no broadcast, byName
        // decides alone.
        if (now != null && iface in now.localOnly) return false
        return byName || (now != null && iface in now.tethered)
    }
}
