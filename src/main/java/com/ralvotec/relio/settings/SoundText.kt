/*
 * Turns call-sound state into what the settings screens show: a mark name, a color, a headline, a
 * sentence and a button label. It serves two inputs. A live SoundVerdict.Status token feeds
 * symbol, color, headline, button and sentence, which header(SettingsPage, …) combines into one
 * card. A finished SoundResult.Run goes through result into a SoundResult, whose verdict feeds
 * title, symbol, color and sentence, which header(SettingsUi, …) combines the same way. The object
 * keeps no state of its own; it only reads AdbdKeepLive, SoundVerdictLive and the context's
 * resources. Method names are wrapped in Unicode directional isolates so their letters keep their
 * order inside right-to-left text.
 */
package com.ralvotec.relio.settings

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import app.tether.R
import com.ralvotec.relio.AdbdKeepLive
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.SoundVerdictLive
import com.ralvotec.relio.callsound.AirFwd
import com.ralvotec.relio.callsound.AirProbe
import com.ralvotec.relio.callsound.FieldTest
import com.ralvotec.relio.callsound.Listener
import com.ralvotec.relio.callsound.MethodLetters
import com.ralvotec.relio.callsound.SoundResult
import com.ralvotec.relio.callsound.SoundVerdict
import java.util.Date

/**
 * The words every screen shows about the call-sound test, kept in one
 * place.
 */
object SoundText {

    /** What the button on a verdict does. */
    enum class Button { NONE, TEST, TEST_AGAIN, FIX, RESTART, OPEN }

    /** The mark shown before a live verdict; none while starting. */
    fun symbol(t: SoundVerdict.Token): String? = when (t) {
        // Each entry is a mark name, not a drawable id; STARTING gives null so the card shows no
        // mark while the sound path is coming up.
        SoundVerdict.Token.WORKS -> "status_check"
        SoundVerdict.Token.LIKELY -> "status_check_outline"
        SoundVerdict.Token.UNTESTED -> "status_question"
        SoundVerdict.Token.DOUBT -> "status_exclaim"
        SoundVerdict.Token.ONE_WAY -> "ear"
        SoundVerdict.Token.SETUP -> "status_triangle"
        SoundVerdict.Token.STOPPED -> "status_octagon"
        SoundVerdict.Token.STARTING -> null
        SoundVerdict.Token.UNAVAILABLE -> "status_nosign"
        SoundVerdict.Token.TESTING -> "waveform"
    }

    /**
     * Tokens with no branch here, namely UNTESTED, STARTING and UNAVAILABLE, fall to gray through
     * the else.
     */
    fun color(t: SoundVerdict.Token): Int = when (t) {
        SoundVerdict.Token.WORKS, SoundVerdict.Token.LIKELY -> R.color.relio_green
        SoundVerdict.Token.DOUBT, SoundVerdict.Token.ONE_WAY, SoundVerdict.Token.SETUP -> R.color.relio_orange
        SoundVerdict.Token.STOPPED -> R.color.relio_red
        SoundVerdict.Token.TESTING -> R.color.relio_tint
        else -> R.color.relio_gray
    }

    /**
     * This when is exhaustive and has no else, so a new Token value will not compile until it is
     * given a headline here and in symbol, button and sentence.
     */
    fun headline(t: SoundVerdict.Token): Int = when (t) {
        SoundVerdict.Token.WORKS -> R.string.rd_people_hear_you
        SoundVerdict.Token.LIKELY -> R.string.rd_probably_works
        SoundVerdict.Token.UNTESTED -> R.string.rd_not_tested_yet
        SoundVerdict.Token.DOUBT -> R.string.rd_check_call_sound
        SoundVerdict.Token.ONE_WAY -> R.string.rd_one_way
        SoundVerdict.Token.SETUP -> R.string.rd_sound_needs_you
        SoundVerdict.Token.STOPPED -> R.string.rd_sound_stopped
        SoundVerdict.Token.STARTING -> R.string.st_cs_starting
        SoundVerdict.Token.UNAVAILABLE -> R.string.st_cs_unavailable
        SoundVerdict.Token.TESTING -> R.string.rd_test_running
    }

