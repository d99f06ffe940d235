package app.tether.helper

/**
 * When to try an open again after it failed with "not available in mode".
 */
class OpenGate(
    /** How long to keep retrying once the gate is [ready]. */
    private val graceMs: Long = 2_000,

    /** How long after activity before retries are bounded by [graceMs]
     *  even outside a call. */
    private val activeMs: Long = 3_000,
) {
    /** Whether the grace clock runs: in a call, or active for [activeMs]. */
    fun ready(mode: Int, activeForMs: Long): Boolean =
        MicPath.Mode.isCall(mode) || activeForMs >= activeMs

    /**
     * -1 means the grace clock has not started.
     */
    private var inCallSince = -1L

    /** Whether a failed open of [method] should be tried again: only a
     *  transient intercept failure, without limit until [ready], then
     *  for [graceMs]. */
    fun retry(method: String, error: String, mode: Int, nowMs: Long, activeForMs: Long): Boolean {
        if (method == "intercept" && transient(error)) {
            if (!ready(mode, activeForMs)) {
                // Until ready, retries are unbounded and the clock is reset, so the grace starts
                // fresh once ready.
                inCallSince = -1L
                return true
            }
            if (inCallSince < 0L) {
                inCallSince = nowMs
            }
            // Example: first failure while ready at t=5000 retries until t=6999 with the default
            // grace.
            return nowMs - inCallSince < graceMs
        }
        return false
    }

    companion object {
        /** The mode-gated failure. */
        fun transient(error: String): Boolean {
            // A substring match on the described error, so the wording of the message decides.
            return "not available in mode" in error
        }
    }
}
