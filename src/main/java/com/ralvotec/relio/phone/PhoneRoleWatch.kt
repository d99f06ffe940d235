package com.ralvotec.relio.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Telephony
import android.telecom.TelecomManager

/*
 * Watches for the default dialer and SMS roles changing hands and calls [changed] when they do.
 */
class PhoneRoleWatch(private val ctx: Context, private val changed: () -> Unit) {

    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        // The callback fires for either action and ignores what the intent carries.
        override fun onReceive(c: Context, i: Intent) = changed()
    }

    /** Registers the receiver once; [registered] records whether registering succeeded. */
    fun start() {
        if (registered) return
        // Any failure while registering leaves registered false, so a later start() can try again.
        registered = runCatching {
            val f = IntentFilter().apply {
                addAction(TelecomManager.ACTION_DEFAULT_DIALER_CHANGED)
                addAction(Telephony.Sms.Intents.ACTION_DEFAULT_SMS_PACKAGE_CHANGED)
            }
            // On 33+ the receiver is registered as exported.
            if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(receiver, f, Context.RECEIVER_EXPORTED)
            else ctx.registerReceiver(receiver, f)
            true
        }.getOrDefault(false)
    }

    fun stop() {
        if (!registered) return
        // The flag is cleared before unregistering, and a failing unregister is ignored.
        registered = false
        runCatching { ctx.unregisterReceiver(receiver) }
    }
}
