package app.tether.helper

/**
 * The iPhone's voice between the app's frames and the injection track. The delay steering keeps
 * what the track holds plus what waits here near [target] samples: a surplus is cut a frame at a
 * time, and each second in which the track ran dry with less than a frame in it raises the target by
 * a frame, up to [MAX_MS].
 */
class UplinkBuffer(private val frame: Int, private val rate: Int, startMs: Int) {

    /** The delay the steering aims at, in samples. */
    @Volatile var target: Int = startMs.coerceIn(frame * 1000 / rate, MAX_MS) * rate / 1000
        private set

    private val queue = ArrayDeque<ShortArray>()
    private var lastUnderruns = -1
    private var raisedNs = Long.MIN_VALUE / 2

    /** Samples that arrived from the app, over the whole run. */
    @Volatile var arrived = 0L
        private set

    /** Samples cut to keep the delay at the target. */
    @Volatile var cut = 0L
        private set

    /** Frames dropped at the one-second capacity. */
    @Volatile var dropped = 0L
        private set

    @Synchronized
    fun push(pcm: ShortArray) {
        arrived += pcm.size
        queue.addLast(pcm)
        // Never more than a second waits: the oldest frames go.
        while (queue.size > rate / frame) { queue.removeFirst(); dropped++ }
    }

    @Synchronized
    fun waiting(): Int = queue.sumOf { it.size }

    /** The next frame for the track, which holds [fill] samples (-1 unknown); null when none waits. */
    @Synchronized
    fun next(fill: Int): ShortArray? {
        if (fill >= 0) {
            var held = fill + waiting()
            while (queue.size > 1 && held - queue.first().size >= target + frame) {
                val dropped = queue.removeFirst().size
                cut += dropped
                held -= dropped
            }
        }
        return queue.removeFirstOrNull()
    }

    /**
     * The track started over in a new epoch ([settled]: after a settle): what waits here beyond the
     * target is cut, since the track holds nothing now. Returns the samples cut.
     */
    @Synchronized
    fun trackReset(nowNs: Long, settled: Boolean): Int {
        var n = 0
        while (queue.size > 1 && waiting() - queue.first().size >= target) n += queue.removeFirst().size
        cut += n
        if (settled) lastUnderruns = -1
        return n
    }

    /** The track's underrun count after a write, with the fill [estimate] of that moment. */
    @Synchronized
    fun noteUnderruns(underruns: Int, nowNs: Long, estimate: Int) {
        val grew = underruns >= 0 && lastUnderruns >= 0 && underruns > lastUnderruns
        if (underruns >= 0) lastUnderruns = underruns
        if (!grew || estimate >= frame || nowNs - raisedNs < 1_000_000_000L) return
        raisedNs = nowNs
        target = minOf(target + frame, MAX_MS * rate / 1000)
    }

    companion object {
        /** The longest delay the steering may grow to. */
        const val MAX_MS = 200
    }
}
