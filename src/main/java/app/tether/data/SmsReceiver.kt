package app.tether.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.tether.TetherApp

/**
 * Polls the hub for new messages shortly after an SMS broadcast arrives.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Assumes the application class is TetherApp; otherwise this cast throws.
        val app = context.applicationContext as TetherApp
        // Keeps the broadcast alive until the background poll has finished.
        val pending = goAsync()
        Thread {
            try {
                // Short pause before polling.
                Thread.sleep(1500)
                // Failures of the poll are ignored.
                runCatching { app.hub.pollSms() }
            } finally {
                // Runs even if the sleep is interrupted, so the broadcast is always released.
                pending.finish()
            }
        }.start()
    }
}
