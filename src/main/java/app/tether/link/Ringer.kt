package app.tether.link

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager

/** The phone's ringer mode, as the central sets it with ringer.set. */
class Ringer(private val ctx: Context) {
    private val am get() = ctx.getSystemService(AudioManager::class.java)!!

    /** "normal", "vibrate" or "silent". */
    fun mode(): String = when (am.ringerMode) {
        AudioManager.RINGER_MODE_SILENT -> "silent"
        AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
        else -> "normal"
    }

    /** Whether this app may change Do Not Disturb, which going into or out of silent needs. */
    fun dndAccess(): Boolean =
        ctx.getSystemService(NotificationManager::class.java)?.isNotificationPolicyAccessGranted == true

    /** Sets the mode by its wire name; null when set, else why not. */
    fun set(mode: String): String? {
        val m = when (mode) {
            "normal" -> AudioManager.RINGER_MODE_NORMAL
            "vibrate" -> AudioManager.RINGER_MODE_VIBRATE
            "silent" -> AudioManager.RINGER_MODE_SILENT
            else -> return "unknown mode"
        }
        return try { am.ringerMode = m; null } catch (_: SecurityException) { "no Do Not Disturb access" }
    }
}
