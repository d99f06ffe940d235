package com.ralvotec.relio.callsound

import app.tether.helper.CallFwd
import java.util.Locale
import java.util.Random
import org.json.JSONArray

/**
 * The air test's judging: what a listener's microphone heard of the tune this phone played into
 * the call, told apart from this phone's own sound in the room, and the calibration of the
 * listener against the iPhone's melody.
 */
object AirProbe {
    const val SOURCE = "air-test"

    /** Top lag of a local scan: a phone hearing a speaker beside it. */
    const val LOCAL_MAX_MS = 300L

    /** What estimated frame times add to a lag. */
    const val EST_MS = 130L

    /** How long own sound trails its lag: half a note. */
    const val LOCAL_TAIL_MS = 60L

    /** How far past the own sound's reach a copy must come to be the far side's. */
    const val APART_MS = 40L

    /** The least reach of own sound. */
    const val NEAR_MS = 160L

    /** Top lag of any scan of the far side. */
    const val LATE_MS = 1500L

    /** Top lag at which a melody may come back. */
    const val LOOP_MAX_MS = 2500L

    /** Mean share a melody that came back, a plateau or a copy at once needs. */
    const val SHARE = 0.35

    /** Below this mean, with nothing covered, the tune was not heard. */
    const val NONE_MEAN = 0.15

    /** A control window that matches this share failed. */
    const val CTRL_MAX = 0.35

    /** A control window this tonal was noisy. */
    const val CTRL_TONAL_MAX = 0.2

    /** Share of the expected frames that must be live before a take is judged. */
    const val LIVE_MIN = 0.8

    /** How far the room may get louder than at the calibration. */
    const val ROOM_OVER_DB = 10.0

    /** Share of a remote capture's frames that may be missing. */
    const val GAP_MAX_PCT = 20

    enum class Verdict(val wire: String) { HEARD("heard"), NONE("none"), UNCLEAR("unclear") }

    /** Whether the tune was heard at all, whoever's copy it was. */
    enum class Tune(val wire: String) {
        HEARD("heard"),
        PARTLY("partly"),
        NOT("not");

        companion object {
            fun of(s: String?): Tune? = entries.firstOrNull { it.wire == s }
        }
    }

    /**
     * The listener's calibration against the iPhone's melody: whether the downlink carried it,
     * the listener's room level and lag, what this phone's own microphone heard of it, and the
     * lag at which it came back up the call.
     */
    class Calib(
        val downlink: Boolean,
        val roomLevelDb: Double,
        val iphoneLagMs: Long?,
        val downLagMs: Long?,
        /** The listener heard the melody played beside it. */
        val roomMic: Boolean,
        /** This phone's own microphone heard the melody beside it. */
        val earAudible: Boolean,
        val earLevelDb: Double,
        val localLagMs: Long?,
        /** The lag at which this phone's own microphone heard the melody off its downlink. */
        val ownLagMs: Long?,
        /** The lag of a melody that came back with every burst. */
        val loopBestMs: Long?,
        val loopLagMs: Long?,
        val loopSlackMs: Long,
        /** This phone's own microphone hears what the far side plays. */
        val androidFar: Boolean,
    ) {
        companion object {
            val NONE = Calib(false, Double.NaN, null, null, false, false, Double.NaN, null, null, null, null, 0L, false)
        }
    }

    /** How the remote capture went over a take. */
    class Remote(val gapPct: Int, val stopped: Boolean)

    /** One take of a listener's track against the bursts this phone played. */
    class Round(
        val room: KeyedMatch.Track,
        val bursts: List<KeyedMatch.Burst>,
        val t0: Long,
        val endMs: Long,
        val settled: Boolean,
        val disturbed: String?,
        val howl: Boolean,
        val remote: Remote?,
        val listener: Listener,
        val calib: Calib,
        val badTimes: Boolean,
        val estimated: Boolean,
        val device: Boolean,
        val control: KeyedMatch.Burst?,
    )

    class Result(
        val verdict: Verdict,
        val why: String,
        val scan: KeyedMatch.Scan?,
        val p: Double,
        /** The best share of a copy at once, this phone's own sound. */
        val near: Double?,
        val control: KeyedMatch.Control?,
        val off: Double?,
        val found: Boolean = false,
        val tune: Tune? = null,
    )

    fun localMax(est: Boolean): Long = LOCAL_MAX_MS + if (est) EST_MS else 0L

