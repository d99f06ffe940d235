package com.ralvotec.relio

import android.os.SystemClock
import android.util.Log

import app.tether.TetherApp

import com.ralvotec.relio.callsound.AirTest
import com.ralvotec.relio.callsound.CallSoundMethods
import com.ralvotec.relio.callsound.CallSoundTest
import com.ralvotec.relio.callsound.HoldTest
import com.ralvotec.relio.callsound.MethodEvidence
import com.ralvotec.relio.callsound.MethodLetters
import com.ralvotec.relio.callsound.SoundVerdict
import com.ralvotec.relio.callsound.TwinTest

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** Live wiring for the sound verdict: gathers the on-device readings
 * SoundVerdict.make needs on a background lane and caches them, so the
 * verdict itself stays a pure function. */
object SoundVerdictLive {

    /** How long a reading is trusted before the next status call
     * re-probes. */
    private const val FRESH_MS = 10_000L

    /** A reading: the first method real calls carried, the method order
     * to fall back to, and the network context it was read on. */
    private class Read(
        val at: Long,
        val first: String?,
        val methods: List<String>,
        val context: MethodEvidence.Context?,
        /** The stored per-method evidence rows. */
        val rows: List<MethodEvidence.Evidence>,
    )

    /**
     * Replaced as a whole, never changed in place. Written on the probe thread and read by
     * callers.
     */
    @Volatile private var read: Read? = null
    /** Whether a refresh has already published once in this process. */
    @Volatile private var readOnce = false

    /** A dedicated daemon, low-priority thread for the probe. */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "relio-sound-verdict").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }
    /**
     * True while a probe is queued or running. Cleared in the probe's finally.
     */
    private val reading = AtomicBoolean(false)
    /** Set when the route changed; a probe that finishes with it set runs once more. */
    private val again = AtomicBoolean(false)

    /** The sound verdict, or null while no reading exists and the route
     * is untested (callers keep their current copy then). A missing or
     * stale reading is re-probed asynchronously, so the caller never
     * waits. */
    fun status(app: TetherApp): SoundVerdict.Status? {
        val sound = RelioHealthLive.inputs(app).callSound
        val run = running()
        val r = read
        // Uses elapsedRealtime, so wall-clock changes never make a reading look fresh. refresh
        // returns at once, so this call still works from the old reading r.
        if (r == null || SystemClock.elapsedRealtime() - r.at > FRESH_MS) refresh(app)
        // A phone in standby while its sound is still starting.
        val standby = sound.state == "starting" && AdbdKeepLive.standby(app)
        val status = SoundVerdict.make(
            input(sound.state, RelioHealth.callSoundCode(sound), run, r)
                .copy(standby = standby))
        // Null only when there is no reading at all and the verdict is untested. A stale reading
        // still returns a status.
        if (r == null && status.token == SoundVerdict.Token.UNTESTED) return null
        return status
    }

    private fun input(state: String, code: String?,
              run: Pair<Boolean, SoundVerdict.Running?>,
              r: Read?) = SoundVerdict.Input(
        state = state,
        code = code,
        running = run.second,
        testing = run.first,
        first = r?.first,
        methods = r?.methods ?: emptyList(),
        context = r?.context,
        rows = r?.rows ?: emptyList(),
        now = System.currentTimeMillis(),
    )

    /** A Running position, or null unless both step and total are
     * positive. */
    private fun runningOf(step: Int, of: Int) =
        if (step > 0 && of > 0) SoundVerdict.Running(step, of) else null

    /** The in-progress states' current positions, for the verdict's
     * "method n of m" sub-label. Checked in flow order; the first running
     * one answers. */
    fun running(): Pair<Boolean, SoundVerdict.Running?> {
        // The first running test wins, in flow order. It reports true even when its position is
        // null because step or total is not positive.
        HoldTest.state?.takeIf { it.running }?.let {
            return true to runningOf(it.step, it.methods.size)
        }
        AirTest.state?.takeIf { it.running }?.let {
            // AirTest's own total is used when set; otherwise the length of its method list.
            return true to runningOf(it.step, it.of ?: it.methods.size)
        }
        TwinTest.state?.takeIf { it.running }?.let {
            return true to runningOf(it.step, it.methods.size)
        }
        CallSoundTest.snapshot.takeIf { it.running }?.let {
            return true to runningOf(it.route, it.routes)
        }
        return false to null
    }

    /** The route may have just changed under us: mark the reading stale
     * and probe again. */
    fun changed(app: TetherApp) {
        // Setting at to 0 keeps the old values showing but makes them older than FRESH_MS, so the
        // next status call probes again.
        read = read?.let { Read(0, it.first, it.methods, it.context, it.rows) }
        again.set(true)
        refresh(app)
    }

    private fun refresh(app: TetherApp) {
        // At most one probe at a time. A second caller returns without queuing anything.
        if (!reading.compareAndSet(false, true)) return
        io.execute {
            // Any failure is logged; the finally releases the probe lane so
            // the next status call can retry.
            try {
                again.set(false)
                // The verdict the previous reading gave, so only changes
                // get published.
                val previous: SoundVerdict.Status? = read?.let { r ->
                    SoundVerdict.make(
                        input("ready", null, false to null, r))
                }
                // If the network read fails, net is null, and then plan, first and context are all
                // null.
                val net = try { app.hub.audio.verdictNet() } catch (_: Throwable) { null }
                val inject = app.prefs.getString("inject", "auto") ?: "auto"
                val caps = app.hub.helper.hello?.optJSONObject("caps")
                val injectable = app.hub.helper.hello?.optJSONArray("injectMethods")
                    ?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
                val plan = net?.let { CallSoundMethods.plan(app, it, inject, caps) }
                // The first method real calls carried on this network.
                val first = net?.let {
                    CallSoundMethods.firstInRealCalls(app, it, inject, caps,
                        app.hub.audio.mic)
                }
                val evidence = try {
                    CallSoundMethods.store(app).all()
                } catch (_: Throwable) { emptyList() }
                // Methods fall back in order: the helper's injectMethods if non-empty, then the
                // plan order, then empty.
                val fresh = Read(SystemClock.elapsedRealtime(), first,
                    injectable.takeIf { it.isNotEmpty() } ?: plan?.order ?: emptyList(),
                    net?.let { CallSoundMethods.context(it) }, evidence)
                // Published before the comparison, so status callers see the new reading even if
                // pushing fails.
                read = fresh
                // Built with a fixed "ready" state and no running test, the same as previous. So
                // only changes in the reading itself count.
                val fresher = SoundVerdict.make(input("ready", null, false to null, fresh))
                // The first reading always publishes; after that only
                // changes propagate.
                if (!readOnce || previous != fresher) {
                    readOnce = true
                    // Each push has its own guard, so a failing pushStatus still lets refresh run.
                    try { app.hub.pushStatus() } catch (_: Throwable) {}
                    try { app.hub.refresh() } catch (_: Throwable) {}
                }
            } catch (t: Throwable) {
                // Class name only, never the message.
                Log.w("Tether", "sound verdict: ${t.javaClass.simpleName}")
            } finally {
                reading.set(false)
                if (again.get()) refresh(app)
            }
        }
    }

    /** The letter of the method the next call will use, for callers
     * composing their own instruction line. */
    fun method(): String? = read?.let { MethodLetters.of(it.first) }
}
