/*
 * Builds a help page with two sections that hand off to other screens. The first section starts
 * the hold test activity or pushes the diagnostic-mode page, and ends with an intro footnote. The
 * second section opens the support activity or pushes a send-report page.
 */
package com.ralvotec.relio.settings

import android.content.Intent

import app.tether.R

import com.ralvotec.relio.HoldTestActivity
import com.ralvotec.relio.SupportActivity
import com.ralvotec.relio.TermsSheet

/** Thin router from connection repair to the existing guided diagnostics and support entry points. */
class SetupHelpPage(host: SettingsHost) : SettingsPage(host) {

    override val key = "setup-help"

    override fun title() = s(R.string.st_help)

    override fun build() {
        // The same variable is reused for the second section, so rows are added to whichever
        // section was created most recently.
        var section = ui.section(null)
        ui.valueRow(section, "waveform", ui.tileColor("teal"), s(R.string.cs_test_row), null) {
            HoldTestActivity.open(activity, true)
        }
        ui.valueRow(section, "android", ui.tileColor("gray"), s(R.string.dm_title), null) {
            push(DiagnosticModePage(host))
        }
        footer(s(R.string.dm_intro))

        section = ui.section(null)
        ui.valueRow(section, "bubble", ui.tileColor("green"), s(R.string.mn_message_support), null) {
            // The support activity is started only inside the acceptance callback, never directly
            // from the row tap.
            TermsSheet.whenAccepted(activity) {
                activity.startActivity(Intent(activity, SupportActivity::class.java))
            }
        }
        ui.valueRow(section, "send", ui.tileColor("blue"), s(R.string.rd_send_report), null) {
            push(SendReportPage(host))
        }
    }
}
