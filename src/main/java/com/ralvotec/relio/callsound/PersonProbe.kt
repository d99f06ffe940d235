package com.ralvotec.relio.callsound

import app.tether.helper.CallAudio
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Person mode: a beep train is played into the call, and the person on the other end
 * answers with a DTMF key (1 = heard the beeps, 2 = heard nothing), which is detected here.
 */
object PersonProbe {

    /** Tone of each beep. */
    const val BEEP_HZ = 1000.0
    /** Length and level of each beep. */
    const val BEEP_MS = 150
    const val BEEP_DBFS = -12.0
    /** Silence between two beeps. */
    const val BEEP_GAP_MS = 150

    /** How long a key is awaited. */
    const val WINDOW_MS = 8_000L
    const val MIN_REACTION_MS = 300

    /** Frames quieter than this hold no key. */
    const val MIN_RMS = 25.0
    /** Per-row and per-column component floor, normalized. */
    const val MIN_COMPONENT = 0.3
    /** The winner must stand this far over the runner-up of its group. */
    const val DOMINANCE = 2.0
    /** Largest level difference allowed between the row and the column tone. */
    const val MAX_TWIST_DB = 10.0
    /** Consecutive equal frames that confirm a press. */
    const val HOLD_FRAMES = 2

    const val REPEAT_MS = 4_000L

    const val YES: Char = '1'
    const val NO: Char = '2'

    private val ROWS = doubleArrayOf(697.0, 770.0, 852.0, 941.0)
    private val COLS = doubleArrayOf(1209.0, 1336.0, 1477.0, 1633.0)
    private val KEYS = arrayOf("123A", "456B", "789C", "*0#D")

    /** The beep train: [n] beeps (1 to 9) of [BEEP_MS] at [BEEP_GAP_MS] gaps,
     *  with 5 ms raised-cosine edges so no edge clicks. */
    fun beeps(n: Int, rate: Int): ShortArray {
        val beeps = n.coerceIn(1, 9)
        // At 8000 Hz, len and gap are 1200 samples and ramp is 40. For n = 3 the train is 3·1200 +
        // 2·1200 = 6000 samples, or 750 ms.
        val len = rate * BEEP_MS / 1000
        val gap = rate * BEEP_GAP_MS / 1000
        // -12 dBFS is a factor of about 0.251, so the peak is about 8225 of 32767.
        val amp = Short.MAX_VALUE * 10.0.pow(BEEP_DBFS / 20.0)
        val ramp = rate * 5 / 1000
        val out = ShortArray(beeps * len + gap * (beeps - 1))
        for (b in 0 until beeps) {
            val start = b * (len + gap)
            for (i in 0 until len) {
                val edge = when {
                    i < ramp -> 0.5 - 0.5 * cos(PI * i / ramp)
                    i > len - ramp -> 0.5 - 0.5 * cos(PI * (len - i) / ramp)
                    else -> 1.0
                }
                out[start + i] =
                    (amp * edge * sin(2 * PI * BEEP_HZ * i / rate)).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }
        return out
    }

    /** The DTMF key held in one Goertzel frame, or null: level, component floor,
     *  dominance and twist must all pass. */
    fun keyOf(f: ShortArray, rate: Int): Char? {
        val rms = CallAudio.rms(f, f.size)
        if (rms < MIN_RMS) return null
        // A sine of amplitude A has rms A/√2. This scaling makes the floor relative to the frame's
        // level rather than its loudness.
        val norm = sqrt(2.0) / rms
        val rows = DoubleArray(ROWS.size) { CallAudio.goertzel(f, f.size, ROWS[it], rate) * norm }
        val cols = DoubleArray(COLS.size) { CallAudio.goertzel(f, f.size, COLS[it], rate) * norm }
        val r = rows.indices.maxBy { rows[it] }
        val c = cols.indices.maxBy { cols[it] }
        if (rows[r] < MIN_COMPONENT || cols[c] < MIN_COMPONENT) return null
        // Exactly one dominant tone in each group.
        if (rows[r] < DOMINANCE * rows.indices.filter { it != r }.maxOf { rows[it] }) return null
        if (cols[c] < DOMINANCE * cols.indices.filter { it != c }.maxOf { cols[it] }) return null
        // Twist: the row and the column tone may differ by at most MAX_TWIST_DB.
        val twist = 20 * log10(rows[r] / cols[c])
        if (abs(twist) > MAX_TWIST_DB) return null
        return KEYS[r][c]
    }

    data class Key(val key: Char, val frame: Int)

    /** The first key held for [HOLD_FRAMES] frames in a row from frame [from], with the frame
     *  its run began on; null when the frames run out. */
    fun detect(frames: (Int) -> ShortArray?, from: Int, rate: Int): Key? {
        var run = 0
        var held = -1
        var slot: Char? = null
        /**
         * A negative start is clamped to frame 0.
         */
        var i = max(0, from)
        while (true) {
            // The frames source must end with null at some point. Otherwise the loop only ends on
            // a confirmed key.
            val f = frames(i) ?: return null
            val k = keyOf(f, rate)
            // A different key or no key restarts the run. held keeps the frame where the current
            // run began.
            if (k != null && k == slot) run++ else { slot = k; held = i; run = if (k != null) 1 else 0 }
            if (k != null && run >= HOLD_FRAMES) return Key(k, held)
            i++
        }
    }

    data class Answer(val key: Char?, val afterMs: Long, val why: String)

    /** Turns the detected key, or its absence, into an answer with the time since the beeps. */
    fun answer(k: Key?, beepFrame: Int, frameMs: Int, downSound: Boolean): Answer {
        /**
         * Example: key run at frame 30, beeps at frame 10, 20 ms frames give 400 ms. With no key,
         * after is -1.
         */
        val after = if (k != null) (k.frame - beepFrame).toLong() * frameMs else -1
        return when {
            k != null && k.key == YES -> Answer(YES, after,
                "person mode: key $YES (heard the beeps) after ${after} ms; both directions work")
            k != null && k.key == NO -> Answer(NO, after,
                "person mode: key $NO (heard nothing) after ${after} ms; the downlink works, the uplink was not heard")
            // Another key keeps its delay but reports no key.
            k != null -> Answer(null, after, "person mode: key ${k.key} pressed, not $YES or $NO: not heard")
            downSound -> Answer(null, -1,
                "person mode: no key within ${WINDOW_MS / 1000} s; the downlink carried sound but no key tone")
            else -> Answer(null, -1,
                "person mode: no key and no sound within ${WINDOW_MS / 1000} s")
        }
    }

    /** The line verdict this mode records: heard only on key [YES]. */
    fun verdict(a: Answer): CallSoundVerdict.Route = when (a.key) {
        YES -> CallSoundVerdict.Route.HEARD
        // Key NO and any other outcome both record NO_REACTION. Only YES counts as heard.
        NO -> CallSoundVerdict.Route.NO_REACTION
        else -> CallSoundVerdict.Route.NO_REACTION
    }
}
