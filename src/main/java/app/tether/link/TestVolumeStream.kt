/*
 * Exposes the voice-call stream's volume range and level to the call-volume test through the
 * session's AudioManager.
 */
package app.tether.link

import android.media.AudioManager

internal class StreamVolumeCtl(private val session: Hub.AudioSession) : TestCallVolume.Stream {
    private var stream = AudioManager.STREAM_VOICE_CALL
    override val min get() = session.am.getStreamMinVolume(stream)
    override val max get() = session.am.getStreamMaxVolume(stream)
    override fun get() = session.am.getStreamVolume(stream)
    /**
     * Flags 0 changes the level without showing the volume panel or playing a sound.
     */
    override fun set(v: Int) = session.am.setStreamVolume(stream, v, 0)
}
