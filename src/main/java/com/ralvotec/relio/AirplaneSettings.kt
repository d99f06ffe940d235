package com.ralvotec.relio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import app.tether.R

/**
 * Puts the phone's own airplane-mode or hotspot panel in front of the person holding it. An app in
 * the background may not open a screen, so a notice offers the panel and a tap opens it.
 */
object AirplaneSettings {

    private const val CHANNEL = "airplane"
    private const val NOTICE_AIRPLANE = 7434
    private const val NOTICE_HOTSPOT = 7435

    /** The outcome as the peer reads it; anything else, a failure included, is unavailable. */
    fun wire(result: String?): String = when (result) {
        RelioNetExtension.NOTIFIED, RelioNetExtension.NOTIFICATIONS_DISABLED -> result
        else -> RelioNetExtension.UNAVAILABLE
    }

    fun request(ctx: Context): String =
        offer(ctx, Settings.ACTION_AIRPLANE_MODE_SETTINGS, R.string.airplane_request, R.string.airplane_tap, NOTICE_AIRPLANE)

    fun hotspot(ctx: Context): String =
        offer(ctx, "android.settings.TETHER_SETTINGS", R.string.relio_wifi_hotspot_request, R.string.relio_wifi_hotspot_tap, NOTICE_HOTSPOT)

    private fun offer(ctx: Context, panel: String, title: Int, text: Int, id: Int): String {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return RelioNetExtension.UNAVAILABLE
        // Creating an existing channel only renames it, so this is safe on every offer.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.airplane_channel),
            NotificationManager.IMPORTANCE_HIGH))
        if (!nm.areNotificationsEnabled() ||
            nm.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE
        ) return RelioNetExtension.NOTIFICATIONS_DISABLED
        val open = PendingIntent.getActivity(ctx, id, Intent(panel).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        nm.notify(id, Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_tether)
            .setContentTitle(ctx.getString(title))
            .setContentText(ctx.getString(text))
            .setContentIntent(open)
            .setAutoCancel(true)
            // A panel asked for and never opened is stale after ten minutes.
            .setTimeoutAfter(600_000L)
            .build())
        return RelioNetExtension.NOTIFIED
    }
}
