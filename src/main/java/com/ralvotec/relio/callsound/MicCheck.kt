package com.ralvotec.relio.callsound

import app.tether.helper.MicFact
import app.tether.helper.MicLadder
import java.util.Locale
import java.util.Random
import kotlin.jvm.Volatile
import kotlin.math.abs
import org.json.JSONException

/**
 * Checks whether a mute method keeps this phone's own microphone out of the
 * call: a witness listens for a melody played on this phone, once per
 * microphone layer, and the rounds are judged against each other.
 */
object MicCheck {
    const val AIR = "telecom-mute"
    const val OPEN = "open"

    /** The longest a scheduled melody may run, in ms. */
    const val SCHEDULE_MAX = 18_000L

    /** A round is NONE only while nothing matched and the best mean stays below this. */
    private const val NONE_MEAN = 0.15

    /** How long after the ask the melody may start, in ms. */
    private const val START_MAX = 4_500L
    private const val SPACING = 60L // ±: the notes against their schedule

    /** How long before the ask the melody may start, in ms. */
    private const val TIME_SLACK = 100L

    /** How long after the round was done the melody may end, in ms. */
    private const val END_SLACK = 500L
    private val OWN_OUT = setOf(1, 2) // outputs an own-sound round may have gone to
    private val BEST = listOf(MicPrivacy.Say.SILENT, MicPrivacy.Say.CANT, MicPrivacy.Say.HEARD, MicPrivacy.Say.UNKNOWN)

    /**
     * Volatile makes a write visible to other threads at once.
     */
    @Volatile
    var asking = false

    /** An own-sound round counts when it went to one known output, the same as every other heard or silent own round. */
    private fun counts(r: Round, others: List<Round>): Boolean = r.what == What.OWN &&
        (r.ear == Ear.HEARD || r.ear == Ear.NONE) && r.out.size == 1 &&
        r.out.all { it in OWN_OUT } &&
        others.none { it.what == What.OWN && (it.ear == Ear.HEARD || it.ear == Ear.NONE) && it.out != r.out }

    /**
     * Heard although Android's own mute kept the microphone out of the call:
     * the sound went through the air, so the phones are too close.
     */
    fun tooClose(rounds: List<Round>): Boolean = rounds.any {
        it.what == What.OWN && it.layer == AIR && it.ear == Ear.HEARD
    }

    /**
     * One layer's fact from the rounds: SILENT only when a counting round with
     * the layer, a heard round with the microphone on, and another counting
     * round with the layer follow each other, and the iPhone's voice was heard
     * with it. Anything looser stays UNKNOWN.
     */
    fun judge(rounds: List<Round>, layer: String, voice: Boolean): Pair<MicFact, String> {
        // BAD rounds are dropped before indexing, so every index in ref, first, last and the loop
        // below points into own, not into rounds.
        val own = rounds.filter { it.what == What.OWN && it.ear != Ear.BAD }
        val ref = own.withIndex().filter { it.value.layer == layer }
        if (tooClose(own)) {
            return MicFact.UNKNOWN to "heard although Android's own mute kept the microphone out of the call: the phones are too close"
        }
        if (ref.isEmpty()) return MicFact.UNKNOWN to "not checked"
        // Any heard round with the layer decides the result before an unclear one is looked at.
        ref.firstOrNull { it.value.ear == Ear.HEARD }?.let {
            // Heard with the layer: it came through the microphone only if
            // Android's own mute silenced the same sound.
            val refMute = own.any { it.layer == AIR && it.ear == Ear.NONE && counts(it, own) }
            val refMic = ref.any { it.value.ear == Ear.HEARD && counts(it.value, own) }
            return if (layer != AIR && refMute && refMic) {
                MicFact.HEARD to "heard with it, and not with Android's own mute: it came through this phone's microphone"
            } else {
                MicFact.UNKNOWN to "heard with it, but nothing shows that it did not come through the air"
            }
        }
        ref.firstOrNull { it.value.ear == Ear.UNSURE }?.let {
            return MicFact.UNKNOWN to "a round with it was not clear"
        }
        val first = ref.firstOrNull { counts(it.value, own) }?.index
        val last = ref.lastOrNull { counts(it.value, own) }?.index
        // first == last means a single counting round, which cannot frame a heard one.
        if (first == null || last == null || first == last) {
            return MicFact.UNKNOWN to "only one round with it counts"
        }
        // A heard round with another layer between two silent ones shows the
        // witness could hear at the time.
        for ((i, r) in own.withIndex()) {
            // The heard round must lie strictly between the layer's first and last counting
            // rounds, giving silent, heard, silent in that order. Those outer rounds are silent
            // because a heard round with the layer returned above.
            if (i in (first + 1) until last && r.ear == Ear.HEARD && r.layer != layer &&
                r.layer != AIR && counts(r, own)
            ) {
                if (!voice) return MicFact.UNKNOWN to "the iPhone's voice was not heard with it"
                return MicFact.SILENT to "not heard with it, heard with the microphone on, not heard with it again"
            }
        }
        return MicFact.UNKNOWN to "the melody was not heard with the microphone on either (nothing to compare with)"
    }

