package app.tether.report

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import app.tether.R
import app.tether.core.ProblemReport
import com.ralvotec.relio.RelioSheet
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.PhoneUi
import java.io.File

/** Build and preview a problem report, hand it to the system share sheet, and copy a bounded excerpt
 *  to the clipboard to paste into a report. */
object ReportUi {

    /** Size limit passed to the report for the clipboard excerpt. */
    private const val CLIP_BYTES = 200_000

    /** Build and preview a problem report, then hand it to the share sheet and the copy button. The full
     *  report is written to a file (shared as an attachment); the clipboard gets only a bounded excerpt.
     *
     *  The sheet opens right away with a progress indicator while a worker thread builds and writes the
     *  report, and the result is drawn only if the dialog is still showing and [a] is alive. */
    fun send(a: Activity, build: () -> ProblemReport) {
        val main = Handler(Looper.getMainLooper())
        val ui = SettingsUi(a, false)
        val sheet = RelioSheet.show(a, a.getString(R.string.report_title),
            a.getString(R.string.st_done), null)
        val status = ui.group()
        val busy = ui.valueRow(status, a.getString(R.string.report_preparing), null, null)
        busy.busy(true)
        sheet.content.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12f) })

        // The report is built and written off the main thread, and runCatching holds any failure,
        // including an IOException from the write, for the main thread to show.
        Thread({
            val result = runCatching {
                val report = build()
                val text = report.build()
                val file = ReportProvider.write(a, text)
                // The full text goes to the file and the preview; a second build with CLIP_BYTES
                // gives the clipboard excerpt.
                Triple(file, text, report.build(CLIP_BYTES))
            }
            main.post {
                // The activity or sheet may be gone by the time the worker finishes, and drawing
                // then would touch dead views.
                if (a.isFinishing || a.isDestroyed || !sheet.dialog.isShowing) return@post
                busy.busy(false)
                result.getOrNull()?.let { (file, text, clip) -> show(a, ui, sheet, status, file, text, clip) }
                // Falls back to the exception's class name when it has no message.
                result.exceptionOrNull()?.let { busy.title(a.getString(R.string.report_failed, it.message ?: it.javaClass.simpleName)) }
            }
        }, "report").start()
    }

    private fun note(a: Activity, ui: SettingsUi, text: String) =
        PhoneUi.label(a, text, 13f, false).apply {
            setTextColor(ui.pageText); textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            setPaddingRelative(ui.dp(20f), ui.dp(6f), ui.dp(20f), 0)
        }

    /** Draw the share/copy actions and the preview once the file and clipboard text are ready; the
     *  preview shows the first 20,000 characters, the clipboard gets the bounded [clip]. */
    private fun show(
        a: Activity,
        ui: SettingsUi,
        sheet: RelioSheet,
        status: LinearLayout,
        file: File,
        text: String,
        clip: String,
    ) {
        val main = Handler(Looper.getMainLooper())
        sheet.content.removeView(status)
        fun note(text: String) = note(a, ui, text)
        // Size is rounded up to whole KiB: 1 byte shows 1, 1024 shows 1, 1025 shows 2.
        sheet.content.addView(note(a, ui, a.getString(R.string.report_ready, (file.length() + 1023) / 1024)),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8f) })

        val buttons = ui.group()
        sheet.content.addView(buttons, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(16f) })
        // The full report file goes to the share sheet as an attachment.
        ui.textButtonRow(buttons, a.getString(R.string.action_share)) {
            val u = ReportProvider.uri(a, file)
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, u)
                .putExtra(Intent.EXTRA_SUBJECT, "Tether problem report")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Repeating the URI in clipData lets the read grant flag cover it for whichever app
            // the chooser starts.
            intent.clipData = ClipData.newRawUri(file.name, u)
            // Failure to start the chooser is ignored.
            runCatching { a.startActivity(Intent.createChooser(intent, a.getString(R.string.report_title))) }
        }
        // The copy button puts a BOUNDED excerpt on the clipboard for pasting into a report.
        val copiedNote = note(a.getString(R.string.report_copied_short, CLIP_BYTES / 1000))
            .apply { visibility = View.GONE }
        // lateinit lets the click handler refer to the row it is being created with.
        lateinit var copyRow: SettingsUi.Row
        copyRow = ui.textButtonRow(buttons, a.getString(R.string.action_copy)) {
            runCatching {
                a.getSystemService(ClipboardManager::class.java)!!
                    .setPrimaryClip(ClipData.newPlainText("Tether problem report", clip))
                copyRow.title(a.getString(R.string.copied))
                // The note appears only when the excerpt is shorter than the full report.
                if (clip.length < text.length) copiedNote.visibility = View.VISIBLE
                // The title reverts to the copy label after 1.5 seconds.
                main.postDelayed({ copyRow.title(a.getString(R.string.action_copy)) }, 1500)
            }.onFailure { copiedNote.text = a.getString(R.string.report_failed, it.message ?: ""); copiedNote.visibility = View.VISIBLE }
        }
        sheet.content.addView(copiedNote)

        // The preview itself: monospace, selectable, first 20,000 characters, left-to-right.
        val previewGroup = ui.group()
        sheet.content.addView(previewGroup, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(20f) })
        val preview = ui.paragraph(previewGroup, text.take(20_000))
        preview.textSize = 10f
        preview.typeface = Typeface.MONOSPACE
        preview.setTextIsSelectable(true)
        preview.setTextColor(ui.secondary)
        // Forced left-to-right so report lines keep their order under a right-to-left locale.
        preview.textDirection = View.TEXT_DIRECTION_LTR
        preview.lineHeight = ui.dp(14f)
    }
}
