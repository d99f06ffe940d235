/*
 * Lets the user pick one of three call tone presets, stored as a wire string under "call_tone".
 * Each choice row saves its preset, signals RelioPrefsExtension and the host, and relies on the
 * next update() to mark the selected row. update() also sets the footer to match the stored
 * preset.
 */
package com.ralvotec.relio.settings

import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.CallTone.Preset
import com.ralvotec.relio.RelioPrefsExtension
import com.ralvotec.relio.SettingsUi

class VoicePage(host: SettingsHost) : SettingsPage(host) {

    override val key = "voice"

    override fun title() = s(R.string.mn_voice_you_hear)

    private val rows = ArrayList<Pair<Preset, SettingsUi.Row>>()
    private lateinit var foot: TextView

    override fun build() {
        val group = ui.section(null)
        for (p in listOf(Preset.NATURAL, Preset.SOFTER, Preset.CLEARER)) {
            val row = ui.choiceRow(group, s(name(p)), false) {
                app.prefs.edit().putString("call_tone", p.wire).apply()
                RelioPrefsExtension.changed()
                host.changed()
            }
            rows.add(p to row)
        }
        foot = footer("")
    }

    override fun update() {
        super.update()
        // An unset preference passes null to Preset.of. Any preset other than SOFTER or CLEARER
        // gets the natural footer.
        val cur = Preset.of(app.prefs.getString("call_tone", null))
        for ((p, row) in rows) row.selected(p == cur)
        val foot = s(
            when (cur) {
                Preset.SOFTER -> R.string.mn_voice_footer_softer
                Preset.CLEARER -> R.string.mn_voice_footer_clearer
                else -> R.string.mn_voice_footer_natural
            },
        )
        // The text is reassigned only when it changes.
        if (this.foot.text.toString() != foot) this.foot.text = foot
    }

    companion object {
        /**
         * Maps a preset to its label, and any preset other than SOFTER or CLEARER maps to the
         * natural one.
         */
        fun name(p: Preset): Int = when (p) {
            Preset.SOFTER -> R.string.st_call_voice_softer
            Preset.CLEARER -> R.string.st_call_voice_clearer
            else -> R.string.st_call_voice_natural
        }
    }
}
