package com.ralvotec.relio.settings

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.DiagnosticBundle
import com.ralvotec.relio.DiagnosticModeActivity
import com.ralvotec.relio.HoldTestActivity
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.SupportActivity
import com.ralvotec.relio.TermsSheet
import com.ralvotec.relio.callsound.FindProblem

/**
 * "Find a problem" in Settings. The question, its reply and the yes/no prompt
 * are drawn from the saved state kept by [FindProblemAsk].
 */
class FindProblemPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "find-problem"
    override fun title() = s(R.string.ask_title)

    /**
     * The callback asks the host to redraw whenever the saved state or the working flag changes.
     */
    private val ask by lazy {
        FindProblemAsk(activity, app, "help", META) { host.changed() }
    }

    private lateinit var go: SettingsUi.Row
    private lateinit var status: TextView
    private lateinit var answerBox: LinearLayout
    private lateinit var caseFoot: TextView
    private lateinit var helpBox: LinearLayout
    private var helpHeader: View? = null
    private lateinit var thanks: TextView

    /** The saved state last drawn, so it is redrawn only when it changes. */
    private var drawn: FindProblem.Saved? = null

    override fun build() {
        ui.paragraph(ui.section(null), s(R.string.ask_intro))

        go = ui.textButtonRow(ui.section(null), s(R.string.ask_title)) {
            // A question is started only after the terms are accepted.
            TermsSheet.whenAccepted(activity) { ask.start() }
        }
        status = footer(s(R.string.ask_sends))
        // Status changes are announced by screen readers without moving focus.
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE

        answerBox = ui.section(null)
        caseFoot = footer("")
        helpBox = ui.section(s(R.string.ask_helped_q))
        helpHeader = headerOf(helpBox)
        ui.textButtonRow(helpBox, s(R.string.fp_yes)) { ask.helped(true) }
        ui.textButtonRow(helpBox, s(R.string.fp_no)) { ask.helped(false) }
        thanks = footer(s(R.string.ask_thanks))
        // Everything below the button stays hidden until draw finds a finished reply.
        show(false, answerBox, caseFoot, helpBox, helpHeader, thanks)
    }

    // A question still waiting from the last day gets its reply fetched again.
    override fun onShown() {
        ask.shown = true
        // Only a "waiting" question under 24 * 3600_000 = 86,400,000 ms old is awaited again.
        // Older or finished ones are left as saved.
        ask.load { sv ->
            if (sv?.state == "waiting" &&
                System.currentTimeMillis() - sv.at < 24 * 3600_000L
            ) ask.await(sv, 12_000)
        }
    }
    override fun onHidden() { ask.shown = false }

    override fun update() {
        super.update()
        // While a question is being worked on, the button shows busy and cannot start a second
        // one.
        go.busy(ask.working)
        go.enabled(!ask.working)
        // A line of 0 means there is no status message, so the default text is shown.
        status.text = s(if (ask.line != 0) ask.line else R.string.ask_sends)

        val sv = ask.saved
        // The check is by identity, so a newly assigned Saved redraws even when its contents are
        // equal.
        if (sv !== drawn) { drawn = sv; draw(sv) }
    }

    // Draw the reply and the yes/no prompt from the saved state.
    // A reply is shown until it is judged, then it thanks you.
    private fun draw(sv: FindProblem.Saved?) {
        // A reply is shown only once the state is "done".
        val answer = if (sv?.state == "done") sv.answer else null
        if (answer != null) {
            FindProblemAsk.draw(this, answerBox, answer, { label(this, it) }, { open(this, it) })
            // answer is non-null only when sv is, so sv!! holds here.
            caseFoot.text = s(R.string.ask_case, DiagnosticBundle.caseCode(sv!!.case))
        } else answerBox.removeAllViews()
        show(answer != null, answerBox, caseFoot)
        // helped == null means the reply has not been judged yet, so the yes/no prompt shows. Once
        // judged, only the thanks shows.
        show(answer != null && sv!!.helped == null, helpBox, helpHeader)
        show(answer != null && sv!!.helped != null, thanks)
    }

    companion object {
        /** Key passed to [FindProblemAsk] for the last question. */
        const val META = "ask.last"

        /** The in-app page for a related action; `null` when there is none or it is not needed. */
        private fun pageOf(page: SettingsPage, action: String): SettingsPage? =
            when (action) { "setup" -> "permissions"; else -> action }
                .let { SettingsRoutes.page(page.host, it) }
                ?.takeIf { it.needed() }

        /** The title shown for an answer's action, or null when it cannot be offered here. */
        internal fun label(page: SettingsPage, action: String): String? = when (action) {
            "support" -> page.s(R.string.mn_message_support)
            "sound-test" -> if (testable()) page.s(R.string.cs_test_row) else null
            else -> pageOf(page, action)?.title()
        }

        /** Opens the destination for an answer's action. */
        internal fun open(page: SettingsPage, action: String) {
            // Unknown actions with no needed page do nothing.
            when (action) {
                "support" ->
                    SettingsSlide.open(
                        page.activity,
                        Intent(page.activity, SupportActivity::class.java),
                    )
                "sound-test" ->
                    if (testable()) HoldTestActivity.open(page.activity, page.activity is DiagnosticModeActivity)
                else -> pageOf(page, action)?.let(page::push)
            }
        }

        /** Whether an answer may link to the call sound self check. */
        private fun testable() = true
    }
}
