package app.tether.telecom

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import app.tether.TetherApp
import app.tether.core.CallInfo
import app.tether.core.OldAndroid
import app.tether.data.UssdCode
import app.tether.link.LinkLog
import com.ralvotec.relio.CallWatch
import com.ralvotec.relio.EmergencyDial
import com.ralvotec.relio.NoRoleCalls
import com.ralvotec.relio.UssdActivity
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The calls Android is carrying, numbered so the iPhone can act on them.
 *
 * Each [Call] reaches us from the in-call service and is given a short id
 * ([table]); it is forgotten when it ends.
 */
object CallRegistry {

    const val TAG = "Tether"

    lateinit var app: TetherApp

    /**
     * The in-call service while it is connected, for call audio.  Null while
     * RELIO isn't the default phone app.
     */
    @Volatile
    var service: TetherInCallService? = null
        set(value) {
            field = value
            // Once the service is up, the calls Android showed directly are cleared.
            if (value != null && !noRole.isEmpty()) {
                // This is posted to the main thread. The mute is kept only if Android still
                // reports a call going.
                main.post { noRoleClear(androidIdle = !CallWatch.busy()) }
            }
        }

    /** Told of each call whose end or decline was refused. */
    @Volatile
    var onEndRefused: ((cid: String) -> Unit)? = null

    /** Told of each queued keypad digit, with the value the queue gave it. */
    @Volatile
    var onDtmf: ((elapsedMs: Long) -> Unit)? = null

    /**
     * Each id is the first 8 characters of a random UUID.
     */
    private val table = CallTable<Call> { UUID.randomUUID().toString().take(8) }

    /** The ids of calls already forgotten, for relaying their end. */
    private val goneIds: MutableMap<Call, String> = Collections.synchronizedMap(WeakHashMap<Call, String>())

    /** Listeners for call changes. */
    private val listeners = CopyOnWriteArrayList<(CallInfo) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /** The calls Android shows directly while RELIO isn't the default phone app. */
    val noRole = NoRoleCalls(
        { n -> try { app.lists.isBlocked(n) } catch (_: Throwable) { false } },
        { UUID.randomUUID().toString().take(8) },
    )

    /** For each call, whether its first state showed it outgoing. */
    private val firstOutgoing = ConcurrentHashMap<Call, Boolean>()

    /** Ids of calls that have ended, so a stale id is never matched to another call. */
    private val endedIds = Collections.newSetFromMap<String>(ConcurrentHashMap())

    /** Gives a new call the id it had before RELIO restarted, if there is one. */
    @Volatile var idHint: ((Call) -> String?)? = null

