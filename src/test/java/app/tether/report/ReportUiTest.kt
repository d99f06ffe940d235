package app.tether.report

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.tether.R
import app.tether.TetherApp
import app.tether.core.P256
import app.tether.core.ProblemReport
import app.tether.link.LinkLog
import app.tether.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReportUiTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun aProblemReportIsBuiltScrubbedAndSharedThroughTheProvider() {
        app.keys.addCentral(P256.encode(P256.generate().public), "Anna's iPhone", "iphone")
        LinkLog.add("link up: Anna's iPhone")
        // The link log is scrubbed before it is logged or kept, not only in the report.
        LinkLog.add("LE link to aa:bb:cc:dd:ee:ff")
        assertFalse(LinkLog.tail(), "aa:bb:cc:dd:ee:ff" in LinkLog.tail())
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // As AdvancedPage's share row sends it.
        ReportUi.send(a) { PhoneReport.build(app) }
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val share = a.getString(R.string.action_share)
        until(30) { views(sheet).any { it is TextView && it.text.toString() == share } }
        val row = views(sheet).first { it is TextView && it.text.toString() == share }
        generateSequence(row) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(ReportProvider.authority(app), uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val text = app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertTrue(text, "App: " + ProblemReport.appLine(PhoneReport.versionName(app), PhoneReport.versionCode(app), PhoneReport.WHICH) in text)
        assertTrue(text, "link up: <name>" in text)
        assertFalse(text, "Anna" in text)
    }
}
