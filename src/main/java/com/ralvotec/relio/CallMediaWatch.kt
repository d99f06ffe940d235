package com.ralvotec.relio

import java.util.Locale

/**
 * The call-time watchdogs, as a pure state machine: no timers and no Android objects.
 * The caller feeds it the observations the call already keeps (helper connected or not,
 * paths opened or not, the last downlink and uplink arrivals) and executes the actions it
 * returns; the decisions and their thresholds live here.
 *
 * Inputs go in as one [Input] snapshot per step, and each step yields the list of actions
 * the current facts call for (possibly none).
 */
class CallMediaWatch {
    enum class Action(val wire: String) {
        /** The helper is not connected during the call: start it. */
        KICK_HELPER("kick-helper"),
        /** The helper's current connection has not had this call's START: send it again. */
        RESTART_HELPER("restart-helper"),
        /** No downlink frame from the helper for too long: reopen its capture. */
        REOPEN_DOWN("reopen-down"),
        /** The iPhone has no call audio stream: send its audio.start again. */
        RESEND_START("resend-start"),
        /** No uplink frame from the iPhone for too long: ask it to restart its audio. */
        RESYNC_UP("resync-up"),
        /** Close the link to the iPhone (the call waits for it to come back). */
        CLOSE_LINK("close-link"),
        /** This call's START is in hand but its paths never opened: start them again. */
        RESTART_PATHS("restart-paths"),
        /** The iPhone is told not to send its microphone and nothing arrives from it: ping it. */
        PROBE_UP("probe-up");

        companion object {
            /**
             * Returns null for a wire name that matches no action.
             */
            fun of(w: String): Action? = entries.firstOrNull { it.wire == w }
        }
    }

    /**
     * One step's facts, in clock values (millis). [startedGen] is the helper connection that
     * had this call's START; [helperGen] is the current one.
     */
    data class Input(
        val now: Long,
        val running: Boolean,
        val holding: Boolean,
        val callActive: Boolean,
        val activeSince: Long,
        val helperConnected: Boolean,
        val helperGen: Int,
        val startedGen: Int,
        val pathsOpen: Boolean,
        val pathsOpenAt: Long,
        val lastDownAt: Long,
        val targetUp: Boolean,
        val audioStartAt: Long,
        val lastUpAt: Long,
        val lastRxAt: Long,
        val writeStalledMs: Long,
        val startedAt: Long = 0,
        val captureLocked: Boolean = false,
        val uplinkOff: Boolean = false,
        val uplinkOnAt: Long = 0,
    )

    /**
     * notNow marks locked-phone retries, which do not count against the repair budget.
     */
    data class Event(val action: Action, val reason: String, val attempt: Int = 0, val notNow: Boolean = false)

    /** Inspection of past events. */
    interface Log {
        fun add(at: Long, e: Event)
        fun recent(n: Int): List<Pair<Long, Event>>
    }

    /** In-memory [Log] keeping the newest [keep] rows. */
    class Memory(private val keep: Int = KEEP) : Log {
        private val rows = ArrayList<Pair<Long, Event>>()
        @Synchronized override fun add(at: Long, e: Event) {
            // The oldest rows are dropped first. With keep at 0 the log stays empty.
            rows.add(at to e); while (rows.size > keep) rows.removeAt(0)
        }
        /**
         * Newest first.
         */
        @Synchronized override fun recent(n: Int): List<Pair<Long, Event>> = rows.asReversed().take(n)
    }

    private var kickAt = -1L
    private var stretchDown = -1L; private var stretchActive = -1L; private var stretchOpen = -1L
    private var downActionAt = 0L; private var downInStretch = 0; var downRepairs = 0
        private set
    private var resyncUpAt = 0L; private var resyncUpAttempt = 0
    private var resyncSentAt = 0L; private var rxMark = 0L
    private var closedAt = 0L; private var probes = 0
    private var pathRestarts = 0; private var pathRestartAt = 0L
    private var notNowTries = 0; private var notNowAt = 0L
    private var resendAt = 0L

    /**
     * Becomes true after 8 downlink reopens, and stays so until reset().
     */
    val downGaveUp get() = downRepairs >= MAX_DOWN_REPAIRS

    fun reset() {
        kickAt = -1; stretchDown = -1; stretchActive = -1; stretchOpen = -1
        downActionAt = 0; downInStretch = 0; downRepairs = 0
        resyncUpAt = 0; resyncUpAttempt = 0; resyncSentAt = 0; rxMark = 0
        closedAt = 0; probes = 0; pathRestarts = 0; pathRestartAt = 0
        notNowTries = 0; notNowAt = 0; resendAt = 0
    }

