/*
 * Passes installer and notice broadcasts to the current Updater, or to one obtained with
 * Updater.get when there is none. A dismissal action is handled before anything else. Otherwise
 * the session id and status extras decide whether the Updater hears of a failure or a pending
 * confirmation; on success it is told nothing.
 */
package app.tether.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Parcelable

/** Receives the result of a PackageInstaller session commit and the
 *  dismissal of the update notice. */
class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val updater = Updater.current() ?: Updater.get(context, "Relio")

        if (intent.action == "app.tether.update.NOTICE_DISMISSED") {
            updater.noticeDismissed()
            return
        }

        // A missing session id becomes -1. A missing status is reported as a failure, not read
        // through the failure default below.
        val session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
            updater.installFinished(session, PackageInstaller.STATUS_FAILURE, "no-status")
            return
        }
        // Success returns without any call. Pending user action hands over a new Intent built from
        // the confirm extra. Every other status goes to installFinished with
        // UpdatePolicy.failureDetail applied to the installer's message, which may be null.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = confirmIntent(intent)
                if (confirm == null) {
                    updater.installFinished(session, PackageInstaller.STATUS_FAILURE, "no-confirm-intent")
                } else {
                    updater.awaitingApproval(session, Intent(confirm))
                }
            }
            PackageInstaller.STATUS_SUCCESS ->
                return
            else -> updater.installFinished(
                session, status,
                UpdatePolicy.failureDetail(
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                ),
            )
        }
    }

    /**
     * API 34 and later use the typed lookup. Older releases use the deprecated untyped lookup with
     * a safe cast, so an extra that is not an Intent yields null.
     */
    @Suppress("DEPRECATION")
    private fun confirmIntent(intent: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        else
            intent.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as? Intent
}
