package app.tether.telecom

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.Connection
import android.telecom.InCallAdapter
import android.telecom.ParcelableCall
import android.telecom.Phone
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import com.android.internal.telecom.IInCallAdapter
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stands in for Android's Telecom, which Robolectric does not run: a call asked of TelecomManager
 * gets its connection from the app's TestConnectionService and a Call in the app's
 * TetherInCallService once that is bound; each connection's state is carried to its Call, and
 * the Call's answer, reject, end and hold come back to the connection on the main thread.
 * [step] runs the main looper and carries the states: tests call it while they wait.
 */
internal class BridgeTelecom(private val ctx: Context) : AutoCloseable {
    private val telecom = shadowOf(ctx.getSystemService(TelecomManager::class.java))
    private val main = Handler(Looper.getMainLooper())
    private var service: ServiceController<TetherInCallService>? = null
    private val calls = LinkedHashMap<Connection, Placed>()
    private var incoming = 0

    private class Placed(val id: String, val adapter: InCallAdapter, val account: PhoneAccountHandle, val created: Long) {
        lateinit var call: Call
        var state = -1
        var connected = 0L
        var added = false
    }

    /** Binds the in-call service, as Android does for the default phone app; it gets the live calls. */
    fun bind(): BridgeTelecom {
        service = Robolectric.buildService(TetherInCallService::class.java).create()
        step()
        return this
    }

    /** Runs the main looper, takes new call requests and carries every connection's state to its Call. */
    fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        for (r in telecom.allIncomingCalls.drop(incoming)) {
            incoming++
            telecom.allowIncomingCall(r)?.let { place(it, r.phoneAccount) }
        }
        for ((conn, p) in calls.entries.toList()) relay(conn, p)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Steps until [what] holds, for up to [seconds]. */
    fun until(seconds: Long = 15, what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            step()
            if (what()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun place(conn: Connection, account: PhoneAccountHandle) {
        val adapter = InCallAdapter(Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader,
            arrayOf(IInCallAdapter::class.java)) { _, m, a ->
            main.post {
                when (m.name) {
                    // Telecom answers an audio-only call with onAnswer(), as the app always asks.
                    "answerCall" -> conn.onAnswer()
                    "rejectCall", "rejectCallWithReason" -> conn.onReject()
                    "disconnectCall" -> conn.onDisconnect()
                    "holdCall" -> conn.onHold()
                    "unholdCall" -> conn.onUnhold()
                    "playDtmfTone" -> conn.onPlayDtmfTone(a[1] as Char)
                }
            }
            null
        } as IInCallAdapter)
        calls[conn] = Placed("tc$incoming", adapter, account, System.currentTimeMillis())
    }

    private fun relay(conn: Connection, p: Placed) {
        val s = service ?: return
        val state = when (conn.state) {
            Connection.STATE_RINGING -> Call.STATE_RINGING
            Connection.STATE_ACTIVE -> Call.STATE_ACTIVE
            Connection.STATE_HOLDING -> Call.STATE_HOLDING
            Connection.STATE_DISCONNECTED -> Call.STATE_DISCONNECTED
            else -> Call.STATE_CONNECTING
        }
        if (state == p.state && p.added) return
        if (!p.added) p.call = ReflectionHelpers.callConstructor(Call::class.java,
            ClassParameter.from(Phone::class.java, ReflectionHelpers.callConstructor(Phone::class.java,
                ClassParameter.from(InCallAdapter::class.java, p.adapter), ClassParameter.from(String::class.java, ctx.packageName),
                ClassParameter.from(Int::class.javaPrimitiveType, 35))),
            ClassParameter.from(String::class.java, p.id), ClassParameter.from(InCallAdapter::class.java, p.adapter),
            ClassParameter.from(String::class.java, ctx.packageName), ClassParameter.from(Int::class.javaPrimitiveType, 35))
        if (state == Call.STATE_ACTIVE && p.connected == 0L) p.connected = System.currentTimeMillis()
        p.state = state
        ReflectionHelpers.callInstanceMethod<Any>(p.call, "internalUpdate",
            ClassParameter.from(ParcelableCall::class.java, ParcelableCall.ParcelableCallBuilder()
                .setId(p.id).setState(state)
                .setDisconnectCause(conn.disconnectCause).setCapabilities(conn.connectionCapabilities)
                .setProperties(Call.Details.PROPERTY_SELF_MANAGED).setHandle(conn.address)
                .setHandlePresentation(conn.addressPresentation).setCallerDisplayName(conn.callerDisplayName)
                .setCallerDisplayNamePresentation(conn.callerDisplayNamePresentation).setAccountHandle(p.account)
                .setConnectTimeMillis(p.connected).setCreationTimeMillis(p.created)
                .setVideoState(VideoProfile.STATE_AUDIO_ONLY).setExtras(Bundle()).setIntentExtras(Bundle())
                .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
                .setCallDirection(Call.Details.DIRECTION_INCOMING)
                .createParcelableCall()),
            ClassParameter.from(Map::class.java, emptyMap<String, Call>()))
        val shadow = shadowOf(s.get())
        if (!p.added) { p.added = true; shadow.addCall(p.call); s.get().onCallAdded(p.call) }
        if (state == Call.STATE_DISCONNECTED) {
            calls.remove(conn)
            shadow.removeCall(p.call)
            s.get().onCallRemoved(p.call)
        }
    }

    /** Ends the calls still up and unbinds the in-call service. */
    override fun close() {
        for (conn in calls.keys.toList()) main.post { conn.onDisconnect() }
        until(5) { calls.isEmpty() }
        service?.destroy()
    }
}
