package com.ralvotec.relio

import app.tether.adb.ConnectOrder

/**
 * The adbd-start decision ladder.
 *
 *   alive & current              -> nothing
 *   alive & stale & adb connects -> detach the stale helper, then the launch below
 *   alive & stale, no adb        -> keep it
 *   not alive                    -> connect adb, launch. Three attempts. On a
 *                                   connect failure in the first attempt, adb is
 *                                   reset and one more connect is tried.
 */
object HelperLaunch {

    /* Launch attempts per plan. */
    const val ATTEMPTS = 3

    /* How long one helper launch over the shell may take. */
    const val SHELL_MS = 8_000L

    sealed class Outcome {
        object Up : Outcome()
        data class Failed(val why: String) : Outcome()
        /** The helper from an older install is kept running. */
        data class KeptStale(val why: String, val replaceFailed: Boolean = false) : Outcome()
    }

    /** Everything the ladder touches. */
    interface Env {
        /** A helper is alive and answers. */
        fun helperUp(): Boolean
        /** The alive helper is from an older install. */
        fun stale(): Boolean
        /** The connect orders for this attempt. */
        fun plan(): ConnectOrder.Plan
        /** Why the adb connect failed, or null once connected. */
        fun connect(plan: ConnectOrder.Plan): String?
        /** A call is running: nothing may be replaced or relaunched now. */
        fun busy(): Boolean
        val port: Int
        fun newIdentity(): Int
        /** Launch the helper. Null, or the reason it failed. */
        fun shell(stopPorts: List<Int>, timeoutMs: Long): String?
        /** Wait until the helper answers. */
        fun awaitHelper(): Boolean
        fun detach(): Boolean
        /** Bring the previous install's helper back; true when it is used again. */
        fun rollback(): Boolean
        fun retire(port: Int)
        fun pause(ms: Long)
        fun resetAdb()
        fun keepTcp()
        fun log(line: String)
        /** Whether the helper's uid proof was refused. */
        fun proofRefused(): Boolean = false
        fun stopRefused(port: Int) = Unit
        fun drop() = Unit
        fun stopEarlier(ports: List<Int>) = Unit
        /** The helper's recent log lines, for the not-connected wording. */
        fun helperLogTail(): String? = null
        /** TCP mode is to be asked for after the replacement. */
        fun tcpLater() = Unit
        /** TCP mode is now being asked for. */
        fun tcpAsked() = Unit
        /** The TCP relaunch is held back. */
        fun tcpHeldBack(): Boolean = false
    }

    /** Log lines holding this note are left out of the not-connected wording. */
    const val DIRECT_PROOF_NOTE = "could not be called directly"

    /** The wording for a failure reason; unknown reasons are shown as they are. */
    fun whyText(why: String?): String = when (why) {
        "proof-held" -> "adbd's TCP port answers through a listener RELIO did not see come up after its own request, so the helper must prove it runs as Android's shell user, and on this phone that proof has never reached RELIO: while the port answers that way RELIO tries once every 10 minutes and starts no other helper; a restart of this phone brings call sound back"
        "tcp-connect-failed" -> "the connection to adbd's TCP port failed (adbd may have been restarting): tried again shortly"
        "wireless-debugging-not-found" -> "Wireless debugging was not found on this Wi-Fi yet (Android may still be starting it): tried again shortly"
        "wireless-debugging-off" -> "Wireless debugging is off on this Wi-Fi (Android may be asking whether to allow it on this network)"
        "wifi" -> "adbd is not reachable: Wireless debugging is off without Wi-Fi and adbd's TCP port does not answer"
        "unsupported" -> "this Android version has no Wireless debugging and TCP adb is not on"
        "adb-key-not-accepted" -> "adbd's TCP mode did not accept RELIO's debugging key (Android may be asking \"Allow USB debugging?\" on this phone)"
        "tcp-starting" -> "adbd is restarting in TCP mode (RELIO asked for it a moment ago): tried again shortly"
        "tcp-port-held" -> "another app holds adbd's TCP port 5555 without answering on it, so RELIO makes no adb connection (it could lend RELIO's debugging key to that app): tried again shortly; a restart of this phone clears it"
        "wireless-debugging-no-answer" -> "Wireless debugging did not answer RELIO's connection (adbd may have been restarting): tried again shortly"
        // Reached when a plan gives no reason.
        null -> "adb not connected"
        else -> why
    }

