package app.tether.helper

/**
 * The direct path: the iPhone's voice on a track pinned to the Telephony Tx output, fed without a
 * gap. The rules that keep that track fed and judge its health once a second.
 */
object DirectPath {

    /** DIRECT carries the call on the direct track; CLASSIC opens the methods one by one. */
    enum class Profile(val wire: String) {
        DIRECT("direct"),
        CLASSIC("classic"),
    }

    /**
     * The run of seconds in which the track took writes without an error. An idle call, a lost position, an
     * error or a second without writes ends it; a second with no write count to compare keeps it as it was.
     */
    fun fedSecond(fed: Int, active: Boolean, positionLost: Boolean, writtenDelta: Long, errDelta: Int): Int = when {
        !active || positionLost || errDelta > 0 -> 0
        writtenDelta < 0L -> fed
        writtenDelta == 0L -> 0
        else -> fed + 1
    }

    /**
     * The run of unhealthy seconds: at least half a second of voice arrived, yet the track underran or
     * played less than half a second. An idle call ends the run; an excused second, or one without the
     * counts to judge, keeps it as it was.
     */
    fun unhealthySecond(
        streak: Int, active: Boolean, excused: Boolean,
        underrunDelta: Int, arrivedDelta: Long, delta: Long, rate: Int,
    ): Int = when {
        !active -> 0
        excused || arrivedDelta < 0L || (underrunDelta < 0 && delta < 0L) -> streak
        arrivedDelta >= rate / 2 && (underrunDelta > 0 || delta in 0L until rate / 2L) -> streak + 1
        else -> 0
    }

    /**
     * Pads the followed track with a frame of silence when no real write came for a frame's time and it
     * holds less than a frame, so that the direct output never runs dry between the iPhone's frames.
     */
    class KeepAlive(private val frame: Int) {
        private var lastNs = -1L

        /** A new track or epoch: nothing is padded until its first real write. */
        @Synchronized
        fun follow(track: Any, epoch: Int) {
            lastNs = -1L
        }

        /** Whether a pad write is due now; a true answer counts as that write. */
        @Synchronized
        fun pad(nowNs: Long, active: Boolean, queuedFrames: Long): Boolean {
            if (!active || lastNs < 0L || queuedFrames >= frame || nowNs - lastNs < FRAME_NS) return false
            lastNs = nowNs
            return true
        }

        /** A real write landed. */
        @Synchronized
        fun real(nowNs: Long) {
            lastNs = nowNs
        }
    }

    /** The iPhone's frames are 20 ms apart. */
    private const val FRAME_NS = 20_000_000L
}
