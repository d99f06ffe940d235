package app.tether.audio

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import app.tether.R
import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.adb.helperAdbd
import app.tether.helper.HelperMain
import app.tether.pacedDownlink
import app.tether.report.PhoneReport
import com.ralvotec.relio.AdbdKeepLive
import com.ralvotec.relio.GatewayPrereqsLive
import com.ralvotec.relio.RelioState
import java.time.Duration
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
import org.robolectric.Shadows.shadowOf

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
        assertTrue(helper.hello!!.getJSONObject("caps").getBoolean("injectLead"))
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
        helper.testInfo = { error("a handler that throws") }
        // The mic asked muted, but the start asks the open layer, as a hold test's control round does.
        assertTrue(helper.start(16000, "auto", "auto", 40, false, "mute", true, false, JSONObject(), null, false, layer = "open"))
        waitFor { helper.lastInfo != null && down.get() > 0 }
        assertEquals("voice_downlink", helper.lastInfo!!.getString("capture"))
        assertEquals("open", helper.lastMic!!.getString("layer"))
        repeat(10) { helper.up(ShortArray(320) { 3000 }); Thread.sleep(20) }
        helper.stop()
        waitFor { helper.lastStats?.optBoolean("final") == true }
        assertEquals(10L, helper.lastStats!!.getLong("uplinkFrames"))
        assertTrue("Helper frame handlers that failed: testInfo 1" in PhoneReport.build(app).build())
    }

    @Test
    fun theKeepTickTellsOnceRenewsAnAgeingKeyAndBringsTheHelperBackWithoutWifi() {
        // Keeping call sound as set up: the secure-settings grant, adb paired, USB debugging on, this boot known, no Wi-Fi;
        // the key last used 6 days ago.
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS")
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        Settings.Global.putInt(app.contentResolver, "adb_enabled", 1)
        Settings.Global.putInt(app.contentResolver, "boot_count", 4)
        app.prefs.edit().putBoolean("adb_paired", true).commit()
        val used = System.currentTimeMillis() - 6 * 86_400_000L
        RelioState.prefs(app, "helper").edit().putLong(Adb.PREF_CONNECTED_AT, used).commit()
        val notices = app.getSystemService(NotificationManager::class.java)!!
        fun told() = shadowOf(notices).allNotifications.count {
            it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == app.getString(R.string.mn_keep_without_wifi)
        }
        // The Hub's periodic work, at a quicker pace: a tick uses the key again and tells the person once, who dismisses it.
        waitFor { GatewayPrereqsLive.tick(app, false); Adb.lastConnectedAt(app) > used && told() == 1 }
        notices.cancelAll()
        // USB debugging goes off, adbd with it, while nothing runs: ticks turn it on and, while adbd's port is silent, begin
        // the recovery; adbd listens again and the helper comes back.
        Settings.Global.putInt(app.contentResolver, "adb_enabled", 0)
        adbd.close()
        waitFor { GatewayPrereqsLive.tick(app, false); Adb.usbDebugging(app) && AdbdKeepLive.recovering() }
        helperAdbd(app).use { waitFor { helper.connected && !AdbdKeepLive.recovering() } }
        assertEquals(0, told())
    }

    /** Waits for [what], the phone's clock going on meanwhile. */
    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!what()) {
            assertFalse("waited 30 s", System.currentTimeMillis() > until)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }
}
