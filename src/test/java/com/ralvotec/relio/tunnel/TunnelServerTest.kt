package com.ralvotec.relio.tunnel

import app.tether.helper.HelperAuth
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelServerTest {
    private val token = "0123456789abcdef0123456789abcdef"

    /** An app connection to the engine on [port], authenticated with [key]; null when the engine refused it. */
    private fun connect(port: Int, key: String): Socket? {
        repeat(100) {
            val s = runCatching { Socket("127.0.0.1", port) }.getOrNull() ?: return@repeat Thread.sleep(50)
            s.soTimeout = 20_000
            val ok = runCatching {
                HelperAuth.appAuthenticate(DataInputStream(s.getInputStream()), DataOutputStream(s.getOutputStream()), key, ByteArray(16) { it.toByte() })
            }.getOrDefault(false)
            return if (ok) s else null.also { s.close() }
        }
        error("the engine did not listen")
    }

    @Test
    fun theEngineAnswersStatusAfterTheHandshakeAndRefusesAStartWithItsReason() {
        val port = ServerSocket(0).use { it.localPort }
        Thread({ TunnelServer(port, token, "com.ralvotec.relio").serveForever() }, "engine").apply { isDaemon = true }.start()
        assertNull(connect(port, "f".repeat(32)))

        val s = connect(port, token)!!
        val lines = s.getInputStream().bufferedReader()
        fun send(cmd: String) = s.getOutputStream().run { write("{\"cmd\":\"$cmd\"}\n".toByteArray()); flush() }
        assertTrue(JSONObject(lines.readLine()).has("hello"))
        send("status")
        assertEquals("idle", JSONObject(lines.readLine()).getString("state"))

        // Robolectric's Android has the hidden classes but no tethering service and no socket pinning:
        // the probe refuses before any tethering is touched.
        send("start")
        assertEquals("probing", JSONObject(lines.readLine()).getString("state"))
        val refused = JSONObject(lines.readLine())
        assertEquals("blocked", refused.getString("state"))
        assertEquals("bind", refused.getString("why"))
        assertFalse(refused.getJSONObject("probe").getBoolean("ok"))
        s.close()
    }
}
