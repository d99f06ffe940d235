package com.ralvotec.relio

/** Radio level decisions. */
object LinkRadio {
    /** Call states that mean a call is still being set up. */
    val SETUP_STATES: Set<String> = setOf("ringing", "dialing", "connecting")

    /**
     * Whether the radio should run high: always with audio here; otherwise only
     * with a call that has not ended, and then when this side is the owner or,
     * while the owner is unknown, when a call is still being set up.
     */
    fun wantsHigh(
        audioHere: Boolean,
        isOwner: Boolean,
        ownerKnown: Boolean,
        callStates: Collection<String>,
    ): Boolean =
        audioHere ||
            (
                callStates.any { it != "ended" } && (
                    isOwner ||
                        (!ownerKnown && callStates.any { it in SETUP_STATES })
                )
            )

    /** Fast advertising while paired without a session and no audio is on a live link. */
    fun fastAdvertising(audioOnLiveLink: Boolean, pairedWithoutSession: Boolean): Boolean =
        !audioOnLiveLink && pairedWithoutSession

}