    /** Why a run's result is not kept, or null when it is. */
    fun dropped(trusted: Boolean, still: Boolean): String? = when {
        // An untrusted run's reason wins over the method no longer being heard.
        !trusted -> "the run's silent window failed"
        !still -> "the method is no longer heard"
        else -> null
    }

    enum class Ear { HEARD, NONE, UNSURE, BAD }

    enum class What { OWN, VOICE }

    /**
     * A round: an own sound with this layer, or the iPhone's voice. [out] is
     * where the own sound was going.
     */
    data class Round(
        val what: What,
        val layer: String,
        val ear: Ear,
        val out: Set<Int> = emptySet(),
        val why: String = "",
    )

    sealed class Step {
        data class Play(val what: What, val layer: String) : Step()
        data class Done(val found: List<Found>, val cant: Boolean) : Step()
    }

    /** The mic check's control flow: picks the next round from the rounds so far. */
    class Flow(
        private val first: String,
        private val others: List<String>,
        // Whether rounds with Android's own mute may be played.
        private val hasAir: Boolean = true,
    ) {
        private var layer = first
        private val done = ArrayList<String>()
        val rounds = ArrayList<Round>()

        /** Each layer's voice: true when the iPhone's voice was heard with it. */
        private val voices = linkedMapOf(first to true)

        fun add(r: Round) {
            rounds.add(r)
            // An unclear or bad voice round leaves the layer's voice unset, so next() asks for the
            // voice again.
            if (r.what == What.VOICE && (r.ear == Ear.HEARD || r.ear == Ear.NONE)) {
                voices[r.layer] = r.ear == Ear.HEARD
            }
            // An unclear own round with the current layer ends the check.
            if (r.what == What.OWN && r.ear == Ear.UNSURE && r.layer == layer) { stop = true }
            if (r.ear != Ear.UNSURE && r.ear != Ear.BAD) {
                again = 0
                return
            }
            // again is compared before it grows. The first unclear or bad round leaves it at 1
            // without stopping, and a second in a row stops. Any clear round resets it above.
            if (again++ >= 1) stop = true
        }

        private fun own(l: String) = rounds.filter { it.what == What.OWN && it.layer == l }
        private fun none(l: String) = own(l).count { it.ear == Ear.NONE }
        private fun heard(l: String) = own(l).any { it.ear == Ear.HEARD }

        // Unclear or bad rounds in a row; the second one stops the check.
        private var again = 0
        private var stop = false

        /**
         * Per layer: a voice round (never for first, which starts as heard), a silent round with
         * the layer, a control round, then the layer again.
         */
        fun next(): Step {
            while (!stop && !tooClose(rounds)) {
                val v = voices[layer] ?: return Step.Play(What.VOICE, layer)
                if (!v) {
                    if (!advance()) return end()
                    continue
                }
                if (heard(layer)) {
                    // Heard with the layer: check it against Android's own mute, then go on.
                    if (layer == AIR || !hasAir) return end()
                    if (none(AIR) == 0) return Step.Play(What.OWN, AIR)
                    if (!advance()) return end()
                    continue
                }
                if (none(layer) == 0) return Step.Play(What.OWN, layer)
                val refLast = rounds.indexOfLast { it.what == What.OWN && it.layer == control() }
                val lastSelf = rounds.indexOfLast { it.what == What.OWN && it.layer == layer }
                val firstNone = rounds.indexOfFirst {
                    it.what == What.OWN && it.layer == layer && it.ear == Ear.NONE
                }
                val refHeard = rounds.withIndex().firstOrNull { (i, r) ->
                    i > firstNone && r.what == What.OWN &&
                        r.layer == control() && r.ear == Ear.HEARD
                }
                if (refHeard != null) {
                    // The layer is played again when its last round came before the last heard control.
                    val lastRef = rounds.withIndex().last { (_, r) ->
                        r.what == What.OWN && r.layer == control() && r.ear == Ear.HEARD
                    }.index
                    // lastSelf < lastRef plays the layer once more after the heard control,
                    // completing silent, heard, silent. If the layer already came after it, the
                    // check ends.
                    return if (lastSelf < lastRef) Step.Play(What.OWN, layer) else end()
                }
                // The control was silent as well after the layer's first silent round, so there is
                // nothing to compare with and no further round is played.
                if (refLast > firstNone && rounds[refLast].ear == Ear.NONE) return end()
                return Step.Play(What.OWN, control())
            }
            return end()
        }

        /** The control layer: the last done layer that was heard, else [OPEN]. */
        private fun control(): String =
            done.lastOrNull { judge(rounds, it, true).first == MicFact.HEARD } ?: OPEN

        private fun advance(): Boolean {
            done.add(layer)
            // first is skipped even when it is listed in others. A done layer is never taken up
            // again.
            val next = others.firstOrNull { it != first && it !in done } ?: return false
            layer = next
            return true
        }

        private fun end(): Step.Done {
            val found = (done + layer).distinct().map { l ->
                val (fact, why) = judge(rounds, l, voices[l] == true)
                Found(
                    l,
                    fact,
                    voices[l],
                    if (voices[l] == false) "the iPhone's voice is silenced with it" else why,
                )
            }
            // Can't mute: every layer was checked, and each was heard or silenced the iPhone's voice.
            val all = (listOf(first) + others).distinct()
            // A check that did not reach every layer never says the method can't mute.
            val cant = found.size == all.size &&
                found.all { it.fact == MicFact.HEARD || it.voice == false }
            return Step.Done(found, cant)
        }
    }

