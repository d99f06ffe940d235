package app.tether.helper

/**
 * Detects a track whose played position runs ahead of the time that
 * actually elapsed.
 */
object TrackSkip {
    /**
     * Frames played beyond the elapsed time when they exceed it by more
     * than 5% plus 20 ms; otherwise 0.
     */
    fun skipped(playedFrames: Long, elapsedNs: Long, rate: Int): Long {
        if (playedFrames <= 0 || elapsedNs <= 0) return 0
        val elapsedFrames = elapsedNs * rate / 1_000_000_000L
        // Threshold in frames: 105% of the elapsed frames plus 20 ms. One second at 48000 Hz gives
        // 48000+2400+960 = 51360.
        val thresholdFrames = elapsedFrames / 20 + elapsedFrames + rate / 50
        // The excess is measured from the elapsed frames, not from the threshold.
        return if (playedFrames > thresholdFrames) playedFrames - elapsedFrames else 0
    }
}
