package com.ralvotec.relio.callsound

/**
 * Which SIM the test dials from. One resolution, shared by every entry
 * point, so they all agree on which line gets dialed.
 *
 * The precedence is ordered: an explicit request wins (and reports a
 * vanished SIM instead of drifting to another); then the saved pick;
 * then the system default voice subscription; then the only or first
 * active SIM. Every resolution says which path it took.
 */
object TestSim {
    const val PREF = "call_sound_test_line"
    const val KEY = "testLine"

    // Stored as the exact target line, not a menu position
    const val ANDROID = "android"
    /**
     * value(3) gives "slot.3"; value(8) gives "slot.8", which is outside ALLOWED, so slotOf
     * rejects it.
     */
    fun value(slot: Int) = "slot.$slot"

    /** The only wire values a saved pick can legally hold: Android's
     * choice or one of slots 0..7. */
    val ALLOWED: List<String> = listOf(ANDROID) + (0..7).map { "slot.$it" }
    /**
     * slotOf("slot.3") is 3; slotOf("android"), slotOf(null) and any unlisted string give null.
     */
    fun slotOf(value: String?): Int? =
        value?.takeIf { it in ALLOWED }?.takeIf { it != ANDROID }?.removePrefix("slot.")?.toIntOrNull()

    enum class By(val wire: String) {
        REQUEST("request"),
        SAVED("saved"),
        DEFAULT("default"),
        ONLY("only"),
        FIRST("first")
    }

    /**
     * `refusal` is set when a requested SIM is no longer active;
     * `savedMissing` names a saved slot that no longer resolves.
     */
    data class Result(val sim: CallSoundTest.Sim?, val by: By?, val refusal: String? = null, val savedMissing: Int? = null)

    /**
     * Where an Android-choice call landed: on the chosen SIM, on another
     * one, or on neither.
     */
    fun landing(chosenOffIdle: Boolean, otherOffIdle: Boolean): String? = when {
        /**
         * The chosen SIM wins even when the other is off idle too.
         */
        chosenOffIdle -> LANDED
        otherOffIdle -> WRONG
        else -> null
    }
    const val LANDED = "landed"
    const val WRONG = "wrong-sim"
    const val GONE = "sim-gone"

    fun resolve(active: List<CallSoundTest.Sim>, requested: Int?,
                saved: String?, defaultVoiceSub: Int?): Result {
        // Sorting makes FIRST the lowest slot whatever order `active` arrives in.
        val sims = active.sortedBy { it.slot }
        // An explicit request overrides the saved pick
        if (requested != null) {
            // A request is checked before the empty check, so with no active SIMs it reports GONE,
            // not an empty result.
            val hit = sims.find { it.slot == requested }
                ?: return Result(null, By.REQUEST, GONE)
            return Result(hit, By.REQUEST)
        }
        // No active line, no SIM to test
        if (sims.isEmpty()) return Result(null, null)

        // A saved slot that no longer resolves is noted so the UI can
        // tell the user their pick went missing
        val wanted = slotOf(saved)
        // Computed before the lookup but only reported on fallback paths, since a saved slot that
        // resolves returns early.
        val stale = wanted?.takeIf { w -> sims.none { it.slot == w } }
        wanted?.let { w -> sims.find { it.slot == w }?.let { return Result(it, By.SAVED) } }
        // Next, the SIM that holds the system default voice subscription
        defaultVoiceSub?.let { sub ->
            sims.find { it.sub == sub }?.let { return Result(it, By.DEFAULT, savedMissing = stale) }
        }
        // sims is non-empty here, so single() and first() cannot throw.
        return if (sims.size == 1) Result(sims.single(), By.ONLY, savedMissing = stale)
        else Result(sims.first(), By.FIRST, savedMissing = stale)
    }
}
