package com.ralvotec.relio

/**
 * Tracks which Wi-Fi network is waiting to be checked while a call is
 * bridged, and which one was last refused because the setting was off.
 */
class WifiDebugTrust {
    /** A Wi-Fi network whose check was put off while a call was bridged. */
    @Volatile var deferred: String? = null
        private set

    /** A Wi-Fi network checked while the setting was off. Kept until the
     *  setting is on again or the network is gone. */
    @Volatile var refused: String? = null
        private set

    companion object {
        const val AGAIN_MS = 1500L

        const val CHECK_MS = 3000L

        /** True when the helper is connected and either running or a call is busy. */
        fun holdsBack(running: Boolean, callBusy: Boolean, helperConnected: Boolean): Boolean =
            helperConnected && (running || callBusy)
    }

    /** True when [net] can be checked now; otherwise it is held as deferred. */
    @Synchronized
    fun want(net: String, callBridged: Boolean): Boolean {
        if (!callBridged) {
            // Only the same network is cleared here, so a different network stays deferred.
            if (deferred == net) deferred = null
            return true
        }
        // Only one network is held, and a later one replaces it.
        deferred = net
        return false
    }

    /** The deferred network, if no call is bridged and it is still among [wifiNets]. */
    @Synchronized
    fun takeDeferred(callBridged: Boolean, wifiNets: Set<String>): String? {
        if (callBridged) return null
        val d = deferred ?: return null
        // Cleared even when the network has gone, so a vanished network is never returned later.
        deferred = null
        return if (d in wifiNets) d else null
    }

    /** Record the result of a check. True when [net] has just been marked
     *  refused. */
    @Synchronized
    fun checked(net: String, settingOn: Boolean, wifiNets: Set<String>): Boolean {
        if (settingOn) {
            if (refused == net) refused = null
            return false
        }
        // A network no longer present is not recorded, and any earlier refusal stays.
        if (net !in wifiNets) return false
        refused = net
        return true
    }

    /** Forget a refusal once the setting is on or the network is gone. */
    @Synchronized
    fun update(settingOn: Boolean, wifiNets: Set<String>) {
        // With nothing refused, null is never in the set, so this just keeps it null.
        if (settingOn || refused !in wifiNets) refused = null
    }

    /** True while the refused network is still present and the setting is off. */
    fun untrustedNow(settingOn: Boolean, wifiNets: Set<String>): Boolean {
        // Read once into a local, so the check uses one value even if another thread changes it.
        val r = refused ?: return false
        return !settingOn && r in wifiNets
    }
}
