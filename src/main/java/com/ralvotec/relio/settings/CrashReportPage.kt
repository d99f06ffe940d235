/*
 * Shows the most recent crash report on a settings page, with share and copy rows above a
 * selectable monospace text block. Opening the page marks the crash as seen. Each action reads the
 * report again instead of reusing the displayed text. The companion gives a short value for the
 * last crash.
 */
package com.ralvotec.relio.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.CrashLog
import com.ralvotec.relio.SettingsUi

class CrashReportPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "crash"
    override fun title(): String = s(R.string.relio_crash_last)

    private lateinit var text: TextView
    private lateinit var copy: SettingsUi.Row

    /**
     * Both an exception from CrashLog.last and a null result fall back to the empty-diagnostic
     * string.
     */
    private fun report(): String = runCatching { CrashLog.last(activity) }
        .getOrNull()?.text ?: s(R.string.diagnostic_empty)

    override fun build() {
        // Any failure here is swallowed, so the page still builds.
        runCatching { CrashLog.markSeen(activity) }
        ui.section(null).apply {
            ui.textButtonRow(this, s(R.string.action_share)) {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, s(R.string.diagnostic_title))
                    .putExtra(Intent.EXTRA_TEXT, report())
                runCatching { activity.startActivity(Intent.createChooser(send, s(R.string.diagnostic_send))) }
            }
            copy = ui.textButtonRow(this, s(R.string.action_copy)) {
                activity.getSystemService(ClipboardManager::class.java)!!
                    .setPrimaryClip(ClipData.newPlainText("RELIO crash report", report()))
                // The click can only fire after the assignment above finishes, so copy is
                // initialised by then.
                copy.title(s(R.string.copied))
                // Restore the button label shortly after showing the confirmation
                Handler(Looper.getMainLooper()).postDelayed({ copy.title(s(R.string.action_copy)) }, 1500)
            }
        }
        ui.section(null).apply {
            text = ui.paragraph(this, report()).apply {
                textSize = 11f
                typeface = Typeface.MONOSPACE
                setTextIsSelectable(true)
                // Forcing left-to-right keeps report lines in order under right-to-left locales.
                textDirection = View.TEXT_DIRECTION_LTR
                setLineHeight(ui.dp(15f))
            }
        }
    }

    companion object {
        /**
         * Returns null when no crash is recorded or reading throws; otherwise it passes the
         * crash's at value to HealthText.when_.
         */
        fun value(p: SettingsPage): String? = runCatching { CrashLog.last(p.activity) }.getOrNull()
            ?.let { HealthText.when_(p.activity, it.at) }
    }
}