    /** One observation -> the actions the facts call for now (possibly none). */
    fun step(input: Input): List<Event> {
        // Stopping clears all pacing and counters, so the next call starts from scratch.
        if (!input.running) { reset(); return emptyList() }
        val out = ArrayList<Event>(2)

        // With no helper, or a helper connection without this call's START, no other check runs
        // this step.
        if (helper(input, out)) return out

        // A pathsOpenAt above zero means the paths opened at some point, and then this check never
        // fires. It allows at most MAX_PATH_RESTARTS restarts.
        if (!input.pathsOpen && input.pathsOpenAt <= 0 && input.callActive && input.startedAt > 0 &&
            pathRestarts < MAX_PATH_RESTARTS
        ) {
            // Clock from the latest of the START, the call's activation and the previous restart.
            val since = input.now - maxOf(input.startedAt, input.activeSince, pathRestartAt)
            // For example, with START at 5 s and activation at 8 s, the first restart comes at 18
            // s and the second no earlier than 28 s.
            if (since >= OPEN_WAIT_MS) {
                pathRestarts++; pathRestartAt = input.now
                out.add(Event(
                    Action.RESTART_PATHS,
                    "the audio helper has had this call's START for %.1f s of the active call but its paths never opened: starting them again (%d of %d)"
                        .format(Locale.ROOT, since / 1000.0, pathRestarts, MAX_PATH_RESTARTS),
                    pathRestarts,
                ))
                // A path restart ends the step, so no downlink or uplink check acts on paths that
                // are being restarted.
                return out
            }
        }
        // A locked-phone refusal takes the place of the downlink check and is paced on its own 5 s
        // clock.
        if (input.captureLocked && input.callActive && input.pathsOpenAt > 0) {
            notNow(input, out)
        } else if (input.pathsOpen && input.callActive) {
            // A new stretch of facts (new last downlink frame, activation or paths-open time)
            // restarts the reopen pacing.
            if (input.lastDownAt != stretchDown || input.activeSince != stretchActive ||
                input.pathsOpenAt != stretchOpen && downInStretch == 0
            ) {
                // Because && binds before ||, a changed paths-open time starts a new stretch only
                // while no reopen has been issued in the current one. A new downlink frame or
                // activation time always starts one.
                stretchDown = input.lastDownAt; stretchActive = input.activeSince; stretchOpen = input.pathsOpenAt
                downActionAt = 0; downInStretch = 0
            }
            val baseline = maxOf(stretchDown, stretchActive, stretchOpen)
            val since = input.now - baseline
            // downRepairs counts across stretches and only reset() clears it, so after 8 reopens
            // in total the downlink watchdog stays silent.
            if (since >= DOWN_QUIET_MS && downRepairs < MAX_DOWN_REPAIRS) {
                // Pacing within one stretch: the first reopen comes once 1 s has passed with no
                // downlink frame, the second 3 s later, then one every 10 s. For example, with the
                // baseline at 0, reopens fall at 1 s, 4 s, 14 s and 24 s.
                val wait = when (downInStretch) {
                    0 -> 0L
                    1 -> REOPEN_WAIT_MS
                    else -> REOPEN_EVERY_MS
                }
                if (input.now - downActionAt >= wait) {
                    downActionAt = input.now; downInStretch++; downRepairs++
                    out.add(Event(Action.REOPEN_DOWN,
                        "no downlink frame from the helper for %.1f s of the active call: reopening its capture"
                            .format(Locale.ROOT, since / 1000.0), downInStretch))
                }
            }
        }
        if (!input.holding && input.targetUp) {
            if (input.writeStalledMs >= WRITE_STALL_MS && input.now - closedAt >= CLOSE_EVERY_MS) {
                // closedAt is shared by every close path, so all closes together happen at most
                // once per 20 s.
                closedAt = input.now
                out.add(Event(Action.CLOSE_LINK,
                    "a write to the iPhone has not moved for ${input.writeStalledMs} ms: closing the link (the call waits for it to come back)"))
            }
            if (input.callActive && input.audioStartAt != 0L) {
                if (input.uplinkOff) {
                    probe(input, out)
                } else {
                    val lastUp = maxOf(input.lastUpAt, input.audioStartAt, input.activeSince, input.uplinkOnAt)
                    val since = input.now - lastUp
                    // Within 3 s of audio.start, activation or the uplink turning back on, or with
                    // under 2 s of silence, the request backoff and the pending close deadline are
                    // cleared.
                    if (input.now - input.audioStartAt < UP_ARM_MS ||
                        input.now - input.activeSince < UP_ARM_MS ||
                        input.now - input.uplinkOnAt < UP_ARM_MS || since < UP_QUIET_MS) {
                        resyncUpAttempt = 0; resyncSentAt = 0
                    } else {
                        // A close needs an unanswered request: no byte since rxMark, 4 s gone
                        // since the first request, and 20 s since the last close of any kind.
                        if (resyncSentAt > 0 && input.lastRxAt <= rxMark && input.now - resyncSentAt >= RX_DEAD_MS &&
                            input.now - closedAt >= CLOSE_EVERY_MS
                        ) {
                            closedAt = input.now
                            out.add(Event(Action.CLOSE_LINK,
                                "not a byte from the iPhone for ${(input.now - resyncSentAt) / 1000} s after asking it to restart its audio (with a ping): closing the link (the call waits for it to come back)"))
                            resyncSentAt = 0
                        } else {
                            // any byte since the request answers it
                            if (input.lastRxAt > rxMark && resyncSentAt > 0) resyncSentAt = 0
                            if (resyncUpAt == 0L || input.now - resyncUpAt >= resyncEvery(resyncUpAttempt)) {
                                resyncUpAt = input.now; resyncUpAttempt++
                                // the close deadline counts from the first unanswered request
                                if (resyncSentAt == 0L) { resyncSentAt = input.now; rxMark = input.lastRxAt }
                                out.add(Event(Action.RESYNC_UP,
                                    "no uplink frame from the iPhone for %.1f s of the active call: asking it to restart its audio"
                                        .format(Locale.ROOT, since / 1000.0), resyncUpAttempt))
                            }
                        }
                    }
                }
            } else {
                resyncUpAttempt = 0; resyncSentAt = 0
            }
        }
        return out
    }

