package com.ralvotec.relio

import adbd.Adbd
import android.Manifest
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import app.tether.R
import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.data.UssdRoute
import app.tether.link.TestCentral
import app.tether.ui.MainActivity
import java.io.File
import java.security.cert.CertificateFactory
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SetupJobsTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp
    private val work = Executors.newCachedThreadPool()

    /** Runs the main thread until [done], as the phone's main thread would meanwhile. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun <T> Future<T>.answer(): T = also { until { it.isDone } }.get(1, TimeUnit.SECONDS)

    @Test
    fun theLicenceScreenSaysItIsNotSetUpAndItsJobsStayCancelled() {
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        // Jobs a configured build left behind; the app's start cancels them.
        for (id in listOf(RelioLicenseJob.PERIODIC_ID, RelioLicenseJob.NOW_ID)) {
            jobs.schedule(JobInfo.Builder(id, ComponentName(app, RelioLicenseJob::class.java)).build())
        }
        RelioLicenseJob.schedule(app)
        assertNull(jobs.getPendingJob(RelioLicenseJob.PERIODIC_ID))
        assertNull(jobs.getPendingJob(RelioLicenseJob.NOW_ID))
        val screen = Robolectric.buildActivity(RelioLicenseActivity::class.java).setup().get()
        assertTrue(texts(screen.window.decorView).contains(app.getString(R.string.license_unconfigured)))
        assertNull(jobs.getPendingJob(RelioLicenseJob.NOW_ID))
    }

    @Test
    fun theFirstRunIsWalkedToTheScanAndPutOff() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val root = setup.window.decorView
        tap(root, "English")
        tap(root, app.getString(R.string.onb_set_up))
        assertTrue(texts(root).contains(app.getString(R.string.onb_questions_title)))
        // The person allows what the system asks, and answers the battery question.
        val asked = shadowOf(setup).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        setup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        shadowOf(Looper.getMainLooper()).idle()
        val battery = shadowOf(setup).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.action)
        shadowOf(setup).receiveResult(battery.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(root).contains(app.getString(R.string.onb_scan_title)))
        tap(root, app.getString(R.string.onb_not_now))
        assertTrue(RelioSetup.firstRunDone(app))
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertTrue(setup.isFinishing)
    }

    @Test
    fun theGrantsAreAskedOfAdbdAndThoseLeftAreReportedWithTheShellsAnswer() {
        Adbd(false).use { adbd ->
            Adb.reset()
            app.prefs.edit().putBoolean(Adb.PREF_LEGACY, true).putInt(Adb.PREF_LEGACY_PORT, adbd.port()).commit()
            Adb.get(app)
            // The owner allowed RELIO's key, as saved in its files.
            adbd.allow(File(app.filesDir, "adb_cert.der").inputStream().use {
                CertificateFactory.getInstance("X.509").generateCertificate(it).publicKey
            })
            // Time goes on from the start, as on a phone: a TCP-mode probe made at the start's instant is not reused.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val left = RelioSetup.grantsLeft(app)
            assertEquals(listOf("secure-settings", "background"), left)
            val report = JSONObject(work.submit<String> { Adb.bootstrap(app) }.answer())
            // This host's shell has no pm or cmd: each grant left says why, the one held says ok.
            assertTrue(report.getString("secure-settings"), report.getString("secure-settings").endsWith("pm: not found"))
            assertTrue(report.getString("background"), report.getString("background").endsWith("cmd: not found"))
            assertEquals("ok", report.getString("restricted"))
            assertEquals(report.toString(), RelioSetup.prefs(app).getString("grants_report", null))
            assertEquals(left, RelioSetup.grantsLeft(app))
            Adb.reset()
        }
    }

    @Test
    fun theSetupExtensionReportsToTheCentralAndJudgesItsPrompt() {
        app.prefs.edit().putBoolean("adb_paired", true).commit()
        TestCentral(app).link().use { c ->
            c.send("sync", JSONObject().put("caps", JSONArray().put("${SetupProtocol.ID}/2")))
            fun status() = c.request("status")!!.b.getJSONObject("ext").getJSONObject(SetupProtocol.ID)
            val status = status()
            // adb paired, the helper not yet started: on Wi-Fi it is to start, off Wi-Fi it needs Wi-Fi.
            assertEquals(SetupProtocol.STARTING, status.getString("callSound"))
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
            assertEquals(SetupProtocol.NEEDS_WIFI, status().getString("callSound"))
            val grants = status.getJSONObject("grants")
            assertEquals(RelioSetup.grantsLeft(app), grants.keys().asSequence().filterNot { grants.getBoolean(it) }.toList())
            assertTrue(status.getJSONArray("can").toString(), SetupProtocol.CAN_PAIR in status.getJSONArray("can").toString())
            // The in-memory link rehearses: a page's prompt is judged, no notice is posted.
            val reply = c.request(SetupProtocol.PROMPT, JSONObject().put("page", "battery"))!!
            assertEquals("dry", reply.b.getString("why"))
        }
    }

    @Test
    fun theTermsAreAskedOnceAndThenNotAgain() {
        // An install from before the terms.
        RelioSetup.finishFirstRun(app)
        val screen = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        var ran = 0
        TermsSheet.whenAccepted(screen) { ran++ }
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertEquals(0, ran)
        tap(sheet.window!!.decorView, app.getString(R.string.onb_continue))
        assertEquals(1, ran)
        assertFalse(sheet.isShowing)
        TermsSheet.whenAccepted(screen) { ran++ }
        assertEquals(2, ran)
        TermsSheet.showIfDue(screen)
        assertSame(sheet, ShadowDialog.getLatestDialog())
    }

    /** The carrier-menu reader, connected as the system does once the person turned it on. */
    private fun reader(): UssdAccessibility {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val reader = Robolectric.setupService(UssdAccessibility::class.java)
        UssdAccessibility::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(reader)
        return reader
    }

    /** A view of the phone app's carrier dialog as the reader sees it. */
    private fun node(cls: String, id: String? = null, text: String? = null, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            className = cls
            packageName = "com.android.phone"
            viewIdResourceName = id?.let { "android:id/$it" }
            this.text = text
            children.forEach { shadowOf(this).addChild(it) }
        }

    @Test
    fun aCarrierMenuIsReadAndAnsweredThroughTheReader() {
        val reader = reader()
        val field = node("android.widget.EditText")
        val send = node("android.widget.Button", "button1", "Send")
        val bridge = UssdBridge.current!!
        val dialed = work.submit<JSONObject> { bridge.dial("*100#", null) }
        until { bridge.awaitingDialog() }
        // The phone app shows the carrier's menu.
        shadowOf(reader).setRootInActiveWindow(node("android.widget.FrameLayout", null, null,
            node("android.widget.TextView", "message", "1. Balance\n2. Bundles"), field, send))
        val menu = dialed.answer()
        assertEquals("1. Balance\n2. Bundles", menu.getString("text"))
        assertTrue(menu.getBoolean("session"))
        val replied = work.submit<JSONObject> { bridge.reply("1") }
        until { AccessibilityNodeInfo.ACTION_CLICK in shadowOf(send).performedActions }
        val typed = shadowOf(field).performedActionsWithArgs.single().second as Bundle
        assertEquals("1", typed.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
        // The carrier's last message, with its OK.
        val ok = node("android.widget.Button", "button1", "OK")
        shadowOf(reader).setRootInActiveWindow(node("android.widget.FrameLayout", null, null,
            node("android.widget.TextView", "message", "Your balance is 5.00"), ok))
        val last = replied.answer()
        assertEquals("Your balance is 5.00", last.getString("text"))
        assertFalse(last.getBoolean("session"))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(ok).performedActions)
    }

    @Test
    fun aMenuTheCarrierRefusedTwiceIsDialledThroughTheReaderForTheCentral() {
        val reader = reader()
        // No adb; Android's USSD API was refused twice on this SIM.
        app.prefs.edit().putInt(UssdRoute.key(null), UssdRoute.REFUSALS).apply()
        val send = node("android.widget.Button", "button1", "Send")
        TestCentral(app, dry = false).link().use { c ->
            c.send("ussd.send", JSONObject().put("code", "*555#"))
            until { UssdBridge.current!!.awaitingDialog() }
            shadowOf(reader).setRootInActiveWindow(node("android.widget.FrameLayout", null, null,
                node("android.widget.TextView", "message", "1. Balance\n2. Bundles"), node("android.widget.EditText"), send))
            assertEquals("1. Balance\n2. Bundles", c.next("ussd.result")!!.b.getString("text"))
            c.send("ussd.reply", JSONObject().put("text", "1"))
            until { AccessibilityNodeInfo.ACTION_CLICK in shadowOf(send).performedActions }
            shadowOf(reader).setRootInActiveWindow(node("android.widget.FrameLayout", null, null,
                node("android.widget.TextView", "message", "Your balance is 5.00"), node("android.widget.Button", "button1", "OK")))
            assertEquals("Your balance is 5.00", c.next("ussd.result")!!.b.getString("text"))
        }
    }
}
