/*
 * A snapshot of ADB reachability. tcp needs legacy allowed and an open port; tls needs support,
 * Wi-Fi and ADB over Wi-Fi.
 */
package app.tether.adb

data class AdbReach(
    val tlsSupported: Boolean,
    val wifi: Boolean,
    val adbWifiOn: Boolean,
    val tcpOpen: Boolean,
    val legacyAllowed: Boolean,
    val tcpPending: Boolean = false,
    val tcpVerified: Boolean = false,
    val tcpHeld: Boolean = false,
) {
    val tcp: Boolean get() = legacyAllowed && tcpOpen
    val tls: Boolean get() = tlsSupported && wifi && adbWifiOn
}
