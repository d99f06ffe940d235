package com.ralvotec.relio.callsound

// Fires once when the level stays at or above LOUD_DB for at least LOUD_MS.
// Samples inside the device's own playback ranges, widened by LEAD_MS before
// and TAIL_MS after, are ignored and break the run.
class LoudNear {
    var fired = false
        private set
    private var since = -1L
    private var last = -1L
    private var seen = Long.MIN_VALUE

    fun feed(
        levels: List<Pair<Long, Double>>,
        own: List<LongRange>,
    ): Boolean {
        for ((at, dbfs) in levels) {
            // Timestamps at or before the last one seen are skipped, so overlapping batches are
            // never counted twice.
            if (at <= seen) continue
            seen = at
            // For example, own playback 1000..2000 masks samples from 940 to 2300.
            if (own.any { at in (it.first - LEAD_MS)..(it.last + TAIL_MS) }) {
                since = -1
                continue
            }
            if (dbfs >= LOUD_DB) {
                // A gap of more than 100 ms between loud samples starts a new run.
                if (since < 0 || at - last > 100L) since = at
                last = at
            } else if (since >= 0 && at - last > DIP_MS) {
                since = -1
            }
            // This fires only on a loud sample. A run loud from 1000 fires at 1800.
            if (since >= 0 && last == at && at - since >= LOUD_MS && !fired) {
                fired = true
                return true
            }
        }
        return false
    }

    /**
     * seen is kept, so timestamps already processed stay skipped.
     */
    fun reset() {
        fired = false
        since = -1
    }

    companion object {
        const val LOUD_DB = -10.0
        const val LOUD_MS = 800L
        const val DIP_MS = 60L
        const val LEAD_MS = 60L
        const val TAIL_MS = 300L
    }
}
