package app.tether.telecom

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Intent
import android.os.Build
import android.telecom.Call
import android.telecom.InCallService
import android.util.Log
import app.tether.R
import app.tether.TetherApp
import app.tether.core.CallInfo
import app.tether.link.LinkLog
import app.tether.ui.CallActivity
import com.ralvotec.relio.callsound.AirTest
import com.ralvotec.relio.callsound.CallSoundTest
import com.ralvotec.relio.callsound.HoldTest

/**
 * In-call binding: tracks calls in CallRegistry, rejects blocked callers,
 * opens the call screen and keeps the call notification up to date.
 */
class TetherInCallService : InCallService() {

  companion object { const val NOTIF_CALL = 20 }

  private val uiCallback = object : Call.Callback() {
    override fun onStateChanged(call: Call, state: Int) {
      // Disconnects are not handled here; onCallRemoved refreshes the notification once the call
      // is gone.
      if (state == Call.STATE_DISCONNECTED) return
      if (CallRegistry.isTracked(call)) showCallUi()
    }
  }

  override fun onCreate() { super.onCreate(); CallRegistry.service = this }
  override fun onDestroy() {
    // only clear if it's still us - a dying service whose successor already
    // re-anchored the seam must not null out the new binding
    if (CallRegistry.service === this) CallRegistry.service = null
    super.onDestroy()
  }

  override fun onCallAdded(call: Call) {
    val d = call.details
    // Self-managed calls are only handled here when they are on our own
    // account (the test line); other apps' calls are left alone.
    if (d.hasProperty(Call.Details.PROPERTY_SELF_MANAGED)) {
      val h = d.accountHandle
      // Another app's self-managed call returns here, so it is never tracked and gets no callback.
      if (h?.componentName?.packageName != packageName) return
    }
    // incoming calls from blocked numbers are rejected before they ring
    if (call.stateCompat() in setOf(Call.STATE_RINGING, Call.STATE_NEW)
        && !call.isOutgoing()) {
      // A failed block-list lookup counts as not blocked, so the call still rings.
      val blocked = runCatching {
        (application as TetherApp).lists.isBlocked(d.handle?.schemeSpecificPart.orEmpty())
      }.getOrDefault(false)
      if (blocked) {
        Log.i("Tether", "blocked caller: rejected without ringing")
        // The rejection sends no text reply, and returning here keeps the call out of
        // CallRegistry.
        call.reject(false, null); return
      }
    }
    Log.i("Tether", "call added state=${CallRegistry.stateName(call.stateCompat())} " +
      "(${call.stateCompat()}) out=${call.isOutgoing()} " +
      "handle=${d.handle != null}")
    // The call is added before showCallUi so that it can be chosen as the main call; the callback
    // keeps the notification current on later state changes.
    CallRegistry.added(call); call.registerCallback(uiCallback); showCallUi()
    // Outgoing calls bring up the call screen, except MMI codes, test calls,
    // calls started by a running sound drill, and calls the hub reports as
    // not on this phone.
    val screenInfo = CallRegistry.info(call)
    if (call.isOutgoing() && !CallScreen.isMmi(screenInfo.num) &&
      !CallRegistry.isTestCall(this, screenInfo.cid)) {
      val inDrill = runCatching {
        (HoldTest.running() || AirTest.needsItsScreen()) &&
          CallSoundTest.owns(screenInfo.cid)
      }.getOrDefault(false)
      if (!inDrill) {
        // If the hub cannot be asked, the call is treated as on this phone and the screen opens.
        val onPhone = runCatching {
          (application as TetherApp).hub.callOnPhone()
        }.getOrDefault(true)
        if (onPhone) openCallScreen(keypad = false)
      }
    }
  }

  /**
   * The callback is unregistered first, so a late state change cannot refresh the UI for a call
   * that is being removed.
   */
  override fun onCallRemoved(call: Call) { call.unregisterCallback(uiCallback); CallRegistry.removed(call); showCallUi() }

  override fun onBringToForeground(showDialpad: Boolean) { openCallScreen(showDialpad) }

