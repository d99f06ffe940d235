package app.tether.adb

/**
 * Pure decisions of the userspace-helper lifecycle: when a start is blocked,
 * when a running helper depends on wifi, and when it stops on unplug.
 */
object HelperLife {

    /**
     * The reason a start is blocked right now, or null to proceed. On a
     * TLS-capable phone a helper that is not running needs wifi, legacy TCP
     * or a possible TCP restart ([canRestart]) to keep adb reachable.
     */
    fun why(running: Boolean, sdk: Int, wifi: Boolean, adbWifi: Boolean,
            legacy: Boolean, canRestart: Boolean = false): String? =
        if (running || !ConnectOrder.tlsSupported(sdk)) null
        else if (wifi || legacy || canRestart) null
        else "wifi"

    /**
     * A running helper on a TLS-capable phone depends on wifi when neither
     * USB debugging nor a TCP restart can keep adb reachable.
     */
    fun needsWifi(running: Boolean, sdk: Int, usbDebugging: Boolean,
                  canRestart: Boolean = false): Boolean =
        running && ConnectOrder.tlsSupported(sdk) && !usbDebugging && !canRestart

    /**
     * Busy rejections retry after 1 s; other failures back off by 3 s per
     * failure, up to 30 s.
     */
    fun retryDelayMs(busy: Boolean, failures: Int): Long =
        if (busy) 1_000L
        else (3_000L * failures.coerceAtLeast(1)).coerceAtMost(30_000L)

    /**
     * During a call with no helper running, keeps the "wifi" reason when it
     * is what blocks capturing the call audio ("full" or "fallback" route)
     * with an adb pairing in place.
     */
    fun noCallAudio(callGoing: Boolean, running: Boolean,
                    why: String?, audio: String,
                    adbPaired: Boolean): String? =
        if (callGoing && !running && why == "wifi" && adbPaired &&
            (audio == "full" || audio == "fallback")) "wifi"
        else null

    /**
     * The full unplug-stop predicate: a running helper on a TLS-capable
     * phone, reached over USB debugging while the cable is plugged in, with
     * no wifi, an adb that restarts, no legacy TCP and no TCP restart left.
     */
    fun stopsOnUnplug(running: Boolean, sdk: Int, usbDebugging: Boolean,
                      usbConnected: Boolean, wifi: Boolean,
                      restartsAdb: Boolean, legacy: Boolean,
                      canRestart: Boolean = false): Boolean =
        running && ConnectOrder.tlsSupported(sdk) && usbDebugging &&
            usbConnected && !wifi && restartsAdb && !legacy && !canRestart
}
