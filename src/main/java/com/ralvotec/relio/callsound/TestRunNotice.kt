package com.ralvotec.relio.callsound

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.tether.R
import app.tether.TetherApp
import com.ralvotec.relio.HoldTestActivity

/**
 * One ongoing notification telling the user a test is running — what it
 * is, how many calls in, and how to end it: Return brings the app back
 * to the front, End stops the run. It is not time-based; it stays until
 * it is cancelled.
 */
object TestRunNotice {
    /**
     * Notification id of the run notice; END_HERE is the next id, 24083.
     */
    private const val RUN = 24082
    /**
     * Wrong-SIM landing helper. Deliberately not the run-progress id, so
     * the two notices can be shown and cancelled independently.
     */
    private const val END_HERE = RUN + 1
    /** Action of the End button's broadcast, handled by [StopReceiver]. */
    const val ACTION_STOP = "com.ralvotec.relio.callsound.STOP_TEST"

    // Reasons passed to `endHere`; UNKNOWN selects its own text.
    const val ANOTHER = 0
    const val UNKNOWN = 1

    /**
     * `hold` picks the Return target: the hold test screen, otherwise the
     * app's launch activity. Without a launch intent nothing is posted.
     */
    fun show(app: TetherApp, hold: Boolean, slot: Int): Result<Unit> = runCatching {
        val intent = if (hold) {
            Intent(app, HoldTestActivity::class.java)
        } else app.packageManager.getLaunchIntentForPackage(app.packageName) ?: return@runCatching
        // NEW_TASK is needed to start an activity from outside one; REORDER_TO_FRONT brings an
        // existing instance forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        val content = PendingIntent.getActivity(app, RUN, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // RUN + 1 here is a PendingIntent request code, separate from notification ids, so it does
        // not clash with END_HERE.
        val stop = PendingIntent.getBroadcast(app, RUN + 1,
            Intent(app, StopReceiver::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Reusing id RUN replaces the existing notice, so each show updates the call count in
        // place, and setOnlyAlertOnce keeps those updates silent. A missing NotificationManager
        // still counts as success.
        app.getSystemService(NotificationManager::class.java)?.notify(RUN, Notification.Builder(app, "setup")
            .setSmallIcon(R.drawable.ic_tether)
            .setContentTitle(app.getString(R.string.cs_test_row))
            // slot is zero-based; the text shows it one-based
            .setContentText(app.getString(R.string.ts_run_text, slot + 1))
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(content)
            .addAction(Notification.Action.Builder(null, app.getString(R.string.ts_run_return), content).build())
            .addAction(Notification.Action.Builder(null, app.getString(R.string.ts_run_stop), stop).build())
            .build())
            ?: Unit
    }.onFailure { Log.w("Tether", "call sound test notice: ${it.javaClass.simpleName}") }

    /**
     * Failures are swallowed, and cancelling a notice that is not showing is harmless.
     */
    fun cancel(ctx: Context) {
        runCatching {
            ctx.getSystemService(NotificationManager::class.java)?.cancel(RUN)
        }
    }

    /**
     * Wrong-SIM landing helper. It does not end the test by itself and
     * times out after three minutes.
     */
    fun endHere(app: TetherApp, why: Int = ANOTHER): Result<Unit> = runCatching {
        // Any reason other than UNKNOWN, including unrecognised values, gets the default text.
        val text = app.getString(if (why == UNKNOWN) R.string.ts_end_here_text_unknown
                                 else R.string.ts_end_here_text)
        // Same id on every call, so a repeat replaces the helper rather than adding one; 180_000
        // ms is three minutes.
        app.getSystemService(NotificationManager::class.java)?.notify(END_HERE,
            Notification.Builder(app, "setup")
                .setSmallIcon(R.drawable.ic_tether)
                .setContentTitle(app.getString(R.string.ts_end_here_title))
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setTimeoutAfter(180_000)
                .build()) ?: Unit
    }.onFailure { Log.w("Tether", "call sound end notice: ${it.javaClass.simpleName}") }

    /** Clears the wrong-SIM helper notice. */
    fun cancelEndHere(ctx: Context) {
        runCatching {
            ctx.getSystemService(NotificationManager::class.java)?.cancel(END_HERE)
        }
    }

    class StopReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Match on the action we own rather than trusting the PendingIntent binding
            if (intent.action != ACTION_STOP) return
            // Route through `abort` with the owner cause, so the stop is
            // recorded as the user's own.
            runCatching {
                // Both stops share one runCatching, so a throw from abort skips HoldTest.stop, but
                // the notice below is cancelled either way.
                CallSoundTest.abort(CallSoundTestGate.Abort.OWNER)
                // The hold test stops on the same tap.
                HoldTest.stop()
            }
            // Always cancel the notice, even when the run already finished.
            cancel(context)
        }
    }
}
