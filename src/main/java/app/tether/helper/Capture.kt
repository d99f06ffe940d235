package app.tether.helper

/**
 * The defaults (-1, 0, false, no-op) mean the backend cannot say or do that, and callers must
 * treat them as unknown.
 */
interface Capture {
    /** The backend's name, written into the log lines. */
    val name: String

    /** Blocking read, interrupted by [stop]. Short count = ended. */
    fun read(buf: ShortArray): Int

    /** The buffer the endpoint actually granted, in frames. */
    fun bufferFrames(): Int

    /** The device's capture read position in frames, or -1 where the backend has none. */
    fun timestampFrames(): Long = -1L

    /** All frames the device has captured so far, or -1 where the backend cannot say. */
    fun capturedFrames(): Long = -1L

    /**
     * Frames sitting between the device's read position and ours, or -1 where
     * the backend has no position to read.
     */
    fun backlogFrames(): Int = -1

    /**
     * Drain up to [max] frames waiting between the device's read position and
     * ours, and say how many were dropped. 0 where the backend cannot.
     */
    fun drain(max: Int): Int = 0

    /**
     * Ends the capture: a [read] blocked at the time returns a short count.
     */
    fun stop()

    /** Stop the device without closing it. */
    fun halt() {}

    /** Has the capture been closed. */
    fun closed(): Boolean = false
}
