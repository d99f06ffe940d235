package com.ralvotec.relio

import app.tether.core.PairingCode
import java.util.Locale

/**
 * The one-tap pairing surface: the relio:// deep link carrying one pairing code
 * and its expiry, plus the countdown text for a pairing window.
 *
 * This module needs no Android: notifications and UI consume the strings.
 */
object RelioPairLink {
    /** The scheme and path: `relio://pair?` plus the query parameters. */
    const val PREFIX = "relio://pair?"

    /** The wire version the deep link carries. */
    const val VERSION = 1

    /**
     * The shareable deep link for [code] and its [expiryMs]:
     * `relio://pair?v=1&e=<epoch-seconds>&c=<code>`, the code without its
     * `tether1:` prefix.
     */
    fun build(code: PairingCode, expiryMs: Long): String =
        PREFIX +
            "v=$VERSION" +
            "&e=${expiryMs / 1000}" +
            "&c=${code.encode().removePrefix("tether1:")}"

    /** The countdown text a pairing window displays, `0:58` style. */
    fun remaining(expiryMs: Long, nowMs: Long, locale: Locale = Locale.getDefault()): String {
        // Rounds up, so "0:01" shows until the code actually expires. 58001 ms gives 59 s, shown
        // as "0:59". A past expiry shows "0:00".
        val seconds = ((expiryMs - nowMs).coerceAtLeast(0) + 999) / 1000
        // The locale sets the digits used.
        return String.format(locale, "%d:%02d", seconds / 60, seconds % 60)
    }
}
