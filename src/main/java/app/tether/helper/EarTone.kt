package app.tether.helper

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import org.json.JSONObject

/**
 * Plays one tone plan on this phone's media track from a dedicated
 * daemon thread, feeding the player's chunks to the track in time.
 *
 * `AudioTrack.getTimestamp` gives the frames that have been presented;
 * `TonePlayer.observe` gets that position, and the routed device type
 * goes with every chunk request.
 *
 * If the track cannot be opened, the plan is answered with a refusal
 * and the thread ends.
 */
class EarTone(
    private val plan: TonePlan,
    private val rate: Int,
    private val alive: () -> Boolean,
    private val report: (JSONObject) -> Unit,
    private val log: (String) -> Unit,
) : Thread("ear-tone") {

    @Volatile private var stopWhy: String? = null
    private val player = TonePlayer(plan, rate)

    // The open track, kept for the life of the thread.
    @Volatile private var track: AudioTrack? = null

    init {
        isDaemon = true
    }

    override fun run() {
        val track = try {
            open()
        } catch (e: Throwable) {
            log("ear tone ${plan.id}: no media track (${e.javaClass.simpleName})")
            report(TonePlayer.answer(plan.id, "refused", "no media track")
                .put("sink", plan.sink))
            return
        }
        this.track = track
        report(TonePlayer.answer(plan.id, "accepted").put("sink", plan.sink))
        log("ear tone ${plan.id}: ${plan.events.size} events over " +
            "${plan.endMs} ms on this phone's media track")
        var written = 0L
        val ts = AudioTimestamp()
        val start = mono()
        var reason: String? = null
        var outcome = "stopped"
        try {
            while (true) {
                if (stopWhy != null || !alive()) {
                    reason = stopWhy ?: "the call stopped"
                    break
                }
                // Stay no more than about 200 ms ahead of what has
                // been written, sleeping at most 100 ms at a time.
                val sleepMs = (1000 * written / rate) - (mono() - start)
                if (sleepMs > 200) sleep(minOf(sleepMs - 100, 100))
                // Each request is 20 ms of audio, e.g. 960 frames at 48000. The device type is −1
                // when there is no routed device or the query throws.
                val chunk = player.next(rate / 50, written, mono(),
                    runCatching { track.routedDevice?.type }.getOrNull() ?: -1)
                if (chunk == null) {
                    outcome = "done"
                    break
                }
                val n = track.write(chunk, 0, chunk.size)
                if (n < 0) {
                    reason = "media track write error $n"
                    break
                }
                written += n
                // Extrapolate the presented frame to now, on the
                // System.nanoTime clock behind mono().
                if (track.getTimestamp(ts)) {
                    // Adds the frames played since the timestamp was taken. A stamp 10 ms old at
                    // 48000 adds 480 frames.
                    val dacFrame = ts.framePosition +
                        (System.nanoTime() - ts.nanoTime) * rate / 1_000_000_000L
                    player.observe(dacFrame, mono())
                }
            }
        } catch (_: InterruptedException) {
            // stop() or another interrupt broke a sleep or a write.
            reason = stopWhy ?: "interrupted"
        } catch (e: Throwable) {
            reason = "playback error (${e.javaClass.simpleName})"
        } finally {
            // Runs on every exit after acceptance, so each accepted plan gets exactly one final
            // report.
            player.ended(mono())
            runCatching { track.stop() }
            runCatching { track.release() }
            player.estimateRest(0)
            report(player.report(outcome, reason))
            log("ear tone ${plan.id} $outcome" +
                if (reason != null) ": $reason" else "")
        }
    }

    /** Records [why] as the stop reason and interrupts the thread. */
    fun stop(why: String) {
        // The reason is set before the interrupt so the InterruptedException handler reports it
        // rather than "interrupted".
        stopWhy = why
        interrupt()
    }

    /** The frequencies the player reports as sounding between [fromMs]
     *  and [toMs]. */
    fun sounding(fromMs: Long, toMs: Long): DoubleArray? = player.sounding(fromMs, toMs)

    /**
     * Derived from nanoTime, so wall-clock changes do not affect pacing.
     */
    private fun mono(): Long = System.nanoTime() / 1_000_000

    private fun open(): AudioTrack {
        val minBuf = AudioTrack.getMinBufferSize(rate,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(rate)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .setBufferSizeInBytes(maxOf(minBuf, rate / 10 * 2))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // An uninitialized track is released before throwing, and run() turns the throw into a
        // refusal.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            error("AudioTrack not initialized")
        }
        track.play()
        return track
    }

    companion object {
        const val HOWL = "howl"
    }
}
