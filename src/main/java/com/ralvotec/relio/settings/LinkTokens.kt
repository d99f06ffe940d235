package com.ralvotec.relio.settings

import app.tether.R
import app.tether.adb.Adb
import com.ralvotec.relio.LinkServer
import com.ralvotec.relio.ManualSearch
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioLinkExtension
import com.ralvotec.relio.TetherInterfaces

// Decides the Bluetooth and Wi-Fi states the settings show, with their titles, lines and action buttons.
object LinkTokens {

    /** Everything the decision depends on. Built from app state by [live]. */
    data class Input(
        val paused: Boolean = false,
        val transport: String? = null,                 // transport label while connected
        val lines: LinkLines.Lines = NONE,
        val bluetoothOn: Boolean = true,               // radio switch this device
        val bluetoothAllowed: Boolean = true,          // this app may use nearby devices
        val searching: Boolean = false,                // we are actively looking for the other phone
        val onWifi: Boolean = false,                   // this device is on a Wi-Fi network
        val hotspotOn: Boolean = false,                // this device's Wi-Fi hotspot is on
        val peerKnowsRoute: Boolean? = null,           // the peer advertises the link capability; null = unknown
        val notAnnounced: Boolean = false,             // the announcement was refused while two lines are kept
        val iphoneHotspot: Boolean = false,            // this phone carries the link over an iPhone hotspot
    ) {
        val connected get() = transport != null
        /**
         * READY counts as up here as well as CARRYING.
         */
        val wifiUp get() = lines.wifi.state == LinkLines.State.CARRYING || lines.wifi.state == LinkLines.State.READY
    }

    enum class Side { BLUETOOTH, WIFI }

    enum class Bluetooth { USED, READY, SEARCHING, OFF, DENIED, COMPATIBILITY, NOT_NEARBY, LOST, PAUSED }

    enum class Wifi {
        USED, READY, SEARCHING, LOST,
        ANDROID_OFF, IPHONE_OFF, IPHONE_UNUSABLE,
        DIFFERENT, ISOLATED, UNUSABLE,
        LOCAL_ASK, LOCAL_OFF, ONLY_OPEN, SWITCHED_OFF, HOTSPOT, OLD,
        PAUSED,
        IPHONE_HOTSPOT,
        VPN,
    }

    /**
     * Order matters: paused wins over everything, then the line state, and only a line that is
     * neither carrying, ready nor searching falls through to its reason.
     */
    fun wifi(i: Input): Wifi = when {
        i.paused -> Wifi.PAUSED
        // When both flags are set, HOTSPOT wins over IPHONE_HOTSPOT.
        i.lines.wifi.state == LinkLines.State.CARRYING -> when {
            i.lines.hotspot -> Wifi.HOTSPOT
            i.iphoneHotspot -> Wifi.IPHONE_HOTSPOT
            else -> Wifi.USED
        }
        i.lines.wifi.state == LinkLines.State.READY -> Wifi.READY
        i.lines.wifi.state == LinkLines.State.SEARCHING -> looking(i)
        else -> when (i.lines.wifi.why) {
            LinkLines.Why.SWITCHED_OFF -> Wifi.SWITCHED_OFF
            // Our own hotspot being on counts as having a network here.
            LinkLines.Why.ANDROID_NOT_ON_WIFI ->
                if (!i.onWifi && !i.hotspotOn) Wifi.ANDROID_OFF else looking(i)
            LinkLines.Why.ANDROID_WIFI_UNUSABLE -> Wifi.UNUSABLE
            LinkLines.Why.IPHONE_NOT_ON_WIFI -> Wifi.IPHONE_OFF
            LinkLines.Why.IPHONE_WIFI_UNUSABLE -> Wifi.IPHONE_UNUSABLE
            LinkLines.Why.NOT_SAME_WIFI -> Wifi.DIFFERENT
            LinkLines.Why.LOCAL_NETWORK_NOT_ALLOWED -> Wifi.LOCAL_ASK
            LinkLines.Why.LOCAL_NETWORK_REFUSED -> Wifi.LOCAL_OFF
            LinkLines.Why.ONLY_WHILE_OPEN -> Wifi.ONLY_OPEN
            LinkLines.Why.ISOLATED -> Wifi.ISOLATED
            LinkLines.Why.IPHONE_TOO_OLD -> Wifi.OLD
            LinkLines.Why.VPN -> Wifi.VPN
            // Reasons that are not about Wi-Fi, and a missing reason, all show as not connected.
            LinkLines.Why.BLUETOOTH_OFF, LinkLines.Why.NOT_NEARBY, LinkLines.Why.ANDROID_TOO_OLD,
            null -> Wifi.LOST
        }
    }

