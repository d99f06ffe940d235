/*
 * Shows whether the carrier-menus accessibility service is chosen and, when it is not, lists steps
 * to turn it on. build() creates the rows once and keeps them in lateinit fields, so it must run
 * before update(), which only changes their values, visibility and text. The open button goes to
 * app info when setup reports the app as restricted, and to accessibility settings otherwise. "Not
 * now" records a dismissal under "ussd" and leaves the page.
 */
package com.ralvotec.relio.settings

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioSetup
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.UssdAccessibility

class UssdPage(host: SettingsHost) : SettingsPage(host) {

    override val key = "ussd"

    override fun title() = s(R.string.mn_carrier_menus)

    private lateinit var state: SettingsUi.Row
    private lateinit var stepsGroup: LinearLayout
    private lateinit var restricted: TextView
    private lateinit var toggle: TextView
    private lateinit var openGroup: LinearLayout
    private lateinit var notNow: SettingsUi.Row

    override fun build() {
        state = ui.valueRow(ui.section(null), s(R.string.mn_carrier_menus), null, null)
        footer(s(R.string.mn_carrier_menus_footer))

        stepsGroup = ui.section(null)
        // This step is always labelled 1; update() shows it only while the app is restricted.
        restricted = ui.paragraph(stepsGroup, num(1) + s(R.string.st_ussd_step_restricted))
        toggle = ui.paragraph(stepsGroup, s(R.string.st_ussd_step_toggle, s(R.string.relio_ussd_service_label)))

        openGroup = ui.section(null)
        ui.textButtonRow(openGroup, s(R.string.st_open_accessibility)) {
            if (restrictedNow()) SettingsActions.appInfo(host) else SettingsActions.accessibility(host)
        }.target("relio.android.carrierMenus.turnOn")
        // The tutorial row is decided once at build time, so later changes in the chosen state do
        // not add or remove it.
        if (!UssdAccessibility.chosen(activity) && TutorialPage.available(host)) {
            TutorialPage.showMe(host, "fix:carrier-menus-off")?.let { page ->
                ui.textButtonRow(openGroup, TutorialPage.showMeTitle(host)) { push(page) }
            }
        }
        notNow = ui.textButtonRow(openGroup, s(R.string.st_not_now)) {
            RelioHealthLive.dismiss(activity, "ussd")
            host.nav.pop()
        }
        footer(s(R.string.mn_carrier_button_note))
    }

    /**
     * True only while the service is not chosen and setup still lists "restricted" as missing.
     */
    private fun restrictedNow(): Boolean =
        !UssdAccessibility.chosen(activity) && "restricted" in RelioSetup.missingItems(app)

    private fun num(n: Int): String = String.format(HealthText.locale(activity), "%d. ", n)

    override fun update() {
        super.update()
        val chosen = UssdAccessibility.chosen(activity)
        state.value(s(if (chosen) R.string.st_on else R.string.st_off))
        stepsGroup.visibility = if (chosen) View.GONE else View.VISIBLE
        // Hidden once the service is chosen or once "ussd" has been dismissed.
        notNow.visible(!chosen && !RelioHealthLive.inputs(app).dismissed.contains("ussd"))
        val r = restrictedNow()
        restricted.visibility = if (r) View.VISIBLE else View.GONE
        val t = s(R.string.st_ussd_step_toggle, s(R.string.relio_ussd_service_label))
        // With the restricted step showing, the toggle step reads "2. …"; otherwise it stands
        // alone without a number.
        toggle.text = if (r) num(2) + t else t
    }
}
