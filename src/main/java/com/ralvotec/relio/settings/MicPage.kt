/*
 * Settings page for picking one of three mic options. It shows a footer describing the chosen
 * option and a button to record that the mic was said. A choice tap applies the option on a
 * background thread and reports back on the UI thread. update reads the hub's current option and
 * the cached MicText reading to select a row and fill both footers.
 */
package com.ralvotec.relio.settings

import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R
import app.tether.helper.MicPath

import com.ralvotec.relio.RelioPrefsExtension
import com.ralvotec.relio.SettingsUi

class MicPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "mic"
    override fun title(): String = s(R.string.st_mic_header)

    private val rows = ArrayList<Pair<MicPath.Setting, SettingsUi.Row>>()
    private lateinit var foot: TextView
    private lateinit var saidGroup: LinearLayout
    private lateinit var saidFoot: TextView

    override fun build() {
        val g = ui.section(null)
        for (m in listOf(MicPath.Setting.AUTO, MicPath.Setting.MUTE, MicPath.Setting.OPEN)) {
            lateinit var r: SettingsUi.Row
            // r is declared before it is assigned so the click handler can refer to its own row.
            r = ui.choiceRow(g, s(name(m)), false) {
                // The row shows busy until setMic and pushStatus finish off the main thread.
                // host.changed then reruns update to select the new option, and a fresh MicText
                // read triggers another update if the cached reading changed.
                r.busy(true)
                Thread {
                    app.hub.audio.setMic(m)
                    app.hub.pushStatus()
                    activity.runOnUiThread {
                        r.busy(false)
                        host.changed()
                        MicText.refresh(app) { activity.runOnUiThread { host.changed() } }
                    }
                }.start()
                // Runs right after the thread starts, before setMic completes.
                RelioPrefsExtension.changed()
            }
            rows.add(m to r)
        }
        foot = footer("")
        saidGroup = ui.section(null)
        ui.textButtonRow(saidGroup, s(R.string.mic_said_row)) {
            MicText.say(app) { activity.runOnUiThread { host.changed() } }
        }
        saidFoot = footer("")
    }

    // Re-read each time the page is shown.
    override fun onShown() {
        MicText.refresh(app) { activity.runOnUiThread { host.changed() } }
    }

    override fun update() {
        super.update()
        val mic = app.hub.audio.mic
        for ((m, r) in rows) r.selected(m == mic)
        val note = s(CallSoundPage.plainMicNote(this, mic))
        if (foot.text.toString() != note) foot.text = note
        // The said row is offered only when the last call may have been said and the mic is not
        // open. With the mic open, the note is also ignored, so the said footer hides as well.
        val said = MicText.mayBeSaid && mic != MicPath.Setting.OPEN
        val noted = if (mic == MicPath.Setting.OPEN) null else MicText.noted
        show(said, saidGroup)
        show(said || noted != null, saidFoot)
        val saidText = s(MicText.said(said, noted))
        if (saidFoot.text.toString() != saidText) saidFoot.text = saidText
    }

    companion object {
        // Label for each mic option.
        fun name(m: MicPath.Setting): Int = when (m) {
            MicPath.Setting.AUTO -> R.string.st_mic_auto
            MicPath.Setting.MUTE -> R.string.st_mic_mute
            MicPath.Setting.OPEN -> R.string.st_on
        }
    }
}
