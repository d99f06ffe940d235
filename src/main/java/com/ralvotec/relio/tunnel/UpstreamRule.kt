package com.ralvotec.relio.tunnel

/**
 * Decides from the values seen so far and the current one whether the upstream is ours,
 * someone else's, kept as it is, or not yet known.
 */
object UpstreamRule {

    enum class Verdict { OURS, OTHER, KEPT, WAIT }

    fun <N : Any> judge(seen: List<N?>, current: N?, ours: N, currentFresh: Boolean = true): Verdict = when {
        // Any earlier value other than ours decides OTHER whatever current is; otherwise the last
        // seen value decides.
        seen.any { it != null && it != ours } -> Verdict.OTHER
        seen.isNotEmpty() -> if (seen.last() == ours) Verdict.OURS else Verdict.WAIT
        // With nothing seen, a stale current value is never trusted.
        !currentFresh -> Verdict.WAIT
        current == ours -> Verdict.OURS
        current != null -> Verdict.KEPT
        else -> Verdict.WAIT
    }
}
