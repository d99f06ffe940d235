package app.tether.data

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.tether.TetherApp
import app.tether.link.LinkLog

import com.ralvotec.relio.phone.DeliveryReport
import com.ralvotec.relio.phone.Outbox
import com.ralvotec.relio.phone.PhoneState

/** Receiver for the app.tether.SMS_sent / .SMS_delivered broadcasts. */
class SmsStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns before an extra is read.
        val delivered = when (intent.action) {
            "app.tether.SMS_delivered" -> true
            "app.tether.SMS_sent" -> false
            else -> return
        }
        // A callback whose part is not within 0 until count carries no usable
        // identity and is dropped.
        val req = intent.getIntExtra("req", 0)
        val part = intent.getIntExtra("part", -1)
        // With no count extra the range is empty, so the callback is dropped.
        val count = intent.getIntExtra("count", 0)
        if (part !in 0 until count) return
        val app = context.applicationContext as TetherApp
        // Captured once so the outbox worker and the hub get the same result code.
        val code = resultCode
        val d = if (delivered) DeliveryReport.read(intent) else null
        if (d != null && !d.hadPdu) {
            // A delivery callback without a report is not counted as delivered;
            // say so in the log.
            LinkLog.add("sms delivery callback without a report: not counted as delivered")
        }
        // Messages tracked by the outbox are updated off the main thread.
        if (intent.hasExtra("relio_outbox")) {
            // goAsync keeps the broadcast alive past onReceive; finish runs in finally, so it is
            // released even when onLinkCallback throws.
            val pending = goAsync()
            PhoneState.io.execute {
                try { Outbox.get(context).onLinkCallback(intent, code, d) }
                catch (_: Throwable) {}
                finally { pending.finish() }
            }
        }
        // The hub hears every accepted callback, outbox or not; an error code goes only with a
        // failed send, never with a delivery.
        app.hub.smsResult(req, part, count, delivered,
            if (!delivered && code != Activity.RESULT_OK) code else null, d?.report,
            d?.code)
    }
}
