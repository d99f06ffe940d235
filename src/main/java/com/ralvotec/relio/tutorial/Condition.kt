package com.ralvotec.relio.tutorial

/**
 * A condition is a string of terms, joined by `&`, that must all hold. An empty or blank
 * string is true, so "no condition" needs no special case.
 *
 * A term is `fact op values` with `op` one of `=`, `!=`, `>=` and values joined by `,`; `!fact` means
 * `fact` is false and a bare `fact` means it is true.
 *
 * A fact missing from the map leaves the answer undecided: [evaluate] returns
 * null unless some term is false. A string that does not parse also gives null.
 */
object Condition {

    data class Term(val fact: String, val op: String, val values: List<String>)

    /** Every name a condition can test. */
    val FACTS: Set<String> = setOf(
        "dev", "devJustOn", "wifi", "adbWifi", "window", "callSound", "qr",
        "autostart", "paired", "connected", "iphone", "ussd", "restricted",
        "localNetwork", "camera", "inCall", "maker", "sdk", "dualSim", "fixes", "tiles",
    )

    /** @throws IllegalArgumentException for an empty term, a bad `>=`, or an unknown fact. */
    fun parse(expr: String): List<Term> = expr.split('&').map { raw ->
        val s = raw.trim()
        require(s.isNotEmpty()) { "empty term in $expr" }
        val op = listOf(">=", "!=", "=").firstOrNull { s.contains(it) }
        val term = when {
            op != null -> {
                val (f, v) = s.split(op, limit = 2)
                Term(f.trim(), op, v.split(',').map(String::trim))
            }
            s.startsWith("!") -> Term(s.drop(1).trim(), "!", emptyList())
            else -> Term(s, "?", emptyList())
        }
        require(term.fact in FACTS) { "unknown fact ${term.fact}$expr" }
        require(op != ">=" || (term.values.size == 1 && term.values[0].toIntOrNull() != null)) {
            ">= takes a number in $expr"
        }
        term
    }

    /**
     * True when every term holds, false when one does not, and null when the
     * string does not parse or a fact it names is missing from [facts].
     */
    fun evaluate(expr: String?, facts: Map<String, String>): Boolean? {
        if (expr.isNullOrBlank()) return true
        val terms = runCatching { parse(expr) }.getOrElse { return null }
        var hasUnknown = false
        for (t in terms) {
            val f = facts[t.fact]
            if (f == null) { hasUnknown = true; continue } // fact not reported: undecided
            val ok = when (t.op) {
                ">=" -> (f.toIntOrNull() ?: return null) >= t.values[0].toInt()
                "=" -> f in t.values
                "!=" -> f !in t.values
                "!" -> f == "false"
                "?" -> f == "true"
                else -> return null
            }
            if (!ok) return false
        }
        if (!hasUnknown) return true
        // No term was false, but at least one could not be checked.
        return null
    }

    /** SHOWING: true unless the condition is definitely false. */
    fun shown(expr: String?, facts: Map<String, String>): Boolean = evaluate(expr, facts) != false

    /** MET: true only when the condition is present and definitely true. */
    fun met(expr: String?, facts: Map<String, String>): Boolean =
        expr != null && evaluate(expr, facts) == true
}
