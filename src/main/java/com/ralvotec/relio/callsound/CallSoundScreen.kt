package com.ralvotec.relio.callsound

/**
 * Decides what the call sound check screen shows, from the current state.
 * Plain data in, plain data out.
 */
object CallSoundScreen {

    /** The shape of the whole test, decided once, up front. */
    data class Before(
        /** The mode actually used — the user's, or Manual if Auto cannot run. */
        val mode: CallSoundMode.Mode,
        /** Offer Auto at all. */
        val autoEnabled: Boolean,
        /** Why Auto cannot run, or null when it can. */
        val autoWhy: CallSoundMode.Why?,
        /** Offer the iPhone — Auto cannot listen here and one is paired. */
        val offerIphone: Boolean,
        /** Which steps to describe: holding the phone, or over the air. */
        val steps: Steps,
        /** Show the digits — true in Manual mode. */
        val digits: Boolean,
        /** Plays better by ear. */
        val byEar: List<String>,
        /** Auto's plan from this phone's microphone would be judged by ear only. */
        val earOnly: Boolean = false,
        /** No step is left to run in the plan. */
        val done: Boolean = false,
    )

    enum class Steps { HOLD, AIR }

    fun before(
        p: CallSoundMode.Proposal,
        chosen: CallSoundMode.Mode?,
        paired: Boolean,
        all: Boolean = false,
    ): Before {
        // Always judged on this phone's microphone plan, whatever mode was chosen, so an ear-only
        // plan also disables Auto for a user who asked for it.
        val earOnly = p.autoOk &&
            p.plan(Listener.ANDROID_MIC, all)?.kind == AirPlan.Kind.EAR

        val mode = when {
            // A user's choice overrides the proposal, but still goes through the Manual fallback
            // below.
            chosen != null -> chosen
            else -> p.mode
        }.let { asked ->
            // Auto falls back to Manual when it cannot run, or when its plan is ear-only.
            if (asked == CallSoundMode.Mode.AUTO && (!p.autoOk || earOnly))
                CallSoundMode.Mode.MANUAL
            else asked
        }

        // Nothing left to run in the plan.
        val done = p.plan(
            if (mode == CallSoundMode.Mode.MANUAL) Listener.HOLD else Listener.ANDROID_MIC,
            all,
        )?.kind == AirPlan.Kind.DONE

        // Auto is greyed out both when it cannot run and when it could run but would only judge by
        // ear.
        val autoEnabled = p.autoOk && !earOnly

        return Before(
            mode = mode,
            autoEnabled = autoEnabled,
            // Why Auto cannot run, whatever mode the user chose.
            autoWhy = p.why.takeIf { !p.autoOk },
            // Offer the iPhone when Auto cannot listen here and one is paired.
            offerIphone = !p.autoOk &&
                p.why == CallSoundMode.Why.CANNOT_LISTEN && paired,
            steps = if (mode == CallSoundMode.Mode.MANUAL) Steps.HOLD else Steps.AIR,
            digits = mode == CallSoundMode.Mode.MANUAL,
            byEar = p.byEar,
            earOnly = earOnly,
            done = done,
        )
    }

    /** What the screen shows while the test runs. */
    data class Running(
        val circle: Circle,
        val line: Line,
        /** What is listening right now, for the live announcement. */
        val live: Live,
        val method: String?,
        val dots: List<Dot>,
        val offer: Offer?,
    )

    enum class Circle { WAIT, METER, HOLD, HOLD_OTHER, OFFER, SPEAK }

    enum class Dot { DONE, CURRENT, NEXT }

    enum class Live {
        /** The test is done. */
        NONE,

        /** No listening in this step — calling, answering, speaker, or opening the iPhone. */
        WAIT,

        /** This phone's microphone is listening right now. */
        ANDROID_LISTENING,

        /** The iPhone's microphone is listening right now. */
        IPHONE_LISTENING,

        /** The iPhone reports gaps in what it hears. */
        IPHONE_GAPS,

        /** The iPhone has stopped listening. */
        IPHONE_PAUSED,

        /** An offer with no reason given — asked as a question. */
        OFFER_QUESTION,

        /** An offer that states its reason. */
        OFFER_PLAIN,

        /** Manual step, held on this phone. */
        HOLD_HERE,

        /** Manual step, held on the other phone. */
        HOLD_ON_IPHONE,
    }

    data class Offer(
        val methods: List<String>,
        val leftS: Int,
        /** The test state comes from this phone. */
        val mine: Boolean,
        /** What the change is for. */
        val why: AirHandoff.Why = AirHandoff.Why.UNTOLD,
    )

    enum class Line {
        CALLING, ANSWER, SPEAKER, OPENING_IPHONE, IPHONE_TUNE, ANDROID_TUNE,
        SAY_WORDS, PREPARING, LISTENING, HOWL, OFFER, HOLD_WHEN_HEARD, DONE,
    }

