/*
 * Keeps a capped buffer of raw frames fed by add and answers capture queries from it, while
 * onState copies status fields from JSON into volatile properties that opening clears, keeping
 * frames and source. Queries read a copy-on-write snapshot, so add may run alongside them.
 */
package com.ralvotec.relio.callsound

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class HelperRoomCapture(private val now: () -> Long, private val maxFrames: Int) : RoomCapture {
    override val listener: Listener = Listener.ANDROID_MIC
    @Volatile
    override var source: String = ""
    @Volatile
    override var why: String? = null
    @Volatile
    override var state: String? = null
    @Volatile
    var tried: List<Tried> = emptyList()

    val frames = CopyOnWriteArrayList<RawFrame>()

    fun opening() {
        state = null
        why = null
        tried = emptyList()
    }

    /** Non-zero frames in [from, to), against the number of 20 ms frames that span holds. */
    fun live(from: Long, to: Long): Pair<Int, Int> =
        frames.count { it.t >= from && it.t < to && !it.zero } to ((to - from) / 20).toInt().coerceAtLeast(1)

    fun add(batch: List<RawFrame>) {
        frames.addAll(batch)
        // Drops from the head until the cap holds, so the newest maxFrames frames survive; a cap
        // of zero or less empties the list.
        while (frames.size > maxFrames) frames.removeAt(0)
    }

    fun onState(o: JSONObject) {
        if (o.has("source")) source = o.optString("source")
        if (o.has("why")) why = o.optString("why")
        val array = o.optJSONArray("tried")
        if (array != null) {
            tried = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                .map { Tried(it.optString("source"), it.optBoolean("opened"), it.optInt("live"),
                             if (it.has("silenced")) it.optBoolean("silenced") else null) }
        }
        // Assigned last and unconditionally, so a missing key leaves state as an empty string
        // rather than null.
        state = o.optString("state")
    }

    override fun track(alpha: Int, from: Long, to: Long): KeyedMatch.Track = track(alpha, from, to, -65.0)

    fun track(alpha: Int, from: Long, to: Long, minDb: Double): KeyedMatch.Track =
        KeyedMatch.Track(frames.filter { it.t in from..to }.map { it.feat(alpha) }, 0L, minDb)

    override fun coveredTo(): Long = now()

    override fun recent(since: Long): RoomCapture.Recent {
        val w = frames.filter { it.t >= since }
        // An empty window reports false, so only a non-empty run of zero frames counts as silent.
        return RoomCapture.Recent(w.size, w.isNotEmpty() && w.all { it.zero })
    }

    override fun levelDb(): Double? {
        val last = frames.lastOrNull() ?: return null
        return last.takeIf { now() - it.t <= 1000 }?.rmsDb
    }

    class Tried(val source: String, val opened: Boolean, val live: Int, val silenced: Boolean?)
}
