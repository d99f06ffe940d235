/*
 * Shows the About screen: software update, an optional licence row, facts about this phone and the
 * Relio version. build() creates the rows once and keeps the changing ones in fields, and update()
 * refreshes their values from SoftwareUpdatePage, the licence summary and Telemetry, so build()
 * must run before update(). The version row counts taps. Reaching LAB_TAPS stores the
 * "settings_lab" flag, which AdvancedPage reads to show its lab section.
 */
package com.ralvotec.relio.settings

import android.os.Build
import android.view.HapticFeedbackConstants
import app.tether.R
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.SettingsUi

/** About Relio: software update, the licence, this phone and the Relio version. Tapping the
 *  version row [LAB_TAPS] times opens the lab. */
class AboutPage(host: SettingsHost) : SettingsPage(host) {

    override val key = "about"
    override fun title() = s(R.string.st_about)

    private lateinit var update: SettingsUi.Row
    /**
     * Stays null when the app was not licensed at build time, and update() then skips it.
     */
    private var license: SettingsUi.Row? = null
    private lateinit var battery: SettingsUi.Row
    /**
     * One row per SIM slot. The list index is the slot number that update() matches.
     */
    private val sims = ArrayList<SettingsUi.Row>()
    /**
     * Counts taps and is reset only when the lab opens. For example, taps one to six return early
     * and the seventh resets it to zero.
     */
    private var taps = 0

    override fun build() {
        val legal = ui.section(null)
        update = ui.valueRow(legal, s(R.string.mn_update_relio), null) { push(SoftwareUpdatePage(host)) }
        if (RelioHealthLive.licensed()) {
            license = ui.valueRow(legal, s(R.string.license_title), null) { SettingsActions.license(host) }
        }
        val about = ui.section(s(R.string.mn_about_this_phone))
        ui.valueRow(about, s(R.string.st_name), app.keys.deviceName(), null)
        ui.valueRow(about, s(R.string.st_model), Build.MODEL, null)
        ui.valueRow(about, s(R.string.st_android_version), Build.VERSION.RELEASE, null)
        battery = ui.valueRow(about, s(R.string.st_battery), null, null)
        val slots = Telemetry.read(activity, app).slots
        // The slot count is read once here, so the number of SIM rows stays fixed until the page
        // is built again.
        repeat(slots) { sims.add(ui.valueRow(about, s(R.string.st_sim_n, it + 1), null, null)) }
        // If the package lookup throws, pi is null and the row reads "? (0)".
        val pi = runCatching {
            activity.packageManager.getPackageInfo(activity.packageName, 0)
        }.getOrNull()
        // The text is wrapped in Unicode directional isolate marks, so it stays one unit inside
        // right-to-left text.
        val version = ui.valueRow(about, s(R.string.st_relio_version),
            "\u2068${pi?.versionName ?: "?"} (${pi?.longVersionCode ?: 0L})\u2069", null)
        // Enough taps on the version row open the hidden lab.
        version.setOnClickListener {
            if (++taps < LAB_TAPS) return@setOnClickListener
            taps = 0
            // Persists the flag that makes AdvancedPage show its lab section.
            app.prefs.edit().putBoolean("settings_lab", true).apply()
            version.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            push(AdvancedPage(host))
        }
        version.isClickable = true
    }

    override fun update() {
        super.update()
        update.value(SoftwareUpdatePage.shortValue(activity))
        update.badge(if (SoftwareUpdatePage.waitsForTap(activity)) 1 else 0)
        license?.value(LicenseText.value(activity, RelioHealthLive.licenseSummary(app)))
        val t = Telemetry.read(activity, app)
        val level = t.battery
        // With no battery level the row shows unknown. Otherwise the percent is put inside the
        // charging text when charging.
        battery.value(level?.let { HealthText.percent(activity, it) }?.let { pct ->
            if (t.charging) s(R.string.st_battery_charging, pct) else pct
        } ?: s(R.string.cx_unknown))
        for ((i, row) in sims.withIndex()) {
            // A SIM is found by its slot number, not by list position. An empty carrier falls back
            // to "SIM n", numbered from 1.
            val sim = t.sims.firstOrNull { it.slot == i }
            row.value(when {
                sim == null -> s(R.string.st_no_sim)
                sim.data -> s(R.string.st_sim_data, sim.carrier.ifEmpty { s(R.string.st_sim_n, i + 1) })
                else -> sim.carrier.ifEmpty { s(R.string.st_sim_n, i + 1) }
            })
        }
    }

    companion object {
        /** Taps on the version row before the lab opens. */
        const val LAB_TAPS = 7
    }
}
