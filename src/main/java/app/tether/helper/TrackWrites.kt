package app.tether.helper

/**
 * What the platform took of one track's writes. Epochs fence every counter against a [reset]:
 * a write that started before the reset does not credit the counters after it.
 *
 * Thread-safe as a unit. Writes land from the thread writing the track, resets from any thread.
 */
class TrackWrites(private val channels: Int = 1) {
    /** While set, [write] waits for the track to take data again instead of giving up. */
    @Volatile var settling = false
    /**
     * Epoch in which the current write was last credited, or -1 if it has not been credited yet.
     * It lets [took] bump `writes` once per write in each epoch.
     */
    private var epochCounter = 0
    private var written = 0L
    private var writes = 0
    private var timed = false
    private var countedIn = -1
    private val lock = Any()

    /** The current epoch; every [reset] advances it. */
    val epoch get() = synchronized(lock) { epochCounter }

    /** Frames the platform took since the last [reset]. */
    val writtenFrames get() = synchronized(lock) { written }

    /** Frames that [write] could not get the platform to take. */
    @Volatile var short = 0L
        private set

    /** Writes the platform refused outright. */
    @Volatile var errors = 0
        private set

    /** Resets made with `settle` set. */
    @Volatile var settles = 0
        private set

    /** Starts the counters over in a new epoch. */
    fun reset(settle: Boolean = false) {
        synchronized(lock) {
            epochCounter++; written = 0L; writes = 0; timed = false
            if (settle) settles++
        }
    }

    /** What the platform took for a write begun in epoch [since]. A stale one credits nothing. */
    fun took(since: Int, frames: Long): Boolean = synchronized(lock) {
        // A write begun before the latest reset, or one that took nothing, credits nothing and
        // returns false.
        if (since != epochCounter || frames <= 0L) return false
        written += frames
        if (countedIn != epochCounter) { countedIn = epochCounter; writes++ }
        true
    }

    /** Marks the start of a write, so [took] counts it once however many parts it lands in. */
    fun begin() {
        synchronized(lock) { countedIn = -1 }
    }

    fun lost(frames: Long) {
        if (frames > 0L) synchronized(lock) { short += frames }
    }

    /** The platform refused the write outright. Returns the count before this one. */
    fun refused() = synchronized(lock) { errors++ }

    /**
     * Frames written but not yet played, or -1 if there is no credible clock.
     *
     * A positive [played] position is trusted from then on; without one, [queued] estimates the
     * backlog from the frames written once more than 50 writes have landed.
     */
    fun pending(played: Long, queued: (Long) -> Long): Long {
        val (trusted, w) = synchronized(lock) {
            // Once a positive position has been seen, the clock stays trusted until the next
            // reset.
            if (played > 0) timed = true
            (timed || writes > 50) to written
        }
        return when {
            // Example: written 4800, played 1000 gives 3800. A position past written gives 0.
            played > 0 -> (w - played).coerceIn(0, w)
            trusted -> maxOf(0L, queued(w))
            else -> -1L
        }
    }

    /**
     * Writes [n] samples through [attempt], which gets the offset and the count left and returns
     * how many it took, or a negative value on an error.
     *
     * Stops once [halted], on an error, or after more than [IDLE_RETRIES] attempts in a row that
     * took nothing. While [settling] it waits in [WAIT_STEP_MS] steps, at most [SETTLE_WAIT_MS]
     * over the whole call. What was not written, except after an error, is counted in [short].
     *
     * @return samples the platform took
     */
    fun write(
        n: Int, attempt: (offset: Int, remaining: Int) -> Int,
        halted: () -> Boolean, pause: (ms: Long) -> Unit = { Thread.sleep(it) },
    ): Int {
        var offset = 0
        var strikes = 0
        var slept = 0L
        begin()
        while (offset < n) {
            // Read the epoch before the attempt, so a reset during the attempt makes its credit
            // stale.
            val seen = epoch
            val accepted = attempt(offset, n - offset)
            if (accepted < 0) { // a write error is counted apart from a stall
                refused()
                // The rest of an errored write is not counted in [short].
                return offset
            }
            if (accepted > 0) {
                // Samples become frames. Example: 960 stereo samples credit 480 frames.
                took(seen, (accepted / channels).toLong()); offset += accepted; strikes = 0
            }
            if (offset >= n || halted()) break
            if (settling) {
                // wait for the track to take data again, bounded over the whole call
                while (settling && !halted() && slept < SETTLE_WAIT_MS) {
                    // `slept` is never reset within the call, so every settling wait shares one
                    // 1000 ms budget: at most 200 pauses of 5 ms.
                    pause(WAIT_STEP_MS); slept += WAIT_STEP_MS
                }
                if (settling || halted()) break
            } else if (accepted == 0 && ++strikes > IDLE_RETRIES) break
        }
        // The integer division drops a partial frame from the count.
        if (offset < n) lost(((n - offset) / channels).toLong())
        return offset
    }

    companion object {
        /** Attempts in a row that take nothing before [write] gives up. */
        const val IDLE_RETRIES = 2

        /** Bound on the wait while [settling], and its step. */
        const val SETTLE_WAIT_MS = 1_000L
        const val WAIT_STEP_MS = 5L
    }
}
