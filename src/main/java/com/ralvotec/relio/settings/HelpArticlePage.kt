package com.ralvotec.relio.settings

import app.tether.R
import com.ralvotec.relio.RelioHealthLive

// Read-only help article; n (1-based) picks the title and body.
class HelpArticlePage(host: SettingsHost, private val n: Int) : SettingsPage(host) {
    override val key = "help:$n"
    /**
     * n must be 1..5; any other value throws when indexing TITLES and BODIES.
     */
    override fun title() = s(TITLES[n - 1])
    override fun build() {
        val layout = ui.section(null)
        // BODIES[4] is article 5's own body, with the license sentence appended only when
        // licensed.
        val text = if (n == 5 && RelioHealthLive.licensed()) s(BODIES[4]) + " " + s(R.string.rd_help_5_license)
        // Article 3 has its own body when this app isn't the dialer; a failed check counts as dialer.
        else if (n == 3 && !runCatching { app.sims.isDialer() }.getOrDefault(true)) s(R.string.mn_help_3_no_role)
        else s(BODIES[n - 1])
        ui.paragraph(layout, text)
        val actions = ui.section(null)
        // The else branch covers article 5; when unlicensed it adds no row.
        when (n) {
            // Call failures → open Call sound.
            1, 4 -> ui.valueRow(actions, s(R.string.st_call_sound), null) { push(CallSoundPage(host)) }
            // The iPhone → pair, or step into the connection page.
            2 -> if (app.keys.isPaired()) ui.valueRow(actions, HealthText.iphoneName(activity, app), null) { push(PhonePage(host)) }
            else ui.textButtonRow(actions, s(R.string.st_fix_pair)) { PairSheet.show(host) }
            // Nothing is ringing → calls ringing settings.
            3 -> ui.valueRow(actions, s(R.string.mn_calls_ringing), null) { push(CallsRingingPage(host)) }
            else -> if (RelioHealthLive.licensed()) ui.valueRow(actions, s(R.string.license_title), null) { SettingsActions.license(host) }
        }
        // The actions section is hidden when no row was added, e.g. article 5 without a license.
        show(actions.childCount > 0, actions)
    }
    companion object {
        /**
         * TITLES and BODIES are indexed by article number minus one and must stay the same length
         * and order.
         */
        val TITLES = listOf(
            R.string.st_help_1_title, R.string.st_help_2_title, R.string.st_help_3_title,
            R.string.mn_help_4_title, R.string.st_help_5_title,
        )
        val BODIES = listOf(
            R.string.rd_help_1, R.string.rd_help_2, R.string.mn_help_3, R.string.mn_help_4, R.string.mn_help_5,
        )
    }
}
