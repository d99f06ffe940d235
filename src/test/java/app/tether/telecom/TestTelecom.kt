package app.tether.telecom

import android.content.Context
import android.content.Intent
import android.telecom.Call
import android.telecom.Connection
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Stands in for Android's Telecom between a connection service and the in-call service, which
 * Robolectric leaves apart: it lets the incoming call that TelecomManager was asked for ring on
 * its connection service, hands that connection to TetherInCallService as a Call (IInCallService),
 * and carries the Call's answer, reject, end and hold back to the connection (IInCallAdapter).
 */
internal class TestTelecom(private val ctx: Context) : IInCallAdapter.Default() {
    val service: TetherInCallService = Robolectric.buildService(TetherInCallService::class.java).create().get()
    private val binder = IInCallService.Stub.asInterface(service.onBind(Intent(InCallService.SERVICE_INTERFACE)))
    private val lines = LinkedHashMap<String, Pair<Connection, PhoneAccountHandle>>()

    init {
        // Robolectric's service comes with a phone of its own; Telecom's adapter makes the real one.
        ReflectionHelpers.setField(service, "mPhone", null)
        binder.setInCallAdapter(this)
    }

    /** Rings the last incoming call that TelecomManager was asked for. */
    fun ring() {
        val tm = shadowOf(ctx.getSystemService(TelecomManager::class.java))
        val record = tm.lastIncomingCall
        val id = "TC@${lines.size}"
        lines[id] = tm.allowIncomingCall(record)!! to record.phoneAccount
        binder.addCall(parcel(id))
    }

    /** Tells the in-call service of the connection's state, as Telecom does on each change. */
    private fun sync(id: String) = binder.updateCall(parcel(id))

    private fun parcel(id: String): ParcelableCall {
        val (c, account) = lines[id]!!
        return ParcelableCall.ParcelableCallBuilder().setId(id)
            .setState(when (c.state) {
                Connection.STATE_RINGING -> Call.STATE_RINGING
                Connection.STATE_DIALING -> Call.STATE_DIALING
                Connection.STATE_ACTIVE -> Call.STATE_ACTIVE
                Connection.STATE_HOLDING -> Call.STATE_HOLDING
                Connection.STATE_DISCONNECTED -> Call.STATE_DISCONNECTED
                else -> Call.STATE_CONNECTING
            })
            .setHandle(c.address).setCallerDisplayName(c.callerDisplayName).setAccountHandle(account)
            .setCapabilities(c.connectionCapabilities).setDisconnectCause(c.disconnectCause)
            .setProperties(if (c.connectionProperties and Connection.PROPERTY_SELF_MANAGED != 0) Call.Details.PROPERTY_SELF_MANAGED else 0)
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
            .createParcelableCall()
    }

    private fun act(id: String, action: Connection.() -> Unit) { lines[id]?.first?.action(); sync(id) }

    override fun answerCall(callId: String, videoState: Int) = act(callId) { onAnswer() }  // audio only, as the app answers
    override fun rejectCall(callId: String, rejectWithMessage: Boolean, textMessage: String?) = act(callId) { onReject() }
    override fun disconnectCall(callId: String) = act(callId) { onDisconnect() }
    override fun holdCall(callId: String) = act(callId) { onHold() }
    override fun unholdCall(callId: String) = act(callId) { onUnhold() }
}
