package com.ralvotec.relio.tunnel

// decides what the tunnel does when wifi goes away or the upstream network
// changes, per tunnel mode. Anything not explicitly forgiven fails the tunnel.
object Watchdog {

    sealed class Act {
        data class Fail(val why: String) : Act()
        object Gone : Act()
        object HeldDone : Act()
        object None : Act()
    }

    enum class Mode { OFF, ON, GRACE, HELD }

    /**
     * Only ON hands off to Grace; HELD finishes only when the link is down, and OFF and GRACE
     * ignore wifi loss.
     */
    fun wifiGone(mode: Mode, down: Boolean, ap: Int?): Act = when (mode) {
        Mode.OFF, Mode.GRACE -> Act.None
        Mode.HELD -> if (down) Act.HeldDone else Act.None
        Mode.ON -> Grace.atGone(ap)
    }

    // n is the current upstream network, ours the one the tunnel runs on
    fun <N> upstream(mode: Mode, n: N, ours: N, down: Boolean, ap: Int?): Act {
        if (mode == Mode.OFF || n == ours) return Act.None
        // in the grace window only a missing upstream is forgiven
        if (mode == Mode.GRACE) return if (n == null) Act.None else Act.Fail("upstream-changed")
        // Upstream gone while down: HELD finishes, ON defers to Grace; any other change fails.
        if (n == null && down) return if (mode == Mode.HELD) Act.HeldDone else Grace.atGone(ap)
        return Act.Fail("upstream-changed")
    }

    /**
     * Only "hotspot-off" counts as a clean stop; every other reason reports "failed".
     */
    fun stopState(why: String): String = if (why == "hotspot-off") "off" else "failed"
}
