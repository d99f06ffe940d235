package com.ralvotec.relio

/**
 * Tracks calls on a line Relio does not manage, from telephony's state and number reports, and
 * decides how each one may be ended. Held here as pure logic so it can be tested on the JVM.
 */
class NoRoleCalls(
    private val blocked: (String) -> Boolean = { false },
    private val newId: () -> String
) {
    enum class Phone { IDLE, RINGING, OFFHOOK }

    /** How the state of a call is reported: dir + state, never a combined value. */
    data class Call(
        val cid: String,
        val num: String,
        val dir: String,
        val state: String,
        val created: Long,
        val connected: Long?,
        val sub: Int?
    )

    /**
     * A second call went off-hook beside another one without being answered here, so it was ended.
     * [num] is that call's number, [ringAt] when it began ringing, and [since] the earliest log time
     * that counts when the call log is checked for it.
     */
    data class Unsure(val num: String, val ringAt: Long, val since: Long)

    /** A number Relio dialled, its subscription and when. */
    private class Dial(val num: String, val sub: Int?, val at: Long)
    private class Entry(
        val cid: String, var num: String, val dir: String, var state: String,
        val created: Long, var connected: Long?, val sub: Int?,
        var answerAsked: Boolean = false,
        /** The number came from the number report rather than the state report. */
        var numFromBroadcast: Boolean = false,
        /** Blocked by number: tracked, but never reported. */
        var hidden: Boolean = false
    ) {
        fun snap() = Call(cid, num, dir, state, created, connected, sub)
    }

    /** A number reported before its ring, and when it came. */
    private var ringNumber: Pair<String, Long>? = null
    // Insertion order is kept, so ringingEntry and endPlan pick the earliest call that matches.
    private val calls = LinkedHashMap<String, Entry>()
    /** Set while the call log is being read for the current [Unsure]. */
    private var checking = false

    private var unsure: Unsure? = null

    /** The line, by telephony. */
    var phone: Phone = Phone.IDLE
        // Reads take the same lock as the writes in onState, so a caller never sees the line state
        // halfway through an update.
        @Synchronized get
        private set

    fun onState(
        p: Phone, number: String?, now: Long, sub: Int? = null
    ): List<Call> = synchronized(this) {
        val out = mutableListOf<Entry>()
        when (p) {
            Phone.RINGING -> {
                val reported = clean(number)
                // A number reported shortly before the ring is taken for it.
                val ringNum = ringNumber?.takeIf { now - it.second in 0..RING_NUMBER_MS }?.first
                // Cleared whether or not it was used, so a stale number can never name a later
                // ring.
                ringNumber = null
                val num = reported ?: ringNum
                val ringer = ringingEntry()
                if (ringer == null) {
                    val fresh = Entry(newId(), num ?: "", IN, RINGING, now, null,
                        sub, numFromBroadcast = reported == null && ringNum != null)
                    calls[fresh.cid] = fresh
                    fresh.hidden = isBlocked(num)
                    out += fresh
                } else if (num != null && ringer.num.isEmpty()) {
                    ringer.numFromBroadcast = reported == null
                    phone = p
                    return@synchronized number(ringer, num)
                }
            }
            Phone.OFFHOOK -> {
                ringNumber = null
                val ringer = ringingEntry()
                if (ringer != null) {
                    val others = calls.values.filter { it !== ringer }
                    // answerAsked is false when the call went off-hook without answer() being
                    // asked here.
                    if (others.isNotEmpty() && !ringer.answerAsked) {
                        // Off-hook beside another call without being answered here: the ringing call is
                        // ended, and the call log is left to tell whether the other one was still there.
                        end(ringer); out += ringer
                        unsure = Unsure(ringer.num, ringer.created,
                            maxOf(ringer.created - LOG_SLACK_MS, others.maxOf { it.created }))
                        checking = false
                    } else {
                        others.filter { it.state == ACTIVE }.forEach { it.state = HOLDING; out += it }
                        var answered = ringer
                        // An answered blocked call is shown from now on, under a new identity.
                        if (ringer.hidden) {
                            // The new cid makes the call appear as a new call, because the hidden
                            // one was never reported.
                            val neu = Entry(newId(), ringer.num, IN, RINGING, ringer.created,
                                null, ringer.sub)
                            calls.remove(ringer.cid)
                            calls[neu.cid] = neu
                            answered = neu
                        }
                        answered.state = ACTIVE; answered.connected = now; out += answered
                    }
                } else if (calls.isEmpty()) {
                    // No ringing call: one placed here, numbered by a recent dial if there is one.
                    val d = dial?.takeIf { now - it.at in 0..DIAL_MS }
                    dial = null
                    val placed = Entry(newId(), d?.num ?: "", OUT, ACTIVE, now, now, d?.sub ?: sub)
                    calls[placed.cid] = placed
                    out += placed
                }
            }
            Phone.IDLE -> {
                ringNumber = null
                sure()
                // The values are copied first because end() removes entries from the map being
                // iterated.
                calls.values.toList().forEach { end(it); out += it }
            }
        }
        phone = p
        // Hidden calls are tracked but never reported.
        return@synchronized out.filterNot { it.hidden }.map { it.snap() }
    }

    private fun isBlocked(n: String?): Boolean = !n.isNullOrEmpty() && blocked(n)

    /** Gives the ringing call its number; a call that turns out blocked is reported ended and hidden. */
    private fun number(ringing: Entry, n: String): List<Call> {
        val wasHidden = ringing.hidden
        ringing.num = n
        ringing.hidden = isBlocked(n)
        // Still blocked, so the call was never shown and nothing is reported. A call that was
        // hidden and is no longer blocked falls through and is reported for the first time.
        if (ringing.hidden && wasHidden) return emptyList()
        if (ringing.hidden) {
            // The shown call is reported ended under its old cid. Tracking continues under a new
            // hidden cid, so an answer later gives it yet another cid.
            val gone = ringing.snap().copy(state = ENDED)
            calls.remove(ringing.cid)
            val e = Entry(newId(), n, IN, RINGING, ringing.created, null, ringing.sub,
                numFromBroadcast = ringing.numFromBroadcast, hidden = true)
            calls[e.cid] = e
            return listOf(gone)
        }
        return listOf(ringing.snap())
    }

    /** The number the carrier reported, if any. Kept for the next ring when nothing rings yet. */
    fun onNumber(number: String?, now: Long): List<Call> = synchronized(this) {
        val num = clean(number) ?: return@synchronized emptyList()
        // With nothing ringing, the number is kept for the next ring, which takes it within
        // RING_NUMBER_MS.
        val e = ringingEntry() ?: return@synchronized run { ringNumber = num to now; emptyList() }
        // A number from the state report is never overwritten. Only an empty number or one from an
        // earlier number report is replaced.
        if (e.num != num && (e.num.isEmpty() || e.numFromBroadcast)) {
            e.numFromBroadcast = true
            return@synchronized number(e, num)
        }
        emptyList()
    }

    fun dropRingNumber() = synchronized(this) { ringNumber = null }

    /** Remembers a number Relio dialled, to name the outgoing call that follows. */
    fun dialed(number: String, sub: Int?, now: Long) = synchronized(this) {
        // A blank number clears any earlier dial instead of keeping it.
        dial = clean(number)?.let { Dial(it, sub, now) }
    }

    fun cancelDial() = synchronized(this) { dial = null }

    private var dial: Dial? = null
    data class EndPlan(val what: End, val cid: String?)
    enum class End { END_CALL, REFUSE, UNSURE, UNKNOWN }

    fun answer(cid: String): Boolean = synchronized(this) {
        val e = calls[cid]?.takeIf { it.state == RINGING } ?: return@synchronized false
        e.answerAsked = true
        true
    }

    // With answerAsked reset, the next off-hook beside another call counts as unanswered again.
    fun answerFailed(cid: String) = synchronized(this) { calls[cid]?.answerAsked = false }

    /** How a call is to be ended: the current call is ended, any other refused. */
    fun endPlan(cid: String): EndPlan = synchronized(this) {
        val e = calls[cid] ?: return@synchronized EndPlan(End.UNKNOWN, null)
        // While a second call's outcome is unsure, every known call gets UNSURE.
        if (unsure != null) return@synchronized EndPlan(End.UNSURE, e.cid)
        // With no active call and more than one call, current is null and every call is refused.
        val current = calls.values.firstOrNull { it.state == ACTIVE } ?: calls.values.singleOrNull()
        EndPlan(if (current === e) End.END_CALL else End.REFUSE, e.cid)
    }

    fun unsure(): Unsure? = synchronized(this) { unsure }

    fun waitingOver(u: Unsure): Boolean = synchronized(this) {
        // Data-class equality, so an Unsure with the same values also matches.
        if (unsure != u) return@synchronized false
        unsure = null
        checking = false
        true
    }

    fun checkingLog(u: Unsure) = synchronized(this) { if (unsure == u) checking = true }

    fun endLater(cid: String): Boolean = synchronized(this) {
        if (unsure == null) return@synchronized false
        // Only while the log is being read is an end request held back.
        if (!checking) return@synchronized false
        val e = calls[cid] ?: return@synchronized false
        // Ringing calls are never held back.
        if (e.state == RINGING) return@synchronized false
        asked += cid
        true
    }

    /** End requests held back while the log was read. */
    private val asked = LinkedHashSet<String>()
    fun takeAsked(): List<String> = synchronized(this) {
        // Only ids still tracked and shown are returned, and the set is always emptied.
        val live = asked.filter { has(it) }
        asked.clear()
        live
    }

    fun notShown(u: Unsure): List<String> = synchronized(this) {
        if (unsure != u) return@synchronized emptyList()
        checking = false
        takeAsked()
    }

    fun isRinging(cid: String): Boolean = synchronized(this) { calls[cid]?.state == RINGING }

    private fun sure() { unsure = null; checking = false; asked.clear() }

    fun endedByUs(cid: String): List<Call> = synchronized(this) {
        val e = calls[cid] ?: return@synchronized emptyList()
        // A lone call is not ended here. The IDLE report ends it.
        if (calls.size < 2) return@synchronized emptyList()
        end(e)
        listOf(e.snap())
    }

    fun clear(): List<Call> = synchronized(this) {
        dial = null; ringNumber = null
        sure()
        // Hidden calls are ended too but not reported.
        calls.values.toList().onEach { end(it) }.filterNot { it.hidden }.map { it.snap() }
    }

    /** The calls that are shown, hidden ones left out. */
    fun live(): List<Call> = synchronized(this) { calls.values.filterNot { it.hidden }.map { it.snap() } }

    fun has(cid: String): Boolean = synchronized(this) { calls[cid]?.hidden == false }

    fun isEmpty(): Boolean = synchronized(this) { calls.isEmpty() }

    fun ringing(): Boolean = synchronized(this) { ringingEntry() != null }

    /** Whether a number reported before its ring is still recent enough to be taken for it. */
    fun hasRingNumber(now: Long): Boolean = synchronized(this) {
        // A report time later than now does not count.
        ringNumber?.let { now - it.second in 0..RING_NUMBER_MS } == true
    }

    private fun ringingEntry() = calls.values.firstOrNull { it.state == RINGING }

    private fun end(e: Entry) { e.state = ENDED; calls.remove(e.cid) }

    companion object {
        const val REFUSED = "call.refused"
        const val WHY = "why"
        const val WHY_NO_ROLE = "no-role"
        const val WHY_SECOND_CALL = "second-call"
        const val IN = "in"; const val OUT = "out"
        const val RINGING = "ringing"; const val HOLDING = "holding"
        const val ACTIVE = "active"; const val KEYPAD = "keypad"; const val ENDED = "ended"
        const val RING_NUMBER_MS = 5_000L
        const val LOG_SLACK_MS = 10_000L
        const val DIAL_MS = 30_000L

        fun carriesAudio(state: String): Boolean = state == ACTIVE || state == HOLDING

        fun inCharge(enabled: Boolean, dialer: Boolean, watching: Boolean, canAnswer: Boolean = true): Boolean =
            enabled && !dialer && watching && canAnswer

        /** The line state to follow, and the subscription it is on, from telecom's and each SIM's state. */
        fun followed(
            telecom: Phone, sims: Map<Int, Phone>, previous: Phone, managedCall: () -> Boolean
        ): Pair<Phone, Int?> {
            if (telecom == Phone.IDLE) return Phone.IDLE to null
            // Without per-SIM states, telecom's state is followed only while managedCall() is
            // true.
            if (sims.isEmpty()) return (if (managedCall()) telecom else Phone.IDLE) to null
            val ringingSim = sims.entries.firstOrNull { it.value == Phone.RINGING }?.key
            val offhookSim = sims.entries.firstOrNull { it.value == Phone.OFFHOOK }?.key
            if (telecom == Phone.RINGING && ringingSim != null) return Phone.RINGING to ringingSim
            if (offhookSim != null) return Phone.OFFHOOK to offhookSim
            if (telecom == Phone.OFFHOOK && ringingSim != null) {
                // Off-hook by telecom while a SIM rings keeps the previous state. The subscription
                // is given only if that state is not IDLE.
                return previous to (if (previous != Phone.IDLE) ringingSim else null)
            }
            // Example: telecom RINGING with no SIM ringing or off-hook gives IDLE.
            return Phone.IDLE to null
        }

        /** Whether a log row at or after [Unsure.since] matches the call's number, or any row if it had none. */
        fun logShowsOver(u: Unsure, rows: List<Pair<String, Long>>): Boolean =
            rows.any { (num, at) -> at >= u.since && (u.num.isEmpty() || sameNumber(num, u.num)) }

        /** Digits alone are compared; differing numbers match on their last seven to nine digits. */
        fun sameNumber(a: String, b: String): Boolean {
            val x = a.filter { it.isDigit() }; val y = b.filter { it.isDigit() }
            if (x.isEmpty() || y.isEmpty()) return false
            if (x == y) return true
            // Example: "+1 555 123 4567" and "5551234567" give n = 9, and both end in "551234567",
            // so they match. Numbers under seven digits match only when equal.
            val n = minOf(9, x.length, y.length)
            return n >= 7 && x.takeLast(n) == y.takeLast(n)
        }

        /**
         * Blank numbers become null, so they never count as a known number.
         */
        private fun clean(n: String?) = n?.trim()?.takeIf { it.isNotEmpty() }
    }
}