    /** The latest lag of own sound that arrives at [lag] (none measured: at once), with [slack]. */
    fun localTo(slack: Long, lag: Long?): Long = (lag ?: 0L) + slack + LOCAL_TAIL_MS

    fun localTo(est: Boolean, lag: Long?): Long = localTo(if (est) EST_MS else 0L, lag)

    fun nearTo(slack: Long): Long = NEAR_MS + slack

    /** The least lag at which a copy is the far side's, past own sound that reaches to [reach]. */
    fun heardFrom(want: Long, reach: Long?): Long = localTo(want, reach) + APART_MS

    /** The lag past [to] at which the track carries the bursts back, or null. */
    fun loop(iph: KeyedMatch.Track, bursts: List<KeyedMatch.Burst>, to: Long): Long? {
        val s = KeyedMatch.scan(iph, bursts, to + KeyedMatch.LAG_STEP_MS, LOOP_MAX_MS)
        return s.lagMs.takeIf { bursts.isNotEmpty() && s.covered >= s.need && s.mean >= SHARE }
    }

    /** The last lag past [scan]'s over which the bursts are still heard at half its share; null for a weak scan. */
    fun plateauEnd(iph: KeyedMatch.Track, bursts: List<KeyedMatch.Burst>, scan: KeyedMatch.Scan): Long? {
        if (scan.mean < SHARE) return null
        var lag = scan.lagMs
        while (lag + KeyedMatch.LAG_STEP_MS <= LOOP_MAX_MS &&
            KeyedMatch.mean(iph, bursts, lag + KeyedMatch.LAG_STEP_MS) >= scan.mean / 2) lag += KeyedMatch.LAG_STEP_MS
        return lag
    }

    /** The upper middle value; NaN for none. */
    fun median(v: List<Double>): Double = if (v.isEmpty()) Double.NaN else v.sorted()[v.size / 2]

    /** Per burst, the frames heard at [lag] before [until] after its onset, when no later copy can have come. */
    fun heads(tr: KeyedMatch.Track, bursts: List<KeyedMatch.Burst>, lag: Long, until: Long): List<KeyedMatch.Share> =
        bursts.map { b ->
            var hits = 0
            var judged = 0
            val from = b.onset + lag + KeyedMatch.EDGE_MS
            val to = minOf(b.onset + b.lenMs + lag, b.onset + until) - KeyedMatch.EDGE_MS
            if (from <= to) for (k in maxOf(0, tr.index(from))..minOf(tr.size - 1, tr.index(to))) {
                val t = tr.t0 + k * KeyedMatch.HOP_MS
                val want = KeyedMatch.expected(b, t, lag)
                if (t < from || t > to || tr.note[k] == KeyedMatch.GAP || want < 0) continue
                judged++
                if (tr.note[k] == want) hits++
            }
            KeyedMatch.Share(hits, judged)
        }

    /** The quietest fifth of the live frames in [t0]..[end] away from the bursts and [lagTo] after them. */
    fun roomFloor(tr: KeyedMatch.Track, bursts: List<KeyedMatch.Burst>, t0: Long, end: Long, lagTo: Long): Double {
        val v = ArrayList<Double>()
        for (k in maxOf(0, tr.index(t0))..minOf(tr.size - 1, tr.index(end))) {
            val t = tr.t0 + k * KeyedMatch.HOP_MS
            if (!tr.live[k] || tr.rms[k].isNaN() || bursts.any { t >= it.onset - 100L && t <= it.onset + it.lenMs + lagTo }) continue
            v.add(tr.rms[k])
        }
        v.sort()
        return if (v.isEmpty()) Double.NaN else v[(v.size * KeyedMatch.FLOOR_PCT).toInt()]
    }

