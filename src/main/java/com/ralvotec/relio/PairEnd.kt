package com.ralvotec.relio

/**
 * How a pairing attempt ended, as a result word and an optional reason.
 */
enum class PairEnd(val result: String, val why: String?) {
    OK("ok", null),
    WRONG("wrong-code", null),
    /**
     * CLOSED and NOT_FOUND share the result word; only the reason tells them apart.
     */
    CLOSED("no-service", "closed"),
    NOT_FOUND("no-service", "not-found"),
    NO_WIFI("no-wifi", null),
    TIMEOUT("timeout", null),
    FAILED("failed", "answer"),
    LATER("paired-no-connect", "later")
}
