/*
 * Builds a settings page whose rows each push their own page: results, method, the SIM and
 * more-tests rows, and technical details. onShown starts a background thread that reads the first
 * sound run's time and the SIM info into volatile fields, then asks the host to redraw on the UI
 * thread. update() turns those fields into row values, so it sees null until the read ends.
 */
package com.ralvotec.relio.settings

import android.widget.LinearLayout

import app.tether.R

import com.ralvotec.relio.SettingsUi

/** "Call Sound Details": results and method, the test rows, and technical details. */
class SoundDetailsPage(host: SettingsHost) : SettingsPage(host) {

    override fun title() = s(R.string.mn_details)
    override val key = "sound-details"

    private lateinit var results: SettingsUi.Row
    private lateinit var method: SettingsUi.Row
    private lateinit var tests: LinearLayout
    private lateinit var sim: SettingsUi.Row
    private lateinit var more: SettingsUi.Row
    // @Volatile: written from the reader thread and read on the UI thread.
    @Volatile private var last: Long? = null
    @Volatile private var sims: TestSimPage.Info? = null

    override fun build() {
        val layout = ui.section(null)
        results = ui.valueRow(layout, s(R.string.ht_results), null) { push(SoundResultsPage(host)) }
        method = ui.valueRow(layout, s(R.string.rd_method_row), null) { push(SoundMethodsPage(host)) }
        footer(s(R.string.rd_method_footer))

        // The SIM row only shows with two or more SIMs; update() hides it and tidies the dividers.
        tests = ui.section(null)
        sim = ui.valueRow(tests, s(R.string.rd_test_sim), null) { push(TestSimPage(host)) }
        more = ui.valueRow(tests, s(R.string.rd_more_tests), null) { push(MoreTestsPage(host)) }

        val layout2 = ui.section(null)
        ui.valueRow(layout2, s(R.string.rd_technical), null) { push(SoundTechnicalPage(host)) }
    }

    override fun onShown() = read()

    private fun read() {
        Thread {
            // A failed read or no runs both leave last null, so results gets a null value.
            last = runCatching { SoundRuns.read(app).firstOrNull()?.at }.getOrNull()
            sims = runCatching { TestSimPage.read(app) }.getOrNull()
            activity.runOnUiThread { runCatching { host.changed() } }
        }.start()
    }

    override fun update() {
        super.update()
        results.value(last?.let { SoundText.dayAndTime(activity, it) })
        // A pinned method shows the chosen-by-you text in place of the computed method value.
        method.value(if (SoundMethodsPage.pinned(this) != null) {
            s(R.string.rd_chosen_by_you)
        } else SoundText.methodValue(this))

        val info = sims
        // With no info yet the count is 0, so the SIM row stays hidden until the read finishes;
        // one SIM hides it, two show it.
        val sims = info?.sims?.size ?: 0
        sim.visible(sims >= 2)
        sim.value(info?.let {
            // A saved value of "android" shows the default label; otherwise the resolved SIM's
            // name is shown, or null when none resolved.
            if (it.saved == "android") s(R.string.ts_android_default_plain)
            else it.resolved.sim?.let { TestSimPage.name(this, it) }
        })
        ui.tidyDividers(tests)
    }
}
