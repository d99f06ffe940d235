package app.tether.helper

/**
 * How full the injection track is, for the delay steering, and the watch that catches a play
 * position which overstates it.
 *
 * The fill is normally the frames written but not yet played. Where the output delay alone is as
 * long as the steering's target, that count stays at the target while the track's own buffer runs
 * dry: the watch trips after [DRY_SECONDS] such seconds in a row and caps the head, so the fill then
 * counts no more than the track holds.
 */
class InjectFill(headCapped: Boolean, private val frame: Int) {

    /** The fill counts no more than the track's own buffer holds. */
    @Volatile var headCapped = headCapped
        private set

    /** What the watch saw over the seconds it tripped on, in samples. */
    data class Trip(val dry: Int, val tsSamples: Int, val overSamples: Int, val targetSamples: Int)

    private var secondNs = -1L
    private var underrunsAt = -1
    private var minTs = Long.MAX_VALUE
    private var minOver = Long.MAX_VALUE
    private var blind = false
    private var run = 0

    /** A new epoch of the track: the watch starts over. */
    fun newEpoch() {
        secondNs = -1L
        run = 0
    }

    fun cap() {
        headCapped = true
    }

    fun estimate(state: Long, queued: () -> Long): Int = estimate(headCapped, state, queued)

    /**
     * One look after a write: [state] the frames pending by the play position, [queued] those the
     * track's buffer holds, [target] the steering's target. Returns the trip once, when it happens.
     */
    fun observe(nowNs: Long, underruns: Int, state: Long, queued: Long, target: Int): Trip? {
        if (headCapped) return null
        if (secondNs < 0L) {
            secondNs = nowNs
            underrunsAt = underruns
            minTs = Long.MAX_VALUE
            minOver = Long.MAX_VALUE
            blind = false
        }
        if (state < 0L || queued < 0L) blind = true
        else {
            minTs = minOf(minTs, state)
            minOver = minOf(minOver, state - queued)
        }
        if (nowNs - secondNs < 1_000_000_000L) return null
        val dry = if (underruns >= 0 && underrunsAt >= 0) underruns - underrunsAt else 0
        // A second counts when the track underran although, at every look, the play position held
        // all but a frame of the target and stood that far behind the head.
        val bar = (target - frame).toLong()
        run = if (dry > 0 && !blind && minTs >= bar && minOver >= bar) run + 1 else 0
        val trip = Trip(dry, minTs.toIntClamped(), minOver.toIntClamped(), target)
        secondNs = -1L
        if (run < DRY_SECONDS) return null
        headCapped = true
        return trip
    }

    private fun Long.toIntClamped(): Int = coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

    companion object {
        const val DRY_SECONDS = 3

        /** The fill in frames: [pending] by the play position, no more than [queued] once capped; -1 unknown. */
        fun estimate(headCapped: Boolean, pending: Long, queued: () -> Long): Int {
            if (pending < 0L) return -1
            val fill = if (headCapped) minOf(pending, queued().coerceAtLeast(0L)) else pending
            return fill.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
    }
}
