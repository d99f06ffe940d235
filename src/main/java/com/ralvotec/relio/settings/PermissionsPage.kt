/*
 * Shows the app's runtime permissions, default-app roles and system switches on one settings page.
 * build() creates every row once: for each permission item, an orange to-do row in the missing
 * section and a blue value row in the allowed section, paired in shown. update(), which reads the
 * lateinit rows and so must follow build(), re-checks each item's live state, toggles which of the
 * pair is visible, and hides any section with nothing left to show. missingCount() repeats the
 * same checks without any views, for callers that only need a number.
 */
package com.ralvotec.relio.settings

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.GatewayPrereqsLive
import com.ralvotec.relio.MiuiSetup
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioSetup
import com.ralvotec.relio.RelioState
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.phone.SmsRole

/**
 * What the app is allowed to do, on one screen.
 *
 * The top half is the permissions the app asks for — each one a to-do row while it's missing and
 * an allowed row once it isn't, so a missing one can never hide among the granted ones.
 *
 * Below them sit the default-app roles and the system switches Android owns — full-screen
 * notifications, installing apps, Xiaomi security — which have to be granted in Android's own
 * screens anyway, so the rows just open those.
 */
class PermissionsPage(host: SettingsHost) : SettingsPage(host) {

    /**
     * CALLS, TEXTS and BLUETOOTH are public; CONTACTS and NOTIFICATIONS are used only inside this
     * class.
     */
    companion object {
        val CALLS = listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_CALL_LOG)
        val TEXTS = listOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS)
        private val CONTACTS = listOf(Manifest.permission.READ_CONTACTS)
        val BLUETOOTH = listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        private val NOTIFICATIONS = listOf(Manifest.permission.POST_NOTIFICATIONS)

        /** The permissions of [list] that are not granted yet. */
        fun missing(activity: Activity, list: List<String>) = list.filter {
            // Keeps the input order, so an empty or fully granted list gives an empty result.
            activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }

        /** How many of the items on this page still need attention. */
        fun missingCount(p: SettingsPage): Int {
            // Each entry counts at most one, so calls and texts together count once however many
            // of their permissions are missing. On API 30 with SEND_SMS and READ_CONTACTS denied,
            // battery unrestricted and no MIUI, the result is 2; the bluetooth and notification
            // checks short-circuit to false below their API levels. An unknown autostart state
            // (null) is not counted.
            val a = p.activity
            return listOf(
                missing(a, CALLS + TEXTS).isNotEmpty(),
                missing(a, CONTACTS).isNotEmpty(),
                Build.VERSION.SDK_INT >= 31 && missing(a, BLUETOOTH).isNotEmpty(),
                Build.VERSION.SDK_INT >= 33 && missing(a, NOTIFICATIONS).isNotEmpty(),
                !RelioHealthLive.batteryUnrestricted(a),
                MiuiSetup.applies() && GatewayPrereqsLive.autostart(a) == false,
            ).count { it }
        }
    }

    /**
     * missing decides which of an item's two rows is visible, value fills the allowed row, and
     * action runs from either row.
     */
    private class Item(
        val symbol: String, val title: Int, val reason: Int?,
        val missing: () -> Boolean, val value: () -> String, val action: () -> Unit,
    )

    override val key = "permissions"

    /**
     * Read once when the page is constructed, not on each update.
     */
    private val miui = MiuiSetup.applies()

    private var missingHeader: View? = null
    private var allowedHeader: View? = null
    private lateinit var missingGroup: LinearLayout
    private lateinit var allowed: LinearLayout
    private lateinit var denied: TextView
    private lateinit var foot: TextView
    private lateinit var optional: LinearLayout
    private var xiaomiFooter: TextView? = null

    /**
     * Filled by build() in the order of items(), and walked by update() on every refresh.
     */
    private val shown = ArrayList<Shown>()

    private class Shown(val item: Item, val todo: SettingsUi.Row?, val row: SettingsUi.Row)

    override fun title() = s(R.string.st_permissions)

    /**
     * The order of this list is the order of the rows in both sections; null entries for older
     * APIs or non-MIUI devices are dropped.
     */
    private fun items(): List<Item> {
        val first = perms("handset", R.string.mn_pg_calls_texts, R.string.st_h_permissions,
            CALLS + TEXTS)

        val contacts = perms("person", R.string.st_pg_contacts, R.string.rd_pg_contacts_line, CONTACTS)

        val bluetooth = if (Build.VERSION.SDK_INT >= 31) perms("bluetooth", R.string.mn_pg_bluetooth,
            R.string.rd_bt_denied_line, BLUETOOTH) else null

        val notifications = if (Build.VERSION.SDK_INT >= 33) perms("bell",
            R.string.st_pg_notifications, R.string.rd_pg_notifications_line, NOTIFICATIONS) else null

        // Not a grant — but this is where it gets changed.
        val battery = Item("battery", R.string.st_background_use, R.string.st_h_battery_line,
            { !RelioHealthLive.batteryUnrestricted(activity) },
            { if (miui) s(R.string.cx_background_android, s(R.string.st_unrestricted))
                else s(R.string.st_unrestricted) },
            { SettingsActions.battery(host) })

        // Compared with false so that an unknown (null) autostart state is not treated as missing;
        // the allowed row then shows the unknown text from onOff.
        val autostart = if (miui) Item("power", R.string.cx_autostart, R.string.st_h_autostart_line,
            { GatewayPrereqsLive.autostart(activity) == false },
            { onOff(GatewayPrereqsLive.autostart(activity)) },
            { GatewayPrereqsLive.openAutostart(activity) }) else null

        return listOfNotNull(first, contacts, bluetooth, notifications, battery, autostart)
    }

    /**
     * The value is always the allowed text, because the allowed row is only visible once no
     * permission in list is missing.
     */
    private fun perms(symbol: String, title: Int, reason: Int, list: List<String>) = Item(
        symbol, title, reason,
        missing = { missing(activity, list).isNotEmpty() },
        value = { s(R.string.st_allowed) },
        action = { ask(list) },
    )

    override fun build() {
        missingGroup = ui.section(s(R.string.rd_missing_header))
        missingHeader = headerOf(missingGroup)
        val list = items()
        // One to-do row per item; the section header is captured first so update() can hide it
        // together with the group.
        val built = list.map { item ->
            ui.subtitleRow(missingGroup, item.symbol, ui.tileColor("orange"), s(item.title),
                item.reason?.let { s(it) }) { item.action() }
        }
        denied = footer(s(R.string.st_perm_denied_footer))

        allowed = ui.section(s(R.string.st_allowed))
        allowedHeader = headerOf(allowed)
        // zip pairs each item with the to-do row built from the same list, so the two lists are
        // always the same length.
        shown += list.zip(built) { item, todo ->
            Shown(item, todo, ui.valueRow(allowed, item.symbol, ui.tileColor("blue"),
                s(item.title), null) { item.action() })
        }
        // Left empty here; update() writes the text.
        foot = footer("")
        xiaomiFooter = if (miui) footer("") else null

        // The default-app roles. These are owned by Android, not us.
        val defaults = ui.section(s(R.string.da_header))
        // The lambda reads phoneApp only when tapped, after this assignment has finished.
        phoneApp = ui.switchRow(defaults, "handset", ui.tileColor("green"), s(R.string.st_phone_app),
            isPhoneApp(), {
                // Left alone during a call; off opens the default-apps settings.
                if (!inCall()) if (it) host.requestDialerRole() else SettingsActions.defaultApps(host)
                // Resets the switch to the current role state, so a tap never leaves it showing a
                // role the app does not hold.
                phoneApp.checked(isPhoneApp())
            })
        messagesApp = ui.switchRow(defaults, "bubble", ui.tileColor("green"), s(R.string.pa_messages_app),
            isMessagesApp(), {
                if (it) SettingsActions.requestSmsRole(host) else SettingsActions.defaultApps(host)
                // Same pattern as the phone switch: request on, defer to Android's default-apps
                // screen for off, then show the current state.
                messagesApp.checked(isMessagesApp())
            }).subtitle(s(R.string.da_messages_line))
        footer(s(R.string.da_footer))

        // Collects the optional rows so update() can hide the whole section when none of them
        // applies.
        optional = ui.section(null)

        fsi = ui.valueRow(optional, s(R.string.st_fsi_row), null) { SettingsActions.fsi(host) }
        installs = ui.valueRow(optional, s(R.string.st_install_updates), null) { SettingsActions.installSources(host) }
        xiaomiSecurity = ui.valueRow(optional, s(R.string.onb_row_xiaomi), null) { push(XiaomiPage(host)) }
        val autoSection = ui.section(null)
        autoReset = ui.valueRow(autoSection, s(R.string.cx_auto_reset), null) { SettingsActions.keepPermissions(host) }
        footer(s(R.string.cx_auto_reset_footer))
    }
    /**
     * Maps the three-state result: true to on, false to off, null to unknown.
     */
    private fun onOff(v: Boolean?) = s(when (v) {
        true -> R.string.st_on; false -> R.string.st_off; null -> R.string.cx_unknown
    })

    override fun update() {
        super.update()
        var any = false
        shown.forEach { entry ->
            val missing = entry.item.missing()
            // Set once any item is missing, and it stays set for the rest of the loop.
            any = any || missing
            entry.todo?.visible(missing)
            entry.row.visible(!missing)
            if (!missing) entry.row.value(entry.item.value())
        }
        // Dividers are recomputed after visibility changes, as the set of visible rows differs
        // from one update to the next.
        ui.tidyDividers(missingGroup)
        ui.tidyDividers(allowed)
        show(any, missingGroup, missingHeader)
        // The allowed section shows while at least one item is granted; missing() is evaluated
        // again here rather than reused from the loop.
        show(shown.any { !it.item.missing() }, allowed, allowedHeader)

        // Still missing and Android will not ask again: the answer has to come from app info.
        // Covers every permission on this page.
        val all = CALLS + TEXTS + CONTACTS +
            (if (Build.VERSION.SDK_INT >= 31) BLUETOOTH else emptyList()) +
            (if (Build.VERSION.SDK_INT >= 33) NOTIFICATIONS else emptyList())
        // True only when something is missing and MainPermissions reports that whole set as
        // permanently denied.
        val blocked = missing(activity, all).let {
            it.isNotEmpty() && MainPermissions.permanentlyDenied(activity, it)
        }
        show(blocked, denied)
        val footerText = s(R.string.mn_permissions_footer)
        // Text is only reassigned when it differs.
        if (foot.text.toString() != footerText) foot.text = footerText

        // The background line appears only while battery use is unrestricted; the autostart line
        // is always present.
        xiaomiFooter?.let { f ->
            val text = listOfNotNull(
                s(R.string.cx_background_xiaomi_footer).takeIf { RelioHealthLive.batteryUnrestricted(activity) },
                s(R.string.cx_autostart_footer),
            ).joinToString("\n")
            if (f.text.toString() != text) f.text = text
        }

        // A role is not a permission: these switches hand over to Android's own screens.
        val phone = isPhoneApp()
        phoneApp.checked(phone)
        // Locked during a call; the subtitle below says when it becomes available again.
        phoneApp.enabled(!inCall())
        phoneApp.subtitle(s(if (inCall()) R.string.st_available_after_call else R.string.da_phone_line))

        // The dialer role changed since the last update: push the new status.
        if (lastPhoneApp != null && lastPhoneApp != phone) {
            // Runs off the calling thread, and runCatching swallows any failure. It never fires on
            // the first update, since lastPhoneApp is still null then.
            Thread { runCatching { app.hub.pushStatus() } }.start()
        }
        lastPhoneApp = phone
        messagesApp.visible(SmsRole.available(activity))
        messagesApp.checked(isMessagesApp())

        // Visible only on API 34 and later, and only while this app holds the phone role.
        fsi.visible(Build.VERSION.SDK_INT >= 34 && phone)
        if (Build.VERSION.SDK_INT >= 34) fsi.value(s(if (RelioHealthLive.fsi(activity) == true) R.string.st_allowed else R.string.st_not_allowed))
        installs.visible(installNeededOnce())
        installs.value(s(if (activity.packageManager.canRequestPackageInstalls()) R.string.st_allowed else R.string.st_not_allowed))
        xiaomiSecurity.visible(miui && RelioSetup.xiaomiNeeded(activity))
        xiaomiSecurity.value(s(R.string.st_optional))
        ui.tidyDividers(optional)
        // The section shows if any Row child is still visible, which counts the rows hidden by the
        // lines above.
        show((0 until optional.childCount).any { optional.getChildAt(it) is SettingsUi.Row && optional.getChildAt(it).visibility == View.VISIBLE }, optional)
        autoReset?.value(onOff(RelioHealthLive.autoReset(activity)))
    }

    /**
     * Defaults to false when the app_update preferences have no such flag.
     */
    private fun installNeededOnce() = RelioState.prefs(activity, "app_update").getBoolean("install_permission_needed", false)

    // Phone-app state at the last update; null before the first one.
    private var lastPhoneApp: Boolean? = null

    private lateinit var phoneApp: SettingsUi.Row
    private lateinit var messagesApp: SettingsUi.Row
    private lateinit var fsi: SettingsUi.Row
    private lateinit var installs: SettingsUi.Row
    private var autoReset: SettingsUi.Row? = null
    private lateinit var xiaomiSecurity: SettingsUi.Row

    /**
     * Any exception from the dialer check counts as not holding the role.
     */
    private fun isPhoneApp() = runCatching { app.sims.isDialer() }.getOrDefault(false)
    private fun isMessagesApp() = SmsRole.held(activity)

    /**
     * With nothing missing, or with the missing ones permanently denied, the only place left to
     * change them is app info. Otherwise only the missing permissions are recorded by markAsked
     * and then requested, with request code 1.
     */
    private fun ask(list: List<String>) {
        val need = missing(activity, list)
        when {
            need.isEmpty() -> SettingsActions.appInfo(host)
            MainPermissions.permanentlyDenied(activity, need) -> SettingsActions.appInfo(host)
            else -> {
                MainPermissions.markAsked(activity, need)
                activity.requestPermissions(need.toTypedArray(), 1)
            }
        }
    }

}
