/*
 * Chooses the next step of a call sound test from a `Now` snapshot, and keeps no state of its own,
 * so callers pass a fresh `Now` for each decision. `next` first ends on an abort or an earlier
 * question. It then lets `microphone` pick an `Open`, `Check`, `Test`, `Again` or `Down` step.
 * Otherwise it asks the owner about unsettled methods, but only when handoff is on, the screen is
 * visible and enough time is left. Timing choices go through `AirHandoff`, which is given the
 * spare time worked out by `reserve`.
 */
package com.ralvotec.relio.callsound

import app.tether.helper.CallFwd

object AirFlow {

    /**
     * Cost of testing a forwarding method. `openMs` is added unless that method is already open;
     * for example 76_000 + 15_000 = 91_000 ms.
     */
    const val FWD_MS = 76_000L
    const val FWD_D_MS = 8_000L
    const val FWD_ROUND_MS = 25_000L
    const val FWD_CHECK_MS = 26_000L

    /**
     * Once the family flag is set, only forwarding methods may be asked about.
     */
    fun askable(n: Now): List<String> =
        unsettled(n).filter { !n.family || CallFwd.isMethod(it) }

    /**
     * The non-forwarding methods that `askable` holds back under the family flag; there are none
     * once anything was heard.
     */
    fun later(n: Now): List<String> = if (n.heard) emptyList() else unsettled(n).filter { n.family && !CallFwd.isMethod(it) }

    /**
     * Keeps the order of `mic` followed by `ear`, with duplicates dropped, and keeps only the
     * methods that `AirHandoff` holds or that got `UNSURE` on the microphone.
     */
    private fun unsettled(n: Now): List<String> {
        val held = AirHandoff.unsettled(n.mic, n.finals, n.ear)
        val refused = n.mic.filter { n.finals[it] == FieldTest.Verdict.UNSURE }
        var offer = (n.mic + n.ear).distinct().filter { it in held || it in refused }
        // If no such methods exist and nothing has been opened, it falls back to the `next`
        // methods that have no verdict yet.
        if (offer.isEmpty()) {
            offer = if (n.opened) emptyList() else n.next.filter { n.finals[it] == null }
        }
        // Already found methods first, forwarding methods last.
        return offer.sortedBy { name ->
            when {
                CallFwd.isMethod(name) -> 2
                name in n.found -> 0
                else -> 1
            }
        }
    }

    /**
     * `gotNothing` is true when any verdict is `UNCLEAR`. `fwdQuestion` is true when a question
     * would include an `ear` method or a forwarding method.
     */
    fun reserve(n: Now): Long {
        val gotNothing = n.finals.values.any { it == FieldTest.Verdict.UNCLEAR }
        val fwdQuestion = askable(n).any { it in n.ear || CallFwd.isMethod(it) }
        return AirHandoff.reserve(n.handoff, n.visible, n.controlFailed, n.heard, gotNothing, n.leftMs, fwdQuestion)
    }

    /**
     * With no abort, the result is `ENDED` only when the call has gone; otherwise it is null, and
     * the test goes on.
     */
    fun over(aborted: CallSoundTestGate.Abort?, callGone: Boolean): Why? = when (aborted) {
        null -> if (callGone) Why.ENDED else null
        CallSoundTestGate.Abort.OWNER -> Why.STOPPED
        CallSoundTestGate.Abort.HELPER_GONE,
        CallSoundTestGate.Abort.SIM_GONE,
        CallSoundTestGate.Abort.WRONG_SIM -> Why.GONE
        else -> Why.ENDED
    }

    /**
     * An existing abort always wins. `HELPER_GONE` is added only while the call is up and `helper`
     * is false.
     */
    fun gone(aborted: CallSoundTestGate.Abort?, callGone: Boolean, helper: Boolean): CallSoundTestGate.Abort? =
        aborted ?: if (callGone || helper) null else CallSoundTestGate.Abort.HELPER_GONE

    fun next(n: Now): Step {
        n.over?.let { return Step.End(it) }
        if (n.asked) return Step.End(Why.ASKED)
        microphone(n)?.let { return it }
        // A heard forwarding method is asked about alone, and this needs 57_000 ms, more than the
        // 53_000 ms needed for other questions.
        n.fwdHeard?.let { return if (n.handoff && n.visible && n.leftMs >= 57_000L)
            Step.Ask(listOf(it), AirHandoff.offerMs(n.leftMs)) else Step.End(Why.RESULT) }
        if (n.heard) return Step.End(Why.RESULT)
        val pick = askable(n)
        if (pick.isEmpty()) return Step.End(Why.RESULT)
        if (!n.handoff || !n.visible) return Step.End(Why.NO_SCREEN)
        if (n.leftMs < 53_000L) return Step.End(Why.NO_TIME)
        return Step.Ask(pick, AirHandoff.offerMs(n.leftMs))
    }

