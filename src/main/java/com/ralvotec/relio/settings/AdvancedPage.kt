/*
 * Lists the technical subpages, shares or copies a phone report, and holds the hidden lab section.
 * build() creates every row once. update() hides the crash row when there is no crash value and
 * shows the lab only while the "settings_lab" preference is true, which AboutPage sets. The lab's
 * switch and hide button write preferences directly, so their effect appears the next time
 * update() reads them.
 */
package com.ralvotec.relio.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.tether.R
import app.tether.report.PhoneReport
import app.tether.report.ReportUi
import com.ralvotec.relio.RelioHealth
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioSetup
import com.ralvotec.relio.RelioWifiAndroid
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.SoundVerdictLive

/** Technical pages, the phone report and the hidden lab. */
class AdvancedPage(host: SettingsHost) : SettingsPage(host) {

    override val key = "advanced"
    override fun title() = s(R.string.st_advanced)

    /**
     * Builds its rows into the lab section and is refreshed only while the lab is open.
     */
    private val lines = LabLineUi(this)
    /**
     * Posts on the main looper so the delayed title reset touches the view on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var copy: SettingsUi.Row
    private lateinit var crash: SettingsUi.Row
    private var labHeader: View? = null
    private lateinit var lab: LinearLayout
    private lateinit var whole: SettingsUi.Row
    private lateinit var wholeNote: TextView

    override fun build() {
        footer(s(R.string.rd_advanced_footer))
        val layer = ui.section(null)
        ui.valueRow(layer, s(R.string.st_connection), null) { push(ConnectionTechnicalPage(host)) }
        ui.valueRow(layer, s(R.string.st_call_sound), null) { push(SoundTechnicalPage(host)) }
        ui.valueRow(layer, s(R.string.rd_android_setup), null) { push(SetupTechnicalPage(host)) }
        crash = ui.valueRow(layer, s(R.string.relio_crash_last), null) { push(CrashReportPage(host)) }
        val send = ui.section(null)
        ui.textButtonRow(send, s(R.string.rd_share_file)) {
            ReportUi.send(activity) { PhoneReport.build(app) }
        }
        // Copies details() as plain text, shows a confirmation title, then puts the original title
        // back after 1500 ms.
        copy = ui.textButtonRow(send, s(R.string.rd_copy_all)) {
            activity.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("RELIO", details()))
            copy.title(s(R.string.copied))
            main.postDelayed({ copy.title(s(R.string.rd_copy_all)) }, 1500)
        }
        footer(s(R.string.mn_report_footer))
        // The hidden lab, opened from the About page.
        lab = ui.section(s(R.string.rd_lab))
        // The header is kept so show() can hide it together with the section.
        labHeader = headerOf(lab)
        lines.build(lab)
        // Stores the whole-VPN choice and then tells RelioWifiAndroid, so it can pick up the new
        // value.
        whole = ui.switchRow(lab, null, 0, s(R.string.relio_wifi_whole_vpn), false) { on ->
            app.prefs.edit().putBoolean("wifi_vpn_whole", on).apply()
            RelioWifiAndroid.changed(app)
        }
        wholeNote = ui.footnote(lab, s(R.string.relio_wifi_whole_vpn_note))
        ui.textButtonRow(lab, s(R.string.rd_hide_lab)) {
            // The preference is written before host.changed(), so anything reading it afterwards
            // already sees false.
            app.prefs.edit().putBoolean("settings_lab", false).apply()
            host.changed()
        }
    }

    override fun update() {
        super.update()
        val crashValue = CrashReportPage.value(this)
        // A null crash value hides the row. Dividers are tidied afterwards because a hidden row
        // changes which divider is last.
        crash.visible(crashValue != null)
        if (crashValue != null) crash.value(crashValue)
        ui.tidyDividers(crash.parent as LinearLayout)
        // The lab shows only while the About page's hidden shortcut has opened it.
        val open = app.prefs.getBoolean("settings_lab", false)
        show(open, lab, labHeader)
        // While the lab is hidden, its rows are left unrefreshed.
        if (!open) return
        lines.update()
        whole.visible(false)
        show(whole.visibility == View.VISIBLE, wholeNote)
        // The switch state is re-read from the preference on every update.
        whole.checked(app.prefs.getBoolean("wifi_vpn_whole", false))
        ui.tidyDividers(lab)
    }

    /**
     * Builds one text line per subsystem, joined with newlines. A missing version becomes "?", a
     * missing connection "down" and a missing verdict "-".
     */
    private fun details(): String {
        val version = runCatching {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        }.getOrNull() ?: "?"
        val helper = app.hub.helper.state()
        return listOf(
            "RELIO $version (Tether 1.3.3) \u00b7 ${Build.MANUFACTURER} ${Build.MODEL} \u00b7 Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            "link: ${app.hub.conn?.transport?.label ?: "down"}; clients: ${app.hub.targets().size}",
            "helper: ${helper.optString("state")} ${helper.optString("method")} ${helper.optString("why")}; capture: ${helper.optString("capture")}; audio: ${app.hub.helper.audioLevel()}",
            "callSound: ${RelioSetup.callSound(app)}; health: ${RelioHealth.codes(RelioHealthLive.inputs(app)).joinToString()}",
            "verdict: ${SoundVerdictLive.status(app)?.json() ?: "-"}",
            "grants: ${RelioSetup.prefs(activity).getString("grants_report", "")}",
            "capabilities: ${RelioSetup.prefs(activity).getString("capabilities", "")}"
        ).joinToString("\n")
    }
}
