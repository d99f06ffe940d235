package com.ralvotec.relio.callsound

import org.json.JSONArray
import org.json.JSONObject

/**
 * Timing for handing methods off to a second device held to the ear, how mic and ear
 * verdicts combine, and the saved list of methods still left to try.
 */
object AirHandoff {

    /** Default length of an offer. */
    const val OFFER_MS = 13_000L

    /** Longest an offer may run. */
    const val OFFER_MAX_MS = 40_000L

    /** Default time allowed for an open. */
    const val OPEN_MS = 15_000L

    /** Added to the open time when checking whether another method still fits. */
    private const val OPEN_SLACK_MS = 22_000L

    const val ROUND_MS = 18_000L

    /** Extra time a repeated round needs after it ends. */
    const val ROUND_TAIL_MS = 4_000L

    /** Time that must be left before a reserve is kept. */
    const val MIN_LEFT_MS = 53_000L

    /** Time held back for the ear when a reserve is kept. */
    const val RESERVE_MS = 57_000L

    /** Offer length: what is left beyond [OFFER_MAX_MS], kept between [OFFER_MS] and [OFFER_MAX_MS]. */
    fun offerMs(leftMs: Long): Long = (leftMs - OFFER_MAX_MS).coerceIn(OFFER_MS, OFFER_MAX_MS)

    /** Open time: the measured one plus 2 s, between 5 s and [OPEN_MS]; [OPEN_MS] when nothing was measured. */
    fun openMs(measured: Long?): Long {
        // With nothing measured the full 15 s is allowed. Otherwise 2 s is added: a measured 8 s
        // gives 10 s, 1 s gives 5 s, and 20 s gives 15 s.
        if (measured == null) return OPEN_MS
        return (measured + 2_000L).coerceIn(5_000L, OPEN_MS)
    }

    /**
     * Spending exactly down to the reserve still fits. For example, 60 s left, 10 s needed and a
     * 50 s reserve fits.
     */
    fun fits(leftMs: Long, needMs: Long, reserveMs: Long): Boolean =
        leftMs - needMs >= reserveMs

    /**
     * At least 40 s must be left whatever the reserve. With the default open time the need is 37
     * s, so a 57 s reserve requires 94 s left.
     */
    fun nextMethodFits(leftMs: Long, reserveMs: Long, openMs: Long = OPEN_MS): Boolean =
        leftMs >= 40_000L && fits(leftMs, openMs + OPEN_SLACK_MS, reserveMs)

    /**
     * The 4 s tail is counted on top of the round's end time before checking against the reserve.
     */
    fun againFits(leftMs: Long, endMs: Long, reserveMs: Long): Boolean =
        fits(leftMs, endMs + ROUND_TAIL_MS, reserveMs)

    /**
     * How much time this round keeps back for the next one: [RESERVE_MS] when a handoff is
     * on screen, nothing failed or was heard, there is something for the ear to settle and
     * at least [MIN_LEFT_MS] is left; otherwise nothing.
     */
    fun reserve(
        handoff: Boolean,
        screenVisible: Boolean,
        controlFailed: Boolean,
        heard: Boolean,
        unclear: Boolean,
        leftMs: Long,
        // Whether the round goes straight to the ear.
        ear: Boolean = false,
    ): Long =
        if (handoff && screenVisible && !controlFailed && !heard
            && (unclear || ear) && leftMs >= MIN_LEFT_MS
        ) RESERVE_MS else 0L

    /** A handoff without a room mic goes straight to the ear. */
    fun straightToEar(handoff: Boolean, roomMic: Boolean): Boolean = handoff && !roomMic

    /** Methods that had exactly one round and it came back UNCLEAR, with [open] first. */
    fun onceMore(rounds: List<Pair<String, FieldTest.Verdict>>, open: String?): List<String> = rounds
        .groupBy { it.first }
        .filterValues { it.size == 1 && it[0].second == FieldTest.Verdict.UNCLEAR }
        .keys
        .sortedBy { it != open }

    /** Planned and unjudgeable methods whose final verdict is missing, UNCLEAR or NOT_TRIED. */
    fun unsettled(
        planned: List<String>,
        finals: Map<String, FieldTest.Verdict>,
        cannotJudge: List<String>,
    ): List<String> = (planned + cannotJudge)
        .distinct()
        .filter {
            // A method with no final verdict counts as unsettled.
            when (finals[it]) {
                null, FieldTest.Verdict.UNCLEAR, FieldTest.Verdict.NOT_TRIED -> true
                else -> false
            }
        }

    /** The ear's verdict replaces the mic's when the ear gave an answer, or the mic did not. */
    fun replaces(mic: FieldTest.Verdict?, ear: FieldTest.Verdict?): Boolean =
        ear in ANSWERS || mic !in ANSWERS

    enum class Why { UNTOLD, CANT_LISTEN, FOUND }

    class Offer(
        val methods: List<String>,
        val at: Long,
        val ms: Long = OFFER_MS,
        val why: Why = Why.UNTOLD,
    ) {
        @Volatile
        var answer: Boolean? = null

        /**
         * Rounds up to whole seconds and never goes below zero. With 500 ms left it shows 1, and
         * past the end it shows 0.
         */
        fun leftS(now: Long): Int = (((ms - (now - at)).coerceAtLeast(0L) + 999) / 1000).toInt()

        /**
         * Any answer, true or false, ends the offer before its time runs out.
         */
        fun over(now: Long): Boolean = answer != null || now - at >= ms
    }