    /** A layer's result: voice = whether the iPhone's voice came through with it. */
    data class Found(val layer: String, val fact: MicFact, val voice: Boolean?, val why: String)

    /** The phone side of a run. */
    interface Host {
        fun time(): Boolean

        @Throws(JSONException::class)
        fun layer(layer: String): String?
        fun asking(on: Boolean)

        @Throws(JSONException::class)
        fun play(what: What, layer: String): Round
        fun log(line: String)
    }

    /** Runs a ladder until a result, logging each round. The layer is reset at the end. */
    @Throws(JSONException::class)
    fun run(host: Host, flow: Flow, name: String): Step.Done {
        var kept: String? = null
        try {
            while (true) {
                when (val cue = flow.next()) {
                    is Step.Done -> {
                        report(host, name, cue)
                        return cue
                    }
                    is Step.Play -> {
                        if (!host.time()) {
                            host.log("$name: this phone's microphone: no time left in the call for another round")
                            val part = partial(flow)
                            report(host, name, part)
                            return part
                        }
                        // The layer is only set when it changes.
                        if (kept != cue.layer) {
                            // The host answers with the layer it reached. Anything else, null
                            // included, ends the ladder with the rounds so far.
                            val state = host.layer(cue.layer)
                            if (state != cue.layer) {
                                host.log("$name: this phone's microphone could not be set to ${cue.layer} " +
                                    "(${state ?: "no answer"}): the check ends")
                                val part = partial(flow)
                                report(host, name, part)
                                return part
                            }
                            kept = cue.layer
                        }
                        // asking is true only while an own sound plays. The finally block clears
                        // it again if play throws.
                        host.asking(cue.what == What.OWN)
                        val round = host.play(cue.what, cue.layer)
                        host.asking(false)
                        val voice = if (cue.what == What.OWN) "this phone's own sound" else "the tune"
                        host.log(
                            "$name: $voice with the microphone ${cue.layer}: ${round.ear.name.lowercase()}" +
                                if (round.why.isEmpty()) "" else " (${round.why})",
                        )
                        flow.add(round)
                    }
                }
            }
        } finally {
            host.asking(false)
            // Resets only when some layer was set. runCatching keeps a failing reset from
            // replacing the result or an exception already leaving.
            kept?.let { runCatching { host.layer("") } }
        }
    }

