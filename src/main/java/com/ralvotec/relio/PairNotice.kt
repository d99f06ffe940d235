package com.ralvotec.relio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.tether.R
import app.tether.TetherApp
import app.tether.adb.AdbPairingReceiver
import com.ralvotec.relio.tutorial.TutorialNotice
import kotlin.math.max

/** The pairing guide notification: one notice, rewritten rather than piled up.
 *  Whether to post, rewrite quietly, alert or remove is decided by
 *  PairNoticeRules; this puts those decisions on the shade. */
object PairNotice {

    private var was: PairNoticeRules.Line? = null
    private var wasText: String? = null
    /** String resource for the waiting line when the tutorial has nothing to say. */
    @Volatile var waitText: Int = R.string.onb_notif_follow
    /** When the format correction was shown; it holds for eight seconds
     *  against lines that carry a field. */
    private var saidAt = 0L
    /** The door press the number line already alerted for. */
    private var poppedFor = 0L
    /** Set when the notice was dismissed: lines for door presses up to this
     *  one stay away. */
    private var swipedSince = 0L

    /**
     * Notification id 30 belongs to this notice; any failure to read the shade counts as not
     * shown.
     */
    fun shown(ctx: Context): Boolean = try {
        ctx.getSystemService(NotificationManager::class.java)!!
            .activeNotifications.any { it.id == 30 }
    } catch (e: Throwable) { false }

    fun allowed(ctx: Context): Boolean = RelioSetup.notificationsOn(ctx)

    /** The user dismissed the notice; it stays away until a newer door press. */
    fun swiped(doorAt: Long) {
        // Zero means no dismissal, so a dismissal with no door press is stored as 1.
        swipedSince = max(1L, doorAt)
        // From here the dismissal is carried by swipedSince, not by a remembered line.
        was = null
    }

    fun remove(ctx: Context) {
        try { ctx.getSystemService(NotificationManager::class.java)!!
            .cancel(30) } catch (e: Throwable) {}
        was = null
        wasText = null
    }

    /** Turn what we know into what the notice says, and do it: removal, a quiet
     *  rewrite, or a rewrite that alerts — the judgment is PairNoticeRules';
     *  this is only its delivery. */
    fun refresh(
        app: TetherApp,
        line: PairNoticeRules.Line,
        started: Boolean,
        by: String,
        quiet: Boolean,
        doorAt: Long,
        setUp: Boolean
    ) {
        val ctx: Context = app
        if (!allowed(ctx)) return
        val shown = shown(ctx)
        // A line was posted but is no longer in the shade, so it is treated as dismissed.
        val swiped = !shown && was != null
        // For eight seconds the format correction holds against any line with a field; lines
        // without a field, such as CHECKING or PAIRED, still replace it.
        if (shown && was == PairNoticeRules.Line.FORMAT &&
            SystemClock.elapsedRealtime() - saidAt < 8000 &&
            line !in PairNoticeRules.NO_FIELD) return
        // Zero means no door press; a press the number line already alerted for is not new.
        val doorNew = doorAt > 0 && doorAt != poppedFor
        // A door press at or before the recorded dismissal also counts as dismissed.
        val rung = PairNoticeRules.post(
            line, was, shown, started, by == "android", quiet, doorNew,
            swiped = swiped || (swipedSince > 0 && doorAt <= swipedSince),
            setUp = setUp)
        val text = text(app, line)
        when (rung) {
            PairNoticeRules.Post.REMOVE -> remove(ctx)
            PairNoticeRules.Post.NONE ->
                if (shown && line == was && text != wasText) show(app, line, text, loud = false)
            PairNoticeRules.Post.QUIET -> show(app, line, text, loud = false)
            PairNoticeRules.Post.ALERT -> {
                // Remember the press so later refreshes with the same doorAt do not alert again.
                if (line == PairNoticeRules.Line.NUMBER) poppedFor = doorAt
                // An alert brings the notice back, so any dismissal is forgotten.
                swipedSince = 0L
                if (line == PairNoticeRules.Line.NUMBER) RelioSetup.clearCallSoundNotice(ctx)
                show(app, line, text, loud = true)
            }
        }
    }

    /** Forget what was said and any dismissal. */
    fun restart() { was = null; wasText = null; swipedSince = 0L }

    /** Forget what was said, keeping any dismissal. */
    fun again() { was = null; wasText = null }

