package app.tether.telecom

import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.InCallAdapter
import android.telecom.ParcelableCall
import android.telecom.Phone
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import com.android.internal.telecom.IConnectionServiceAdapter
import com.android.internal.telecom.IInCallAdapter
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInCallService
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * Stand-in, for the tests only, for Telecom's part between the app's test line and its in-call
 * service, which Robolectric lacks: each call asked of TelecomManager (Robolectric records them)
 * gets its Connection from TestConnectionService, is shown to TetherInCallService as a Call and
 * follows the Connection's state; the Call's answer, reject, end and hold go to the Connection.
 * Made with bound = false, the in-call service is bound later by [bind] and then gets the live calls.
 * [step] runs the main looper and connects new calls: tests call it while they wait.
 */
class TelecomStandIn(bound: Boolean = true) : AutoCloseable {
    private val app = RuntimeEnvironment.getApplication()
    private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    private val main = Handler(Looper.getMainLooper())
    private val lines = Robolectric.setupService(TestConnectionService::class.java)
    private var service: ServiceController<TetherInCallService>? = null
    private val byId = HashMap<String, Pair<Connection, () -> Unit>>()
    /** The calls not yet shown, while the in-call service is not bound. */
    private val unshown = ArrayList<() -> Unit>()
    private var incoming = 0
    private var outgoing = 0

    init {
        telecom.setConnectionService(lines)
        // What the line's connections report reaches the call they belong to, on the main thread.
        val changed = proxy<IConnectionServiceAdapter> { _, a -> (a?.firstOrNull() as? String)?.let { id -> main.post { byId[id]?.second?.invoke() } } }
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField<Any>(lines, "mAdapter"), "addAdapter",
            from(IConnectionServiceAdapter::class.java, changed))
        if (bound) bind()
    }

    /** Binds the in-call service as Telecom binds the default phone app's; it gets the live calls. */
    fun bind() {
        val inCall = Robolectric.buildService(TetherInCallService::class.java).create().also { service = it }.get()
        // The phone the in-call service's calls belong to, made as Robolectric makes it.
        ReflectionHelpers.callInstanceMethod<Any>(Shadow.extract<ShadowInCallService>(inCall), "setPhone")
        unshown.forEach { it() }
        unshown.clear()
    }

    /** Runs the main looper and connects the calls asked of Telecom meanwhile. */
    fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        connect()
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

    /** Ends the calls still up and unbinds the in-call service. */
    override fun close() {
        val live = byId.values.map { it.first }.filter { it.state != Connection.STATE_DISCONNECTED }
        live.forEach { it.onDisconnect() }
        until(5) { live.all { it.state == Connection.STATE_DISCONNECTED } }
        service?.destroy()
    }

    /** Connects the calls asked of Telecom since the last time. */
    fun connect() {
        for (r in telecom.allIncomingCalls.drop(incoming)) { incoming++; show(telecom.allowIncomingCall(r)!!, r.phoneAccount, Call.Details.DIRECTION_INCOMING) }
        for (r in telecom.allOutgoingCalls.drop(outgoing)) { outgoing++; show(telecom.allowOutgoingCall(r)!!, r.phoneAccount, Call.Details.DIRECTION_OUTGOING) }
    }

    private fun show(c: Connection, account: PhoneAccountHandle, direction: Int) {
        val id = "tc${byId.size + 1}"
        byId[id] = c to {}
        ReflectionHelpers.callInstanceMethod<Any>(lines, "addConnection", from(PhoneAccountHandle::class.java, account),
            from(String::class.java, id), from(Connection::class.java, c))
        if (service == null) unshown += { show(id, c, account, direction) } else show(id, c, account, direction)
    }

    private fun show(id: String, c: Connection, account: PhoneAccountHandle, direction: Int) {
        val inCall = service!!.get()
        val adapter = InCallAdapter(proxy<IInCallAdapter> { name, a ->
            when (name) {
                // An audio-only answer reaches the connection as onAnswer(), as Telecom hands it on.
                "answerCall" -> if (a!![1] == VideoProfile.STATE_AUDIO_ONLY) c.onAnswer() else c.onAnswer(a[1] as Int)
                "rejectCall", "rejectCallWithReason" -> c.onReject()
                "disconnectCall" -> c.onDisconnect()
                "holdCall" -> c.onHold()
                "unholdCall" -> c.onUnhold()
                "playDtmfTone" -> c.onPlayDtmfTone(a!![1] as Char)
            }
        })
        val call = ReflectionHelpers.callConstructor(Call::class.java, from(Phone::class.java, ReflectionHelpers.getField(inCall, "mPhone")),
            from(String::class.java, id), from(InCallAdapter::class.java, adapter), from(String::class.java, app.packageName),
            from(Int::class.javaPrimitiveType, 35))
        val created = System.currentTimeMillis()
        var connected = 0L
        var gone = false
        fun update() {
            if (gone) return
            if (c.state == Connection.STATE_ACTIVE && connected == 0L) connected = System.currentTimeMillis()
            val p = ParcelableCall.ParcelableCallBuilder().setId(id).setState(STATES[c.state] ?: Call.STATE_CONNECTING)
                .setHandle(c.address).setCallerDisplayName(c.callerDisplayName).setAccountHandle(account)
                .setCallDirection(direction).setCapabilities(c.connectionCapabilities)
                .setProperties(if (c.connectionProperties and Connection.PROPERTY_SELF_MANAGED != 0) Call.Details.PROPERTY_SELF_MANAGED else 0)
                .setConnectTimeMillis(connected).setCreationTimeMillis(created)
                .setDisconnectCause(c.disconnectCause ?: DisconnectCause(DisconnectCause.UNKNOWN))
                .setChildCallIds(emptyList()).setConferenceableCallIds(emptyList()).setExtras(Bundle()).setIntentExtras(Bundle())
                .createParcelableCall()
            ReflectionHelpers.callInstanceMethod<Any>(call, "internalUpdate", from(ParcelableCall::class.java, p),
                from(Map::class.java, emptyMap<String, Call>()))
            if (c.state == Connection.STATE_DISCONNECTED) {
                gone = true
                Shadow.extract<ShadowInCallService>(inCall).removeCall(call)
                inCall.onCallRemoved(call)
            }
        }
        byId[id] = c to ::update
        update()
        Shadow.extract<ShadowInCallService>(inCall).addCall(call)
        inCall.onCallAdded(call)
    }

    private companion object {
        /** Connection states as the Call shows them. */
        val STATES = mapOf(Connection.STATE_NEW to Call.STATE_NEW, Connection.STATE_RINGING to Call.STATE_RINGING,
            Connection.STATE_DIALING to Call.STATE_DIALING, Connection.STATE_ACTIVE to Call.STATE_ACTIVE,
            Connection.STATE_HOLDING to Call.STATE_HOLDING, Connection.STATE_DISCONNECTED to Call.STATE_DISCONNECTED)

        /** A binder interface whose calls go to [on] by method name; the Object methods by identity. */
        inline fun <reified I> proxy(crossinline on: (String, Array<Any?>?) -> Unit): I {
            val binder = Binder()
            return Proxy.newProxyInstance(I::class.java.classLoader, arrayOf(I::class.java)) { self, m, a ->
                when (m.name) {
                    "asBinder" -> binder
                    "hashCode" -> System.identityHashCode(self)
                    "equals" -> self === a!![0]
                    "toString" -> "TelecomStandIn.${I::class.java.simpleName}"
                    else -> { on(m.name, a); null }
                }
            } as I
        }
    }
}
