package app.tether.audio

import app.tether.TetherApp
import app.tether.adb.helperAdbd
import app.tether.helper.HelperMain
import app.tether.pacedDownlink
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The helper as the app runs it: launched over adb (the adbd stand-in runs app_process in this JVM), reached and asked. */
@RunWith(RobolectricTestRunner::class)
class HelperBridgeTest {

    private val app = RuntimeEnvironment.getApplication() as TetherApp
    private val helper get() = app.hub.helper
    private val adbd = helperAdbd(app)

    @After
    fun quit() {
        helper.quit()
        adbd.close()
    }

    @Test
    fun ensureRunningLaunchesTheHelperOverAdbAndReadsItsHello() {
        assertNull(helper.ensureRunning())
        assertTrue(helper.usable())
        assertEquals(HelperMain.VERSION, helper.hello!!.getInt("version"))
        assertEquals("running", helper.state().getString("state"))
    }

    @Test
    fun aDiagnosticsCaptureComesBackWhole() {
        assertNull(helper.ensureRunning())
        val d = helper.request("diag", 20L, JSONObject().put("sections", JSONArray().put("props")))!!
        assertEquals(HelperMain.VERSION, d.getJSONObject("helper").getInt("version"))
        assertTrue(d.has("props"))
    }

    @Test
    fun aHelperThatWentIsNoticedAndKickedBack() {
        assertNull(helper.ensureRunning())
        // It quits on its own account, which to the bridge is a helper that went.
        helper.request("quit", 5L)
        waitFor { !helper.connected }
        assertEquals("stopped", helper.state().getString("state"))
        helper.kick()
        waitFor { helper.connected }
        assertEquals(2, helper.generation)
    }

    @Test
    fun callAudioGoesBothWaysThroughTheHelper() {
        pacedDownlink(8000)
        assertNull(helper.ensureRunning())
        val down = AtomicInteger()
        helper.onDown = { pcm -> if (pcm.any { it.toInt() != 0 }) down.incrementAndGet() }
        assertTrue(helper.start(16000, "auto", "auto", 40, false, "auto", false, false, JSONObject(), null, false))
        waitFor { helper.lastInfo != null && down.get() > 0 }
        assertEquals("voice_downlink", helper.lastInfo!!.getString("capture"))
        repeat(10) { helper.up(ShortArray(320) { 3000 }); Thread.sleep(20) }
        helper.stop()
        waitFor { helper.lastStats?.optBoolean("final") == true }
        assertEquals(10L, helper.lastStats!!.getLong("uplinkFrames"))
    }

    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!what()) {
            assertFalse("waited 30 s", System.currentTimeMillis() > until)
            Thread.sleep(50)
        }
    }
}