    /** The entered code was not digits: show the format line quietly and
     *  remember when. */
    fun notDigits(app: TetherApp) {
        show(app, PairNoticeRules.Line.FORMAT,
            text(app, PairNoticeRules.Line.FORMAT), loud = false)
        // Starts the eight-second hold checked in refresh.
        saidAt = SystemClock.elapsedRealtime()
    }

    private fun text(app: TetherApp, line: PairNoticeRules.Line): String {
        val ctx = RelioLocale.localized(app)
        return when (line) {
            // The tutorial's line takes precedence over waitText.
            PairNoticeRules.Line.WAIT -> TutorialNotice.line(app) ?: ctx.getString(waitText)
            PairNoticeRules.Line.QR -> ctx.getString(R.string.pw_qr)
            PairNoticeRules.Line.NUMBER -> ctx.getString(R.string.pw_number)
            PairNoticeRules.Line.CHECKING -> ctx.getString(R.string.pw_checking)
            PairNoticeRules.Line.WRONG -> ctx.getString(R.string.pw_wrong)
            PairNoticeRules.Line.CLOSED -> ctx.getString(R.string.pw_closed)
            PairNoticeRules.Line.NOT_FOUND -> ctx.getString(R.string.pw_not_found)
            PairNoticeRules.Line.TOO_MANY -> ctx.getString(R.string.pw_too_many)
            PairNoticeRules.Line.FAILED -> ctx.getString(R.string.pw_failed)
            PairNoticeRules.Line.PAIRED -> ctx.getString(R.string.pw_paired)
            PairNoticeRules.Line.ON -> ctx.getString(R.string.pw_on)
            PairNoticeRules.Line.LATER -> ctx.getString(R.string.pw_later)
            PairNoticeRules.Line.CALL -> ctx.getString(R.string.pw_call)
            PairNoticeRules.Line.FORMAT -> ctx.getString(R.string.pw_format)
        }
    }

    private fun show(app: TetherApp, line: PairNoticeRules.Line, text: String, loud: Boolean) {
        val ctx: Context = app
        val loc = RelioLocale.localized(ctx)
        // ON and LATER are settled: no "not now" action, dismissable, auto-cancelled and a shorter
        // timeout.
        val pending = line != PairNoticeRules.Line.ON && line != PairNoticeRules.Line.LATER
        val b = Notification.Builder(ctx, "setup")
            .setSmallIcon(R.drawable.ic_tether)
            .setContentTitle(PhoneUi.bidi(loc, loc.getString(R.string.onb_notice_title)))
            .setContentText(PhoneUi.bidi(loc, text))
            .setStyle(Notification.BigTextStyle().bigText(PhoneUi.bidi(loc, text)))
            .setOnlyAlertOnce(!loud)
            // Only a loud post lets the group alert.
            .setGroup("relio-pair").setGroupAlertBehavior(
                if (loud) Notification.GROUP_ALERT_ALL else Notification.GROUP_ALERT_SUMMARY)
            .setDeleteIntent(broadcast(ctx, "com.example.relio.action.PAIR_SWIPED", 12, mutable = false))
        // Lines that still take a code get a reply field.
        if (line !in PairNoticeRules.NO_FIELD) {
            val input = RemoteInput.Builder("code")
                .setLabel(loc.getString(R.string.adb_notif_hint)).build()
            // The reply intent must be mutable so the system can add the typed code to it.
            b.addAction(Notification.Action.Builder(null,
                loc.getString(R.string.adb_notif_action),
                broadcast(ctx, null, 7, mutable = true)).addRemoteInput(input).build())
        }
        if (pending) b.addAction(Notification.Action.Builder(null,
            loc.getString(R.string.onb_not_now),
            broadcast(ctx, "com.example.relio.action.PAIR_NOT_NOW", 13, mutable = false)).build())
        b.setOngoing(pending).setAutoCancel(!pending)
            // Thirty minutes while pending, five once settled.
            .setTimeoutAfter(if (pending) 30 * 60_000L else 5 * 60_000L)
        try {
            app.getSystemService(NotificationManager::class.java)!!
                .notify(30, b.build())
        } catch (e: Throwable) {}
        was = line
        wasText = text
    }

    /**
     * Distinct request codes (7, 12, 13) keep the three PendingIntents apart; FLAG_UPDATE_CURRENT
     * refreshes an existing one in place.
     */
    private fun broadcast(ctx: Context, action: String?, code: Int, mutable: Boolean): PendingIntent {
        val i = Intent(ctx, AdbPairingReceiver::class.java).apply {
            if (action != null) setAction(action)
        }
        val mut = if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(ctx, code, i,
            mut or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
