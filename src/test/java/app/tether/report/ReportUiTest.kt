package app.tether.report

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.tether.R
import app.tether.core.ProblemReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReportUiTest {
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theReportSheetOpensWithTheAppsStrings() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The manifest that aapt packs is the one Robolectric reads.
        assertEquals("com.ralvotec.relio", a.packageName)
        ReportUi.send(a) { ProblemReport("relio test", "now") }
        val shown = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(shown.toString(), a.getString(R.string.report_title) in shown)
        assertTrue(shown.toString(), a.getString(R.string.report_preparing) in shown)
    }
}
