package app.tether.helper

/** The rate at which a track really plays, from its played-frame count against the monotonic clock. */
class ClockRate {
    private var firstNs = -1L
    private var firstPlayed = 0L
    private var lastNs = -1L
    private var lastPlayed = 0L

    /** A new track or epoch: the count starts over. */
    @Synchronized
    fun reset() {
        firstNs = -1L
        lastNs = -1L
    }

    /** A write landed at [nowNs] with [played] frames played so far; a count that went back starts over. */
    @Synchronized
    fun mark(nowNs: Long, played: Long) {
        if (played < 0L) return
        if (firstNs < 0L || played < lastPlayed) {
            firstNs = nowNs
            firstPlayed = played
        }
        lastNs = nowNs
        lastPlayed = played
    }

    /** Frames played a second, or null before a second of marks. */
    @Synchronized
    fun hz(): Double? {
        val ns = lastNs - firstNs
        if (firstNs < 0L || ns < 1_000_000_000L) return null
        return (lastPlayed - firstPlayed) * 1e9 / ns
    }
}
