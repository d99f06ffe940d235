/*
 * Runs notification actions on the PhoneState.io executor. goAsync keeps the broadcast open after
 * onReceive returns, and the finally block closes it whether MessageNotices.handle succeeds or
 * throws.
 */
package com.ralvotec.relio.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Handles notification actions off the main thread through [MessageNotices].
 */
class NoticeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        PhoneState.io.execute {
            try { MessageNotices.handle(context, intent) }
            catch (t: Throwable) {
                Log.w("RelioPhone", "notification action failed: ${t.javaClass.simpleName}")
            } finally { pending.finish() }
        }
    }
}