    fun button(s: SoundVerdict.Status): Button = when (s.token) {
        SoundVerdict.Token.WORKS -> Button.TEST_AGAIN
        SoundVerdict.Token.LIKELY, SoundVerdict.Token.UNTESTED, SoundVerdict.Token.DOUBT,
        SoundVerdict.Token.ONE_WAY -> Button.TEST
        SoundVerdict.Token.SETUP -> Button.FIX
        // A restart already under way offers no second one.
        SoundVerdict.Token.STOPPED -> if (s.why == "call-sound-restart") Button.NONE else Button.RESTART
        SoundVerdict.Token.STARTING, SoundVerdict.Token.UNAVAILABLE -> Button.NONE
        SoundVerdict.Token.TESTING -> Button.OPEN
    }

    /** The line under a live verdict's headline, or null when there is nothing to add. */
    fun sentence(ctx: Context, s: SoundVerdict.Status): String? {
        fun t(id: Int, vararg args: Any): String = ctx.getString(id, *args)
        // Stays null when the status has no time, and each branch below then picks the wording
        // without a date.
        val day = s.at?.let { day(ctx, it) }
        return when (s.token) {
            // A person's confirmation and a test's confirmation use different dated wording; any
            // By other than PERSON counts as a test.
            SoundVerdict.Token.WORKS ->
                if (day == null) t(R.string.rd_confirmed)
                else t(
                    if (s.by == SoundVerdict.By.PERSON) R.string.rd_confirmed_by_you
                    else R.string.rd_confirmed_by_test,
                    day
                )
            // Only the two microphone listeners get the heard-by-test sentence; any other By,
            // including null, gets the plain likely sentence.
            SoundVerdict.Token.LIKELY -> t(
                if (s.by != SoundVerdict.By.IPHONE_MIC && s.by != SoundVerdict.By.ANDROID_MIC) R.string.rd_likely_sentence
                else R.string.rd_heard_by_test_sentence
            )
            SoundVerdict.Token.UNTESTED -> t(R.string.rd_untested_sentence)
            SoundVerdict.Token.DOUBT ->
                if (day == null) t(R.string.rd_doubt_sentence_plain)
                else t(R.string.rd_doubt_sentence, day)
            SoundVerdict.Token.ONE_WAY -> t(R.string.rd_one_way_sentence)
            SoundVerdict.Token.SETUP, SoundVerdict.Token.STOPPED ->
                s.why?.let { HealthText.secondLine(it) }?.let { t(it) }
            SoundVerdict.Token.STARTING ->
                if (AdbdKeepLive.recovering()) t(R.string.cs_coming_back) else null
            SoundVerdict.Token.UNAVAILABLE -> t(R.string.rd_unavailable_sentence)
            SoundVerdict.Token.TESTING ->
                s.running?.let { t(R.string.ht_progress, it.step, it.of) }
                    ?: t(R.string.rd_testing_sentence)
        }
    }

    /**
     * The line saying whether the test tune was heard, or null when a held
     * run could not tell.
     */
    fun heard(r: SoundResult.Run): Int? {
        // A held run in which the person could not tell outranks the tune result, so the caller
        // falls back to its own wording.
        if (r.results.any { it.by == Listener.HOLD && SoundResult.word(it) == SoundResult.Word.COULDNT_TELL })
            return null
        // A heard tune is credited to the iPhone only when it listened; every other listener gets
        // the phone wording.
        if (r.tune == AirProbe.Tune.HEARD) return if (r.listener == Listener.IPHONE_MIC) R.string.rd_tune_iphone else R.string.rd_tune_phone
        if (r.tune == AirProbe.Tune.PARTLY) return R.string.rd_tune_partly
        if (r.tune == AirProbe.Tune.NOT) return R.string.rd_tune_not
        return R.string.rd_tune_unknown
    }

