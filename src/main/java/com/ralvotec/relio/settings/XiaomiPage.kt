/*
 * Shows Xiaomi guidance and a button that opens developer options. The page stays only while setup
 * reports it as needed.
 */
package com.ralvotec.relio.settings

import app.tether.R

import com.ralvotec.relio.RelioSetup

class XiaomiPage(host: SettingsHost) : SettingsPage(host) {

    override val key = "xiaomi"

    override fun title() = s(R.string.st_xiaomi_title)

    override fun build() {
        ui.paragraph(ui.section(null), s(R.string.st_xiaomi_text))
        ui.textButtonRow(ui.section(null), s(R.string.st_open_developer_options)) {
            SettingsActions.developerOptions(host)
        }
        footer(s(R.string.cx_xiaomi_why))
    }

    override fun needed(): Boolean = RelioSetup.xiaomiNeeded(activity)

    override fun update() {
        super.update()
        // Checked on each update, so the page closes as soon as the condition clears.
        if (!needed()) close()
    }
}
