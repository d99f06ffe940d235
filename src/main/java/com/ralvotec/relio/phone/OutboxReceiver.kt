/*
 * Passes each SMS send-result broadcast and its result code to the Outbox on a background
 * executor, and keeps the broadcast open until that callback has finished.
 */
package com.ralvotec.relio.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives Android's SMS send callbacks and hands them to [Outbox] on
 * [PhoneState.io].
 */
class OutboxReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The result code is read while onReceive is still running, and the worker gets it as
        // code, because the worker runs only after this method returns.
        val code = resultCode
        val pending = goAsync()
        PhoneState.io.execute {
            try { Outbox.get(context).onCallback(intent, code) } catch (t: Throwable) {
                Log.w("RelioPhone", "send callback failed: ${t.javaClass.simpleName}")
            } finally { pending.finish() }
        }
    }
}