    /** Mic and ear verdicts combined; the ear's verdict wins where [replaces] says so. */
    class Words(
        private val mic: Map<String, FieldTest.Verdict>,
        private val ear: Map<String, FieldTest.Verdict>,
    ) {
        /** The ear's word replaces the mic's only where [replaces] allows it. */
        val all: Map<String, FieldTest.Verdict> =
            mic + ear.filter { (method, v) -> replaces(mic[method], v) }

        /** Heard by the mic, but given a different answer by the ear. */
        val takenBack: Set<String> = ear.filter { (r, v) ->
            mic[r] == FieldTest.Verdict.HEARD && v != FieldTest.Verdict.HEARD && v in ANSWERS
        }.keys

        /** A HEARD through the mic, left standing. */
        fun heardByMic(m: String): Boolean = mic[m] == FieldTest.Verdict.HEARD && m !in takenBack

        /**
         * Unlike heardByMic, this is never withdrawn by the other side.
         */
        fun heardByEar(m: String): Boolean = ear[m] == FieldTest.Verdict.HEARD

        /** Ear verdicts that leave an existing mic verdict in place. */
        val stays: Set<String> = ear.filter { (r, v) ->
            mic.containsKey(r) && !replaces(mic[r], v)
        }.keys

        /** Methods the ear answered with anything but UNCLEAR. */
        val settled: Set<String> = ear.filter { (_, v) -> v in ANSWERS && v != FieldTest.Verdict.UNCLEAR }.keys
    }

    /**
     * Any verdict not listed here, and null, is not an answer, so replaces lets the ear win over
     * it.
     */
    private val ANSWERS = setOf(
        FieldTest.Verdict.HEARD, FieldTest.Verdict.NONE,
        FieldTest.Verdict.MISROUTED, FieldTest.Verdict.UNCLEAR,
    )

    /**
     * The method to name: the first playing mic method, else the ear's if not flagged, else
     * the first mic method, else the ear's. The flag is true when no mic method was playing
     * and the ear's was missing or flagged.
     */
    fun named(
        mic: List<Pair<String, Boolean>>,
        ear: Pair<String, Boolean>?,
    ): Pair<String, Boolean>? {
        val playing = mic.firstOrNull { it.second }?.first
        val lead = playing
            ?: ear?.takeIf { !it.second }?.first
            ?: mic.firstOrNull()?.first
            ?: ear?.first
            ?: return null
        // If mic is [a: not playing] and ear is (e, flagged), the result is (a, true). If mic is
        // [a: not playing, b: playing], the result is (b, false).
        return lead to (playing == null && (ear == null || ear.second))
    }

    /** Methods still left to the user: [now], plus earlier ones neither offered nor sent to the ear. */
    fun manualLeft(
        now: List<String>,
        earlier: List<String>,
        offered: Collection<String>,
        ear: Collection<String>,
    ): List<String> = (now + earlier.filter { it !in offered && it !in ear }).distinct()

    /** Saved form of what is left to try, or null when nothing is. */
    fun resume(at: Long, fingerprint: String, remaining: List<String>, manual: List<String>): String? {
        // No record is kept for empty lists, so without() returns null once nothing is left.
        if (remaining.isEmpty() && manual.isEmpty()) return null
        val o = JSONObject()
            .put("at", at)
            .put("fingerprint", fingerprint)
            .put("remaining", JSONArray(remaining))
        // The key is left out when empty. list() reads a missing key as empty, so reading back
        // gives the same lists.
        if (manual.isNotEmpty()) o.put("manual", JSONArray(manual))
        return o.toString()
    }

    /** The saved manual methods, if [text] belongs to [fingerprint] and is at most a week old. */
    fun manualFirst(text: String?, fingerprint: String, now: Long): List<String> {
        // Malformed text or a missing key throws inside this block and yields an empty list.
        return runCatching {
            if (text == null) return emptyList()
            val o = JSONObject(text)
            if (o.getString("fingerprint") != fingerprint) return emptyList()
            val age = now - o.getLong("at")
            // 604,800,000 ms is seven days. A negative age, meaning a saved time later than now,
            // is also refused.
            if (age !in 0L..604_800_000L) return emptyList()
            list(o, "manual")
        }.getOrDefault(emptyList())
    }

    /** [text] with the methods in [done] dropped from its manual list; null if nothing is left or it can't be read. */
    fun without(text: String, done: Collection<String>): String? = runCatching {
        // A missing "at" or "fingerprint" throws here, so the result is null. "remaining" is kept
        // unchanged.
        val o = JSONObject(text)
        resume(
            o.getLong("at"),
            o.getString("fingerprint"),
            list(o, "remaining"),
            list(o, "manual").filter { it !in done },
        )
    }.getOrNull()

    /**
     * A missing key, or a value that is not an array, gives an empty list.
     */
    private fun list(o: JSONObject, k: String): List<String> =
        o.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

}
