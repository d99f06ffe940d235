package com.ralvotec.relio.callsound

import app.tether.StandInTrust
import app.tether.update.AppSigner
import java.security.Security
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStore
import stubs.ProfileRelay

/** The audio profiles as AudioProfilesSync pulls them (FindProblemAsk's forced refresh) and reads them. */
@RunWith(RobolectricTestRunner::class)
class AudioProfilesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        AppSigner.sign(app)
        AndroidKeyStore.install()
    }

    @After
    fun stop() {
        Security.removeProvider(AndroidKeyStore.NAME)
    }

    /** Off the main thread, where KeystoreGate lets the profile key work. */
    private fun refresh() = Thread { AudioProfilesSync.refresh(app, { false }, true) }.run { start(); join() }

    @Test
    fun theProfilesComeFromTheRelay() {
        val body = JSONObject("""{"seedingEnabled":false,"logicEpoch":1,"minApp":0,"order":[],"lines":[]}""")
        ProfileRelay(AppSigner.key, 7, body).use { relay -> StandInTrust(relay).use { refresh() } }
        assertEquals(7L, AudioProfilesSync.current(app)!!.seq)
    }

    @Test
    fun withoutTheRelayTheApksSnapshotIsRead() {
        refresh()
        assertEquals(1L, AudioProfilesSync.current(app)!!.seq)
    }
}