    /**
     * SEARCHING only while connected or actively searching; otherwise the row reads not connected.
     */
    private fun looking(i: Input): Wifi = if (i.connected || i.searching) Wifi.SEARCHING else Wifi.LOST

    /**
     * DENIED is checked before OFF, so a phone that lacks permission and has the radio off shows
     * DENIED and offers PERMISSION rather than BLUETOOTH.
     */
    fun bluetooth(i: Input): Bluetooth = when {
        i.paused -> Bluetooth.PAUSED
        !i.bluetoothAllowed -> Bluetooth.DENIED
        !i.bluetoothOn -> Bluetooth.OFF
        // A GATT connection carries the link in compatibility mode.
        i.lines.bluetooth.state == LinkLines.State.CARRYING ->
            if (i.transport == "gatt") Bluetooth.COMPATIBILITY else Bluetooth.USED
        i.lines.bluetooth.state == LinkLines.State.READY -> Bluetooth.READY
        // NOT_NEARBY only appears while the link runs on another transport; disconnected, the same
        // reason shows as SEARCHING or LOST.
        i.connected -> when {
            i.lines.bluetooth.state == LinkLines.State.SEARCHING -> Bluetooth.SEARCHING
            i.lines.bluetooth.why == LinkLines.Why.NOT_NEARBY -> Bluetooth.NOT_NEARBY
            else -> Bluetooth.LOST
        }
        i.searching -> Bluetooth.SEARCHING
        else -> Bluetooth.LOST
    }

    fun title(b: Bluetooth): Int = when (b) {
        Bluetooth.USED -> R.string.rd_in_use
        Bluetooth.READY -> R.string.rd_ready
        Bluetooth.SEARCHING -> R.string.st_v_looking
        Bluetooth.OFF -> R.string.rd_bt_off_here
        Bluetooth.DENIED -> R.string.rd_no_permission
        Bluetooth.COMPATIBILITY -> R.string.rd_compatibility
        Bluetooth.NOT_NEARBY -> R.string.rd_not_nearby
        Bluetooth.LOST -> R.string.st_v_not_connected
        Bluetooth.PAUSED -> R.string.relio_push_paused
    }

    /** USED, READY, SEARCHING and PAUSED have no line of their own. */
    fun detail(b: Bluetooth): Int? = when (b) {
        Bluetooth.OFF -> R.string.st_h_bt_off_line
        Bluetooth.DENIED -> R.string.rd_bt_denied_line
        Bluetooth.COMPATIBILITY -> R.string.rd_compatibility_line
        Bluetooth.NOT_NEARBY, Bluetooth.LOST -> R.string.rd_bt_lost_line
        else -> null
    }

    fun title(w: Wifi): Int = when (w) {
        Wifi.USED -> R.string.rd_in_use
        Wifi.READY -> R.string.rd_ready
        Wifi.SEARCHING -> R.string.st_v_looking
        Wifi.LOST -> R.string.st_v_not_connected
        Wifi.ANDROID_OFF -> R.string.rd_wifi_off_here
        Wifi.IPHONE_OFF -> R.string.rd_wifi_iphone_off
        Wifi.IPHONE_UNUSABLE -> R.string.rd_wifi_iphone_unusable
        Wifi.DIFFERENT -> R.string.rd_wifi_different
        Wifi.ISOLATED -> R.string.rd_wifi_isolated
        Wifi.UNUSABLE -> R.string.rd_wifi_unusable
        Wifi.LOCAL_ASK -> R.string.rd_wifi_local_ask
        Wifi.LOCAL_OFF -> R.string.rd_wifi_local_off
        Wifi.ONLY_OPEN -> R.string.rd_wifi_only_open
        Wifi.SWITCHED_OFF -> R.string.st_off
        Wifi.HOTSPOT -> R.string.rd_wifi_hotspot
        Wifi.OLD -> R.string.rd_wifi_old
        Wifi.PAUSED -> R.string.relio_push_paused
        Wifi.IPHONE_HOTSPOT -> R.string.rd_wifi_iphone_hotspot
        Wifi.VPN -> R.string.rd_wifi_vpn
    }

