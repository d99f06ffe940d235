package app.tether.link

/**
 * The delay ladder for the hub's L2CAP accept loop after an accept() fault.
 */
object L2capReopen {
    /** attempt = 0, 1, 2, ... Attempts past the ladder park at one minute. */
    fun delayMs(attempt: Int): Long =
        if (attempt >= 0 && attempt < steps.size) steps[attempt] else 60_000L

    /** Log the first five attempts, then every tenth. */
    fun logs(attempt: Int): Boolean = attempt < 5 || attempt % 10 == 0

    // 1 s to 30 s, then one minute.
    private val steps = longArrayOf(1_000, 2_000, 5_000, 10_000, 30_000)
}
