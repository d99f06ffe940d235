package com.ralvotec.relio.settings

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import app.tether.R
import app.tether.telecom.CallRegistry
import app.tether.update.UpdatePolicy
import app.tether.update.Updater

import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.RelioAlert
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioPrefsExtension
import com.ralvotec.relio.RelioState
import com.ralvotec.relio.SettingsUi

/**
 * Software Update - icon, version and status header, a single button that follows the
 * Updater's state (Check now -> Download & install -> Install now / Try again), and the
 * auto-updates switch. All update work stays in the Updater.
 */
class SoftwareUpdatePage(host: SettingsHost) : SettingsPage(host) {
    override val key = "update"

    override fun title(): String = s(R.string.mn_update_relio)

    /**
     * Every use goes through RelioHealthLive.updater(activity); the page keeps no reference of its
     * own.
     */
    private val updater: Updater get() = RelioHealthLive.updater(activity)

    private lateinit var version: TextView
    private lateinit var line: TextView
    private lateinit var checked: TextView
    private lateinit var progress: ProgressBar
    private lateinit var action: SettingsUi.Row
    private lateinit var auto: SettingsUi.Row

    override fun build() {
        // Header card.
        val layout = ui.section(null)
        val col = PhoneUi.column(activity).apply {
            setPaddingRelative(ui.dp(20f), ui.dp(16f), ui.dp(20f), ui.dp(16f))
        }
        val icon = android.widget.ImageView(activity).apply {
            setImageResource(R.drawable.relio_icon)
            // Clip the icon to a rounded shape.
            clipToOutline = true
            background = PhoneUi.shape(0, 14f, activity)
        }
        col.addView(icon, LinearLayout.LayoutParams(ui.dp(60f), ui.dp(60f)))
        val pkg = runCatching {
            activity.packageManager.getPackageInfo(activity.packageName, 0)
        }.getOrNull()
        // If the package lookup throws, pkg is null and the header reads "RELIO ? (0)".
        version = PhoneUi.label(activity, "RELIO ${pkg?.versionName ?: "?"} (${pkg?.longVersionCode ?: 0L})", 22f, true)
            .apply { setTextColor(ui.label) }
        col.addView(version, LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.dp(12f) })
        line = PhoneUi.label(activity, "", 17f, false).apply { setTextColor(activity.getColor(R.color.relio_header_description)) }
        col.addView(line, LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.dp(4f) })
        // Last-checked sits on its own line, apart from the status line.
        checked = PhoneUi.label(activity, "", 15f, false).apply { setTextColor(activity.getColor(R.color.relio_header_description)) }
        col.addView(checked, LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.dp(2f) })
        progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
        }
        col.addView(progress, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8f) })
        layout.addView(col)

        val layout2 = ui.section(null)
        action = ui.textButtonRow(layout2, "") { tap() }
        callLocked.add(action)

        val layout3 = ui.section(null)
        // The switch starts from updater.daily, and each toggle writes it back before
        // RelioPrefsExtension.changed() is called.
        auto = ui.switchRow(layout3, null, 0, s(R.string.st_auto_updates), updater.daily) { on ->
            updater.daily = on
            RelioPrefsExtension.changed()
        }
        footer(s(R.string.st_su_footer))
    }

    // Runs the updater's next step for the current state.
    private fun tap() {
        // IN_CALL and DONE need no handling of their own; the refresh below still runs for them.
        when (updater.tap(activity, inCall())) {
            Updater.Tap.IN_CALL, Updater.Tap.DONE -> {}
            Updater.Tap.NEED_INSTALL_PERMISSION -> {
                // Remember that installing needs the install permission.
                RelioState.prefs(activity, "app_update").edit().putBoolean(K_INSTALL_NEEDED, true).apply()
                RelioAlert.show(activity,
                    s(R.string.update_install),
                    s(R.string.update_permission),
                    RelioAlert.Button(s(R.string.st_cancel), 1, null),
                    RelioAlert.Button(s(R.string.st_open_settings), 0) {
                        // If the settings screen cannot be opened, the exception is dropped and
                        // the alert closes as usual.
                        runCatching { activity.startActivity(updater.installPermissionIntent()) }
                    })
            }
        }
        // This refresh runs for every outcome, so the button label and status follow the state the
        // tap left behind.
        host.changed()
    }

    /**
     * The lambda is kept in one field so the same instance is passed to addListener and
     * removeListener; a new lambda would never be removed.
     */
    private val listener: () -> Unit = { host.changed() }

    override fun onShown() {
        updater.addListener(listener)
    }

    override fun onHidden() {
        updater.removeListener(listener)
    }

    override fun update() {
        super.update()
        val state = updater.state
        val empty = CallRegistry.active().isEmpty()
        // While idle or up to date the line shows the last completed check's result;
        // otherwise it shows what the updater is doing now.
        val lc = updater.lastCheck
        val known = state == Updater.State.Idle || state == Updater.State.UpToDate
        line.text = when {
            known -> when (lc.known) {
                UpdatePolicy.Known.UP_TO_DATE -> s(R.string.st_su_up_to_date)
                // Named with the seen release when there is one.
                UpdatePolicy.Known.NEWER -> updater.seenName?.let { s(R.string.st_su_available, it) }
                    ?: s(R.string.st_update_available)
                UpdatePolicy.Known.NEVER -> s(R.string.rd_not_checked_yet)
                UpdatePolicy.Known.FAILED -> s(R.string.st_su_failed)
            }
            else -> when (state) {
                Updater.State.Checking -> s(R.string.st_su_checking)
                is Updater.State.Available -> s(R.string.st_su_available, state.release.version)
                is Updater.State.Downloading -> s(R.string.st_su_downloading, state.percent)
                is Updater.State.Verifying -> s(R.string.st_su_verifying)
                is Updater.State.Ready ->
                    // While a call is active the install waits for it to end.
                    if (empty) s(R.string.st_su_available, state.release.version)
                    else s(R.string.st_su_after_call)
                is Updater.State.Installing -> s(R.string.update_installing)
                else -> s(R.string.st_su_failed)
            }
        }
        // Last-checked shows only when idle, up to date, failed or available, and stays hidden
        // while checking, downloading, verifying or installing.
        val checkedAt = lc.at.takeIf {
            known || state is Updater.State.Failed || state is Updater.State.Available
        }
        show(checkedAt != null, checked)
        if (checkedAt != null) {
            // The extra "last known" line is added only when the last check failed and
            // lc.currentThen is set.
            val composed = s(R.string.rd_last_checked, HealthText.when_(activity, checkedAt)) +
                if (lc.known == UpdatePolicy.Known.FAILED && lc.currentThen) "\n" + s(R.string.rd_last_known) else ""
            // Only write when the words actually changed.
            if (checked.text.toString() != composed) checked.text = composed
        }
        val downloading = state is Updater.State.Downloading
        progress.visibility = if (downloading) View.VISIBLE else View.GONE
        // The flag does not smart-cast state, so the cast is explicit; it only runs while
        // downloading.
        if (downloading) progress.progress = (state as Updater.State.Downloading).percent
        // The button's label follows the update state; no label hides the button.
        val label = when (state) {
            Updater.State.Idle, Updater.State.UpToDate -> s(R.string.st_check_now)
            is Updater.State.Available -> s(R.string.st_download_install)
            is Updater.State.Ready -> s(R.string.st_install_now)
            is Updater.State.Failed -> s(R.string.st_try_again)
            else -> null
        }
        // Checking, Downloading, Verifying and Installing yield no label, which hides the button.
        action.visible(label != null)
        if (label != null) action.title(label)
        // The switch is re-synced from updater.daily on every update, not only when the page is
        // built.
        auto.checked(updater.daily)
    }

    companion object {
        /** Pref key set when installing an update needs the install permission. */
        const val K_INSTALL_NEEDED = "install_permission_needed"

        fun waitsForTap(ctx: Context): Boolean = RelioHealthLive.update(ctx) != null

        /**
         * The short status line for the update row. Null when there has never been a check.
         */
        fun shortValue(ctx: Context): String? {
            // A Failed state reads rd_couldnt_check here, whereas the page's status line shows
            // st_su_failed.
            return when (val s = RelioHealthLive.updater(ctx).state) {
                is Updater.State.Available -> ctx.getString(R.string.st_update_available)
                is Updater.State.Downloading -> ctx.getString(R.string.st_downloading_pct, s.percent)
                // During a call the install waits until the call ends.
                is Updater.State.Ready ->
                    if (!CallRegistry.active().isEmpty()) ctx.getString(R.string.st_installs_after_call)
                    else ctx.getString(R.string.st_update_available)
                is Updater.State.Failed -> ctx.getString(R.string.rd_couldnt_check)
                else -> {
                    // Idle, UpToDate, Checking, Verifying and Installing fall back to the last
                    // check's result; NEVER gives null.
                    val fact = RelioHealthLive.updater(ctx).lastCheck
                    when (fact.known) {
                        UpdatePolicy.Known.UP_TO_DATE -> ctx.getString(R.string.st_up_to_date)
                        UpdatePolicy.Known.NEWER -> ctx.getString(R.string.st_update_available)
                        UpdatePolicy.Known.FAILED -> ctx.getString(R.string.rd_couldnt_check)
                        UpdatePolicy.Known.NEVER -> null
                    }
                }
            }
        }
    }
}
