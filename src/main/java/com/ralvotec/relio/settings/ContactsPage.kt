/*
 * A settings page with two switches: one shares this phone's contacts, the other adds the
 * iPhone's. Turning a switch on first checks the matching runtime permission. If it is missing,
 * the page requests it under REQ_CONTACTS and remembers the pref in asked; onResult then finishes
 * the change or sends the user to system settings. apply saves through ContactsAccess and notifies
 * the hub and the host. update mirrors the saved state and closes the page when not paired.
 */
package com.ralvotec.relio.settings

import app.tether.R
import com.ralvotec.relio.ContactsAccess
import com.ralvotec.relio.SettingsUi

/** Contacts on the iPhone: sharing this phone's contacts and adding the iPhone's. */
class ContactsPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "contacts"

    private lateinit var share: SettingsUi.Row
    private lateinit var write: SettingsUi.Row

    companion object {
        /**
         * This request code lets onResult ignore permission results meant for other requests.
         */
        const val REQ_CONTACTS = 61
        /** On/off summary of contact sharing, for other pages. */
        fun value(p: SettingsPage) = p.s(
            if (ContactsAccess.current(p.activity, p.app.prefs).share) R.string.st_on else R.string.st_off,
        )
    }

    override fun title() = s(R.string.st_contacts_on_iphone)

    override fun build() {
        val switches = ui.section(null)
        // Both switches start unchecked here; update sets their real state.
        share = ui.switchRow(switches, null, 0, s(R.string.st_contacts_share), false) { on ->
            change("contacts_share", on)
        }
        write = ui.switchRow(switches, null, 0, s(R.string.st_contacts_add), false) { on ->
            change("contacts_write", on)
        }
        footer(s(R.string.mn_contacts_footer))
    }

    // Only shown once paired.
    override fun needed() = app.keys.isPaired()

    private fun granted(permission: String) = activity.checkSelfPermission(permission) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * Any pref other than "contacts_share" maps to WRITE_CONTACTS.
     */
    private fun permission(pref: String): String =
        if (pref == "contacts_share") android.Manifest.permission.READ_CONTACTS
        else android.Manifest.permission.WRITE_CONTACTS

    /**
     * Turning a switch off, or on with the permission already granted, applies at once without a
     * request.
     */
    private fun change(pref: String, on: Boolean) {
        val permission = permission(pref)
        if (on && !granted(permission)) {
            // Only one pending pref is kept; a second request before the result replaces it.
            asked = pref
            activity.requestPermissions(arrayOf(permission), REQ_CONTACTS)
            update() // stay off until the grant
            return
        }
        apply(pref, on)
    }

    /** Persists the choice and notifies the hub and host. */
    private fun apply(pref: String, on: Boolean) {
        if (pref == "contacts_share") ContactsAccess.set(app.prefs, share = on)
        else ContactsAccess.set(app.prefs, write = on)
        app.hub.contactsAccessChanged()
        host.changed()
    }

    /**
     * Set while a permission request is pending and cleared by the first matching result.
     */
    private var asked: String? = null

    override fun onResult(request: Int) {
        if (request != REQ_CONTACTS) return
        // A REQ_CONTACTS result with no pending pref is ignored.
        val pref = asked ?: return
        asked = null
        val permission = permission(pref)
        if (granted(permission)) { apply(pref, true); return }
        // Denied without a rationale to show: send the user to the app's system settings.
        if (!activity.shouldShowRequestPermissionRationale(permission)) {
            SettingsActions.appInfo(host)
        }
        // The host is notified on denial too, though nothing was saved.
        host.changed()
    }

    override fun update() {
        super.update()
        // The page closes itself as soon as pairing is gone.
        if (!needed()) return close()
        val state = ContactsAccess.current(activity, app.prefs)
        share.checked(state.share)
        write.checked(state.write)
        // The add switch can be changed only while sharing is on, but it still shows its saved
        // state.
        write.enabled(state.share)
    }
}
