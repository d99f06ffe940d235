package app.tether.helper

/**
 * Per-second bookkeeping for the uplink loop: turns the cumulative position,
 * write, error, underrun and arrival counters into per-second deltas, and
 * keeps the fed and unhealthy streaks.
 *
 * The loop feeds one [second] sample per second and gets a [Reading] back.
 * After a settled [rearm] the next second counts from zero, plus the frames
 * played between the last read and the pause.
 */
class UplinkSeconds(private val rate: Int = 16000) {
    private var lastPlayed = -1L
    private var fromZero = false
    private var carry = 0L
    private var lastErrs = 0
    var fedSeconds = 0
        private set
    private var lastUnderruns = -1
    private var lastArrived = -1L
    var unhealthySeconds = 0
        private set
    var knownOnTrack = false
        private set
    /** Last cumulative written count; -1 when there is no baseline. */
    private var lastWritten = -1L
    /** Unhealthy streaks count only after a settled [rearm]. */
    var afterSettle = false
        private set

    /** A new track: every baseline and streak starts over. */
    fun newTrack(errsNow: Int) {
        knownOnTrack = false
        lastPlayed = -1L
        lastWritten = -1L
        // Errors counted before this track become the baseline and are never charged to it.
        lastErrs = errsNow.coerceAtLeast(0)
        fedSeconds = 0
        lastUnderruns = -1
        lastArrived = -1L
        afterSettle = false
        unhealthySeconds = 0
        fromZero = false
        carry = 0L
    }

    /**
     * Drops the position and write baselines. With `settled`, the next second
     * counts from zero, and the unhealthy streak restarts.
     */
    fun rearm(keepsPosition: Boolean, settled: Boolean = false, playedAtPause: Long = -1L) {
        // A known position survives only a rearm that keeps the position.
        knownOnTrack = knownOnTrack && keepsPosition
        fromZero = settled
        // Frames played between the last read and the pause are carried into
        // the first second counted from zero.
        carry = when {
            !settled || playedAtPause < 0L -> 0L
            // With no earlier read, or a position below it, there is nothing to carry.
            lastPlayed < 0L || playedAtPause < lastPlayed -> 0L
            else -> playedAtPause - lastPlayed
        }
        lastPlayed = -1L
        lastWritten = -1L
        fedSeconds = 0
        if (settled) {
            afterSettle = true
            unhealthySeconds = 0
            lastArrived = -1L
        }
    }

    /**
     * One second. Counters are cumulative reads ([played]/[written]);
     * [errs] is the lifetime error count; [underruns] and [arrivedSamples]
     * are cumulative too, "no read" as -1.
     *
     * [excused] is passed on to the unhealthy streak.
     */
    fun second(
        active: Boolean,
        played: Long,
        written: Long,
        errs: Int,
        underruns: Int = -1,
        arrivedSamples: Long = -1L,
        excused: Boolean = false
    ): Reading {
        val delta = when {
            !fromZero -> when {
                played < 0L -> -1L
                lastPlayed < 0L || played < lastPlayed -> -1L
                else -> played - lastPlayed
            }
            // After a settled rearm the raw position counts from the pause. It is taken only up to
            // 1.25 seconds of frames (0..20000 at 16000 Hz), with the carry added; anything else
            // gives -1.
            played in 0..rate * 5L / 4L -> carry + played
            else -> -1L
        }
        // The from-zero count and its carry apply to one second only.
        fromZero = false
        carry = 0L
        lastPlayed = played
        // Lost means a read succeeded earlier on this track and failed now. A track that never had
        // a position is never lost.
        val positionLost = knownOnTrack && played < 0L
        if (played >= 0L) knownOnTrack = true
        // Lifetime counter: the growth since the last second, never negative.
        val errNow = errs.coerceAtLeast(0)
        // A counter that drops, e.g. from 7 to 2, yields 0, and 2 becomes the new baseline.
        val errDelta = (errNow - lastErrs).coerceAtLeast(0)
        lastErrs = errNow
        val writtenDelta = if (written >= 0L && lastWritten >= 0L && written >= lastWritten) {
            written - lastWritten
        } else {
            -1L
        }
        // A failed read (-1) is stored too, so the next second also has no baseline.
        lastWritten = written
        fedSeconds = DirectPath.fedSecond(fedSeconds, active, positionLost, writtenDelta, errDelta)
        // Cumulative counters: the delta is what this second saw; -1 means no
        // baseline or a counter that went backwards.
        val underrunDelta = if (underruns >= 0 && lastUnderruns >= 0 && underruns >= lastUnderruns) {
            underruns - lastUnderruns
        } else {
            -1
        }
        lastUnderruns = underruns
        val arrivedDelta = if (arrivedSamples >= 0L && lastArrived >= 0L && arrivedSamples >= lastArrived) {
            arrivedSamples - lastArrived
        } else {
            -1L
        }
        lastArrived = arrivedSamples
        // Before any settled rearm the streak stays at 0.
        unhealthySeconds = if (afterSettle) {
            DirectPath.unhealthySecond(
                unhealthySeconds, active, excused, underrunDelta, arrivedDelta, delta, rate
            )
        } else {
            0
        }
        return Reading(
            delta, positionLost, errDelta, writtenDelta, fedSeconds,
            underrunDelta, arrivedDelta, unhealthySeconds
        )
    }

    /**
     * One second's deltas and streaks. A -1 delta means there was no
     * baseline to measure it against.
     */
    data class Reading(
        val delta: Long,
        val positionLost: Boolean,
        val errDelta: Int,
        val writtenDelta: Long,
        val fedSeconds: Int,
        /** Growth of the underrun counter this second; -1 = no baseline. */
        val underrunDelta: Int = -1,
        /** Growth of the arrived-sample counter this second; -1 = no baseline. */
        val arrived: Long = -1,
        /** Current unhealthy streak. */
        val unhealthySeconds: Int = 0
    )
}
