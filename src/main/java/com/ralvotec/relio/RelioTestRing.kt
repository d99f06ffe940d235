package com.ralvotec.relio

import java.util.UUID
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Scripted test call: sends a call-shaped message for a 'RELIO Test' caller
 * so incoming-call flows can be exercised without a real phone call, then
 * drives its own ringing/answered/ended transitions.
 *
 * Plain data holder + transitions with an injected clock/effect sink; the
 * optional timer re-runs check() around each deadline.
 */
class RelioTestRing(private val sys: Sys, private val timer: ScheduledExecutorService? = null) {

    /** The environment this depends on: clocks, link state and effects. */
    interface Sys {
        fun mono(): Long
        fun now(): Long
        fun refusal(): String?
        fun heardSince(since: Long): Boolean
        /** True on success — false when the link write was refused, which
         *  fails the test immediately. */
        fun send(body: JSONObject): Boolean
        fun ping()
        fun changed()
    }

    companion object {
        /** Capability prefix the peer advertises and the dialed number the
         *  scripted call carries — not a real number. */
        const val CAP = "x.com.example.relio.testring"
        const val K_CAN = "test_ring_iphone_can"
        const val NUMBER = "+10000000001"
        const val NAME = "RELIO Test"
        /** Ceiling for the ring before it ends on its own. */
        const val RING_MS = 30_000L
        /** Grace, measured from start, for the peer to be heard from; a ring
         *  never shown ends here with a reason. */
        const val SHOWN_MS = 8_000L
        /** Ceiling for an answered test call. */
        const val ANSWERED_MS = 30_000L
        /** How long a finished report is still returned by status(); a live
         *  report never expires. */
        const val KEEP_MS = 60_000L

        const val BUSY = "busy"
        const val FAILED = "failed"
        const val NOT_SHOWN = "not-shown"
        const val NO_ANSWER = "no-answer"
        const val IN_CALL = "in-call"
        const val PAUSED = "paused"
        const val NOT_CONNECTED = "not-connected"
        const val NOT_RINGING = "not-ringing"
        const val PREFIX = "ring"

        /** True only when the connected peer advertised this capability. */
        fun supported(caps: List<String>?): Boolean =
            (caps.orEmpty()).any { it.startsWith(CAP + "/") }

        /** null when startable; a reason otherwise. */
        fun refusal(dry: Boolean, callGoing: Boolean, paused: Boolean, linked: Boolean): String? = when {
            // The first true condition wins, so dry outranks every other reason.
            dry -> FAILED
            callGoing -> IN_CALL
            paused -> PAUSED
            !linked -> NOT_CONNECTED
            else -> null
        }
    }

    enum class State(val wire: String) { RINGING("ringing"), ANSWERED("answered"), ENDED("ended"), FAILED("failed") }

    data class Report(
        val state: State,
        val cid: String,
        /** reset on every transition, not fixed at start time. */
        val at: Long,
        val answered: Boolean = false,
        /** set once the peer is heard from after start, or on answer/hangup. */
        val shown: Boolean = false,
        val why: String? = null,
    ) {
        val live: Boolean get() = state == State.RINGING || state == State.ANSWERED
        fun json(): JSONObject =
            JSONObject().put("state", state.wire).put("cid", cid).put("at", at)
                .apply { if (answered) put("answered", true); if (shown) put("shown", true); if (why != null) put("why", why) }
    }

    /** The current or most recent test run. */
    @Volatile var report: Report? = null
        private set

    private var startedAt = 0L
    private var endsAt = 0L
    private var asked = false   // whether the halfway ping was already sent

    val live: Boolean get() = report?.live == true

    /** Status JSON: a finished report drops out after KEEP_MS. */
    fun status(): JSONObject? =
        report?.let { if (it.live || sys.now() - it.at <= KEEP_MS) it else null }?.json()

    /** A call.* naming this test's cid is ours to consume. */
    fun owns(cid: String?): Boolean {
        if (cid.isNullOrEmpty()) return false
        // Matches a finished test's cid too, not only a live one.
        val r = report ?: return false
        return r.cid == cid
    }

    /** The live test rendered as a call entry, or null when none is live. */
    @Synchronized
    fun listed(): JSONObject? {
        val r = report?.takeIf { it.live } ?: return null
        return call(if (r.state == State.ANSWERED) "active" else "ringing")
    }

