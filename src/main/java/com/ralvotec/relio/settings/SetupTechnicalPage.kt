/*
 * Builds the technical setup page once in build(), then update() refills its rows from the global
 * wireless-debugging setting, the stored setup reports in RelioSetup prefs, UseComputerPage's
 * value and note, and the license summary. build() must run before update(), because the lateinit
 * rows are only assigned there. The license rows are nullable because they exist only when the app
 * was licensed at build time, so update() leaves them alone otherwise.
 */
package com.ralvotec.relio.settings

import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioSetup
import com.ralvotec.relio.SettingsUi

import org.json.JSONObject

/** Technical view of the setup state: facts, one link to the computer page and the license check. */
class SetupTechnicalPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "adv-setup"
    override fun title() = s(R.string.rd_android_setup)

    private lateinit var wireless: SettingsUi.Row
    private lateinit var grants: SettingsUi.Row
    private lateinit var observations: SettingsUi.Row
    private var lastVerified: SettingsUi.Row? = null
    private var offlineUntil: SettingsUi.Row? = null
    private lateinit var computer: SettingsUi.Row
    private lateinit var computerFooter: TextView

    override fun build() {
        var c = ui.section(null)
        wireless = ui.valueRow(c, "Wireless debugging", null, null)

        // Last readings: compact echoes of the stored setup-time reports,
        // no refresh buttons.
        grants = ui.subtitleRow(c, null, 0, s(R.string.st_d_grants), null, null)
        observations = ui.subtitleRow(c, null, 0, s(R.string.st_d_observations), null, null)

        c = ui.section(s(R.string.st_d_computer_section))
        computer = ui.valueRow(c, s(R.string.st_d_use_computer), null) { push(UseComputerPage(host)) }
        computerFooter = footer("")

        if (RelioHealthLive.licensed()) {
            c = ui.section(s(R.string.license_title))
            lastVerified = ui.valueRow(c, s(R.string.st_d_last_verification), null, null)
            offlineUntil = ui.valueRow(c, s(R.string.st_d_offline_until), null, null)
            ui.textButtonRow(c, s(R.string.license_check)) { SettingsActions.license(host) }
        }
    }

    override fun update() {
        super.update()
        // The setting is read with a default of 0, and any failure while reading it also counts as
        // off, so the row always shows on or off.
        val on = runCatching {
            Settings.Global.getInt(activity.contentResolver, "adb_wifi_enabled", 0) == 1
        }.getOrDefault(false)
        wireless.value(s(if (on) R.string.st_on else R.string.st_off))
        grants.subtitle(
            RelioSetup.prefs(activity).getString("grants_report", null)?.let { compact(it) }
                ?: none(),
        )
        observations.subtitle(
            RelioSetup.prefs(activity).getString("capabilities", null)?.let { compact(it) }
                ?: none(),
        )
        computer.value(UseComputerPage.value(this))
        computerFooter.text = UseComputerPage.debuggingNote(this)

        // Both timestamps are treated as seconds and multiplied by 1000 before formatting. A
        // missing or non-positive value shows none() instead. With no summary at all, the rows
        // keep their previous text.
        RelioHealthLive.licenseSummary(app)?.let { j ->
            lastVerified?.value(
                j.optLong("verifiedAt", 0).takeIf { it > 0 }
                    ?.let { HealthText.when_(activity, it * 1000) } ?: none(),
            )
            offlineUntil?.value(
                j.optLong("offlineEnd", 0).takeIf { it > 0 }
                    ?.let { HealthText.when_(activity, it * 1000) } ?: none(),
            )
        }
    }

    // Flattens a stored JSON report into "key: value" lines; falls back to
    // the raw text when it does not parse.
    private fun compact(json: String): String = runCatching {
        // For example, {"a":1,"b":true} becomes "a: 1\nb: true". Parsed output is cut to 1,200
        // characters, while unparseable text is cut to 400.
        val j = JSONObject(json)
        j.keys().asSequence()
            .joinToString("\n") { "$it: ${j.opt(it)}" }
            .take(1_200)
    }.getOrElse { json.take(400) }
}
