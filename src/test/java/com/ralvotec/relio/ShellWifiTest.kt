package com.ralvotec.relio

import adbd.Adbd
import app.tether.adb.KeyClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShellWifiTest {
    /** As RelioWifiAndroid runs it through Adb: the command line over adb's shell, as the shell user. */
    @Test
    fun softapRunsAsTheShellAndItsRefusalIsExplained() {
        val apk = RuntimeEnvironment.getApplication().applicationInfo.sourceDir
        Adbd(false).use { adbd ->
            val c = KeyClient()
            adbd.allow(c.publicKey)
            c.connect("127.0.0.1", adbd.port())
            val reply = ShellWifi.parse(c.shell(ShellWifi.command(apk, "softap")))!!
            c.close()
            // The device stand-in has no hotspot configured; the log line says so.
            assertFalse(reply.optBoolean("ok"))
            assertEquals("no hotspot is configured on this phone", ShellWifi.why(reply))
        }
    }
}
