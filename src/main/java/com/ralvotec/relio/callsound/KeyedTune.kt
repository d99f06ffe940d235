package com.ralvotec.relio.callsound

import java.util.Random

import org.json.JSONArray
import org.json.JSONObject

object KeyedTune {
    // Key-up alphabet (Hz).
    val U = doubleArrayOf(875.0, 1415.0, 1815.0, 2325.0)

    // Key-down alphabet (Hz).
    val D = doubleArrayOf(1170.0, 1665.0, 1965.0, 2785.0)

    const val NOTE_MS = 120

    // ── Levels (dBFS) ──
    const val EAR_DBFS = -6.0
    const val U_DBFS = -14.0
    const val OFF_DBFS = -3.0

    // ── Spacing law ──
    const val MIN_HZ = 700.0
    const val MAX_HZ = 3300.0
    const val MAINS_GAP_HZ = 10.0 // Hz to the nearest 50/60 Hz harmonic
    const val SIGNAL_GAP_HZ = 100.0 // Hz to each signal tone
    const val PROGRESS_GAP_HZ = 40.0 // Hz to any call-progress tone
    const val HOLD_GAP_HZ = 90.0 // Hz to any hold-tune note or its octave
    const val SAME_ALPHABET_GAP_HZ = 300.0 // Hz between two notes of one alphabet
    const val CROSS_ALPHABET_GAP_HZ = 140.0 // Hz, U vs D

    val TIMING = HoldProbe.Timing(1200L, 2400L, 1600L, 3600L, 1200L)
    val SIGNALS = doubleArrayOf(2100.0, 2600.0)
    val PROGRESS = doubleArrayOf(425.0, 440.0, 480.0, 620.0, 1100.0)

    // Every spacing-law violation of the two alphabets; empty means they are clear.
    fun violations(
        u: DoubleArray = U,
        d: DoubleArray = D,
    ): List<String> {
        val out = mutableListOf<String>()
        for ((nm, alpha) in listOf("U" to u, "D" to d)) {
            for (f in alpha) {
                if (f < MIN_HZ || f > MAX_HZ) {
                    out += "$nm $f Hz is outside $MIN_HZ-$MAX_HZ Hz"
                }
                for (m in listOf(50.0, 60.0)) {
                    // Nearest multiple of m. For example, 875/50 = 17.5 rounds to 18, giving 900
                    // Hz, which is 25 Hz away and clears MAINS_GAP_HZ.
                    val h = Math.round(f / m) * m
                    if (Math.abs(f - h) < MAINS_GAP_HZ) {
                        out += "$nm $f Hz is within $MAINS_GAP_HZ Hz of the ${h.toInt()} Hz mains harmonic"
                    }
                }
                for (s in SIGNALS) if (Math.abs(f - s) < SIGNAL_GAP_HZ) {
                    out += "$nm $f Hz is within $SIGNAL_GAP_HZ Hz of $s Hz"
                }
                for (p in PROGRESS) if (Math.abs(f - p) < PROGRESS_GAP_HZ) {
                    out += "$nm $f Hz is near the $p Hz call-progress tone"
                }
                // Each hold note is checked at its own pitch and at twice that pitch.
                for (h in HoldProbe.NOTES) for (p in doubleArrayOf(h, 2 * h)) if (Math.abs(f - p) < HOLD_GAP_HZ) {
                    out += "$nm $f Hz is within $HOLD_GAP_HZ Hz of the hold tune's $p Hz"
                }
            }
            // This checks every pair within one alphabet. A frequency can appear in several
            // messages, because every breach is listed.
            for (i in alpha.indices) for (j in i + 1 until alpha.size) {
                if (Math.abs(alpha[i] - alpha[j]) < SAME_ALPHABET_GAP_HZ) {
                    out += "$nm ${alpha[i]} and ${alpha[j]} Hz are closer than $SAME_ALPHABET_GAP_HZ Hz"
                }
            }
        }
        for (a in u) {
            for (b in d) if (Math.abs(a - b) < CROSS_ALPHABET_GAP_HZ) out += "U $a and D $b Hz are closer than $CROSS_ALPHABET_GAP_HZ Hz"
        }
        return out
    }

    // Number of notes needed to cover lenMs, rounded up.
    fun notes(
        lenMs: Long,
        noteMs: Int = NOTE_MS,
    ): Int = ((lenMs + noteMs - 1) / noteMs).toInt()

    // Random indices with no two adjacent equal, re-drawn until none of the
    // avoided patterns occurs in the sequence.
    fun sequence(
        rnd: Random,
        n: Int,
        size: Int = U.size,
        avoid: List<IntArray> = emptyList(),
    ): IntArray {
        // There is no retry limit. Drawing repeats until the sequence contains none of the avoided
        // patterns.
        while (true) {
            val s = IntArray(n)
            for (i in 0 until n) {
                var v = rnd.nextInt(size)
                // Shifting by 1..size-1 modulo size can never land back on the previous value.
                // With size 4 and a previous value of 2, a repeat of 2 becomes 3, 0 or 1. This
                // needs size >= 2, because nextInt(0) throws.
                if (i > 0 && v == s[i - 1]) v = (v + 1 + rnd.nextInt(size - 1)) % size
                s[i] = v
            }
            if (avoid.any { contains(s, it) }) continue
            return s
        }
    }

