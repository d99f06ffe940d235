/*
 * Abstracts how an ADB connection is opened, either over TLS or through a legacy TCP port.
 */
package app.tether.adb

import io.github.muntashirakon.adb.AdbPairingRequiredException

import java.io.IOException

interface AdbEndpoints {
    /**
     * The default ignores timeoutMs and calls the no-argument overload.
     */
    @Throws(AdbPairingRequiredException::class, IOException::class, InterruptedException::class)
    fun connectTls(timeoutMs: Long): Boolean = connectTls()

    @Throws(AdbPairingRequiredException::class, IOException::class, InterruptedException::class)
    fun connectTls(): Boolean
    fun connectLegacy(port: Int): Boolean
}
