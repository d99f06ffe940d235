package app.tether.helper

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaRecorder

/**
 * Opens the call's downlink capture, and opens it again when it ends during the call: the capture
 * methods in order, each through the capture [keeper] holds for this call on Android 11.
 */
class ReopenCapture(
    private val rate: Int,
    env: PathOpener.Env,
    gate: OpenGate,
    private val keeper: CaptureKeeper<Capture>,
) {
    private val opener = PathOpener<Capture>(
        "capture", gate, env,
        open = { m -> keeper.open(m, rate) { open(m, rate) } },
        close = Capture::stop,
        describe = CallAudio::describe,
    )

    @Throws(InterruptedException::class)
    fun run(order: List<String>, errors: MutableList<String>): PathOpener.Opened<Capture>? = opener.run(order, errors)

    /** A capture of the platform's AudioRecord. */
    class Record(override val name: String, private val record: AudioRecord) : Capture {
        @Volatile private var closed = false
        private val ts = AudioTimestamp()

        override fun read(buf: ShortArray): Int = record.read(buf, 0, buf.size)

        override fun bufferFrames(): Int = runCatching { record.bufferSizeInFrames }.getOrDefault(-1)

        override fun timestampFrames(): Long =
            if (runCatching { record.getTimestamp(ts, AudioTimestamp.TIMEBASE_MONOTONIC) }.getOrDefault(-1) == AudioRecord.SUCCESS)
                ts.framePosition else -1L

        override fun stop() {
            closed = true
            runCatching { record.stop() }
            runCatching { record.release() }
        }

        override fun halt() {
            runCatching { record.stop() }
        }

        override fun closed(): Boolean = closed
    }

    companion object {
        val BUILT = listOf("intercept", "voice_downlink", "telephony_rx", "voice_call")

        /** The capture order: [pick] first unless "auto", a call-forward injection's captures before all. */
        fun order(pick: String, inject: String, sdk: Int): List<String> {
            val base = BUILT.filter { it != "intercept" || sdk >= 33 }
            return CallFwd.captureOrder(inject, UplinkRoutes.fixedOrAuto(pick, base))
        }

        fun open(method: String, rate: Int): Capture {
            val record = when (method) {
                "intercept" -> AudioManager::class.java
                    .getMethod("getCallDownlinkExtractionAudioRecord", AudioFormat::class.java)
                    .invoke(ShellEnv.audioManager, CallAudio.format(rate, out = false)) as AudioRecord
                "voice_downlink" -> record(MediaRecorder.AudioSource.VOICE_DOWNLINK, rate)
                "voice_call" -> record(MediaRecorder.AudioSource.VOICE_CALL, rate)
                // Not a downlink: the call's uplink as this phone sends it, for the checks of the mic.
                "voice_uplink" -> record(MediaRecorder.AudioSource.VOICE_UPLINK, rate)
                "telephony_rx" -> {
                    val rx = CallAudio.telephony(AudioManager.GET_DEVICES_INPUTS) ?: error("no TELEPHONY input device")
                    record(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate).also { it.setPreferredDevice(rx) }
                }
                else -> throw UnsupportedOperationException(InjectOpener.NOT_BUILT)
            }
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                record.release()
                error("the $method capture did not start recording")
            }
            return Record(method, record)
        }

        private fun record(source: Int, rate: Int): AudioRecord {
            val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val r = AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, rate / 5 * 2))
            if (r.state != AudioRecord.STATE_INITIALIZED) {
                r.release()
                error("AudioRecord not initialized")
            }
            return r
        }
    }
}