    /** The result of a ladder cut short, from the rounds so far. */
    private fun partial(flow: Flow): Step.Done {
        // Layers are kept in the order they first appear in the rounds.
        val layers = flow.rounds.map { it.layer }.distinct().filter { it in MicPrivacy.LAYERS }
        val found = layers.map { l ->
            // The last clear voice round with the layer, if any.
            val standing = flow.rounds.lastOrNull {
                it.what == What.VOICE && it.layer == l && (it.ear == Ear.HEARD || it.ear == Ear.NONE)
            }?.let { it.ear == Ear.HEARD }
            // Without a voice round, only the first layer counts as heard.
            val (fact, why) = judge(flow.rounds, l, standing ?: (l == layers.firstOrNull()))
            Found(l, fact, standing, why)
        }
        return Step.Done(found, false)
    }

    private fun report(host: Host, method: String, done: Step.Done) {
        // One line per layer.
        for (g in done.found) {
            host.log("$method: this phone's own microphone with ${g.layer}: ${g.fact.wire} (${g.why})")
        }
        if (done.cant) host.log("$method: this phone's microphone can't be turned off with this method")
    }

    /** The other methods in their order, without [first] and those that failed before. */
    fun others(
        cells: List<MicLadder.Cell>,
        first: String,
        memory: Map<MicLadder.Rung, MicLadder.State>,
    ): List<String> =
        cells.filter { it.rung.wire != first && memory[it.rung] != MicLadder.State.FAILED }
            .map { it.rung.wire }

    /** Evidence rows for a check: outcome, layer and the test that gave it. */
    fun rows(
        d: Step.Done,
        first: String,
        trusted: Boolean,
        person: Boolean,
    ): List<Triple<MethodEvidence.Outcome, String, String>> = buildList {
        for (found in d.found) {
            // The first layer is left out because its voice is assumed rather than tested.
            if (found.layer != first && found.voice == true && trusted) {
                add(
                    Triple(
                        if (person) MethodEvidence.Outcome.HOLD_HEARD else MethodEvidence.Outcome.AIR_HEARD,
                        found.layer,
                        if (person) "hold-test" else "air-test",
                    ),
                )
            }
            if (found.layer != first && found.voice == false && trusted && person) {
                add(Triple(MethodEvidence.Outcome.MUTE_FAILED, found.layer, "hold-test"))
            }
            when (found.fact) {
                MicFact.SILENT -> if (trusted) add(Triple(MethodEvidence.Outcome.MIC_SILENT, found.layer, "mic-check"))
                MicFact.HEARD -> if (trusted) add(Triple(MethodEvidence.Outcome.MIC_HEARD, found.layer, "mic-check"))
                // UNKNOWN is written whether or not the run is trusted, except for a layer that
                // silenced the iPhone's voice.
                MicFact.UNKNOWN -> if (found.voice != false) {
                    add(Triple(MethodEvidence.Outcome.MIC_UNCLEAR, found.layer, "mic-check"))
                }
            }
        }
    }

    data class Said(val say: MicPrivacy.Say, val method: String?)

    /** A method's check and the route its call sound was on. */
    class Told(val method: String, val done: Step.Done, val on: CallSoundRoute)

    /**
     * What to tell the user: the best reading over all methods. A reading
     * that is not trusted or whose method was not heard says UNKNOWN, and so
     * does SILENT when the route is not known.
     */
    fun said(
        all: List<Told>,
        trusted: Boolean,
        heard: Set<String>,
        domainKnown: Boolean,
    ): Said? {
        val said = all.mapNotNull { t ->
            var s = say(t.done) ?: return@mapNotNull null
            if (trusted && t.method in heard) {
                // Only SILENT needs a known route. HEARD and CANT pass through unchanged.
                if (s == MicPrivacy.Say.SILENT && (!domainKnown || t.on == CallSoundRoute.UNKNOWN)) {
                    s = MicPrivacy.Say.UNKNOWN
                }
            } else s = MicPrivacy.Say.UNKNOWN
            Said(s, t.method)
        }
        /**
         * BEST ranks SILENT first. minByOrNull keeps the first of equal readings, so the order of
         * all breaks ties. An empty list gives null.
         */
        return said.minByOrNull { BEST.indexOf(it.say) }
    }

