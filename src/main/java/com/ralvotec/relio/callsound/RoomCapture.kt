package com.ralvotec.relio.callsound

/**
 * What an audio source offers the burst path.
 */
interface RoomCapture {
    /** Which kind of capture this is, short enough for a verdict line. */
    val source: String

    /** The capture's state, for display. */
    val state: String?

    /** The fault, if any. */
    val why: String?

    /** How many windows arrived since [since], and whether all of them were zero. */
    fun recent(since: Long): Recent

    /** The level of the newest window in dB, or null before the first. */
    fun levelDb(): Double?

    /** The newest end of the captured span (sys ms). */
    fun coveredTo(): Long

    /** One alpha's amplitude track over [from]..[to] (sys ms); unbounded on a side when omitted. */
    fun track(alpha: Int, from: Long = Long.MIN_VALUE, to: Long = Long.MAX_VALUE): KeyedMatch.Track

    /** The listener for this source. */
    val listener: Listener?

    class Recent(val count: Int, val allZero: Boolean)
}