    /** Checks the helper's connection; true when nothing else can act this step. */
    private fun helper(input: Input, out: MutableList<Event>): Boolean {
        if (!input.helperConnected) {
            if (kickAt < 0 || input.now - kickAt >= KICK_EVERY_MS) {
                kickAt = input.now
                out.add(Event(Action.KICK_HELPER, "the audio helper is not connected during the call: starting it"))
            }
            return true   // nothing else can act on a missing helper
        }
        // Once the helper is connected, the kick pacing is cleared, so the next disconnect is
        // kicked at once.
        kickAt = -1
        // Not paced: this is emitted on every step until the two connection numbers match.
        if (input.helperGen != input.startedGen) {
            out.add(Event(Action.RESTART_HELPER,
                "the audio helper's connection ${input.helperGen} has not had this call's START " +
                    "(connection ${input.startedGen} had it): sending it again"))
            return true
        }
        return false
    }

    /**
     * A capture refused while the phone is locked is retried on its own clock and does not
     * count against the downlink repair budget.
     */
    private fun notNow(input: Input, out: MutableList<Event>) {
        if (notNowAt != 0L && input.now - notNowAt < LOCKED_RETRY_MS) return
        notNowAt = input.now; notNowTries++
        downActionAt = 0; downInStretch = 0
        out.add(Event(Action.REOPEN_DOWN,
            "Android 11 refused the call's capture because this phone is locked or its screen is off: trying again (not a broken path; try $notNowTries, not counted)",
            notNowTries, true))
    }

    /**
     * While the iPhone is told not to send its microphone, no uplink frame is expected, so
     * silence on the link is checked with a ping instead: after [PROBE_QUIET_MS] without a
     * byte it is pinged, and if nothing arrives within [RX_DEAD_MS] of the ping the link is
     * closed.
     */
    private fun probe(input: Input, out: MutableList<Event>) {
        // Pings share resyncSentAt and rxMark with the resync requests, so switching modes carries
        // a pending deadline across.
        resyncUpAttempt = 0
        if (input.now - input.audioStartAt < UP_ARM_MS || input.now - input.activeSince < UP_ARM_MS) {
            resyncSentAt = 0; return
        }
        if (resyncSentAt > 0) {
            if (input.lastRxAt > rxMark) { resyncSentAt = 0 }
            else {
                if (input.now - resyncSentAt >= RX_DEAD_MS && input.now - closedAt >= CLOSE_EVERY_MS) {
                    closedAt = input.now
                    out.add(Event(Action.CLOSE_LINK,
                        "not a byte from the iPhone (told not to send its microphone) for ${(input.now - resyncSentAt) / 1000} s after a ping: closing the link (the call waits for it to come back)"))
                    resyncSentAt = 0
                }
                // While a ping is unanswered no new ping goes out, and only the 4 s deadline can
                // act.
                return
            }
        }
        val lastHeard = maxOf(input.lastRxAt, input.audioStartAt, input.activeSince)
        val since = input.now - lastHeard
        if (since >= PROBE_QUIET_MS) {
            probes++; resyncSentAt = input.now; rxMark = input.lastRxAt
            out.add(Event(Action.PROBE_UP,
                "nothing from the iPhone (told not to send its microphone) for %.1f s of the active call: pinging it"
                    .format(Locale.ROOT, since / 1000.0), probes))
        }
    }

