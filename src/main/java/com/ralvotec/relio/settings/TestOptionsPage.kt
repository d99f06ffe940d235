/*
 * Builds the test options screen: a switch for test.all that is always shown and, only when the
 * test's mode is MANUAL, a digits switch. Each toggle writes straight into the HoldTestPage passed
 * in, then calls host.changed().
 */
package com.ralvotec.relio.settings

import app.tether.R

import com.ralvotec.relio.callsound.CallSoundMode

/** The fullscreen test's options. The digits switch is only offered in manual mode. */
class TestOptionsPage(
    host: SettingsHost,
    private val test: HoldTestPage,
) : SettingsPage(host) {
    override val key = "test-options"
    override fun title() = s(R.string.rd_options)

    override fun build() {
        ui.section(null).let { body ->
            ui.switchRow(body, null, 0, s(R.string.ht_all), test.all) {
                test.all = it
                host.changed()
            }
        }
        footer(s(R.string.rd_option_all_footer))
        // In any other mode, the early return leaves out both the digits switch and its footer.
        if (test.mode() != CallSoundMode.Mode.MANUAL) return

        ui.section(null).let { body ->
            ui.switchRow(body, null, 0, s(R.string.ht_digits), test.digits) {
                test.digits = it
                host.changed()
            }
        }
        footer(s(R.string.rd_option_digits_footer))
    }
}
