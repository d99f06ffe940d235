package com.ralvotec.relio

import org.json.JSONObject

/**
 * Decision layer for auto-diagnostics.
 *
 * No Android dependency: inputs are plain counters and facts read from receipts.
 *
 * Priority when multiple facts hold at once: a path event first, then uplink failure,
 * then concealment, then helper death, new-model last.
 */
internal object DiagTriggers {

    /** Path events. Any occurrence with a positive count arms a report. */
    val PATH_EVENTS =
        setOf("down-nothing", "down-zeros", "down-error", "down-stuck", "up-stuck", "up-slow", "usb-helper-stop")

    /** Reasons an unverified uplink was left unchecked that never count as an uplink failure. */
    val NOT_NEW_UNCHECKED = setOf("remembered", "skipped")

    /** Below this many calls on the current model, the model counts as new. */
    const val NEW_MODEL_CALLS = 3

    /** The facts a call leaves behind, gathered by [facts]. */
    data class Facts(
        val pathEvents: Map<String, Int>,
        val uplinkState: String?,
        val upGaps: Long,
        val upWorstGapMs: Long,
        val downZeroPercent: Double,
        val injectUnderrunsFirstSecond: Long,
        val helperDown: Boolean,
        val modelCalls: Int,
        /** Why the uplink verdict was left unchecked, or null. */
        val uplinkUnchecked: String? = null,
        val routeInHal: Boolean = false,
    )

    /** All triggers that hold, in priority order. */
    fun evaluateAll(f: Facts): List<String> = buildList {
        /**
         * A listed event with a zero count arms nothing, and event names outside PATH_EVENTS are
         * ignored whatever their count.
         */
        if (f.pathEvents.any { it.key in PATH_EVENTS && it.value > 0 }) add("path-event")
        // An unverified uplink counts unless it was left unchecked for a known harmless reason.
        if (f.uplinkState == "muted-locally-fixed"
            || (f.uplinkState == "unverified" && f.uplinkUnchecked !in NOT_NEW_UNCHECKED)
        ) {
            // A null unchecked reason is not in NOT_NEW_UNCHECKED, so an unverified uplink with no
            // recorded reason counts as a failure.
            add("uplink-fail")
        }
        /**
         * Any one threshold is enough. First-second inject underruns are ignored when the route is
         * in the HAL.
         */
        if (f.upGaps >= 5 || f.upWorstGapMs >= 400
            || f.downZeroPercent >= 20.0
            || (f.injectUnderrunsFirstSecond > 0 && !f.routeInHal)
        ) add("concealment")
        if (f.helperDown) add("helper-down")
        /**
         * A model with 0, 1 or 2 recorded calls counts as new, and 3 or more does not.
         */
        if (f.modelCalls < NEW_MODEL_CALLS) add("new-model")
    }

    /** The highest-priority trigger that holds, or null. */
    fun evaluate(f: Facts): String? = evaluateAll(f).firstOrNull()

    /**
     * Derive [Facts] from a call's receipts. Missing receipts read as "no evidence":
     * zero counters and null states.
     */
    fun facts(
        pathEvents: Map<String, Int>,
        h: JSONObject?,
        t: JSONObject?,
        l: JSONObject?,
        helperDown: Boolean,
        modelCalls: Int,
        info: JSONObject? = null,
    ): Facts {
        // The state and the unchecked reason both come from this one object. A missing "checked"
        // flag reads as false, so the reason is then read.
        val uplink = h?.optJSONObject("uplink")
        return Facts(
            pathEvents = pathEvents,
            uplinkState = uplink?.optString("state")?.ifEmpty { null },
            upGaps = l?.optLong("upGaps", 0L) ?: 0L,
            upWorstGapMs = l?.optLong("upWorstGapMs", 0L) ?: 0L,
            // A NaN reading carries no evidence.
            downZeroPercent = t?.optDouble("downZeroPercent", 0.0)?.takeIf { !it.isNaN() } ?: 0.0,
            injectUnderrunsFirstSecond = h?.optLong("injectUnderrunsFirstSecond", 0L) ?: 0L,
            helperDown = helperDown,
            modelCalls = modelCalls,
            uplinkUnchecked = uplink
                ?.takeIf { !it.optBoolean("checked") }
                ?.optString("unchecked")?.ifEmpty { null },
            routeInHal = info?.optBoolean("routeInHal", false) ?: false,
        )
    }

    /**
     * Consecutive calls on one model. The same model extends the run; another model
     * resets it. Returns (shown, next), where "shown" is the count before this call.
     */
    fun newModelCount(stored: String?, storedCount: Int, current: String): Pair<Int, Int> {
        // A null stored model always resets the run. For example, stored "A" with count 4 and
        // current "A" gives (4, 5), while current "B" gives (0, 1).
        val shown = if (stored != current) 0 else storedCount
        return shown to shown + 1
    }
}
