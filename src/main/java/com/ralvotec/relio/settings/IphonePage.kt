/*
 * Shows one paired iPhone, found by the hex form of its key, with connection, pause, pairing date
 * and call-audio rows, plus a forget action. Each lookup scans app.keys.centrals() again, so the
 * page follows the stored device instead of a copy, and update closes the page once the device is
 * gone. build must run before update, because update writes to the lateinit rows that build
 * creates. Forgetting is blocked during a call both by the guard in the click handler and by
 * adding the row to callLocked.
 */
package com.ralvotec.relio.settings

import android.text.format.DateUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.tether.R
import app.tether.link.Keys
import com.ralvotec.relio.RelioDeviceModel
import com.ralvotec.relio.RelioPush
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.SetupProtocol
import java.util.Arrays

// iPhone detail: per-device details and the option to forget the device.
class IphonePage(host: SettingsHost, private val hex: String) : SettingsPage(host) {

    override val key = "iphone:$hex"

    /**
     * Returns null after the device is forgotten, which needed and update treat as gone, and title
     * answers with a generic iPhone name.
     */
    private fun central(): Keys.Central? =
        app.keys.centrals().find { SetupProtocol.hex(it.key) == hex }

    override fun title(): String =
        RelioDeviceModel.iphoneName(central()?.name, s(R.string.st_iphone))

    private lateinit var connection: SettingsUi.Row
    private lateinit var pause: LinkText.Pause
    private lateinit var pairedOn: SettingsUi.Row
    private lateinit var callSound: SettingsUi.Row
    private lateinit var forgetFooter: TextView

    override fun build() {
        val details = ui.section(s(R.string.mn_details))
        connection = ui.valueRow(details, s(R.string.st_connection), null, null)
        pairedOn = ui.valueRow(details, s(R.string.st_paired_on), null, null)
        callSound = ui.valueRow(details, s(R.string.mn_gets_call_sound), s(R.string.mn_yes), null)
        pause = LinkText.Pause(this) { central() }
        ui.section(null).run {
            // Forgetting is locked while a call is active.
            val forget = ui.destructiveRow(this, s(R.string.st_forget_iphone)) {
                if (inCall()) return@destructiveRow
                central()?.let { c ->
                    LinkText.forget(this@IphonePage, c) { host.nav.pop() }
                }
            }
            callLocked += forget
            forgetFooter = footer(s(R.string.st_available_after_call))
        }
    }

    // The page is needed only while the device is still paired.
    override fun needed(): Boolean = central() != null

    override fun update() {
        super.update()
        val c = central()
        // Closing before any row is written keeps a forgotten device from showing stale values.
        if (c == null) { close(); return }
        retitle()
        // Connected when any live link goes to this device.
        val up = app.hub.targets(wantDonate = true).any { it.isUp && Arrays.equals(it.peerKey, c.key) }
        // A paused device reads as paused even when a live link to it exists, so pause outranks
        // connection state.
        connection.value(s(if (RelioPush.isPaused(app, c.key)) R.string.relio_push_paused
            else if (up) R.string.st_v_connected else R.string.st_v_not_connected))
        pause.update()
        // A pairedAt of zero or less means no date is known, so the row is hidden and never
        // formatted.
        pairedOn.visible(c.pairedAt > 0)
        if (c.pairedAt > 0) pairedOn.value(DateUtils.formatDateTime(
            activity, c.pairedAt, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR))
        // Shown when this device is the current call-audio target.
        val active = app.hub.audio.target
        // Compares key bytes with Arrays.equals, since arrays compared with == would only match
        // the same instance.
        callSound.visible(active != null && Arrays.equals(active.peerKey, c.key))
        // Row visibility may have changed just above, so the details section's dividers are tidied
        // after the toggles.
        ui.tidyDividers(connection.parent as LinearLayout)
        // The footer explaining the lock shows only while a call is active.
        forgetFooter.visibility = if (inCall()) View.VISIBLE else View.GONE
    }
}
