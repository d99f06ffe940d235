/*
 * Runs the tunnel's lifecycle. Requests from the app are queued on one control thread, where a
 * start walks through the probe, clean-start, test-network, datapath, preference and hotspot
 * stages, checking between stages for a newer stop (by generation number) or a recorded abort
 * reason. Tethering callbacks arrive on other threads and pass through snapshot and the Watchdog
 * rules, which may open a grace period, fail the run or end a held stop. Every end goes through
 * stopInOrder, which turns the hotspot off before releasing the network and holds everything up
 * when Android does not confirm that off. State and its reason change together under stateLock,
 * and each change is pushed to the listener as a report.
 */
package com.ralvotec.relio.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.HandlerThread
import com.ralvotec.relio.tunnel.stack.TunConfig
import com.ralvotec.relio.tunnel.stack.TunStack
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Pause between two rounds of observations in graceTask.
 */
internal const val POLL_MS = 50L

/**
 * Rethrows the invoked method's own exception instead of the reflection wrapper, so callers' catch
 * clauses and rootCause see the real type: a SecurityException raised inside the target surfaces
 * as a SecurityException. Only when the wrapper carries no target exception is the wrapper itself
 * thrown.
 */
internal fun Method.invokeUnwrapped(target: Any?, vararg args: Any?): Any? = try {
    invoke(target, *args)
} catch (e: InvocationTargetException) {
    throw e.targetException ?: e
}

/**
 * Peels nested InvocationTargetException and ExecutionException layers until it meets another type
 * or a wrapper with no inner cause. Example: an ExecutionException around an
 * InvocationTargetException around a SecurityException yields the SecurityException; a plain
 * RuntimeException wrapper is not peeled.
 */
internal fun rootCause(t: Throwable): Throwable {
    var c = t
    while (true) {
        c = when {
            c is InvocationTargetException -> c.targetException ?: return c
            c is ExecutionException -> c.cause ?: return c
            else -> return c
        }
    }
}

/**
 * Names the root cause by its simple class name and at most 160 characters of its message; a null
 * message prints as "null".
 */
internal fun describe(t: Throwable): String = rootCause(t).let { root ->
    "${root.javaClass.simpleName}: ${root.message?.take(160)}"
}

/**
 * One tunnel run: probes the phone, builds a test network with a TUN and the user-space stack,
 * makes the test network the hotspot's upstream, and stops all of it in order.
 *
 * Starting and stopping run on the single [control] thread. A stop whose hotspot-off Android
 * does not confirm is held: the test network, the preference and the datapath stay and the
 * stop is retried, so nothing is torn down under a hotspot that may still be running.
 */