    /** Emits ringing and schedules its own checks; returns null on success
     *  or the reason it could not start. */
    @Synchronized
    fun start(): String? {
        // Checked before the environment's refusal, so a live test always reports BUSY.
        if (live) return BUSY
        sys.refusal()?.let { return it }
        val uuid = UUID.randomUUID().toString()
        // "ring" plus the first 8 hex digits of the UUID, 12 characters in all.
        val cid = PREFIX + uuid.replace("-", "").take(8)
        // Deadlines use the monotonic clock; report times use now().
        startedAt = sys.mono()
        endsAt = startedAt + RING_MS
        asked = false
        report = Report(State.RINGING, cid, sys.now())
        // On a refused write the report is cleared, so status() returns null, nothing is scheduled
        // and a new start() is allowed.
        if (!sys.send(call("ringing"))) {
            report = null
            return NOT_CONNECTED
        }
        sys.ping()
        sys.changed()
        schedule(SHOWN_MS)
        schedule(RING_MS)
        return null
    }

    /** Local hang up of a live test. */
    @Synchronized
    fun stop(): String? {
        if (!live) return NOT_RINGING
        end(State.ENDED, null)
        return null
    }

    /** Applies an answer/hangup coming from the peer to the live test. */
    @Synchronized
    fun fromIphone(type: String) {
        val r = report?.takeIf { it.live } ?: return
        when (type) {
            "call.answer" -> if (r.state == State.RINGING) {
                // The answered ceiling replaces the ring ceiling. Ring checks already scheduled
                // still fire but compare against this endsAt.
                endsAt = sys.mono() + ANSWERED_MS
                report = r.copy(state = State.ANSWERED, at = sys.now(), answered = true, shown = true)
                sys.send(call("active"))
                sys.changed()
                schedule(ANSWERED_MS)
            }
            // A hangup from the peer also proves the ring was shown.
            "call.end", "call.reject" -> {
                // Set before end(), which copies the current report, so the ended report keeps
                // shown.
                report = r.copy(shown = true)
                end(State.ENDED, null)
            }
        }
    }

    /** The link was lost under a live test: no-answer fails it, anything
     *  else just ends it. */
    @Synchronized
    fun interrupted(why: String) {
        if (!live) return
        // Only a no-answer loss records a reason.
        end(if (why == NO_ANSWER) State.FAILED else State.ENDED, if (why == NO_ANSWER) why else null)
    }

    /** Re-evaluates the live test against its deadlines: pings once halfway
     *  through the shown grace, fails if never shown, ends at the ceiling. */
    @Synchronized
    fun check() {
        val r = report?.takeIf { it.live } ?: return
        val t = sys.mono()
        // The peer being heard from after start counts as the ring being shown.
        if (!r.shown && sys.heardSince(startedAt)) { report = r.copy(shown = true); sys.changed() }
        // Read again because the line above may have just replaced report.
        val shownNow = report?.shown == true
        when {
            // Only the first matching branch runs. If the halfway ping is still unsent once the
            // grace has passed, this check only pings, and the not-shown failure waits for a later
            // check.
            !shownNow && !asked && t - startedAt >= SHOWN_MS / 2 -> { asked = true; sys.ping() }
            !shownNow && t - startedAt >= SHOWN_MS -> end(State.FAILED, NOT_SHOWN)
            t >= endsAt -> end(State.ENDED, null)
        }
    }

    private fun end(state: State, why: String?) {
        val r = report ?: return
        // Keeps answered and shown, and moves at to the end time.
        report = r.copy(state = state, at = sys.now(), why = why)
        sys.send(call("ended"))
        sys.changed()
    }

    private fun call(state: String): JSONObject {
        // Callers always set report first.
        val r = report!!
        return JSONObject().put("cid", r.cid).put("num", NUMBER).put("name", NAME).put("state", state)
            .put("dir", "in").put("hold", false).put("test", true)
            .apply { if (state == "active") put("since", r.at) }
    }

    private fun schedule(ms: Long) {
        val s = timer ?: return
        // Three checks per deadline: halfway, at it, and one second after it, so a timer firing
        // slightly early still has a later check. For SHOWN_MS that is 4000, 8000 and 9000 ms
        // after start.
        listOf(ms / 2, ms, ms + 1_000).forEach {
            // Errors are swallowed so a timer that refuses the task, or a failing check(), never
            // breaks start() or the timer thread.
            try { s.schedule(Runnable { try { check() } catch (_: Throwable) { } }, it, TimeUnit.MILLISECONDS) } catch (_: Throwable) { }
        }
    }

}
