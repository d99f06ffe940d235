package com.ralvotec.relio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import app.tether.R
import app.tether.ui.MainActivity

/**
 * Shows the last crash report, with a share button. Opened after a crash, it also offers to
 * reopen the app, carrying on with the setup action that was being started if [CARRIED] allows it.
 */
class CrashReportActivity : Activity() {
    // Applies the app's language setting to this screen.
    override fun attachBaseContext(base: Context) = super.attachBaseContext(RelioLocale.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val afterCrash = intent.getBooleanExtra(EXTRA_AFTER_CRASH, false)
        // A failing prefs read shows the empty text rather than crashing the crash screen.
        val report = runCatching { CrashLog.last(this) }.getOrNull()
        // Opening the screen clears pending, even if the report could not be read.
        runCatching { CrashLog.markSeen(this) }

        val ui = SettingsUi(this)
        setContentView(ui.frame)
        val title = getString(R.string.relio_crash_last)
        // After a crash there is no back bar; the way on is the retry row.
        if (afterCrash) ui.title(title) else ui.navBar(title) { finish() }

        val text = report?.text ?: getString(R.string.diagnostic_empty)
        val actions = ui.section(null)
        if (report != null) ui.textButtonRow(actions, getString(R.string.action_share)) {
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.diagnostic_title))
                .putExtra(Intent.EXTRA_TEXT, text)
            // If the chooser cannot be started, the failure is ignored.
            runCatching { startActivity(Intent.createChooser(send, getString(R.string.diagnostic_send))) }
        }
        // After a crash, offer to reopen the app.
        if (afterCrash) ui.textButtonRow(actions, getString(R.string.diagnostic_retry)) {
            // retry reads EXTRA_THEN from this screen's own intent, as afterCrash set it.
            startActivity(retry(this, intent))
            finish()
        }
        // An empty action row is hidden.
        if (actions.childCount == 0) actions.visibility = View.GONE

        ui.paragraph(ui.section(null), text).apply {
            // A stack trace: small, monospaced, selectable and left to right.
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
            textDirection = View.TEXT_DIRECTION_LTR
            lineHeight = ui.dp(15f)
        }
    }

    companion object {
        const val EXTRA_AFTER_CRASH = "relio_after_crash"

        // Only these actions are carried from the crashed start on to the retry.
        const val EXTRA_THEN = "relio_then_action"
        private val CARRIED = setOf("com.example.relio.action.PAIR", "com.example.relio.action.FIX")
        /** The crash screen to open after a crash. The action of [started] is carried along only if
         *  it is one of [CARRIED], with its page and, for a setup intent, a fresh nonce. */
        fun afterCrash(ctx: Context, started: Intent?): Intent {
            val report = Intent(ctx, CrashReportActivity::class.java)
                .putExtra(EXTRA_AFTER_CRASH, true)
            // A missing action, or one outside CARRIED, gives the bare crash screen.
            val action = started?.action?.takeIf { it in CARRIED } ?: return report
            report.putExtra(EXTRA_THEN, action)
            started.getStringExtra("page")?.let { report.putExtra("page", it) }
            // The nonce comes from RelioSetup.intentNonce, not from an extra of started.
            if (RelioSetup.fromRelio(ctx, started)) {
                report.putExtra("relio_nonce", RelioSetup.intentNonce(ctx))
            }
            return report
        }

        /**
         * What the retry button starts: the main screen, with the carried action, its page and a
         * nonce if [report] still names one of [CARRIED].
         */
        fun retry(ctx: Context, report: Intent?): Intent {
            // The extra is checked against CARRIED again, since any string could arrive in it.
            val action = report?.getStringExtra(EXTRA_THEN)?.takeIf { it in CARRIED }
                ?: return Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return Intent(ctx, MainActivity::class.java)
                .setAction(action).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .also { follow ->
                    report.getStringExtra("page")?.let { follow.putExtra("page", it) }
                    if (RelioSetup.fromRelio(ctx, report)) {
                        follow.putExtra("relio_nonce", RelioSetup.intentNonce(ctx))
                    }
                }
        }
    }
}
