package app.tether

import android.media.MediaRecorder
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

/** Waits until [done] holds, running what was posted to the main thread meanwhile; fails after [seconds]. */
internal fun until(seconds: Long = 10, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("not reached in $seconds s", System.currentTimeMillis() < deadline)
        Thread.sleep(20)
    }
}

/**
 * The call's downlink, paced as a real capture is, 20 ms at a time: a 440 Hz tone at [level] (16 kHz), or silence at 0;
 * the downlink capture's [emptyAt]th read comes up empty, as a capture the phone cut off.
 */
internal fun pacedDownlink(level: Int = 0, emptyAt: Int = 0) {
    var phase = 0
    var downReads = 0
    ShadowAudioRecord.setSourceProvider { record ->
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                if (record.audioSource == MediaRecorder.AudioSource.VOICE_DOWNLINK && ++downReads == emptyAt) return 0
                if (level != 0) for (i in 0 until n) buf[off + i] = (level * sin(2 * PI * 440 * phase++ / 16000)).toInt().toShort()
                return n
            }
        }
    }
}