    fun detail(w: Wifi): Int? = when (w) {
        Wifi.READY -> R.string.rd_wifi_unchecked_line
        Wifi.OLD -> R.string.rd_wifi_old_line
        Wifi.ANDROID_OFF, Wifi.IPHONE_OFF, Wifi.DIFFERENT -> R.string.rd_wifi_different_line
        Wifi.IPHONE_UNUSABLE, Wifi.ISOLATED, Wifi.UNUSABLE -> R.string.rd_wifi_isolated_line
        else -> null
    }

    /** The line under the Wi-Fi row, which may depend on more than the state alone. */
    fun wifiDetail(i: Input): Int? = when (val w = wifi(i)) {
        // The own-hotspot line is preferred over the iPhone-hotspot line when both flags are set.
        Wifi.READY -> if (i.lines.hotspot) R.string.rd_wifi_hotspot
            else if (i.iphoneHotspot) R.string.rd_wifi_iphone_hotspot else detail(w)

        // A refused announcement replaces the usual line for both SEARCHING and LOST.
        Wifi.SEARCHING, Wifi.LOST -> if (i.notAnnounced) R.string.rd_wifi_not_announced else detail(w)

        // The OLD line appears only when the peer is known to lack the capability; unknown (null)
        // or true hides it.
        Wifi.OLD -> if (i.peerKnowsRoute == false) detail(w) else null

        // With our hotspot on, the other phone can join it instead.
        Wifi.IPHONE_OFF, Wifi.IPHONE_UNUSABLE, Wifi.DIFFERENT, Wifi.ISOLATED, Wifi.UNUSABLE ->
            if (i.hotspotOn) R.string.rd_wifi_join_line else detail(w)

        else -> detail(w)
    }

    fun mayShareWifi(i: Input): Boolean {
        // Our own hotspot being on counts as a network the peer can use.
        val reachable = i.onWifi || i.hotspotOn || i.lines.hotspot
        // ISOLATED and the local-network states are not excluded, so sharing stays allowed for
        // them whenever this phone has a network.
        return reachable && wifi(i) !in setOf(Wifi.IPHONE_OFF, Wifi.IPHONE_UNUSABLE, Wifi.DIFFERENT, Wifi.UNUSABLE)
    }

    enum class Action { NONE, PERMISSION, BLUETOOTH, WIFI, HOTSPOT, HELP }

    // The first real fix among the sides wins; help only when no side has one.
    fun action(i: Input, sides: List<Side>): Action =
        sides.map { action(i, it) }.firstOrNull { it != Action.NONE && it != Action.HELP }
            ?: sides.map { action(i, it) }.firstOrNull { it == Action.HELP }
            ?: Action.NONE

    /**
     * Example: with sides [WIFI, BLUETOOTH], Wi-Fi LOST gives HELP and Bluetooth OFF gives
     * BLUETOOTH, so the combined action is BLUETOOTH.
     */
    private fun action(i: Input, side: Side): Action {
        // Paused gives no button on either side.
        if (i.paused) return Action.NONE
        return when (side) {
            Side.BLUETOOTH -> when (bluetooth(i)) {
                Bluetooth.OFF -> Action.BLUETOOTH
                Bluetooth.DENIED -> Action.PERMISSION
                Bluetooth.LOST -> Action.HELP
                Bluetooth.USED, Bluetooth.COMPATIBILITY, Bluetooth.READY,
                Bluetooth.SEARCHING, Bluetooth.NOT_NEARBY, Bluetooth.PAUSED -> Action.NONE
            }
            Side.WIFI -> when (wifi(i)) {
                // VPN and an iPhone hotspot carry no button.
                Wifi.USED, Wifi.READY, Wifi.SEARCHING, Wifi.PAUSED, Wifi.IPHONE_HOTSPOT, Wifi.VPN -> Action.NONE
                Wifi.LOST, Wifi.LOCAL_ASK, Wifi.LOCAL_OFF -> Action.HELP
                Wifi.ANDROID_OFF -> Action.WIFI
                Wifi.IPHONE_OFF, Wifi.IPHONE_UNUSABLE, Wifi.DIFFERENT, Wifi.ISOLATED, Wifi.UNUSABLE,
                    -> Action.HOTSPOT
                Wifi.ONLY_OPEN, Wifi.SWITCHED_OFF, Wifi.HOTSPOT, Wifi.OLD -> Action.NONE
            }
        }
    }

