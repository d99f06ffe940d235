package app.tether.audio

import app.tether.core.ProblemReport
import org.json.JSONArray
import org.json.JSONObject

/**
 * The helper's diagnostic captures as report lines: the one taken now and the snapshots kept of
 * past calls, each kept as {trigger, at, diag}.
 */
object DiagStore {

    /** What a capture was taken for. */
    fun triggerText(trigger: String): String = when (trigger) {
        "now" -> "taken now, for this report"
        "dead-down" -> "taken when the call's audio from the phone looked dead"
        "call-end" -> "taken at the end of a bridged call"
        else -> trigger
    }

    /** The heading of a kept snapshot. */
    fun heading(kept: JSONObject): String =
        "-- ${ProblemReport.created(kept.optLong("at"))}: ${triggerText(kept.optString("trigger"))}"

    /**
     * A capture section by section, each under its name and cut to its last [max] lines. The
     * logcat windows are left out: the report lists them with the app's log.
     */
    fun lines(diag: JSONObject, max: Int = Int.MAX_VALUE): List<String> {
        val out = ArrayList<String>()
        for (name in diag.keys()) {
            if (name == "logcat") continue
            val body = when (val v = diag.opt(name)) {
                is JSONArray -> (0 until v.length()).flatMap { v.optString(it).lines() }
                is JSONObject -> v.keys().asSequence().map { "$it: ${v.opt(it)}" }.toList()
                else -> v.toString().lines()
            }
            out += "[$name]"
            out += body.takeLast(max)
        }
        return out
    }
}