    /** A method's display name, from its letters when they are known. */
    fun method(ctx: Context, id: String?): String {
        val l = MethodLetters.of(id)
        // MethodLetters.of gives letters for known ids; an unknown id is shown as it stands,
        // wrapped in first-strong isolates.
        return if (l != null) ctx.getString(R.string.rd_method, "\u2066$l\u2069") else "\u2068" + (id ?: "") + "\u2069"
    }

    /** A result word as a string resource. */
    fun word(w: SoundResult.Word): Int = when (w) {
        SoundResult.Word.HEARD -> R.string.ht_down_heard
        SoundResult.Word.BY_TEST -> R.string.rd_heard_by_test
        SoundResult.Word.HERE -> R.string.rd_heard_here
        SoundResult.Word.CHECKED_BY_EAR -> R.string.rd_checked_by_ear
        SoundResult.Word.NOT_HEARD -> R.string.ht_v_none
        SoundResult.Word.NOT_SURE -> R.string.rd_not_sure_yet
        SoundResult.Word.COULDNT_TELL -> R.string.cs_test_unsure
        SoundResult.Word.WRONG_PATH -> R.string.auto_wrong_path
        SoundResult.Word.NOT_TRIED -> R.string.ft_v_not_tried
    }

    /** One method's verdict as words, naming who listened where it matters. */
    fun method(m: SoundResult.Method): Int = when (SoundResult.word(m)) {
        // HEARD and COULDNT_TELL name the iPhone or this phone as the listener; any other
        // listener, and every other word, uses the plain word from word().
        SoundResult.Word.HEARD -> when (m.by) {
            Listener.IPHONE_MIC -> R.string.rd_heard_by_iphone
            Listener.ANDROID_MIC -> R.string.rd_heard_by_this_phone
            else -> word(SoundResult.word(m))
        }
        SoundResult.Word.COULDNT_TELL -> when (m.by) {
            Listener.IPHONE_MIC -> R.string.rd_iphone_couldnt_tell
            Listener.ANDROID_MIC -> R.string.rd_phone_couldnt_tell
            else -> word(SoundResult.word(m))
        }
        else -> word(SoundResult.word(m))
    }

    /**
     * This when is exhaustive, so each new Verdict needs a title here and a mark in symbol below.
     */
    fun title(v: SoundResult.Verdict): Int = when (v) {
        SoundResult.Verdict.HEARD -> R.string.rd_people_hear_you
        SoundResult.Verdict.HEARD_BY_TEST -> R.string.rd_heard_by_test
        SoundResult.Verdict.HEARD_HERE -> R.string.rd_heard_here
        SoundResult.Verdict.CHECK_BY_EAR -> R.string.rd_one_more_check
        SoundResult.Verdict.COULDNT_TELL -> R.string.cs_test_unsure
        SoundResult.Verdict.NOT_HEARD -> R.string.rd_didnt_hear
        SoundResult.Verdict.KEEPS -> R.string.rd_no_other_heard
        SoundResult.Verdict.CALL_ENDED -> R.string.rd_call_ended
        SoundResult.Verdict.NOTHING_TO_TEST -> R.string.rd_nothing_left
    }

    /** How sure the verdict is, as a mark before the words. */
    fun symbol(v: SoundResult.Verdict): String = when (v) {
        SoundResult.Verdict.HEARD -> "status_check"
        SoundResult.Verdict.HEARD_BY_TEST, SoundResult.Verdict.HEARD_HERE,
        SoundResult.Verdict.KEEPS, SoundResult.Verdict.NOTHING_TO_TEST -> "status_check_outline"
        SoundResult.Verdict.CHECK_BY_EAR -> "ear"
        SoundResult.Verdict.COULDNT_TELL -> "status_question"
        SoundResult.Verdict.NOT_HEARD -> "status_exclaim"
        SoundResult.Verdict.CALL_ENDED -> "status_phone_down"
    }

