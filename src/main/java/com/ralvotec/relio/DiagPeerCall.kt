package com.ralvotec.relio

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Serves a peer's call-figure request from the measurements an already-ended
 * call left here.
 *
 * Pure: choosing the call, the capture windows around time zero (one request can
 * span two boots or span zero calls), the dedupe, the coverage math and the
 * wording of the lines it writes.
 */
object DiagPeerCall {

    /** The named-call block of a request. call/fromAgoMs/toAgoMs absent = auto. */
    data class Named(
        val call: String? = null,
        val zeroAgoMs: Long = 0L,
        val fromAgoMs: Long? = null,
        val toAgoMs: Long? = null
    ) {
        /**
         * zeroAgoMs alone names nothing: such a request still takes the last call.
         */
        val names get() = call != null || fromAgoMs != null || toAgoMs != null

        fun json() = JSONObject().put("zeroAgoMs", zeroAgoMs)
            .also { o -> call?.let { o.put("call", it) } }
            .also { o -> fromAgoMs?.let { o.put("fromAgoMs", it) } }
            .also { o -> toAgoMs?.let { o.put("toAgoMs", it) } }

        companion object {
            val KEYS = setOf("call", "zeroAgoMs", "fromAgoMs", "toAgoMs")

            /**
             * Strict read of the request's block: null when it carries none of
             * [KEYS]; a bad value throws with the offending key as its message.
             */
            fun of(b: JSONObject?): Named? {
                if (b == null) return null
                // A block holding none of KEYS counts as absent, so unrelated keys do not make it
                // a named request.
                if (KEYS.none { b.has(it) }) return null
                val c = b.opt("call")?.let {
                    if (it !is String || !DiagnosticBundle.validId(it)) throw IllegalArgumentException("call")
                    it
                }
                fun ago(key: String): Long? {
                    val v = b.opt(key) ?: return null
                    val n = v as? Number ?: throw IllegalArgumentException(key)
                    // Rejects fractions and anything outside 0..MAX_AGO_MS with the key as
                    // message, so 1.5 or 90_000_000 throws, while 30000.0 passes as 30000.
                    if (n.toDouble() != floor(n.toDouble()) || n.toLong() !in 0..DiagPeerCall.MAX_AGO_MS) throw IllegalArgumentException(key)
                    return n.toLong()
                }
                val z = ago("zeroAgoMs") ?: 0L
                val from = ago("fromAgoMs")
                val to = ago("toAgoMs")
                // fromAgoMs reaches further back, so it must be at least toAgoMs; from 600_000
                // with to 300_000 is a range 10 to 5 minutes before the request.
                if (from != null && to != null && from < to) throw IllegalArgumentException("fromAgoMs")
                return Named(c, z, from, to)
            }

            /** A malformed stored block simply yields no block. */
            fun stored(o: JSONObject?): Named? = runCatching { of(o) }.getOrNull()
        }
    }

    /** The same instant counted twice: by the phone's clock and by its uptime, with the boot it belongs to. */
    data class Clock(val wall: Long, val elapsed: Long, val boot: Int) {
        fun json() = JSONObject().put("wall", wall).put("elapsed", elapsed).put("boot", boot)

        companion object {
            // A wall time of 0 or less reads as no clock; a missing boot becomes -1, meaning
            // unknown.
            fun of(o: JSONObject?) =
                if (o == null || o.optLong("wall") <= 0) null
                else Clock(o.optLong("wall"), o.optLong("elapsed"), o.optInt("boot", -1))
        }
    }

    enum class By { CASE, TIME, LAST, NONE }

    data class Pick(val call: JSONObject?, val by: By, val why: String? = null)

    data class Span(
        val fromWall: Long, val toWall: Long,
        val fromElapsed: Long, val toElapsed: Long,
        val boot: Int, val reason: String
    )

    /** What the request decided: the cut-back zero point, the windows to capture. */
    data class Plan(
        val zeroWall: Long, val zeroElapsed: Long, val zeroBoot: Int,
        val spans: List<Span>, val pick: Pick, val builtAfterMs: Long,
        val named: Named?
    ) {
        /** Whether any span holds [wall]. */
        fun covers(wall: Long) = spans.any { wall in it.fromWall..it.toWall }
    }