    fun contains(
        seq: IntArray,
        pattern: IntArray,
    ): Boolean {
        // An empty pattern would make all{} true at every position, so it would match every
        // sequence and sequence() would never return.
        if (pattern.isEmpty()) return false
        // If the pattern is longer than seq, this range is empty and the result is false.
        for (i in 0..seq.size - pattern.size) if (pattern.indices.all { seq[i + it] == pattern[it] }) return true
        return false
    }

    class Keyed(val event: HoldProbe.Event, val seq: IntArray, val cut: Boolean = false)

    // One random key sequence per schedule event, sized to the event's length.
    fun keyed(rnd: Random, s: HoldProbe.Schedule, avoid: List<IntArray> = emptyList()): List<Keyed> =
        s.events.map { Keyed(it, sequence(rnd, notes(it.lenMs), U.size, avoid)) }

    // The media plan: control events carry no sequence; keyed events get an
    // explicit level when offDbfs is given.
    fun plan(
        id: Int,
        events: List<Keyed>,
        alphabet: DoubleArray,
        sink: String,
        dbfs: Double,
        endMs: Long,
        offDbfs: Double? = null,
    ): JSONObject =
        JSONObject()
            .put("id", id)
            .put("end", endMs)
            .put("sink", sink)
            .put("key", JSONObject().put("alphabet", JSONArray(alphabet.toList())).put("noteMs", NOTE_MS).put("dbfs", dbfs))
            .put(
                "events",
                JSONArray(
                    events.map {
                        JSONObject()
                            .put("at", it.event.atMs)
                            .put("len", it.event.lenMs)
                            .put("kind", it.event.kind.wire)
                            .also { obj ->
                                if (it.event.kind != HoldProbe.Kind.CONTROL) {
                                    // Every non-CONTROL kind carries a sequence, but only KEYED
                                    // takes the offDbfs level.
                                    obj.put("seq", JSONArray(it.seq.toList()))
                                }
                                if (it.event.kind == HoldProbe.Kind.KEYED && offDbfs != null) obj.put("dbfs", offDbfs)
                            }
                    },
                ),
            )

    // Command that opens feature analysis for both alphabets.
    fun featOpen(
        id: Int,
        room: Boolean,
        down: Boolean,
        sources: List<String>,
        capMs: Long,
        live: Boolean = false,
    ): JSONObject =
        JSONObject()
            .put("op", "open")
            .put("id", id)
            .put("room", room)
            .put("down", down)
            .put("sources", JSONArray(sources))
            .put("alphabets", JSONObject().put("u", JSONArray(U.toList())).put("d", JSONArray(D.toList())))
            .put("capMs", capMs)
            .also { if (live) it.put("live", true) }

    fun featClose(id: Int): JSONObject = JSONObject().put("op", "close").put("id", id)

    // Parses a feature batch for this id; null when the id, the frames or the
    // timestamp don't match. Frames shorter than 12 values are skipped.
    fun frames(
        o: JSONObject,
        id: Int,
        alpha: Int,
    ): List<KeyedMatch.Feat>? {
        if (o.optInt("id", -1) != id) return null
        val arr = o.optJSONArray("f") ?: return null
        // Long.MIN_VALUE marks a missing "t", so a batch without a timestamp is rejected while t =
        // 0 is still accepted.
        val t = o.optLong("t", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE } ?: return null
        // Frame i is stamped t + i*hop. With a hop of 20, frame 3 falls at t + 60.
        val hop = o.optInt("hop", 20).coerceIn(10, 40) // clamp the hop hint
        val est = o.optBoolean("est", false)
        val out = mutableListOf<KeyedMatch.Feat>()
        for (i in 0 until arr.length()) {
            // The row layout needs at least 12 values. Rows that are shorter or are not arrays are
            // dropped without affecting the rest.
            val r = arr.optJSONArray(i)?.takeIf { it.length() >= 12 } ?: continue
            // alpha must be 0 or 1. For 0, raw is 2..5, other is 7..10 and the extra value is at
            // 6. For 1, raw is 7..10, other is 2..5 and the extra value is at 11.
            val raw = alpha * 5 + 2 // raw strip of the chosen alphabet
            val other = (1 - alpha) * 5 + 2 // raw strip of the other alphabet
            out +=
                KeyedMatch.Feat(
                    t + i.toLong() * hop,
                    r.optDouble(0),
                    r.optDouble(1) != 0.0,
                    DoubleArray(4) { r.optDouble(raw + it) },
                    r.optDouble(alpha * 5 + 6),
                    est,
                    DoubleArray(4) { r.optDouble(other + it) },
                )
        }
        return out
    }
}
