package com.ralvotec.relio.callsound

import android.os.Looper
import app.tether.core.Ext
import app.tether.core.Message
import app.tether.link.TestCentral
import app.tether.pacedDownlink
import app.tether.telecom.TelecomStandIn
import app.tether.until
import com.ralvotec.relio.RelioAudioTestExtension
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
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The air and twin tests and the twin listen, with the helper launched over adb as the app runs it. */
@RunWith(RobolectricTestRunner::class)
class TwinTestTest {

    private val rig = CallRig()
    private val app = rig.app
    private val sim = rig.sim
    private val number = "+1 555 0100"

    @After
    fun quit() = rig.close()

    @Test
    fun anOlderHelperWithoutKeyedTunesIsTooOldForTheAirAndTwinTestsAndTheListen() {
        assertEquals("helper", TwinTest.unavailable(app))
        assertNull(app.hub.helper.ensureRunning())
        assertNull(TwinTest.unavailable(app))
        // An older helper's hello: its tunes have no key line.
        app.hub.helper.hello!!.getJSONObject("caps").getJSONObject("air").put("key", false)
        val choice = HoldTest.choose(app, sim, number).first!!
        assertEquals("helper-too-old",
            TwinTest.start(app, sim, choice, System.currentTimeMillis(), "android", false, null))
        assertEquals("helper-too-old", AirTest.start(app, sim, choice, System.currentTimeMillis(), "android", false, null))
        assertEquals("helper-too-old", TwinListen.arm(app, number, 5, "android"))
        assertFalse(AirTest.running() || TwinTest.running() || TwinListen.armed() || CallSoundTest.running())
    }

    @Test
    fun theTwinTestCallsTheListeningPhoneUntilItIsStopped() {
        assertNull(app.hub.helper.ensureRunning())
        rig.simLine()
        val telecom = TelecomStandIn()
        val choice = HoldTest.choose(app, sim, number).first!!
        assertNull(TwinTest.start(app, sim, choice, System.currentTimeMillis(), "android", false, null))
        assertTrue(TwinTest.running() && CallSoundTest.running())
        // The call is placed and shown.
        assertTrue(telecom.until(30) { TwinTest.state!!.phase != "dial" })
        TwinTest.stop()
        until(60) { !TwinTest.running() }
        assertFalse(CallSoundTest.running())
        val p = TwinTest.progress()!!
        assertEquals(listOf("done", "owner"), listOf(p.getString("state"), p.getString("why")))
        assertEquals(listOf("twin"), CallSoundTest.db(app).recent(1).map { it.kind })
    }

    @Test
    fun theCentralArmsAListenAndRenewsIt() {
        assertNull(app.hub.helper.ensureRunning())
        rig.simLine()
        TestCentral(app, dry = false).link().use { c ->
            val armed = c.request(RelioAudioTestExtension.START, JSONObject().put("kind", "listen").put("number", number).put("minutes", 2))!!
            assertTrue(armed.b.toString(), armed.b.optBoolean("ok"))
            assertTrue(TwinListen.armed())
            val until = TwinListen.state!!.until
            val renewed = c.request(RelioAudioTestExtension.START, JSONObject().put("kind", "listen").put("renew", true).put("minutes", 10))!!
            assertTrue(renewed.b.toString(), renewed.b.optBoolean("ok"))
            assertTrue(TwinListen.state!!.until >= until + 7 * 60_000L)
            TwinListen.disarm()
            until { !TwinListen.armed() }
        }
    }

    @Test
    fun anAirTestThatTheCentralStartsIsJudgedOnItsMicFramesAndReachesAVerdict() {
        pacedDownlink()
        assertNull(app.hub.helper.ensureRunning())
        rig.simLine()
        val telecom = TelecomStandIn()
        TestCentral(app, dry = false).link().use { c ->
            // The central speaks the app's extensions, so the run may send it its requests.
            c.send("sync", JSONObject().put(Ext.CAPS, app.hub.extensions.capsJson()))
            val now = HoldTest.clockMs()
            val choice = HoldTest.choose(app, sim, number).first!!
            val started = c.request(RelioAudioTestExtension.START, JSONObject().put("kind", "air").put("line", "typed")
                .put("number", number).put("listener", Listener.IPHONE_MIC.wire).put("clock", JSONArray().put(JSONArray(listOf(now, now, now))))
                .put("confirm", JSONObject().put("line", "owner").put("number", choice.number)))!!
            assertTrue(started.b.toString(), started.b.has("run"))
            // The iPhone's microphone opens when the run asks, then sends its level frames, a batch every 200 ms.
            var mic: String? = null
            var k = 0L
            val until = System.currentTimeMillis() + 180_000
            while (AirTest.running() && System.currentTimeMillis() < until) {
                telecom.connect()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                c.inbox.firstOrNull { it.t == RelioAudioTestExtension.MIC && it.b.optString("op") == "open" }?.let { m ->
                    c.inbox.remove(m)
                    mic = m.b.getString("id")
                    c.send(m.t, JSONObject().put("ok", true).put("rate", 48000), re = m.id)
                }
                mic?.let { id ->
                    // A signal: no id, so no answer.
                    c.pipe.toPeer(c.session.seal(0, Message(RelioAudioTestExtension.MICFRAMES, JSONObject().put("id", id).put("seg", 0).put("k", k)
                        .put("t", HoldTest.clockMs() - 200).put("n", 10).put("q", MicFrames.encode(List(10) { DoubleArray(12) { -70.0 } }))).toJson()))
                    k += 10
                }
                Thread.sleep(100)
            }
            assertFalse(AirTest.running() || CallSoundTest.running())
            // The run took the frames: it acknowledged them.
            assertTrue(c.inbox.any { it.t == RelioAudioTestExtension.MICACK && it.b.opt("id") == mic })
            val p = AirTest.progress()!!
            assertEquals("done", p.getString("state"))
            assertTrue(p.toString(), p.getString("result") in setOf("unclear", "none-passed"))
            assertEquals("air", CallSoundTest.db(app).recent(1).single().kind)
        }
    }
}
