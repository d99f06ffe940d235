package com.ralvotec.relio

import app.tether.link.AudioOwner

// Holds a linked call's bridge through a drop: waits out a grace period, then ends or keeps the calls that are still live.
class CallLinkHold {
    data class Input(
        val now: Long,
        val wall: Long,
        val running: Boolean,
        val targetUp: Boolean,
        val ownerUp: Boolean,
        val wantsAudio: Boolean,
        val paused: Boolean,
        val blocked: Boolean,
        val graceSeconds: Int,
        val client: String?,
        val live: Set<String>,
        val emergency: Set<String> = emptySet(),
        val localAt: Long = 0,
        val claimLost: Boolean = false,
        val clientClaimAt: Long = 0,
        val graceMs: Long? = null,
    )

    // KEEPING: the grace period is over, but calls that weren't ended are still live, so the bridge is held for them.
    private enum class Phase { IDLE, HOLDING, ENDING, KEEPING }

    enum class Step { NONE, HOLD, EXPIRE, ENDING, TAKE_HERE, KEEP }

    data class Decision(
        val step: Step,
        val toEnd: Set<String> = emptySet(),
        val began: Boolean = false,
        val episode: Episode? = null,
        val bridged: Boolean = true,
    ) {
        // Whether this step belongs to a held call.
        val keepsBridge: Boolean
            get() = step == Step.HOLD
                || step == Step.EXPIRE
                || step == Step.ENDING
                || step == Step.KEEP
    }

    val holding: Boolean
        get() = phase == Phase.HOLDING
    val ending: Boolean
        get() = phase == Phase.ENDING || phase == Phase.KEEPING

    // True while a hold is in progress that began without a running bridge.
    val unbridged: Boolean
        get() = phase != Phase.IDLE && !bridged
    val waitingFor: String?
        get() = if (phase == Phase.HOLDING) client else null
    /**
     * Zero while idle, so a stale start time is never reported.
     */
    val heldSince: Long
        get() = if (phase == Phase.IDLE) 0L else since
    val heldGrace: Int
        get() = grace
    val heldSinceWall: Long
        get() = if (phase == Phase.IDLE) 0L else wallSince

    private var phase = Phase.IDLE
    private var client: String? = null
    private var since = 0L
    private var wallSince = 0L
    private var grace = 30

    // The time the grace window closed - the floor a local take-over is measured against.
    private var expired = 0L

    // Grace window of the current hold, taken from the input when given, else from the clamped grace seconds.
    private var graceMs = 30000L

    enum class Outcome(
        val wire: String,
    ) {
        RELINKED("relinked"),
        EXPIRED("expired"),
        TAKEN_HERE("taken-here"),
        CALL_ENDED("call-ended"),
        STOPPED("stopped"),
        ;

        companion object {
            /**
             * A null or unknown wire string gives null.
             */
            fun of(w: String?): Outcome? = entries.find { it.wire == w }
        }
    }

    data class Episode(
        val startedAt: Long,
        val durationMs: Long,
        val graceSeconds: Int,
        val outcome: Outcome,
        val callsEnded: Int,
        val client: String?,
    )

    private var atStart = emptySet<String>()
    private var toEnd = emptySet<String>()
    private var kept = emptySet<String>()
    private var bridged = true

    fun step(i: Input): Decision =
        when (phase) {
            Phase.IDLE -> idle(i)
            Phase.HOLDING -> holding(i)
            Phase.ENDING -> ending(i)
            Phase.KEEPING -> keeping(i)
        }

    private fun clientStarted(
        i: Input,
        from: Long,
    ): Boolean = i.clientClaimAt > 0 && i.clientClaimAt >= from - CLIENT_CLAIM_MS

    private fun idle(i: Input): Decision {
        // A hold starts when the bridge should wait for a reconnect, or when a stopped bridge lost its claim without a pause or block.
        val shared =
            AudioOwner.holdForReconnect(i.running, i.targetUp, i.wantsAudio, i.paused, i.blocked, 0L, CallGrace.clamp(i.graceSeconds) * 1000L)
        val gone = !i.running && i.claimLost && !i.paused && !i.blocked
        if (!shared && !gone) return Decision(Step.NONE)
        // Nothing to hold when the owner is back or no call is live.
        if (i.ownerUp || i.live.isEmpty()) return Decision(Step.NONE)

        phase = Phase.HOLDING
        bridged = i.running
        since = i.now
        wallSince = i.wall
        grace = CallGrace.clamp(i.graceSeconds)
        // An explicit input graceMs wins over the seconds; a negative value becomes 0, so the next
        // step expires.
        graceMs = (i.graceMs ?: grace * 1000L).coerceAtLeast(0L)
        client = i.client
        atStart = i.live
        toEnd = emptySet()
        return Decision(Step.HOLD, began = true, bridged = bridged)
    }

