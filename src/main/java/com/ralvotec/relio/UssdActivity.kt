package com.ralvotec.relio

import android.os.SystemClock
import com.ralvotec.relio.callsound.CallSoundTest
import com.ralvotec.relio.callsound.CallSoundTestGate

/**
 * Metadata only: the time of the last USSD activity, never the entered code or digits.
 *
 * [recent] tells whether that activity lies within [WINDOW_MS] of a given time.
 */
object UssdActivity {
    const val WINDOW_MS = 90 * 1000L
    @Volatile private var lastAt: Long = 0

    /**
     * Records USSD activity at [now] and aborts any running call-sound test.
     */
    fun mark(now: Long = SystemClock.elapsedRealtime()) {
        lastAt = now
        // A failing abort must not undo the timestamp already recorded.
        runCatching { CallSoundTest.abort(CallSoundTestGate.Abort.USSD) }
    }

    fun recent(now: Long = SystemClock.elapsedRealtime()): Boolean =
        recent(lastAt, now)

    fun recent(last: Long, now: Long): Boolean =
        last > 0 && now - last in 0 until WINDOW_MS
}
