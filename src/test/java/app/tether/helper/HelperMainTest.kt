package app.tether.helper

import android.media.AudioManager
import android.os.SystemClock
import app.tether.pacedDownlink
import com.ralvotec.relio.HelperProof
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBinder

/** The helper as the app reaches it: started by its command line in this JVM, over its loopback socket. */
@RunWith(RobolectricTestRunner::class)
class HelperMainTest {

    private val pkg = "com.ralvotec.relio"

    @Test
    fun controlSocketAuthenticatesAndAnswers() {
        val (helper, port, token) = startHelper()
        // A connection without the token is refused before any line is read.
        Client(port, "fedcba9876543210fedcba9876543210").use { assertEquals(HelperProof.Verdict.NO_TOKEN, it.verdict) }
        Client(port, token).use { app ->
            // The uid proof came through the app's provider: the shell's uid is what it proves.
            assertEquals(HelperProof.Verdict.OK, app.verdict)
            assertFalse("the token file is gone once read", File(HelperToken.path(port)).exists())
            val hello = app.ask("hello", 1).getJSONObject("b")
            assertEquals(HelperMain.VERSION, hello.getInt("version"))
            assertTrue(hello.getJSONArray("injectMethods").length() > 0)
            assertEquals("none", hello.getJSONObject("caps").getString("precise"))
            val page = app.ask("diag", 2, JSONObject().put("case", "0123456789abcdef0123456789abcdef")
                .put("sections", org.json.JSONArray().put("props"))).getJSONObject("b")
            assertEquals(1, page.getInt("of"))
            assertEquals(HelperMain.VERSION, JSONObject(page.getString("data")).getJSONObject("helper").getInt("version"))
            val net = app.ask("net", 3).getJSONObject("b")
            assertTrue(net.has("airplane") && net.has("can") && !net.has("err"))
            assertTrue(app.ask("nonsense", 4).getJSONObject("b").has("error"))
            app.ask("quit", 5)
        }
        helper.join(5_000)
        assertFalse("main returns after quit", helper.isAlive)
    }

