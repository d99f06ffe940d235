package com.ralvotec.relio.tunnel

/** The rules for waiting out an upstream change, as pure functions over observed values. */
object Grace {
    /**
     * How long a listed upstream may stay undecided before it counts as changed.
     */
    const val CHECK_MS = 4_000L

    /**
     * How long the upstream may be gone before the hotspot state decides.
     */
    const val GRACE_MS = 15_000L

    /** What a gone upstream means: an AP state of 13 makes it a hotspot failure. */
    fun atGone(ap: Int?): Watchdog.Act =
        if (ap == SoftAp.ENABLED) Watchdog.Act.Fail("hotspot") else Watchdog.Act.Gone

    /** Whether the AP state has read 12 or 13, now or before. */
    fun cameBack(before: Boolean, ap: Int?): Boolean =
        before || ap == SoftAp.ENABLING || ap == SoftAp.ENABLED

    /**
     * Whether the upstream was listed again after it went, counting only
     * losses from `fromSeq` on.
     */
    fun listedAgain(listed: Boolean, goneSeq: Long, listedSeq: Long,
        fromSeq: Long): Boolean =
        listed && goneSeq >= fromSeq && listedSeq > goneSeq

    /** Keeps the state between looks and hands each look to next(). */
    class Watch(private val beganMs: Long) {
        /**
         * -1 while the upstream is not listed again.
         */
        private var listedAtMs = -1L
        // Sticky: once the AP state has read 12 or 13, this stays set.
        private var cameBack = false

        fun step(
            nowMs: Long,
            command: Boolean,
            failed: Boolean,
            listedAgain: Boolean,
            upstream: UpstreamRule.Verdict,
            ap: Int?,
        ): Next {
            cameBack = Grace.cameBack(cameBack, ap)
            // Timed from the first look that found the upstream listed again;
            // reset while it is not.
            if (!listedAgain) listedAtMs = -1
            else if (listedAtMs < 0) listedAtMs = nowMs
            // An upstream not listed again has no verdict yet.
            val trusted = if (!listedAgain) UpstreamRule.Verdict.WAIT else upstream
            // Example: first listed again at 10_000 and looked at 14_500 gives listedMs 4_500;
            // with a WAIT verdict that passes CHECK_MS and fails.
            return next(Look(command, failed, listedAgain, trusted,
                if (listedAtMs < 0) 0 else nowMs - listedAtMs,
                nowMs - beganMs, ap, cameBack))
        }
    }

    /**
     * Decides what to do after one look.
     */
    fun next(l: Look): Next = when {
        // Order matters: a command or failure ends first, and a listed-again upstream is judged on
        // its verdict even after GRACE_MS.
        l.command || l.failed -> Next.Ended
        l.listedAgain -> when (l.upstream) {
            UpstreamRule.Verdict.OURS -> Next.On
            // An undecided verdict counts as changed once it has lasted CHECK_MS.
            UpstreamRule.Verdict.WAIT -> if (l.listedMs >= CHECK_MS) Next.Fail("upstream-changed") else Next.Wait
            // KEPT is treated as a change, the same as OTHER.
            UpstreamRule.Verdict.OTHER,
            UpstreamRule.Verdict.KEPT -> Next.Fail("upstream-changed")
        }
        // goneMs counts from the watch's start, so a watch begun at 1_000 reaches grace at 16_000.
        l.goneMs >= GRACE_MS ->
            if (l.cameBack || SoftAp.reached(l.ap))
                // cameBack is sticky, so an AP state read earlier still fails here even if the
                // current read is null.
                Next.Fail("hotspot")
            else Next.Off
        else -> Next.Wait
    }

    /** One look at the link. `goneMs` runs from the watch's start, `listedMs` from being listed again. */
    data class Look(
        val command: Boolean,
        val failed: Boolean,
        val listedAgain: Boolean,
        val upstream: UpstreamRule.Verdict,
        val listedMs: Long,
        val goneMs: Long,
        val ap: Int?,
        val cameBack: Boolean,
    )

    sealed class Next {
        /** The upstream stayed gone past grace and the hotspot was not reached. */
        object Off : Next()

        /** Failed, with the reason. */
        data class Fail(val why: String) : Next()

        /** Ended by a command or an earlier failure. */
        object Ended : Next()

        /** Still within grace: look again. */
        object Wait : Next()

        /** The upstream listed again is ours. */
        object On : Next()
    }
}