    /** The reading of one check, or null when nothing was found. */
    fun say(d: Step.Done?): MicPrivacy.Say? = if (d == null || d.found.isEmpty()) null else when {
        // A SILENT layer wins even when cant is set.
        d.found.any { it.fact == MicFact.SILENT } -> MicPrivacy.Say.SILENT
        d.cant -> MicPrivacy.Say.CANT
        d.found.any { it.fact == MicFact.HEARD } -> MicPrivacy.Say.HEARD
        else -> MicPrivacy.Say.UNKNOWN
    }

    /** One line of evidence per layer, cut to 180 characters. */
    fun evidence(
        d: Step.Done,
        dropped: String? = null,
        counted: Boolean = true,
    ): List<String> = d.found.map { g ->
        val state = when {
            // A dropped result hides every fact, SILENT included.
            dropped != null -> "not kept ($dropped)"
            g.fact == MicFact.SILENT && !counted ->
                "silent, not counted (the call's network or the device its sound was on is not known)"
            else -> "${g.fact.wire} (${g.why})"
        }
        "own microphone with ${g.layer}: $state"
    }.map { it.take(180) }

    /**
     * Whether the button was held coming into the window (its last press
     * before [from] was down) or pressed within it.
     */
    fun touched(presses: List<HoldProbe.Press>, from: Long, to: Long): Boolean {
        // Only the last press before the window tells whether the button was down on entry. A
        // press exactly at from already counts as within the window.
        val state = presses.filter { it.atMs < from }.maxByOrNull { it.atMs }
        if (state?.down == true) return true
        return presses.any { it.atMs in from..to }
    }

    /** Verdict for a hold round: the button's holds scored against the melody. */
    fun ear(
        p: HoldProbe.Tune,
        presses: List<HoldProbe.Press>,
        screens: List<HoldProbe.Screen>,
        linkDrops: List<Long>,
        remote: Boolean,
        graceMs: Long,
        rnd: Random,
        permutations: Int = 500,
        // Start of the window in which a touch counts.
        from: Long = p.t0,
    ): Pair<Ear, String> {
        val end = p.endMs
        // Presses from 2 s before t0 are included, so a hold begun just before the melody is still
        // scored.
        val holds = HoldProbe.holds(presses.filter { it.atMs >= p.t0 - 2000 }, end)
        // A remote round gets 2500 ms instead of 2000.
        val score = HoldProbe.score(p.events, holds, p.t0, if (remote) 2500L else 2000L, rnd, permutations)
        // p.events must not be empty: minOf throws on an empty list.
        val onset = p.events.minOf { it.atMs }
        fun touched(): Boolean = this@MicCheck.touched(presses, minOf(from, p.t0), end + graceMs)
        // This is checked after scoring, so a settled or disturbed track is BAD whatever the score
        // says.
        if (p.settled || p.disturbed != null) {
            val cause = p.disturbed ?: "the track was settled"
            return Ear.BAD to cause
        }
        return when (score.verdict) {
            HoldProbe.Verdict.HEARD ->
                if (p.badTimes) {
                    Ear.UNSURE to "the phone's own times of the melody were wrong; ${score.why}"
                } else Ear.HEARD to score.why
            HoldProbe.Verdict.NONE -> when {
                p.estimated -> Ear.BAD to "the melody's times are only estimated"
                HoldProbe.away(screens, onset, end) -> Ear.BAD to "the button's screen was closed"
                // A link drop from 1 s before t0 up to graceMs after the end voids a silent remote
                // round.
                remote && linkDrops.any { drop -> drop <= end + graceMs && p.t0 - 1000 <= drop } ->
                    Ear.BAD to "the iPhone's link dropped"
                touched() -> Ear.UNSURE to "the button was held or touched, but not with the melody; ${score.why}"
                else -> Ear.NONE to score.why
            }
            else -> Ear.UNSURE to score.why
        }
    }

    /** Whether the witness recording may be believed. */
    fun may(switched: Boolean, howled: Boolean): Boolean = !switched && !howled

