package com.ralvotec.relio.callsound

import org.json.JSONObject

/**
 * Decisions over the raw call-state JSON.
 *
 * A line can carry several phones at once ([Snapshot.phones], one entry per SIM slot), so the
 * state has to be read per slot and across slots. These helpers reduce it to the facts the
 * app needs.
 */
object PreciseState {

    // TelephonyManager.CallState
    const val CALL_IDLE = 0
    const val CALL_RINGING = 1
    const val CALL_OFFHOOK = 2

    // Per-slot PreciseCallState.PRECISE_CALL_STATE_*, the grain the call decisions run on.
    const val IDLE = 0
    const val ACTIVE = 1
    const val HOLDING = 2
    const val DIALING = 3
    const val ALERTING = 4
    const val INCOMING = 5
    const val WAITING = 6
    const val DISCONNECTED = 7
    const val DISCONNECTING = 8

    /** Capability values. [NONE] is the answer when neither source is available. */
    const val LISTENER = "listener"
    const val DUMPSYS = "dumpsys"
    const val NONE = "none"

    data class Phone(
        val slot: Int,
        val call: Int, val fg: Int, val bg: Int, val ring: Int,
        val net: Int = 0,
    )

    /**
     * One stream line, aggregated across phones. [via] is "listener" or "dumpsys".
     * [first] is the line's "first" flag.
     */
    data class Snapshot(
        val phones: Map<Int, Phone>, val at: Long, val via: String, val first: Boolean = false,
    )

    /** The phone is not idle. */
    fun offIdle(p: Phone?): Boolean =
        p != null && (p.call != CALL_IDLE || live(p.fg) || live(p.bg) || live(p.ring))

    /** A phone is ringing in. */
    fun ringing(p: Phone?): Boolean =
        p != null && (live(p.ring) || p.call == CALL_RINGING)

    /** The given phone is carrying a call in some form. */
    fun placed(p: Phone?): Boolean =
        p != null && (live(p.fg) || live(p.bg) || p.call == CALL_OFFHOOK)

    /** Both the foreground and the background call are live. */
    fun two(p: Phone?): Boolean = p != null && live(p.fg) && live(p.bg)

    /** Any of the phone's precise call states is live. */
    fun filled(p: Phone?): Boolean =
        p != null && (live(p.fg) || live(p.bg) || live(p.ring))

    /** A phone is answered (the fg state the answer lands in). */
    fun answered(p: Phone?): Boolean = p != null && p.fg == ACTIVE

    /** The precise source reported in [caps], or [NONE] when it has no positive beat or no known source. */
    fun capability(caps: JSONObject?): String {
        // A missing or non-positive preciseBeat yields NONE, whatever source "precise" names.
        if (caps == null || caps.optLong("preciseBeat", 0L) <= 0L) return NONE
        val precise = caps.optString("precise")
        return if (precise == LISTENER || precise == DUMPSYS) precise else NONE
    }

    /** How an answer was detected, by the source it came from. */
    fun answerBy(via: String?): String =
        if (via == LISTENER) "precise-listener" else "precise-dumpsys"

    /** Parse a stream line. Null when it carries no phone at all. */
    fun parse(o: JSONObject?): Snapshot? {
        if (o == null) return null
        val arr = o.optJSONArray("phones")
        val phones = mutableMapOf<Int, Phone>()
        if (arr != null) {
            // At most eight entries are read, matching the slot range 0..7; a repeated slot keeps
            // the later entry.
            val n = minOf(arr.length(), 8)
            for (i in 0 until n) parsePhone(arr.optJSONObject(i))?.let { phones[it.slot] = it }
        }
        // Slot fields at the top level count as a phone unless the array already has that slot.
        parsePhone(o)?.let { if (it.slot !in phones) phones[it.slot] = it }
        // When neither the array nor the top level gives a valid slot the result is null, so a
        // Snapshot never has an empty phone map.
        if (phones.isEmpty()) return null
        // A missing "via" counts as dumpsys and a missing "at" as 0.
        return Snapshot(phones, o.optLong("at", 0), o.optString("via", DUMPSYS), o.optBoolean("first", false))
    }

    private fun parsePhone(o: JSONObject?): Phone? {
        if (o == null) return null
        val slot = o.optInt("slot", -1)
        // A missing slot defaults to -1 and, like any slot outside 0..7, drops the whole entry;
        // missing states default to idle.
        if (slot !in 0..7) return null
        return Phone(
            slot = slot,
            call = o.optInt("call", CALL_IDLE),
            fg = o.optInt("fg", IDLE),
            bg = o.optInt("bg", IDLE),
            ring = o.optInt("ring", IDLE),
            net = o.optInt("net", 0),
        )
    }