    fun art(i: Input): String = when {
        i.paused -> "paused"
        !i.connected -> "looking"
        // Only the "wifi" transport gets its own art; every other transport uses "connected".
        i.transport == "wifi" -> "connected_wifi"
        else -> "connected"
    }

    // Whether the side not carrying the link is up as well.
    fun secondReady(i: Input): Boolean {
        if (!i.connected) return false
        // Any transport other than "wifi", including "gatt", counts as Bluetooth carrying, so the
        // other side is Wi-Fi.
        val other = if (i.transport == "wifi") Side.BLUETOOTH else Side.WIFI
        return up(i, other)
    }

    fun up(i: Input, side: Side): Boolean = !i.paused && when (side) {
        // SEARCHING and NOT_NEARBY do not count as up.
        Side.BLUETOOTH -> bluetooth(i) in setOf(Bluetooth.USED, Bluetooth.READY, Bluetooth.COMPATIBILITY)
        Side.WIFI -> wifi(i) in setOf(Wifi.USED, Wifi.READY, Wifi.HOTSPOT, Wifi.IPHONE_HOTSPOT)
    }

    // Reads the current app state into an [Input]; each probe that may fail counts as false.
    fun live(p: SettingsPage): Input {
        val ctx = p.app
        val conn = RelioHealthLive.liveConn(ctx)
        val inputs = RelioHealthLive.inputs(ctx)
        val status = ManualSearch.status(elapsed(), ctx.hub.manualSearchAt, ctx.hub.linkUpAt, conn != null)
        // Null when not connected or the peer advertises no capabilities at all.
        val peerKnowsRoute: Boolean? = conn?.let {
            // An empty capability list is treated like none, so peerKnowsRoute stays null instead
            // of false and the OLD line stays hidden.
            RelioHealthLive.peerCaps(ctx, it)?.takeIf { caps -> caps.isNotEmpty() }
                ?.any { cap -> cap.startsWith("${RelioLinkExtension.ID}/") }
        }
        // True only when the read succeeds and reports Wi-Fi tethering; a null read or a thrown
        // exception gives false.
        val hotspotOn = runCatching { TetherInterfaces.read(ctx)?.let { TetherInterfaces.wifiTethering(it) } }.getOrNull() == true
        // Without a live connection, fall back to the last known iPhone.
        val peerKey = conn?.peerKey ?: HealthText.lastIphone(ctx)?.key
        // Both must hold; peerKey may be null when no iPhone is known, and any exception counts as
        // not refused.
        val refused = runCatching {
            LinkServer.get(ctx).announceRefused() && ctx.hub.keepsTwoLines(peerKey)
        }.getOrDefault(false)
        // searching is false whenever connected; otherwise it needs a manual search or Bluetooth
        // on with the link down under 60_000 ms, one minute.
        return Input(
            paused = inputs.paired && inputs.paused,
            transport = conn?.transport?.label,
            lines = ctx.hub.linkLines(peerKey),
            bluetoothOn = RelioHealthLive.bluetoothOn(),
            bluetoothAllowed = bluetoothAllowed(p),
            // A manual search, or Bluetooth on shortly after the link went down.
            searching = conn == null && (status == ManualSearch.Status.LOOKING || (RelioHealthLive.bluetoothOn() && RelioHealthLive.linkDownMs() < 60_000L)),
            onWifi = runCatching { Adb.onWifi(ctx) }.getOrNull() ?: false,
            hotspotOn = hotspotOn,
            peerKnowsRoute = peerKnowsRoute,
            notAnnounced = refused,
            iphoneHotspot = runCatching { LinkServer.get(ctx).viaIphoneHotspot() }.getOrNull() ?: false,
        )
    }

    private fun bluetoothAllowed(p: SettingsPage): Boolean =
        !SettingsActions.nearbyMissing(p.activity)

    /**
     * Both lines SEARCHING: a default Input with nothing else set reads LOST on both sides, since
     * it is neither connected nor searching.
     */
    private val NONE = LinkLines.Lines(
        LinkLines.Line(LinkLines.State.SEARCHING),
        LinkLines.Line(LinkLines.State.SEARCHING),
    )
}
