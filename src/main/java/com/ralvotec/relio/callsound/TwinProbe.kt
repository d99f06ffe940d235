package com.ralvotec.relio.callsound

import app.tether.helper.CallFwd
import app.tether.helper.MethodOrder
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale
import java.util.Random

/**
 * The twin probe: a listener on another phone hears the tune over the
 * call and echoes it back, and the echo decides whether the method
 * carried the tune.
 */
object TwinProbe {
    const val SOURCE = "twin-test"
    const val GATE_PASSED = false

    const val KIND = "twin"

    /** The listener's pause before it echoes a note. */
    const val DELAY_MS = 200L

    /** The twin probe's lane in the call-log line. */
    const val LINE_PREFIX = "twin:"

    const val LISTEN_SOURCE = "twin-listen"
    const val LISTEN_PREFIX = "twinlisten:"
    const val LISTEN_CAP_MS = 190_000L
    const val KIND_LISTEN = "twin_listen"

    const val ARM_MS = 300_000L
    const val MAX_ARM_MS = 900_000L
    const val BEACON_EVERY_MS = 12_000L
    const val BEACON_WAIT_MS = 8_000L

    /** Slack kept around a beacon when it is masked out of a capture. */
    const val BEACON_MARGIN_MS = 60L
    const val DEAF_EVERY_MS = 3_000L
    const val DEAF_SLACK_MS = 2_500L

    /**
     * Both beacon preambles open 0, 3 and differ only in the last two notes, so a beacon is told
     * apart only after all four.
     */
    val BEACON_OK = intArrayOf(0, 3, 1, 2)
    val BEACON_UNPROVEN = intArrayOf(0, 3, 2, 1)
    val ACK = intArrayOf(2, 1, 3, 0)
    val PREAMBLES = listOf(BEACON_OK, BEACON_UNPROVEN, ACK)

    const val ATTRIBUTION_WAIT_MS = 14_000L

    /**
     * Eight random notes: no two adjacent notes are equal, and the ACK's
     * last note counts as the one before the first.
     */
    const val NONCE_NOTES = 8
    fun nonce(rnd: Random): IntArray {
        val out = IntArray(NONCE_NOTES)
        for (i in out.indices) {
            val prev = if (i == 0) ACK.last() else out[i - 1]
            val k = rnd.nextInt(4)
            // On a clash the shift of 1 to 3 lands on one of the other three notes: prev 2, k 2
            // and a draw of 1 give (2+2)%4 = 0. The first note never equals ACK's last, 0.
            out[i] = if (k == prev) (k + 1 + rnd.nextInt(3)) % 4 else k
        }
        return out
    }

    /** The order that starts the listener's echo. */
    fun echoStart(
        id: Int,
        nonce: IntArray,
        proven: Boolean,
        capMs: Long = LISTEN_CAP_MS,
    ): JSONObject =
        JSONObject().put("op", "start").put("id", id)
            .put("alphabets", JSONObject().put("u", JSONArray(KeyedTune.U.toList())).put("d", JSONArray(KeyedTune.D.toList())))
            .put("noteMs", KeyedTune.NOTE_MS)
            .put("delayMs", DELAY_MS)
            .put("pre", JSONObject().put("beaconOk", JSONArray(BEACON_OK.toList())).put("beaconUnproven", JSONArray(BEACON_UNPROVEN.toList())).put("ack", JSONArray(ACK.toList())))
            .put("nonce", JSONArray(nonce.toList())).put("beaconEveryMs", BEACON_EVERY_MS)
            .put("capMs", capMs)
            .put("proven", proven)

    fun echoStop(id: Int): JSONObject = JSONObject().put("op", "stop").put("id", id)

    /** The shortest run, as a share of a note, that still counts as a note. */
    const val MIN_NOTE_SHARE = 0.25

    /** A measured note, its onset in the same phone clock the schedule
     * is written in, and its length in frames. */
    data class Note(val t: Long, val k: Int, val frames: Int)

