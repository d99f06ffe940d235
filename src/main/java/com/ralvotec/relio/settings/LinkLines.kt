package com.ralvotec.relio.settings

import org.json.JSONObject

/**
 * How the channels are doing, worded for the person holding the phone.
 *
 * Reads the link state and says what the Bluetooth and Wi-Fi channels add up to, and why
 * a channel is off when a reason is known.
 */
object LinkLines {

    /** How long Bluetooth has to have been down, while Wi-Fi is carrying, before it is
     *  reported as nobody being nearby. */
    const val NOT_NEARBY_MS = 30_000L

    /** How long Wi-Fi can go unheard while not listening before it is reported as unusable
     *  rather than still searching. */
    const val DEAF_MS = 15_000L

    /**
     * These strings are what wire() sends and parse() matches; READY travels as "standby".
     */
    enum class State(val wire: String) {
        CARRYING("carrying"),
        READY("standby"),
        SEARCHING("searching"),
        OFF("off"),
    }

    enum class Why(val wire: String) {
        BLUETOOTH_OFF("bluetoothOff"),
        NOT_NEARBY("notNearby"),
        NOT_SAME_WIFI("notSameWifi"),
        IPHONE_NOT_ON_WIFI("iPhoneNotOnWifi"),
        IPHONE_WIFI_UNUSABLE("iPhoneWifiUnusable"),
        ANDROID_NOT_ON_WIFI("androidNotOnWifi"),
        ANDROID_WIFI_UNUSABLE("androidWifiUnusable"),
        LOCAL_NETWORK_NOT_ALLOWED("localNetworkNotAllowed"),
        LOCAL_NETWORK_REFUSED("localNetworkRefused"),
        ONLY_WHILE_OPEN("onlyWhileOpen"),
        ISOLATED("isolated"),
        VPN("vpn"),
        // A channel that was switched off on purpose.
        SWITCHED_OFF("switchedOff"),
        ANDROID_TOO_OLD("androidTooOld"),
        IPHONE_TOO_OLD("iPhoneTooOld");

        companion object {
            /**
             * Null or any unrecognised string gives null.
             */
            fun of(wire: String?): Why? = entries.find { it.wire == wire }
        }
    }

    data class Line(val state: State, val why: Why? = null)

    /**
     * The Bluetooth and Wi-Fi lines together, and whether Wi-Fi is working as a hotspot.
     */
    data class Lines(val bluetooth: Line, val wifi: Line, val hotspot: Boolean = false) {
        /**
         * Reasons are written only when set, Wi-Fi's under "why" and Bluetooth's under "btWhy".
         */
        fun wire(): JSONObject = JSONObject()
            .put("bt", bluetooth.state.wire)
            .put("wifi", wifi.state.wire)
            .also { obj -> wifi.why?.let { obj.put("why", it.wire) } }
            .also { obj -> bluetooth.why?.let { obj.put("btWhy", it.wire) } }
    }

    /**
     * What the other side reports about its own channels.
     */
    data class Peer(
        val bluetooth: State?,
        val wifi: State?,
        val why: Why?,
        val shared: Boolean? = null,
    ) {
        companion object {
            fun parse(b: JSONObject?): Peer? {
                b ?: return null
                // A missing key or an unrecognised value gives null, since no state's wire matches
                // it.
                fun state(key: String): State? = State.entries.find { it.wire == b.optString(key) }
                return Peer(
                    bluetooth = state("bt"),
                    wifi = state("wifi"),
                    // optString says "" rather than null for a missing key, so it is collapsed
                    // before it reaches of()
                    why = Why.of(b.optString("why").takeIf { it.isNotEmpty() }),
                    // Anything that is not a boolean leaves the answer unknown rather than false.
                    shared = b.opt("shared") as? Boolean,
                )
            }
        }
    }

    data class Input(
        val paired: Boolean,
        val bluetoothOn: Boolean,
        val carrier: String?,
        val standby: String?,
        val bluetoothDownMs: Long,
        val listening: Boolean,
        /** How long Wi-Fi has gone unheard, or null when that is not known. */
        val deafMs: Long? = null,
        /** Wi-Fi is only usable as a hotspot. */
        val hotspotOnly: Boolean = false,
        /** The Wi-Fi channel was switched off on purpose. */
        val switchedOff: Boolean = false,
        val iphoneDual: Boolean,
        val peer: Peer? = null,
    )

    /**
     * A null label is neither Wi-Fi nor Bluetooth.
     */
    private fun isWifi(label: String?): Boolean = label == "wifi"

    // Any channel label other than Wi-Fi or memory is a Bluetooth one.
    private fun isBluetooth(label: String?): Boolean = label != null && label != "wifi" && label != "memory"

    fun make(i: Input): Lines {
        // Branch order is priority: a Bluetooth carrier or standby wins even when bluetoothOn is
        // false. With carrier "wifi", Bluetooth on and down 45_000 ms the line is OFF with
        // NOT_NEARBY; at 20_000 ms it is SEARCHING.
        val bluetooth = when {
            isBluetooth(i.carrier) -> Line(State.CARRYING)
            isBluetooth(i.standby) -> Line(State.READY)
            !i.bluetoothOn -> Line(State.OFF, Why.BLUETOOTH_OFF)
            // Bluetooth down for long while Wi-Fi carries means nobody is in range
            isWifi(i.carrier) && i.bluetoothDownMs >= NOT_NEARBY_MS -> Line(State.OFF, Why.NOT_NEARBY)
            else -> Line(State.SEARCHING)
        }
        // Only the other side's Wi-Fi reasons are passed on as the reason for ours.
        val peerWhy = i.peer?.why?.takeIf {
            it in setOf(
                Why.IPHONE_NOT_ON_WIFI, Why.IPHONE_WIFI_UNUSABLE,
                Why.LOCAL_NETWORK_NOT_ALLOWED, Why.LOCAL_NETWORK_REFUSED,
                Why.ONLY_WHILE_OPEN, Why.NOT_SAME_WIFI, Why.ISOLATED, Why.VPN,
            )
        }
        // Local causes are checked before the peer's, so the peer's reason shows only when this
        // side has none of its own.
        val wifi = when {
            isWifi(i.carrier) -> Line(State.CARRYING)
            isWifi(i.standby) -> Line(State.READY)
            i.switchedOff -> Line(State.OFF, Why.SWITCHED_OFF)
            // Not listening but recently heard: still searching until DEAF_MS has passed.
            !i.listening && i.deafMs != null ->
                if (i.deafMs < DEAF_MS) Line(State.SEARCHING)
                else Line(State.OFF, Why.ANDROID_WIFI_UNUSABLE)
            // Not listening with no deafMs known is read as this side not being on Wi-Fi at all.
            !i.listening -> Line(State.OFF, Why.ANDROID_NOT_ON_WIFI)
            // Another channel is already carrying and the iPhone cannot run Wi-Fi alongside it.
            !i.iphoneDual && i.carrier != null -> Line(State.OFF, Why.IPHONE_TOO_OLD)
            peerWhy != null -> Line(State.OFF, peerWhy)
            else -> Line(State.SEARCHING)
        }
        // Hotspot is reported only while Wi-Fi is carrying or ready, so hotspotOnly with Wi-Fi
        // searching or off comes out false.
        return Lines(bluetooth, wifi, hotspot = i.hotspotOnly && (wifi.state == State.CARRYING || wifi.state == State.READY))
    }
}
