package com.ralvotec.relio

import org.json.JSONObject

/**
 * Pairing state kept between runs, stored as JSON through [encode] and [decode].
 */
data class PairRecord(
    /** When the pairing was last started. */
    val askedAt: Long = 0,
    val by: String = "",
    val last: String = "",
    val why: String = "",
    val lastAt: Long = 0,
    val way: String = "",
    val stopped: Boolean = false,
    val swipes: Int = 0,
    val swipedAt: Long = 0,
    /** Not to ask again until this. */
    val quietUntil: Long = 0,
    /** When a report was last made; see [mayReport]. */
    val reportedAt: Long = 0,
    /** The peer that started the pairing when [by] is [IPHONE], otherwise empty. */
    val peer: String = "",
) {
    /**
     * The keys "asked", "quiet" and "reported" differ from the property names. decode reads these
     * same keys.
     */
    fun encode(): String = JSONObject()
        .put("asked", askedAt).put("by", by).put("last", last).put("why", why).put("lastAt", lastAt)
        .put("way", way).put("stopped", stopped).put("swipes", swipes)
        .put("swipedAt", swipedAt).put("quiet", quietUntil).put("reported", reportedAt).put("peer", peer)
        .toString()

    /**
     * A pairing started by [by] at [now]; clears the stopped flag, the swipes
     * and the quiet mark.
     */
    fun started(by: String, now: Long, peer: String = ""): PairRecord = copy(
        askedAt = now, by = by, stopped = false, swipes = 0, swipedAt = 0, quietUntil = 0,
        // Only a pairing started by an iPhone keeps its peer.
        peer = if (by == IPHONE) peer else "",
    )

    /** Whether this pairing was started by the iPhone [peer]. */
    fun startedBy(peer: String): Boolean = by == IPHONE && this.peer == peer

    /** Whether this pairing is not tied to a peer other than [peer]. */
    fun concerns(peer: String?): Boolean = by != IPHONE || this.peer.isEmpty() || this.peer == peer

    /** Stops asking: clears [askedAt] and sets [stopped]. */
    fun notNow(): PairRecord = copy(askedAt = 0, stopped = true)

    /**
     * A null why is stored as an empty string.
     */
    fun ended(way: String, e: PairEnd, now: Long): PairRecord = copy(
        last = e.result, why = e.why ?: "", lastAt = now, way = way,
    )

    /**
     * Counts a swipe; swipes less than [SWIPES_MS] apart add up, and a second
     * one sets the quiet mark [QUIET_MS] ahead.
     */
    fun swiped(now: Long): PairRecord {
        // A gap below zero (clock set back) counts as not near. Swipes at 0 and 20 minutes give a
        // count of 2. One 35 minutes after that starts again at 1.
        val near = now - swipedAt in 0 until SWIPES_MS
        val count = if (near) swipes + 1 else 1
        // A count of 1 keeps the existing quiet mark.
        return copy(swipes = count, swipedAt = now,
            quietUntil = if (count >= 2) now + QUIET_MS else quietUntil)
    }

    /** Stopped, or before the quiet mark. */
    fun quiet(now: Long): Boolean = stopped || now < quietUntil

    /** Whether a pairing started less than [SWIPES_MS] ago is still going. */
    fun resumes(now: Long): Boolean =
        !stopped && askedAt > 0 && now - askedAt in 0 until SWIPES_MS

    /** Whether [REPORT_EVERY_MS] has passed since the last report. */
    fun mayReport(now: Long): Boolean = now - reportedAt !in 0 until REPORT_EVERY_MS

    companion object {
        /**
         * The values stored in by.
         */
        const val ANDROID = "android"
        const val IPHONE = "iphone"

        /** Swipes closer together than this are counted together. */
        const val SWIPES_MS = 30L * 60 * 1000

        // How long the quiet mark lasts.
        const val QUIET_MS = 24L * 60 * 60 * 1000

        // The least time between two reports.
        const val REPORT_EVERY_MS = 24L * 60 * 60 * 1000

        /**
         * Null, malformed JSON or any other failure gives a default record. Missing keys read as
         * 0, "" or false.
         */
        fun decode(s: String?): PairRecord = try {
            if (s == null) PairRecord() else JSONObject(s).run {
                // These arguments are positional, so their order must match the constructor's.
                PairRecord(
                    optLong("asked"), optString("by"), optString("last"), optString("why"),
                    optLong("lastAt"), optString("way"), optBoolean("stopped"),
                    optInt("swipes"), optLong("swipedAt"), optLong("quiet"),
                    optLong("reported"), optString("peer"),
                )
            }
        } catch (_: Throwable) {
            PairRecord()
        }
    }
}
