package app.tether.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.tether.R

/**
 * The notification that an update is ready to install. A single id is used, so a new
 * post replaces the previous one.
 */
object UpdateNotice {
    const val CHANNEL = "update"
    /**
     * Used as the notification id and as the request code of both PendingIntents, so each post
     * updates the same entries.
     */
    const val ID = 0x21
    const val ACTION_DISMISSED = "app.tether.update.NOTICE_DISMISSED"
    /** Group for notifications posted without an alert. */
    private const val QUIET_GROUP = "relio_update_quiet"

    /** Creates the update notification channel. */
    fun channel(ctx: Context): Result<Unit> = runCatching {
        // A null service or a failed call becomes a failed Result instead of throwing.
        ctx.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(
                CHANNEL, ctx.getString(R.string.channel_update),
                NotificationManager.IMPORTANCE_HIGH))
    }

    /** Returns false on any failure. */
    fun post(ctx: Context, confirm: Intent, name: String, alert: Boolean): Boolean {
        return try {
            // The Result is ignored. A missing channel does not stop the post attempt; notify may
            // then fail and return false.
            channel(ctx)
            // Tapping the notification opens the confirmation.
            val tap = PendingIntent.getActivity(ctx, ID, Intent(confirm)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Swiping it away is reported to the InstallReceiver.
            val swiped = PendingIntent.getBroadcast(ctx, ID,
                Intent(ctx, InstallReceiver::class.java).setAction(ACTION_DISMISSED),
                PendingIntent.FLAG_IMMUTABLE)
            val n = ctx.getSystemService(NotificationManager::class.java)!!
            val note = Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_tether)
                .setColor(ctx.getColor(R.color.accent))
                .setContentTitle(ctx.getString(R.string.update_ready_title))
            // With an empty name, only the title is shown.
            if (name.isNotEmpty()) {
                note.setContentText(ctx.getString(R.string.update_ready_text, name))
            }
            // Without the alert flag, a repost does not alert again.
            note.setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(!alert)
            // Quiet posts go into their own group that alerts for the summary only,
            // so the notification itself stays silent.
            if (!alert) note.setGroup(QUIET_GROUP).setGroupAlertBehavior(
                Notification.GROUP_ALERT_SUMMARY)
            // Auto-cancel removes the notification when it is tapped.
            n.notify(ID, note
                .setDeleteIntent(swiped)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build())
            // True means only that notify returned without throwing.
            true
        } catch (e: Throwable) { false }
    }

    fun cancel(ctx: Context) {
        // Any failure, including a missing NotificationManager, is ignored.
        try { ctx.getSystemService(NotificationManager::class.java)!!.cancel(ID) }
        catch (e: Throwable) { }
    }
}
