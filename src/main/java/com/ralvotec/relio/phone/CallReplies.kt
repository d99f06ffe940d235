package com.ralvotec.relio.phone

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import app.tether.R
import app.tether.TetherApp
import app.tether.core.CallInfo
import app.tether.telecom.CallRegistry

import com.ralvotec.relio.RelioActionSheet
import com.ralvotec.relio.RelioAlert

// Quick replies offered during a ringing call: picking a reason rejects the call,
// then sends that reason over SMS to the caller.
object CallReplies {

    // Reply offered only when the number accepts replies and SEND_SMS is granted.
    fun offered(ctx: Context, number: String): Boolean =
        AddressKeys.acceptsReplies(number) &&
            ctx.checkSelfPermission(Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED

    // The three canned reasons, top to bottom.
    fun replies(ctx: Context): List<String> = listOf(
        ctx.getString(R.string.pa_reply_cant_talk),
        ctx.getString(R.string.pa_reply_call_later),
        ctx.getString(R.string.pa_reply_on_my_way),
    )

    // Reject this call, then text the chosen reason to its number. If the call is
    // no longer ringing, do nothing.
    fun choose(a: Activity, call: CallInfo) {
        val num = call.num
        val title = a.getString(R.string.pa_reply_title)
        val cancel = a.getString(R.string.relio_cancel)
        // Each reason becomes one button, and its text serves as both the label and the SMS body.
        val buttons = replies(a).map { text ->
            RelioAlert.Button(text, 0) {
                // Checked again at tap time, not when the sheet opened: the call may have been
                // answered or ended while the sheet was up, and then nothing is rejected or sent.
                if (CallRegistry.list().none { it.cid == call.cid && it.state == "ringing" }) return@Button
                // The text goes out only when the reject reports success.
                if (CallRegistry.reject(call.cid)) PhoneState.run { sendReply(a, num, text, call) }
            }
        }
        RelioActionSheet.show(a, title, null, cancel, *buttons.toTypedArray())
    }

    // Send the quick reply on the SIM the call arrived on if it is still one of the
    // device's lines, otherwise without a chosen SIM.
    private fun sendReply(a: Activity, number: String, text: String, call: CallInfo) {
        val outbox = Outbox.get(a)
        val wireSim = call.sub
        // A call whose sub is null also sends with no chosen SIM.
        val sub = if (wireSim != null &&
            SimLines.read(a.application as TetherApp).any { it.sub == wireSim }
        ) wireSim else null
        outbox.send(number, text, sub, "reply")
    }
}