    /**
     * COULDNT_TELL, KEEPS, CALL_ENDED and NOTHING_TO_TEST fall to gray through the else.
     */
    fun color(v: SoundResult.Verdict): Int = when (v) {
        SoundResult.Verdict.HEARD, SoundResult.Verdict.HEARD_BY_TEST, SoundResult.Verdict.HEARD_HERE -> R.color.relio_green
        SoundResult.Verdict.NOT_HEARD -> R.color.relio_orange
        SoundResult.Verdict.CHECK_BY_EAR -> R.color.relio_tint
        else -> R.color.relio_gray
    }

    /**
     * Why the ear had to confirm — the run's own cause.
     */
    fun earWhy(w: AirFwd.EarWhy): Int = when (w) {
        AirFwd.EarWhy.EAR_ONLY -> R.string.rd_only_you
        AirFwd.EarWhy.ROUTE -> R.string.rd_ear_why_route
        AirFwd.EarWhy.OWN_SPEAKER -> R.string.rd_ear_why_speaker
        AirFwd.EarWhy.MIC_OPEN -> R.string.rd_ear_why_mic
        AirFwd.EarWhy.CANT_LISTEN -> R.string.rd_ear_why_cant_listen
    }

    /**
     * main builds the verdict's own sentence; when SoundResult.keepsToo holds, a second sentence
     * naming r.keeps is added after a space.
     */
    fun sentence(ctx: Context, r: SoundResult.Run, v: SoundResult, ear: Boolean = false): String {
        val main = main(ctx, r, v, ear)
        // Also name the method that other calls keep.
        return if (SoundResult.keepsToo(r, v))
            main + " " + ctx.getString(R.string.rd_calls_keep, "\u2068" + method(ctx, r.keeps) + "\u2069")
        else main
    }

