package com.ralvotec.relio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.tether.R
import app.tether.ui.MainActivity

/** The diagnostic uploads notice and its posted/seen markers. */
object DiagNotice {
    private const val CHANNEL = "relio_diag"
    private const val ID = 18452
    const val ACTION = "com.ralvotec.relio.action.DIAG_NOTICE"
    private const val M_POSTED = "notice_posted"
    private const val M_SEEN = "notice_seen"

    /** True once the notice was ever posted (or recorded seen). */
    fun posted(db: DiagBundlesDatabase): Boolean =
        db.meta(M_POSTED) != null || db.meta(M_SEEN) != null

    /** Records the time the notice was first seen; later calls change nothing. */
    fun seen(db: DiagBundlesDatabase) {
        // The seen time is stored as decimal milliseconds, and it alone also makes posted true.
        if (db.meta(M_SEEN) == null) db.setMeta(M_SEEN, System.currentTimeMillis().toString())
    }

    /** Posts the notice once, when automatic bundles first leave; it opens the privacy page. */
    fun post(ctx: Context, db: DiagBundlesDatabase) {
        if (posted(db)) return
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, ctx.getString(R.string.pv_share_diag), NotificationManager.IMPORTANCE_LOW),
            )
            val open = Intent(ctx, MainActivity::class.java).setAction(ACTION).putExtra("page", "privacy")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val text = ctx.getString(R.string.pv_diag_footer)
            nm.notify(ID, Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_tether)
                .setContentTitle(ctx.getString(R.string.pv_share_diag))
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(PendingIntent.getActivity(ctx, ID, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build())
            db.setMeta(M_POSTED, System.currentTimeMillis().toString())
        } catch (_: Throwable) {}
    }

    fun cancel(ctx: Context) {
        // Cancels any still-active notice and deletes its channel; any failure
        // is ignored.
        try {
            // Without a NotificationManager there is nothing to cancel, so this returns quietly.
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.cancel(ID)
            // Once the channel is deleted, any later notice must create it again.
            nm.deleteNotificationChannel(CHANNEL)
        } catch (_: Throwable) {}
    }
}