    /**
     * Null means there is no microphone step, and `next` moves on to asking. At four or more
     * howls, microphone steps stop.
     */
    private fun microphone(n: Now): Step? {
        if (n.howls >= 4) return null
        // When not listening, the only step left is `Down`: something was heard, none of it by
        // forwarding, and `downNeedMs` fits.
        if (!n.listens) {
            if (n.heard && n.fwdHeard == null && n.downNeedMs?.let {
                    AirHandoff.fits(n.leftMs, it, reserve(n))
                } == true) return Step.Down
            return null
        }
        // Found methods that can still be asked about take priority over further tests.
        if (n.found.isNotEmpty() && !n.heard && n.handoff && n.visible && n.leftMs >= 53_000L) return null
        val untried = n.mic.filter { it !in n.tried }
        if (!n.opened) return untried.firstOrNull()?.takeIf { n.leftMs >= 40_000L }?.let { Step.Open(it) }

        val fwd = CallFwd.isMethod(n.open)
        // A `Check` must come before any test, unless the open method is a forwarding one.
        if (!n.checked && !fwd) return Step.Check

        if (AirHandoff.straightToEar(n.handoff, n.hears)) return null
        val spare = reserve(n)

        val nextUntried = untried.firstOrNull()
        if (nextUntried != null && n.fwdHeard == null && n.leftMs >= 40_000L) {
            val reopen = nextUntried == n.open
            val worthTrying = if (CallFwd.isMethod(nextUntried))
                AirHandoff.fits(n.leftMs, FWD_MS + if (reopen) 0L else n.openMs, spare)
            else if (reopen && (n.tried.all { n.finals[it] == FieldTest.Verdict.REFUSED || n.finals[it] == FieldTest.Verdict.UNSURE }))
                true
            else AirHandoff.nextMethodFits(n.leftMs, spare, n.openMs)
            if (worthTrying) return Step.Test(nextUntried)
        }

        // After a forwarding method has been heard, no `Down` or `Again` step is taken.
        if (n.fwdHeard != null) return null

        if (n.downNeedMs?.let { AirHandoff.fits(n.leftMs, it, spare) } == true) return Step.Down
        if (!n.controlFailed) {
            // A retry costs 22_000 ms plus `openMs` when the method is not the open one; for
            // example 15_000 + 22_000 = 37_000 ms.
            n.again.firstOrNull {
                (!n.family || CallFwd.isMethod(it)) &&
                    AirHandoff.fits(n.leftMs,
                        (if (it == n.open) 0L else n.openMs) + 22_000L, spare)
            }?.let { return Step.Again(it) }
        }
        return null
    }

    sealed class Step {
        data class Open(val method: String) : Step()
        data class Test(val method: String) : Step()
        data class Again(val method: String)  :  Step()
        data class Ask(val methods: List<String>, val waitMs: Long) : Step()
        object Down : Step()
        object Check : Step()
        data class End(val why: Why) : Step()
    }

    enum class Why { ENDED, STOPPED, GONE, RESULT, ASKED, NO_SCREEN, NO_TIME }

    data class Now(
        val over: Why? = null,
        val mic: List<String> = emptyList(),
        val ear: List<String> = emptyList(),
        val next: List<String> = emptyList(),
        val finals: Map<String, FieldTest.Verdict> = emptyMap(),
        val tried: Set<String> = emptySet(),
        val open: String? = null,
        val opened: Boolean = open != null,
        val listens: Boolean = true,
        val checked: Boolean = false,
        val hears: Boolean = true,
        val controlFailed: Boolean = false,
        val howls: Int = 0,
        val handoff: Boolean = true,
        val visible: Boolean = true,
        val leftMs: Long = 0,
        val openMs: Long = 15_000L,
        val downNeedMs: Long? = null,
        val again: List<String> = emptyList(),
        val asked: Boolean = false,
      val found: Collection<String> = emptyList(),
      val family: Boolean = CallFwd.isMethod(open) || tried.any { CallFwd.isMethod(it) },
    ) {
        val heard get() = finals.values.any { it == FieldTest.Verdict.HEARD }
        // Takes the first forwarding method with a `HEARD` verdict, in the map's own iteration
        // order.
        val fwdHeard get() = finals.entries.firstOrNull { it.value == FieldTest.Verdict.HEARD && CallFwd.isMethod(it.key) }?.key
    }
}