    fun running(s: AirTest.AirState, now: Long): Running {
        val mine = s.from == "android"
        // Only an unanswered offer is passed to the screen; once answered, the offer box drops
        // out.
        val offer = s.offer?.takeIf { it.answer == null }

        // Any phase not listed, including an empty one, shows PREPARING.
        val line = when (s.phase) {
            "speaker" -> Line.SPEAKER
            "iphone-check" -> Line.IPHONE_TUNE
            "listen" -> Line.LISTENING
            "manual" -> Line.HOLD_WHEN_HEARD
            "iphone-mic" -> Line.OPENING_IPHONE
            "dial" -> Line.CALLING
            "done" -> Line.DONE
            "down" -> if (s.speak) Line.SAY_WORDS else Line.ANDROID_TUNE
            "howl" -> Line.HOWL
            "room" -> if (s.speak) Line.SAY_WORDS else Line.ANDROID_TUNE
            "again" -> Line.LISTENING
            "speak" -> Line.SAY_WORDS
            "ringing" -> Line.ANSWER
            "manual-again" -> Line.HOLD_WHEN_HEARD
            "manual-offer" -> Line.OFFER
            else -> Line.PREPARING
        }

        val circle = when {
            line == Line.OFFER -> Circle.OFFER
            // Check OFFER before the "manual" prefix: phase "manual-offer" starts with "manual"
            // and would otherwise show a hold circle instead of the offer.
            s.phase.startsWith("manual") ->
                if (mine) Circle.HOLD else Circle.HOLD_OTHER
            line == Line.SAY_WORDS -> Circle.SPEAK
            line in setOf(Line.CALLING, Line.ANSWER, Line.SPEAKER, Line.OPENING_IPHONE, Line.DONE) -> Circle.WAIT
            else -> Circle.METER
        }

        val live = when {
            // The offer box speaks for itself.
            line == Line.OFFER -> {
                val why = s.offer?.why ?: AirHandoff.Why.UNTOLD
                if (why == AirHandoff.Why.UNTOLD) Live.OFFER_QUESTION
                else Live.OFFER_PLAIN
            }
            // As with the circle, OFFER is matched first so "manual-offer" announces the offer,
            // not a hold.
            s.phase.startsWith("manual") ->
                if (mine) Live.HOLD_HERE else Live.HOLD_ON_IPHONE
            // DONE is tested before the WAIT circle, since DONE also draws WAIT but must announce
            // nothing.
            line == Line.DONE -> Live.NONE
            circle == Circle.WAIT -> Live.WAIT
            // This phone's microphone wins over any iPhone report, and a stopped iPhone is
            // announced before gaps.
            s.listener == Listener.ANDROID_MIC -> Live.ANDROID_LISTENING
            s.iphoneListen == RemoteListen.STOPPED -> Live.IPHONE_PAUSED
            s.iphoneListen == RemoteListen.GAPS -> Live.IPHONE_GAPS
            else -> Live.IPHONE_LISTENING
        }

        val method = s.method
        return Running(
            circle = circle,
            line = line,
            live = live,
            method = method,
            dots = dots(s.step, s.of ?: s.methods.size),
            offer = offer?.let { Offer(it.methods, it.leftS(now), mine, it.why) },
        )
    }

    fun dots(step: Int, of: Int): List<Dot> {
        // Step 0 or a total of 0 draws no dots. Step 2 of 4 gives DONE, CURRENT, NEXT, NEXT; a
        // step past the total marks every dot DONE.
        if (step < 1 || of < 1) return emptyList()
        return (1..of).map { n ->
            when {
                n < step -> Dot.DONE
                n == step -> Dot.CURRENT
                else -> Dot.NEXT
            }
        }
    }

    /** 0..1 for the bars. null when nothing is being measured. */
    fun meter(db: Double?): Float? {
        // For example -40 dB gives 0.5, -70 dB or lower gives 0 and -10 dB or higher gives 1.
        val d = db ?: return null
        // Map -70..-10 dB onto 0..1, clipped.
        return ((d + 70.0) / 60.0).coerceIn(0.0, 1.0).toFloat()
    }

    /** True when the test has stopped with methods still left to judge by ear. */
    fun leftForNext(s: AirTest.AirState): Boolean =
        !s.running && s.byEar.isNotEmpty()

    /** What the last measurement was, reduced to what the screen shows. */
    data class Result(
        val method: String,
        val verdict: FieldTest.Verdict,
        val by: Listener,
    ) {
        // Both UNCLEAR and UNSURE count as unclear.
        val unclear get() = verdict == FieldTest.Verdict.UNCLEAR || verdict == FieldTest.Verdict.UNSURE
    }

    /** The last result of each method, in the order the methods first appear. */
    fun results(s: AirTest.AirState): List<Result> =
        s.results.groupBy { it.method }.values.map { takes ->
            val last = takes.last()
            // groupBy keeps the order in which each method first appears; the last take decides.
            // Takes A, B, A give A's second result, then B.
            Result(last.method, last.verdict, last.listener)
        }
}