    /** A precise call state that holds a live call. */
    fun live(s: Int): Boolean =
        s == ACTIVE || s == HOLDING || s == DIALING ||
        s == ALERTING || s == INCOMING || s == WAITING

    /** What ending a test means on this particular line. */
    enum class End {
        /** The call on this slot may be ended. */
        END_CALL,
        /** Ending the call is not safe. */
        REFUSE,
        /** The call is already down. */
        GONE,
    }

    /**
     * Decide what ending a test means for [slot] on [s]. Any other slot that is not idle,
     * or a live background call on [slot], refuses the end.
     */
    fun endPlan(s: Snapshot?, slot: Int): End {
        if (s == null) return End.REFUSE
        val mine = s.phones[slot] ?: return End.REFUSE
        // Any other slot that is not idle refuses first, even when this slot is already down.
        for ((k, p) in s.phones) if (k != slot && offIdle(p)) return End.REFUSE
        if (!offIdle(mine)) return End.GONE
        // A held call would outlive ending the foreground one, so a live background call refuses.
        if (live(mine.bg)) return End.REFUSE
        // A ring beside an ACTIVE foreground call allows the end; a ring with any other foreground
        // state refuses.
        if (live(mine.ring)) return if (mine.fg == ACTIVE) End.END_CALL else End.REFUSE
        if (live(mine.fg)) return End.END_CALL
        // A foreground call that is disconnecting or disconnected is already down.
        if (mine.fg == DISCONNECTING || mine.fg == DISCONNECTED) return End.GONE
        // With no precise state left, the coarse offhook state alone still allows the end.
        return if (mine.call == CALL_OFFHOOK) End.END_CALL else End.REFUSE
    }

    /** A call state that should abort a test on [slot]. */
    fun abortFor(s: Snapshot?, slot: Int): CallSoundTestGate.Abort? {
        if (s == null) return null
        for ((k, p) in s.phones) {
            if (k == slot) continue
            when {
                // Ringing is tested before offIdle because a ringing phone is also off idle, and
                // RING has to win.
                ringing(p) -> return CallSoundTestGate.Abort.RING
                offIdle(p) -> return CallSoundTestGate.Abort.OTHER_CALL
            }
        }
        val mine = s.phones[slot] ?: return null
        return when {
            ringing(mine) -> CallSoundTestGate.Abort.RING
            // On the tested slot only a ring or a live background call aborts; its own foreground
            // call is expected.
            live(mine.bg) -> CallSoundTestGate.Abort.OTHER_CALL
            else -> null
        }
    }

    /**
     * Where the call landed. With [slot] = -1 this is "landed" when any phone carries a call;
     * otherwise [TestSim] weighs [slot] against the other slots.
     */
    fun landing(s: Snapshot?, slot: Int): String? {
        if (s == null) return null
        // A negative slot means none was named.
        if (slot < 0) return if (s.phones.values.any(::placed)) "landed" else null
        return TestSim.landing(placed(s.phones[slot]), s.phones.any { (k, p) -> k != slot && placed(p) })
    }

    /**
     * The single other slot carrying a call instead of [slot]. Null when there is none, more
     * than one, or when it is one of the slots in [rang].
     */
    fun wrongSlot(s: Snapshot?, slot: Int, rang: Set<Int> = emptySet()): Int? {
        val phones = s?.phones ?: return null
        // singleOrNull gives null when two or more other slots carry a call.
        val other = phones.filter { (k, p) -> k != slot && placed(p) }.keys.singleOrNull() ?: return null
        return other.takeIf { it !in rang }
    }

    /** A ringing or other-call abort, looking at every phone. */
    fun busyBefore(s: Snapshot?): CallSoundTestGate.Abort? {
        if (s == null) return null
        // Same order as abortFor: a ringing phone is also off idle, so RING is checked first.
        if (s.phones.values.any(::ringing)) return CallSoundTestGate.Abort.RING
        if (s.phones.values.any(::offIdle)) return CallSoundTestGate.Abort.OTHER_CALL
        return null
    }

    /** The line being tested: [slot] if one was named, else the phone with anything up, else -1. */
    fun slotOf(s: Snapshot?, slot: Int): Int =
        if (slot >= 0) slot else s?.phones?.values?.firstOrNull(::placed)?.slot ?: -1
}
