package com.ralvotec.relio.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log

/**
 * WAP_PUSH_DELIVER: the incoming MMS notification PDU is handed to the inbox. goAsync keeps the
 * process past onReceive while that runs.
 */
class MmsPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) return
        // Returns before goAsync, so a push without a PDU leaves no pending result open.
        val pdu = intent.getByteArrayExtra("data") ?: return
        val sub = SmsRoleDuties.subOf(intent)
        val pending = goAsync()
        PhoneState.io.execute {
            try {
                MmsInbox.notified(context.applicationContext, pdu, sub)
            } catch (t: Throwable) {
                Log.w("RelioPhone", "mms notification not kept: ${t.javaClass.simpleName}")
            } finally {
                // In finally so the broadcast is always finished, even when keeping the
                // notification throws.
                pending.finish()
            }
        }
    }

    companion object {
        /** The app's retry button: download again now. */
        fun downloadAgain(ctx: Context, @Suppress("UNUSED_PARAMETER") mmsId: Long) {
            MmsInbox.downloadAgain(ctx.applicationContext)
        }
    }
}