  private fun openCallScreen(keypad: Boolean) {
    // If startActivity throws, only the exception class is logged and the call goes on without the
    // screen.
    runCatching { startActivity(Intent(
      this, CallActivity::class.java)
      .putExtra("keypad", keypad).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
      .onFailure { Log.w("Tether", "call screen not opened: ${it.javaClass.simpleName}") }
  }

  internal fun refreshUi() { showCallUi() }

  /// previous notice's state, for the once-only ring alert (see showCallUi)
  private var ringAlerted: String? = null
  /// what we last said about WHY the screen stays off (once per change)
  private var screenSaid: String? = null

  /** Posts (or cancels) the ongoing call notification for the main call. */
  private fun showCallUi() {
    val nm = getSystemService(NotificationManager::class.java)!!
    // With no main call the notification is cancelled and the ring state is reset, so the next
    // call alerts again.
    val main = CallScreen.main(CallRegistry.list())
      ?: run { nm.cancel(NOTIF_CALL); ringAlerted = null; return }
    // Request codes differ (1 open, 5 popup, 3 answer, 2 decline, 4 end) because extras alone do
    // not make PendingIntents distinct.
    val open = PendingIntent.getActivity(this, 1,
      Intent(this, CallActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE)
    // full-screen alert target: the call screen in auto mode
    val popup = PendingIntent.getActivity(this, 5,
      Intent(this, CallActivity::class.java).putExtra("auto", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE)
    // whether the hub lets this phone show its call screen and full-screen alert
    val allowed = runCatching {
      (application as TetherApp).hub.showsCallScreen()
    }.getOrDefault(true)
    // The reason is logged once per cid:allowed state.
    val cid = main.cid
    // For example "c7:true" becomes "c7:false" when the hub stops allowing the screen, which
    // alerts and logs once more.
    val notifState = "$cid:$allowed"
    // alert once per state; later re-posts stay quiet
    val freshRing = CallNotice.alerts(main.state, notifState, ringAlerted)
    if (freshRing) ringAlerted = notifState
    if (notifState != screenSaid) {
      screenSaid = notifState
      LinkLog.add("call $cid ${main.state}: " +
        if (allowed) "this phone's call screen and full-screen alert are allowed"
        else "this phone's screen is left off (Show Call Screen Here is " +
          "off and the call is on the iPhone); quiet notification only")
    }
    // A refused call-style notification falls back to the plain style.
    val style = CallNotice.usesCallStyle(Build.VERSION.SDK_INT, allowed)
    try {
      nm.notify(NOTIF_CALL, callNotification(main, open,
        if (allowed) popup else null, style, freshRing))
    } catch (e: RuntimeException) {
      Log.w("Tether", "call notification refused: ${e.message}")
      // The plain-style retry runs only if call style was attempted; a second failure is dropped.
      if (style) runCatching { nm.notify(NOTIF_CALL,
        callNotification(main, open, if (allowed) popup else null, false, freshRing)) }
    }
  }

  private fun callNotification(c: CallInfo, open: PendingIntent,
                               fullScreen: PendingIntent?, style: Boolean, fresh: Boolean): Notification {
    // The name wins, then the number; an empty number shows the unknown-caller text.
    val who = c.name ?: c.num.ifEmpty { getString(R.string.unknown_caller) }
    // The channel depends on whether a full-screen intent is attached.
    val n = Notification.Builder(this, CallNotice.channel(fullScreen != null))
      .setSmallIcon(R.drawable.ic_tether).setContentIntent(open)
      .setCategory(Notification.CATEGORY_CALL).setOngoing(true)
      // every call-state update re-posts this notification; only alert when asked
      .setOnlyAlertOnce(!fresh)
    if (fullScreen != null) n.setFullScreenIntent(fullScreen, true)
    // CallStyle exists only from API 31.
    if (style && Build.VERSION.SDK_INT >= 31) {
      val caller = Person.Builder().setName(who).setImportant(true).build()
      n.setStyle(if (c.state == "ringing")
        Notification.CallStyle.forIncomingCall(caller, action("decline", c.cid, 2),
          answerAction(c.cid))
      else Notification.CallStyle.forOngoingCall(caller, action("end", c.cid, 4)))
    } else {   // plain style with ordinary action buttons
      n.setContentTitle(who).setContentText(getString(
        if (c.state == "ringing") R.string.call_incoming else R.string.call_ongoing))
      for (act in if (c.state == "ringing") listOf("decline", "answer") else listOf("end"))
        n.addAction(Notification.Action.Builder(null, getString(
          when (act) { "decline" -> R.string.call_decline
            "answer" -> R.string.call_answer
            else -> R.string.call_end }),
          if (act == "answer") answerAction(c.cid) else action(act, c.cid,
            if (act == "decline") 2 else 4)).build())
    }
    return n.build()
  }

  /** Answer opens the call screen; decline/end go to CallActionReceiver. */
  private fun answerAction(cid: String): PendingIntent = PendingIntent.getActivity(this, 3,
    Intent(this, CallActivity::class.java).putExtra("action", "answer")
      .putExtra("cid", cid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

  private fun action(act: String, cid: String, code: Int): PendingIntent = PendingIntent.getBroadcast(this, code,
    Intent(this, CallActionReceiver::class.java).putExtra("action", act)
      .putExtra("cid", cid),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}
