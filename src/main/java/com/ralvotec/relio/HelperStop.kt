package com.ralvotec.relio

/**
 * Classifies a helper's reply, or its absence, to a Stop request.
 */
object HelperStop {

    /** How long an acked Stop is waited on for an answer, in ms. */
    const val ANSWER_MS = 5_000L

    /** Where a Stop wait stands. */
    enum class State {
        /** Still inside the window; keep waiting. */
        WAIT,

        /** The helper answered, or never acked the Stop: done. */
        STOPPED,

        /** Acked, then the window ran out with no answer. */
        STUCK,

        /** The connection dropped before an answer. */
        GONE,
    }

    /**
     * One step of a Stop wait: an answer wins, then a dropped connection, then an unacked Stop;
     * otherwise wait up to [ANSWER_MS].
     */
    fun state(
        acks: Boolean,
        answered: Boolean,
        sameConnection: Boolean,
        ms: Long,
    ): State = when {
        // Order matters: an answer counts even if the connection has since dropped, and a drop is
        // reported before an unacked Stop.
        answered -> State.STOPPED
        !sameConnection -> State.GONE
        !acks -> State.STOPPED
        // The wait ends at exactly ANSWER_MS: 4999 still waits, and 5000 is STUCK.
        ms < ANSWER_MS -> State.WAIT
        else -> State.STUCK
    }
}