    /**
     * Why the take can't be judged, or null: nothing played, the tune was unsettled, disturbed or
     * howled, the remote capture stopped or had gaps, the listener was not shown to hear, frames
     * were missing, the times were estimated or the room got louder than at the calibration.
     */
    fun pre(
        track: KeyedMatch.Track, bursts: List<KeyedMatch.Burst>, t0: Long, endMs: Long,
        settled: Boolean, disturbed: String?, howl: Boolean, remote: Remote?, iphone: Boolean,
        roomDb: Double, hears: Boolean, estimated: Boolean = false,
    ): String? {
        val who = if (iphone) "the iPhone" else "this phone's microphone"
        if (bursts.isEmpty()) return "no burst was played"
        if (settled) return "the tune's track was settled while it played"
        disturbed?.let { return it }
        if (howl) return "a howl stopped the tune"
        if (remote != null && remote.stopped) return "the iPhone stopped listening"
        if (remote != null && remote.gapPct > GAP_MAX_PCT) return "the iPhone's frames had ${remote.gapPct} % gaps"
        if (!hears) return "$who was not shown to hear"
        val (live, _) = KeyedMatch.live(track, t0, endMs + LATE_MS)
        if (live < (endMs + LATE_MS - t0) / KeyedMatch.HOP_MS * LIVE_MIN) return "frames were missing"
        if (estimated) return "the tune's times were estimated"
        val floor = roomFloor(track, bursts, t0, endMs + LATE_MS, LATE_MS)
        if (!roomDb.isNaN() && !floor.isNaN() && floor > roomDb + ROOM_OVER_DB) return "the room got louder than at the check"
        return null
    }

    fun controlFailed(c: KeyedMatch.Control): Boolean = c.share >= CTRL_MAX

    fun controlNoisy(c: KeyedMatch.Control): Boolean = c.judged > 0 && c.tonal >= CTRL_TONAL_MAX

    /** Whether [scan] covers its bursts beyond chance. */
    private fun clear(
        tr: KeyedMatch.Track, bursts: List<KeyedMatch.Burst>, scan: KeyedMatch.Scan, from: Long, to: Long,
        rnd: Random, permutations: Int,
    ): Boolean = bursts.isNotEmpty() && scan.covered >= scan.need &&
        KeyedMatch.pValue(tr, scan.mean, bursts.minOf { it.onset } - KeyedTune.TIMING.first, bursts.size,
            from, to, rnd, permutations) < 0.01

    /**
     * Calibrates the listener's track [iph], the downlink [down] and this phone's own microphone
     * [own] against the iPhone's melody [bursts], with the spans [cut] left out of the listener's
     * track.
     */
    fun calibrateIphone(
        iph: KeyedMatch.Track, down: KeyedMatch.Track, bursts: List<KeyedMatch.Burst>,
        own: KeyedMatch.Track, cut: List<LongRange>, remote: Remote?,
        rnd: Random, permutations: Int = 500,
    ): Calib {
        if (bursts.isEmpty()) return Calib.NONE
        val tr = if (cut.isEmpty()) iph else iph.without(cut)
        val end = bursts.maxOf { it.onset + it.lenMs }
        val local = KeyedMatch.scan(tr, bursts, -20L, localMax(tr.est))
        val roomMic = remote?.stopped != true && clear(tr, bursts, local, -20L, localMax(tr.est), rnd, permutations)
        val iLag = local.lagMs.takeIf { roomMic }
        val room = roomFloor(tr, bursts, bursts.minOf { it.onset } - 2000L, end + LATE_MS, (iLag ?: 0L) + 120L)
        val d = KeyedMatch.scan(down, bursts, -20L, LATE_MS)
        val downlink = clear(down, bursts, d, -20L, LATE_MS, rnd, permutations)
        val back = if (roomMic) loop(tr, bursts, localTo(tr.est, iLag)) else null
        val best = back?.takeIf { KeyedMatch.scan(tr, bursts, it, it).covered == bursts.size }
        val heard = own.frames > 0 && clear(own, bursts, KeyedMatch.scan(own, bursts, -20L, localMax(own.est)),
            -20L, localMax(own.est), rnd, permutations)
        val ownLocal = KeyedMatch.scan(own, bursts, -20L, localMax(own.est)).lagMs.takeIf { heard }
        val ownLag = if (own.frames > 0 && downlink) {
            val from = d.lagMs
            val s = KeyedMatch.scan(own, bursts, from, from + localMax(own.est))
            s.lagMs.takeIf { clear(own, bursts, s, from, from + localMax(own.est), rnd, permutations) }
        } else null
        return Calib(
            downlink, room, iLag, d.lagMs.takeIf { downlink }, roomMic, heard,
            ownLocal?.let { KeyedMatch.noteLevel(own, bursts, it) } ?: Double.NaN, ownLocal, ownLag,
            best, back, tr.slackMs, ownLag != null,
        )
    }