    /** A call that ended this long before the request no longer counts as the last call. */
    const val RECENT_MS = 3_600_000L
    const val SLACK_MS = 30_000L
    const val CALL_MARGIN_MS = 30_000L

    /** The furthest back a named time may reach: one day. */
    const val MAX_AGO_MS = 86_400_000L

    /** How far the manual window reaches in front of the report's time zero. */
    const val REPORT_BEFORE_MS = 600_000L

    const val NOTHING_KEPT = "no call's figures are kept on this phone (none since this installation or since Share Diagnostic Logs was turned on)"

    /** How many calls this phone keeps. */
    const val KEEP = 5

    fun parse(stored: String?): List<JSONObject> = runCatching {
        // A null list is empty, entries that are not objects are dropped, and unreadable text
        // yields an empty list.
        val a = JSONArray(stored ?: return emptyList())
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }.getOrDefault(emptyList())

    fun json(kept: List<JSONObject>) = JSONArray(kept).toString()

    /** The calls the picker reads: the stored list, or, when it is empty or
     *  unreadable, the single stored last call. */
    fun kept(recent: String?, last: String?): List<JSONObject> =
        parse(recent).ifEmpty { listOfNotNull(last?.let { runCatching { JSONObject(it) }.getOrNull() }) }

    /**
     * What this phone keeps once [call] ended: itself and the calls with another
     * case id, newest end first, capped at [KEEP]. A call replaces only the entry
     * with its own id.
     */
    fun keep(kept: List<JSONObject>, call: JSONObject): List<JSONObject> {
        val id = call.optString("case")
        // A missing case reads as "", so a new call without a case replaces the older caseless
        // one.
        return (listOf(call) + kept.filter { it.optString("case") != id })
            .sortedByDescending { it.optLong("endWall") }
            .take(KEEP)
    }

    /**
     * Which call a request answers. Priority: the case the request names; then,
     * when it names times, the kept call that overlaps that range most; when it
     * names anything but nothing matched, no call and the reason; otherwise the
     * newest call that ended within [RECENT_MS] before the request.
     */
    fun pick(named: Named?, kept: List<JSONObject>, request: Clock): Pick {
        // A case match wins over any time match; the first kept entry with that id is taken.
        named?.call?.let { c -> kept.firstOrNull { it.optString("case") == c }?.let { return Pick(it, By.CASE) } }
        val newestFirst = kept.filter {
            // Drops calls with no start, calls starting after the request, and calls ending more
            // than SLACK_MS after it.
            it.optLong("startWall") in 1..request.wall && it.optLong("endWall") <= request.wall + SLACK_MS
        }.sortedByDescending { it.optLong("endWall") }
        if (named != null && (named.toAgoMs != null || named.fromAgoMs != null)) {
            // With only one bound named, both ends take it and the range collapses to one instant.
            // Request at 1_000_000 with from 600_000 and to 300_000 gives 400_000..700_000.
            val rangeTo = request.wall - (named.toAgoMs ?: named.fromAgoMs!!)
            val rangeFrom = request.wall - (named.fromAgoMs ?: named.toAgoMs!!)
            // When a call is named, only calls without a valid case id may answer by time.
            val timed = if (named.call != null) newestFirst.filterNot { DiagnosticBundle.validId(it.optString("case")) } else newestFirst
            // Zero overlap still counts, so a padded call that just touches the range can answer;
            // the largest overlap wins.
            timed.filter { overlap(it, rangeFrom, rangeTo) >= 0 }.maxByOrNull { overlap(it, rangeFrom, rangeTo) }
                ?.let { return Pick(it, By.TIME) }
        }
        // A request that named a call or times never falls back to the last call.
        if (named != null && named.names) return Pick(null, By.NONE, missing(named, kept, request))
        newestFirst.firstOrNull { request.wall - it.optLong("endWall") < RECENT_MS }?.let { return Pick(it, By.LAST) }
        val why = if (kept.isEmpty()) NOTHING_KEPT
        else "no call ended on this phone in the hour before the request"
        return Pick(null, By.NONE, why)
    }

