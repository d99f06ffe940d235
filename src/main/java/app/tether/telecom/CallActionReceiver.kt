package app.tether.telecom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.tether.TetherApp

/**
 * Handles the call notification's action buttons (decline / end) for the call
 * named by the `cid` extra and forwards them to [CallRegistry].
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val cid = intent.getStringExtra("cid") ?: return
        // Failures here, including a context that isn't a TetherApp, are swallowed so the decline
        // or end below still runs.
        runCatching { (context.applicationContext as TetherApp).hub.audio.localAction() }
        when (intent.getStringExtra("action")) {
            "decline" -> CallRegistry.reject(cid)
            "end" -> CallRegistry.end(cid)
        }
    }
}
