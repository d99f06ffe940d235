package com.ralvotec.relio.phone

import android.content.Context
import android.provider.CallLog
import app.tether.R

/**
 * The shared formatters over [CallItem]: the call's type, phrased.
 */
object CallWords {
    /**
     * What the call came to: the talk duration, or how it fell short ("missed", "declined",
     * "blocked", "canceled").
     */
    fun outcome(c: Context, call: CallItem): String = when (CallRows.outcome(call.type, call.duration)) {
        // The outcome depends on both type and duration through CallRows, unlike spoken(), which
        // switches on the raw type.
        CallRows.Outcome.MISSED -> c.getString(R.string.call_type_missed)
        CallRows.Outcome.DECLINED -> c.getString(R.string.call_type_rejected)
        CallRows.Outcome.BLOCKED -> c.getString(R.string.call_type_blocked)
        CallRows.Outcome.CANCELED -> c.getString(R.string.pa_call_canceled)
        // Only a talked call shows its duration. Every other outcome replaces it with a word.
        CallRows.Outcome.TALKED -> PhoneDates.duration(c, call.duration)
    }

    /** The call's direction: outgoing or incoming. */
    fun title(c: Context, call: CallItem): String = c.getString(
        if (CallRows.outgoing(call.type)) R.string.pa_outgoing_call else R.string.relio_incoming_call,
    )

    /**
     * The type as a spoken phrase: missed, rejected or blocked by name, otherwise the direction
     * from [title].
     */
    fun spoken(c: Context, call: CallItem): String = when (call.type) {
        CallLog.Calls.MISSED_TYPE -> c.getString(R.string.missed_one)
        CallLog.Calls.REJECTED_TYPE -> c.getString(R.string.call_type_rejected)
        // Any other type, including outgoing, is phrased as its direction.
        CallLog.Calls.BLOCKED_TYPE -> c.getString(R.string.call_type_blocked)
        else -> title(c, call)
    }
}