    @Test
    fun callAudioFlowsBothWaysBetweenStartAndStop() {
        val heard = CopyOnWriteArrayList<ByteArray>()
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> heard.add(bytes.copyOf()) }
        pacedDownlink(8000)
        try {
            val (helper, port, token) = startHelper()
            Client(port, token).use { app ->
                assertTrue(app.ask("start", 1, JSONObject().put("rate", 16000).put("inject", "auto")
                    .put("capture", "auto").put("injectMs", 40)).getJSONObject("b").getBoolean("ok"))
                val info = app.await { it.getString("t") == "info" }.getJSONObject("b")
                // Robolectric's track reports no route, so the last resort carries the uplink.
                assertEquals("voice_tx", info.getString("inject"))
                assertEquals("voice_downlink", info.getString("capture"))
                val voice = ShortArray(320) { 3000 }
                repeat(25) {
                    app.send("up", null, JSONObject().put("pcm", HelperMain.encodePcm(voice)))
                    Thread.sleep(20)
                }
                val down = app.await { it.getString("t") == "down" }.getJSONObject("b")
                assertTrue(HelperMain.decodePcm(down.getString("pcm")).any { it.toInt() != 0 })
                app.ask("stop", 2)
                val stats = app.await { it.getString("t") == "stopped" }.getJSONObject("b")
                assertEquals(25L, stats.getLong("uplinkFrames"))
                assertTrue(stats.getLong("downFrames") > 0)
                assertTrue("the app's voice reached the track", heard.any { b -> b.any { it.toInt() != 0 } })
                app.ask("quit", 3)
            }
            helper.join(5_000)
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    @Test
    fun callAudioWithoutTheAppIsKeptInACallAndStoppedOutsideOne() {
        pacedDownlink()
        // Telecom holds the call in the call mode.
        val am = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
        am.mode = AudioManager.MODE_IN_CALL
        try {
            val (helper, port, token) = startHelper()
            Client(port, token).use { app ->
                app.ask("start", 1, JSONObject().put("rate", 16000))
                app.await { it.getString("t") == "info" }
            }
            // Past the first look without the app, where the call's end is asked: the audio runs on.
            Thread.sleep(OrphanExpiry.CHECK_EVERY_MS + 1_500)
            Client(port, token).use { app ->
                assertTrue(app.ask("probe", 1).getJSONObject("b").getBoolean("running"))
                am.mode = AudioManager.MODE_NORMAL
            }
            // Out of the call, the app's connection gone: the audio stops.
            Thread.sleep(500)
            Client(port, token).use { app ->
                assertFalse(app.ask("probe", 1).getJSONObject("b").getBoolean("running"))
                app.ask("quit", 2)
            }
            helper.join(5_000)
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    @Test
    fun injectionOrderKeepsWhatCanOpenAndSaysWhyNot() {
        val caps = DeviceCaps(AudioFamily.MEDIATEK, Soc.MEDIATEK, telephonyOut = false, interceptable = null)
        val errors = ArrayList<String>()
        // A pinned method leads; a vendor path this helper does not build, and Telephony Tx without its
        // device, are left out with their reasons.
        assertEquals(listOf("voice_tx", "direct", "intercept"), InjectOpener.order("voice_tx", caps, 35, false, false, errors))
        assertEquals(listOf("direct", "voice_tx"), InjectOpener.order("mtk_bgs", caps, 35, true, true, errors))
        assertTrue(errors.any { it.startsWith("inject:mtk_bgs ${InjectOpener.NOT_BUILT}") })
        assertTrue(errors.any { it.startsWith("inject:telephony_tx ${SocGate.NOT_POSSIBLE}") })
    }

    @Test
    fun uplinkSteeringHoldsTheDelayAndDistrustsAnOverstatedFill() {
        val buf = UplinkBuffer(frame = 320, rate = 16000, startMs = 40)
        repeat(6) { buf.push(ShortArray(320)) }
        // The track already holds the 40 ms target: all but the frame written now are cut.
        assertNotNull(buf.next(640))
        assertEquals(5 * 320L, buf.cut)
        // A track that ran dry holding less than a frame raises the target a frame, once a second.
        buf.noteUnderruns(0, 0L, 0)
        buf.noteUnderruns(2, 1_000_000_000L, 100)
        buf.noteUnderruns(4, 1_500_000_000L, 100)
        assertEquals(960, buf.target)

        // Underruns while the play position claims the whole target: capped after three seconds.
        fun trip(state: Long): InjectFill.Trip? {
            val fill = InjectFill(false, 320)
            var trip: InjectFill.Trip? = null
            for (look in 0..200) trip = trip ?: fill.observe(look * 20_000_000L, look, state, 0L, 640)
            return trip
        }
        assertEquals(640, trip(700)?.targetSamples)
        assertEquals(null, trip(100))
        assertEquals(0, InjectFill.estimate(true, 700) { 0 })
    }

    /** Deposits a token in the port's file as the launch does, and runs the command line on a thread. */
    private fun startHelper(): Triple<Thread, Int, String> {
        val port = ServerSocket(0).use { it.localPort }
        val token = "0123456789abcdef0123456789abcdef"
        val file = File(HelperToken.path(port)).apply { parentFile!!.mkdirs(); writeText(token + "\n") }
        // The provider takes the proof from the shell's uid only.
        ShadowBinder.setCallingUid(2000)
        val t = Thread { HelperMain.main(arrayOf("serve", "$port", file.path, pkg)) }.apply { isDaemon = true; start() }
        return Triple(t, port, token)
    }

    private class Client(port: Int, token: String) : AutoCloseable {
        private val socket = connect(port)
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val output = DataOutputStream(socket.getOutputStream())
        private val got = CopyOnWriteArrayList<JSONObject>()
        val verdict = HelperProof.authenticate(input, output, token, ByteArray(16) { it.toByte() }, required = true,
            sleep = { Thread.sleep(it); SystemClock.sleep(it) })

        init {
            if (verdict == HelperProof.Verdict.OK) Thread {
                runCatching { input.bufferedReader().forEachLine { got.add(JSONObject(it)) } }
            }.apply { isDaemon = true; start() }
        }

        fun send(t: String, id: Int?, b: JSONObject = JSONObject()) {
            val o = JSONObject().put("t", t).put("b", b)
            id?.let { o.put("id", it) }
            synchronized(output) { output.write((o.toString() + "\n").toByteArray()); output.flush() }
        }

        fun ask(t: String, id: Int, b: JSONObject = JSONObject()): JSONObject {
            send(t, id, b)
            return await { it.optInt("re", -1) == id }
        }

        fun await(pick: (JSONObject) -> Boolean): JSONObject {
            val until = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < until) {
                got.firstOrNull(pick)?.let { return it }
                Thread.sleep(10)
            }
            throw AssertionError("no answer")
        }

        override fun close() = socket.close()

        companion object {
            fun connect(port: Int): Socket {
                repeat(100) {
                    runCatching { return Socket(InetAddress.getLoopbackAddress(), port) }
                    Thread.sleep(50)
                }
                error("the helper did not listen")
            }
        }
    }
}