    /**
     * The notes heard in [tr] from [from] on. A note is six 20 ms
     * frames; a longer run of one note is split into note-length pieces.
     */
    fun notes(tr: KeyedMatch.Track, from: Long = Long.MIN_VALUE): List<Note> {
        val w = 6.0
        /**
         * round(0.25 × 6) = round(1.5) = 2, so a single 20 ms frame is never a note.
         */
        val minFrames = maxOf(1, Math.round(MIN_NOTE_SHARE * w).toInt())
        val out = ArrayList<Note>()
        /**
         * An index below zero starts from the first frame.
         */
        var i = if (from == Long.MIN_VALUE) 0 else tr.index(from).coerceAtLeast(0)
        while (i < tr.size) {
            val v = tr.note[i]
            if (v < 0) { i++; continue }
            var j = i
            while (j + 1 < tr.size) {
                val n = tr.note[j + 1]
                if (n == v) { j++; continue }
                if (n >= 0) break
                // a dark slot may bridge one missed vector, never two
                if (j + 2 < tr.size && tr.note[j + 2] == v) j += 2 else break
            }
            val run = j - i + 1
            if (run >= minFrames) {
                // A 14-frame run gives round(14/6) = 2 notes of 7 frames each. Runs of 2 or 3
                // frames round to 0 and still give one note.
                val frames = maxOf(1, Math.round(run / w).toInt())
                val per = run / frames
                for (f in 0 until frames) {
                    // Pieces start 6 frames, 120 ms, apart from the run's start, and per drops any
                    // remainder.
                    out.add(Note(tr.t0 + (i + f * 6) * 20L, v, per))
                }
            }
            i = j + 1
        }
        return out
    }

    /**
     * The first beacon starting at or after [after]: a four-note
     * preamble, [BEACON_OK] or [BEACON_UNPROVEN], then the nonce, with
     * no gap over 180 ms between its notes.
     */
    fun beacon(notes: List<Note>, after: Long = Long.MIN_VALUE): Beacon? {
        val k = notes.map { it.k }
        for (s in notes.indices) {
            if (notes[s].t < after) continue
            val e = s + 4
            val end = e + NONCE_NOTES
            if (end > notes.size) continue
            // All 12 notes, preamble and nonce, must follow each other within 180 ms.
            if (((s + 1) until end).any { notes[it].t - notes[it - 1].t > 180L }) continue
            val steps = k.subList(s, e)
            // Any other four notes, ACK included, skip this start.
            val proven = when (steps) {
                BEACON_OK.toList() -> true
                BEACON_UNPROVEN.toList() -> false
                else -> continue
            }
            val nonce = k.subList(e, end).toIntArray()
            return Beacon(proven, nonce, notes[s].t)
        }
        return null
    }

    /** The proof-of-life tail: ACK then the nonce. */
    fun ack(nonce: IntArray): IntArray = ACK + nonce