class TunnelSession(
    private val context: Context,
    private val listener: (TunnelProtocol.Report) -> Unit,
) {
    /**
     * Supplies the TUN and DNS addresses used by the clean start and bringUpNetwork, and the
     * stack's settings.
     */
    private val config = TunConfig()
    /**
     * Created on first use, which is the first TestNetworkControl construction or nameOf call, not
     * when the session is built.
     */
    private val cm: ConnectivityManager by lazy { ShellConnectivity.of(context) }

    /**
     * One thread, so start, stop, quit, failure finishing, held replays and grace tasks run one at
     * a time in the order queued. A graceTask occupies this thread while it polls, which is why
     * requests call cutGrace before queuing their own work.
     */
    private val control = Executors.newSingleThreadExecutor { r ->
        Thread(r, "tunnel-control").apply { isDaemon = true }
    }
    /**
     * Runs two periodic jobs: a report every REPORT_S seconds while on, and a held-stop recheck
     * every HELD_CHECK_MS.
     */
    private val ticker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "tunnel-report").apply { isDaemon = true }
    }

    // State and its reason are written together under this lock.
    private val stateLock = Any()
    @Volatile private var state = "idle"
    @Volatile private var why: String? = null
    /**
     * Generation counter: each requestStart takes the next number. Stop, quit and shutdownForExit
     * copy the current count into cancelledUpTo, so every start numbered at or below it is
     * cancelled. Example: after starts 1 to 3, a stop sets cancelledUpTo to 3; start 3, if still
     * queued or running, is cancelled, while a later start 4 runs.
     */
    private val starts = AtomicLong()
    @Volatile private var cancelledUpTo = 0L
    // Why the current start must abort, if it has been asked to.
    @Volatile private var abortWhy: String? = null

    // The start's deadline on the System.nanoTime() clock, set at the head of startTask.
    @Volatile private var deadline = 0L

    /**
     * Resources of the current run, filled in by the start stages and cleared by releaseNetwork
     * and stopInOrder; holdsNothing reads them to decide whether a stop may be quiet.
     */
    @Volatile private var net: TestNetworkControl? = null
    @Volatile private var iface: String? = null
    @Volatile private var network: Network? = null
    @Volatile private var tun: AndroidTun? = null
    @Volatile private var egress: VpnEgress? = null
    @Volatile private var stack: TunStack? = null
    @Volatile private var datapath: Thread? = null
    /**
     * Set before the stack is stopped on purpose, so datapathEnded does not take that end for a
     * failure; cleared again before each new stack starts.
     */
    @Volatile private var datapathStopping = false
    /**
     * The probe verdict as JSON, carried in every report; bringUpNetwork may replace it with a
     * copy marked dnsless.
     */
    @Volatile private var probe: JSONObject? = null
    @Volatile private var upstreamName: String? = null
    /**
     * The description from holderOf when the clean start saw another tethering; null otherwise.
     * checkOtherTethering runs only when it is set.
     */
    @Volatile private var otherDownstream: String? = null
    /**
     * Set just before the preference is turned on, so a stop clears the preference even when the
     * set call failed part way.
     */
    @Volatile private var preferSet = false
    // From the probe: a failed upstream check is retried by clearing and setting the preference
    // again instead of making the test network again.
    @Volatile private var reevaluate = false
    @Volatile private var tether: TetherControl? = null

    /**
     * True only while a run is on, held or in grace; while false, snapshot returns OFF and the
     * watchdog callbacks do nothing.
     */
    @Volatile private var watching = false
    /**
     * A stop that Android did not confirm: heldState, heldWhy and heldEnsureOff are the arguments
     * stopInOrder is run with again when the hold ends.
     */
    @Volatile private var held = false
    @Volatile private var heldState = "off"
    @Volatile private var heldWhy: String? = null
    @Volatile private var heldEnsureOff = false
    /**
     * Keeps heldConfirmed from queuing more than one replay at a time; the replay clears it as it
     * starts.
     */
    private val heldEnding = AtomicBoolean(false)
    // A quit that waits until a held stop is released.
    @Volatile private var exitWhenReleased: (() -> Unit)? = null
    /**
     * Each grace gets the next id; a graceTask or backOn whose id no longer matches does nothing.
     * Read and written only under stateLock.
     */
    private var graceId = 0L
    // Android reported the hotspot gone; everything stays up for a while in case it comes back.
    @Volatile private var grace = false
    /**
     * Set by cutGrace when the app sends start, stop or quit during a grace, or when the process
     * shuts down; it keeps backOn and the Off branch from acting.
     */
    @Volatile private var graceCut = false
    /**
     * The tethering's reference point taken when the grace begins, handed to listedAgain to tell a
     * new listing from the old one.
     */
    @Volatile private var graceFrom = 0L
    // System.nanoTime() when the grace began.
    @Volatile private var graceBegan = 0L
    /**
     * Counts startTethering calls, including failed ones; together with confirmedOffAt it lets
     * StartRule tell whether the last confirmed hotspot-off came after the last start.
     */
    @Volatile private var tetherStarts = 0L
    /**
     * -1 when no hotspot-off is known to be confirmed; otherwise a value derived by
     * StartRule.confirmedOffAfterStop from the current tetherStarts.
     */
    @Volatile private var confirmedOffAt = -1L

    /**
     * Both jobs start with the session. Reports go at a fixed rate only while on; the held recheck
     * uses a fixed delay, so a slow check never overlaps the next one.
     */
    init {
        ticker.scheduleAtFixedRate({ if (state == "on") emit() }, REPORT_S, REPORT_S, TimeUnit.SECONDS)
        ticker.scheduleWithFixedDelay({ if (held) recheckHeld() }, HELD_CHECK_MS, HELD_CHECK_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Taken on arrival so time spent waiting in the control queue counts against the start's
     * budget.
     */
    fun requestStart(budgetMs: Long? = null) {
        val received = System.nanoTime()
        val gen = starts.incrementAndGet()
        // Ends a running grace's say over the hotspot, so its graceTask lets the queued start run.
        cutGrace()
        control.execute { startTask(gen, received, budgetMs) }
    }

    /**
     * Marks every start so far cancelled before queuing: a running start throws Cancelled at its
     * next checkpoint and stops in order, then this stop runs. released hands a waiting quit its
     * exit if this stop ends nothing held.
     */
    fun requestStop() {
        cancelledUpTo = starts.get()
        cutGrace()
        control.execute { released(stopTask()) }
    }

    /**
     * Stops and then runs [exit], but not before Android confirms the hotspot off; until then
     * the exit waits for the held stop to be released.
     */
    fun requestQuit(exit: () -> Unit) {
        cancelledUpTo = starts.get()
        cutGrace()
        control.execute {
            // true means the stop finished with nothing held, so the process may exit now.
            if (stopTask()) {
                exit()
            } else {
                // Kept until released sees a stop end with true; a later start clears it, so a new
                // start cancels a pending quit.
                exitWhenReleased = exit
                TunnelLog.log(
                    "quit: not exiting while a hotspot Android did not confirm down " +
                        "depends on this process; exiting once it does"
                )
            }
        }
    }

    /**
     * Reads each volatile once into a local so one report is consistent with itself; if stats()
     * throws or there is no stack, every counter reports zero.
     */
    fun report(): TunnelProtocol.Report {
        val st = stack
        val s = runCatching { st?.stats() }.getOrNull()
        val coverage = egress?.coverage ?: VpnCoverage.NONE
        val current = state
        return TunnelProtocol.Report(
            current,
            VpnCoverage.why(current, why, coverage, net?.dnsless == true),
            probe,
            iface,
            upstreamName,
            coverage.vpn,
            s?.tcpFlows ?: 0,
            s?.udpBindings ?: 0,
            s?.bytesIn ?: 0L,
            s?.bytesOut ?: 0L,
            s?.refusedNoVpn ?: 0L,
            s?.refusedRoute ?: 0L,
        )
    }

    /**
     * Called from the process's default uncaught-exception handler. fail records the reason and
     * queues the ordered stop when the state allows; the direct stopHotspotNow also covers the
     * case where fail returned early because a reason was already recorded.
     */
    fun onUncaught(thread: Thread, e: Throwable) {
        if (dependsOnUs()) {
            fail("failed")
            stopHotspotNow("an exception in ${thread.name}")
        }
    }

    /**
     * Called from the shutdown hook: there is no waiting for the control thread, only a direct
     * request to stop Wi-Fi tethering.
     */
    fun emergencyStop(reason: String) {
        if (dependsOnUs()) stopForExit(reason)
    }

    /**
     * Queues an ordered stop and waits up to [timeoutMs] for its answer; on a timeout or any
     * other failure the hotspot is stopped at once.
     */
    fun shutdownForExit(timeoutMs: Long) {
        // A FutureTask lets the caller wait for the ordered stop with a bound (the server passes
        // 25000 ms). Any failure of the wait, including a timeout, an exception from the stop or
        // an interruption, falls back to stopping the hotspot at once.
        cancelledUpTo = starts.get()
        cutGrace()
        val task = FutureTask<Boolean> { stopInOrder("off", null) }
        control.execute(task)
        try {
            task.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            // Runs whether or not a hotspot depends on this process.
            stopForExit("the tunnel is ending")
        }
    }

    /** Whether a hotspot depends on this process right now. */
    private fun dependsOnUs(): Boolean = held || grace || state == "starting" || state == "on"

    private fun stopForExit(reason: String) {
        // Turned off first so callbacks caused by the hotspot going down do not start a grace or a
        // failure.
        synchronized(stateLock) { watching = false }
        stopHotspotNow(reason)
    }

    // ---- starting (control thread) ----------------------------------------------------------

    private fun startTask(gen: Long, received: Long, budgetMs: Long?) {
        // A stop or quit came after this start was requested, so the start is dropped without a
        // report.
        if (gen <= cancelledUpTo) return
        // A start that runs supersedes a quit waiting on a held stop.
        exitWhenReleased = null
        // Already starting or on: the app just gets the current report.
        if (state == "probing" || state == "on" || state == "starting") { emit(); return }
        // A held stop or a grace ends first; if that stop stays held, this start does not run.
        if ((held || grace) && !stopInOrder("off", null)) { emit(); return }
        abortWhy = null
        // Deadline in nanoseconds: received plus StartRule.startMs(budgetMs) converted from ms.
        // Example: if startMs returned 40000, the deadline would lie 40,000,000,000 ns after the
        // request arrived.
        deadline = received + StartRule.startMs(budgetMs) * 1_000_000
        try {
            // Refuses before any stage touches the phone when too little time remains; the Failure
            // ends in stopInOrder("failed").
            if (StartRule.tooLittle(leftMs())) {
                val leftMs = leftMs()
                val shape = budgetMs?.let { " (a budget of $it ms, 20000 ms of it kept for the ordered stop)" } ?: ""
                throw Failure(
                    "failed", detail = "$leftMs ms left of the start's time" +
                        "$shape, less than one attempt's 8000 ms",
                )
            }
            start(gen)
        } catch (c: Cancelled) {
            TunnelLog.log("start cancelled by the app")
            stopInOrder("off", null)
        } catch (f: Failure) {
            TunnelLog.log("start ${if (f.blocked) "refused" else "failed"}: ${f.why}" + if (f.detail != null) " (${f.detail})" else "")
            stopInOrder(if (f.blocked) "blocked" else "failed", f.why)
        } catch (t: Throwable) {
            TunnelLog.log("start failed: ${describe(t)}")
            stopInOrder("failed", "failed")
        }
    }

    /**
     * The stages in order: probe, clean start, test network, datapath, preference, a check of
     * another tethering, the hotspot, and then on. Cancellation is checked between them.
     */
    private fun start(gen: Long) {
        // Cleared so reports during probing do not show the previous run's interface, upstream or
        // other tethering.
        iface = null
        upstreamName = null
        otherDownstream = null

        setState("probing", null)
        // The probe gets at most TunnelProbe.DUMP_MS of the time left.
        val verdict = TunnelProbe.verdict(TunnelProbe.facts(context, left(TunnelProbe.DUMP_MS)))
        probe = verdict.json()
        reevaluate = verdict.reevaluate
        TunnelLog.log("probe: ${verdict.json()}")
        // A failed probe is blocked, so the state becomes "blocked" with the probe's reason, or
        // "api" when it gives none.
        if (!verdict.ok) throw Failure(verdict.why ?: "api", blocked = true)

        checkpoint(gen)
        setState("starting", null)

        // The datapath starts before the preference, and the preference before the hotspot, so the
        // hotspot starts with the test network preferred and a stack already reading its TUN.
        cleanStart(gen)

        bringUpNetwork(gen)

        startDatapath()

        checkpoint(gen)
        prefer(gen)

        checkOtherTethering(gen)

        startHotspot(gen)

        goOn(gen)
    }

    /**
     * Registers for tethering callbacks, stops the Wi-Fi hotspot and waits for Android to confirm
     * it off, notes another tethering that holds Android's tethering, and tears down test
     * networks left by earlier runs.
     */
    private fun cleanStart(gen: Long) {
        // Failure and Cancelled pass through, even when wrapped; a SecurityException becomes a
        // blocked "permission" failure; any other error becomes "hotspot" with its description as
        // detail.
        val t = (try { newTether() } catch (f: Failure) { throw f } catch (o: Cancelled) { throw o } catch (t: Throwable) { val c = rootCause(t); if (c is Failure || c is Cancelled) throw c; if (c is SecurityException) throw Failure("permission", true, describe(c)) else throw Failure("hotspot", detail = describe(c)) })
        tether = t
        // Registration must be answered within the callback wait, else the start fails as
        // "hotspot" (or "failed" if the start's time is gone).
        if (!try { t.register(left(CALLBACK_WAIT_MS)) } catch (f: Failure) { throw f } catch (o: Cancelled) { throw o } catch (e: Throwable) { val c = rootCause(e); if (c is Failure || c is Cancelled) throw c; if (c is SecurityException) throw Failure("permission", true, describe(c)) else throw Failure("hotspot", detail = describe(c)) }) throw failure("hotspot", "the tethering service did not answer RELIO's callback")
        checkpoint(gen)
        // Taken before stopWifi so the idle and unlisted waits share what remains of one
        // STOP_WAIT_MS window.
        val settling = System.nanoTime()
        t.stopWifi()
        // The checkpoint callback lets a stop or failure interrupt the wait.
        if (!t.awaitDown(left(STOP_WAIT_MS)) { checkpoint(gen) }) throw failure("hotspot", "Android did not confirm the hotspot off (SoftAP ${t.apName()})")
        // Not fatal: the start goes on and only logs the SoftAP state.
        if (!t.awaitIdle(left(cleanStartRest(settling))) { checkpoint(gen) }) {
            TunnelLog.log("clean start: SoftAP is still ${t.apName()}; Wi-Fi may refuse the hotspot's start")
        }
        if (!t.awaitUnlisted(left(cleanStartRest(settling))) { checkpoint(gen) }) TunnelLog.log("clean start: Android still lists a tethered Wi-Fi interface; the hotspot's start waits for a new listing")
        // If tethering has not cleared within SETTLE_MS, the holder is recorded for
        // checkOtherTethering instead of failing.
        otherDownstream = if (t.awaitNoOtherTethering(left(SETTLE_MS)) { checkpoint(gen) }) null else holderOf(t)
        if (otherDownstream != null) TunnelLog.log("clean start: another tethering holds Android's tethering ($otherDownstream)")

        // Errors from the test network service map to "tun", with SecurityException still meaning
        // "permission".
        val n = (try { TestNetworkControl(context, cm) } catch (f: Failure) { throw f } catch (o: Cancelled) { throw o } catch (t: Throwable) { val c = rootCause(t); if (c is Failure || c is Cancelled) throw c; if (c is SecurityException) throw Failure("permission", true, describe(c)) else throw Failure("tun", detail = describe(c)) })
        net = n
        // Removes test networks on the configured addresses left by earlier runs; the count is
        // only logged.
        val stale = try { n.tearDownStale(config.tunAddress, config.dnsAddress) } catch (f: Failure) { throw f } catch (o: Cancelled) { throw o } catch (t: Throwable) { val c = rootCause(t); if (c is Failure || c is Cancelled) throw c; if (c is SecurityException) throw Failure("permission", true, describe(c)) else throw Failure("tun", detail = describe(c)) }
        if (stale > 0) TunnelLog.log("clean start: $stale earlier RELIO test network(s) torn down")
        checkpoint(gen)
    }

    /** What is left of the stop wait, measured from [settlingNs]. */
    private fun cleanStartRest(settlingNs: Long): Long =
        (STOP_WAIT_MS - (System.nanoTime() - settlingNs) / 1_000_000).coerceAtLeast(0)

    /** Creates the TUN interface and the test network on it, and keeps the network alive. */
    private fun bringUpNetwork(gen: Long) {
        // net comes from the clean start; remakeNetwork reuses it, since releaseNetwork does not
        // clear it.
        val n = net ?: throw Failure("tun", detail = "no test network service")
        // Creates the TUN with the configured address and a prefix length of TUN_PREFIX, and
        // records its interface name.
        iface = try { n.createTun(config.tunAddress, TUN_PREFIX) } catch (f: Failure) { throw f } catch (o: Cancelled) { throw o } catch (t: Throwable) { val c = rootCause(t); if (c is Failure || c is Cancelled) throw c; if (c is SecurityException) throw Failure("permission", true, describe(c)) else throw Failure("tun", detail = describe(c)) }
        checkpoint(gen)
        // Waits at most NETWORK_WAIT_MS for the network, with checkpoints during the wait.
        network = try { n.setup(config.dnsAddress, left(NETWORK_WAIT_MS)) { checkpoint(gen) } } catch (f: Failure) { throw f } catch (o: Cancelled) { throw o } catch (t: Throwable) { val c = rootCause(t); if (c is Failure || c is Cancelled) throw c; if (c is SecurityException) throw Failure("permission", true, describe(c)) else throw Failure("tun", detail = describe(c)) }
        if (n.dnsless) {
            // Replaces the probe with a parsed copy that adds "dnsless", so the object earlier
            // reports hold is not changed.
            probe = JSONObject(probe?.toString() ?: "{}").put("dnsless", true)
            TunnelLog.log("this phone's test network service has no LinkProperties form: no virtual DNS (dnsless)")
        }

        // Losing the test network ends the tunnel.
        val handler = netHandler()
        // The callback compares against the current network field, so only the network in use
        // fails the run; releaseNetwork drops this callback before tearing the network down.
        try { n.keepAlive(handler) { if (it == network) fail("tun") } } catch (f: Failure) { throw f } catch (o: Cancelled) { throw o } catch (t: Throwable) { val c = rootCause(t); if (c is Failure || c is Cancelled) throw c; if (c is SecurityException) throw Failure("permission", true, describe(c)) else throw Failure("tun", detail = describe(c)) }
        TunnelLog.log("test network up on $iface")
        emit()
    }

    /** Opens the TUN, the VPN egress and the stack, and runs the stack on its own thread. */
    private fun startDatapath() {
        // The TUN descriptor held by the test network service.
        val d = net?.pfd ?: throw Failure("tun", detail = "no TUN descriptor")
        val device = AndroidTun(d).also { tun = it }
        // An egress from an earlier stage is reused, so a remade network keeps the same VPN watch;
        // only stopInOrder closes it.
        val e = egress ?: try { VpnEgress(context, ::onVpnChanged, ::onCoverageChanged).also { egress = it } } catch (f: Failure) { throw f } catch (o: Cancelled) { throw o } catch (t: Throwable) { val c = rootCause(t); if (c is Failure || c is Cancelled) throw c; if (c is SecurityException) throw Failure("permission", true, describe(c)) else throw Failure("failed", detail = describe(c)) }
        val st = try { TunStack(device, e, config) } catch (f: Failure) { throw f } catch (o: Cancelled) { throw o } catch (t: Throwable) { val c = rootCause(t); if (c is Failure || c is Cancelled) throw c; if (c is SecurityException) throw Failure("permission", true, describe(c)) else throw Failure("tun", detail = describe(c)) }
        // Reset before the new stack is published so its end counts as a failure again.
        datapathStopping = false
        stack = st
        datapath = Thread({
            // A normal return and a thrown error both lead to datapathEnded, which tells an
            // intended stop from an unexpected end.
            val cause: Throwable? = try { st.run(); null } catch (t: Throwable) { t }
            datapathEnded(st, device, cause)
        }, "tunnel-datapath").apply { isDaemon = true; start() }
    }

    /**
     * Clearing first may fail without effect (mustWork false); setting must work.
     */
    private fun prefer(gen: Long) {
        val t = tether ?: throw Failure("hotspot")
        // Cleared first, then set.
        setPreference(t, on = false, mustWork = false, timeoutFailure = "failed")
        checkpoint(gen)
        preferSet = true
        setPreference(t, on = true, mustWork = true, timeoutFailure = "failed")
        checkpoint(gen)
    }

    /** setPreferTestNetworks([on]) within what is left of the start's time. */
    private fun setPreference(
        t: TetherControl,
        on: Boolean,
        mustWork: Boolean,
        timeoutFailure: String,
    ) {
        // Capped at PREFER_CAP_MS. Example: 1500 ms left is under PREFER_MIN_MS, so the call is
        // not made and the step fails with timeoutFailure.
        val ms = left(PREFER_CAP_MS)
        if (ms < PREFER_MIN_MS) {
            throw Failure(
                timeoutFailure,
                detail = "$ms ms left of the start's time for setPreferTestNetworks($on)"
            )
        }
        try {
            t.prefer(on, ms)
        } catch (e: Throwable) {
            val c = rootCause(e)
            // A permission error is fatal even when mustWork is false.
            if (c is SecurityException) throw Failure("permission", true, "setPreferTestNetworks($on)")
            TunnelLog.log("setPreferTestNetworks($on): ${describe(c)}")
            if (mustWork) throw Failure("failed", detail = "setPreferTestNetworks($on)")
        }
    }

    /** With another tethering noted at the clean start, waits until its upstream is ours or it is gone. */
    private fun checkOtherTethering(gen: Long) {
        if (otherDownstream == null) return
        val t = tether ?: throw Failure("hotspot")
        val n = network ?: throw Failure("tun", detail = "no test network")
        // Waits at most TETHERED_WAIT_MS for the other tethering to take the test network as
        // upstream or to end; otherwise the start fails as "tethered" naming the upstream it kept.
        if (!t.awaitUpstreamOrAlone(n, left(TETHERED_WAIT_MS)) { checkpoint(gen) }) {
            throw failure("tethered", "$otherDownstream keeps Android's tethering on " +
                (t.upstream?.let { nameOf(it) ?: it.toString() } ?: "no upstream"))
        }
        if (t.upstream == n) TunnelLog.log("another tethering holds Android's tethering ($otherDownstream); its upstream is now $iface")
        else TunnelLog.log("the other tethering ($otherDownstream) is gone")
    }

    private fun startHotspot(gen: Long) {
        val t = tether ?: throw Failure("hotspot")
        // Each attempt starts the hotspot and checks its upstream; a wrong upstream stops the
        // hotspot and retries, up to UPSTREAM_ATTEMPTS times.
        for (attempt in 1..UPSTREAM_ATTEMPTS) {
            checkpoint(gen)
            val ms = leftMs()
            // Under StartRule.MIN_ATTEMPT_MS left, the first attempt fails as "failed", later ones
            // as "upstream".
            if (ms < StartRule.MIN_ATTEMPT_MS) throw Failure(
                if (attempt == 1) "failed" else "upstream",
                detail = "${leftMs()} ms left of the start's time for attempt $attempt",
            )
            val n = network ?: throw Failure("tun", detail = "no test network")

            t.mark()
            val startWait = left(START_WAIT_MS)
            // Counted before the call, so a start that fails still counts against a later quiet
            // stop.
            tetherStarts += 1
            val result = try { t.startWifi(startWait) { checkpoint(gen) } } catch (f: Failure) { throw f } catch (o: Cancelled) { throw o } catch (e: Throwable) { val c = rootCause(e); if (c is Failure || c is Cancelled) throw c; if (c is SecurityException) throw Failure("permission", true, describe(c)) else throw Failure("hotspot", detail = describe(c)) }
            // null means the start was accepted; 14 is taken as a permission refusal, -1 as no
            // answer within the wait, and any other code as a hotspot error.
            when (result) {
                null -> {}
                14 -> throw Failure("permission", true, "startTethering: error 14")
                -1 -> throw failure("hotspot", "startTethering: no answer in ${startWait / 1000} s")
                else -> throw Failure("hotspot", detail = "startTethering: error $result")
            }
            val listedWait = left(START_WAIT_MS)
            // The hotspot must appear as a tethered Wi-Fi interface before its upstream is judged.
            if (!t.awaitListed(listedWait) { checkpoint(gen) }) {
                throw failure("hotspot", "no tethered Wi-Fi interface within ${listedWait / 1000} s of the start (SoftAP ${t.apName()})")
            }
            val check = t.awaitUpstream(n, left(UPSTREAM_WAIT_MS)) { checkpoint(gen) }
            if (check.ours) {
                TunnelLog.log("attempt $attempt: the hotspot's upstream is $iface")
                return
            }

            // Names the wrong upstream for the log and the report; when it has no interface name
            // its toString is used.
            val wrong = check.other
            upstreamName = wrong?.let { nameOf(it) }
            val wrongName = wrong?.let { upstreamName ?: it.toString() }
            val which = when {
                check.kept -> "Tethering kept $wrongName as the hotspot's upstream " +
                    "(another tethering holds its mode)"
                wrongName != null -> "Android chose $wrongName as the hotspot's upstream"
                else -> "no upstream within the check"
            }
            TunnelLog.log("attempt $attempt of $UPSTREAM_ATTEMPTS: $which, not $iface: the hotspot goes off")
            t.stopWifi()
            // With reevaluate the retry needs two preference calls of at least PREFER_MIN_MS each
            // (4000 ms), otherwise a full STOP_WAIT_MS (5000 ms); StartRule adds one attempt's
            // minimum and returns a reason to give up, or null to retry.
            val stopWaitMs = if (reevaluate) 2 * PREFER_MIN_MS else STOP_WAIT_MS
            StartRule.afterFailedCheck(check.kept, attempt, UPSTREAM_ATTEMPTS, leftMs(), stopWaitMs + StartRule.MIN_ATTEMPT_MS)?.let { reason ->
                throw Failure(reason, detail = if (check.kept) "Tethering kept $wrongName" else null)
            }
            // The retry waits until Android confirms the hotspot off, then until tethering settles
            // with no Wi-Fi listing, upstream or other tethered interface.
            if (!t.awaitDown(left(STOP_WAIT_MS)) { checkpoint(gen) }) {
                throw failure("hotspot", "Android did not confirm the hotspot off after a wrong upstream (SoftAP ${t.apName()})")
            }
            if (!t.awaitSettled(left(STOP_WAIT_MS)) { checkpoint(gen) }) {
                val u = t.upstream?.let { nameOf(it) ?: it.toString() }
                throw failure(
                    StartRule.unsettledWhy(t.others.isNotEmpty()),
                    "after a wrong upstream Android still ${listOfNotNull(
                        t.wifiTethered.takeIf { it }?.let { "lists a tethered Wi-Fi interface" },
                        u?.let { "reports $it as the upstream" },
                        t.others.takeIf { it.isNotEmpty() }?.let { "tethers ${it.joinToString()}" },
                    ).joinToString(" and ")}",
                )
            }
            // Not fatal: only logs that SoftAP has not gone idle.
            if (!t.awaitIdle(left(STOP_WAIT_MS)) { checkpoint(gen) }) TunnelLog.log("SoftAP is still ${t.apName()}: Wi-Fi may refuse the next start")
            if (reevaluate) {
                setPreference(t, on = false, mustWork = true, timeoutFailure = "upstream")
                setPreference(t, on = true, mustWork = true, timeoutFailure = "upstream")
            } else {
                // Remaking the network needs at least 13000 ms left; otherwise the start fails as
                // "upstream".
                if (leftMs() < 13_000L) throw Failure(
                    "upstream", detail = "${leftMs()} ms left of the start's time to make the test network again")
                remakeNetwork(gen)
            }
        }
        // Reached after the last attempt's retry preparation: no attempt saw the test network as
        // upstream.
        throw Failure("upstream")
    }

    private fun remakeNetwork(gen: Long) {
        // Keeps net, egress and the callback thread; builds a fresh TUN, network and stack on
        // them.
        TunnelLog.log("making the test network again (this tethering module does not re-select it by itself)")
        releaseNetwork()
        bringUpNetwork(gen)
        startDatapath()
    }

    /**
     * The checkpoint, the upstream and listing checks, and the switch to "on" with watching share
     * one lock, so a watchdog snapshot never sees a half-made switch and a failure recorded
     * earlier is still caught.
     */
    private fun goOn(gen: Long) {
        val t = tether ?: throw Failure("hotspot")
        synchronized(stateLock) {
            // Under the lock, so the checks and the switch to "on" are one step.
            checkpoint(gen)
            if (t.upstream != network) throw Failure("upstream-changed", detail = "just before ON")
            if (!t.wifiTethered) throw Failure("hotspot", detail = "the hotspot went off just before ON")
            upstreamName = iface
            state = "on"; why = null
            watching = true
        }
        TunnelLog.log("on: the hotspot's upstream is $iface; VPN ${egress?.name ?: "none yet"}")
        emit()
    }

    /**
     * why is the reason shown in reports; blocked makes the final state "blocked" rather than
     * "failed"; detail only goes to the log.
     */
    private class Failure(val why: String, val blocked: Boolean = false, val detail: String? = null) : RuntimeException(why)
    private class Cancelled : RuntimeException("cancelled by the app")

    // ---- bounds and cancellation -------------------------------------------------------------

    /** Throws when the start must abort or was cancelled. */
    private fun checkpoint(gen: Long) {
        /**
         * An abort reason takes precedence over cancellation when both apply.
         */
        abortWhy?.let { throw Failure(it, detail = "seen while starting") }
        if (gen <= cancelledUpTo) throw Cancelled()
    }

    /** What is left of this start's time, at most [capMs]. */
    private fun left(capMs: Long): Long =
        StartRule.left(deadline, System.nanoTime(), capMs)

    /**
     * Time left with no tighter cap, at most 40000 ms.
     */
    private fun leftMs(): Long = left(40_000L)

    /** A [Failure] that names the start's time running out when nothing of it is left. */
    private fun failure(why: String, detail: String): Failure =
        if (leftMs() == 0L) {
            Failure("failed", detail = "the start's time ran out: $detail")
        } else {
            Failure(why, detail = detail)
        }

    /** Runs [block], turning an unnamed exception into a [Failure] named [why]. */
    private inline fun <T> step(why: String, block: () -> T): T = try {
        block()
    } catch (f: Failure) {
        throw f
    } catch (c: Cancelled) {
        throw c
    } catch (t: Throwable) {
        val root = rootCause(t)
        when {
            root is Failure || root is Cancelled -> throw root
            root is SecurityException -> throw Failure("permission", true, describe(root))
            else -> throw Failure(why, detail = describe(root))
        }
    }

    /** One background thread for the test network's callbacks. */
    @Volatile private var netThread: HandlerThread? = null
    private fun netHandler(): Handler {
        // One handler thread is reused across remade networks; stopInOrder quits it and clears the
        // field.
        val t = netThread ?: HandlerThread("tunnel-net").also { it.start(); netThread = it }
        return Handler(t.looper)
    }

    // ---- the watchdog (binder thread) -------------------------------------------------------

    private fun snapshot(): Watchdog.Mode = synchronized(stateLock) {
        // Order matters: a held stop wins over grace, and grace over on. Example: held with state
        // "stopping" gives HELD; state "on" without watching gives OFF.
        if (!watching) Watchdog.Mode.OFF else when {
            held -> Watchdog.Mode.HELD
            grace -> Watchdog.Mode.GRACE
            state == "on" -> Watchdog.Mode.ON
            else -> Watchdog.Mode.OFF
        }
    }

    private fun onUpstream(n: Network?) {
        val mode = snapshot()
        // No mode to guard, or the upstream is the test network: nothing to judge.
        if (mode == Watchdog.Mode.OFF || n == network) return
        val t = tether
        val noUpstream = n == null
        // The hotspot may be gone only when there is no upstream and the tethering reports it
        // down; the SoftAP state is fetched only while on.
        val mayBeGone = noUpstream && t?.down() == true
        val apState = if (mayBeGone && mode == Watchdog.Mode.ON) t?.apState() else null
        when (val act = Watchdog.upstream(mode, n, network, mayBeGone, apState)) {
            Watchdog.Act.None -> Unit
            Watchdog.Act.HeldDone -> heldConfirmed("tethering has no upstream and Android confirms the hotspot off")
            Watchdog.Act.Gone -> beginGrace("tethering has no upstream and the hotspot is down (SoftAP ${SoftAp.name(apState)})")
            is Watchdog.Act.Fail -> {
                // Records the wrong upstream's interface name for the report before failing.
                upstreamName = n?.let { nameOf(it) }
                TunnelLog.log(if (noUpstream && mayBeGone) "watchdog: tethering has no upstream and the hotspot is down (SoftAP ${SoftAp.name(apState)})" else "watchdog: the hotspot's upstream is now ${upstreamName ?: n ?: "none"}, not $iface")
                fail(act.why)
            }
        }
    }

    /** Acts only when Android no longer lists a tethered Wi-Fi interface. */
    private fun onTethered(wifi: Boolean) {
        // A still-listed Wi-Fi tethering needs no action.
        if (wifi) return
        val mode = snapshot()
        if (mode == Watchdog.Mode.OFF) return
        val t = tether
        val apState = if (mode == Watchdog.Mode.ON) t?.apState() else null
        // The second argument can be true only in HELD mode, when the tethering reports the
        // hotspot down.
        val act = Watchdog.wifiGone(mode, mode == Watchdog.Mode.HELD && t?.down() == true, apState)
        when (act) {
            Watchdog.Act.None -> Unit
            Watchdog.Act.HeldDone -> heldConfirmed("Android no longer lists a tethered Wi-Fi interface")
            Watchdog.Act.Gone -> beginGrace("Android no longer lists a tethered Wi-Fi interface " +
                "(SoftAP ${SoftAp.name(apState)})")
            is Watchdog.Act.Fail -> {
                TunnelLog.log("watchdog: Android no longer lists a tethered Wi-Fi interface (SoftAP ${SoftAp.name(apState)}): ${act.why}")
                fail(act.why)
            }
        }
    }

    /**
     * The hotspot went down without RELIO stopping it: the state turns "stopping" at once while
     * the test network, the preference and the datapath stay, and [graceTask] watches whether
     * Android brings the hotspot back.
     */
    private fun beginGrace(what: String) {
        val t = tether ?: return
        val id: Long
        synchronized(stateLock) {
            // A grace starts only from a watched "on" run with no hold, no grace already and no
            // failure pending.
            if (!watching || held || grace || state != "on" || abortWhy != null) return
            grace = true
            graceCut = false
            graceBegan = System.nanoTime()
            graceFrom = t.graceFrom()
            t.mark()
            state = "stopping"; why = "hotspot-gone"
            // A new id makes any older graceTask stand down.
            id = ++graceId
        }
        TunnelLog.log("watchdog: $what, not through RELIO: the test network, the preference and the datapath stay for up to 15 s, in case Android brings the hotspot back")
        emit()
        // The grace's decisions run on the control thread, queued behind any work already there.
        control.execute { graceTask(id) }
    }

    private fun cutGrace() {
        // Only flags a running grace; the graceTask decides what to do with the flag.
        synchronized(stateLock) { if (grace) graceCut = true }
    }

    /** The task reads plain observations; the grace's decisions are in [Grace.Watch]. */
    private fun graceTask(id: Long) {
        val t = tether ?: return
        // Grace.Watch works in milliseconds from the grace's start.
        val watch = Grace.Watch(graceBegan / 1_000_000)
        val from = graceFrom
        while (true) {
            val (live, cut, aborted) = synchronized(stateLock) {
                // Read together under the lock so the three flags are consistent with each other.
                Triple(grace && graceId == id, graceCut, abortWhy != null)
            }
            if (!live) return
            val back = t.listedAgain(from)
            val n = network
            // The upstream is judged only once the hotspot is listed again and a test network
            // exists; otherwise the verdict is WAIT.
            val verdict = if (back && n != null) t.judgeNow(n) else UpstreamRule.Verdict.WAIT
            val apState = t.apState()
            when (val next = watch.step(System.nanoTime() / 1_000_000, cut, aborted, back, verdict, apState)) {
                Grace.Next.Ended -> return
                Grace.Next.Wait -> Thread.sleep(POLL_MS)
                // backOn may refuse, for example when the grace was cut; then the loop keeps
                // polling.
                Grace.Next.On -> { if (backOn(id, t)) return; Thread.sleep(POLL_MS) }
                Grace.Next.Off -> {
                    val gone = synchronized(stateLock) {
                        // Rechecked under the lock: a cut, newer grace or pending failure keeps
                        // the grace from turning into an ordered stop.
                        if (!grace || graceId != id || graceCut || abortWhy != null) false else { grace = false; watching = false; true }
                    }
                    if (gone) {
                        TunnelLog.log("grace: SoftAP stayed ${SoftAp.name(apState)} for 15 s and Android listed no hotspot again: the hotspot went off on Android (the owner's change, or a stop of Wi-Fi's own that did not come back)")
                        // Ends as "off" with reason "hotspot-off"; released lets a waiting quit
                        // exit.
                        released(stopInOrder("off", "hotspot-off"))
                        return
                    }
                }
                is Grace.Next.Fail -> {
                    // "hotspot" means the SoftAP state and the listing disagree; any other reason
                    // is taken as a wrong upstream.
                    val why = if (next.why == "hotspot") {
                        "SoftAP is ${SoftAp.name(apState)} and came back or did not go off, but Android lists no hotspot"
                    } else {
                        "Android lists the hotspot again, but its upstream is " +
                            "${t.upstream?.let { nameOf(it) ?: it.toString() } ?: "none"}, not $iface"
                    }
                    TunnelLog.log("grace: $why: ${next.why}")
                    fail(next.why)
                    return
                }
            }
        }
    }

    /** Ends the grace when the hotspot is listed again with the test network as its upstream. */
    private fun backOn(id: Long, t: TetherControl): Boolean {
        synchronized(stateLock) {
            // Same guards as the Off branch, plus the test network must be the upstream and Wi-Fi
            // must still be listed.
            if (!grace || graceId != id || graceCut || abortWhy != null) return false
            val net = network ?: return false
            if (t.upstream != net || !t.wifiTethered) return false
            grace = false; state = "on"; why = null; upstreamName = iface
            t.unmark()
        }
        TunnelLog.log("grace: Android lists the hotspot again and its upstream is $iface: on again")
        emit()
        return true
    }

    /** Every flow is reset when the VPN changes; without a VPN, flows are refused. */
    private fun onVpnChanged(vpn: Boolean) {
        stack?.let {
            // A reset failure is logged and the report still goes out.
            try { it.resetAll() } catch (t: Throwable) { TunnelLog.log("resetAll: ${describe(t)}") }
        }
        // Without a VPN the hotspot stays on; flows are refused until one returns.
        if (!vpn && state == "on") TunnelLog.log("no VPN: the hotspot stays, every flow is refused until one returns")
        emit()
    }

    private fun onCoverageChanged() {
        if (state == "on") emit()
    }

    // ---- stopping, in order -----------------------------------------------------------------

    /** The datapath ended while it was not being stopped: the tunnel fails. */
    private fun datapathEnded(st: TunStack, device: AndroidTun, error: Throwable?) {
        // Ignored during an intended stop, or when it is an older stack left by a remade network.
        if (datapathStopping || st != stack) return
        // The thrown error is named first, then the TUN's own failure, then a plain closed TUN.
        val cause = error?.let { describe(it) } ?: device.failure ?: "the TUN closed"
        TunnelLog.log("the datapath ended on its own: $cause")
        fail("tun")
    }

    /**
     * Records why the tunnel must end and stops the hotspot at once. A running start notices
     * the reason at its next checkpoint; otherwise the ordered stop is queued.
     */
    private fun fail(reason: String) {
        val stopping: Boolean
        synchronized(stateLock) {
            // The first reason recorded wins; later failures return here.
            if (abortWhy != null) return
            // During probing or starting the reason is only recorded and the start throws at its
            // next checkpoint; when on, or stopping under a hold or grace, the ordered stop is
            // also queued; any other state ignores the failure.
            stopping = when (state) {
                "probing", "starting" -> false
                "on" -> true
                "stopping" -> if (held || grace) true else return
                else -> return
            }
            abortWhy = reason
        }
        stopHotspotNow(reason)
        if (stopping) control.execute { finishFailure() }
    }

    private fun finishFailure() {
        // If the run left "on" and nothing is held or in grace by the time this runs, the reason
        // is dropped.
        val reason = abortWhy ?: return
        if (state != "on" && !held && !grace) { abortWhy = null; return }
        // Watchdog.stopState maps the reason to the final state.
        released(stopInOrder(Watchdog.stopState(reason), reason))
    }

    /**
     * A stop when the last start already ended and nothing is held: Wi-Fi tethering is stopped
     * only when [StartRule.quietStopStopsTethering] says so, and the preference is cleared.
     */
    private fun quietStop() {
        // StartRule decides whether Wi-Fi tethering may be stopped; registration is done only when
        // it may, since only then is a hotspot-off awaited.
        val mayCutWifi = StartRule.quietStopStopsTethering(confirmedOffAt, tetherStarts)
        TunnelLog.log(
            "stop: the last start already ended $state${why?.let { " ($it)" } ?: ""} and " +
                "nothing is held; ${if (mayCutWifi)
                    "Android is asked to stop Wi-Fi tethering"
                else
                    "SoftAP confirmed this session's hotspot off and no start went out since, " +
                        "so Wi-Fi tethering is left alone (a hotspot running now is not the tunnel's)"
                }; " +
                "the preference is cleared, and that report stays",
        )
        // openTether also sets tether, so the finally unregisters it and clears the field whatever
        // happens.
        openTether(register = mayCutWifi)?.let { t ->
            try {
                if (mayCutWifi) {
                    t.stopWifi()
                    val off = t.awaitDown(STOP_WAIT_MS)
                    if (!off) TunnelLog.log("Android has not confirmed the hotspot off (SoftAP ${t.apName()}); nothing of RELIO's tunnel holds it")
                    // The confirmation counts only when Android confirmed it firmly.
                    confirmedOffAt = StartRule.confirmedOffAfterStop(confirmedOffAt, tetherStarts, true, off && t.confirmedFirmly)
                }
                try {
                    t.prefer(false, STOP_PREFER_MS)
                } catch (e: Throwable) {
                    TunnelLog.log("setPreferTestNetworks(false): ${describe(e)}")
                }
            } catch (e: Throwable) {
                TunnelLog.log("stop: ${describe(e)}")
            } finally {
                t.unregister()
                tether = null
            }
        }
        emit()
    }

    /**
     * Stops the hotspot, then clears the preference and releases the test network, the datapath
     * and the egress. When Android does not confirm the hotspot off while a test network exists,
     * the stop is held instead and false is returned.
     */
    private fun stopInOrder(finalState: String, finalWhy: String?, ensureOff: Boolean = false): Boolean {
        // Watching and grace end first, so callbacks caused by this stop do not begin a grace or a
        // failure.
        synchronized(stateLock) { watching = false; grace = false }
        tether?.unmark()
        // Whether the stop got past the point where it could still be held.
        var pastHold = false
        return try {
            // "stopping" is shown only when something is left to stop or an off is required.
            if (tether != null || net != null || stack != null || egress != null || ensureOff) setState("stopping", finalWhy)
            // With ensureOff and no tethering yet, a fresh one is opened to send the stop.
            val t = tether ?: if (ensureOff) openTether() else null
            // Nothing to stop counts as down; with ensureOff, down starts false and stays false if
            // no tethering could be opened.
            var down = t == null && !ensureOff
            t?.let {
                it.stopWifi()
                // Two tries of STOP_WAIT_MS each, so at most about 10 s of waiting.
                down = it.awaitDown(STOP_WAIT_MS)
                if (!down) {
                    TunnelLog.log("Android has not confirmed the hotspot off (SoftAP ${it.apName()}): asking it again")
                    it.stopWifi()
                    down = it.awaitDown(STOP_WAIT_MS)
                }
            }
            // While a test network exists and off is unconfirmed, everything stays up and the stop
            // is held.
            if (!down && network != null) return hold(finalState, finalWhy, ensureOff).let { false }
            pastHold = true
            // From here on the stop can no longer be held; confirmedOffAt is updated from whether
            // off was confirmed.
            confirmedOffAt = StartRule.confirmedOffAfterStop(confirmedOffAt, tetherStarts, t != null, if (t != null) down && t.confirmedFirmly else down)
            // The preference is cleared only if this run set it or an off is required; its failure
            // is only logged.
            if (t != null && (preferSet || ensureOff)) {
                try {
                    t.prefer(false, STOP_PREFER_MS)
                } catch (e: Throwable) {
                    TunnelLog.log("setPreferTestNetworks(false): ${describe(e)}")
                }
            }; preferSet = false
            t?.unregister()
            tether = null
            // Teardown follows the hotspot-off: network and datapath, then egress, then the test
            // network service and its callback thread.
            releaseNetwork()
            egress?.close(); egress = null
            net = null; netThread?.quitSafely(); netThread = null
            held = false
            abortWhy = null
            // Unconfirmed off with no network to hold ends as "failed" with reason "hotspot".
            setState(if (down) finalState else "failed", if (down) finalWhy else "hotspot")
            if (!down) TunnelLog.log("stopped, but Android did not confirm the hotspot off (nothing of RELIO's tunnel holds it)")
            true
        } catch (e: Throwable) {
            TunnelLog.log("stopping in order failed: ${describe(e)}")
            abortWhy = null
            // A failure before the hold point leaves the hotspot's state unknown, so the
            // confirmation is forgotten and the stop is held if a network exists.
            if (!pastHold) confirmedOffAt = -1L
            if (!pastHold && network != null) {
                try { return hold(finalState, finalWhy, ensureOff).let { false } } catch (e2: Throwable) {
                    TunnelLog.log("holding the stop failed too: ${describe(e2)}")
                }
            }
            // Neither a missing reason nor "hotspot-off" names this failure.
            setState("failed", finalWhy?.takeIf { it != "hotspot-off" } ?: "failed")
            // False only when a hold from before is still in place.
            !held
        }
    }

    /** Keeps everything up after an unconfirmed hotspot-off and retries the stop. */
    private fun hold(finalState: String, finalWhy: String?, ensureOff: Boolean) {
        TunnelLog.log("Android did not confirm the hotspot off: the test network, the preference and the datapath stay; stopping is retried")
        // Stores the arguments for the replay and rearms heldEnding before held turns true.
        heldState = finalState; heldWhy = finalWhy; heldEnsureOff = ensureOff; heldEnding.set(false)
        held = true
        synchronized(stateLock) {
            abortWhy = null
            state = "stopping"; why = "hotspot"
            // Watching again so callbacks in HELD mode can end the hold.
            watching = true
        }
        emit()
        // Checks at once rather than waiting for the next tick.
        recheckHeld()
    }

    /** Ends a held stop once Android reports the hotspot down. */
    private fun recheckHeld() {
        try {
            val t = tether
            // Runs from hold and every HELD_CHECK_MS from the ticker; an error is only logged and
            // the next tick tries again.
            if (t != null && held && t.down()) heldConfirmed("Android now confirms the hotspot off")
        } catch (e: Throwable) {
            TunnelLog.log("held stop: ${describe(e)}")
        }
    }

    /** Runs the held stop again on the control thread, once. */
    private fun heldConfirmed(how: String) {
        synchronized(stateLock) {
            // A pending failure takes the hold over through its own stop.
            if (!held || abortWhy != null) return
        }
        // Only one replay is queued at a time.
        if (!heldEnding.compareAndSet(false, true)) return
        TunnelLog.log("$how: the held stop ends ($heldState${heldWhy?.let { ", $it" } ?: ""})")
        control.execute {
            heldEnding.set(false)
            if (!held) return@execute
            // A reason recorded meanwhile replaces the held arguments.
            val reason = abortWhy
            released(
                if (reason != null) stopInOrder(Watchdog.stopState(reason), reason)
                else stopInOrder(heldState, heldWhy, heldEnsureOff)
            )
        }
    }

    /** Runs a waiting quit once the stop is released. */
    private fun released(ok: Boolean): Boolean {
        // Only a stop that ended with nothing held lets a waiting quit exit, and the exit runs
        // once.
        if (ok) {
            val exit = exitWhenReleased
            if (exit != null) {
                exitWhenReleased = null
                TunnelLog.log("quit: Android confirmed the hotspot off; exiting")
                exit()
            }
        }
        return ok
    }

    /**
     * Sends the stop without waiting for confirmation or tearing anything down.
     */
    private fun stopHotspotNow(reason: String) {
        val t = tether ?: return
        TunnelLog.log("stopping the hotspot at once: $reason")
        t.stopWifi()
    }

    private fun stopTask(): Boolean {
        // When StartRule finds the stop quiet, no test network is touched; otherwise a full
        // ordered stop runs that also opens a tethering to ensure the hotspot is off.
        if (StartRule.stopIsQuiet(state, holdsNothing(), confirmedOffAt, tetherStarts)) {
            quietStop(); return true
        }
        return stopInOrder("off", null, ensureOff = true)
    }

    /**
     * True only when no hold, grace, tethering, test network service, stack, egress or network
     * remains.
     */
    private fun holdsNothing() =
        !held && !grace && tether == null && net == null && stack == null && egress == null && network == null

    // ---- helpers ----------------------------------------------------------------------------

    private fun newTether() = TetherControl(context, ::onUpstream, ::onTethered)

    /**
     * Any error gives null; an unanswered registration is only logged and the tethering is still
     * kept.
     */
    private fun openTether(register: Boolean = true): TetherControl? = try {
        newTether().also {
            tether = it
            if (register && !it.register(CALLBACK_WAIT_MS)) {
                TunnelLog.log("the tethering service did not answer RELIO's callback")
            }
        }
    } catch (t: Throwable) {
        TunnelLog.log("tethering: ${describe(t)}")
        null
    }

    /** Names what holds Android's tethering: its other tethered interfaces and its upstream. */
    private fun holderOf(t: TetherControl): String =
        listOfNotNull(
            t.others.takeIf { it.isNotEmpty() }?.let { "tethered ${it.joinToString()}" },
            t.upstream?.let { "upstream ${nameOf(it) ?: it}" },
        ).joinToString("; ").ifEmpty { "another tethering" }

    private fun setState(s: String, w: String?) {
        // The report is sent outside the lock, so the listener never runs while the lock is held.
        synchronized(stateLock) { state = s; why = w }
        emit()
    }

    private fun emit() {
        // Listener errors are logged and do not reach the caller.
        try { listener(report()) } catch (t: Throwable) { TunnelLog.log("report: ${describe(t)}") }
    }

    private fun nameOf(n: Network): String? = try {
        // The network's interface name, at most 32 characters, or null when it cannot be read.
        cm.getLinkProperties(n)?.interfaceName?.take(32)
    } catch (_: Throwable) { null }

    /** Stops the datapath, tears down the test network and closes the TUN. */
    private fun releaseNetwork() {
        val n = net
        // The keep-alive goes first so tearing the network down does not fire fail("tun").
        n?.dropKeepAlive()
        // Set before the stack stops, so its end is not taken for a failure.
        datapathStopping = true
        stack?.let { try { it.stop() } catch (t: Throwable) { TunnelLog.log("stack.stop: ${describe(t)}") } }
        // Waits at most DATAPATH_JOIN_MS for the datapath thread; an interruption is ignored.
        datapath?.let { try { it.join(DATAPATH_JOIN_MS) } catch (_: InterruptedException) {} }
        stack = null
        datapath = null
        network = null
        // The network is torn down before the TUN and interface are closed.
        n?.teardown()
        tun?.close(); tun = null
        n?.closeInterface()
        iface = null
    }

    /**
     * Timeouts in milliseconds, except REPORT_S in seconds; TUN_PREFIX is the TUN's prefix length
     * and UPSTREAM_ATTEMPTS the number of hotspot attempts per start.
     */
    private companion object {
        const val CALLBACK_WAIT_MS = 3000L
        const val DATAPATH_JOIN_MS = 2000L
        const val HELD_CHECK_MS = 1000L
        const val NETWORK_WAIT_MS = 10000L
        const val PREFER_CAP_MS = 15000L
        const val PREFER_MIN_MS = 2000L
        const val REPORT_S = 5L
        const val SETTLE_MS = 1000L
        const val START_WAIT_MS = 10000L
        const val STOP_PREFER_MS = 5000L
        const val STOP_WAIT_MS = 5000L
        const val TETHERED_WAIT_MS = 3000L
        const val TUN_PREFIX = 30
        const val UPSTREAM_ATTEMPTS = 3
        const val UPSTREAM_WAIT_MS = 4000L
    }
}
