package com.ralvotec.relio.callsound

/**
 * One clock over a call's whole span, built from repeated syncs. Every measurement is a
 * [HoldProbe.Ping]; each batch yields one clock through [HoldProbe.clock]. The drift between the
 * syncs is fitted as one slope, and a span is mapped through the sync whose priced slack is lowest.
 */
class RemoteClock {
    class Sync(val at: Long, val offset: Long, val rtt: Long, val spread: Long)

    class Map(private val s: Sync, private val drift: Double, val slackMs: Long) {
        val rttMs: Long get() = s.rtt

        /**
         * Drift is applied over the distance from the sync time. With offset 1000, drift 1e-5 and
         * t 100000 ms past at, this gives t + 1001.
         */
        fun toAndroid(t: Long) = s.offset + t + Math.round(drift * (t - s.at))

        /**
         * This is an approximate inverse of toAndroid. The drift term is taken at u rather than t,
         * which only differs by drift squared times the distance.
         */
        fun toIphone(a: Long): Long {
            val u = a - s.offset
            return u - Math.round(drift * (u - s.at))
        }
    }

    private val syncs = ArrayList<Sync>()

    /** Fold one batch in, timed at the midpoint of the lowest-round-trip ping among the first five
     *  usable ones. False when it cannot be used. */
    @Synchronized
    fun add(pings: List<HoldProbe.Ping>): Boolean {
        val c = HoldProbe.clock(pings) ?: return false
        val best = pings.filter { it.gotMs >= it.sentMs && it.rttMs <= 2_000L }
            .take(5).minByOrNull { it.rttMs } ?: return false
        // The sync is timed at the midpoint of the chosen ping. For example, a ping sent at 1000
        // and received at 1040 gives at = 1020.
        syncs.add(Sync((best.sentMs + best.gotMs) / 2, c.offsetMs, c.rttMs, c.spreadMs))
        // Only the newest MAX_SYNCS are kept, and the oldest are dropped first, so the drift fit
        // covers the recent stretch.
        while (syncs.size > MAX_SYNCS) syncs.removeAt(0)
        return true
    }

    @Synchronized fun size() = syncs.size

    @Synchronized fun best(): HoldProbe.Clock? =
        syncs.minByOrNull { it.rtt }?.let { HoldProbe.Clock(it.offset, it.rtt, it.spread) }

    /** ms the clocks gain on each other per ms: the least-squares slope of offset over time across
     *  the syncs, clamped to [MAX_DRIFT]. Zero with fewer than three syncs or no spread in time. */
    @Synchronized fun drift(): Double {
        if (syncs.size < 3) return 0.0
        val mt = syncs.map { it.at.toDouble() }.average()
        val mo = syncs.map { it.offset.toDouble() }.average()
        var st = 0.0
        var so = 0.0
        for (s in syncs) {
            so += (s.at - mt) * (s.offset - mo)
            st += (s.at - mt) * (s.at - mt)
        }
        // When all syncs share nearly one time, the slope is undefined, so drift stays zero
        // instead of dividing by almost nothing.
        if (st < 1.0) return 0.0
        return (so / st).coerceIn(-MAX_DRIFT, MAX_DRIFT)
    }

    /**
     * Maps the span [from]..[to] through one sync: among the syncs within [NEAR_MS] of the span the
     * one with the lowest priced slack, else the closest one. Null with no sync.
     */
    @Synchronized
    fun map(from: Long, to: Long): Map? {
        val cur = syncs.lastOrNull() ?: return null
        val a = from - cur.offset // the span's ends on the newest sync's clock
        val b = to - cur.offset
        val dr = drift()
        val inSome = syncs.filter { away(a, b, it) <= NEAR_MS }
        val near = inSome.minByOrNull { slack(dr, a, b, it) }
            ?: syncs.minByOrNull { away(a, b, it) }!!
        // Example: rtt 40, drift 0, a sync at 10000 and a span 0..30000 give 20 + round(5e-5 ×
        // 20000) + 20 = 41 ms.
        val priced = slack(dr, a, b, near)
        return Map(near, dr, priced)
    }

    /** How far a sync sits outside the span [a]..[b]; 0 inside it. */
    private fun away(a: Long, b: Long, s: Sync) =
        when { s.at < a -> a - s.at; s.at > b -> s.at - b; else -> 0L }

    /** Priced error bound of a map through [s]: half its round trip, the drift plus [DRIFT] over the
     *  farther end of the span, and [IN_SLACK_MS]. */
    private fun slack(dr: Double, a: Long, b: Long, s: Sync): Long =
        (s.rtt + 1) / 2 + Math.round((Math.abs(dr) + DRIFT) * maxOf(Math.abs(s.at - a), Math.abs(s.at - b))) + IN_SLACK_MS

    companion object {
        const val MAX_DRIFT = 0.0001 // clamp on the fitted drift (ms per ms)
        const val DRIFT = 5e-05 // drift assumed on top of the fitted one when pricing slack (ms per ms)
        const val IN_SLACK_MS = 20L // fixed margin added to every slack
        const val NEAR_MS = 60_000L // how far from a span a sync may sit and still be ranked by slack
        private const val MAX_SYNCS = 32
    }
}
