package app.tether.telecom

/**
 * Serializes DTMF tones so rapid or multi-digit input is sent as discrete
 * keypresses: each digit sounds for [toneMs], then a [gapMs] pause follows
 * before the next one. At most [maxWaiting] digits wait; digits that cannot be
 * sent are counted in [dropped].
 */
class DtmfQueue(
    private val port: Port,
    private val scheduler: Scheduler,
    private val toneMs: Long = TONE_MS,
    private val gapMs: Long = GAP_MS,
    private val maxWaiting: Int = MAX_WAITING,
) {
    interface Port {
        /** True while digits can be sent. */
        fun active(): Boolean
        /** Start sounding + sending [digit]. */
        fun play(digit: Char)
        /** Stop sounding. */
        fun stop()
    }

    /** Runs [task] after [ms]. */
    fun interface Scheduler {
        fun after(ms: Long, task: () -> Unit)
    }

    private val waiting = ArrayDeque<Char>()
    private var playing = 0          // serial of the in-flight tone, 0 = none
    private var pausing = false      // inside the inter-tone gap
    private var seq = 0
    private var freeAt = Long.MIN_VALUE  // modeled end of all sound+gap queued so far
    /** Digits that were never sent (port inactive / queue full / cleared). */
    var dropped = 0
        private set
    /** Digits handed to the port. */
    var played = 0
        private set

    /** Queue [digit] at [nowMs]; returns ms until its tone ends, or -1 if it was dropped. */
    @Synchronized
    fun add(digit: Char, nowMs: Long): Long {
        // An inactive port flushes every queued digit and silences the current one, not just this
        // digit.
        if (!port.active()) {
            dropped++
            clear()
            return -1
        }
        // The cap counts only digits not yet started, because next() removes the in-flight digit
        // from waiting.
        if (waiting.size >= maxWaiting) {
            dropped++
            return -1
        }
        // A new digit starts when the queued sound and gaps end, or now if that is already past.
        // Example with defaults: two digits added at 0 start at 0 and 260, returning 180 and 440.
        val start = if (freeAt == Long.MIN_VALUE) nowMs else maxOf(nowMs, freeAt)
        freeAt = start + toneMs + gapMs
        waiting.addLast(digit)
        next()
        return start + toneMs - nowMs
    }

    /** Drop all pending digits and silence the in-flight one.
     * A pending stop callback is ignored via its token check. */
    @Synchronized
    fun clear() {
        dropped += waiting.size
        waiting.clear()
        if (playing != 0) {
            playing = 0
            runCatching { port.stop() }
        }
        freeAt = Long.MIN_VALUE
    }

    /** Digits held back (diagnostics). */
    @Synchronized
    fun waitingCount(): Int = waiting.size

    private fun next() {
        // Only one tone plays at a time. The gap timer calls next() again once the pause ends.
        if (playing != 0 || pausing) return
        val digit = waiting.removeFirstOrNull() ?: return
        if (!port.active()) {
            dropped += waiting.size + 1
            waiting.clear()
            freeAt = Long.MIN_VALUE
            return
        }
        // The token lets a stop callback left over from before a clear or a newer tone be
        // recognised and ignored.
        val token = ++seq
        playing = token
        played++
        port.play(digit)
        // Sound for toneMs, then pause gapMs before the next digit.
        scheduler.after(toneMs) { stopped(token) }
    }

    /** The tone's time is up – stop sounding, then pause. */
    @Synchronized
    private fun stopped(token: Int) {
        if (playing != token) return
        playing = 0
        port.stop()
        // Blocks next() until the gap ends, even while digits wait. clear() doesn't reset it, so
        // the gap still applies.
        pausing = true
        // Runs on the scheduler's thread, so it takes the same lock as add and clear.
        scheduler.after(gapMs) { synchronized(this) { pausing = false; next() } }
    }

    companion object {
        /** Default tone length and inter-tone gap in ms. */
        const val TONE_MS = 180L
        const val GAP_MS = 80L
        /** Default cap on waiting digits. */
        const val MAX_WAITING = 32
    }
}
