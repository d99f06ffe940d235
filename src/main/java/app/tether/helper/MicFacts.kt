package app.tether.helper

import org.json.JSONObject

/** How the mic facts weigh in the mic ladder's pick, and how they are told and sent. */
object MicFacts {

    /** SILENT first, HEARD last. */
    private fun order(fact: MicFact): Int = when (fact) {
        MicFact.SILENT -> 0
        MicFact.UNKNOWN -> 1
        MicFact.HEARD -> 2
    }

    /**
     * The rank of a rung in the pick, lowest best: its fact first, then whether it keeps the iPhone's voice by
     * memory or can be checked in the call.
     */
    fun rank(proven: Boolean, fact: MicFact, checkable: Boolean): Int =
        order(fact) * 2 + if (proven || checkable) 0 else 1

    /** The panel's words for a fact. */
    fun text(fact: MicFact): String = when (fact) {
        MicFact.SILENT -> "the other side was shown not to hear this phone with it"
        MicFact.HEARD -> "the other side was shown to hear this phone with it"
        MicFact.UNKNOWN -> "not shown yet whether the other side hears this phone with it"
    }

    /** The mic path to report: open without the key or where the mic is heard, muted where it is silent. */
    fun path(key: Boolean, fact: MicFact): String = when {
        !key || fact == MicFact.HEARD -> "open"
        fact == MicFact.SILENT -> "muted"
        else -> "unknown"
    }

    /** {route: {layer: fact}} as sent to the helper. */
    fun json(facts: Map<String, Map<String, MicFact>>): JSONObject = JSONObject().also { o ->
        for ((route, layers) in facts) o.put(route, JSONObject().also { l ->
            for ((layer, fact) in layers) l.put(layer, fact.wire)
        })
    }

    /** Whether the pick's rung keeps the mic quieter than the redirect mode does on its route. */
    fun leavesRedirect(facts: Map<String, MicFact>, pick: MicLadder.Pick): Boolean =
        order(pick.fact) < order(facts[MicPath.Layer.REDIRECT.wire] ?: MicFact.UNKNOWN)
}
