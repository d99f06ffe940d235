package app.tether.telecom

import android.content.ComponentName
import android.content.Context
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Self-managed test line: fake incoming and outgoing calls that exercise the
 * call UI without a carrier.
 */
class TestConnectionService : ConnectionService() {

  companion object {
    const val ID = "tether-test"
    /**
     * Connections enter in track() and leave in finish(); the copy-on-write list lets current and
     * isLive read it while connection callbacks change it.
     */
    private val live = CopyOnWriteArrayList<FakeConnection>()
    /// most recently created fake connection that is still live
    val current: FakeConnection? get() = live.lastOrNull()
    /// whether this connection is still live (finish() removes it)
    fun isLive(c: FakeConnection): Boolean = live.contains(c)
    /// tone drill for how the next outgoing fake call should end. Consumed once.
    @Volatile var nextOutgoingEnd: String? = null

    internal fun track(c: FakeConnection) { live.add(c) }

    fun handle(ctx: Context) = PhoneAccountHandle(
        ComponentName(ctx, TestConnectionService::class.java), ID)

    fun register(ctx: Context) {
      val acct = PhoneAccount.builder(handle(ctx), "Tether test line")
        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
        .addSupportedUriScheme(PhoneAccount.SCHEME_TEL).build()
      ctx.getSystemService(TelecomManager::class.java)!!.registerPhoneAccount(acct)
    }

    /** ring an incoming fake call, passing the number in the incoming-call extras */
    fun ringIn(ctx: Context, num: String) {
      // Registering before every ring means the account exists even if register() was never
      // called; a repeat registration replaces the account with the same handle.
      register(ctx)
      val extras = Bundle().apply {
        putBundle("android.telecom.extra.INCOMING_CALL_EXTRAS", Bundle().apply {
          putString("num", num)
        })
      }
      ctx.getSystemService(TelecomManager::class.java)!!
        .addNewIncomingCall(handle(ctx), extras)
    }

    /// only +10000000001 to +10000000009 count as test numbers
    fun dialable(num: String) = num.matches(Regex("""\+1000000000[1-9]"""))

    /** hang up the current fake line. An optional tone drill picks the
     *  disconnect cause and tone; without one it ends as a remote hang-up.
     *  Returns whether a live fake line existed. */
    fun endCurrent(tone: String? = null): Boolean {
      // Without a live line nothing is touched and the caller gets false.
      val c = current ?: return false
      val t = CallTone.fakeEnd(tone)
      if (t == null) c.finish(DisconnectCause.REMOTE)
      else c.finish(t.first, t.second)
      return true
    }

    /** place an outgoing fake call (only for our own test lines) */
    fun dialOut(ctx: Context, num: String) {
      // Throws IllegalArgumentException before any account is registered or call placed;
      // "+15551234567" fails, "+10000000003" passes.
      require(dialable(num)) { "test numbers +1000000000x only" }   // real numbers never route here
      register(ctx)
      val extras = Bundle().apply {
        putParcelable("android.telecom.extra.PHONE_ACCOUNT_HANDLE", handle(ctx))
      }
      ctx.getSystemService(TelecomManager::class.java)!!
        .placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, num, null), extras)
    }
  }

  class FakeConnection : Connection() {
    init {
      connectionProperties = PROPERTY_SELF_MANAGED
      connectionCapabilities = CAPABILITY_HOLD or
        CAPABILITY_SUPPORT_HOLD or CAPABILITY_MUTE
      audioModeIsVoip = true
    }
    override fun onAnswer() { setActive() }
    override fun onReject() { finish(DisconnectCause.REJECTED) }
    override fun onDisconnect() { finish(DisconnectCause.LOCAL) }
    override fun onAbort() { finish(DisconnectCause.CANCELED) }
    override fun onHold() { setOnHold() }
    override fun onUnhold() { setActive() }
    override fun onPlayDtmfTone(c: Char) { Log.i("Tether", "fake line DTMF $c") }
    fun finish(cause: Int, tone: Int = ToneGenerator.TONE_UNKNOWN) {
      // The connection is marked disconnected before destroy(), and it leaves the live list so
      // current falls back to the previous line.
      setDisconnected(DisconnectCause(cause, null, null, null, tone))
      destroy(); live.remove(this)
    }
  }

  override fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection {
    // The number is looked up first at the top level, then in the nested incoming-call bundle
    // where ringIn puts it, and falls back to "5550100" when neither has one.
    val num = request.extras?.getString("num")
      ?: request.extras?.getBundle("android.telecom.extra.INCOMING_CALL_EXTRAS")?.getString("num")
      ?: "5550100"
    val c = FakeConnection()
    c.setAddress(Uri.fromParts(PhoneAccount.SCHEME_TEL, num, null),
      TelecomManager.PRESENTATION_ALLOWED)
    c.setCallerDisplayName("Tether test", TelecomManager.PRESENTATION_ALLOWED)
    c.setRinging()
    track(c)
    return c
  }

  override fun onCreateOutgoingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection {
    val c = FakeConnection()
    c.setAddress(request.address, TelecomManager.PRESENTATION_ALLOWED)
    c.setDialing()          // fake: rings out
    track(c)
    // A pending tone drill ends the call while it is still dialing;
    // otherwise the call connects.
    val t = CallTone.fakeEnd(nextOutgoingEnd); nextOutgoingEnd = null
    if (t != null) Handler(mainLooper).postDelayed({
      // After 4 s the drill ends the call only if it is still dialing; a call already hung up or
      // changed is left alone.
      if (c.state == Connection.STATE_DIALING) c.finish(t.first, t.second)
    }, 4000) else
      Handler(mainLooper).postDelayed({ c.setActive() }, 1500)
    return c
  }
}
