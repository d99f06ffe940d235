package com.ralvotec.relio.callsound

import org.json.JSONObject
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Checks methods by ear, one at a time: a tune is played for each method and
 * the user's button holds decide whether it was heard.
 */
class ManualRounds(
    private val host: Host,
    val from: String,
    private val rnd: Random,
    private val permutations: Int = 500,
) {
    /**
     * Remote presses get the longer grace pause and are judged as remote.
     */
    private val remote get() = from == "iphone"
    /**
     * Copy-on-write lists so presses, screens and drops can be added while a round is judged;
     * judging reads a snapshot of each.
     */
    val presses = CopyOnWriteArrayList<HoldProbe.Press>()
    val screens = CopyOnWriteArrayList<HoldProbe.Screen>()
    val linkDrops = CopyOnWriteArrayList<Long>()
    @Volatile var away = false
    @Volatile var controlFailed = false; private set
    @Volatile var controlTried = false; private set
    @Volatile var a11y = false
    /** Everything said, in the order it was said. */
    val rounds = CopyOnWriteArrayList<Round>()

    /** The last round of each method, keyed by method. */
    fun finals(): Map<String, Round> = rounds.groupBy { it.method }.mapValues { (_, rs) -> rs.last() }

    /** What opening a method gave: where it captures, and whether it was refused. */
    class Opened(
        val capture: String,
        val layer: String,
        val routedType: Int,
        val refused: Pair<FieldTest.Verdict, String>? = null,
        val settled: Boolean = true,
        val routeInHal: Boolean = false,
        val keyed: Boolean = false,
    )

    /** One scored moment: its outcome and what is said about it. */
    class Round(
        val method: String,
        val round: Int,
        val verdict: FieldTest.Verdict,
        val why: String,
        val layer: String,
        val capture: String,
        val routedType: Int,
        val outcome: MethodEvidence.Outcome?,
        val p: Double = -1.0,
        val timeline: JSONObject? = null,
    ) {
        val row: MethodEvidence.Outcome? get() = HoldProbe.uncontrolled(verdict, layer, outcome)

        /**
         * Keeps p and the timeline, appends the reason and forces UNCLEAR with HOLD_UNCLEAR.
         */
        fun demoted(because: String) = Round(method, round, FieldTest.Verdict.UNCLEAR,
            "$why; $because", layer, capture, routedType, MethodEvidence.Outcome.HOLD_UNCLEAR,
            p, timeline)
    }

    /** @return false when [m] was not settled by ear and belongs to the rest. */
    private fun method(m: String, controlAt: Int, step: Int, of: Int): Boolean {
        host.phase("manual-prepare", m, step, of)
        val opened = host.open(m) ?: return false
        if (host.gone()) return false
        opened.refused?.let { (v, why) ->
            val out = when (v) {
                FieldTest.Verdict.MISROUTED -> MethodEvidence.Outcome.MISROUTED
                FieldTest.Verdict.REFUSED -> MethodEvidence.Outcome.OPEN_REFUSED
                else -> null
            }
            add(Round(m, 1, v, why, opened.layer, opened.capture, opened.routedType, out))
            return true
        }
        if (!opened.settled) return methodNone(m, opened, "the route never settled")

        var cu = controlAt
        var round = 1
        while (true) {
            val sched = HoldProbe.schedule(rnd, HoldProbe.burstsOf(round), cu,
                if (opened.keyed) HoldProbe.keyedSlot(rnd) else -1,
                HoldProbe.timingOf(round))
            // The whole tune plus 8 s must fit in the call. In round 1 nothing is recorded, so the
            // method goes to the rest; in a later round the earlier round already stands.
            if (host.left() < sched.endMs + 8_000L) {
                if (round == 1) host.log("no time left in the call for $m's tune")
                return round > 1
            }

            host.phase(if (round == 1) "manual" else "manual-again", m, step, of)
            val (tune, why) = host.play(sched)
            // Past round 1 a round is recorded, so the method counts as settled even if the call
            // ends.
            if (host.gone()) return round > 1
            if (tune == null) {
                if (round > 1) {
                    host.log("$m by ear, round $round was not played (${why ?: "no reason"})")
                    return true
                }
                // In round 1 only, a tune that did not take is left to the host to rule on as a
                // fact.
                if (CallSoundCall.didNotTake(why))
                    return methodNone(m, opened, why!!)
                add(Round(m, round, FieldTest.Verdict.UNSURE, why ?: "the tune was not played",
                    opened.layer, opened.capture, opened.routedType, null))
                return true
            }

            // A grace pause before judging, longer when the presses come from a remote phone.
            host.pause(if (remote) GRACE_REMOTE_MS else GRACE_LOCAL_MS)
            // Snapshots, so presses arriving during judging do not change this round's score.
            val s = HoldProbe.judgeRound(tune, presses.toList(), screens.toList(),
                linkDrops.toList(), remote, 2_500L, opened.routeInHal, opened.keyed,
                null, rnd, permutations, HoldProbe.timingOf(round))
            // A control counts as tried only in a round that counts and had a control window.
            if (s.counts && s.score.control != null) {
                controlTried = true
                if (s.controlFailed) controlFailed = true
            }
            if (s.away) away = true
            val timeline = HoldProbe.timeline(tune.events, s.holds, tune.t0,
                from, s.score, s.flags, round, null)
            if (tune.estimated || tune.badTimes) timeline.put("estimated", true)
            add(Round(m, round, s.verdict, s.why, opened.layer, opened.capture,
                opened.routedType, s.outcome, s.score.p, timeline))
            host.log("$m by ear, round $round ${s.verdict.wire}: ${s.why}")

            // Stops on any clear verdict, when no retry is allowed, or with 40 s or less left.
            // Every later pass is numbered round 2.
            if (s.verdict != FieldTest.Verdict.UNCLEAR ||
                !HoldProbe.retry(s.score.verdict, round, controlFailed,
                    tune.settled || tune.badTimes) || host.left() <= 40_000L) return true
            // The next control slot depends on whether this round counted.
            cu = HoldProbe.nextControlAt(cu, s.counts)
            round = 2
        }
    }

    /** Records a method whose tune never played; refused only when the host calls it a fact. */
    private fun methodNone(m: String, opened: Opened, why: String): Boolean {
        // The returned value decides whether the method leaves the rest.
        val n = host.fact(m, why)
        val v = if (n) FieldTest.Verdict.REFUSED else FieldTest.Verdict.UNSURE
        add(Round(m, 1, v, why, opened.layer, opened.capture, opened.routedType,
            if (n) MethodEvidence.Outcome.NEVER_PLAYED else null))
        return n
    }

    private fun add(r: Round) { rounds.add(r); host.added(r) }

    /** No control window once one was tried, else a random slot from 1 to 3. */
    private fun runControl(rounds: ManualRounds): Int =
        if (rounds.controlTried) -1 else rounds.rnd.nextInt(3) + 1

    /**
     * @return the methods not settled by ear, including those never tried.
     */
    fun run(methods: List<String>): List<String> {
        val rest = ArrayList<String>()
        for ((ix, m) in methods.withIndex()) {
            val step = ix + 1
            // The current method and all after it go to the rest.
            if (host.gone()) { rest.addAll(methods.drop(ix)); break }
            if (host.left() < 40_000L) { host.log("no time left in the call to check $m by ear"); rest.addAll(methods.drop(ix)); break }
            host.useRealMute()
            if (!method(m, runControl(this), step, methods.size)) rest.add(m)
            // A method whose downlink went unchecked does not count as heard.
            val heard = finals().values.filter { it.verdict == FieldTest.Verdict.HEARD && !HoldProbe.downlinkUnchecked(it.method, it.capture) }
                .map { it.method }
            // With a held control window no hearing is trusted, so checking goes on.
            if (heard.isEmpty() || controlFailed) continue
            // Once a method is heard the host may name one more to try; the rest are skipped.
            val next = host.enough(heard, methods.drop(ix + 1))
            if (next != null && !host.gone() && host.left() >= 40_000L) {
                host.useRealMute()
                // The step is the method's place in the list; a name outside it gives step 0.
                if (!method(next, runControl(this), methods.indexOf(next) + 1, methods.size))
                    rest.add(next)
            }
            host.log("heard by ear: the rest of the methods is not needed")
            // Stops after any hearing, whether or not one more was tried.
            break
        }
        finish()
        return rest.distinct()
    }

    private fun finish() {
        // Attended means at least one press was seen at any time in the run.
        val attended = HoldProbe.attended(presses.isNotEmpty(),
            null)
        for (r in finals().values) {
            val because = when {
                controlFailed && r.verdict == FieldTest.Verdict.HEARD ->
                    "the control window was held"
                !attended && r.verdict == FieldTest.Verdict.NONE ->
                    "nobody held the button in this part of the call"
                else -> continue
            }
            val demoted = r.demoted(because)
            // Round has no equals, so indexOf finds this exact object and the order of rounds is
            // kept.
            rounds[rounds.indexOf(r)] = demoted
            // The host gets the demoted round as a second report for the same method.
            host.added(demoted)
        }
    }

    interface Host {
        /** Whether [why] establishes that the method did not take. */
        fun fact(method: String, why: String?): Boolean =
            CallSoundCall.didNotTake(why)
        /** Asked once a method is heard: one more method to try, or null for none. */
        fun enough(heard: List<String>, left: List<String>): String? = null
        fun gone(): Boolean
        fun useRealMute()
        fun left(): Long
        fun phase(p: String, method: String, step: Int, of: Int)
        /** Opens the method, or null when it cannot be tried here. */
        fun open(method: String): Opened?
        fun play(sched: HoldProbe.Schedule): Pair<HoldProbe.Tune?, String?>
        fun pause(ms: Long)
        fun added(r: Round)
        fun log(line: String)
    }

    companion object {
        const val GRACE_REMOTE_MS = 2_500L
        const val GRACE_LOCAL_MS = 400L
    }
}
