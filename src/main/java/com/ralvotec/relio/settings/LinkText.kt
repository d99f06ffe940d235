/*
 * Turns link state into settings text and actions: transport and status labels, a relative-time
 * string, a confirmation sheet that unpairs a phone, and a pause switch section. Pause keeps its
 * views and asks the central supplier for the phone again on each update. Callers therefore call
 * update whenever the page refreshes, and the switch handler calls it too when it refuses a
 * toggle.
 */
package com.ralvotec.relio.settings

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R
import app.tether.link.Keys

import com.ralvotec.relio.ManualSearch
import com.ralvotec.relio.RelioActionSheet
import com.ralvotec.relio.RelioAlert
import com.ralvotec.relio.RelioDeviceModel
import com.ralvotec.relio.RelioForget
import com.ralvotec.relio.RelioPush
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.SetupProtocol

object LinkText {
    // Label for the transport a link runs over.
    fun through(label: String?): Int = when (label) {
        "wifi" -> R.string.st_wifi
        "gatt" -> R.string.st_bt_compat
        else -> R.string.st_bluetooth
    }

    // A pause outranks every other state of the link.
    fun status(link: LinkTokens.Input, search: ManualSearch.Status): Int = when {
        link.paused -> R.string.relio_push_paused
        link.connected -> R.string.st_v_connected
        // A manual search result ranks above the link's own searching flag, so NOT_FOUND shows
        // even while link.searching is true. Paused and connected still rank above both.
        search == ManualSearch.Status.LOOKING -> R.string.st_v_looking
        search == ManualSearch.Status.NOT_FOUND -> R.string.st_not_found
        link.searching -> R.string.st_v_looking
        else -> R.string.st_v_not_connected
    }

    /**
     * Below one minute the text is just now. For example, 59_999 ms shows just now, while 60_000
     * ms passes the formatted duration into the ago template.
     */
    fun ago(p: SettingsPage, ms: Long): String =
        if (ms < 60_000) p.s(R.string.st_just_now)
        else p.s(R.string.st_ago, HealthText.duration(p.activity, ms))

    /**
     * after runs only at the end of the forget button's handler, once the key is gone and the hub
     * has been refreshed.
     */
    fun forget(p: SettingsPage, c: Keys.Central, after: () -> Unit) {
        RelioActionSheet.show(
            p.activity,
            p.s(
                R.string.st_forget_title,
                RelioDeviceModel.iphoneName(c.name, p.s(R.string.st_iphone)),
            ),
            p.s(R.string.st_forget_message),
            p.s(R.string.st_cancel),
            RelioAlert.Button(p.s(R.string.st_forget_button), 2) {
                // During a call the tap does nothing: the key stays and after is not called.
                if (p.inCall()) return@Button
                // The key is removed first. Then the forget is recorded, sessions for that key are
                // closed with reason unpaired, and the hub is refreshed.
                p.app.keys.removeCentral(c.key)
                RelioForget.forgotten(p.app, c.key)
                p.app.hub.closeSessions(c.key, "unpaired")
                p.app.hub.refresh()
                after()
            },
        )
    }

    // Switch that pauses the link to a known iPhone; shown only for a phone
    // that speaks push or is already paused.
    class Pause(private val p: SettingsPage, private val central: () -> Keys.Central?) {
        val group: LinearLayout = p.ui.section(null)
        val row: SettingsUi.Row = p.ui.switchRow(
            group,
            null,
            0,
            p.s(R.string.mn_pause_connection),
            false,
        ) { on ->
            val key = central()?.key?.let(SetupProtocol::hex)
            // With no phone key or during a call, the toggle is not applied. update then sets the
            // switch back to the stored paused state.
            if (key == null || p.inCall()) update() else {
                RelioPush.setPaused(p.app, key, on)
                p.host.changed()
            }
        }
        val footer: TextView = p.footer(p.s(R.string.rd_pause_footer))

        fun update(shown: Boolean = true) {
            // A paused phone that no longer speaks push still qualifies, so the user can still
            // resume it.
            val c = central()?.takeIf { it.kind == "iphone" && (RelioPush.speaksPush(p.app, it.key) || RelioPush.isPaused(p.app, it.key)) }
            val visible = shown && c != null
            group.visibility = if (visible) View.VISIBLE else View.GONE
            // The footer is shown and hidden together with the section.
            footer.visibility = group.visibility
            if (c != null && visible) {
                row.checked(RelioPush.isPaused(p.app, c.key))
                // During a call the switch is disabled and the footer says it becomes available
                // after the call. The text is assigned only when it differs.
                val call = p.inCall()
                row.enabled(!call)
                val note = p.s(if (call) R.string.st_available_after_call else R.string.rd_pause_footer)
                if (footer.text.toString() != note) footer.text = note
            }
        }
    }
}
