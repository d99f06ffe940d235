package com.ralvotec.relio.settings

import android.app.Activity
import android.content.Intent
import app.tether.TetherApp

/**
 * What the Settings pages need from the screen that shows them.
 */
interface SettingsHost {
    val activity: Activity
    val app: TetherApp
    val nav: SettingsNav

    /** Whether the pages are shown inside a tab. */
    val tabbed: Boolean get() = false

    /** Leaves the root page; does nothing by default. */
    fun leaveRoot() {}

    /**
     * The request code comes back with the result. roleAnswered needs REQ_DIALER or REQ_SMS_ROLE
     * unchanged.
     */
    fun startForResult(intent: Intent, request: Int)

    /** Asks for the default phone app role. */
    fun requestDialerRole()

    /** Asks for the permissions that are still missing. */
    fun requestMissingPermissions()

    /** Tells the host that the shown state changed. */
    fun changed()
}