    /**
     * Whether the melody fits the round's times: it started near the ask,
     * ended before the round was done, and each note came on schedule.
     */
    fun timed(
        askedAt: Long,
        doneAt: Long,
        t0: Long,
        events: List<Pair<Long, Long>>,
        endMs: Long,
    ): Boolean = t0 <= askedAt + START_MAX && askedAt - TIME_SLACK <= t0 &&
        endMs <= doneAt + END_SLACK &&
        events.all { (at, heardAt) -> abs(heardAt - t0 - at) <= SPACING }

    /** A random schedule that ends within [SCHEDULE_MAX]. */
    fun schedule(rnd: Random): HoldProbe.Schedule {
        while (true) {
            // nextInt(3) + 1 gives 1 to 3 notes. The loop draws again until the schedule fits
            // SCHEDULE_MAX.
            val s = HoldProbe.schedule(rnd, notes = rnd.nextInt(3) + 1, timing = KeyedTune.TIMING)
            if (s.endMs <= SCHEDULE_MAX) return s
        }
    }

    /** A voice round is heard only on a heard verdict. */
    fun voice(v: AirProbe.Result): Ear = if (v.verdict == AirProbe.Verdict.HEARD) Ear.HEARD else Ear.UNSURE

    /** Verdict for an own-sound round: the checks before matching, then the match against the bursts. */
    fun own(r: AirProbe.Round, rnd: Random, permutations: Int = 500): Pair<Ear, String> {
        AirProbe.pre(
            r.room, r.bursts, r.t0, r.endMs, r.settled, r.disturbed, r.howl, r.remote,
            r.listener == Listener.IPHONE_MIC,
            r.calib.roomLevelDb, r.calib.roomMic, r.badTimes || r.estimated,
        )?.let { return Ear.BAD to it }
        if (r.device) return Ear.BAD to "Android's sound is on Bluetooth, a headset or USB"
        return ear(r.room, r.bursts, rnd, permutations, r.control)
    }

    /** Verdict from the iPhone's frames matched against the played bursts. */
    fun ear(
        iph: KeyedMatch.Track,
        bursts: List<KeyedMatch.Burst>,
        rnd: Random,
        permutations: Int = 500,
        control: KeyedMatch.Burst? = null,
    ): Pair<Ear, String> {
        if (bursts.isEmpty() || iph.frames == 0) return Ear.BAD to "no frames"
        var live = 0
        var expected = 0L
        for (burst in bursts) {
            live += KeyedMatch.live(iph, burst.onset, burst.onset + burst.lenMs + 1500L).first
            // One frame per 20 ms over the burst plus 1500 ms. A 500 ms burst expects 2000 / 20 =
            // 100 frames.
            expected += (burst.lenMs + 1500L) / 20L
        }
        // At least 80% of the expected frames must be live. Two 500 ms bursts need 160 of 200.
        if (live < expected * 0.8) return Ear.BAD to "the iPhone's frames have gaps"
        val scan = KeyedMatch.scan(iph, bursts, 140L, 1500L)
        val maxMean = KeyedMatch.maxMean(iph, bursts, 140L, 1500L)
        val p = KeyedMatch.pValue(
            iph, maxMean, bursts.first().onset - KeyedTune.TIMING.first, bursts.size,
            140L, 1500L, rnd, permutations,
        )
        // Locale.ROOT keeps the decimal point a dot on every device.
        val why = "at ${scan.lagMs} ms, ${scan.covered} of ${bursts.size}, p ${"%.3f".format(Locale.ROOT, p)}"
        val check = control?.let { KeyedMatch.control(iph, it, scan.lagMs) }
        // HEARD needs every burst covered and p below 0.01. A control burst that matched or was
        // noisy lowers this to UNSURE.
        if (scan.covered >= bursts.size && p < 0.01) {
            if (check != null && AirProbe.controlFailed(check)) {
                return Ear.UNSURE to "the silent window matched too; $why"
            }
            if (check != null && AirProbe.controlNoisy(check)) {
                return Ear.UNSURE to "something sounded on the notes in the silent window; $why"
            }
            return Ear.HEARD to why
        }
        // NONE needs no burst covered and a best mean under NONE_MEAN. Anything between the two
        // tests is UNSURE.
        if (scan.covered == 0 && maxMean < NONE_MEAN) return Ear.NONE to why
        return Ear.UNSURE to why
    }
}
