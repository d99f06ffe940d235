package com.ralvotec.relio.callsound

import android.Manifest
import android.app.role.RoleManager
import android.content.ComponentName
import android.os.Looper
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.tether.TetherApp
import app.tether.adb.helperAdbd
import app.tether.core.Ext
import app.tether.core.Message
import app.tether.link.TestCentral
import app.tether.telecom.TelecomStandIn
import app.tether.telecom.TestConnectionService
import app.tether.update.Updater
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.time.Duration

/** The air and twin tests and the twin listen, with the helper launched over adb as the app runs it. */
@RunWith(RobolectricTestRunner::class)
class TwinTestTest {

    private val app = RuntimeEnvironment.getApplication() as TetherApp
    private val adbd = helperAdbd(app)
    private val sim = CallSoundTest.Sim(0, 1, 1, "310260", "Test Mobile")
    private val number = "+1 555 0100"

    init {
        // No update check as the app starts: a test is refused while one runs.
        Updater.get(app, "Relio").daily = false
    }

    @After
    fun quit() {
        app.hub.helper.quit()
        adbd.close()
    }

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
        simLine()
        val telecom = TelecomStandIn()
        val choice = HoldTest.choose(app, sim, number).first!!
        assertNull(TwinTest.start(app, sim, choice, System.currentTimeMillis(), "android", false, null))
        assertTrue(TwinTest.running() && CallSoundTest.running())
        // The call is placed and shown.
        assertTrue(telecom.until(30) { TwinTest.state!!.phase != "dial" })
        TwinTest.stop()
        idleUntil { !TwinTest.running() }
        assertFalse(CallSoundTest.running())
        val p = TwinTest.progress()!!
        assertEquals(listOf("done", "owner"), listOf(p.getString("state"), p.getString("why")))
        assertEquals(listOf("twin"), CallSoundTest.db(app).recent(1).map { it.kind })
    }

    @Test
    fun theCentralArmsAListenAndRenewsIt() {
        assertNull(app.hub.helper.ensureRunning())
        simLine()
        TestCentral(app, dry = false).link().use { c ->
            val armed = c.request(RelioAudioTestExtension.START, JSONObject().put("kind", "listen").put("number", number).put("minutes", 2))!!
            assertTrue(armed.b.toString(), armed.b.optBoolean("ok"))
            assertTrue(TwinListen.armed())
            val until = TwinListen.state!!.until
            val renewed = c.request(RelioAudioTestExtension.START, JSONObject().put("kind", "listen").put("renew", true).put("minutes", 10))!!
            assertTrue(renewed.b.toString(), renewed.b.optBoolean("ok"))
            assertTrue(TwinListen.state!!.until >= until + 7 * 60_000L)
            TwinListen.disarm()
            idleUntil { !TwinListen.armed() }
        }
    }

    @Test
    fun anAirTestThatTheCentralStartsIsJudgedOnItsMicFramesAndReachesAVerdict() {
        pacedCapture()
        assertNull(app.hub.helper.ensureRunning())
        simLine()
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

    /** The SIM's line, carried by the test line's connection service in place of a carrier's. */
    private fun simLine() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.ANSWER_PHONE_CALLS)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder()
            .setId(sim.sub).setSimSlotIndex(sim.slot).setCarrierId(sim.carrierId).setMcc("310").setMnc("260").buildSubscriptionInfo())
        val line = PhoneAccountHandle(ComponentName(app, TestConnectionService::class.java), "sim1")
        app.getSystemService(TelecomManager::class.java)!!.registerPhoneAccount(PhoneAccount.builder(line, "SIM 1")
            .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER or PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION).setIsEnabled(true).build())
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setPhoneAccountHandleSubscriptionId(line, sim.sub)
    }

    /** The call's downlink, paced as a real capture is. */
    private fun pacedCapture() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(buf: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            Thread.sleep(20)
            return n
        }
    })

    private fun idleUntil(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 60_000
        while (!what()) {
            assertFalse("waited 60 s", System.currentTimeMillis() > until)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }
}