    private fun holding(i: Input): Decision {
        val held = i.now - since
        val newData = i.live - atStart
        // This must run before the take-over check below, so calls the client claimed join atStart
        // and are not read as taken here.
        if (newData.isNotEmpty() && clientStarted(i, since)) {
            atStart = atStart + newData
        }
        // Only a hold that began with a running bridge ends when the bridge stops; an unbridged
        // hold skips this.
        if (bridged && !i.running) return finish(Outcome.STOPPED, i, Step.NONE)
        // Any live call not in atStart, after the client's own calls were added, means the calls
        // were taken over locally.
        if ((i.localAt > 0 && i.localAt >= since) || (i.live - atStart).isNotEmpty()) {
            return finish(Outcome.TAKEN_HERE, i, Step.TAKE_HERE)
        }
        if (i.ownerUp || i.targetUp) return finish(Outcome.RELINKED, i, Step.NONE)

        if (i.live.isEmpty()) {
            // No call is live any more.
            return finish(Outcome.CALL_ENDED, i, Step.NONE)
        }
        if (i.paused) return finish(Outcome.STOPPED, i, Step.NONE)
        // With graceMs 30000 and since 1000, a step at 25000 (held 24000) keeps holding and one at
        // 31000 expires.
        if (held < graceMs) return Decision(Step.HOLD, bridged = bridged)

        return expire(i)
    }

    private fun expire(i: Input): Decision {
        // Emergency calls are never put in the set to end.
        val end = i.live - i.emergency
        expired = i.now
        if (end.isEmpty()) {
            // Only emergency calls are live: none is ended, the bridge is kept for them.
            val ep = episode(Outcome.EXPIRED, i, 0)
            phase = Phase.KEEPING
            toEnd = emptySet()
            kept = i.live
            return Decision(Step.KEEP, episode = ep, bridged = bridged)
        }
        val ep = episode(Outcome.EXPIRED, i, end.size)
        phase = Phase.ENDING
        toEnd = end
        // The emergency calls are kept rather than ended.
        kept = i.live - end
        return Decision(Step.EXPIRE, end, episode = ep, bridged = bridged)
    }

    private fun ending(i: Input): Decision {
        // Calls the client started around the hold join the ones to end; emergency calls never do.
        val newData = i.live - toEnd - kept - i.emergency
        if (newData.isNotEmpty() && clientStarted(i, since)) toEnd = toEnd + newData
        val pending = i.live.intersect(toEnd)

        // Leaving ENDING or KEEPING carries no episode; the expiry already reported one.
        if (bridged && !i.running) return reset(Step.NONE)
        // Taken over locally, or a call appeared that is neither being ended nor kept.
        if ((i.localAt > 0 && i.localAt >= expired) || (i.live - toEnd - kept).isNotEmpty()) {
            return reset(Step.TAKE_HERE)
        }

        // Calls still live that are to be ended.
        if (pending.isNotEmpty()) return Decision(Step.ENDING, pending, bridged = bridged)
        // All ended; keep the bridge for the calls that remain.
        val alive = i.live - toEnd
        if (alive.isNotEmpty()) {
            phase = Phase.KEEPING
            kept = alive
            toEnd = emptySet()
            return Decision(Step.KEEP, bridged = bridged)
        }
        return reset(Step.NONE)
    }

    private fun keeping(i: Input): Decision {
        if (bridged && !i.running) return reset(Step.NONE)
        // Taken over locally, or a call appeared that isn't one of the kept ones.
        if ((i.localAt > 0 && i.localAt >= expired) || (i.live - kept).isNotEmpty()) {
            return reset(Step.TAKE_HERE)
        }
        if (i.ownerUp || i.targetUp) return reset(Step.NONE)

        // Once none of the kept calls is live, there is nothing left to hold the bridge for.
        if ((i.live.intersect(kept)).isEmpty()) return reset(Step.NONE)
        return Decision(Step.KEEP, bridged = bridged)
    }

    private fun reset(step: Step): Decision {
        val wasBridged = bridged
        phase = Phase.IDLE
        toEnd = emptySet()
        atStart = emptySet()
        kept = emptySet()
        // The idle default is bridged; the returned decision still reports the flag of the hold
        // that ended.
        bridged = true
        return Decision(step, bridged = wasBridged)
    }

    private fun finish(
        o: Outcome,
        i: Input,
        step: Step,
    ): Decision {
        val ep = episode(o, i, 0)
        // The reset runs first and returns the bridged flag of the hold just closed, which the
        // decision keeps.
        val d = reset(step)
        return Decision(step, episode = ep, bridged = d.bridged)
    }

    private fun episode(
        o: Outcome,
        i: Input,
        ended: Int,
    ): Episode = Episode(wallSince, (i.now - since).coerceAtLeast(0), grace, o, ended, client)

    interface Log {
        fun add(e: Episode)

        fun recent(n: Int): List<Episode>
    }

    // In-memory log keeping only the most recent episodes.
    class Memory(
        private val keep: Int = KEEP,
    ) : Log {
        private val rows = ArrayList<Episode>()

        @Synchronized
        override fun add(e: Episode) {
            rows.add(e)
            // The oldest episodes are dropped first, so at most keep remain.
            while (rows.size > keep) rows.removeAt(0)
        }

        @Synchronized
        override fun recent(n: Int): List<Episode> = rows.asReversed().take(n)
    }

    companion object {
        // How long before a hold began a client's claim still counts as starting a call.
        const val CLIENT_CLAIM_MS = 10_000L
        const val KEEP = 200
    }
}
