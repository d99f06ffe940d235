/*
 * Builds the help menu as a column of sections, most holding one row that pushes another settings
 * page, while message support starts a separate activity through SettingsSlide. The tutorials and
 * guides sections appear only when their availability checks pass at build time, and every section
 * after the support one gets a footer. Showing the page also asks GuideStore to prefetch, apart
 * from build.
 */
package com.ralvotec.relio.settings

import android.content.Intent
import app.tether.R
import com.ralvotec.relio.SupportActivity

// Help: message support, tutorials and guides when available, the help articles,
// then sending a report, diagnostic mode and the advanced page.
class HelpPage(host: SettingsHost) : SettingsPage(host) {

    override val key = "help"
    override fun title(): String = s(R.string.st_help)

    override fun build() {
        val support = ui.section(null)
        ui.valueRow(support, "bubble", ui.tileColor("green"),
            s(R.string.mn_message_support), null) {
            // Support is the one entry launched as an Intent rather than pushed onto host
            // navigation.
            SettingsSlide.open(activity, Intent(activity, SupportActivity::class.java))
        }
        if (TutorialPage.available(host)) {
            // Both !! operators rely on TutorialPage.available having just confirmed current
            // guides with tutorials; if GuideStore.current or its tutorials were null here, this
            // line would throw.
            val tuts = GuideStore.current(activity)!!.tutorials!!
            ui.valueRow(ui.section(null), "play", ui.tileColor("green"), tuts.ui("title"), null) {
                push(TutorialsPage(host))
            }
            // The tutorials section's footer text comes from the same guide data as its title, not
            // from string resources.
            footer(tuts.ui("intro"))
        }
        if (GuideStore.available(activity)) {
            ui.valueRow(ui.section(null), "book", ui.tileColor("orange"), s(R.string.gd_guides), null) {
                push(GuidesPage(host))
            }
            footer(s(R.string.gd_guides_footer))
        }
        // Help articles 1..5.
        val questions = ui.section(s(R.string.mn_questions))
        (1..5).forEach { n ->
            ui.valueRow(questions, s(HelpArticlePage.TITLES[n - 1]), null) { push(HelpArticlePage(host, n)) }
        }
        val report = ui.section(null)
        ui.valueRow(report, "send", ui.tileColor("blue"), s(R.string.rd_send_report), null) { push(SendReportPage(host)) }
        footer(s(R.string.rd_send_report_footer))
        val dm = ui.section(null)
        ui.valueRow(dm, "android", ui.tileColor("gray"), s(R.string.dm_title), null) { push(DiagnosticModePage(host)) }
        footer(s(R.string.dm_help_footer))
        val adv = ui.section(null)
        ui.valueRow(adv, "gears", ui.tileColor("gray"), s(R.string.st_advanced), null) { push(AdvancedPage(host)) }
        footer(s(R.string.rd_advanced_footer))
    }

    /**
     * Runs on every showing of the page, so the prefetch is requested again each time the user
     * returns here.
     */
    override fun onShown() = GuideStore.prefetch(activity)
}
