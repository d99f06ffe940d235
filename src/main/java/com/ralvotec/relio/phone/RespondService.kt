/*
 * Handles a RESPOND_VIA_MESSAGE start. It reads one recipient from the intent data, the text from
 * EXTRA_TEXT or "sms_body", and an optional SIM hint. If SmsRole is held, it sends on
 * PhoneState.io; every path stops its own startId.
 */
package com.ralvotec.relio.phone

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.util.Log

import app.tether.TetherApp

/**
 * RESPOND_VIA_MESSAGE receiver: sends the quick reply through the outbox,
 * then stops.
 */
class RespondService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null || intent.action != "android.intent.action.RESPOND_VIA_MESSAGE") {
            stopSelf(startId); return START_NOT_STICKY
        }
        // Keeps only the first recipient: any query after '?' is dropped, the rest is split on ','
        // or ';', then decoded and trimmed. For example, "smsto:5551,5552?body=hi" yields "5551".
        val to = intent.data?.schemeSpecificPart
            ?.substringBefore('?')?.split(',', ';')
            ?.firstOrNull()?.let { Uri.decode(it) }?.trim()
        val body = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
            ?: intent.getStringExtra("sms_body")
        val subHint = SmsRoleDuties.subOf(intent)
        if (to.isNullOrEmpty() || body.isNullOrBlank() || !SmsRole.held(this)) {
            stopSelf(startId); return START_NOT_STICKY
        }
        PhoneState.io.execute {
            try {
                // The SIM hint is passed only when it matches the sub of a current SimLine;
                // otherwise null is passed.
                Outbox.get(this).send(to, body, subHint?.takeIf { s ->
                    SimLines.read(application as TetherApp).any { it.sub == s }
                }, "reply")
            } catch (t: Throwable) {
                Log.w("RelioPhone", "respond via message failed: ${t.javaClass.simpleName}")
            } finally {
                // Stopping in finally ends this start whether the send returned or threw.
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }
    override fun onBind(intent: Intent?): IBinder? = null
}
