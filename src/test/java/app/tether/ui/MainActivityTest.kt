package app.tether.ui

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.tether.R
import app.tether.TetherApp
import com.ralvotec.relio.CrashReportActivity
import com.ralvotec.relio.DiagNotice
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.tap
import com.ralvotec.relio.RelioSetup
import com.ralvotec.relio.SetupActivity
import com.ralvotec.relio.settings.PermissionsPage
import com.ralvotec.relio.settings.PrivacyPage
import com.ralvotec.relio.settings.RootPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp

    /** The settings store outlives the test's app (its handle is the process's), so the flag is taken back. */
    @After fun forget() { RelioSetup.prefs(app).edit().remove("first_run_done").remove("first_run_version").commit() }

    private fun open(intent: Intent): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun theLauncherOpensOnTheSettingsRootOnceTheFirstRunIsDone() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertTrue(Robolectric.buildActivity(MainActivity::class.java, launch).create().get().isFinishing)
        assertEquals(SetupActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        RelioSetup.finishFirstRun(app)
        val a = open(launch)
        assertTrue(a.nav.top is RootPage)
        val tab = find(a.window.decorView) { it.contentDescription == a.getString(R.string.st_settings) }!!
        assertTrue(tab.isSelected)
    }

    @Test
    fun aFixIntentOpensItsPageAndATrustedOneRunsItsAction() {
        RelioSetup.finishFirstRun(app)
        val fix = Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_FIX).putExtra(MainActivity.EXTRA_PAGE, "permissions")
        val untrusted = open(fix)
        assertTrue(untrusted.nav.top is PermissionsPage)
        assertNull(shadowOf(untrusted).lastRequestedPermission)
        val a = open(Intent(fix).putExtra("relio_nonce", RelioSetup.intentNonce(app)))
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.isNotEmpty())
    }

    @Test
    fun aStartAfterACrashOpensTheCrashScreenWhoseRetryCarriesTheFix() {
        RelioSetup.finishFirstRun(app)
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val fix = Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_FIX).putExtra(MainActivity.EXTRA_PAGE, "permissions")
        assertTrue(Robolectric.buildActivity(MainActivity::class.java, fix).create().get().isFinishing)
        val screen = Robolectric.buildActivity(CrashReportActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        tap(screen.window.decorView, screen.getString(R.string.diagnostic_retry))
        val retry = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity.ACTION_FIX, retry.action)
        assertTrue(open(retry).nav.top is PermissionsPage)
    }

    @Test
    fun theDiagnosticsNoticeOpensPrivacyWhichTakesItAway() {
        RelioSetup.finishFirstRun(app)
        DiagNotice.post(app, RelioDiagBundles.db(app))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val tap = shadowOf(nm.allNotifications.single { it.channelId == "relio_diag" }.contentIntent).savedIntent
        assertTrue(open(tap).nav.top is PrivacyPage)
        assertTrue(nm.allNotifications.none { it.channelId == "relio_diag" })
    }

    private fun find(v: View, test: (View) -> Boolean): View? {
        if (test(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), test)?.let { return it }
        return null
    }
}
