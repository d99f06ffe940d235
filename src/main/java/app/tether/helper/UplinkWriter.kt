package app.tether.helper

/**
 * The per-buffer unit of the loop: follows whatever track the buffer holds
 * (fill watch, clock and keep-alive resets, track/epoch change markers) and
 * does the bookkeeping for each write.
 */
class UplinkWriter(
    private val frame: Int,
    private val rate: Int,
    val clock: ClockRate,
    private val headCappedFor: (Inject) -> Boolean
) {
    /**
     * FIRST is the first track ever followed, TRACK a switch to another track, and EPOCH the same
     * track in a new epoch.
     */
    enum class Change { NONE, FIRST, TRACK, EPOCH }

    /** The followed track. */
    @Volatile
    private var track: Inject? = null
    /** Dry-streak watch for the followed track. */
    @Volatile
    private var fillOf: InjectFill? = null
    // The followed track's epoch and settle count as of the last follow.
    @Volatile
    private var epoch = 0
    private var settles = 0
    private val keepAlive: DirectPath.KeepAlive = DirectPath.KeepAlive(frame)

    /** Writes since the last track, epoch or activation change. */
    var writes = 0
        private set

    /** Writes since the last track change or activation. */
    var startWrites = 0
        private set

    /** Result of the buffer's last track reset; 0 after a track change. */
    var lastCut = 0
        private set

    /**
     * Follow this buffer's current track: a new track gets a fresh fill watch
     * and keep-alive; an epoch change resets the writes, the clock and the
     * fill watch, and resets the buffer's track state.
     */
    fun follow(inj: Inject, buf: UplinkBuffer, nowNs: Long): Change {
        val previous = track
        return when {
            // Tracks are told apart by identity, not equality.
            inj !== previous -> {
                val firstEpoch = inj.epoch
                fillOf = InjectFill(headCappedFor(inj), frame)
                epoch = firstEpoch
                settles = inj.settles
                track = inj
                lastCut = 0
                keepAlive.follow(inj, firstEpoch)
                // The very first track keeps the write counts and the clock as they are; only a
                // switch from another track resets them.
                if (previous == null) return Change.FIRST
                writes = 0
                startWrites = 0
                clock.reset()
                Change.TRACK
            }
            else -> {
                val seenEpoch = inj.epoch
                if (seenEpoch == epoch) return Change.NONE
                // A changed settle count tells the buffer a settle happened.
                val settled = inj.settles != settles
                settles = inj.settles
                writes = 0
                clock.reset()
                // The fill watch restarts for the new epoch and is capped again if the head is
                // still capped.
                fillOf?.run {
                    newEpoch()
                    if (headCappedFor(inj)) cap()
                }
                keepAlive.follow(inj, seenEpoch)
                // Keeps what the buffer's reset returned for this epoch change.
                lastCut = buf.trackReset(nowNs, settled)
                // The epoch is stored last: until this store, fill() answers -1 for this track.
                epoch = seenEpoch
                Change.EPOCH
            }
        }
    }

    /**
     * The estimated fill of [inj], or -1 while it is null or settling, or
     * while it is the followed track and its epoch has moved on.
     */
    fun fill(inj: Inject?): Int {
        if (inj == null || holds(inj)) return -1
        // A followed track whose epoch has moved on gets no estimate until follow() catches up.
        if (inj === track && inj.epoch != epoch) return -1
        return InjectFill.estimate(headCapped(inj), inj.pendingFrames()) {
            inj.queuedFrames()
        }
    }

    /**
     * Whether [inj]'s head is capped: by [headCappedFor], or, for the
     * followed track, by its fill watch.
     */
    fun headCapped(inj: Inject): Boolean {
        // The external cap decides first. The fill watch can only add a cap, and only for the
        // followed track.
        if (!headCappedFor(inj)) {
            if (inj === track) {
                val watch = fillOf
                if (watch != null && watch.headCapped) return true
            }
            return false
        }
        return true
    }

    /** Restarts the write counts. */
    fun activated() {
        writes = 0
        startWrites = 0
    }

    /** Whether the keep-alive wants a pad write now. */
    fun pad(inj: Inject, nowNs: Long, active: Boolean): Boolean =
        keepAlive.pad(nowNs, active, inj.queuedFrames())

    /**
     * One real write landed: update the clock and keep-alive and, from the
     * 50th write on, feed the dry-streak watch. Returns a diagnostic line for
     * the loop to log when the watch trips, else `null`.
     */
    fun wrote(inj: Inject, buf: UplinkBuffer, nowNs: Long): String? {
        keepAlive.real(nowNs)
        clock.mark(nowNs, inj.playedFrames())
        startWrites++
        if (++writes < 50) return null
        // Only the watch of the followed track counts.
        val watch = fillOf.takeIf { inj === track } ?: return null
        val pending = inj.pendingFrames()
        // Queued frames are read once, so the estimate and the watch see the same value.
        val queued = inj.queuedFrames()
        val underruns = inj.underruns()
        buf.noteUnderruns(underruns, nowNs, watch.estimate(pending) { queued })
        val trip = watch.observe(nowNs, underruns, pending, queued, buf.target)
            ?: return null
        return "uplink: the ${inj.name} track ran dry in 3 seconds in a row " +
            "(${trip.dry} times in the last) while its play position said it held " +
            "at least ${trip.tsSamples.ms()} ms and stood ${trip.overSamples.ms()} ms " +
            "or more behind its head position at every look, all but a frame of " +
            "the delay steering's target (up to ${trip.targetSamples.ms()} ms): the " +
            "steering kept the track short; it now counts no more than the track " +
            "holds (a stale timestamp, or an output delay as long as the target)"
    }

    /** Whether [inj] is settling. */
    fun holds(inj: Inject?): Boolean = inj != null && inj.settling()

    /**
     * Samples to ms, multiplied as Long so large counts cannot overflow Int: 8000 samples at 16000
     * Hz give 500 ms.
     */
    private fun Int.ms() = (toLong() * 1000 / rate).toInt()

    companion object {
        const val HOLD_POLL_MS = 5L
    }
}
