/*
 * Holds one fixed switch for deleting calls and messages, plus the refusal text for each kind.
 */
package com.ralvotec.relio

/** Deleting calls and messages is turned off. */
object ProviderDeletes {
    /**
     * Being const, this false is inlined wherever it is read.
     */
    const val ALLOWED = false

    const val CALLS_REFUSED =
        "RELIO keeps the Android phone's call log: deleting calls is turned off until it can be undone"

    const val SMS_REFUSED =
        "RELIO keeps messages on the Android phone: deleting them is turned off until it can be undone"
}