    /** Milliseconds the call, padded by [SLACK_MS] on both sides, shares with [from]..[to]; negative when apart. */
    private fun overlap(c: JSONObject, from: Long, to: Long): Long {
        val s = c.optLong("startWall") - SLACK_MS
        val e = c.optLong("endWall") + SLACK_MS
        // Call 100_000..200_000 pads to 70_000..230_000; against 220_000..300_000 that gives
        // 230_000 - 220_000 = 10_000.
        return min(e, to) - max(s, from)
    }

    /** Why nothing here speaks of a call a request named. Only a full list
     *  whose calls all start after the named range lets "later calls replaced
     *  it" stand; otherwise the figures never arrived. */
    internal fun missing(named: Named, kept: List<JSONObject>, request: Clock): String {
        if (kept.isEmpty()) return NOTHING_KEPT
        val ago = named.toAgoMs ?: named.fromAgoMs
        val rangeEnd = ago?.let { request.wall - it }
        // Only a full list whose every call starts after the range end plus SLACK_MS reports
        // replacement; fewer than KEEP calls means nothing was pushed out.
        val coveredAll = rangeEnd == null || kept.size < KEEP ||
            kept.any { it.optLong("startWall") <= rangeEnd + SLACK_MS }
        return if (coveredAll) "its figures never reached this phone's database " +
            "(RELIO on Android stopped, restarted or updated before the call's end, " +
            "or the call was not bridged by this phone)"
        else "$KEEP later calls replaced its figures on this phone"
    }

    /**
     * The plan for one request: time zero is the request cut back by the named
     * zeroAgoMs, with a manual window of [REPORT_BEFORE_MS] in front of it, the
     * picked call's padded span, and how long after the request the build ran.
     */
    fun plan(named: Named?, pick: Pick, request: Clock, now: Clock): Plan {
        // Keeps the cut-back within 0..MAX_AGO_MS even for a Named built without of().
        val agoMs = (named?.zeroAgoMs ?: 0L).coerceIn(0, MAX_AGO_MS)
        val zeroWall = request.wall - agoMs
        val zeroElapsed = request.elapsed - agoMs
        val spans = ArrayList<Span>()
        spans += Span(zeroWall - REPORT_BEFORE_MS, zeroWall, zeroElapsed - REPORT_BEFORE_MS, zeroElapsed, request.boot, "manual")
        pick.call?.let { c ->
            val startWall = c.optLong("startWall")
            val endWall = c.optLong("endWall", startWall)
            val boot = c.optInt("boot", -1)
            val same = sameBoot(c, request)
            // Uptime only counts within one boot: a call from another known boot
            // keeps its own figures, an unknown boot gets -1.
            spans += Span(
                fromWall = startWall - SLACK_MS,
                toWall = min(endWall + SLACK_MS, request.wall),
                fromElapsed = if (same || boot >= 0) c.optLong("startElapsed") - SLACK_MS else -1L,
                toElapsed = when {
                    // Within the request's boot the uptime end is capped like the wall end;
                    // another boot's uptime cannot be compared with the request's.
                    same -> min(c.optLong("endElapsed") + SLACK_MS, request.elapsed)
                    boot >= 0 -> c.optLong("endElapsed") + SLACK_MS
                    else -> -1L
                },
                boot = if (same) request.boot else boot, reason = "stop"
            )
        }
        // Uptime when both clocks share a known boot, else the wall clock.
        val builtAfter = if (now.boot == request.boot && now.boot >= 0 && now.elapsed >= request.elapsed)
            // Negative wall differences, as after the clock is set back, count as 0. Same boot
            // with elapsed 4_990_000 then 5_000_000 gives 10_000.
            now.elapsed - request.elapsed else max(now.wall - request.wall, 0L)
        return Plan(zeroWall, zeroElapsed, request.boot, join(spans), pick, builtAfter, named)
    }

    /** Whether [call] ended in the request's boot: by boot ids when both are
     *  known, else by its end uptime and end wall time agreeing with the
     *  request's to within a minute. */
    fun sameBoot(call: JSONObject, request: Clock): Boolean {
        val boot = call.optInt("boot", -1)
        // Without both boot ids, the gaps by each clock must agree: endWall 9_800_000 and
        // endElapsed 300_000 against a request at 10_000_000 and 500_000 both give 200_000, so the
        // same boot.
        return if (boot >= 0 && request.boot >= 0) boot == request.boot
        else call.optLong("endElapsed").let { it in 1..request.elapsed && abs(request.wall - call.optLong("endWall") - (request.elapsed - it)) < 60_000 }
    }