    /**
     * The iPhone's audio.resync request. [stream] true: its call audio stream has no frame
     * although frames go out on its link, so the link is closed when a write went out
     * recently; null with [ms] under [OLD_NO_STREAM_MS]: nothing to do yet; otherwise its
     * audio.start is sent again (and the helper checked).
     */
    fun clientResync(input: Input, attempt: Int, stream: Boolean? = null, ms: Long = -1, writtenAt: Long = 0): List<Event> {
        if (!input.running) return emptyList()
        // With no audio.start yet, it counts as infinitely long ago, so the 10 s checks below
        // pass.
        val sinceStart = if (input.audioStartAt > 0) input.now - input.audioStartAt else Long.MAX_VALUE
        if (stream == true) {
            // A close needs a write within the last 1 s, audio.start at least 10 s ago and 20 s
            // since any earlier close.
            return if (writtenAt > 0 && input.now - writtenAt <= SENT_RECENTLY_MS && sinceStart >= 10_000L &&
                (closedAt == 0L || input.now - closedAt >= CLOSE_EVERY_MS)) {
                closedAt = input.now
                val elapsed = if (ms >= 0) "$ms ms" else "a long time"
                listOf(Event(Action.CLOSE_LINK,
                    "the iPhone has had no frame of its call audio stream for $elapsed " +
                        "although frames go out on its link (its request $attempt): closing " +
                        "the link (the call waits for it to come back)", attempt))
            } else emptyList()
        }
        // Anything else goes on to the resend: stream false, stream null with ms unknown, or ms at
        // or above 5 s.
        if (stream == null && 0 <= ms && ms < OLD_NO_STREAM_MS) return emptyList()
        if (sinceStart >= 10_000L && (resendAt == 0L || input.now - resendAt >= RESEND_EVERY_MS)) {
            resendAt = input.now
            val out = ArrayList<Event>(2)
            out.add(Event(Action.RESEND_START,
                "the iPhone has no call audio stream (its request $attempt): sending its audio.start again", attempt))
            // the helper may be missing too: kick or restart it as well
            helper(input, out)
            return out
        }
        return emptyList()
    }

    companion object {
        const val DOWN_QUIET_MS = 1_000L
        const val MAX_DOWN_REPAIRS = 8
        const val REOPEN_WAIT_MS = 3_000L
        const val REOPEN_EVERY_MS = 10_000L
        const val OPEN_WAIT_MS = 10_000L
        const val UP_QUIET_MS = 2_000L
        const val UP_ARM_MS = 3_000L
        const val SENT_RECENTLY_MS = 1_000L
        const val RESYNC_EVERY_MS = 3_000L
        const val RESYNC_MAX_MS = 60_000L
        /**
         * attempt is the count before this request. Attempts 0 to 2 wait 3 s, then 6, 12, 24 and
         * 48 s; from attempt 7 on, 3 s shl 5 would be 96 s, so the wait is capped at 60 s.
         */
        fun resyncEvery(attempt: Int) =
            if (attempt < 3) RESYNC_EVERY_MS
            else minOf(RESYNC_MAX_MS, RESYNC_EVERY_MS shl minOf(5, attempt - 2))
        const val RX_DEAD_MS = 4_000L
        const val CLOSE_EVERY_MS = 20_000L
        const val WRITE_STALL_MS = 2_000L
        const val MAX_PATH_RESTARTS = 2
        const val PROBE_QUIET_MS = 5_000L
        const val KICK_EVERY_MS = 1_000L
        const val OLD_NO_STREAM_MS = 5_000L
        const val LOCKED_RETRY_MS = 5_000L
        const val KEEP = 200
        const val RESYNC = "audio.resync"
        const val RESEND_EVERY_MS = 10_000L
        /**
         * These log the first three attempts, then every tenth.
         */
        fun logsResync(attempt: Int) = attempt <= 3 || attempt % 10 == 0
        fun logsNotNow(attempt: Int) = attempt <= 3 || attempt % 10 == 0
        fun logsProbe(attempt: Int) = attempt <= 1
    }
}