    private fun main(ctx: Context, r: SoundResult.Run, v: SoundResult, ear: Boolean): String {
        val passed = "\u2068" + method(ctx, r.passed
            ?: r.results.firstOrNull { it.verdict == FieldTest.Verdict.HEARD }?.id) + "\u2069"
        return when (v.verdict) {
            SoundResult.Verdict.HEARD -> {
                // The listener picks the opening sentence, and the first-used note is always added
                // after it.
                val played = ctx.getString(when (v.by) {
                    Listener.IPHONE_MIC -> R.string.rd_heard_by_iphone_sentence
                    Listener.HOLD -> R.string.rd_you_heard_it
                    else -> R.string.rd_heard_by_phone_sentence
                })
                played + " " + ctx.getString(R.string.rd_used_first)
            }
            SoundResult.Verdict.HEARD_BY_TEST -> ctx.getString(R.string.rd_heard_by_test_sentence)
            // The checks run in this order, so a run with leads false and keeps set gets
            // rd_heard_plain, because the keeps check comes before the leads-false check.
            SoundResult.Verdict.HEARD_HERE -> if (r.uplinkOnly) ctx.getString(R.string.ht_result_passed_uplink, passed)
            else if (r.unconfirmed) ctx.getString(R.string.air_result_unconfirmed, passed)
            else if (r.leads == true) ctx.getString(R.string.ht_result_passed, passed)
            else if (r.keeps != null) ctx.getString(R.string.rd_heard_plain, passed)
            else if (r.leads == false) ctx.getString(R.string.ht_result_passed_other, passed)
            else ctx.getString(R.string.rd_heard_plain, passed)
            // When heard(r) gives a line, the run's ear reason replaces it if there is one, and
            // ear adds the ask-again note; when heard gives null, the run's fault flag picks
            // not-played, else the hold tip.
            SoundResult.Verdict.CHECK_BY_EAR -> heard(r)?.let { word ->
                val why = r.earWhy?.let { earWhy(it) } ?: word
                val tail = if (ear) " " + ctx.getString(R.string.rd_ear_again) else ""
                ctx.getString(why) + tail
            } ?: if (r.fault) ctx.getString(R.string.rd_not_played) else ctx.getString(R.string.rd_hold_tip)
            // An iPhone-side reason comes first; otherwise the run's result, then its flags.
            SoundResult.Verdict.COULDNT_TELL -> iphoneWhy(r.why)
                ?.let { ctx.getString(it) }
                ?: ctx.getString(when (r.result) {
                    // A missing result and an unknown result both use the same flag order: away,
                    // then fault, then hold, then twin, else the speaker tip.
                    null -> when { r.away -> R.string.rd_left_screen; r.fault -> R.string.rd_not_played; r.hold -> R.string.rd_hold_tip; r.twin -> R.string.twin_may_not_hear; else -> R.string.rd_speaker_tip }
                    "not-on-speaker" -> R.string.rd_not_on_speaker
                    "helper-too-old" -> R.string.auto_needs_update
                    "feedback" -> R.string.air_result_feedback
                    "mic-off" -> R.string.air_result_mic_off
                    "no-listener" -> R.string.twin_no_listener
                    "unattended" -> R.string.rd_button_not_held
                    "cannot-listen" -> R.string.rd_cannot_listen
                    else -> if (r.away) R.string.rd_left_screen else if (r.fault) R.string.rd_not_played else if (r.hold) R.string.rd_hold_tip else if (r.twin) R.string.twin_may_not_hear else R.string.rd_speaker_tip
                })
            SoundResult.Verdict.NOT_HEARD -> ctx.getString(R.string.rd_keeps_last)
            SoundResult.Verdict.KEEPS -> ctx.getString(R.string.rd_calls_keep, "\u2068" + method(ctx, r.keeps) + "\u2069")
            // The order matters: a "no-answer" result wins over any why, and the two SIM reasons
            // win over brokenOff.
            SoundResult.Verdict.CALL_ENDED -> ctx.getString(when {
                r.result == "no-answer" -> R.string.ht_result_no_answer
                r.why == "sim-gone" -> R.string.ts_refused_gone
                r.why == "wrong-sim" -> R.string.ts_refused_wrong
                r.brokenOff -> R.string.rd_stopped_early
                else -> R.string.ht_result_aborted
            })
            SoundResult.Verdict.NOTHING_TO_TEST -> ctx.getString(R.string.ht_result_nothing)
        }
    }

    /**
     * The reason the iPhone could not hear the test, or null when the reason
     * given is not an iPhone one.
     */
    fun iphoneWhy(why: String?): Int? {
        // Any why that starts with "iphone-" always gives a resource, since unknown suffixes map
        // to the generic iPhone reason; only other or null reasons give null.
        if (why == null || !why.startsWith("iphone-")) return null
        return when (why.removePrefix("iphone-")) {
            "stopped" -> R.string.rd_why_iphone_stopped
            "busy-call" -> R.string.rd_why_iphone_call
            "background" -> R.string.rd_why_iphone_background
            "mic-denied" -> R.string.rd_why_iphone_mic
            "mic-off" -> R.string.rd_why_iphone_silent
            "no-frames" -> R.string.rd_why_iphone_frames
            "link" -> R.string.rd_why_iphone_link
            "slow" -> R.string.rd_why_iphone_slow
            "route" -> R.string.rd_why_iphone_route
            else -> R.string.rd_why_iphone_other
        }
    }

    /**
     * How the run listened.
     */
    fun mode(r: SoundResult.Run): Int = when {
        // A twin run wins over every other mode; an air run whose mode is "auto+manual" counts as
        // both, and a run that is neither air nor hold gets the line row.
        r.twin -> R.string.twin_title
        r.air && r.mode == "auto+manual" -> R.string.rd_mode_both
        r.air -> R.string.rd_automatic
        r.hold -> R.string.rd_manual
        else -> R.string.ht_line_row
    }

    /** Whether a heard method passes the gate on its own; currently none does. */
    fun gatePassed(by: Listener?, method: String? = null): Boolean {
        return false
    }

