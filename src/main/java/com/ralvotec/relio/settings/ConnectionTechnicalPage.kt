/*
 * A read-only page of link and radio details. build lays out three sections and keeps the rows
 * that change in lateinit fields. update fills those rows, so it must run after build. Link rows
 * come from RelioHealthLive.liveConn, the hub's client targets and the hub's extension debug JSON;
 * when there is no live link, each link-derived row shows none(). The phone rows come from
 * ConnectivityManager, WifiManager and RelioHealthLive.bluetoothOn; the last row opens
 * ConnectionLogPage.
 */
package com.ralvotec.relio.settings

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import app.tether.R
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.SettingsUi

/** Read-only technical details of the live link and this phone's radios. */
class ConnectionTechnicalPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "adv-connection"

    /**
     * These rows are assigned in build and rewritten on each update.
     */
    private lateinit var transport: SettingsUi.Row
    private lateinit var clients: SettingsUi.Row
    private lateinit var caps: SettingsUi.Row
    private lateinit var lastFrame: SettingsUi.Row
    private lateinit var lastMessage: SettingsUi.Row
    private lateinit var wifi: SettingsUi.Row
    private lateinit var bluetooth: SettingsUi.Row

    override fun title() = s(R.string.st_connection)

    override fun build() {
        val links = ui.section(s(R.string.st_d_link))
        transport = ui.valueRow(links, s(R.string.st_d_transport), null, null)
        clients = ui.valueRow(links, s(R.string.st_d_clients), null, null)
        lastFrame = ui.valueRow(links, s(R.string.st_d_last_frame), null, null)
        lastMessage = ui.valueRow(links, s(R.string.st_last_message), null, null)
        caps = ui.subtitleRow(links, null, 0, s(R.string.st_d_peer_caps), null, null)

        val phone = ui.section(s(R.string.st_this_phone))
        wifi = ui.valueRow(phone, s(R.string.st_wifi), null, null)
        bluetooth = ui.valueRow(phone, s(R.string.st_bluetooth), null, null)
        // The Unicode isolate marks U+2068 and U+2069 keep the value left-to-right inside
        // right-to-left layouts.
        ui.valueRow(phone, s(R.string.mn_core_version), "\u20681.3.3\u2069", null)

        val debug = ui.section(null)
        ui.valueRow(debug, s(R.string.st_d_connection_log), null) {
            push(ConnectionLogPage(host))
        }
    }

    override fun update() {
        super.update()
        val link = RelioHealthLive.liveConn(app)
        // The localized phrase from LinkText.through comes first, then the raw transport label in
        // isolate marks, in parentheses.
        transport.value(link?.transport?.label?.let { s(LinkText.through(it)) + " (\u2068$it\u2069)" } ?: none())
        // Each client target becomes "kind:up" or "kind:down", joined with ", ". A list with no
        // targets shows none().
        clients.value(
            app.hub.targets(clients = true)
                .joinToString { row ->
                    "${row.kind}:${if (row.isUp) "up" else "down"}"
                }
                .ifEmpty { none() },
        )
        // Whole seconds since the last received frame, using integer division: a 2,999 ms gap
        // shows "2 s". The number is formatted in the locale from HealthText.
        lastFrame.value(link?.let { String.format(HealthText.locale(activity), "%d s", (elapsed() - it.lastRx) / 1_000) } ?: none())
        val peerCaps = link?.let {
            // In the debug JSON "links" array, finds the first entry whose "peer" equals the live
            // link's name and joins its "caps" strings with ", ". A missing array or no matching
            // entry gives null.
            val links = app.hub.extensions.debug().optJSONArray("links")
            links?.let { table ->
                (0 until table.length())
                    .map(table::getJSONObject)
                    .firstOrNull { it.optString("peer") == link.name }
                    ?.optJSONArray("caps")
                    ?.let { capabilities ->
                        (0 until capabilities.length()).joinToString(", ") { capabilities.getString(it) }
                    }
            }
        }
        // A missing link and missing capabilities both show none().
        caps.subtitle(link?.let { peerCaps ?: none() } ?: none())
        // Uses the same lastRx as the last-frame row, but worded by LinkText.ago instead of as
        // plain seconds.
        lastMessage.value(
            (link?.let { LinkText.ago(this, elapsed() - it.lastRx) } ?: none()),
        )
        // Connected over Wi-Fi wins over the bare radio state.
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // Connected means the active network has Wi-Fi transport; any exception counts as not
        // connected.
        val connected = runCatching {
            connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }.getOrDefault(false)
        // Any failure, including a null WifiManager hitting !!, counts as radio off.
        val radioOn = runCatching {
            @Suppress("DEPRECATION")
            activity.applicationContext.getSystemService(WifiManager::class.java)!!
                .isWifiEnabled
        }.getOrDefault(false)
        // The when checks in order: connected first, then radio on, then off. So a phone on Wi-Fi
        // shows connected rather than just on.
        wifi.value(
            s(
                when {
                    connected -> R.string.st_v_connected
                    radioOn -> R.string.st_on
                    else -> R.string.st_off
                },
            ),
        )
        bluetooth.value(s(if (RelioHealthLive.bluetoothOn()) R.string.st_on else R.string.st_off))
    }
}
