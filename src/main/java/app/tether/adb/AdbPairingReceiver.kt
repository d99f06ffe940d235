/*
 * Handles broadcasts from the pairing notification. A swipe or "not now" action is forwarded and
 * ends there. Any other intent is read as a reply carrying the code under the RemoteInput key
 * "code".
 */
package app.tether.adb

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.tether.TetherApp

import com.ralvotec.relio.PairWatch
import com.ralvotec.relio.RelioSetup

class AdbPairingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The broadcast is ignored when the application is not a TetherApp.
        val app = context.applicationContext as? TetherApp ?: return
        when (intent.action) {
            ACTION_SWIPED -> { PairWatch.swiped(app); return }
            ACTION_NOT_NOW -> { RelioSetup.later(app); return }
        }
        AdbPairing.typed(app, RemoteInput.getResultsFromIntent(intent)?.getCharSequence("code")?.toString())
    }

    companion object {
        const val ACTION_SWIPED = "com.example.relio.action.PAIR_SWIPED"
        const val ACTION_NOT_NOW = "com.example.relio.action.PAIR_NOT_NOW"
    }
}
