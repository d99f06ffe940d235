package app.tether.link

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.tether.R
import app.tether.TetherApp

/**
 * Rings the phone at full alarm volume so it can be found (phone.find), with a notice whose
 * button stops it; it stops by itself after [RING_MS].
 */
class Finder(private val ctx: Context, private val changed: (on: Boolean) -> Unit) {
    @Volatile var active = false
        private set
    private var ringtone: Ringtone? = null
    private var volume = -1
    private val main = Handler(Looper.getMainLooper())
    private val am get() = ctx.getSystemService(AudioManager::class.java)!!
    private val stopper = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = stop()
    }

    /** Starts ringing; null when ringing, else why not. */
    @Synchronized
    fun start(): String? {
        if (active) return null
        val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val r = RingtoneManager.getRingtone(ctx, uri) ?: return "no sound to play"
        // The alarm stream rings through silent and vibrate; its volume comes back on stop.
        volume = am.getStreamVolume(AudioManager.STREAM_ALARM)
        am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
        r.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
        r.isLooping = true
        r.play()
        ringtone = r
        if (Build.VERSION.SDK_INT >= 33)
            ctx.registerReceiver(stopper, IntentFilter(ACTION_STOP), Context.RECEIVER_NOT_EXPORTED)
        else ctx.registerReceiver(stopper, IntentFilter(ACTION_STOP))
        val stop = PendingIntent.getBroadcast(ctx, 0, Intent(ACTION_STOP).setPackage(ctx.packageName),
            PendingIntent.FLAG_IMMUTABLE)
        ctx.getSystemService(NotificationManager::class.java)!!.notify(NOTIF_FIND,
            Notification.Builder(ctx, TetherApp.CH_FIND).setSmallIcon(R.drawable.ic_tether)
                .setContentTitle(ctx.getString(R.string.find_title))
                .setContentText(ctx.getString(R.string.find_text))
                .setOngoing(true).setDeleteIntent(stop)
                .addAction(Notification.Action.Builder(null, ctx.getString(R.string.find_stop), stop).build())
                .build())
        active = true
        main.postDelayed({ stop() }, RING_MS)
        changed(active)
        return null
    }

    @Synchronized
    fun stop() {
        if (!active) return
        active = false
        main.removeCallbacksAndMessages(null)
        ringtone?.stop(); ringtone = null
        if (volume >= 0) am.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0)
        runCatching { ctx.unregisterReceiver(stopper) }
        ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_FIND)
        changed(active)
    }

    companion object {
        const val NOTIF_FIND = 40
        const val RING_MS = 60_000L
        const val ACTION_STOP = "app.tether.FIND_STOP"
    }
}
