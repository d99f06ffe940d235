/*
 * A foreground service that lives while PairWatch reports pairing as busy. Each start shows an
 * ongoing "checking" notification, records the start id and restarts a 500 ms poll on the main
 * thread. Once pairing is no longer busy, the service stops itself with the latest start id.
 */
package app.tether.adb

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import app.tether.R

import com.ralvotec.relio.PairWatch
import com.ralvotec.relio.RelioLocale

class AdbPairingService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private var lastStart = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(RelioLocale.wrap(base))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val fg = Notification.Builder(this, "setup")
            .setSmallIcon(R.drawable.ic_tether)
            .setContentTitle(getString(R.string.onb_notice_title))
            .setContentText(getString(R.string.pw_checking))
            .setOngoing(true)
            .setGroup("relio-pair")
            .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
            .build()
        runCatching {
            // The short-service type is passed only on API 34 and above; if going foreground
            // fails, this is only logged.
            if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIF_WORK, fg, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
            else startForeground(NOTIF_WORK, fg)
        }.onFailure { Log.w("Tether", "pairing service could not go foreground: ${it.javaClass.simpleName}") }
        lastStart = startId
        // Clearing queued callbacks first keeps a repeated start from running two poll loops at
        // once.
        main.removeCallbacksAndMessages(null)
        watch()
        return START_NOT_STICKY
    }

    // Polls until pairing is no longer busy, then stops the service.
    private fun watch() {
        if (PairWatch.busy()) {
            main.postDelayed({ watch() }, 500L)
            return
        }
        finish()
    }

    override fun onTimeout(startId: Int) {
        main.removeCallbacksAndMessages(null)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelfResult(lastStart)
    }

    private fun finish() {
        main.removeCallbacksAndMessages(null)
        // stopSelfResult returns false if a newer start has arrived, and then the notification
        // stays.
        if (stopSelfResult(lastStart)) stopForeground(STOP_FOREGROUND_REMOVE)
    }

    companion object {
        const val NOTIF_WORK = 31
    }
}