    /** Merges overlapping spans of one boot; a merged span is manual if either part was. */
    private fun join(spans: List<Span>): List<Span> {
        val out = ArrayList<Span>()
        // Sorting by start lets one pass merge by comparing only with the last output span; spans
        // of different boots stay apart even when their times overlap.
        for (s in spans.sortedBy { it.fromWall }) {
            val cur = out.lastOrNull()
            if (cur != null && cur.boot == s.boot && s.fromWall <= cur.toWall)
                out[out.size - 1] = cur.copy(
                    toWall = max(cur.toWall, s.toWall), fromElapsed = min(cur.fromElapsed, s.fromElapsed),
                    toElapsed = max(cur.toElapsed, s.toElapsed),
                    reason = if (cur.reason == "manual" || s.reason == "manual") "manual" else cur.reason
                )
            else out += s
        }
        return out
    }

    /** The helper's windows: the plan, plus the padded path event when the
     *  picked call carries one and fewer than three windows are there. */
    fun helperWindows(plan: Plan): JSONArray {
        val w = JSONArray()
        plan.spans.forEach { w.put(JSONObject().put("from", it.fromWall).put("to", it.toWall).put("reason", it.reason)) }
        val times = plan.pick.call?.optJSONArray("pathTimes")
        val ev = times?.optLong(0) ?: 0L
        // Only the first path time is used: 15 s before to 5 s after, capped at the latest span
        // end. The manual span is always there, so maxOf has a span to read.
        if (ev > 0 && w.length() < 3) w.put(JSONObject()
            .put("from", ev - 15_000).put("to", min(ev + 5_000, plan.spans.maxOf { it.toWall }))
            .put("reason", "path-event"))
        return w
    }

    /** The line describing what this half of [case] carries. */
    fun note(case: String, peerTrigger: String?, plan: Plan): String {
        val tap = "half of case ${DiagnosticBundle.caseCode(case)}" +
            (peerTrigger?.let { " (the iPhone's $it report)" } ?: "")
        val called = plan.pick.call
        // Positive means the call ended before time zero; the division truncates toward zero.
        val ago = called?.let { (plan.zeroWall - it.optLong("endWall")) / 1000 }
        val agoText = ago?.let { "ended ${if (it >= 0) "$it s before the report's time zero" else "${-it} s after the report's time zero"}" }
        val callCase = called?.optString("case")?.takeIf { DiagnosticBundle.validId(it) }
            ?.let { DiagnosticBundle.caseCode(it) }
        val how = when (plan.pick.by) {
            By.CASE -> "call ${callCase ?: "without a case"}, named by the iPhone, $agoText"
            By.TIME -> "call ${callCase ?: "without a case"}, matched by the iPhone's call times, $agoText"
            By.LAST -> "call ${callCase ?: "without a case"}, the last call here before the request (the iPhone named none), $agoText"
            By.NONE -> {
                val named = plan.named
                if (named != null && named.names) {
                    val code = named.call?.let { " (${DiagnosticBundle.caseCode(it)})" } ?: ""
                    "the call the iPhone named$code is not kept here: ${plan.pick.why}; this half has no call figures"
                } else "no call: ${plan.pick.why}"
            }
        }
        // Any positive cut-back means the zero point was moved to the iPhone's report time.
        val zeroWhy = if ((plan.named?.zeroAgoMs ?: 0L) > 0)
            "time zero is the iPhone's report time" else "time zero is the request"
        return "$tap: $how; $zeroWhy; built ${plan.builtAfterMs / 1000} s after the request"
    }

    /**
     * When a capture runs, in milliseconds after its request: at once for a
     * peer's manual request about a call that is not our own, else after
     * [callDelayMs].
     */
    fun buildDelayMs(trigger: String, peerTrigger: String?, ownCall: Boolean, callDelayMs: Long): Long =
        if (trigger == "peer-request" && peerTrigger == "manual" && !ownCall) 0 else callDelayMs
}
