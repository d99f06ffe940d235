package app.tether.adb

/**
 * Marks a boot as a string and tells whether a stored mark belongs to a given
 * boot: same boot count, and start times within START_SLACK_MS of each other.
 */
object TcpModeBoot {

    /** How far apart two readings of the same boot's start time may be. */
    const val START_SLACK_MS = 10L * 60_000

    /** A boot taken apart for comparing, not for showing. */
    data class Boot(
        /** The boot count, or a negative one where it is not known. */
        val count: Int,
        /** When this boot started, in milliseconds. */
        val startMs: Long,
    ) {
        /**
         * Only a known boot can match a mark.
         */
        val known: Boolean get() = count >= 0
    }

    /**
     * The mark for a boot: the boot count, then the second it started,
     * joined by '@'.
     */
    fun marker(b: Boot): String = "${b.count}@${Math.floorDiv(b.startMs, 1000L)}"

    /**
     * Is this mark this boot? Never for a boot whose count is not known, or for
     * a mark that cannot be read.
     */
    fun matches(marker: String?, b: Boot): Boolean {
        if (!b.known) return false
        val m = marker ?: return false
        val cut = m.indexOf('@')
        if (cut <= 0) return false        // no '@', or no count before it
        // A negative count, as marked for a boot whose count was not known, never matches.
        val count = m.substring(0, cut).toIntOrNull()?.takeIf { it >= 0 } ?: return false
        val ms = m.substring(cut + 1).toLongOrNull() ?: return false
        // The seconds go back to milliseconds: "3@1000" matches count 3 with a start from 400_000
        // to 1_600_000 ms. The up to 999 ms dropped by floorDiv stays well inside the slack.
        return count == b.count && Math.abs(ms * 1000L - b.startMs) <= START_SLACK_MS
    }
}
