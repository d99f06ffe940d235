package com.ralvotec.relio

import android.app.NotificationManager
import android.content.Context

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
