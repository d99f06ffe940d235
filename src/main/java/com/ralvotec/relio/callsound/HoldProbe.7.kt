package com.ralvotec.relio.callsound

class HoldProbe {

    data class Shape(
        val route: String,
        val fingerprint: String,
        val call: Long,
        val at: Long,
        val layer: String,
        val partial: Boolean,
        val full: Boolean,
    )

    /** Default burst and gap bounds, in milliseconds. */
    data class Timing(
        val burstMin: Long = 700L,
        val burstMax: Long = 2600L,
        val gapMin: Long = 900L,
        val gapMax: Long = 3800L,
        val first: Long = 1200L,
    )

    /** What we drove: the event schedule, which attributions were routed, and how. */
    class Tune(
        val events: List<Event>,
        val t0: Long,
        val routed: List<Int>,
        val estimated: Boolean,
        val keysHeld: Boolean?,
        val disturbed: String?,
        val settled: Boolean = false,
        val badTimes: Boolean = false,
    ) {
        // Latest event end plus a fixed tail.
        val endMs: Long get() = events.maxOf { it.endMs } + 2200L
    }

    /** What listening found. */
    enum class Verdict(val wire: String) {
        /**
         * of() matches on these wire strings, so changing one makes that value parse as null.
         */
        HEARD("heard"),
        NONE("none"),
        UNCLEAR("unclear"),
        MISROUTED("misrouted"),
        ;

        companion object {
            /**
             * Returns null, never throws, for a null or unrecognised wire string. Matching is
             * exact and case-sensitive against each entry's wire value.
             */
            fun of(wire: String?): Verdict? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** Side findings kept as a set rather than folded into [Verdict], so several can be reported at once. */
    data class WrongPath(
        val routeWrong: Boolean = false,
        val keyedHeard: Boolean = false,
    ) {
        val any: Boolean get() = routeWrong || keyedHeard

        /**
         * Always lists route-wrong before keyed-heard. The list is empty exactly when any is
         * false, so WrongPath() gives an empty list.
         */
        fun list(): List<String> = listOfNotNull(
            "route-wrong".takeIf { routeWrong },
            "keyed-heard".takeIf { keyedHeard },
        )
    }

}
