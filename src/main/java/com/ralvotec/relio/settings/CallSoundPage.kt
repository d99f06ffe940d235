package com.ralvotec.relio.settings

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R
import app.tether.adb.AdbdKeep
import app.tether.helper.MicPath

import com.ralvotec.relio.AdbdKeepLive
import com.ralvotec.relio.CallSoundKeeper
import com.ralvotec.relio.CallTone
import com.ralvotec.relio.HoldTestActivity
import com.ralvotec.relio.RelioHealth
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.SoundVerdictLive
import com.ralvotec.relio.callsound.SoundResult
import com.ralvotec.relio.callsound.SoundVerdict
import com.ralvotec.relio.tutorial.TutorialTargets

/**
 * Call sound: its verdict with the test, fix or restart in the header card, the last test's two
 * readings, the microphone and voice settings, keeping call sound without Wi-Fi, and the details.
 * With [restart] set, a stopped call sound is restarted as the page opens.
 */
class CallSoundPage(host: SettingsHost, private val restart: Boolean = false) : SettingsPage(host) {
    override val key = "call-sound"
    override fun title() = s(R.string.st_call_sound)
    override fun titleAnchor(): View = header.view

    private lateinit var header: HeaderCard
    private lateinit var last: LinearLayout
    private var lastHeader: View? = null
    private lateinit var mic: SettingsUi.Row
    private lateinit var voice: SettingsUi.Row
    private lateinit var micFoot: TextView
    private lateinit var keep: LinearLayout
    private lateinit var keepRow: SettingsUi.Row
    private lateinit var keepFoot: TextView

    /** The last verdict read; a null read keeps it. */
    private var status: SoundVerdict.Status? = null
    private var restartAt = 0L
    private var drawn: Long? = null

    /** The newest test run, read off the main thread. */
    @Volatile private var run: SoundResult.Run? = null

