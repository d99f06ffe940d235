package com.ralvotec.relio

import android.content.Context

import app.tether.R
import com.ralvotec.relio.callsound.AirHandoff
import com.ralvotec.relio.callsound.CallSoundScreen

/** The air test's words on the run screen: the instruction per line and the live announcement. */
object AirText {

    /** The instruction for what the screen shows. */
    fun line(ctx: Context, r: CallSoundScreen.Running): String = ctx.getString(lineId(r))

    private fun lineId(r: CallSoundScreen.Running): Int = when (r.line) {
        CallSoundScreen.Line.CALLING -> R.string.ht_ph_ringing
        CallSoundScreen.Line.ANSWER -> R.string.rd_step_answer
        CallSoundScreen.Line.SPEAKER -> R.string.air_ph_speaker
        CallSoundScreen.Line.OPENING_IPHONE -> R.string.rd_run_opening_iphone
        CallSoundScreen.Line.IPHONE_TUNE -> R.string.rd_run_iphone_tune
        CallSoundScreen.Line.ANDROID_TUNE -> R.string.rd_run_phone_tune
        CallSoundScreen.Line.SAY_WORDS -> R.string.air_ph_speak
        CallSoundScreen.Line.PREPARING -> R.string.ht_ph_prepare
        CallSoundScreen.Line.LISTENING -> R.string.rd_run_listening
        CallSoundScreen.Line.HOWL -> R.string.rd_run_howl
        CallSoundScreen.Line.OFFER -> when (r.offer?.why) {
            AirHandoff.Why.CANT_LISTEN -> R.string.rd_offer_cant_listen
            AirHandoff.Why.FOUND -> R.string.rd_offer_found
            else -> R.string.rd_offer_question
        }
        CallSoundScreen.Line.HOLD_WHEN_HEARD -> R.string.ht_ph_listen
        CallSoundScreen.Line.DONE -> R.string.rd_run_ending
    }

    /** Every string [line] can show. */
    val LINES: List<Int> = listOf(
        R.string.ht_ph_ringing,
        R.string.rd_step_answer,
        R.string.air_ph_speaker,
        R.string.rd_run_opening_iphone,
        R.string.rd_run_iphone_tune,
        R.string.rd_run_phone_tune,
        R.string.air_ph_speak,
        R.string.ht_ph_prepare,
        R.string.rd_run_listening,
        R.string.rd_run_howl,
        R.string.rd_offer_cant_listen,
        R.string.rd_offer_found,
        R.string.rd_offer_question,
        R.string.ht_ph_listen,
        R.string.rd_run_ending,
    )

    /** What is listening, as announced; null when nothing is. */
    fun live(l: CallSoundScreen.Live): Int? = when (l) {
        CallSoundScreen.Live.NONE -> null
        CallSoundScreen.Live.WAIT -> R.string.rd_run_wait
        CallSoundScreen.Live.ANDROID_LISTENING -> R.string.rd_run_phone_listening
        CallSoundScreen.Live.IPHONE_LISTENING -> R.string.rd_run_iphone_listening
        CallSoundScreen.Live.IPHONE_GAPS -> R.string.rd_run_iphone_gaps
        CallSoundScreen.Live.IPHONE_PAUSED -> R.string.rd_run_paused
        CallSoundScreen.Live.OFFER_QUESTION -> R.string.rd_run_by_ear_question
        CallSoundScreen.Live.OFFER_PLAIN -> R.string.rd_check_by_ear
        CallSoundScreen.Live.HOLD_HERE -> R.string.ht_live_idle
        CallSoundScreen.Live.HOLD_ON_IPHONE -> R.string.ht_hold_iphone
    }

    /** Every string [live] can announce. */
    val LIVES: List<Int> = listOf(
        R.string.rd_run_wait,
        R.string.rd_run_phone_listening,
        R.string.rd_run_iphone_listening,
        R.string.rd_run_iphone_gaps,
        R.string.rd_run_paused,
        R.string.rd_run_by_ear_question,
        R.string.rd_check_by_ear,
        R.string.ht_live_idle,
        R.string.ht_hold_iphone,
    )
}
