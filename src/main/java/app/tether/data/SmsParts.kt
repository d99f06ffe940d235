package app.tether.data

import com.ralvotec.relio.phone.SendState

/**
 * Combines the sent and delivery callbacks of one multipart text into its outcomes.
 *
 * The text counts as sent only after every part has reported. The first error any part reports
 * decides a failed outcome once all parts are in. A delivery receipt is taken once, from the last
 * part or from any failure, and is held back until sending has completed.
 */
internal class SmsParts {

    // One outcome for a text. Stage and code say which report produced it.
    data class Result(val state: String, val error: Int? = null, val stage: String = SEND, val code: Int? = null) {
        /**
         * Only a send-stage failure counts; a failed delivery receipt leaves this false.
         */
        val refusedSend: Boolean get() = state == "failed" && stage == SEND
    }

    private val seen = HashSet<Int>()
    private var partCount = 0
    private var sendError: Int? = null
    private var sent = false
    private var finished = false
    private var receipt: Result? = null

    fun onSent(part: Int, count: Int, error: Int?): List<Result> {
        if (sent || finished || part < 0 || part >= count) return emptyList()
        // The first report fixes the part count; reports with another count are dropped.
        if (partCount == 0) partCount = count
        if (partCount != count) return emptyList()
        // A repeated part is ignored so it cannot complete the count early.
        if (!seen.add(part)) return emptyList()
        // The first error is kept; later errors do not replace it.
        if (sendError == null) sendError = error
        if (seen.size < count) return emptyList()
        val failure = sendError
        if (failure != null) {
            // A failed send finishes the text, so a held receipt is never returned.
            finished = true
            return listOf(Result("failed", failure))
        }
        sent = true
        val outcome = receipt ?: return listOf(Result("sent"))
        finished = true
        // The receipt arrived before every part had been sent, so it follows the acceptance now.
        return listOf(Result("sent"), outcome)
    }

    fun onDelivery(last: Boolean, report: SendState.Report, code: Int? = null): List<Result> {
        if (finished || receipt != null) return emptyList()
        val outcome = when (report) {
            SendState.Report.DELIVERED -> {
                if (!last) return emptyList()
                Result("delivered", stage = DELIVERY, code = code)
            }
            // A failure without a code reports error -1, with code left null.
            SendState.Report.FAILED -> Result("failed", code ?: -1, DELIVERY, code)
            // PENDING and UNCONFIRMED are not outcomes, and nothing is reported for them.
            SendState.Report.PENDING, SendState.Report.UNCONFIRMED -> return emptyList()
        }
        receipt = outcome
        // Until every part has been sent the receipt is kept and returned later by onSent.
        if (!sent) return emptyList()
        finished = true
        return listOf(outcome)
    }

    companion object {
        const val SEND = "send"
        const val DELIVERY = "delivery"
    }
}
