package app.tether.core

import java.util.HashMap

/** Per-peer LE link-priority pacing, one pacer per peer address. */
class LinkPriorities(
    /** Minimum spacing between link-priority requests. */
    private val minGapMs: Long = 35_000L,
) {
    private val pacers = HashMap<String, PriorityPacer>()

    /**
     * want and due create a pacer on first use. answered and unansweredMs never create one.
     */
    private fun pacer(address: String) =
        pacers.getOrPut(address) { PriorityPacer(minGapMs) }

    /** Asks the peer's pacer for a low or high priority step. */
    @Synchronized
    fun want(address: String, high: Boolean, nowMs: Long) =
        pacer(address).want(high, nowMs)

    /** The peer's next due step. */
    @Synchronized
    fun due(address: String, nowMs: Long) =
        pacers.getOrPut(address) { PriorityPacer(minGapMs) }.due(nowMs)

    /** The peer answered; false if it has no pacer. */
    @Synchronized
    fun answered(address: String): Boolean {
        return pacers[address]?.answered() ?: false
    }

    /** How long the peer has gone unanswered, or -1 if it has no pacer. */
    @Synchronized
    fun unansweredMs(address: String, nowMs: Long) =
        pacers[address]?.unansweredMs(nowMs) ?: -1L

    /** A connection has ended: the peer's next connection starts with a fresh pacer. */
    @Synchronized
    fun connectionDown(address: String) {
        // The next want or due for this address builds a new pacer with minGapMs.
        pacers.remove(address)
    }

    /** Adapter gone. */
    @Synchronized
    fun forget() {
        // Drops every peer's pacer, and with it any pending steps.
        pacers.clear()
    }
}
