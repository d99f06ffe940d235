package com.ralvotec.relio.settings

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R
import app.tether.TetherApp

import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.callsound.AirTest
import com.ralvotec.relio.callsound.CallSoundTest
import com.ralvotec.relio.callsound.CallSoundTestGate
import com.ralvotec.relio.callsound.FieldTest
import com.ralvotec.relio.callsound.HoldTest
import com.ralvotec.relio.callsound.SoundResult
import com.ralvotec.relio.callsound.TwinTest

import kotlin.math.max

/**
 * The line test. A live header while it runs, otherwise the intro with Start, an optional SIM
 * chooser ([TestSimPage]) when the device has more than one SIM, a status footer and the
 * per-method results once a run has landed.
 */
class LineTestPage(host: SettingsHost) : SettingsPage(host) {

    override val key: String = "sound-line"

    override fun title(): String = s(R.string.ht_line_row)

    private lateinit var header: HeaderCard
    private lateinit var intro: LinearLayout
    private lateinit var start: SettingsUi.FilledButton
    private lateinit var stop: TextView

    /** Which SIM to call. Only shown when there is more than one SIM to choose from. */
    private lateinit var simGroup: LinearLayout
    private lateinit var sim: SettingsUi.Row

    /** The device's SIMs and the resolved pick, or null until [onShown] has read them. */
    @Volatile
    private var sims: TestSimPage.Info? = null

    private lateinit var foot: TextView
    private lateinit var results: LinearLayout
    private var resultsHeader: View? = null

    /** Signature of the drawn results (id=verdict); the list is redrawn only when it changes. */
    private var drawn = ""

    private val testListener: () -> Unit = { activity.runOnUiThread { host.changed() } }

    override fun bottomBar(): View = PhoneUi.column(activity).apply {
        setBackgroundColor(ui.page)
        start = ui.filledButton(s(R.string.ft_start)) { CallSoundTestUi.start(this@LineTestPage, false) }
        stop = ui.textButton(s(R.string.cs_test_stop), activity.getColor(R.color.relio_red)) { CallSoundTest.abort(CallSoundTestGate.Abort.OWNER) }.also { it.minHeight = ui.dp(50f) }
        // The separator is at least one pixel, since 0.5dp can round to zero on low-density
        // screens.
        addView(View(activity).apply { setBackgroundColor(ui.separatorColor) }, LinearLayout.LayoutParams(-1, max(1, ui.dp(0.5f))))
        for (b in listOf(start, stop)) addView(b, LinearLayout.LayoutParams(-1, -2).apply {
            setMargins(ui.dp(16f), ui.dp(10f), ui.dp(16f), ui.dp(10f))
        })
    }

