package com.ralvotec.relio.callsound

/**
 * The control step's rules: when it is owed, and how its reading changes the main probe's
 * decision.
 */
object FieldControl {

    /** True exactly when the control step must run: the route sits in the HAL and the main
     *  probe heard. */
    fun needed(routeInHal: Boolean, main: LineProbe.Decision): Boolean =
        routeInHal && main.result == LineProbe.Result.HEARD

    /**
     * The main probe's decision with its control reading applied. Only a HEARD main is judged;
     * it stays heard only when its digits were not echoed, the control was [keyed], the control
     * ran and got no reaction. Otherwise it becomes UNSURE with the reason appended; [why] names
     * why a missing control did not run.
     */
    fun judge(main: LineProbe.Decision, keyed: Boolean, control: LineProbe.Decision?, why: String? = null): LineProbe.Decision {
        // A non-HEARD main comes back unchanged and its control is ignored.
        if (main.result != LineProbe.Result.HEARD) return main
        // The echo check runs before the keyed and control checks, so an echoed main is unsure
        // even with a clean control.
        if (main.echoed) return unsure(main, "its digits came back on the downlink while its track plays from this phone's earpiece: not counted")
        if (!keyed) return unsure(main, "its track plays from this phone's earpiece and no control step can rule out the microphone carrying it: not counted")
        if (control == null) return unsure(main, "control step not run (${why ?: "unknown"}): not counted")
        return when (control.result) {
            // Only a control with no reaction keeps HEARD.
            LineProbe.Result.NO_REACTION -> main.copy(why = "${main.why}; control with its vendor keys at their earlier values: no reaction")
            LineProbe.Result.HEARD -> unsure(main, "also heard with its vendor keys at their earlier values: the earpiece reaches the microphone, not counted")
            else -> unsure(main, "its control step could not be judged (${control.why}): not counted")
        }
    }

    /**
     * The result becomes UNSURE and the earlier reasons are kept, joined with "; ".
     */
    private fun unsure(main: LineProbe.Decision, why: String) = main.copy(result = LineProbe.Result.UNSURE, why = "${main.why}; $why")
}
