/*
 * A settings page that shows the link log and lets the user share or copy it. build adds a Share
 * row, a Copy row and a selectable monospace paragraph. Share, Copy and the paragraph all get
 * their text from text(), which puts a header line (app version, device maker and model, Android
 * release and SDK level) above the tail of LinkLog. Share sends the text through a system chooser.
 * Copy puts it on the clipboard and changes the row's label for a moment.
 */
package com.ralvotec.relio.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import app.tether.R
import app.tether.link.LinkLog
import com.ralvotec.relio.SettingsUi

/** The connection log page: share, copy and read the link log. */
class ConnectionLogPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "log"
    private lateinit var copy: SettingsUi.Row

    override fun title() = s(R.string.st_d_connection_log)

    override fun build() {
        val card = ui.section(null)
        ui.textButtonRow(card, s(R.string.action_share)) {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "RELIO link log")
                .putExtra(Intent.EXTRA_TEXT, text())
            // A failed launch, such as no app handling ACTION_SEND, is swallowed so the tap does
            // nothing instead of crashing.
            runCatching {
                activity.startActivity(Intent.createChooser(send, s(R.string.st_d_connection_log)))
            }
        }
        // The row is kept in a field so the click lambda can retitle its own row; the lambda runs
        // only on a tap, after this assignment.
        copy = ui.textButtonRow(card, s(R.string.action_copy)) {
            activity.getSystemService(ClipboardManager::class.java)!!
                .setPrimaryClip(ClipData.newPlainText("RELIO link log", text()))
            copy.title(s(R.string.copied))
            // The label goes back after 1500 ms on the main thread; each tap schedules its own
            // restore.
            Handler(Looper.getMainLooper()).postDelayed(
                { copy.title(s(R.string.action_copy)) }, 1500)
        }
        val textCard = ui.section(null)
        // The paragraph holds the log as read during build, while Share and Copy read it again at
        // tap time.
        ui.paragraph(textCard, text()).apply {
            setTextSize(11f); typeface = Typeface.MONOSPACE
            setTextIsSelectable(true); textDirection = View.TEXT_DIRECTION_LTR
            setLineHeight(ui.dp(15f))
        }
    }

    /** Fresh each read; capped so sharing never assembles an unbounded string. */
    private fun text(): String {
        LinkLog.init(activity)
        // A failed lookup or a null versionName both show "?" in the header.
        val version = runCatching {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        }.getOrNull() ?: "?"
        // The tail(600) call is the cap; an empty tail is replaced by the localized empty-log
        // message.
        return "RELIO $version (Tether 1.3.3) · ${Build.MANUFACTURER} ${Build.MODEL} · " +
            "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n\n" +
            LinkLog.tail(600).ifEmpty { s(R.string.link_log_empty) }
    }
}
