package app.tether.link

/**
 * [TEST-MODE] Steps a stream to its lowest or highest volume. The stream's
 * previous volume is saved once ([SavedVolume]) before the first step, and
 * [back] gives it back.
 */
class TestCallVolume(private val saved: SavedVolume, private val stream: Stream) {
    interface Stream {
        fun get(): Int
        fun set(v: Int)
        val min: Int
        val max: Int
    }

    /** The level the last step read back, so [holds] can tell an intact level
     *  from one moved by someone else. */
    @Volatile private var step: Int? = null

    /**
     * Clearing the token first means that if set or get throws, holds reads false rather than
     * matching a stale level.
     */
    private fun at(v: Int): Int {
        // Clear the ownership token before stepping again.
        step = null
        // The device's prior level, saved only when none is held.
        saved.save(stream.get())
        stream.set(v)
        // The post-step read is the token [holds] compares against.
        return stream.get().also { step = it }
    }

    /** Step to the stream's minimum; returns the level read back. */
    fun lowest(): Int = at(stream.min)

    /** Step to the stream's maximum; returns the level read back. */
    fun highest(): Int = at(stream.max)

    /** True while the level the last step set is still the stream's level. */
    val holds get() = step?.let { it == stream.get() } ?: false

    /** Drop the ownership token and give the saved baseline back. */
    fun back() {
        step = null
        // With nothing saved, the level is left as it is.
        saved.takeBack()?.let(stream::set)
    }
}
