package com.ralvotec.relio.callsound

import android.app.role.RoleManager
import android.os.Looper
import android.telecom.TelecomManager
import app.tether.link.TestCentral
import app.tether.pacedDownlink
import app.tether.telecom.CallRegistry
import app.tether.telecom.TelecomStandIn
import app.tether.telecom.TestConnectionService
import app.tether.until
import com.ralvotec.relio.RelioAudioTestExtension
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

/** The call-sound tests' registry and gate, with the helper launched over adb as the app runs it. */
@RunWith(RobolectricTestRunner::class)
class CallSoundTestTest {

    private val rig = CallRig()
    private val app = rig.app
    private val sim = rig.sim

    @After
    fun quit() = rig.close()

    @Test
    fun theGateRefusesATestWhileACallIsGoing() {
        assertNull(app.hub.helper.ensureRunning())
        val choice = HoldTest.choose(app, sim, "+1 555 0100").first!!
        assertNull(HoldTest.gate(app, sim, choice, true))
        // A call rings in on the test line.
        val telecom = TelecomStandIn()
        TestConnectionService.ringIn(app, "+15550199")
        telecom.connect()
        until(30) { CallRegistry.active().isNotEmpty() }
        assertEquals("call", HoldTest.start(app, sim, choice, System.currentTimeMillis(), "android", false, false, null, null, false))
        val (field, _) = CallSoundTest.fieldChoice(app, sim, "+1 555 0100")
        assertEquals("call", CallSoundTest.startField(app, sim, field!!, System.currentTimeMillis(), "android"))
        assertEquals(false, CallSoundTest.running())
    }

    @Test
    fun aFieldTestOnTheInternalLinePlacesItsCallHidesItAndStoresItsResult() {
        pacedDownlink()
        assertNull(app.hub.helper.ensureRunning())
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        val telecom = TelecomStandIn()
        // No SIM: the test line's own number.
        val (choice, _) = CallSoundTest.fieldChoice(app, null, null)
        assertEquals(FieldTest.Line.INTERNAL, choice!!.line)
        assertNull(CallSoundTest.startField(app, null, choice, System.currentTimeMillis(), "android"))
        assertTrue(CallSoundTest.running())
        val f = CallSoundTest.field!!
        var hidden = false
        val until = System.currentTimeMillis() + 120_000
        while (f.running && System.currentTimeMillis() < until) {
            telecom.connect()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            CallRegistry.list().firstOrNull { it.dir == "out" }?.let { hidden = hidden || CallSoundTest.owns(it.cid) }
            Thread.sleep(100)
        }
        assertFalse(f.running)
        assertTrue(hidden)
        assertEquals(FieldTest.INTERNAL_NUMBER, shadowOf(app.getSystemService(TelecomManager::class.java))
            .onlyOutgoingCall.address.schemeSpecificPart)
        val run = CallSoundTest.db(app).last()!!
        assertEquals(1, run.calls)
        assertTrue(run.endedAt > 0)
        // Robolectric's phone has no telephony output: the helper falls back from direct to
        // voice_tx, which plays to no call, so neither method is heard.
        assertEquals("none-passed", f.result)
        assertEquals("not-heard", run.result)
        assertEquals(listOf("direct" to "refused", "voice_tx" to "misrouted"), (0..1).map {
            run.routes.getJSONObject(it).let { r -> r.getString("method") to r.getString("verdict") } })
    }

    @Test
    fun aHoldTestOverTheSimTakesThePressesAndReachesAVerdict() {
        pacedDownlink()
        assertNull(app.hub.helper.ensureRunning())
        rig.simLine()
        val telecom = TelecomStandIn()
        val choice = HoldTest.choose(app, sim, "+1 555 0100").first!!
        assertNull(HoldTest.start(app, sim, choice, System.currentTimeMillis(), "android", false, false, null, null, false))
        assertTrue(CallSoundTest.running())
        // The person's presses go to the run, not to an air test.
        assertTrue(HoldTest.press(true, HoldTest.clockMs()))
        assertTrue(HoldTest.press(false, HoldTest.clockMs() + 500))
        val until = System.currentTimeMillis() + 150_000
        while (HoldTest.running() && System.currentTimeMillis() < until) {
            telecom.connect()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        assertFalse(HoldTest.running() || CallSoundTest.running())
        // With no telephony output no tune plays, so the methods are judged on their routes alone.
        val p = HoldTest.progress()!!
        assertEquals("done", p.getString("state"))
        assertEquals("unclear", p.getString("result"))
        assertEquals(listOf("direct" to "refused", "voice_tx" to "misrouted"), (0..1).map {
            p.getJSONArray("results").getJSONObject(it).let { r -> r.getString("method") to r.getString("verdict") } })
        val run = CallSoundTest.db(app).holdRuns(1).single()
        assertEquals(listOf("hold", "unclear", "owner:310260:ivr"), listOf(run.kind, run.result, run.line))
        assertEquals(1, run.calls)
    }

    @Test
    fun aFieldTestTheCentralStartsAfterAHoldRunIsTheRunItReads() {
        assertNull(app.hub.helper.ensureRunning())
        rig.simLine()
        val choice = HoldTest.choose(app, sim, "+1 555 0100").first!!
        assertNull(HoldTest.start(app, sim, choice, System.currentTimeMillis(), "android", false, false, null, null, false))
        HoldTest.stop()
        until(60) { !CallSoundTest.running() }
        TestCentral(app, dry = false).link().use { c ->
            assertEquals("hold", c.request(RelioAudioTestExtension.STATE)!!.b.getString("kind"))
            val started = c.request(RelioAudioTestExtension.START, JSONObject().put("line", "typed").put("number", "+1 555 0100")
                .put("confirm", JSONObject().put("line", "owner").put("number", choice.number)))!!
            assertTrue(started.b.toString(), started.b.optBoolean("ok"))
            val state = c.request(RelioAudioTestExtension.STATE)!!.b
            assertEquals(listOf(true, CallSoundTest.field!!.run), listOf(state.optBoolean("field"), state.opt("run")))
            CallSoundTest.abort(CallSoundTestGate.Abort.OWNER)
            until(60) { !CallSoundTest.running() }
        }
    }
}
