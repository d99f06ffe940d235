/*
 * Offers two actions for the FSI permission: allow it through SettingsActions.fsi, or dismiss it
 * and pop back. update() closes the page once needed() turns false.
 */
package com.ralvotec.relio.settings

import app.tether.R
import com.ralvotec.relio.RelioHealthLive

/** The FSI permission: allow it, or dismiss it for now. */
class FsiPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "fsi"
    override fun title(): String = s(R.string.st_fsi_row)

    override fun build() {
        footer(s(R.string.st_fsi_sub))
        val s = ui.section(null)
        ui.textButtonRow(s, s(R.string.st_allow)) { SettingsActions.fsi(host) }
        ui.textButtonRow(s, s(R.string.st_not_now)) {
            RelioHealthLive.dismiss(activity, "fsi")
            host.nav.pop()
        }
    }

    /**
     * Comparing with false means a null result also counts as not needed.
     */
    override fun needed(): Boolean = RelioHealthLive.fsi(activity) == false
    override fun update() {
        super.update()
        if (!needed()) close()
    }
}
