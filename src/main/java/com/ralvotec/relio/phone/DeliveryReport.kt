package com.ralvotec.relio.phone

import android.content.Intent
import android.telephony.SmsMessage

/**
 * Reads a sent-message status report out of its delivery intent.
 */
object DeliveryReport {

    /**
     * Result of reading one status-report intent.
     *
     * @property report the outcome for the row.
     * @property code the parsed [android.telephony.SmsMessage.getStatus] when the
     *   intent carried a status report, else `null`.
     * @property hadPdu whether the intent carried a `pdu` payload at all.
     */
    data class Read(val report: SendState.Report, val code: Int?, val hadPdu: Boolean)

    /**
     * Decide what to do with this status-report [intent]. The `pdu` bytes are
     * fed to the platform parser; only a parsed status report yields an
     * outcome from its status. A missing payload, a parse failure or a
     * non-report message leaves the row pending.
     */
    fun read(intent: Intent): Read {
        val pdu = intent.getByteArrayExtra("pdu") ?: return Read(SendState.Report.PENDING, null, false)
        val format = intent.getStringExtra("format")
        /**
         * A parser exception becomes a pending read with hadPdu true, which separates it from a
         * missing payload. format may be null.
         */
        val msg = runCatching { SmsMessage.createFromPdu(pdu, format) }.getOrNull()
            ?: return Read(SendState.Report.PENDING, null, true)
        /**
         * A parsed message that is not a status report leaves the row pending.
         */
        if (!msg.isStatusReportMessage) return Read(SendState.Report.PENDING, null, true)
        val status = msg.status
        /**
         * The raw status is returned as code next to the outcome chosen from format and status.
         */
        return Read(SendState.reportOutcome(format, status), status, true)
    }
}