    fun notConnected(tail: String?): String {
        /* Blank lines and the direct-call note are left out. */
        val lines = tail?.lines()
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() && !it.contains(DIRECT_PROOF_NOTE) }
            .orEmpty()
        /* The detail is the last line that names the failure. */
        val noToken = lines.lastOrNull { "no helper token" in it }
        // A missing-token line takes precedence over any uid-proof or exception line, wherever it
        // sits in the tail.
        val detail = if (noToken != null) {
            "it found no token (the launch's standard input did not reach it)"
        } else {
            // Lines are cut to 200 characters so one long stack line cannot flood the wording.
            lines.lastOrNull { "uid proof:" in it }?.take(200)
                ?: lines.lastOrNull { "Exception" in it || "Error:" in it }?.take(200)
        }
        // Also reached for a null or all-blank tail.
        if (detail == null) return "helper did not connect"
        return "helper did not connect: $detail"
    }

    /** Tries connect up to tries times, pausing between tries, until it succeeds or givenUp says stop. */
    fun awaitHelper(
        connect: () -> Boolean,
        givenUp: () -> Boolean,
        sleep: (Long) -> Unit,
        tries: Int = 25,
        pauseMs: Long = 200,
    ): Boolean {
        // The pause follows every failed try, the last one included. The defaults give 25 × 200 ms
        // = 5000 ms of sleeping before false.
        repeat(tries) {
            if (connect()) return true
            // givenUp is checked only after a failed connect, so a success on that same try still
            // wins.
            if (givenUp()) return false
            sleep(pauseMs)
        }
        return false
    }

    fun run(e: Env): Outcome {
        var replacing = false
        if (e.helperUp()) {
            if (!e.stale()) return Outcome.Up
            /* A stale helper is never replaced during a call. */
            if (e.busy()) return Outcome.Up
            /* adb is needed first; without it the stale helper is kept. */
            val plan = e.plan()
            if (plan.steps.isEmpty()) return Outcome.KeptStale(whyText(plan.why))
            val connectErr = e.connect(plan)
            if (connectErr != null) return Outcome.KeptStale(whyText(connectErr))
            // The connect can take a while; a call that began meanwhile keeps the stale helper.
            if (e.busy()) return Outcome.Up
            // Both are asked again because the stale helper may have gone during the connect.
            if (e.helperUp() && e.stale()) {
                e.log("helper is from an older install; adbd answers, so it is replaced once this install's helper is up")
                // When detach fails, the stale helper stays and nothing is launched.
                if (!e.detach()) return Outcome.Up
                replacing = true
            } else if (e.helperUp()) return Outcome.Up
            /* else: the stale helper already left by itself, so there is
               nothing to keep; the fresh-launch path below runs. */
        }

        val plan = e.plan()
        // With replacing set, giveUp tries a rollback to the older helper.
        if (plan.steps.isEmpty()) return giveUp(e, replacing, whyText(plan.why))

        /* A replacement over Wireless debugging asks for TCP mode only after
           the new helper is up, so the older helper keeps running meanwhile. */
        val newIdentity = e.newIdentity()
        if (replacing) {
            // A LEGACY step skips both tcpLater and keepTcp.
            if (plan.steps.any { it.way == ConnectOrder.Way.LEGACY }) return attempts(e, newIdentity, replacing)
            e.log("adbd is reached over Wireless debugging: TCP mode is asked for after the replacement, so the older helper keeps running meanwhile")
            e.tcpLater()
        } else {
            // Only a fresh launch asks to keep TCP mode here.
            e.keepTcp()
        }
        return attempts(e, newIdentity, replacing)
    }

    /**
     * Restarts adbd in TCP mode together with this install's helper, when that
     * helper is up, no call is going and nothing holds the relaunch back.
     * Without a current helper this is [run].
     */
    fun relaunchForTcp(e: Env): Outcome {
        // A missing or stale helper gets the full ladder instead.
        if (!e.helperUp() || e.stale()) return run(e)
        if (e.busy() || e.tcpHeldBack()) return Outcome.Up
        val plan = e.plan()
        if (plan.steps.isEmpty()) return Outcome.Up
        // A LEGACY plan only records that TCP was asked for; no relaunch happens.
        if (plan.steps.any { it.way == ConnectOrder.Way.LEGACY }) {
            e.tcpAsked()
            return Outcome.Up
        }
        /* adb must answer first; otherwise the running helper is left alone. */
        e.connect(plan)?.let { return Outcome.Up }
        /* A call that began during the connect must not get adbd restarted under it. */
        if (e.busy()) return Outcome.Up
        e.tcpAsked()
        e.log("asking adbd for TCP mode now (no call is going): adbd restarts, and this install's helper is started again with it")
        val newIdentity = e.newIdentity()
        // The running helper is dropped before TCP mode is kept, since adbd restarts with it.
        e.drop()
        e.keepTcp()
        return attempts(e, newIdentity, replacing = false)
    }

    /** Up to three launch attempts; a connect failure on the very first try
       gets one more connect after an adb reset. */
    private fun attempts(e: Env, previous: Int, replacing: Boolean): Outcome {
        // Ports of earlier attempts. They are collected on each retry and handed to stopEarlier
        // when the plan gives up, whether or not a rollback succeeds.
        val stray = mutableListOf<Int>()
        var why = "helper did not connect"
        repeat(ATTEMPTS) { idx ->
            val attempt = idx + 1
            if (attempt > 1) {
                /* Retry: a replacement stops when a call began; the port of the
                   previous try is remembered for stopping, and a new identity is made. */
                if (replacing && e.busy()) {
                    return failAttempts(e, replacing, stray, "a call began while this install's helper was being started")
                }
                // Read before newIdentity below, so this records the port of the try that just
                // failed, not the new one.
                stray += e.port
                e.newIdentity()
            }
            val plan = e.plan()
            if (plan.steps.isEmpty()) return failAttempts(e, replacing, stray, whyText(plan.why))
            var connectErr = e.connect(plan)
            // Only the first attempt gets this reset-and-retry. Later connect failures end the
            // plan at once.
            if (connectErr != null && attempt == 1) {
                /* adbd may still be restarting into TCP mode: one more connect
                   after an adb reset and a short pause. */
                e.log("adb connect right after preparing TCP mode failed ($connectErr): trying once more")
                e.resetAdb()
                e.pause(1_500)
                val plan = e.plan()
                // The return inside this expression ends all attempts when the retry plan is
                // empty; connect is not tried then.
                connectErr = if (plan.steps.isEmpty()) return failAttempts(e, replacing, stray, whyText(plan.why))
                else e.connect(plan)
            }
            if (connectErr != null) return failAttempts(e, replacing, stray, whyText(connectErr))
            /* Ports for the launch to stop: a replacement keeps the previous
               helper until the new one is up. */
            val stop = if (replacing) stray.toList() else listOf(previous) + stray
            if (replacing && e.busy()) {
                return failAttempts(e, replacing, stray, "a call began while this install's helper was being started")
            }
            /* A launch without error is confirmed by waiting for the helper. */
            val spawnErr = e.shell(stop, SHELL_MS)
            if (spawnErr == null) {
                if (e.awaitHelper()) {
                    /* The replaced helper is retired once the new one is up. */
                    if (replacing) {
                        // Retiring waits until the new helper answers, so one helper is always
                        // running during a replacement.
                        e.retire(previous)
                    }
                    return Outcome.Up
                }
                // When the helper did not answer and a call began, the replacement stops instead
                // of retrying.
                if (replacing && e.busy()) {
                    return failAttempts(e, replacing, stray, "a call began while this install's helper was being started")
                }
                why = notConnected(e.helperLogTail())
            } else {
                why = whyText(spawnErr)
            }
            e.log("helper launch attempt $attempt failed: $why")
            e.resetAdb()
            // The pause grows with the attempt: 1500 ms after the first, 3000 ms after the second,
            // none after the last.
            if (attempt < ATTEMPTS) e.pause(1_500L * attempt)
        }
        return failAttempts(e, replacing, stray, why)
    }

    /** Gives up with the ports tried so far. */
    private fun failAttempts(
        e: Env,
        replacing: Boolean,
        stray: List<Int>,
        why: String,
    ): Outcome = giveUp(e, replacing, why, stray)

    private fun giveUp(
        e: Env,
        replacing: Boolean,
        why: String,
        stray: List<Int> = emptyList(),
    ): Outcome {
        /* The port of this attempt, read before any rollback. */
        val port = e.port
        // rollback is called only for a replacement; the && short-circuits it otherwise.
        val recovered = replacing && e.rollback()
        if (stray.isNotEmpty()) e.stopEarlier(stray.toList())
        if (recovered) {
            e.log("this install's helper did not start ($why): the previous install's helper is used again")
            return Outcome.KeptStale(why, replaceFailed = true)
        }
        // Reached only when no earlier helper was brought back, so a recovered helper is never
        // stopped here.
        if (e.proofRefused()) {
            /* Stop the helper whose uid proof was refused. */
            e.stopRefused(port)
        }
        return Outcome.Failed(why)
    }
}