    override fun build() {
        header = HeaderCard(ui, {})
        ui.body.addView(header.view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) })
        ui.afterGroup()

        intro = ui.section(null)
        ui.paragraph(intro, s(R.string.rd_line_intro))

        simGroup = ui.section(null)
        sim = ui.valueRow(simGroup, s(R.string.ts_sim_row), null) { push(TestSimPage(host)) }

        foot = footer("")
        foot.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        results = ui.section(s(R.string.cs_methods_group))
        resultsHeader = headerOf(results)
    }

    override fun onShown() {
        // addIfAbsent keeps repeated onShown calls from registering the listener twice; onHidden
        // removes it.
        CallSoundTest.listeners.addIfAbsent(testListener)
        // The SIM list is read off the main thread; the page repaints once it is in.
        Thread {
            // If reading the SIMs fails, sims stays null and the chooser stays hidden.
            sims = runCatching { TestSimPage.read(app) }.getOrNull()
            // Any throw from the repaint is swallowed so it cannot escape on the main thread.
            activity.runOnUiThread { runCatching { host.changed() } }
        }.start()
    }

    override fun onHidden() {
        CallSoundTest.listeners.remove(testListener)
    }

    override fun update() {
        super.update()
        val live = running()
        val snapshot = CallSoundTest.snapshot
        // A failure reading the progress only leaves it out; it must not throw out of a repaint.
        val prog = runCatching { CallSoundTest.fieldProgress() }.getOrNull()

        show(live, header.view, stop)
        show(!live, intro, start)

        // The SIM chooser only matters with more than one SIM.
        val info = sims
        // Shown only when idle and there are two or more SIMs; a null list hides it.
        show(!live && info != null && info.sims.size > 1, simGroup)
        sim.value(if (info != null && info.sims.size > 1) info.resolved.sim?.let { TestSimPage.name(this, it) } else null)
        // Start is disabled while any call sound test runs, during a call, and while waking, when
        // it also shows as busy.
        start.isEnabled = !CallSoundTest.running() && !inCall() && !CallSoundTest.waking
        start.busy(CallSoundTest.waking)

        if (live) {
            val step = prog?.optInt("step") ?: 0
            val of = prog?.optInt("of") ?: 0
            val phase = when (snapshot.phase) {
                "ringing" -> R.string.ft_ringing
                "handoff" -> R.string.ft_handoff
                else -> R.string.cs_test_starting
            }
            // The progress line needs both counts positive, e.g. "2 of 5"; a missing field reads
            // as 0 and drops it.
            header.update(HeaderCard.State(null, 0, s(phase), if (step > 0 && of > 0) s(R.string.ht_progress, step, of) else null))
        }

        val field = CallSoundTest.field
        val lines = ArrayList<String>()
        if (live) {
            if (field != null && field.person) {
                lines.add(s(R.string.ft_person_hint))
                // The beep count is shown only once at least one beep has been heard.
                field.beeps.takeIf { it > 0 }?.let { lines.add(s(R.string.ft_person_now, it)) }
            }
        } else if (inCall()) {
            lines.add(s(R.string.st_available_after_call))
        } else if (CallSoundTest.running()) {
            lines.add(s(R.string.cs_test_refused_running))
        } else if (field != null) {
            lines.add(
                when {
                    // The order matters: no-answer wins over a pass, and an internal line is
                    // reported before the generic pass.
                    field.result == "no-answer" -> s(R.string.ft_last_no_answer)
                    field.passed != null && field.choice.line == FieldTest.Line.INTERNAL -> s(R.string.ft_last_internal, SoundText.method(activity, field.passed))
                    field.passed != null -> s(R.string.ft_last_passed, SoundText.method(activity, field.passed))
                    else -> s(R.string.ft_last_none)
                }
            )
        }
        val reason = lines.joinToString("\n")
        // The text is only assigned when it differs, so an unchanged footer is not set again on
        // every repaint.
        if (foot.text.toString() != reason) foot.text = reason
        show(reason.isNotEmpty(), foot)

        // Results are only drawn when idle, and redrawn only when their signature changes.
        val result = if (live) null else SoundResult.of(prog)
        // The signature looks like "a=pass, b=fail". It is empty while live or without results, so
        // the list is cleared.
        val sig = result?.results?.joinToString { "${it.id}=${it.verdict}" } ?: ""
        if (sig != drawn) {
            drawn = sig
            if (result != null) SoundResultPage.methods(this, results, result) else results.removeAllViews()
        }
        show(sig.isNotEmpty(), results, resultsHeader)
    }

    companion object {
        /**
         * This is true only for the line test itself, not when a hold, air or twin test holds the
         * shared snapshot.
         */
        fun running(): Boolean = CallSoundTest.snapshot.running && !HoldTest.running() && !AirTest.running() && !TwinTest.running()

        /**
         * Whether a line test can reach a line on this handset: true when no SIM is known, otherwise
         * when some SIM's carrier has a known line or a line can be found for it.
         */
        fun hasLine(app: TetherApp): Boolean {
            val list = CallSoundTest.sims(app)
            // A handset with no known SIM counts as reachable.
            return list.isEmpty() || list.any { FieldTest.CARRIER_LINES.containsKey(it.mccmnc) || CallSoundTest.lineFor(app, it, false) != null }
        }
    }
}
