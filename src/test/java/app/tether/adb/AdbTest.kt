package app.tether.adb

import adbd.Adbd
import android.provider.Settings
import app.tether.TetherApp
import java.io.File
import java.security.cert.CertificateFactory
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBinder

/** Adb as the app uses it, reaching the adbd stand-in in TCP mode on the port its prefs name. */
@RunWith(RobolectricTestRunner::class)
class AdbTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp
    private val adbd = tcpModeAdbd(app, allowKey = false)

    @After
    fun close() {
        Adb.reset()
        Adb.keyAsk.again()
        adbd.close()
    }

    @Test
    fun theLegacyPortIsTakenWhenItAnswersAndShellGivesTheOutput() {
        adbd.allow(adbKey(app))
        // Wireless debugging is on too: TCP mode answers, so it is not looked for.
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 1)
        var route: String? = null
        assertEquals("hi\n", offMain { Adb.get(app).shell("echo hi") { by, _ -> route = by } })
        assertEquals("legacy", route)
    }

    @Test
    fun aKeyAdbdRefusesGivesItsReason() {
        // Offered to the phone's owner, who denies it; then refused at once, as Adb may not ask again.
        repeat(2) {
            assertFalse(offMain { Adb.get(app).ensureConnected() })
            assertEquals(ConnectOrder.KEY_REFUSED, Adb.lastWhy)
        }
        assertFalse(Adb.keyAsk.mayAsk())
    }

    /** Off the main thread, as Adb's callers run it: on the main thread Adb waits for no probe. */
    private fun <T> offMain(f: () -> T): T = CompletableFuture.supplyAsync { f() }.get(60, TimeUnit.SECONDS)
}

/** The adbd stand-in in TCP mode, on the port Adb's prefs name, allowing Adb's own key when [allowKey]. */
internal fun tcpModeAdbd(app: TetherApp, allowKey: Boolean = true): Adbd {
    Adb.reset()
    val adbd = Adbd(false)
    if (allowKey) adbd.allow(adbKey(app))
    app.prefs.edit().putBoolean(Adb.PREF_LEGACY, true).putInt(Adb.PREF_LEGACY_PORT, adbd.port()).commit()
    return adbd
}

/** [tcpModeAdbd] for the shell helper that app_process starts there: it loads from this JVM's class path, not the APK, and its uid proof comes from the shell user. */
internal fun helperAdbd(app: TetherApp): Adbd = tcpModeAdbd(app).also {
    app.applicationInfo.sourceDir = System.getProperty("java.class.path")
    ShadowBinder.setCallingUid(2000)
}

/** Adb's public key, from the certificate it keeps in the app's files. */
private fun adbKey(app: TetherApp) = Adb.get(app).let {
    File(app.filesDir, "adb_cert.der").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it).publicKey }
}
