package com.ralvotec.relio.callsound

import android.content.Context
import android.media.AudioManager
import app.tether.link.SavedVolume

/**
 * Raises the phone's own media volume so a test tone is loud enough to judge
 * by ear. A phone that already has it higher is not turned down. Call volume
 * is never touched.
 */
class MediaUp(private val ctx: Context) {

    private val am: AudioManager? =
        runCatching { ctx.applicationContext.getSystemService(AudioManager::class.java) }.getOrNull()

    /** Saved before the level is raised. */
    private val kept: SavedVolume = TestLeftovers.volume(ctx)

    init {
        // Best effort: any failure leaves the volume as it was.
        runCatching {
            val m = am ?: return@runCatching
            val max = m.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Integer math: a maximum of 15 gives 15 * 80 / 100 = 12.
            val want = max * SHARE / 100
            val now = m.getStreamVolume(AudioManager.STREAM_MUSIC)
            // A higher volume is left alone and nothing is saved, so back() changes nothing.
            if (now >= want) return@runCatching
            kept.save(now)
            // Raised only once the old level is saved, so it can always be put back.
            if (kept.saved) m.setStreamVolume(AudioManager.STREAM_MUSIC, want, 0)
        }
    }

    /**
     * Puts the saved volume back, if one was saved.
     */
    fun back() {
        runCatching {
            // Only a saved level is put back; a failure leaves the volume as it is.
            kept.takeBack()?.let { am?.setStreamVolume(AudioManager.STREAM_MUSIC, it.toInt(), 0) }
        }
    }

    private companion object {
        /** Percent of the maximum media volume. */
        const val SHARE = 80
    }
}
