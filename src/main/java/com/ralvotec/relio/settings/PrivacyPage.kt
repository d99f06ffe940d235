/*
 * Builds the privacy settings page: a link to the transparency page, switches for sharing
 * diagnostic bundles and call reports, each followed by a footer, and a link to the shared-data
 * page. Building marks both kinds of sharing as disclosed, and update later re-reads both stored
 * preferences into the switches.
 */
package com.ralvotec.relio.settings

import app.tether.R

import com.ralvotec.relio.DiagNotice
import com.ralvotec.relio.RelioCallReports
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.SettingsUi

// The privacy page: the sharing switches with their footers, and links to the
// transparency and "what is shared" pages.
class PrivacyPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "privacy"
    override fun title() = s(R.string.pv_privacy)

    private lateinit var diag: SettingsUi.Row
    private lateinit var reports: SettingsUi.Row

    override fun build() {
        // Opening this page counts as the disclosure.
        RelioCallReports.disclosed(app)
        RelioDiagBundles.disclosed(app)
        // The pending diagnostic notice is cancelled once the page is built.
        DiagNotice.cancel(app)
        val plain = ui.section(null)
        ui.valueRow(plain, s(R.string.rd_what_relio_does), null) { push(TransparencyPage(host)) }
        val u = ui.section(s(R.string.tm_help))
        // Each switch starts from its stored preference; when toggled it writes through its own
        // setter, then tells the host something changed.
        diag = ui.switchRow(u, null, 0, s(R.string.pv_share_diag), RelioDiagBundles.enabled(app.prefs)) {
            RelioDiagBundles.setEnabled(app, it)
            host.changed()
        }
        footer(s(R.string.pv_diag_footer))
        val two = ui.section(null)
        reports = ui.switchRow(two, null, 0, s(R.string.pv_share_reports), RelioCallReports.enabled(app.prefs)) {
            RelioCallReports.setEnabled(app, it)
            host.changed()
        }
        footer(s(R.string.pv_reports_footer))
        footer(s(R.string.rd_privacy_footer))
        val three = ui.section(null)
        ui.valueRow(three, s(R.string.rd_what_is_shared), null) { push(LearnPage(host, "shared")) }
    }

    // Sync the switches with the stored settings.
    override fun update() {
        // The rows are lateinit, so update must not run before build has created them.
        super.update()
        reports.checked(RelioCallReports.enabled(app.prefs))
        diag.checked(RelioDiagBundles.enabled(app.prefs))
    }
}
