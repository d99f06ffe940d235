package com.ralvotec.relio

/**
 * Maps diagnostic upload queue rows to the upload state shown for each
 * report. Pure over the given instant so the mapping is testable.
 */
object ReportState {
    enum class Stage { SENDING, SENT, WAITING, CALL, FAILED }

    data class State(val stage: Stage, val code: Int = 0, val again: Boolean = false) {
        /** Anything but SENT still counts as open. */
        val open get() = stage != Stage.SENT
    }

    data class Report(val case: String, val state: State)

    /** Within this window after a fresh row's next try, it reads as sending. */
    const val SENDING_MS = 10_000L

    /**
     * `delivered` tells whether this report was just delivered (used when
     * the row is gone), `posting` whether its upload is in flight now.
     * `call` reports a pending row as held back by a call.
     */
    fun of(row: DiagQueue.Item?, delivered: Boolean, posting: Boolean, now: Long, call: Boolean = false): State = when {
        // Row gone: SENT if just delivered, otherwise FAILED.
        row == null -> State(if (delivered) Stage.SENT else Stage.FAILED)
        row.sent > 0 -> State(Stage.SENT)
        // Negative ended values report code 0. A retry is offered only when the row has bytes.
        row.ended != 0 -> State(Stage.FAILED, row.ended.coerceAtLeast(0), row.bytes > 0)
        posting -> State(Stage.SENDING)
        call -> State(Stage.CALL, again = true)
        // Only an untried row with no code. With nextTry = 5000 this holds for now from 4000 up to
        // 14999.
        row.attempts == 0 && row.lastCode == 0 && (now - row.nextTry) in -1_000L until SENDING_MS -> State(Stage.SENDING)
        else -> State(Stage.WAITING, again = true)
    }

    /**
     * The upload list: the latest report first (when still queued or just
     * delivered), then the other unsent rows that were not deleted.
     */
    fun list(manual: List<DiagQueue.Item>, last: String?, delivered: String?, posting: String?, now: Long, call: Boolean = false): List<Report> {
        fun row(case: String?, item: DiagQueue.Item?) =
            of(item, delivered == case, posting == case, now, call)
        // The latest report is listed only while queued or just delivered.
        val latest = last?.takeIf { l -> manual.any { it.case == l } || delivered == l }
            ?.let { Report(it, row(it, manual.firstOrNull { r -> r.case == it })) }
        return (latest?.let(::listOf) ?: emptyList()) + manual
            .filter { it.case != last && it.sent == 0L && it.ended != -4 }
            .map { Report(it.case, row(it.case, it)) }
    }

    fun current(list: List<Report>, chosen: String?): Report? =
        list.firstOrNull { it.case == chosen && it.state.open } ?: list.firstOrNull { it.state.open }

    /**
     * FAILED counts as settled even though it is still open.
     */
    fun settled(s: State?) = s != null && (s.stage == Stage.SENT || s.stage == Stage.FAILED)
}
