package com.ralvotec.relio.callsound

import android.content.Context
import android.media.AudioManager
import app.tether.link.LinkLog
import app.tether.link.SavedVolume

/**
 * Settings a call sound test changes and must put back, the media volume and the microphone
 * mute, kept in the test database so a run that dies before restoring them can be undone later.
 */
object TestLeftovers {
    const val MUTE = "test-mic-mute"
    const val MEDIA = "test-media-volume"

    /** The key-value store the leftovers are kept in. */
    interface Kept {
        fun get(key: String): String?
        fun put(key: String, value: String?)
    }

    class Db(ctx: Context) : Kept {
        private val db = CallSoundTest.db(ctx)
        override fun get(key: String) = db.fieldValue(key)
        override fun put(key: String, value: String?) = db.setFieldValue(key, value)
    }

    /**
     * @param [kept] the store the leftovers live in.
     * @param [mute] the microphone mute a leftover mute is undone through.
     * @param [setMedia] how the music stream volume is set.
     * @return the names of the leftovers put back.
     */
    fun undo(kept: Kept, mute: CallSoundMethods.TestMute.Mute, setMedia: (Int) -> Unit): List<String> {
        val returned = mutableListOf<String>()
        // A store that fails to read is treated as having no leftover mute.
        if (runCatching { kept.get(MUTE) }.getOrNull() != null) {
            // A failed unmute is swallowed, and the check below decides whether the record is
            // cleared.
            runCatching { if (mute.isMuted()) mute.mute(false) }
            // The record is cleared only once the mute is confirmed off, so a failed unmute is
            // tried again next time.
            if (runCatching { !mute.isMuted() }.getOrDefault(false)) {
                runCatching { kept.put(MUTE, null) }
                returned += "the microphone mute"
            }
        }
        // The volume is handled independently of the mute, even when unmuting failed.
        val vol = volume(kept).takeBack()
        if (vol != null) {
            runCatching { setMedia(vol) }
            returned += "the media volume"
        }
        return returned
    }

    fun undo(ctx: Context) {
        runCatching {
            // A run still in progress owns these settings, so nothing is put back under it.
            if (CallSoundTest.running()) return
            val app = ctx.applicationContext
            val am = app.getSystemService(AudioManager::class.java) ?: return
            val handed = undo(Db(ctx), CallSoundMethods.TestMute.AudioMute(ctx)) {
                // Flags 0 sets the volume without showing any volume UI.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, it, 0)
            }
            if (handed.isNotEmpty()) {
                LinkLog.add("call sound test: ${handed.joinToString(" and ")} an earlier run left is put back")
            }
        }
    }

    fun volume(ctx: Context): SavedVolume = volume(Db(ctx))

    fun volume(kept: Kept) = SavedVolume(
        load = { runCatching { kept.get(MEDIA)?.toIntOrNull() }.getOrNull() ?: -1 },
        store = { v -> runCatching { kept.put(MEDIA, if (v < 0) null else v.toString()) } },
    )
}
