package com.ralvotec.relio.callsound

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the call-audio helper's start report into a route finding.
 */
object StartReport {
    /** Longest reason kept; longer ones are clipped. */
    const val MAX_WHY = 180

    data class Check(val route: CallSoundVerdict.Route?, val why: String?)

    /**
     * The negative read: [route] is set when there is no report, when the helper opened a
     * different method than asked (or none), or when the asked method opened but is not routed to
     * the call; [why] then says why. Otherwise both are null and the live burst judges.
     */
    fun check(info: JSONObject?, route: String, field: Boolean): Check {
        /**
         * A missing report means the helper never answered, so nothing was played.
         */
        info ?: return Check(CallSoundVerdict.Route.NO_REPORT,
            "no start report from the call-audio helper within the settle wait: nothing was played")
        // An absent or null inject reads as no method opened, not as an empty name.
        val inject = if (info.has("inject") && !info.isNull("inject")) info.optString("inject") else null
        /**
         * This is the whole array as JSON text, so the substring checks below match across all
         * lines at once.
         */
        val errors = info.optJSONArray("errors")?.toString().orEmpty()
        val opened = inject != null
        if (opened && inject == route) {
            // The asked method opened. It is misrouted only when the HAL route is not confirmed and
            // the report says it did not reach the call, or says nothing for a method other than
            // intercept and redirect_track.
            val ours = field && info.optBoolean("routeInHal", false)
            val toCall = if (info.has("routedToCall") && !info.isNull("routedToCall"))
                info.optBoolean("routedToCall") else null
            // When routedToCall is absent, intercept and redirect_track are given the benefit of
            // the doubt, and any other method counts as misrouted.
            val misrouted = !ours && (toCall == false || (toCall == null && route != "intercept" && route != "redirect_track"))
            if (misrouted) {
                // optString gives "" when the field is absent, which reads as an unknown output.
                val routed = info.optString("routed")
                return Check(CallSoundVerdict.Route.MISROUTED,
                    clip("opened but routed to ${routed.ifEmpty { "an unknown output" }}, not the call"))
            }
            return Check(null, null)
        }
        // Not our method open. Any flavour of "opened it but routed elsewhere" in the errors
        // reads as misrouted; every other failure as a refusal.
        val routedErrors = errors.contains("routed to") || errors.contains("not the call's uplink")
        val head = if (inject == null) "the helper opened no method" else "the helper opened $inject instead"
        return Check(if (routedErrors) CallSoundVerdict.Route.MISROUTED else CallSoundVerdict.Route.REFUSED,
            clip("$head: ${helperReason(info, route)}"))
    }

    /**
     * The helper's own reason: its injectWhy plus its "inject:" error lines, preferring the lines
     * that name [route], joined without repeats.
     */
    fun helperReason(info: JSONObject, route: String): String {
        val why = info.optString("injectWhy").trim()
        val errors = info.optJSONArray("errors")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
        val injectErrors = errors.filter { it.startsWith("inject:") }
        // If no inject line names the route, every inject line is used instead.
        val ours = injectErrors.filter { it.contains(route) }
        val detail = (listOf(why) + (ours.ifEmpty { injectErrors }))
            .filter { it.isNotEmpty() }.distinct().joinToString("; ")
        return detail.ifEmpty { "no reason given" }
    }

    /**
     * The result never exceeds MAX_WHY characters. A 200-character reason becomes 179 characters
     * plus "…", which is 180.
     */
    private fun clip(s: String) = if (s.length <= MAX_WHY) s else s.take(MAX_WHY - 1) + "…"
}
