package com.ralvotec.relio.callsound

/**
 * The call-sound verdict: maps a line probe's result to its route, a route to its method
 * evidence, and a run's findings to the result the report carries.
 */
object CallSoundVerdict {

    const val GATE_PASSED = false

    /** The probe's report, as carried on the wire. */
    enum class Route(val wire: String) {
        HEARD("heard"), NO_REACTION("no-reaction"), UNSURE("unsure"), REFUSED("refused"), MISROUTED("misrouted"),
        /** not run: no evidence. */
        UNTESTED("untested"),
        /** asked but no report arrived: no evidence. */
        NO_REPORT("no-report")
    }

    /** The run's verdict, with its wire token. */
    enum class Result(val wire: String) {
        HEARD("heard"), LOOKED_RIGHT("looked-right"), NOT_HEARD("not-heard"), UNSURE("unsure"),
        DOWN_SILENT("down-silent"), DOWN_ONLY("down-only"),
        NO_LINE("no-line"), ABORTED("aborted"), NO_ANSWER("no-answer");

        companion object {
            /**
             * Returns null both for a null wire and for a token no entry carries.
             */
            fun of(wire: String?) = entries.firstOrNull { it.wire == wire }
        }
    }

    /** The route a line probe's result takes. */
    fun of(r: LineProbe.Result): Route = when (r) {
        // No else branch: a new LineProbe.Result will not compile until it is given a route here.
        LineProbe.Result.HEARD -> Route.HEARD
        LineProbe.Result.NO_REACTION -> Route.NO_REACTION
        LineProbe.Result.UNSURE -> Route.UNSURE
    }

    /**
     * The evidence outcome for a route. NO_REACTION counts as not heard only when [control] is
     * true and, on the "cs" domain, [inbandOk] holds; otherwise it is unsure. UNTESTED and
     * NO_REPORT give no evidence (null outcome).
     */
    fun outcome(route: Route, control: Boolean?, domain: String, inbandOk: Boolean): MethodEvidence.Outcome? = when (route) {
        Route.HEARD -> MethodEvidence.Outcome.LINE_HEARD
        Route.NO_REACTION -> when {
            // A null or false control means nothing was ruled out, so no reaction proves nothing.
            control != true -> MethodEvidence.Outcome.LINE_UNSURE
            // On "cs" the in-band check must hold as well before silence counts as not heard.
            domain == "cs" && !inbandOk -> MethodEvidence.Outcome.LINE_UNSURE
            else -> MethodEvidence.Outcome.LINE_NOT_HEARD
        }
        Route.UNSURE -> MethodEvidence.Outcome.LINE_UNSURE
        Route.REFUSED -> MethodEvidence.Outcome.OPEN_REFUSED
        Route.MISROUTED -> MethodEvidence.Outcome.MISROUTED
        Route.UNTESTED, Route.NO_REPORT -> null
    }

    /** The evidence strength of an outcome. */
    fun strength(o: MethodEvidence.Outcome): Int = o.strength

    /**
     * The card's verdict: a silent downlink first, then a downlink-only run, then the head
     * outcome (heard, one of the not-heard outcomes, or else unsure).
     */
    fun run(
        head: MethodEvidence.Outcome?,
        downHeard: Boolean,
        downlinkOnly: Boolean,
    ): Result = when {
        // The downlink checks come first, so a silent downlink gives DOWN_SILENT even when the
        // head is LINE_HEARD.
        !downHeard -> Result.DOWN_SILENT
        downlinkOnly -> Result.DOWN_ONLY
        // A heard head gives LOOKED_RIGHT; this function never returns Result.HEARD.
        head == MethodEvidence.Outcome.LINE_HEARD -> Result.LOOKED_RIGHT
        head == MethodEvidence.Outcome.LINE_NOT_HEARD ||
            head == MethodEvidence.Outcome.MISROUTED ||
            head == MethodEvidence.Outcome.OPEN_REFUSED -> Result.NOT_HEARD
        else -> Result.UNSURE
    }
}
