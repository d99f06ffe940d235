@file:JvmName("ConnectOrderKt")

package app.tether.adb

/**
 * Try-both connect ladder: adb TLS wireless connect first (when supported);
 * if that does not come up and legacy TCP adb is enabled, fall back to it.
 * Returns the connection mode that succeeded, or null on failure, so the
 * caller can track state.
 */
fun connectInOrder(
    e: AdbEndpoints, tlsSupported: Boolean, legacyEnabled: Boolean,
    legacyPort: Int, log: (String) -> Unit = {},
): String? {
    // On unsupported phones TLS is skipped entirely.
    if (tlsSupported) {
        try {
            // A false result or an exception falls through to legacy.
            if (e.connectTls()) return "tls"
        } catch (x: Throwable) {
            log("wireless debugging connect failed: ${x.message}")
        }
    }
    try {
        if (legacyEnabled && e.connectLegacy(legacyPort)) return "legacy"
    } catch (x: Throwable) {
        log("TCP adb connect failed: ${x.message}")
    }
    // Null when both ways fail or neither is enabled.
    return null
}

/**
 * Run a [ConnectOrder.Plan] step by step and report what happened on the way:
 * [onLegacyRefused] when TCP adb did not accept the key, [onTlsNotFound] when
 * wireless debugging could not be found, [onTlsForgot] when it no longer
 * trusts RELIO. Returns the mode that connected, or null.
 */
fun connectByPlan(
    e: AdbEndpoints, plan: ConnectOrder.Plan, legacyPort: Int,
    log: (String) -> Unit = {},
    onLegacyRefused: () -> Unit = {},
    onTlsNotFound: () -> Unit = {},
    onTlsForgot: () -> Unit = {},
): String? {
    // Rungs run in order and the first success returns. A failed rung never stops the next one.
    for (step in plan.steps) when (step.way) {
        ConnectOrder.Way.TLS -> try {
            if (e.connectTls(step.timeoutMs)) return "tls"
            // Integer division truncates: 2_500 ms logs "2 s".
            log("wireless debugging did not accept RELIO's connection " +
                "within ${step.timeoutMs / 1000} s")
        } catch (x: Throwable) {
            // Not-found is checked first, so it never also reports forgot.
            if (ConnectOrder.tlsNotFound(x)) {
                log("wireless debugging not found within ${step.timeoutMs / 1000} s")
                onTlsNotFound()
            } else {
                log("wireless debugging connect failed: ${x.message}")
                if (ConnectOrder.tlsForgot(x)) onTlsForgot()
            }
        }
        ConnectOrder.Way.LEGACY -> try {
            if (e.connectLegacy(legacyPort)) return "legacy"
            log("TCP adb on port $legacyPort did not accept RELIO's key in time")
            onLegacyRefused()
        } catch (x: Throwable) {
            // Falls back to the class name when there is no message.
            log("TCP adb connect failed: ${x.message ?: x.javaClass.simpleName}")
            /* adbd rejected the key during the handshake: the same signal
             * connectLegacy()==false carries. */
            if (x.javaClass.simpleName == "AdbAuthenticationFailedException") onLegacyRefused()
        }
    }
    // Also reached for an empty plan.
    return null
}
