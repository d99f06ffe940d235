package com.ralvotec.relio.settings

import app.tether.R
import com.ralvotec.relio.callsound.SoundResult

/** The methods tried in a past sound result run. */
class LastResultPage(host: SettingsHost, private val run: SoundResult.Run) :
    SettingsPage(host) {
    override val key = "last-result"

    override fun title(): String = s(R.string.rd_methods_tried)

    /**
     * Shows the method list built by SoundResultPage in one untitled section.
     */
    override fun build() = SoundResultPage.methods(this, ui.section(null), run)
}
