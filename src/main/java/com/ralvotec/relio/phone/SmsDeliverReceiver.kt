package com.ralvotec.relio.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log

/**
 * SMS_DELIVER, which only the default messaging app receives: the text is stored in the inbox
 * through [SmsRoleDuties] and notified through [MessageNotices], off the main thread.
 */
class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        // The parts of one text, in order; a broadcast without readable parts is dropped.
        val parts = runCatching { Telephony.Sms.Intents.getMessagesFromIntent(intent) }.getOrNull()
            ?.filterNotNull()?.takeIf { it.isNotEmpty() } ?: return
        val first = parts[0]
        val sms = IncomingSms(
            address = first.displayOriginatingAddress.orEmpty(),
            body = parts.joinToString("") { it.displayMessageBody.orEmpty() },
            sentAt = first.timestampMillis,
            protocol = first.protocolIdentifier,
            replyPath = first.isReplyPathPresent,
            serviceCenter = first.serviceCenterAddress,
            subject = first.pseudoSubject?.takeIf { it.isNotEmpty() },
            replace = first.isReplace,
        )
        val sub = SmsRoleDuties.subOf(intent)
        val app = context.applicationContext
        val pending = goAsync()
        PhoneState.io.execute {
            try {
                val row = SmsRoleDuties.keep({ SmsRoleDuties.store(app, sms, sub) }, Thread::sleep)
                if (row != null) MessageNotices.incoming(app, SmsRoleDuties.thread(app, row), sms.address, sub)
            } catch (t: Throwable) {
                Log.w("RelioPhone", "received text not kept: ${t.javaClass.simpleName}")
            } finally {
                pending.finish()
            }
        }
    }
}
