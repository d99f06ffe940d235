package com.ralvotec.relio.callsound

/**
 * Follows one outbound no-role test call from precise-state snapshots. Holds
 * no Telecom handles, so the same rules run live and under test.
 */
internal class NoRoleFollow(private val chosen: Int) {
    var slot = chosen        // the slot we follow (= chosen until landed)
        private set
    var snap: PreciseState.Snapshot? = null
        private set
    var lastAt = 0L
        private set
    var dialAt = 0L
        private set
    /** When the call landed; 0 = not yet. */
    var landedAt = 0L
        private set
    /** The call landed on a slot other than the chosen one. */
    var wrong = false
        private set
    var answeredAt = 0L
        private set
    /** The followed line was seen in foreground state 3 or 4. */
    var progressSeen = false
        private set
    var mixed = false
        private set       // a second call, or the followed line stopped ringing mid-call
    private var gone = false          // the followed line dropped
    private var logged = false        // the end was logged for this landed call
    private var ringHere = false
    /** Slots seen ringing before the call landed. */
    private val rang = HashSet<Int>()

    val landed get() = landedAt > 0L
    val ended get() = gone || logged

    fun dialed(now: Long) { if (dialAt == 0L) dialAt = now }

    fun loggedEnd() { if (landed) logged = true }

    fun telecomIdle() { if (landed) gone = true }

    fun onSnapshot(s: PreciseState.Snapshot, now: Long) {
        snap = s
        lastAt = now
        // The snapshot and lastAt are still recorded before dialing and after the end, so stale()
        // keeps working, but nothing else changes.
        if (dialAt == 0L || ended) return
        if (!landed) {
            for ((index, phone) in s.phones) {
                // Every ringing slot counts, not only the chosen one. Before landing any ring
                // aborts, and landing on a slot that rang marks mixed.
                if (PreciseState.ringing(phone)) rang += index
            }
            land(s, now)
            if (!landed) return                     // dialing/ringing — nothing landed
        }
        val cur = s.phones[slot]
        // Once landed, losing the placed call on the followed slot ends following for good.
        if (!PreciseState.placed(cur)) { gone = true; return }
        val ringing = PreciseState.ringing(cur)
        // A second call, or a ringing line that stops ringing after landing, marks the call mixed.
        if (PreciseState.two(cur) ||
            (ringHere && !ringing))
            mixed = true
        ringHere = ringing
        if (cur?.fg == PreciseState.DIALING || cur?.fg == PreciseState.ALERTING) progressSeen = true
        // answeredAt is set only once, and only while the call is not mixed.
        if (answeredAt == 0L && !mixed &&
            PreciseState.answered(cur)) answeredAt = now
    }

    private fun land(s: PreciseState.Snapshot, now: Long) {
        when (PreciseState.landing(s, chosen)) {
            "landed" -> {
                slot = PreciseState.slotOf(s, chosen)
                landedAt = now
                // The landed slot had already rung before landing.
                if (slot in rang) mixed = true
            }
            "wrong-sim" -> {
                // When no slot is found, the call stays unlanded and the next snapshot tries
                // again.
                PreciseState.wrongSlot(s, chosen, rang)?.let {
                    slot = it
                    wrong = true
                    landedAt = now
                }
            }
        }
    }

    fun landing(): String? {
        if (!landed) return null
        if (wrong) return "wrong-sim"
        return "landed"
    }

    /** null while nothing is wrong; before landing only a seen ringing line aborts. */
    fun abort(): CallSoundTestGate.Abort? {
        val s = snap ?: return null
        if (dialAt != 0L && !ended) {
            if (!landed) {
                return if (rang.isNotEmpty()) CallSoundTestGate.Abort.RING else null
            }
            return if (mixed) CallSoundTestGate.Abort.OTHER_CALL
                   else PreciseState.abortFor(s, slot)
        }
        return null
    }

    fun state(): String =
        if (ended) "ended" else if (landed && answeredAt > 0L) "active" else "dialing"

    /**
     * A call that never landed or is mixed is refused instead of being passed to endPlan.
     */
    fun endPlan(s: PreciseState.Snapshot?): PreciseState.End =
        if (ended) PreciseState.End.GONE
        else if (landed && !mixed) PreciseState.endPlan(s, slot)
        else PreciseState.End.REFUSE

    /** No snapshot yet, or the last one is older than [ms]. */
    fun stale(now: Long, ms: Long): Boolean {
        val lastAt = lastAt
        // For example, with lastAt 1000 and ms 500, the snapshot is stale from now 1501 on.
        return lastAt == 0L || now - lastAt > ms
    }

    /** Dialed more than [lateMs] ago, still not landed, while snapshots stay fresh. */
    fun neverPlaced(now: Long, lateMs: Long, freshMs: Long): Boolean {
        if (!landed) {
            val dialAt = dialAt
            // With stale snapshots this returns false, so a silent snapshot feed is not read as a
            // never-placed call.
            if (dialAt > 0L && now - dialAt > lateMs && !stale(now, freshMs)) return true
        }
        return false
    }
}
