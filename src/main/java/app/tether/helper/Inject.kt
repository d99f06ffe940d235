package app.tether.helper

import android.media.AudioTimestamp
import android.media.AudioTrack

/**
 * The uplink injection track of one method: the iPhone's voice written into it as 16-bit mono PCM,
 * and what the platform says it took and played.
 *
 * Positions come in two kinds: the head ([headFrames], what the track's buffer gave up to the mixer)
 * and the play position ([playedFrames], what the output presented, from the track's timestamp, or
 * the head where it has none). Both count from the last [settle]; [epoch] fences the counters.
 */
class Inject internal constructor(
    val name: String,
    private val track: AudioTrack,
    val rate: Int,
) {
    private val writes = TrackWrites()
    private val ts = AudioTimestamp()

    /** The head position at the last settle; positions count from it. */
    @Volatile private var base = 0L

    /** Frames the platform took over the track's life, for timelines that outlast a settle. */
    @Volatile var totalFrames = 0L
        private set

    val epoch: Int get() = writes.epoch
    val settles: Int get() = writes.settles

    /** Frames taken since the last settle. */
    val writtenFrames: Long get() = writes.writtenFrames

    /** Writes the platform refused outright. */
    val errors: Int get() = writes.errors

    /** The device the track plays to, or null while Android reports none. */
    fun routedType(): Int = runCatching { track.routedDevice?.type }.getOrNull() ?: -1

    /** The head position over the track's life (the same scale as [totalFrames]). */
    fun headTotal(): Long = runCatching { track.playbackHeadPosition.toLong() and 0xffffffffL }.getOrDefault(-1L)

    fun headFrames(): Long = headTotal().let { if (it < 0L) -1L else (it - base).coerceAtLeast(0L) }

    /** Frames the output presented since the last settle, or -1 when neither position can be read. */
    fun playedFrames(): Long {
        val ok = runCatching { track.getTimestamp(ts) }.getOrDefault(false)
        if (ok && ts.framePosition > 0L) {
            // Extrapolated to now: a stamp 10 ms old at 16000 Hz adds 160 frames.
            val at = ts.framePosition + (System.nanoTime() - ts.nanoTime) * rate / 1_000_000_000L
            return (at - base).coerceAtLeast(0L)
        }
        return headFrames()
    }

    /** Frames the track's own buffer holds: taken but not yet given to the mixer. */
    fun queuedFrames(): Long {
        val head = headFrames()
        return if (head < 0L) -1L else (writes.writtenFrames - head).coerceAtLeast(0L)
    }

    /** Frames written but not yet played, or -1 without a credible clock. */
    fun pendingFrames(): Long = writes.pending(playedFrames()) { queuedFrames() }

    fun underruns(): Int = runCatching { track.underrunCount }.getOrDefault(-1)

    fun settling(): Boolean = writes.settling

    /** Writes the first [n] samples of [pcm]; returns the samples the platform took. */
    fun write(pcm: ShortArray, n: Int, halted: () -> Boolean): Int {
        val bytes = ByteArray(n * 2)
        for (i in 0 until n) {
            bytes[2 * i] = pcm[i].toInt().toByte()
            bytes[2 * i + 1] = (pcm[i].toInt() shr 8).toByte()
        }
        val took = writes.write(n, { off, left ->
            val r = track.write(bytes, off * 2, left * 2, AudioTrack.WRITE_BLOCKING)
            if (r < 0) r else r / 2
        }, halted)
        totalFrames += took
        return took
    }

    /**
     * The call's audio mode changed under the track: what it queued is stale. It is flushed and
     * started again, and every counter starts over in a new epoch.
     */
    fun settle() {
        writes.settling = true
        try {
            runCatching { track.pause(); track.flush(); track.play() }
            base = headTotal().coerceAtLeast(0L)
            writes.reset(settle = true)
        } finally {
            writes.settling = false
        }
    }

    fun close() {
        runCatching { track.stop() }
        runCatching { track.release() }
    }
}
