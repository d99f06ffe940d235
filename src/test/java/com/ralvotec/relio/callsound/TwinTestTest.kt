package com.ralvotec.relio.callsound

import app.tether.TetherApp
import app.tether.adb.helperAdbd
import app.tether.update.Updater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The air and twin tests and the twin listen, with the helper launched over adb as the app runs it. */
@RunWith(RobolectricTestRunner::class)
class TwinTestTest {

    private val app = RuntimeEnvironment.getApplication() as TetherApp
    private val adbd = helperAdbd(app)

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
    fun aHelperWithoutKeyedTunesIsTooOldForTheAirAndTwinTestsAndTheListen() {
        assertEquals("helper", TwinTest.unavailable(app))
        assertNull(app.hub.helper.ensureRunning())
        val sim = CallSoundTest.Sim(0, 1, 1, "310260", "Test Mobile")
        val choice = HoldTest.choose(app, sim, "+1 555 0100").first!!
        assertEquals("helper-too-old",
            TwinTest.start(app, sim, choice, System.currentTimeMillis(), "android", false, null))
        assertEquals("helper-too-old", AirTest.start(app, sim, choice, System.currentTimeMillis(), "android", false, null))
        assertEquals("helper-too-old", TwinListen.arm(app, "+1 555 0100", 5, "android"))
        assertFalse(AirTest.running() || TwinTest.running() || TwinListen.armed() || CallSoundTest.running())
    }
}
