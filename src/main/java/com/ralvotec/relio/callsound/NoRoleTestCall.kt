package com.ralvotec.relio.callsound

import android.os.SystemClock
import android.provider.CallLog
import android.telecom.TelecomManager
import android.util.Log
import app.tether.TetherApp
import app.tether.audio.HelperBridge
import app.tether.link.LinkLog
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Watches the test call on a phone without the call screening role by way of the
 * precise-state helper.
 */
class NoRoleTestCall(
    private val app: TetherApp,
    slot: Int,
    private val forWhat: String,
    /** The test call's number; the call log is only read when this is present. */
    private val number: String?,
) {
    private val helper: HelperBridge get() = app.hub.helper
    /** follows the call through the helper's precise state */
    private val follow = NoRoleFollow(slot)
    val slot: Int get() = follow.slot

    val answeredAt: Long get() = follow.answeredAt
    val via: String get() = follow.snap?.via ?: "dumpsys"
    val net: Int get() = follow.snap?.phones?.get(follow.slot)?.net ?: 0

    /** when the latest first snapshot arrived; [fresh] waits for one newer than its request */
    @Volatile private var firstAt = 0L
    /** when [logShowsEnd] last read the call log */
    @Volatile private var logCheckedAt = 0L
    /** true while [settle] follows the call; see [mayEndSoon] */
    @Volatile private var settling = false
    /** how [end] ended the call, once it did */
    @Volatile private var endedHow: String? = null

    private fun now() = SystemClock.elapsedRealtime()

    /**
     * Fold one snapshot into the follower and log when the call lands on the
     * wrong SIM or the far end answers.
     */
    private fun onSnapshot(s: PreciseState.Snapshot, at: Long) {
        // Only first snapshots move firstAt, so fresh() can tell a reply to its own request from
        // readings already streaming.
        if (s.first) firstAt = at
        // Read before folding so the wrong-SIM and answered lines below are logged only on the
        // snapshot that changes them.
        val wasAnswered = follow.answeredAt > 0L
        val wasLanded = follow.landed
        // Locked because dialed(), telecomIdle() and loggedEnd() change the follower from other
        // threads.
        synchronized(follow) { follow.onSnapshot(s, at) }
        if (!wasLanded && follow.landed && follow.wrong)
            LinkLog.add("call sound $forWhat: the call went out on SIM ${follow.slot + 1} instead")
        if (!wasAnswered && follow.answeredAt > 0L)
            LinkLog.add("call sound $forWhat: the far end answered (precise state through ${s.via}" +
                (if (!follow.progressSeen) ", no dialing state seen first" else "") + ")")
    }

    /** Register the listener and wait briefly for the first reading. */
    fun start(): PreciseState.Snapshot? {
        if (!register(this)) return null
        val deadline = now() + FIRST_MS
        // lastAt stays 0 until any reading arrives; after FIRST_MS this may still return null.
        while (follow.lastAt == 0L && now() < deadline)
            try { Thread.sleep(50) } catch (_: InterruptedException) {}
        return follow.snap
    }

    /** Note the newest call-log entry, so [logShowsEnd] only counts entries made
     *  after it. Call right before dialing. */
    fun beforeDial() { logFloor = logTop() }
    /**
     * Stays -1 until beforeDial(), and logTop() also gives -1 when the log can't be read; either
     * way logShowsEnd() never reports an end. An empty log gives 0, so any later entry counts.
     */
    @Volatile private var logFloor = -1L

    /** Tells the follower the call was just dialed. */
    fun dialed() = synchronized(follow) { follow.dialed(now()) }

    /** Remove the listener. */
    fun stop() = unregister(this)

    fun landing(): String? = follow.landing()

    fun stale(ms: Long): Boolean = follow.stale(now(), ms)

    /** Whether Telecom reports a call in progress; assumed true when it cannot
     *  be asked. */
    private fun telecomInCall(): Boolean =
        runCatching { app.getSystemService(TelecomManager::class.java)!!.isInCall() }
            .getOrDefault(true)

    /**
     * The follower's state, after marking the call ended when Telecom has no
     * call left or the call log shows the test call's entry.
     */
    fun state(): String {
        if (follow.landed && !follow.ended) {
            // telecomInCall() is true when Telecom can't be asked, so a failed query falls through
            // to the call-log check instead of ending the call.
            if (!telecomInCall()) {
                synchronized(follow) { follow.telecomIdle() }
            } else if (logShowsEnd(force = false)) {
                synchronized(follow) { follow.loggedEnd() }
            }
        }
        return follow.state()
    }

    fun abortNow(): CallSoundTestGate.Abort? = follow.abort()

    /**
     * End the call once. Returns "far-end" when the call was already gone,
     * "endcall" when Telecom hung up, "endcall-key" when the helper's end test
     * did, or null when the call was not ended.
     */
    @Synchronized
    fun end(): String? {
        // Repeat calls return the first result. @Synchronized keeps the settle thread and another
        // caller from both hanging up.
        endedHow?.let { return it }
        if (state() == "ended") return FAR_END

        // A call that never landed, or is mixed, is never ended here.
        if (!follow.landed || follow.mixed) return null
        // Decide on a snapshot taken after this request, not a stale one.
        val snap = fresh() ?: return null
        // Forced, so the LOG_EVERY_MS throttle can't hide an entry just written.
        if (logShowsEnd(force = true)) synchronized(follow) { follow.loggedEnd() }
        val how = when (follow.endPlan(snap)) {
            PreciseState.End.GONE -> return FAR_END
            PreciseState.End.REFUSE -> return null
            PreciseState.End.END_CALL -> {
                // Telecom first, then the helper's end test
                val viaTelecom = runCatching {
                    app.getSystemService(TelecomManager::class.java)!!.endCall()
                }
                viaTelecom.exceptionOrNull()?.let {
                    Log.w("Tether", "call sound $forWhat: endCall refused: ${it.javaClass.simpleName}")
                }
                // A refusal or exception from endCall falls back to the helper. If both fail,
                // endedHow stays null so a later call can try again.
                if (viaTelecom.getOrDefault(false)) "endcall"
                else if (endKey(this, follow.slot)) "endcall-key" else return null
            }
        }
        endedHow = how
        return how
    }
    /**
     * Request the precise stream, then wait for a first snapshot that arrives
     * after the request. Null when the helper refuses or stays silent within
     * [FRESH_MS].
     */
    private fun fresh(): PreciseState.Snapshot? {
        // Taken before the request, so a reply to it has firstAt > t. The deadline also counts
        // from here.
        val t = now()
        if (!helper.precise(true, follow.slot)) return null
        val deadline = t + FRESH_MS
        while (now() < deadline) {
            if (firstAt > t) return follow.snap
            try { Thread.sleep(25) } catch (_: InterruptedException) {}
        }
        return null
    }
    /**
     * Follow the call on a background thread until it ends, is never placed, or
     * [LATER_MS] passes; then remove the listener, log the outcome and hand how
     * the call ended (or null) to [onDone].
     */
    fun settle(onDone: (String?) -> Unit) {
        // Set before the thread starts so mayEndSoon() sees this call at once.
        settling = true
        val call = this
        Thread({
            var how: String? = null
            var lastPoke = 0L
            // the owner is asked to end the call at most once per test
            var askedOwner = false
            fun ask(stale: Boolean) {
                if (!askedOwner) {
                    askedOwner = true
                    TestRunNotice.endHere(call.app, if (stale) TestRunNotice.UNKNOWN else TestRunNotice.ANOTHER)
                }
            }
            val deadline = now() + LATER_MS
            while (now() < deadline) {
                if (state() == "ended") { how = endedHow ?: FAR_END; break }
                val t = now()
                // While stale, restart the stream at most every POKE_MS. With STALE_MS 10 s and
                // POKE_MS 5 s, that is a request about every 5 s after 10 s of silence.
                if (call.follow.stale(t, STALE_MS) && t - lastPoke > POKE_MS) {
                    runCatching { helper.precise(true, call.slot) }
                    lastPoke = t
                }
                if (!call.follow.landed) {
                    // the call never placed
                    if (call.follow.neverPlaced(t, LAND_LATE_MS, STALE_MS)) break
                    // the helper went silent while the call is still undecided:
                    // give up when Telecom no longer sees a call, else ask the owner
                    if (call.follow.stale(t, STALE_MS) &&
                        t - call.follow.dialAt > LAND_MS) {
                        if (!telecomInCall()) {
                            // Telecom idle but still within LAND_LATE_MS of dialing: keep waiting.
                            // Dialed 8 s ago: past LAND_MS (5 s), short of 15 s.
                            if (t - call.follow.dialAt > LAND_LATE_MS) break
                        } else {
                            ask(true)
                        }
                    }
                } else {
                    // Only act on a fresh stream. end() then makes its own fresh request.
                    if (!call.follow.mixed && !call.follow.stale(t, STALE_MS)) {
                        val decision = call.follow.endPlan(call.follow.snap)
                        if (decision == PreciseState.End.END_CALL) how = call.end()
                    }
                    if (how != null) break
                    // ask() shows the notice only once, even though it runs on every pass that has
                    // not ended.
                    ask(call.follow.stale(t, STALE_MS))
                }
                try { Thread.sleep(500) } catch (_: InterruptedException) {}
            }
            // Cancel only a notice this loop posted.
            if (askedOwner) TestRunNotice.cancelEndHere(call.app)
            settling = false
            // settling is cleared first, so mayEndSoon() drops this call before the listener goes.
            stop()

            LinkLog.add("call sound $forWhat: the test call after the run " +
                (how?.let { "ended ($it" + (if (askedOwner) ", after asking the owner" else "") + ")" }
                 ?: if (!call.follow.landed) "never showed (nothing to end)" else "was not seen to end"))
            onDone(how)
        }, "call-sound-end-later").apply { isDaemon = true }.start()
    }

    /** Newest call-log entry id, 0 when the log is empty, or -1 when it cannot be read. */
    private fun logTop(): Long = runCatching {
        // The limit parameter with the DESC sort yields just the newest id.
        val uri = CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build()
        app.contentResolver
            .query(uri, arrayOf(CallLog.Calls._ID), null, null, "${CallLog.Calls._ID} DESC")
            ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: -1L
    }.getOrDefault(-1L)

    /**
     * Whether the call log holds an outgoing entry to the test call's number
     * newer than the floor noted before dialing. Unforced reads happen at most
     * once per [LOG_EVERY_MS].
     */
    private fun logShowsEnd(force: Boolean): Boolean {
        // With no usable number the log can't identify the call.
        val num = number?.takeIf { it.isNotBlank() } ?: return false
        val floor = logFloor
        if (floor < 0L) return false
        val t = now()
        if (!force && t - logCheckedAt < LOG_EVERY_MS) return false
        // Forced reads also reset the clock, delaying the next unforced read.
        logCheckedAt = t
        return runCatching {
            app.contentResolver.query(
                CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER),
                "${CallLog.Calls._ID} > ? AND ${CallLog.Calls.TYPE} = ?",
                arrayOf(floor.toString(), CallLog.Calls.OUTGOING_TYPE.toString()), null,
            )?.use { c ->
                var found = false
                // Stops at the first outgoing entry matching the number.
                while (!found && c.moveToNext()) found = CallSoundTest.sameNumber(c.getString(1), num)
                found
            } ?: false
        }.getOrDefault(false)
    }

    companion object {
        private const val FAR_END = "far-end"
        /** max wait for the helper's first reading after registering */
        const val FIRST_MS = 4_000L
        /** least time between unforced call-log reads */
        private const val LOG_EVERY_MS = 1_000L
        /** max wait for a snapshot newer than the request */
        const val FRESH_MS = 2_000L
        /**
         * How long after dialing a call that has not landed is still waited for.
         */
        const val LAND_LATE_MS = 15_000L
        /** grace after dialing before a silent helper counts against an undecided call */
        const val LAND_MS = 5_000L
        /** how long the settle loop follows the call */
        const val LATER_MS = 180_000L
        /**
         * Age passed to the follower's stale and never-placed checks.
         */
        const val STALE_MS = 10_000L
        /** least time between requests to restart a stale stream */
        private const val POKE_MS = 5_000L

        /** every test call currently following the helper's precise state */
        private val followers = CopyOnWriteArraySet<NoRoleTestCall>()
        /** serializes end keys */
        private val endLock = Any()
        /** the helper's answer to the end test in flight, or null while nothing
         *  has come back */
        @Volatile private var endAnswer: JSONObject? = null

        /** whether a settling call that is not yet ended may still be ended soon */
        fun mayEndSoon(): Boolean = followers.any {
            // A call that has not landed only counts within LAND_LATE_MS of dialing.
            it.settling && !it.follow.ended && !it.follow.mixed &&
                (it.follow.landed || SystemClock.elapsedRealtime() - it.follow.dialAt < LAND_LATE_MS)
        }

        /** Register [x], route the helper's readings to every follower and start
         *  the precise stream for [x]'s slot. */
        private fun register(x: NoRoleTestCall): Boolean = synchronized(followers) {
            followers.add(x)
            val helper = x.helper
            // The callbacks are shared. Every register replaces them, and each snapshot goes to
            // all followers with one arrival time.
            helper.setOnPrecise { obj ->
                val snap = PreciseState.parse(obj)
                if (snap != null) {
                    val at = SystemClock.elapsedRealtime()
                    for (f in followers) f.onSnapshot(snap, at)
                }
            }
            // One shared slot. endLock keeps a second end test from overwriting it.
            helper.setOnEndTest { obj -> endAnswer = obj }
            // started in [register] and stopped with the last [unregister]
            helper.precise(true, x.follow.slot)
        }

        private fun unregister(x: NoRoleTestCall) = synchronized(followers) {
            // The stream and callbacks stop only when the last follower leaves. Removing a call
            // that isn't registered does nothing.
            if (followers.remove(x) && followers.isEmpty()) {
                val helper = x.helper
                runCatching { helper.precise(false, -1) }
                helper.setOnPrecise(null); helper.setOnEndTest(null)
            }
        }

        /**
         * Ask the helper to end the call on [slot] and wait up to 3.5 s for its
         * answer; true when it reports the call ended.
         */
        private fun endKey(call: NoRoleTestCall, slot: Int): Boolean = synchronized(endLock) {
            // Cleared first so an answer to an earlier end test isn't taken as this one's.
            endAnswer = null
            if (!call.helper.endTest(slot)) return false
            val deadline = SystemClock.elapsedRealtime() + 3_500L
            while (endAnswer == null && SystemClock.elapsedRealtime() < deadline)
                try { Thread.sleep(50) } catch (_: InterruptedException) {}
            // A timeout, or an answer without "ended", counts as not ended.
            return endAnswer?.optBoolean("ended") ?: false
        }
    }
}
