package app.tether.telecom

/**
 * Call-progress tone ids → our coarse vocabulary, and the (cause, code) pair
 * used to fake a disconnect for a coarse progress value. Pure so it can be
 * tested off-device.
 */
object CallTone {
    /** Sentinel for "no tone". */
    const val NONE = -1

    /** Tone id → coarse call-progress; unmapped ids → null. */
    fun of(tone: Int): String? = when (tone) {
        // The code fakeEnd pairs with each value is one of that value's ids here: 17 busy, 27
        // ended, 18 congestion.
        18, 20, 21, 29, 30, 31, 36, 37, 38, 39 -> "congestion"
        27, 95 -> "ended"
        17, 96 -> "busy"
        40 -> "busy"
        else -> null
    }

    /** (cause, code) for a fake disconnect on a coarse progress value; unknown/null → null. */
    fun fakeEnd(wire: String?): Pair<Int, Int>? = when (wire) {
        "busy" -> 7 to 17
        "ended" -> 3 to 27
        "congestion" -> 1 to 18
        else -> null
    }
}
