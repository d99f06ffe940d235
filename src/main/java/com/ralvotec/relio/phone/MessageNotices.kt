package com.ralvotec.relio.phone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.util.Log
import app.tether.R

/**
 * Message notifications, one per conversation, on the messages channel: the thread's unread
 * incoming messages as [NoticePlan] picks them, with Reply and Mark as read through
 * [NoticeReceiver]. A posted notice follows the provider, so reading elsewhere takes it down.
 */
object MessageNotices {
    const val CHANNEL = "messages"

    private const val TAG = "RelioPhone"
    private const val ACTION_REPLY = "com.example.relio.action.NOTICE_REPLY"
    private const val ACTION_READ = "com.example.relio.action.NOTICE_READ"
    private const val ACTION_DOWNLOAD = "com.example.relio.action.NOTICE_DOWNLOAD"
    private const val EXTRA_THREAD = "relio_thread"
    private const val EXTRA_ADDRESS = "relio_address"
    private const val EXTRA_SUB = "relio_sub"
    private const val REPLY = "reply"

    /** The thread on screen now, whose arrivals don't alert; 0 for none. The thread screen sets it. */
    @Volatile var showing = 0L

    @Volatile private var watching = false

    /** At process start: the channel, the watch on the provider, and the role's duties. */
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, app.getString(R.string.relio_messages), NotificationManager.IMPORTANCE_HIGH)
        )
        if (!watching) {
            watching = true
            MessageSource.get(app).addListener { PhoneState.run { refresh(app) } }
        }
        roleChanged(app)
    }

    /** The SMS role came or went: links follow it, and downloads waiting for it go on. */
    fun roleChanged(ctx: Context) {
        val app = ctx.applicationContext
        PhoneState.run {
            SmsRole.followLinks(app)
            MmsInbox.resume(app)
        }
    }

    /** A message arrived in [thread] from [address]: post or update the thread's notice. */
    fun incoming(ctx: Context, thread: Long, address: String, sub: Int?) {
        post(ctx.applicationContext, thread, address, sub, alert = true)
    }

    fun cancel(ctx: Context, thread: Long) {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(NoticePlan.id(thread))
    }

    /** An MMS from [sender] could not be downloaded: one notice offers to try again. */
    fun mmsNotDownloaded(ctx: Context, sender: String, sub: Int?) {
        val app = ctx.applicationContext
        val who = sender.ifEmpty { null }?.let { ContactSource.get(app).load().name(it) ?: it }
        val b = Notification.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_tether)
            .setContentTitle(app.getString(R.string.pa_mms_not_downloaded))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .addAction(Notification.Action.Builder(null, app.getString(R.string.pa_mms_download),
                broadcast(app, ACTION_DOWNLOAD, 0L, sender, sub, mutable = false)).build())
        who?.let { b.setContentText(it) }
        notify(app, NoticePlan.id(0L), b.build())
    }

    /** A notification action, off the main thread. */
    fun handle(ctx: Context, intent: Intent) {
        val app = ctx.applicationContext
        val thread = intent.getLongExtra(EXTRA_THREAD, 0L)
        val address = intent.getStringExtra(EXTRA_ADDRESS) ?: ""
        val sub = if (intent.hasExtra(EXTRA_SUB)) intent.getIntExtra(EXTRA_SUB, -1) else null
        when (intent.action) {
            ACTION_REPLY -> {
                val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(REPLY)?.toString()
                if (text.isNullOrBlank() || address.isEmpty()) return
                Outbox.get(app).send(address, text, sub, "reply")
                MessageSource.get(app).markRead(thread)
                cancel(app, thread)
            }
            ACTION_READ -> {
                MessageSource.get(app).markRead(thread)
                cancel(app, thread)
            }
            ACTION_DOWNLOAD -> {
                MmsInbox.downloadAgain(app)
                cancel(app, 0L)
            }
        }
    }

    /** Read every posted thread notice again without alerting: read or hidden messages leave it. */
    private fun refresh(app: Context) {
        val posted = app.getSystemService(NotificationManager::class.java)?.activeNotifications ?: return
        for (n in posted) {
            val extras = n.notification.extras
            val thread = extras.getLong(EXTRA_THREAD, 0L)
            if (thread <= 0L) continue
            val sub = if (extras.containsKey(EXTRA_SUB)) extras.getInt(EXTRA_SUB) else null
            post(app, thread, extras.getString(EXTRA_ADDRESS) ?: continue, sub, alert = false)
        }
    }

    private fun post(app: Context, thread: Long, address: String, sub: Int?, alert: Boolean) {
        if (thread <= 0L) return
        val state = PhoneState.get(app)
        val hidden = state.hiddenThreads()
        // A group is kept under its thread, a single conversation under its address.
        val hiddenAt = hidden[AddressKeys.threadKey(address)] ?: hidden[AddressKeys.threadKey("group:$thread")]
        val lines = NoticePlan.lines(MessageSource.get(app).messages(thread, 50).messages, hiddenAt)
        if (lines.isEmpty()) {
            cancel(app, thread)
            return
        }
        val book = ContactSource.get(app).load()
        val name = { a: String -> book.name(a) ?: a }
        val newest = lines.last()
        val group = newest.mms?.group == true
        val title = if (group) newest.mms!!.members.joinToString(", ") { name(it) } else name(address)
        val loud = alert && NoticePlan.alerts(thread in state.muted(), state.isBlocked(address), thread == showing)
        val text = { m: Msg ->
            val said = m.body.ifEmpty { m.mms?.subject ?: app.getString(R.string.pa_multimedia_message) }
            if (group) "${name(m.mms?.from ?: m.address)}: $said" else said
        }
        val style = Notification.InboxStyle()
        lines.forEach { style.addLine(text(it)) }
        val recipients = if (group) newest.mms!!.members else listOf(address)
        val id = NoticePlan.id(thread)
        val b = Notification.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_tether)
            .setContentTitle(title)
            .setContentText(text(newest))
            .setStyle(style)
            .setNumber(lines.size)
            .setWhen(newest.date)
            .setShowWhen(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(Notification.Builder(app, CHANNEL).setSmallIcon(R.drawable.ic_tether)
                .setContentTitle(app.getString(R.string.notif_new_sms)).build())
            .setAutoCancel(true)
            // Only a loud post lets the group alert.
            .setOnlyAlertOnce(!loud)
            .setGroup("relio-messages").setGroupAlertBehavior(
                if (loud) Notification.GROUP_ALERT_ALL else Notification.GROUP_ALERT_SUMMARY)
            .setContentIntent(PendingIntent.getActivity(app, id,
                ConversationActivity.open(app, thread, address, recipients),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        b.extras.putLong(EXTRA_THREAD, thread)
        b.extras.putString(EXTRA_ADDRESS, address)
        sub?.let { b.extras.putInt(EXTRA_SUB, it) }
        // A group can't be answered from here.
        if (!group) b.addAction(Notification.Action.Builder(null, app.getString(R.string.pa_reply),
            broadcast(app, ACTION_REPLY, thread, address, sub, mutable = true))
            .addRemoteInput(RemoteInput.Builder(REPLY).setLabel(app.getString(R.string.pa_reply)).build()).build())
        b.addAction(Notification.Action.Builder(null, app.getString(R.string.pa_mark_read),
            broadcast(app, ACTION_READ, thread, address, sub, mutable = false)).build())
        notify(app, id, b.build())
    }

    /** The thread id (and the action) keep each thread's PendingIntents apart. */
    private fun broadcast(app: Context, action: String, thread: Long, address: String, sub: Int?, mutable: Boolean): PendingIntent {
        val i = Intent(app, NoticeReceiver::class.java).setAction(action)
            .putExtra(EXTRA_THREAD, thread).putExtra(EXTRA_ADDRESS, address)
        sub?.let { i.putExtra(EXTRA_SUB, it) }
        // The reply's intent must be mutable so the system can add the typed text.
        val mut = if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(app, NoticePlan.id(thread), i, mut or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun notify(app: Context, id: Int, n: Notification) {
        try {
            app.getSystemService(NotificationManager::class.java)?.notify(id, n)
        } catch (e: RuntimeException) {
            // Without POST_NOTIFICATIONS the notice is only lost.
            Log.w(TAG, "message notice not posted: ${e.javaClass.simpleName}")
        }
    }
}