    /** Follows each tracked call's state and details. */
    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            // Queued tones are cleared before listeners hear that the call is no longer active.
            dtmfStateChanged(call)
            publish(call)
        }
        override fun onDetailsChanged(call: Call, details: Call.Details) = publish(call)
    }

    private val dtmfQueues = ConcurrentHashMap<Call, DtmfQueue>()

    fun addListener(l: (CallInfo) -> Unit) { listeners.add(l) }
    fun removeListener(l: (CallInfo) -> Unit) { listeners.remove(l) }

    /** The id of [c], or "gone" once it has been forgotten (for relaying its end). */
    fun cidOf(c: Call): String = table.idOf(c) ?: goneIds[c] ?: "gone"

    fun isTracked(c: Call): Boolean = table.idOf(c) != null

    fun list(): List<CallInfo> {
        prune()
        return table.values().map { info(it) } + noRole.live().map { noRoleInfo(it) }
    }

    /** Whether the call goes through the test connection service's account. */
    fun isTestCall(ctx: Context, cid: String): Boolean =
        table[cid]?.details?.accountHandle == TestConnectionService.handle(ctx)

    /** The calls Android has now: the tracked ones and the ones it shows directly. */
    fun active(): List<LiveCall> {
        prune()
        return table.values().map { live(it) } + noRole.live().map { noRoleLive(it) }
    }

    /** Whether any call is active. */
    fun hasActiveCall(): Boolean = active().any { it.state == Call.STATE_ACTIVE }

    /**
     * Whether a call needs the call audio: an outgoing one on its way, one
     * active or holding, or a call Android shows directly that carries audio.
     */
    fun wantsAudio(): Boolean {
        prune()
        val mine = table.values().any {
            val state = it.stateCompat()
            when (state) {
                // These states count only for an outgoing call.
                Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_PULLING_CALL ->
                    it.isOutgoing()
                Call.STATE_ACTIVE, Call.STATE_HOLDING -> true
                else -> false
            }
        }
        if (mine) return true
        return noRole.live().any { NoRoleCalls.carriesAudio(it.state) }
    }

    private fun live(c: Call): LiveCall {
        val details = try { c.details } catch (_: Throwable) { null }
        // If reading details throws, the number is empty and created is 0.
        return LiveCall(
            cid = cidOf(c),
            state = c.stateCompat(),
            num = details?.handle?.schemeSpecificPart.orEmpty(),
            created = details?.creationTimeMillis ?: 0L,
            account = details?.accountHandle,
            sub = null,
            telecom = c,
        )
    }

    /** A call Android shows directly, in Telecom's states. */
    private fun noRoleLive(c: NoRoleCalls.Call) = LiveCall(
        cid = c.cid,
        state = when (c.state) {
            "ringing" -> Call.STATE_RINGING
            "holding" -> Call.STATE_HOLDING
            "active" -> Call.STATE_ACTIVE
            else -> Call.STATE_DISCONNECTED
        },
        num = c.num,
        created = c.created,
        account = null,
        sub = c.sub,
        telecom = null,
    )

    private fun noRoleInfo(c: NoRoleCalls.Call) =
        CallInfo(c.cid, c.num, null, c.state, c.dir, c.sub, c.connected, null, false, null)

    /** Why a second call is refused while RELIO isn't the default phone app. */
    const val NO_ROLE_SECOND_CALL =
        "another call is going; a second call from the iPhone needs RELIO as the default phone app on Android"

    fun isNoRole(cid: String) = noRole.has(cid)

    /** Whether the only calls are the ones Android shows directly. */
    fun onlyNoRole(): Boolean {
        prune()
        return table.values().isEmpty() && !noRole.isEmpty()
    }

    /** Asks the in-call service to refresh its call screen. */
    fun refreshCallUi() {
        // The refresh runs on the main thread.
        service?.let { s -> main.post { s.refreshUi() } }
    }

    /** A call Android shows directly changed state. */
    fun phoneState(p: NoRoleCalls.Phone, number: String?, sub: Int? = null) =
        publishNoRole(noRole.onState(p, number, System.currentTimeMillis(), sub))

    /** The number of a call Android shows directly became known. */
    fun phoneNumber(number: String?) = publishNoRole(noRole.onNumber(number, System.currentTimeMillis()))

    /**
     * Clears the calls Android shows directly.  While Android still has a call
     * going, a microphone mute set here is kept until that call ends.
     */
    fun noRoleClear(androidIdle: Boolean) {
        // The mute is marked kept, and the message logged, only once per call, because
        // noRoleMuteKept is already set on the next clear.
        if (!androidIdle && noRoleMicMuted && !noRoleMuteKept) {
            noRoleMuteKept = true
            LinkLog.add("call audio: the call goes on without RELIO following it; " +
                "this phone's microphone stays muted until it ends")
        }
        publishNoRole(noRole.clear())
    }

    /** Android has no call going any more: the microphone mute set here is taken back. */
    fun androidIdle() {
        // The kept flag is cleared first, because noRoleMute(false) refuses while a mute is kept.
        noRoleMuteKept = false
        releaseNoRoleMute("the call ended")
    }

    private fun publishNoRole(changed: List<NoRoleCalls.Call>) {
        for (c in changed) {
            // Only whether a number or SIM is known is logged, never the number itself.
            if (c.state == "ended") Log.i(TAG, "call ${c.cid} ended (Android's call state)")
            else Log.i(TAG, "call ${c.cid} ${c.state} (Android's call state) out=${c.dir == "out"} " +
                "number=${c.num.isNotEmpty()} sub=${c.sub != null}")
            val info = noRoleInfo(c)
            for (l in listeners) l(info)
        }
    }

    /** Runs [block] with Android's TelecomManager; a throw counts as a refusal. */
    private fun telecomDo(what: String, block: (TelecomManager) -> Boolean): Boolean = try {
        block(app.getSystemService(TelecomManager::class.java)!!)
    } catch (t: Throwable) {
        Log.w(TAG, "$what refused by Android: ${t.javaClass.simpleName}")
        false
    }

    /**
     * Ends (or declines) a call Android shows directly, through Android's
     * endCall, and only when Android would end that call.  An unsure plan may
     * be put off until the call waiting is over.
     */
    private fun noRoleEnd(cid: String): Boolean {
        val plan = noRole.endPlan(cid)
        val endCid = plan.cid ?: return false
        when (plan.what) {
            // endLater returning true means the end is put off, not done, yet it is still reported
            // as success. endAsked runs it later.
            NoRoleCalls.End.UNSURE -> if (noRole.endLater(endCid)) {
                LinkLog.add("calls: that call ends as soon as Android's call log shows the call waiting over")
                return true
            } else {
                Log.w(TAG, "end/decline for $endCid refused: a call waiting may have been answered on this phone")
                LinkLog.add("calls: ending that call from the iPhone is refused until Android shows the call " +
                    "waiting over (answered on this phone, Android would end it instead); end it on this phone, " +
                    "or make RELIO the default phone app")
                return false
            }
            // Only this plan goes on to endCall, which acts on whatever call Android picks. Every
            // other plan is refused before it.
            NoRoleCalls.End.END_CALL -> Unit
            else -> {
                Log.w(TAG, "end/decline for $endCid refused: Android would end another call " +
                    "(RELIO isn't the default phone app)")
                LinkLog.add("calls: ending or declining that call needs RELIO as the default phone app " +
                    "(Android would end the other call): refused")
                return false
            }
        }
        val ended = telecomDo("end $endCid") { it.endCall() }
        Log.i(TAG, "end requested for $endCid through Android's endCall: $ended")
        if (ended) {
            // Listeners hear of the end on the main thread, after endCall has returned.
            main.post { publishNoRole(noRole.endedByUs(endCid)) }
        }
        return ended
    }

    /** Runs the ends that were put off; each still refused is reported through [onEndRefused]. */
    fun endAsked() {
        for (cid in noRole.takeAsked()) {
            // A refusal is reported only while the call still exists. A call that ended in the
            // meantime is not reported.
            if (!noRoleEnd(cid) && noRole.has(cid)) {
                onEndRefused?.let { l -> try { l(cid) } catch (_: Throwable) {} }
            }
        }
    }

    /** Reports each refused end through [onEndRefused]. */
    fun endsRefused(cids: List<String>) {
        for (cid in cids) try { onEndRefused?.invoke(cid) } catch (_: Throwable) {}
    }

    private fun audioManager(): AudioManager? = try {
        app.getSystemService(AudioManager::class.java)
    } catch (_: Throwable) { null }

    /** Whether the microphone mute was set here and Android confirmed it. */
    @Volatile private var noRoleMicMuted = false

    /** The mute set here stays while a call goes on that RELIO no longer follows. */
    @Volatile private var noRoleMuteKept = false

    /**
     * Mutes or unmutes the microphone without the in-call service.  A mute
     * counts only when Android reads it back as set.
     */
    private fun noRoleMute(on: Boolean): Boolean {
        val am = audioManager() ?: return false
        if (on) {
            if (noRole.isEmpty()) return false
            // A mute that was already on is reported as success but not recorded as set here.
            // RELIO therefore never takes back a mute it did not set.
            if (try { am.isMicrophoneMute } catch (_: Throwable) { false }) return true
            try { am.isMicrophoneMute = true } catch (_: Throwable) { }
            // The mute counts only if Android reads it back as on.
            noRoleMicMuted = try { am.isMicrophoneMute } catch (_: Throwable) { false }
            if (!noRoleMicMuted) Log.w(TAG, "this phone's microphone mute refused by Android (no in-call service)")
            return noRoleMicMuted
        }
        // Only a mute set here is taken back, and not while it is kept.
        if (!noRoleMicMuted) return false
        // A kept mute stays until androidIdle clears noRoleMuteKept.
        if (noRoleMuteKept) return false
        // The flag is cleared before the unmute. If setting the mute throws, the mute is no longer
        // treated as RELIO's.
        noRoleMicMuted = false
        return try { am.isMicrophoneMute = false; true } catch (_: Throwable) { false }
    }

    /** Whether the microphone is muted, while a call Android shows directly or a mute set here exists. */
    private fun noRoleMuted(): Boolean {
        if (noRole.isEmpty() && !noRoleMicMuted) return false
        return try { audioManager()?.isMicrophoneMute == true } catch (_: Throwable) { false }
    }

    /** Takes back the microphone mute set here, and logs it. */
    private fun releaseNoRoleMute(why: String) {
        if (noRoleMicMuted && noRoleMute(false)) LinkLog.add(
            "call audio: this phone's microphone mute RELIO set is taken back ($why)")
    }

    internal fun added(c: Call) {
        // A hint function that throws counts as no hint.
        val hint = idHint?.let { runCatching { it(c) }.getOrNull() }
        val cid = table.register(c, hint)
        // The register may return a different id from the hint, so this is logged only when they
        // match.
        if (hint != null && cid == hint) Log.i(TAG, "call $cid: the id it had before RELIO restarted")
        // The callback is registered after the id exists, so every publish finds the call tracked.
        c.registerCallback(callback)
        publish(c)
    }

    internal fun removed(c: Call) {
        c.unregisterCallback(callback)
        val cid = table.remove(c)
        // Already pruned: its end was relayed then, so it is not relayed a second time.
        if (cid == null) {
            firstOutgoing.remove(c)
            return
        }
        ended(c, cid)
    }

    /** Forget [c] as [cid] and say so: clear its DTMF queue, fence its id, relay the end. */
    private fun ended(c: Call, cid: String) {
        // The id goes into goneIds before the listeners run, so cidOf still returns it for this
        // call. The id also goes into endedIds, so a later request with this stale id never falls
        // back to another call.
        dtmfQueues.remove(c)?.clear()
        goneIds[c] = cid
        endedIds.add(cid)
        // The id is passed explicitly because the table no longer holds the call.
        for (l in listeners) l(info(c, cid).copy(state = "ended"))
        firstOutgoing.remove(c)
    }

    /**
     * Forget any call Android no longer reports.  Without an in-call service
     * no call is reported.
     */
    private fun prune() {
        // If reading the service's calls throws, nothing is pruned. With no service, the live list
        // is empty, so every tracked call is ended here.
        val alive = runCatching { service?.calls?.toList() ?: emptyList() }.getOrNull() ?: return
        for ((c, cid) in table.pruneTo(alive)) {
            Log.w(TAG, "call $cid is gone from Android without a removal: ended")
            try { c.unregisterCallback(callback) } catch (_: Throwable) {}
            ended(c, cid)
        }
    }

    /** Whether the call's first state showed it outgoing; decided once per call. */
    internal fun firstSeenOutgoing(c: Call): Boolean =
        firstOutgoing.getOrPut(c) { OldAndroid.outgoingFromFirstState(c.stateCompat()) }

    private fun publish(c: Call) {
        // Callbacks that arrive after removal or pruning are dropped, so a forgotten call is never
        // published again.
        if (!isTracked(c)) return     // no longer tracked
        val info = info(c)
        for (l in listeners) l(info)
    }

    fun stateName(s: Int): String = when (s) {
        Call.STATE_RINGING -> "ringing"
        Call.STATE_DIALING -> "dialing"
        Call.STATE_ACTIVE -> "active"
        Call.STATE_HOLDING -> "holding"
        // A call that is disconnecting is reported as ended already.
        Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING -> "ended"
        Call.STATE_PULLING_CALL -> "dialing"
        else -> "connecting"
    }

    fun info(c: Call, cid: String = cidOf(c)): CallInfo {
        val d = c.details
        val num = d.handle?.schemeSpecificPart.orEmpty()
        val name = d.contactDisplayName?.takeIf { it.isNotBlank() }
            ?: d.callerDisplayName?.takeIf { it.isNotBlank() }
        val dir = if (c.isOutgoing()) "out" else "in"
        val state = stateName(c.stateCompat())
        val sub = app.sims.subFor(d.accountHandle)
        // A connect time of 0 means not yet connected and reads as null.
        val connected = d.connectTimeMillis.takeIf { it > 0L }
        // A blank disconnect reason reads as no reason.
        val reason = d.disconnectCause?.reason?.takeIf { it.isNotBlank() }
        return CallInfo(
            cid, num, name, state, dir, sub, connected, reason, d.can(Call.Details.CAPABILITY_HOLD),
            d.disconnectCause?.let { CallTone.of(it.tone) },
        )
    }

    fun answer(cid: String): Boolean {
        val c = table[cid]
        if (c != null) {
            // The call is always answered as audio only.
            c.answer(VideoProfile.STATE_AUDIO_ONLY); return true
        }
        if (!noRole.answer(cid)) return false
        // acceptRingingCall returns nothing, so only a throw counts as a refusal.
        val answered = telecomDo("answer $cid") {
            @Suppress("DEPRECATION")
            it.acceptRingingCall()
            true
        }
        Log.i(TAG, "answer requested for $cid through Android: $answered")
        if (!answered) {
            // The answer is undone so the call still shows as ringing.
            noRole.answerFailed(cid)
            LinkLog.add("calls: Android refused to answer the call for the iPhone " +
                "(RELIO isn't the default phone app; Calls and Texts permission); it still rings on this phone")
        }
        return answered
    }

    /** The call for [cid], or the only call when the id is unknown. */
    private fun callFor(cid: String): Call? {
        // endedIds keeps the id of an ended call from being matched to the only call left.
        val call = chooseCall(cid, table.byIds, endedIds)
        if (call != null) {
            if (table[cid] == null) Log.w(TAG, "call $cid unknown, using the only call")
            return call
        }
        return null
    }

    /** Declines a ringing call, or disconnects any other, by the id the iPhone was told. */
    fun reject(cid: String): Boolean {
        // The table is checked first, so a tracked id never takes the path for calls Android shows
        // directly.
        if (table[cid] == null && noRole.has(cid)) return noRoleEnd(cid)
        val c = callFor(cid) ?: return false
        // false with null declines the call without sending a text reply.
        if (c.stateCompat() == Call.STATE_RINGING) c.reject(false, null) else c.disconnect()
        return true
    }

    /** Hang up: a ringing call is declined, any other disconnected. */
    fun end(cid: String): Boolean {
        if (table[cid] == null && noRole.has(cid)) return noRoleEnd(cid)
        val c = callFor(cid) ?: return false
        if (c.stateCompat() == Call.STATE_RINGING) c.reject(false, null) else c.disconnect()
        Log.i(TAG, "end requested for $cid (${stateName(c.stateCompat())})")
        return true
    }

    /** Ask Android to place the call on hold (true) or resume it (false). */
    fun hold(cid: String, on: Boolean): Boolean {
        val c = table[cid]
        if (c != null) { if (on) c.hold() else c.unhold(); return true }
        if (noRole.has(cid)) {
            Log.w(TAG, "hold for $cid refused: it needs RELIO as the default phone app")
            return false
        }
        return false
    }

    /** Play the iPhone's chosen keypad tone through the call. */
    fun dtmf(cid: String, digit: Char): Boolean {
        // An unknown id falls back to the first active tracked call, unless it has ended or is shown directly.
        val c = table[cid] ?: if (cid in endedIds || noRole.has(cid)) null
            else table.values().firstOrNull { it.stateCompat() == Call.STATE_ACTIVE }
        if (c == null) {
            if (noRole.has(cid)) Log.w(TAG, "digit for call $cid dropped: keypad tones need RELIO as the default phone app")
            return false
        }
        if (digit !in "0123456789*#") return false
        if (c.stateCompat() != Call.STATE_ACTIVE) {
            Log.w(TAG, "digit for call ${cidOf(c)} dropped: the call is ${stateName(c.stateCompat())}, not active")
            return false
        }
        val queue = dtmfQueues.getOrPut(c) {
            DtmfQueue(
                object : DtmfQueue.Port {
                    override fun active(): Boolean = c.stateCompat() == Call.STATE_ACTIVE
                    override fun play(digit: Char) { c.playDtmfTone(digit) }
                    override fun stop() { c.stopDtmfTone() }
                },
                { ms, task -> main.postDelayed({ task() }, ms) },
            )
        }
        // A negative result means the queue dropped the digit.
        val elapsed = queue.add(digit, SystemClock.uptimeMillis())
        if (elapsed < 0L) {
            Log.w(TAG, "digit for call ${cidOf(c)} dropped (${queue.waitingCount()} waiting)")
            return false
        }
        onDtmf?.let { l -> try { l(elapsed) } catch (_: Throwable) {} }
        return true
    }

    /** Drops the queued tones of a call that is no longer active. */
    private fun dtmfStateChanged(c: Call) {
        if (c.stateCompat() != Call.STATE_ACTIVE) dtmfQueues[c]?.clear()
    }

    // --- microphone mute -----------------------------------------------------

    /**
     * Mute with the live service, or without it through the audio manager.
     * `false` means the request was refused.
     */
    fun mute(on: Boolean): Boolean {
        // With the service, a mute is always reported as done.
        service?.let { it.setMuted(on); return true }
        return noRoleMute(on)
    }

    /** Whether the microphone is muted right now. */
    fun isMuted(): Boolean {
        service?.let { return it.callAudioState?.isMuted == true }
        return noRoleMuted()
    }

    // --- call audio ----------------------------------------------------------

    /**
     * Route the call audio through the loudspeaker or back to the earpiece
     * (or wired headset).  False without the in-call service.
     */
    fun speaker(on: Boolean): Boolean {
        // setAudioRoute returns Unit, so the elvis only fires when there is no service.
        service?.setAudioRoute(if (on) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE)
            ?: return false
        return true
    }

    /** What the call audio is doing right now, or null without the in-call service. */
    fun audioNow(): AudioNow? {
        val a = service?.callAudioState ?: return null
        return AudioNow(a.route, a.supportedRouteMask, a.isMuted)
    }

    class AudioNow(val route: Int, val mask: Int, val muted: Boolean)

    /** Route to any one route Android offers, including Bluetooth. */
    fun route(r: Int): Boolean {
        service?.setAudioRoute(r) ?: return false
        return true
    }

    // --- dual SIM ------------------------------------------------------------

    /** Whether the call is waiting for its SIM to be chosen. */
    fun needsAccount(cid: String): Boolean {
        val c = table[cid] ?: return false
        return c.stateCompat() == Call.STATE_SELECT_PHONE_ACCOUNT
    }

    /** Place the waiting call on the chosen SIM. */
    fun selectAccount(cid: String, sub: Int): Boolean {
        val c = table[cid] ?: return false
        val handle = app.sims.accountFor(sub) ?: return false
        c.phoneAccountSelected(handle, false)
        return true
    }

    /**
     * The "end and answer" option: hang up every other active or dialing
     * call, then answer this one once Android has let go of them.
     */
    fun endActiveAndAnswer(cid: String): Boolean {
        val ringing = table[cid] ?: return false
        val others = table.values().filter {
            it !== ringing && it.stateCompat() in setOf(Call.STATE_ACTIVE, Call.STATE_DIALING, Call.STATE_CONNECTING)
        }
        if (others.isEmpty()) return answer(cid)

        val answered = AtomicBoolean(false)
        val watched = mutableListOf<Pair<Call, Call.Callback>>()
        val answer = Runnable {
            if (!answered.compareAndSet(false, true)) return@Runnable
            for ((o, cb) in watched) try { o.unregisterCallback(cb) } catch (_: Throwable) {}
            // The answer is skipped if the call stopped ringing or was forgotten while the others
            // were ending.
            if (isTracked(ringing) && ringing.stateCompat() == Call.STATE_RINGING) ringing.answer(VideoProfile.STATE_AUDIO_ONLY)
        }
        for (o in others) {
            val cb = object : Call.Callback() {
                override fun onStateChanged(call: Call, state: Int) {
                    // Every other call is checked on each change, not just the one that changed. A
                    // call no longer tracked counts as gone.
                    val clear = others.all { it.stateCompat() == Call.STATE_DISCONNECTED || !isTracked(it) }
                    if (clear) main.post(answer)
                }
            }
            // Each callback is registered before any disconnect is sent, so a state change that
            // arrives quickly is still seen.
            o.registerCallback(cb, main)
            watched.add(o to cb)
        }
        for (o in others) o.disconnect()
        // The timer and the state callbacks race to run answer; the compareAndSet lets only the
        // first one act, so the ringing call is answered at most once. After 2000 ms it is
        // answered even if the other calls have not reported disconnected.
        main.postDelayed(answer, 2000L)   // answer anyway if Android is slow
        Log.i(TAG, "end and answer: ${others.size} call(s) ended for $cid")
        return true
    }

    // --- placing a call ------------------------------------------------------

    /**
     * Place a call to [number] on the SIM [sub], or on [sub] exactly when
     * [exact].  Returns null when placed (or when [dryRun] finds it could be),
     * otherwise why not.
     */
    fun dial(ctx: Context, number: String, sub: Int?, dryRun: Boolean = false, exact: Boolean = false): String? {
        // Only digits and + * # , are kept. For example, "+1 (555) 010-0000" becomes
        // "+15550100000".
        val raw = number.filter { it.isDigit() || it in "+*#," }
        if (raw.isEmpty()) return "empty number"

        val ussd = UssdCode.valid(raw)
        // USSD codes are never treated as shared. A throw from CallWatch counts as not in charge.
        val shared = !ussd && try { CallWatch.inCharge(app) } catch (_: Throwable) { false }
        // Emergency numbers are placed even while another call is going.
        if (shared && (!noRole.isEmpty() || CallWatch.busy()) &&
            !EmergencyDial.isEmergency(raw, EmergencyDial.check(ctx))) {
            Log.w(TAG, "dial refused: a call is going and RELIO isn't the default phone app")
            return NO_ROLE_SECOND_CALL
        }
        // The mark is made only when really dialing, and before placeCall.
        if (!dryRun && ussd) UssdActivity.mark()

        val g = Bundle()
        if (exact) {
            // When exact, a missing sub or an unresolved account is refused as "sim-gone".
            // Otherwise a missing account leaves the SIM to Telecom.
            val a = sub?.let { app.sims.accountForExact(it) } ?: return "sim-gone"
            g.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, a)
        } else app.sims.accountFor(sub)?.let { g.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it) }
        // A dry run still runs the SIM checks above, so "sim-gone" is reported from it too.
        if (dryRun) return null

        if (shared) {
            // Recorded before placing; a refused placeCall cancels the record.
            noRole.dialed(raw, if (exact) sub else try { app.sims.resolveSub(sub, false) } catch (_: Throwable) { null },
                System.currentTimeMillis())
        }
        return try {
            ctx.getSystemService(TelecomManager::class.java)!!.placeCall(Uri.fromParts("tel", raw, null), g)
            null
        } catch (t: Throwable) {
            if (shared) noRole.cancelDial()
            // Without a message, the exception's class name is the reason returned.
            t.message ?: t.javaClass.simpleName
        }
    }

    /**
     * One call as Android currently has it.  [telecom] is present only for
     * calls this run tracks.
     */
    class LiveCall(
        val cid: String,
        val state: Int,
        val num: String,
        val created: Long,
        val account: android.telecom.PhoneAccountHandle?,
        val sub: Int?,
        val telecom: Call?,
    )
}
