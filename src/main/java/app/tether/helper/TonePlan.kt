package app.tether.helper

import org.json.JSONObject

/**
 * A tone plan parsed from JSON: timed events, validated here before anything plays.
 *
 * - BURST: a sounding tone.
 * - CONTROL: an event that plays nothing.
 * - KEYED: a sounding tone whose notes come from the plan's key; not allowed on the earpiece.
 */
class TonePlan(
    val id: Int,
    val events: List<Ev>,
    val endMs: Long,
    val key: Key? = null,
    val sink: String = UPLINK,
) {

    class Ev(val atMs: Long, val lenMs: Long, val kind: String,
             val seq: IntArray? = null /* indices into the key's alphabet, one per note window */,
             val dbfs: Double? = null /* a level, allowed on KEYED events only */) {
        val endMs get() = atMs + lenMs
        /** Control events play nothing. */
        val sounds get() = kind != "control"
    }

    class Key(val alphabet: DoubleArray /* Hz */, val noteMs: Int, val dbfs: Double)

    companion object {
        const val CONTROL = "control"
        const val BURST = "burst"
        const val KEYED = "keyed"
        const val KEY_MIN_HZ = 300.0
        const val KEY_MAX_HZ = 3400.0
        const val KEY_MIN_NOTES = 2
        const val KEY_MAX_NOTES = 6
        const val KEY_MIN_NOTE_MS = 80
        const val KEY_MAX_NOTE_MS = 250
        const val KEY_MAX_SEQ = 64
        const val KEY_MIN_DBFS = -40.0
        const val KEY_MAX_DBFS = -3.0
        const val UPLINK = "uplink"
        const val EARPIECE = "earpiece"
        const val MAX_EVENTS = 12
        const val MAX_END_MS = 60_000L
        const val MAX_LEN_MS = 5_000L // per event
        const val MIN_LEN_MS = 100L
        val KINDS = setOf(BURST, CONTROL, KEYED)
        val SINKS = setOf(UPLINK, EARPIECE)

        /** null if the plan is malformed or out of bounds */
        fun parse(o: JSONObject): TonePlan? = runCatching {
            val id = o.getInt("id")
            val evs = o.getJSONArray("events")
            if (id <= 0 || evs.length() !in 1..MAX_EVENTS) return@runCatching null
            val key = o.optJSONObject("key")?.let { k ->
                val alpha = k.getJSONArray("alphabet")
                // A failed require throws, and runCatching turns that into null, the same as an
                // explicit return of null.
                require(alpha.length() in KEY_MIN_NOTES..KEY_MAX_NOTES)
                val hz = DoubleArray(alpha.length()) { i -> alpha.getDouble(i) }
                hz.forEach { require(it in KEY_MIN_HZ..KEY_MAX_HZ) }
                val noteMs = k.getInt("noteMs")
                require(noteMs in KEY_MIN_NOTE_MS..KEY_MAX_NOTE_MS)
                // A missing level defaults to -14 dBFS, which lies within the allowed range.
                val dbfs = k.optDouble("dbfs", -14.0)
                require(dbfs in KEY_MIN_DBFS..KEY_MAX_DBFS)
                Key(hz, noteMs, dbfs)
            }
            val sink = o.optString("sink", UPLINK)
            if (sink !in SINKS) return@runCatching null
            val list = List(evs.length()) { i ->
                val e = evs.getJSONObject(i)
                // A missing at, len or kind throws, so the whole plan yields null.
                Ev(e.getLong("at"), e.getLong("len"), e.getString("kind"),
                    e.optJSONArray("seq")?.let { a -> IntArray(a.length()) { j -> a.getInt(j) } },
                    if (e.has("dbfs")) e.getDouble("dbfs") else null)
            }
            // Events must be ordered by start and must not overlap; the cursor is the last end.
            var cursor = 0L
            list.forEach { e ->
                if (e.kind !in KINDS || e.atMs < cursor) return@runCatching null
                if (e.lenMs !in MIN_LEN_MS..MAX_LEN_MS) return@runCatching null
                if (sink == "earpiece" && e.kind == KEYED) return@runCatching null
                val dbfs = e.dbfs
                // A per-event level is allowed only on a KEYED event in a plan with a key, and it
                // must still lie within the key's dbfs range.
                if (dbfs != null && (key == null || e.kind != KEYED || dbfs !in KEY_MIN_DBFS..KEY_MAX_DBFS))
                    return@runCatching null
                if (key == null) { if (e.seq != null) return@runCatching null }
                else if (e.sounds) {
                    // With a key, every sounding event needs a seq, BURST as well as KEYED. For
                    // example, len 450 with noteMs 200 needs exactly 3 entries, each a valid
                    // alphabet index.
                    val s = e.seq ?: return@runCatching null
                    // one note per started note window
                    require(s.size == ((e.lenMs + key.noteMs - 1) / key.noteMs).toInt() &&
                        s.size <= KEY_MAX_SEQ)
                    s.forEach { require(it in key.alphabet.indices) }
                } else if (e.seq != null) return@runCatching null
                cursor = e.endMs }
            // The plan's end defaults to the last event's end and may not cut it short.
            val end = o.optLong("end", cursor)
            // If events end at 2_500, an end of 2_000 is rejected, and no end may pass 60_000.
            if (end !in cursor..MAX_END_MS) return@runCatching null
            TonePlan(id, list, end, key, sink)
        }.getOrNull()
    }
}
