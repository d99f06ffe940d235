package app.tether.telecom

import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log
import app.tether.TetherApp

/**
 * Call screening: incoming calls from blocked numbers are rejected without
 * ringing and without a notification; everything else is allowed.
 */
class TetherScreeningService : CallScreeningService() {
  override fun onScreenCall(details: Call.Details) {
    val num = details.handle?.schemeSpecificPart ?: ""
    // Only incoming calls are checked against the block list; the call
    // still goes into the call log.
    val incoming = details.callDirection == Call.Details.DIRECTION_INCOMING
    // Outgoing calls are never blocked, and a failed lookup lets the call through.
    val block = if (!incoming) false else runCatching {
      (application as TetherApp).lists.isBlocked(num)
    }.getOrDefault(false)
    if (block) Log.i("Tether", "screening: blocked caller rejected")
    // A blocked call is both disallowed and rejected, gets no notification, and is still written
    // to the call log.
    respondToCall(details, CallResponse.Builder()
      .setDisallowCall(block).setRejectCall(block)
      .setSkipNotification(block).setSkipCallLog(false).build())
  }
}
