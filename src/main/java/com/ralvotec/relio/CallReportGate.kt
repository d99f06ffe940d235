package com.ralvotec.relio

object CallReportGate {
    const val RESTORE_WINDOW_MS = 24L * 60 * 60 * 1000

    // Where the installation started: "existing" when it was already paired,
    // "fresh" otherwise.
    const val FRESH = "fresh"
    const val EXISTING = "existing"

    data class State(
        val origin: String,
        // Whether a disclosure has been made.
        val disclosed: Boolean,
        val firstLink: Long?,
        // Whether every paired iPhone has delivered a report.
        val iphoneOn: Boolean = false,
    )

    fun origin(paired: Boolean): String = if (paired) EXISTING else FRESH

    // A fresh, undisclosed installation without an iPhone on is released one
    // window after its first link; anything else is released at once. Without
    // a first link there is no release time.
    fun releaseAt(s: State): Long? {
        // Zero means released at once, since any non-negative clock is at or past it.
        if (s.origin != FRESH || s.disclosed || s.iphoneOn) return 0L
        // Example: a first link at 1,000 gives a release at 86,401,000.
        return (s.firstLink ?: return null) + RESTORE_WINDOW_MS
    }

    // Every paired peer has to have delivered; an empty pairing set never counts.
    fun iphonesOn(paired: Set<String>, delivered: Map<String, Boolean>): Boolean =
        paired.isNotEmpty() && paired.all { delivered[it] == true }

    // Drops the flags of peers that are no longer paired, then sets this peer's.
    fun record(
        delivered: Map<String, Boolean>,
        peer: String,
        on: Boolean,
        paired: Set<String>,
    ): Map<String, Boolean> =
        delivered.filterKeys { it in paired && it != peer } + (peer to on)

    // The later of the next due time and the release, at least `atLeastMs`,
    // and never more than one window.
    fun jobDelay(next: Long, s: State, now: Long, atLeastMs: Long = 0L): Long? {
        // Without a release time there is no delay to schedule.
        val until = releaseAt(s) ?: return null
        // Example: next due in 5 minutes, release in 2 hours and no minimum give 2 hours. A past
        // release and a past due time give zero.
        return maxOf(next - now, maxOf(until - now, atLeastMs))
            .coerceIn(0L, RESTORE_WINDOW_MS)
    }

    fun released(s: State, now: Long): Boolean {
        // Without a first link the gate is never released.
        val until = releaseAt(s) ?: return false
        return now >= until
    }

    // A first install time that is known and differs from the recorded one means
    // this is not the installation that wrote the record. Without a known
    // install time, the stored record is trusted.
    fun moved(storedFirstInstall: Long?, firstInstall: Long): Boolean =
        storedFirstInstall != null && firstInstall > 0 && storedFirstInstall != firstInstall

    // Manual upload waits while the gate is neither released nor settled.
    fun manualWaits(released: Boolean, settled: Boolean): Boolean = !released && !settled
}
