package com.ralvotec.relio.settings

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import app.tether.R

import com.ralvotec.relio.HoldTestActivity
import com.ralvotec.relio.HoldTestFlow
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.RelioAlert
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.callsound.AirTest
import com.ralvotec.relio.callsound.CallSoundMode
import com.ralvotec.relio.callsound.CallSoundTest
import com.ralvotec.relio.callsound.CallSoundTestGate
import com.ralvotec.relio.callsound.FieldTest
import com.ralvotec.relio.callsound.HoldTest
import com.ralvotec.relio.callsound.SoundResult

/**
 * The root page of the hold test screen: the steps that must come first, how the test listens,
 * the number it calls (typed or picked from the contacts), what happens in the call, and the
 * start. After a run it shows that run's result on top.
 */
class HoldTestPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "hold-test"
    override fun title() = s(R.string.cs_test_row)

    /** What the page keeps across a rebuild: the typed number and the options. */
    data class Draft(val number: String, val all: Boolean, val digits: Boolean) {
        fun into(b: Bundle) {
            b.putString(K_NUMBER, number)
            b.putBoolean(K_ALL, all)
            b.putBoolean(K_DIGITS, digits)
        }

        companion object {
            /** Null when the bundle holds no draft. */
            fun from(b: Bundle?): Draft? {
                val number = b?.getString(K_NUMBER) ?: return null
                return Draft(number, b.getBoolean(K_ALL), b.getBoolean(K_DIGITS))
            }
        }
    }

    /** Test every method, even after one works (set on the options page). */
    var all = false
    /** Ask for the digits heard, in the manual mode (set on the options page). */
    var digits = false

    private val steps = CallSoundTestSteps(this)
    private lateinit var result: HeaderCard
    private lateinit var modes: SettingsUi.Segment
    private lateinit var art: LinearLayout
    private lateinit var number: EditText
    private lateinit var options: SettingsUi.Row
    private lateinit var start: SettingsUi.FilledButton
    private var drawnMode: CallSoundMode.Mode? = null
    private var chosen: CallSoundMode.Mode? = null
    private var busy = false
    private var ranAt = 0L

    /** What the test proposes for this phone; read off the main thread. */
    @Volatile private var proposal: CallSoundMode.Proposal? = null
    /** The run this page started, once it has ended and been read back. */
    @Volatile private var run: SoundResult.Run? = null
    @Volatile private var reading = false

    override fun build() {
        result = HeaderCard(ui, {})
        ui.body.addView(result.view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) })
        show(false, result.view)
        ui.afterGroup()

        steps.build()

        modes = ui.segment(arrayOf(s(R.string.rd_automatic), s(R.string.rd_manual)),
            if (mode() == CallSoundMode.Mode.AUTO) 0 else 1) { i ->
            val m = if (i == 0) CallSoundMode.Mode.AUTO else CallSoundMode.Mode.MANUAL
            chosen = m
            Thread { CallSoundMode.save(app, m, null) }.start()
            host.changed()
        }
        ui.body.addView(modes, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(24f) })

        // The steps of the call, as pictures.
        art = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        ui.section(s(R.string.rd_steps_first)).addView(art, LinearLayout.LayoutParams(-1, -2))

        val call = ui.section(s(R.string.ht_number_hint))
        number = ui.numberField(s(R.string.ht_number_hint))
        call.addView(number, LinearLayout.LayoutParams(-1, -2))
        ui.textButtonRow(call, s(R.string.rd_choose_contact)) { (activity as? HoldTestActivity)?.pickContact() }
        ui.tidyDividers(call)
        footer(s(R.string.rd_call_note))

        val more = ui.section(null)
        options = ui.valueRow(more, s(R.string.rd_options), null) { push(TestOptionsPage(host, this)) }
        ui.valueRow(more, s(R.string.ht_how), null) {
            push(LearnPage(host, if (mode() == CallSoundMode.Mode.AUTO) LearnPage.TEST_AUTO else LearnPage.TEST_MANUAL))
        }

        start = ui.filledButton(s(R.string.rd_call_and_test)) { begin() }
        ui.body.addView(start, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(24f) })

        // The number last used, unless one was typed or restored meanwhile.
        Thread {
            val saved = runCatching { CallSoundTest.db(app).fieldNumber() }.getOrNull()
            activity.runOnUiThread { if (saved != null && number.text.isEmpty()) number.setText(saved) }
        }.start()
    }

    override fun onShown() {
        Thread {
            proposal = runCatching { CallSoundMode.forApp(app, "android") }.getOrNull()
            activity.runOnUiThread { runCatching { host.changed() } }
        }.start()
    }

    /** The mode the test runs in: the one chosen while automatic is possible, else the proposed one. */
    fun mode(): CallSoundMode.Mode =
        chosen?.takeIf { it == CallSoundMode.Mode.MANUAL || proposal?.autoOk != false }
            ?: proposal?.mode ?: CallSoundMode.savedMode(app) ?: CallSoundMode.Mode.MANUAL

    /** The draft to keep, or null when nothing was typed or changed. */
    fun draft(): Draft? {
        val n = number.text.toString()
        return if (n.isEmpty() && !all && !digits) null else Draft(n, all, digits)
    }

    fun restore(d: Draft) {
        all = d.all
        digits = d.digits
        if (number.text.toString() != d.number) number.setText(d.number)
        host.changed()
    }

    fun setNumber(n: String) {
        number.setText(n)
        number.setSelection(n.length)
    }

    /** A run started from this screen: its result is shown once it has ended. */
    fun ran() {
        ranAt = elapsed()
        run = null
        busy = false
    }

    override fun update() {
        super.update()
        steps.update()
        val m = mode()
        val running = CallSoundTest.running() || HoldTest.running() || AirTest.running()
        // Automatic needs the helper's ears; it is offered until the proposal says otherwise.
        modes.enabled(0, proposal?.autoOk != false)
        modes.select(if (m == CallSoundMode.Mode.AUTO) 0 else 1)
        if (m != drawnMode) {
            drawnMode = m
            drawSteps(m)
        }
        options.value(if (all) s(R.string.rd_option_all_short) else null)
        start.isEnabled = HoldTestFlow.startEnabled(steps.next, busy, running)
        start.busy(busy)

        // The run started here has ended: read it back once and show its result.
        if (ranAt > 0 && !running && run == null && !reading) {
            reading = true
            Thread {
                run = runCatching { SoundRuns.read(app).firstOrNull() }.getOrNull()
                reading = false
                activity.runOnUiThread { runCatching { host.changed() } }
            }.start()
        }
        val r = run
        show(r != null && !running, result.view)
        if (r != null) result.update(SoundText.header(ui, r))
    }

    private fun drawSteps(m: CallSoundMode.Mode) {
        art.removeAllViews()
        val list = if (m == CallSoundMode.Mode.AUTO) AUTO_STEPS else MANUAL_STEPS
        list.forEachIndexed { i, (kind, text) ->
            val cell = PhoneUi.column(activity).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, ui.dp(12f), 0, ui.dp(12f))
            }
            cell.addView(StepArt(activity, kind, String.format(HealthText.locale(activity), "%d", i + 1)),
                LinearLayout.LayoutParams(ui.dp(64f), ui.dp(64f)))
            cell.addView(PhoneUi.label(activity, s(text), 13f, false).apply {
                setTextColor(ui.secondary)
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) })
            art.addView(cell, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /** Checks the number and the gates off the main thread, then asks before calling. */
    private fun begin() {
        val typed = number.text.toString()
        if (!HoldTestFlow.dialable(typed)) return alert(s(R.string.rd_number_missing))
        busy = true
        host.changed()
        Thread {
            CallSoundTest.wake(app)
            val resolved = CallSoundTest.resolveSim(app, null)
            val pick = resolved.by?.let { CallSoundTest.SimPick(it.wire, CallSoundTest.sims(app).size) }
            val sim = resolved.sim
            val (choice, why) = HoldTest.choose(app, sim, typed)
            // Consent is what the next sheet asks for, so it is no refusal here.
            val gate = choice?.let { HoldTest.gate(app, sim, it, false) }
                ?.takeIf { it != CallSoundTestGate.Refusal.CONSENT }
            activity.runOnUiThread {
                busy = false
                host.changed()
                if (choice == null || gate != null) alert(s(HoldTestFlow.refusal(why ?: gate?.wire)))
                else consent(sim, choice, pick, typed)
            }
        }.start()
    }

    private fun consent(sim: CallSoundTest.Sim?, choice: HoldTest.Choice, pick: CallSoundTest.SimPick?, typed: String) {
        RelioAlert.show(activity, s(if (mode() == CallSoundMode.Mode.AUTO) R.string.cs_test_consent_title else R.string.ht_consent_title),
            s(R.string.rd_call_note),
            RelioAlert.Button(s(R.string.st_cancel), RelioAlert.CANCEL, null),
            RelioAlert.Button(s(R.string.ht_start), 0) {
                // The consent time is the tap, not the worker's start.
                val now = System.currentTimeMillis()
                busy = true
                host.changed()
                Thread {
                    runCatching { CallSoundTest.db(app).setFieldNumber(FieldTest.normalize(typed)) }
                    val refusal = if (mode() == CallSoundMode.Mode.AUTO) {
                        AirTest.start(app, sim, choice, now, "android", all, pick)
                    } else {
                        HoldTest.start(app, sim, choice, now, "android", digits, all, null, pick, false)
                    }
                    activity.runOnUiThread {
                        busy = false
                        if (refusal != null) alert(s(HoldTestFlow.refusal(refusal)))
                        runCatching { host.changed() }
                    }
                }.start()
            })
    }

    private fun alert(text: String) {
        RelioAlert.show(activity, s(R.string.cs_test_row), text,
            RelioAlert.Button(s(R.string.st_done), RelioAlert.CANCEL, null))
    }

    companion object {
        private const val K_NUMBER = "hold_number"
        private const val K_ALL = "hold_all"
        private const val K_DIGITS = "hold_digits"

        /** The steps of each mode's call, as StepArt draws them. */
        private val AUTO_STEPS = listOf(
            StepArt.Kind.NEXT_TO to R.string.rd_step_next_to,
            StepArt.Kind.ANSWER to R.string.rd_step_answer,
            StepArt.Kind.SPEAKER to R.string.rd_step_speaker,
            StepArt.Kind.WAIT to R.string.rd_step_wait,
        )
        private val MANUAL_STEPS = listOf(
            StepArt.Kind.ANSWER to R.string.rd_step_answer,
            StepArt.Kind.HOLD to R.string.rd_step_hold,
            StepArt.Kind.EAR to R.string.rd_step_ear,
        )
    }
}
