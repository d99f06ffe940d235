package app.tether.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.tether.TetherApp

/**
 * Wakes for the schedule and hands off to Hub.sendDueScheduled on a background thread.
 */
class ScheduledSmsReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val app = context.applicationContext as TetherApp
    // goAsync keeps the broadcast alive past onReceive. finish runs in finally, so it is released
    // even when sending throws.
    val pending = goAsync()
    Thread {
      try {
        app.hub.sendDueScheduled()
      } catch (t: Throwable) {
        Log.w("Tether", "scheduled sms", t)
      } finally {
        pending.finish()
      }
    }.start()
  }
}