    /**
     * Judges one take: heard when the bursts are covered beyond chance at a lag past this phone's
     * own sound, with a quiet control window and no copy at once; not heard when nothing came
     * anywhere; unclear otherwise.
     */
    fun judge(r: Round, rnd: Random, permutations: Int = 500): Result {
        pre(r.room, r.bursts, r.t0, r.endMs, r.settled, r.disturbed, r.howl, r.remote,
            r.listener == Listener.IPHONE_MIC, r.calib.roomLevelDb, r.calib.roomMic, r.badTimes || r.estimated,
        )?.let { return Result(Verdict.UNCLEAR, it, null, 1.0, null, null, null) }
        val want = r.room.slackMs
        val from = heardFrom(want, r.calib.iphoneLagMs ?: r.calib.localLagMs ?: LOCAL_MAX_MS)
        val scan = KeyedMatch.scan(r.room, r.bursts, from, LATE_MS)
        val p = if (scan.covered < 1) 1.0
            else KeyedMatch.pValue(r.room, scan.mean, r.t0, r.bursts.size, from, LATE_MS, rnd, permutations)
        val near = KeyedMatch.maxMean(r.room, r.bursts, -20L, from - KeyedMatch.LAG_STEP_MS)
        val control = r.control?.let { KeyedMatch.control(r.room, it, scan.lagMs) }
        val heard = scan.covered >= scan.need && p < 0.01
        val tune = when {
            heard || KeyedMatch.scan(r.room, r.bursts, -20L, LATE_MS).let { it.covered >= it.need } -> Tune.HEARD
            scan.covered > 0 || near >= SHARE -> Tune.PARTLY
            else -> Tune.NOT
        }
        val detail = "lag ${scan.lagMs} ms, ${scan.covered} of ${r.bursts.size} bursts, p " +
            String.format(Locale.ROOT, "%.3f", p) + ", at once ${Math.round(near * 100)} %"
        fun res(v: Verdict, why: String) = Result(v, "$why ($detail)", scan, p, near, control, null, heard, tune)
        return when {
            heard && control != null && controlFailed(control) -> res(Verdict.UNCLEAR, "the control window matched too")
            heard && control != null && controlNoisy(control) -> res(Verdict.UNCLEAR, "something sounded in the silent window")
            heard && near >= SHARE -> res(Verdict.UNCLEAR, "a copy came at once too")
            heard -> res(Verdict.HEARD, "heard from the far loudspeaker")
            scan.covered == 0 && scan.mean < NONE_MEAN && near < SHARE -> res(Verdict.NONE, "not heard")
            else -> res(Verdict.UNCLEAR, "not heard clearly")
        }
    }

    /** The best tune word among a run's route rows, or null when none has one. */
    fun tuneOf(routes: JSONArray): Tune? =
        (0 until routes.length()).mapNotNull { Tune.of(routes.optJSONObject(it)?.optString("tune")) }.minByOrNull { it.ordinal }

    /** Methods the listener can't judge and that go to the ear: forwarding ones, unless the iPhone can take their OFF take. */
    fun excluded(methods: List<String>, listener: Listener, fwd: AirPlan.Fwd): List<String> =
        methods.filter { CallFwd.isMethod(it) && (listener != Listener.IPHONE_MIC || !fwd.ok) }

    /** A NONE says a route failed only when the listener was shown to hear it. */
    fun noneCounts(e: MethodEvidence.Evidence): Boolean =
        e.outcome == MethodEvidence.Outcome.AIR_NONE && e.strength >= MethodEvidence.Outcome.AIR_NONE.strength

    fun decided(rows: List<MethodEvidence.Evidence>, fingerprint: String): Set<String> = passed(rows, fingerprint).toSet()

    /** The routes whose latest deciding air row on this build heard them, newest first. */
    fun passed(rows: List<MethodEvidence.Evidence>, fingerprint: String): List<String> = rows
        .filter {
            it.source == SOURCE && it.fingerprint == fingerprint &&
                (it.outcome == MethodEvidence.Outcome.AIR_HEARD || it.outcome == MethodEvidence.Outcome.MISROUTED ||
                    noneCounts(it))
        }
        .groupBy { it.route }
        .mapNotNull { (route, list) ->
            list.maxByOrNull { it.at }?.takeIf { it.outcome == MethodEvidence.Outcome.AIR_HEARD && !AirFwd.waits(it) }
                ?.let { route to it.at }
        }
        .sortedByDescending { it.second }
        .map { it.first }

    fun round3(d: Double): Double = Math.round(d * 1000.0) / 1000.0
}
