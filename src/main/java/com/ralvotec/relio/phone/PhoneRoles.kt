package com.ralvotec.relio.phone

import android.app.role.RoleManager
import android.content.Context
import android.telecom.TelecomManager
import com.ralvotec.relio.settings.RelioTabBar
import java.util.concurrent.atomic.AtomicReference

/**
 * Which phone roles Relio currently holds: default dialer and default SMS app. The visible tabs
 * ([tabs]) and the Messages tab flag ([messages]) are derived from these via [PhoneTabRule].
 *
 * Every role query in [read] is `runCatching`-guarded: if the `RoleManager` query fails, the dialer
 * role falls back to `TelecomManager`'s default dialer and the SMS role falls back to [SmsRole.held].
 */
data class PhoneRoles(
    val dialer: Boolean,
    val sms: Boolean,
) {
    /** Whether the Messages tab is shown for the current roles. */
    val messages: Boolean
        get() = PhoneTabRule.shown(RelioTabBar.Tab.MESSAGES, dialer, sms)

    /** The visible top-level tabs for the current roles. */
    val tabs: List<RelioTabBar.Tab>
        get() = PhoneTabRule.visible(dialer, sms)

    companion object {
        /** Last SMS-role value seen, to notice a grant/revoke without a separate listener. */
        private val lastSms = AtomicReference<Boolean?>(null)

        /** Read the live role state. In demo mode both roles count as held. When the SMS role
         *  value differs from the last one seen, [MessageNotices.roleChanged] runs on [PhoneState.io]. */
        fun read(ctx: Context): PhoneRoles {
            // Demo mode returns before lastSms is touched, so it never triggers a role-change
            // notice.
            if (PhoneDemo.active != null) return PhoneRoles(dialer = true, sms = true)
            val app = ctx.applicationContext
            val roles = runCatching { app.getSystemService(RoleManager::class.java) }.getOrNull()
            // A null RoleManager makes roles!! throw inside runCatching, so a missing service
            // takes the same fallback as a failed query.
            val dialer = runCatching { roles!!.isRoleHeld(RoleManager.ROLE_DIALER) }
                .getOrElse {
                    // Fall back to TelecomManager's default-dialer view.
                    runCatching {
                        // A null TelecomManager compares null to the package name, which counts as
                        // not held.
                        app.getSystemService(TelecomManager::class.java)?.defaultDialerPackage == app.packageName
                    }.getOrDefault(false)
                }
            // Query the SMS role directly; fall back to SmsRole.held if that query fails.
            val sms = runCatching { roles!!.isRoleHeld(RoleManager.ROLE_SMS) }
                .getOrElse { SmsRole.held(app) }

            // Checked on every read, but only notifies on a change, off the calling thread.
            val previous = lastSms.getAndSet(sms)
            // lastSms starts as null, so the first read after process start always counts as a
            // change and runs roleChanged once.
            if (previous != sms) PhoneState.io.execute {
                // Any exception from roleChanged stays inside this task and is dropped.
                runCatching { MessageNotices.roleChanged(app) }
            }
            return PhoneRoles(dialer, sms)
        }
    }
}