    override fun build() {
        header = HeaderCard(ui, { act() }, { push(LearnPage(host, LearnPage.SOUND)) })
        header.button.setTag(R.id.relio_coach_target, TutorialTargets.CALL_SOUND_BUTTON)
        ui.body.addView(header.view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) })
        ui.afterGroup()

        // The newest run's readings; its methods-tried row lists the methods.
        last = ui.section(s(R.string.ht_results))
        lastHeader = headerOf(last)
        show(false, last, lastHeader)

        val settings = ui.section(null)
        mic = ui.valueRow(settings, s(R.string.st_mic_header), null) { push(MicPage(host)) }
        voice = ui.valueRow(settings, s(R.string.mn_voice_you_hear), null) { push(VoicePage(host)) }
        micFoot = footer("")

        keep = ui.section(null)
        keepRow = ui.switchRow(keep, null, 0, s(R.string.mn_keep_without_wifi), AdbdKeepLive.on(app)) { on ->
            Thread {
                AdbdKeepLive.setOn(app, on)
                activity.runOnUiThread { runCatching { host.changed() } }
            }.start()
        }
        keepFoot = footer("")

        val more = ui.section(null)
        ui.valueRow(more, s(R.string.mn_details), null) { push(SoundDetailsPage(host)) }
    }

    override fun onShown() {
        // Asked once, on the first showing.
        if (restart && restartAt == 0L) restart()
        Thread {
            run = runCatching { SoundRuns.read(app).firstOrNull() }.getOrNull()
            activity.runOnUiThread { runCatching { host.changed() } }
        }.start()
    }

    override fun update() {
        super.update()
        SoundVerdictLive.status(app)?.let { status = it }
        val now = state(this)
        // A restart shows busy until call sound has moved on, for half a minute at most.
        val restarting = restartAt > 0L && elapsed() - restartAt < 30_000L &&
            (now == State.STOPPED || now == State.STARTING)
        header.update(SoundText.header(this, status, restarting, s(R.string.rd_learn_more)))

        val r = run
        show(r != null, last, lastHeader)
        if (r != null && r.at != drawn) {
            drawn = r.at
            SoundResultPage.legs(this, last, r) { push(LastResultPage(host, r)) }
        }

        val m = app.hub.audio.mic
        val problem = micProblem(this)
        mic.value(s(if (problem == R.string.mic_note_cant) R.string.mn_mic_cant else MicPage.name(m)))
        voice.value(s(VoicePage.name(CallTone.Preset.of(app.prefs.getString("call_tone", null)))))
        val note = s(problem ?: plainMicNote(this, m))
        if (micFoot.text.toString() != note) micFoot.text = note

        val offered = AdbdKeepLive.available(activity)
        show(offered, keep, keepFoot)
        if (offered) {
            keepRow.checked(AdbdKeepLive.on(app))
            val k = s(keepNote(activity))
            if (keepFoot.text.toString() != k) keepFoot.text = k
        }
    }

    /** Runs what the header's button offers; nothing but opening a running test during a call. */
    private fun act() {
        val st = status ?: return
        if (inCall() && st.token != SoundVerdict.Token.TESTING) return
        when (SoundText.button(st)) {
            SoundText.Button.TEST, SoundText.Button.TEST_AGAIN, SoundText.Button.OPEN ->
                HoldTestActivity.open(activity)
            SoundText.Button.FIX -> st.why?.let { SettingsActions.fix(host, it) }
            SoundText.Button.RESTART -> restart()
            SoundText.Button.NONE -> Unit
        }
    }

    private fun restart() {
        restartAt = elapsed()
        Thread {
            CallSoundKeeper.tryAgain(app)
            activity.runOnUiThread { runCatching { host.changed() } }
        }.start()
        host.changed()
    }

    /** Where call sound stands, in the words of [value]. */
    enum class State(val value: Int) {
        READY(R.string.st_cs_ready),
        STARTING(R.string.st_cs_starting),
        STOPPED(R.string.st_cs_stopped),
        UNAVAILABLE(R.string.st_cs_unavailable),
        NOT_SET_UP(R.string.st_cs_not_set_up),
        APPROVAL(R.string.st_cs_needs_approval),
        NETWORK(R.string.st_cs_needs_network),
        WIFI(R.string.st_cs_needs_wifi),
        DEBUGGING(R.string.st_cs_needs_debugging),
        RESTART(R.string.st_cs_needs_restart),
    }

    companion object {
        /** The state, from the health readings and the call-sound code they raise. */
        fun state(p: SettingsPage): State {
            val cs = RelioHealthLive.inputs(p.app).callSound
            return when (RelioHealth.callSoundCode(cs)) {
                RelioHealth.CS_OFF, RelioHealth.CS_REPAIR -> State.NOT_SET_UP
                RelioHealth.CS_STOPPED -> State.STOPPED
                RelioHealth.CS_KEY -> State.APPROVAL
                RelioHealth.CS_NETWORK -> State.NETWORK
                RelioHealth.CS_WIFI -> State.WIFI
                RelioHealth.CS_DEBUGGING -> State.DEBUGGING
                RelioHealth.CS_RESTART -> State.RESTART
                // The codes of a working call sound (USB off, key expiring) leave it ready.
                else -> when (cs.state) {
                    "ready" -> State.READY
                    "unsupported" -> State.UNAVAILABLE
                    else -> State.STARTING
                }
            }
        }

        /** The health code that stands for [s], or null when there is nothing to fix. */
        fun code(s: State): String? = when (s) {
            State.NOT_SET_UP -> RelioHealth.CS_OFF
            State.STOPPED -> RelioHealth.CS_STOPPED
            State.APPROVAL -> RelioHealth.CS_KEY
            State.NETWORK -> RelioHealth.CS_NETWORK
            State.WIFI -> RelioHealth.CS_WIFI
            State.DEBUGGING -> RelioHealth.CS_DEBUGGING
            State.RESTART -> RelioHealth.CS_RESTART
            State.READY, State.STARTING, State.UNAVAILABLE -> null
        }

        /** What the automatic mic setting does here, given the mic ladder's reason. */
        fun autoNote(micWhy: String?): Int = MicText.auto(micWhy)

        /** The notes that tell of a mic that is heard, or cannot be muted. */
        private val PROBLEMS = setOf(
            R.string.mn_mic_auto_failed, R.string.mn_mic_auto_silences,
            R.string.mic_note_cant, R.string.mic_note_heard,
        )

        /** A problem with the mic as it is set now, or null. */
        fun micProblem(p: SettingsPage): Int? = when (p.app.hub.audio.mic) {
            MicPath.Setting.AUTO -> autoNote(p.app.hub.audio.micWhy())
            MicPath.Setting.MUTE -> MicText.mute()
            MicPath.Setting.OPEN -> null
        }?.takeIf { it in PROBLEMS }

        /** The plain line under the mic setting [mic]. */
        fun plainMicNote(p: SettingsPage, mic: MicPath.Setting): Int = MicText.footer(mic)

        /** The mic for the technical page: the setting, the ladder's reason, and the note. */
        fun techMicNote(p: SettingsPage): String {
            val mic = p.app.hub.audio.mic
            return listOfNotNull(mic.wire, p.app.hub.audio.micWhy(), p.s(micProblem(p) ?: plainMicNote(p, mic))).joinToString(" · ")
        }

        /** What keeping call sound without Wi-Fi does now. */
        private fun keepNote(a: android.app.Activity): Int = when (AdbdKeepLive.keep(a)) {
            AdbdKeep.Keep.ON, AdbdKeep.Keep.PERSON_OFF -> R.string.cs_keep_on_footer
            AdbdKeep.Keep.OFF -> R.string.cs_keep_off_footer
            else -> R.string.cs_keep_what_footer
        }

        /** The page's story as paragraphs: where call sound stands, the USB keep, the mic. */
        fun notes(p: SettingsPage): List<String> {
            val st = state(p)
            return listOfNotNull(
                if (st == State.READY) p.s(R.string.mn_cs_ready_footer)
                else code(st)?.let { HealthText.secondLine(it) }?.let { p.s(it) },
                if (AdbdKeepLive.available(p.activity)) p.s(keepNote(p.activity)) else null,
                p.s(micProblem(p) ?: plainMicNote(p, p.app.hub.audio.mic)),
            )
        }
    }
}
