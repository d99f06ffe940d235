package com.ralvotec.relio.settings

import android.os.Build

import app.tether.R
import app.tether.TetherApp
import app.tether.helper.MicLadder
import app.tether.helper.MicPath

import com.ralvotec.relio.callsound.MicCheck
import com.ralvotec.relio.callsound.MicPrivacy

/**
 * Texts for the mic page, backed by a cached reading of the mic verdict and
 * the last call.
 */
object MicText {

    /**
     * Reads the verdict and the last-call notes off the main thread and calls
     * [changed] only when something differs from the cached reading.
     */
    fun refresh(app: TetherApp, changed: () -> Unit) {
        Thread({
            val mic = app.hub.audio.mic
            // Any throw counts as no verdict.
            val s = try { MicPrivacy.Live.say(app, app.hub.audio.verdictNet(), mic) } catch (_: Throwable) { null }
            val last = MicPrivacy.Live.lastCall(app)
            val fp = Build.FINGERPRINT ?: ""
            val now = System.currentTimeMillis()
            val heard = MicPrivacy.mayBeSaid(last, fp, now)
            val n = MicPrivacy.noted(last, fp, now)
            // changed runs on this background thread, so callers must post UI work themselves. It
            // runs only when a value differs.
            if (s != say || mic != lastMic || heard != mayBeSaid || n != noted) {
                lastMic = mic
                say = s
                mayBeSaid = heard
                noted = n
                changed()
            }
        }, "mic-text").apply { isDaemon = true }.start()
    }

    @Volatile var mayBeSaid: Boolean = false
        private set
    @Volatile var noted: MicPrivacy.After? = null
        private set

    /** Records that the mic was said, then refreshes the cached reading. */
    fun say(app: TetherApp, changed: () -> Unit) {
        Thread({
            MicPrivacy.Live.say(app)
            // The refresh comes after the record, so mayBeSaid and noted reflect it.
            refresh(app, changed)
        }, "mic-said").apply { isDaemon = true }.start()
    }

    // The cached verdict and the mic option it was read for.
    @Volatile private var say: MicPrivacy.Say? = null
    @Volatile private var lastMic: MicPath.Setting? = null

    /** The cached verdict, only if it was read for [mic]. */
    private fun sayOf(mic: MicPath.Setting): MicPrivacy.Say? =
        if (lastMic == mic) say else null

    fun auto(
        why: String?,
        s: MicPrivacy.Say? = sayOf(MicPath.Setting.AUTO),
    ): Int = when {
        // The ladder's mute reasons outrank the verdict. MIC_HEARD counts only when there is no
        // verdict.
        why == MicLadder.Why.MUTE_FAILED.wire -> R.string.mn_mic_auto_failed
        why == MicLadder.Why.MUTE_SILENCES.wire -> R.string.mn_mic_auto_silences
        s == MicPrivacy.Say.SILENT -> R.string.mn_mic_auto
        s == MicPrivacy.Say.CANT -> R.string.mic_note_cant
        s == MicPrivacy.Say.HEARD -> R.string.mic_note_heard
        why == MicLadder.Why.MIC_HEARD.wire -> R.string.mic_note_heard
        else -> R.string.mic_note_unknown
    }

    fun mute(s: MicPrivacy.Say? = sayOf(MicPath.Setting.MUTE)): Int = when (s) {
        MicPrivacy.Say.SILENT -> R.string.mn_mic_mute
        MicPrivacy.Say.CANT -> R.string.mic_note_cant
        MicPrivacy.Say.HEARD -> R.string.mic_note_heard
        else -> R.string.mic_note_mute_unknown
    }

    fun footer(
        mic: MicPath.Setting,
        s: MicPrivacy.Say? = sayOf(mic),
    ): Int = when {
        // OPEN has its own text whatever the verdict is.
        mic == MicPath.Setting.OPEN -> R.string.mn_mic_open
        s == MicPrivacy.Say.SILENT -> R.string.rd_mic_footer
        // MUTE without a SILENT verdict falls back to the mute-specific unknown text.
        mic == MicPath.Setting.MUTE -> R.string.mic_note_mute_unknown
        else -> R.string.mic_footer_unknown
    }

    fun said(offered: Boolean, after: MicPrivacy.After?): Int = when {
        // An offered row outranks any noted outcome.
        offered -> R.string.mic_said_footer
        after == MicPrivacy.After.OTHER -> R.string.mic_said_done
        after == MicPrivacy.After.MIXED -> R.string.mic_said_mixed
        else -> R.string.mic_said_same
    }

    /**
     * The result line for a check, and whether it is worth reporting; null
     * when there is no result.
     */
    fun result(s: MicCheck.Said?): Pair<Int, Boolean>? = when (s?.say) {
        MicPrivacy.Say.SILENT -> R.string.mic_res_silent to true
        MicPrivacy.Say.CANT -> R.string.mic_res_cant to true
        MicPrivacy.Say.HEARD -> R.string.mic_res_heard to true
        // UNKNOWN still gets a line but is marked not worth reporting.
        MicPrivacy.Say.UNKNOWN -> R.string.mic_res_unknown to false
        null -> null
    }
}
