package com.ralvotec.relio.phone

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Telephony
import app.tether.R

/**
 * The default-SMS role: reports whether we hold it and hands out the system prompt when we don't.
 */
object SmsRole {
    // Whether this build offers the role at all; a failed lookup counts as no.
    fun available(ctx: Context): Boolean =
        try { ctx.resources.getBoolean(R.bool.relio_sms_role) } catch (e: Throwable) { false }

    // True iff we are the phone's default messaging app. Unreadable counts as false.
    fun held(ctx: Context): Boolean =
        try { Telephony.Sms.getDefaultSmsPackage(ctx) == ctx.packageName } catch (e: Throwable) { false }

    /**
     * Keep the links component in step with the role: enabled while we hold it, back to the manifest
     * default otherwise. Only writes when the current setting differs.
     */
    fun followLinks(ctx: Context): Result<Unit> = runCatching {
        val pm = ctx.packageManager
        val links = ComponentName(ctx, LINKS)
        val want =
            if (held(ctx)) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        // Skipping the write when the state already matches avoids a needless component-state
        // change on every call.
        if (pm.getComponentEnabledSetting(links) != want)
            // DONT_KILL_APP keeps the running process alive while the component state flips.
            pm.setComponentEnabledSetting(links, want, PackageManager.DONT_KILL_APP)
    }

    private const val LINKS = "com.ralvotec.relio.phone.SmsLinks"

    /**
     * Intent that presents the platform's own default-messages prompt; null when there is nothing to ask for
     * (opted out, already granted, or the role isn't available).
     */
    fun request(ctx: Context): Intent? {
        if (!available(ctx) || held(ctx)) return null
        // getSystemService yields null where the platform has no RoleManager, and then there is no
        // prompt to offer.
        val rm = ctx.getSystemService(RoleManager::class.java) ?: return null
        // A throwing role query gives null instead of crashing the caller.
        return runCatching {
            if (!rm.isRoleAvailable(RoleManager.ROLE_SMS)) null
            else rm.createRequestRoleIntent(RoleManager.ROLE_SMS)
        }.getOrNull()
    }
}