    /** A short id for the twin pairing, hashed from the nonce and the UTC day. */
    fun twinId(nonce: IntArray, utcDay: Long): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("relio-twin-v1".toByteArray(Charsets.UTF_8))
        digest.update(nonce.joinToString(",").toByteArray(Charsets.UTF_8))
        digest.update(utcDay.toString().toByteArray(Charsets.UTF_8))
        // 32 hex digits are the first 16 bytes of the digest. Two phones get the same id only with
        // the same nonce, the same UTC day and the same prefix string.
        return digest.digest().joinToString("") { "%02x".format(it) }.take(32)
    }

    /**
     * floorDiv keeps days whole for times before the epoch: -1 ms is day -1, not 0.
     */
    fun utcDay(wallMs: Long): Long = Math.floorDiv(wallMs, 86_400_000L)

    /** How long one beacon plays. */
    val BEACON_MS: Long get() = 1440L

    /** [tr] with every beacon, plus a margin on both sides, cut out. */
    fun masked(tr: KeyedMatch.Track, beacons: List<Beacon>): KeyedMatch.Track {
        // An empty list returns the track unchanged.
        if (beacons.isEmpty()) return tr
        // Each cut runs from 60 ms before the beacon to 60 ms after its 1440 ms, 1560 ms in all.
        return tr.without(beacons.map { it.at - BEACON_MARGIN_MS..it.at + BEACON_MS + BEACON_MARGIN_MS })
    }

    const val KEYED_HEARD = 0.5
    const val KEYED_PARTIAL = 0.35
    const val CTRL_MAX = 0.35
    const val CTRL_TONAL_MAX = 0.2
    const val LAG_FROM = 200L
    const val LAG_TO = 2_500L
    const val SPREAD_MS = 60L
    const val P_MAX = 0.01

    /** Below this mean, with a weak p, no echo came back. */
    const val NONE_MEAN = 0.15
    const val NONE_P = 0.20

    data class Beacon(val proven: Boolean, val nonce: IntArray, val at: Long)

    class Result(
        val verdict: Verdict,
        val why: String,
        val scan: KeyedMatch.Scan?,
        val p: Double,
        val observed: Double,
        val control: KeyedMatch.Control?,
        val keyed: Double?,
        val wrongPath: List<String> = emptyList(),
        /** No echo came back at all; [final] turns this into NONE when
         * the round is attributed. */
        val noEcho: Boolean = false,
    ) {
        /**
         * It uses the same thresholds as the check in verdict, so both agree on a failed control.
         */
        val controlFailed get() = control?.let { it.share >= CTRL_MAX || it.tonal >= CTRL_TONAL_MAX } == true
    }

    class Round(
        val method: String,
        val down: KeyedMatch.Track,
        val bursts: List<KeyedMatch.Burst>,
        val control: KeyedMatch.Burst?,
        val keyed: KeyedMatch.Burst?,
        val t0: Long,
        val endMs: Long,
        val routed: List<Int>,
        val routeInHal: Boolean,
        val keysHeld: Boolean?,
        val estimated: Boolean,
        val settled: Boolean,
        val disturbed: String?,
        val beacons: List<Beacon> = emptyList(),
    ) {
        /** The end of the window in which an echo may still arrive. */
        val windowEnd get() = endMs + LAG_TO
    }

    enum class Verdict(val wire: String) {
        HEARD("heard"),
        NONE("none"),
        UNCLEAR("unclear"),
        MISROUTED("misrouted");

        companion object {
            fun of(s: String?): Verdict? = entries.firstOrNull { it.wire == s }
        }
    }

    fun verdict(round: Round, rnd: Random, permutations: Int = 500): Result {
        // beacons are not part of the tune; mask them out before scoring
        val round = Round(
            round.method, masked(round.down, round.beacons),
            round.bursts, round.control, round.keyed, round.t0, round.endMs, round.routed,
            round.routeInHal, round.keysHeld, round.estimated, round.settled, round.disturbed
        )
        // The rebuilt round leaves beacons at their default empty list, so the track is masked
        // only once.
        val w0 = round.t0
        val w1 = round.windowEnd
        val (valid, span) = KeyedMatch.live(round.down, w0, w1)
        // Frames are expected at 20 ms each. A 10,000 ms window expects 500, so fewer than 400 in
        // the span, or under 80 % of the span valid, marks a stalled capture.
        val per = ((w1 - w0) / 20L).toInt().coerceAtLeast(1)
        val missing =
            when {
                round.bursts.isEmpty() -> "no burst was played"
                round.settled -> "the tune's track was settled while it played"
                round.disturbed != null -> round.disturbed
                span < per * 0.8 || valid < span * 0.8 -> "the downlink capture stalled or gave zeros"
                else -> null
            }
        // No scan was made, so p is set to 1.0 and the observed mean to 0.
        if (missing != null) return Result(Verdict.UNCLEAR, missing, null, 1.0, 0.0, null, null)

        val scan = KeyedMatch.scan(round.down, round.bursts, LAG_FROM, LAG_TO)
        val maxMean = KeyedMatch.maxMean(round.down, round.bursts, LAG_FROM, LAG_TO)
        val p = KeyedMatch.pValue(round.down, maxMean, round.t0, round.bursts.size, LAG_FROM, LAG_TO, rnd, permutations)
        val control = round.control?.let { KeyedMatch.control(round.down, it, scan.lagMs) }
        val keyed = round.keyed?.let { KeyedMatch.share(round.down, it, scan.lagMs).share }
        // signs that the tune took a path other than the call
        val suspects = listOfNotNull(
            if (HoldProbe.routeWrong(round.routed, round.routeInHal)) "route-wrong" else null,
            if ((keyed ?: 0.0) >= KEYED_HEARD) "keyed-heard" else null
        )
        val matched = scan.covered >= scan.need && p < P_MAX
        val evidence = "echo lag ${scan.lagMs} ms, ${scan.covered} of ${round.bursts.size} bursts echoed " +
            "(${scan.shares.joinToString("/") { "${Math.round(it * 100)} %" }}), spread ${scan.spreadMs} ms, " +
            "p ${"%.3f".format(Locale.ROOT, p)}" +
            (control?.let { ", control ${Math.round(it.share * 100)} % (tonal ${Math.round(it.tonal * 100)} %)" } ?: "") +
            (keyed?.let { ", keyed ${Math.round(it * 100)} %" } ?: "")
        val controlFailed = control != null && (control.share >= CTRL_MAX || control.tonal >= CTRL_TONAL_MAX)

        fun res(verdict: Verdict, why: String, noEcho: Boolean = false): Result =
            Result(verdict, "$why ($evidence)", scan, p, maxMean, control, keyed, suspects, noEcho)

        // Order matters: a matched echo with a wrong-path sign is MISROUTED even when the control
        // was echoed too. The control and keyed checks then come before any HEARD.
        if (matched && suspects.isNotEmpty()) {
            return res(Verdict.MISROUTED, "echoed, but the tune did not go through the call: " + suspects.joinToString())
        }
        if (controlFailed) {
            return res(Verdict.UNCLEAR, "the control window was echoed too")
        }
        if ((keyed ?: 0.0) >= KEYED_PARTIAL) {
            return res(Verdict.UNCLEAR, "the keyed burst was partly echoed")
        }
        if (matched) {
            val spread = scan.spreadMs
            // HEARD also needs a lag in 200..2500 ms and lags that agree within 60 ms. A track
            // played from the HAL also needs a keyed burst, which rules out the local path.
            if (scan.lagMs in LAG_FROM..LAG_TO && spread <= SPREAD_MS && (!round.routeInHal || round.keyed != null)) {
                if (round.routeInHal && round.keysHeld == false) {
                    return res(Verdict.UNCLEAR, "the helper could not hold the method's vendor keys for the keyed burst")
                }
                return res(Verdict.HEARD, "the listener echoed it")
            }
        }
        if (matched && round.routeInHal && round.keyed == null) {
            return res(Verdict.UNCLEAR, "its track plays from this phone and no keyed burst rules that out")
        }
        // No echo needs a weak mean plus either a weak p or a mean under 0.05. Only this branch
        // sets noEcho, which final() reads to turn the round into NONE and retry() reads to skip a
        // second try.
        return if (maxMean < NONE_MEAN && (p >= NONE_P || maxMean < 0.05)) {
            res(Verdict.UNCLEAR, "no echo came back", true)
        } else {
            res(Verdict.UNCLEAR, if (matched) "the echoes' lags did not agree" else "not clear either way")
        }
    }

    /** One round of the lane's capture that might have been someone
     * else's call. */
    data class Window(val method: String, val t0: Long, val end: Long, val played: Boolean, val heard: Boolean, val noEcho: Boolean)

    /** Whether an unproven beacon overlaps the span [t0]..[end]. */
    private fun unprovenIn(beacons: List<Beacon>, t0: Long, end: Long): Boolean =
        beacons.any { !it.proven && it.at + BEACON_MS >= t0 && it.at <= end }

    /**
     * Whether a silent round [x] can be pinned on the method: another
     * method was heard with no unproven beacon in between, or a proven
     * beacon followed [x] with no ack and no other played round before it.
     */
    fun attributed(x: Window, rounds: List<Window>, beacons: List<Beacon>, ackAt: Long? = null): Boolean {
        // The checked span covers both rounds plus LAG_TO, so a late echo of the later round is
        // still inside it. A beacon counts over its full 1440 ms, with both ends inclusive.
        val receivedReply =
            rounds.any { y ->
                y.heard &&
                    y.method != x.method &&
                    !unprovenIn(beacons, minOf(x.t0, y.t0), maxOf(x.end, y.end) + LAG_TO)
            }
        val beaconOk =
            beacons.any {
                // Another played round that got any echo, starting between x and this beacon,
                // could own the silence. x itself is excluded by identity, not by equality.
                it.proven &&
                    it.at >= x.end &&
                    !unprovenIn(beacons, x.t0, it.at) &&
                    (ackAt == null || ackAt !in x.t0..it.at) &&
                    rounds.none { y ->
                        y !== x &&
                            y.played &&
                            !y.noEcho &&
                            x.t0 <= y.t0 &&
                            y.t0 <= it.at
                    }
            }
        return receivedReply || beaconOk
    }

    fun final(r: Result, attributed: Boolean): Verdict = if (r.noEcho && attributed) Verdict.NONE else r.verdict

    /** An unclear first round is tried once more, unless no echo came
     * back or the control window was echoed. */
    fun retry(r: Result, round: Int, controlFailed: Boolean): Boolean =
        r.verdict == Verdict.UNCLEAR && !r.noEcho && round == 1 && !controlFailed

    /** A failed control turns every HEARD into UNCLEAR. */
    fun finish(verdicts: List<Verdict>, controlFailed: Boolean): List<Verdict> =
        verdicts.map { if (!controlFailed) it else if (it == Verdict.HEARD) Verdict.UNCLEAR else it }

    /** The test's overall result word. */
    fun result(
        verdicts: List<Verdict>,
        beaconHeard: Boolean,
        noAnswer: Boolean,
        aborted: Boolean,
        nothing: Boolean,
        untried: Int = 0,
        notPlayed: Boolean = false,
    ): String =
        when {
            // Branch order decides: any HEARD passes even with noAnswer or aborted set.
            verdicts.any { it == Verdict.HEARD } -> "passed"
            noAnswer -> "no-answer"
            nothing -> "nothing-to-test"
            verdicts.isEmpty() && aborted -> "aborted"
            verdicts.isEmpty() && notPlayed -> "unclear"
            !beaconHeard && verdicts.isNotEmpty() && !verdicts.contains(Verdict.MISROUTED) -> "no-listener"
            // none-passed needs every method tried and at least one NONE. An all-MISROUTED list
            // falls through to unclear.
            untried == 0 &&
                verdicts.isNotEmpty() &&
                verdicts.all { it == Verdict.NONE || it == Verdict.MISROUTED } &&
                verdicts.any { it == Verdict.NONE } -> "none-passed"
            // Empty verdicts reach here only when notPlayed is false, so they read as aborted
            // whatever aborted says.
            verdicts.isEmpty() -> "aborted"
            else -> "unclear"
        }

    fun outcome(v: Verdict): MethodEvidence.Outcome =
        when (v) {
            Verdict.HEARD -> MethodEvidence.Outcome.TWIN_HEARD
            Verdict.NONE -> MethodEvidence.Outcome.TWIN_NONE
            Verdict.UNCLEAR -> MethodEvidence.Outcome.TWIN_UNCLEAR
            Verdict.MISROUTED -> MethodEvidence.Outcome.MISROUTED
        }

    fun fieldVerdict(v: Verdict): FieldTest.Verdict =
        when (v) {
            Verdict.HEARD -> FieldTest.Verdict.HEARD
            Verdict.NONE -> FieldTest.Verdict.NONE
            Verdict.UNCLEAR -> FieldTest.Verdict.UNCLEAR
            Verdict.MISROUTED -> FieldTest.Verdict.MISROUTED
        }

    /** The twin outcomes that settle a method. */
    private fun deciding(): Set<MethodEvidence.Outcome> =
        setOf(MethodEvidence.Outcome.TWIN_HEARD, MethodEvidence.Outcome.MISROUTED)

    fun decided(rows: List<MethodEvidence.Evidence>, fingerprint: String): Set<String> =
        passed(rows, fingerprint).toSet() +
            latest(rows, fingerprint).filterValues { it.outcome == MethodEvidence.Outcome.MISROUTED }.keys

    /**
     * The routes whose latest deciding twin row on this device was a
     * judgeable HEARD, newest first.
     */
    fun passed(rows: List<MethodEvidence.Evidence>, fingerprint: String): List<String> =
        latest(rows, fingerprint)
            .filter { (route, row) -> row.outcome == MethodEvidence.Outcome.TWIN_HEARD && judgeable(route, row.capture) }
            .entries.sortedByDescending { it.value.at }
            .map { it.key }

    /**
     * Each route's latest deciding twin row on this device. Only HEARD and MISROUTED rows decide:
     * a later NONE or UNCLEAR row never undoes an earlier HEARD, while a later MISROUTED hides it.
     */
    private fun latest(rows: List<MethodEvidence.Evidence>, fingerprint: String): Map<String, MethodEvidence.Evidence> {
        val deciding = deciding()
        return rows
            .filter { it.source == SOURCE && it.fingerprint == fingerprint && it.outcome in deciding }
            .groupBy { it.route }
            .mapValues { (_, list) -> list.maxBy { it.at } }
    }

    fun judgeable(method: String, capture: String): Boolean =
        !CallFwd.METHODS.contains(method) && !CallFwd.isCapture(capture) &&
            !HoldProbe.downlinkUnchecked(method, capture)

    fun excluded(methods: List<String>): List<String> = methods.filter { CallFwd.METHODS.contains(it) }

    /** The method to reply through: the first allowed one that is proven,
     * else played, else any. */
    fun replyMethod(order: List<String>, classes: Map<String, MethodOrder.Klass>, allowed: Collection<String>): String? {
        val usable = order.filter { it in allowed && !CallFwd.METHODS.contains(it) }
        // CallFwd methods are never picked. The result is null when no allowed method is left.
        return usable.firstOrNull { classes[it] == MethodOrder.Klass.PROVEN }
            ?: usable.firstOrNull { classes[it] == MethodOrder.Klass.PLAYED }
            ?: usable.firstOrNull()
    }

    fun timeline(events: List<HoldProbe.Event>, t0: Long, r: Result, round: Int, estimated: Boolean): JSONObject =
        JSONObject().put(
            "schedule",
            JSONArray().apply {
                for (e in events) {
                    // The schedule is flattened in threes: offset from t0, length, kind code.
                    put(e.atMs - t0)
                    put(e.lenMs)
                    put(e.kind.code)
                }
            },
        ).put("round", round).apply {
            // snrDb keeps one decimal, so 12.34 dB becomes 12.3.
            r.scan?.let { scan ->
                put("lagMs", scan.lagMs)
                    .put("coverage", JSONArray(scan.shares.map { AirProbe.round3(it) }))
                    .put("lagSpreadMs", scan.spreadMs)
                    .put("snrDb", Math.round(scan.snrDb * 10) / 10.0)
                    .put("seqMatch", AirProbe.round3(scan.mean))
                    .put("p", AirProbe.round3(r.p))
            }
            r.control?.let {
                put("controlCover", AirProbe.round3(it.share))
                    .put("ctrlTonal", AirProbe.round3(it.tonal))
            }
            r.keyed?.let { put("keyedCover", AirProbe.round3(it)) }
            if (r.wrongPath.isNotEmpty()) put("wrongPath", JSONArray(r.wrongPath))
            if (estimated) put("estimated", true)
        }

    fun heardStrength(): Int = 2
}