    /** The result a run earns, judged from its first heard method. */
    fun result(r: SoundResult.Run): SoundResult {
        // The first HEARD result supplies the listener and id passed to gatePassed; with no heard
        // result both are null.
        val w = r.results.firstOrNull { it.verdict == FieldTest.Verdict.HEARD }
        return SoundResult.make(r, gatePassed(w?.by, w?.id))
    }

    fun header(
        ui: SettingsUi,
        r: SoundResult.Run,
        button: String? = null,
        second: String? = null,
        ear: Boolean = false,
    ): HeaderCard.State {
        // The result is worked out once, and its verdict drives the mark, color and title so they
        // all agree with the sentence.
        val v = result(r)
        val c = ui.activity
        return HeaderCard.State(
            symbol = symbol(v.verdict),
            color = c.getColor(color(v.verdict)),
            title = c.getString(title(v.verdict)),
            sentence = sentence(c, r, v, ear),
            button = button,
            second = second,
        )
    }

    /**
     * Shows only the date, with no time, in the device's locale format.
     */
    fun day(ctx: Context, at: Long): String =
        DateUtils.formatDateTime(ctx, at, DateUtils.FORMAT_SHOW_DATE)

    /** Only the time when it is today, otherwise the day and time. */
    fun dayAndTime(ctx: Context, at: Long): String =
        if (DateUtils.isToday(at))
            /**
             * Today's times show only the clock time in the user's 12- or 24-hour format; other
             * days go to HealthText.when_.
             */
            ctx.getString(R.string.rd_today_at, DateFormat.getTimeFormat(ctx).format(Date(at)))
        else HealthText.when_(ctx, at)

    fun header(p: SettingsPage, status: SoundVerdict.Status?, restarting: Boolean, second: String?): HeaderCard.State {
        val c = p.activity
        // With no status yet, the card shows a checking title with no mark, no sentence and color
        // 0, which is a raw value rather than a resource looked up through getColor.
        if (status == null) {
            return HeaderCard.State(symbol = null, color = 0, title = p.s(R.string.rd_checking), sentence = null)
        }
        // TESTING is not counted as busy, so the open-test button stays usable during the test's
        // own call.
        val busy = p.inCall() && status.token != SoundVerdict.Token.TESTING
        val barred = status.why == "call-sound-wifi"
        val action = button(status)
        // Turns the chosen action into its label; FIX with no why gives no label, so the card then
        // has no button.
        val button = when (action) {
            SoundText.Button.TEST -> p.s(R.string.cs_test_row)
            SoundText.Button.TEST_AGAIN -> p.s(R.string.rd_test_again)
            SoundText.Button.FIX -> status.why?.let { p.s(HealthText.fixTitle(it)) }
            SoundText.Button.RESTART -> p.s(R.string.st_fix_restart_call_sound)
            SoundText.Button.OPEN -> p.s(R.string.rd_open_test)
            SoundText.Button.NONE -> null
        }
        // During a call the button waits, so the sentence says when it is available.
        return HeaderCard.State(
            symbol = symbol(status.token),
            color = c.getColor(color(status.token)),
            title = p.s(headline(status.token)),
            sentence = if (busy && button != null && !barred) p.s(R.string.st_available_after_call) else sentence(c, status),
            button = button,
            showIcon = (!busy || barred) && !restarting,
            spin = action == SoundText.Button.TEST_AGAIN,
            busy = restarting,
            second = second,
        )
    }

    /** The automatic method's value line, naming the method once one is known. */
    fun methodValue(p: SettingsPage): String {
        // Once SoundVerdictLive knows the automatic method, its name goes in a left-to-right
        // isolate inside the value; until then the line is just the plain automatic label.
        val m = SoundVerdictLive.method()
        if (m != null) {
            val value = "\u2066$m\u2069"
            return p.s(R.string.rd_automatic_method, value)
        }
        return p.s(R.string.rd_automatic)
    }
}
