package app.tether.update

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import app.tether.R

/** The strings behind [Updater], and what a tap on its buttons does on screen. */
object UpdateUi {

    fun status(a: Activity, u: Updater): String? = when (val s = u.state) {
        // Idle returns null, so no status line is shown before the first check.
        Updater.State.Idle -> null
        Updater.State.Checking -> a.getString(R.string.update_checking)
        Updater.State.UpToDate -> a.getString(R.string.update_up_to_date, installedVersion(a))
        is Updater.State.Available -> a.getString(R.string.update_available, s.release.version, installedVersion(a))
        is Updater.State.Downloading -> a.getString(R.string.update_downloading, s.release.version, s.percent)
        is Updater.State.Verifying -> a.getString(R.string.update_verifying)
        is Updater.State.Ready -> a.getString(R.string.update_ready, s.release.version)
        is Updater.State.Installing -> a.getString(R.string.update_installing)
        is Updater.State.Failed -> a.getString(
            when (s.kind) {
                UpdateError.Kind.NETWORK -> R.string.update_err_network
                UpdateError.Kind.NO_APK -> R.string.update_err_no_apk
                UpdateError.Kind.DOWNLOAD -> R.string.update_err_download
                UpdateError.Kind.CHECKSUM -> R.string.update_err_checksum
                // A wrong package, a version that differs from the announced release and a build
                // not newer than the installed one all get the same message.
                UpdateError.Kind.NOT_THIS_APP, UpdateError.Kind.NOT_NEWER -> R.string.update_err_not_this_app
                UpdateError.Kind.OTHER_KEY -> R.string.update_err_other_key
                UpdateError.Kind.INSTALL -> R.string.update_err_install
            }
        )
    }

    /** What to label the main button. `null` means the state has no tap
     *  target right now (checking, downloading, …). */
    fun button(a: Activity, u: Updater): String? = when (val s = u.state) {
        // After a failure or an up-to-date result, the button offers a fresh check.
        Updater.State.Idle, Updater.State.UpToDate, is Updater.State.Failed -> a.getString(R.string.update_check)
        is Updater.State.Available -> a.getString(R.string.update_to, s.release.version)
        is Updater.State.Ready -> a.getString(R.string.update_install)
        else -> null
    }

    /** Label of the daily-check toggle. */
    fun dailyButton(a: Activity, u: Updater): String =
        a.getString(if (u.daily) R.string.update_daily_off else R.string.update_daily_on)

    /** Handle a tap on the main button and tell the user when it has to wait for a
     *  call to end or needs the install permission granted in settings. */
    fun onTap(a: Activity, u: Updater, inCall: Boolean) {
        when (u.tap(a, inCall)) {
            Updater.Tap.IN_CALL -> Toast.makeText(a, R.string.update_wait_for_call, Toast.LENGTH_LONG).show()
            // If no activity handles the permission intent, runCatching swallows the failure and
            // the dialog just closes.
            Updater.Tap.NEED_INSTALL_PERMISSION -> AlertDialog.Builder(a)
                .setTitle(R.string.update_install)
                .setMessage(R.string.update_permission)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.update_open_settings) { _, _ ->
                    runCatching { a.startActivity(u.installPermissionIntent()) }
                }
                .show()
            // Nothing to show here; the result appears through status and button.
            Updater.Tap.DONE -> Unit
        }
    }

    /**
     * Falls back to "?" when the lookup throws or versionName is null.
     */
    private fun installedVersion(a: Activity): String =
        runCatching { a.packageManager.getPackageInfo(a.packageName, 0).versionName }.getOrNull() ?: "?"
}
