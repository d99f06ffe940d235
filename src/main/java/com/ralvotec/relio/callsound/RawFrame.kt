package com.ralvotec.relio.callsound

/**
 * One frame of the raw-audio stream: its time [t], whether it is an estimate [est], and the
 * measured values [v] by index.
 */
class RawFrame(
    val t: Long,
    val est: Boolean,
    val v: DoubleArray,
) {
    val rmsDb: Double get() = v[0]
    val zero: Boolean get() = v[1] != 0.0

    /**
     * Features for side [alpha] (0 or 1). From index 2 on, each side has a block of five
     * values: four bands and one scalar; the other side's four bands come last.
     */
    fun feat(alpha: Int, at: Long = t): KeyedMatch.Feat {
        // For alpha 0: own bands v[2..5], scalar v[6], other bands v[7..10]. For alpha 1: own
        // v[7..10], scalar v[11], other v[2..5]. So v needs 12 values.
        val own = alpha * 5 + 2
        val other = (1 - alpha) * 5 + 2
        return KeyedMatch.Feat(
            at,
            v[0],
            zero,
            DoubleArray(4) { v[own + it] },
            v[alpha * 5 + 6],
            est,
            DoubleArray(4) { v[other + it] },
        )
    }
}
