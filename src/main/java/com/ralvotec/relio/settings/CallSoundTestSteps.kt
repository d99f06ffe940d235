/*
 * Builds and refreshes a settings section that walks a person through granting the test
 * permissions and then starting the call-sound helper, with a footer of hint lines below it. build
 * must run before update, hide or show, because it creates the lateinit section and footer that
 * they use. Each update reads permission, page, pairing, standby, call and developer-options
 * state, then sets next and the section's visibility. It clears and redraws the rows and footer
 * only when the combined state string differs from the previous one. Rows are drawn by holdRow,
 * which makes only the row matching next tappable and shows the check mark from check on finished
 * steps.
 */
package com.ralvotec.relio.settings

import android.content.pm.PackageManager
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R
import app.tether.adb.Adb

import com.ralvotec.relio.AdbdKeepLive
import com.ralvotec.relio.CallSoundKeeper
import com.ralvotec.relio.DiagnosticFlow
import com.ralvotec.relio.KeeperRules
import com.ralvotec.relio.PairNotice
import com.ralvotec.relio.PairWatch
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioSetup
import com.ralvotec.relio.SetupActivity

/** Step rows (permissions, then the call-sound helper) with a footer of hints, shown on
 *  the settings page until call sound is ready. */
class CallSoundTestSteps(private val p: SettingsPage) {
    private lateinit var group: LinearLayout

    private lateinit var footer: TextView

    private var header: View? = null
    /**
     * PERMISSIONS until the first update; afterwards it comes from nextStep, and null means
     * neither step is left, so the section is hidden.
     */
    var next: DiagnosticFlow.Step? = DiagnosticFlow.Step.PERMISSIONS
        private set
    /**
     * The state string from the last redraw; update compares against it so unchanged state skips
     * rebuilding.
     */
    private var key = ""

    fun build() {
        group = p.ui.section(p.s(R.string.ht_steps_header))
        // The view just before the section in the body counts as its header only if it is a
        // TextView; otherwise header is null and show hides just the section and footer.
        header = p.ui.body
            .getChildAt(p.ui.body.indexOfChild(group) - 1)
            .let { it as? TextView }
        footer = p.footer("")
    }

    /**
     * Returns true when the rows and footer were rebuilt, and false when the state string matched
     * the last one.
     */
    fun update(): Boolean {
        val app = p.app
        val perms = DiagnosticFlow.testPermissions(Build.VERSION.SDK_INT)
            .all { p.activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        val page = CallSoundPage.state(p)
        val pageCode = CallSoundPage.code(page)
        // While pairing is busy, "pairing" stands in for the live call-sound state, so both the
        // spin check and the try-again check see it.
        val shown = if (PairWatch.busy()) "pairing" else RelioHealthLive.inputs(app).callSound.state
        val holding = AdbdKeepLive.standby(p.activity)
        // In standby the helper row never spins and the try-again button is never offered.
        val stuck = !holding && KeeperRules.spins(shown, pageCode)
        val calling = p.inCall()
        val tryAgain = !holding && KeeperRules.tryAgainShown(
            permissions = perms, paired = CallSoundKeeper.paired(app), state = shown, code = pageCode,
            young = CallSoundKeeper.young(), inCall = calling,
            secure = Adb.hasSecureSettings(p.activity),
        )
        val pairNotices = PairNotice.allowed(p.activity)
        val devOpts = RelioSetup.developerOptionsOn(p.activity)
        val ready = page == CallSoundPage.State.READY
        next = DiagnosticFlow.nextStep(permissions = perms, helper = ready)
        // Visibility is set before the key check, so the section still shows or hides on calls
        // that then return early.
        show(next != null)
        // For example, granted permissions on a ready page with pair notices on and all other
        // flags false gives "true/READY/false/false/false/false/false/true".
        val stateKey = "$perms/$page/$stuck/$holding/$calling/$devOpts/$tryAgain/$pairNotices"
        if (stateKey == key) return false
        key = stateKey
        group.removeAllViews()
        val helperAction = DiagnosticFlow.helperAction(pageCode, rests = holding)
        // When helperTappable refuses, helperDo stays null and the helper row cannot be tapped
        // even if it is the next step.
        val helperDo = if (DiagnosticFlow.helperTappable(
                perms, helperAction, inCall = calling, busy = stuck,
            )
        ) {
            Runnable {
                when (helperAction) {
                    DiagnosticFlow.HelperAction.BEGIN -> SetupActivity.beginCallSound(
                        p.activity,
                        app,
                        peer = null,
                        notice = R.string.dm_notif,
                    )
                    DiagnosticFlow.HelperAction.RETRY -> CallSoundKeeper.tryAgain(app)
                    // personAsks runs off the UI thread and then refreshes the host on the UI
                    // thread, while the host.changed below also runs at once, so TURN_ON refreshes
                    // the page twice.
                    DiagnosticFlow.HelperAction.TURN_ON -> Thread {
                        AdbdKeepLive.personAsks(app)
                        p.activity.runOnUiThread { p.host.changed() }
                    }.start()
                    else -> pageCode?.let { SettingsActions.fix(p.host, it) }
                }
                p.host.changed()
            }
        } else {
            null
        }
        holdRow(
            DiagnosticFlow.Step.PERMISSIONS, "hand", "blue", R.string.ht_step_perms, perms,
            null, Runnable {
                // The permission list is read again at tap time, using the same SDK level as the
                // grant check.
                SettingsActions.requestPermissions(p.host, DiagnosticFlow.testPermissions(Build.VERSION.SDK_INT))
            }, busy = false,
        )
        holdRow(
            DiagnosticFlow.Step.HELPER, "waveform", "teal", R.string.rd_step_sound, ready,
            p.s(if (holding) R.string.cs_usb_on_now else page.value), helperDo, stuck,
        )
        if (tryAgain) {
            p.ui.textButtonRow(group, p.s(R.string.st_try_again)) {
                CallSoundKeeper.tryAgain(app)
                p.host.changed()
            }
        }
        p.ui.tidyDividers(group)
        val lines = ArrayList<String>()
        // The current SDK level, the fixed level 30 and the next step together decide which footer
        // note applies.
        when (DiagnosticFlow.stepsNote(Build.VERSION.SDK_INT, 30, next)) {
            DiagnosticFlow.StepsNote.UNSUPPORTED -> {
                lines.add(p.s(R.string.ht_refused_android))
            }
            DiagnosticFlow.StepsNote.STEPS -> {
                lines.add(p.s(R.string.ht_steps_footer))
            }
            DiagnosticFlow.StepsNote.HELPER -> {
                lines.add(
                    p.s(
                        when {
                            holding -> R.string.cs_usb_person_off
                            helperAction == DiagnosticFlow.HelperAction.BEGIN -> R.string.dm_steps_helper_footer
                            else -> R.string.ht_steps_footer
                        },
                    ),
                )
                // An extra hint line for the current page code, where there is one.
                pageCode?.let { codeNow -> HealthText.secondLine(codeNow)?.let { lines.add(p.s(it)) } }
            }
            // A ready state adds no note; only the hints below can fill the footer.
            DiagnosticFlow.StepsNote.READY -> {}
        }
        // Hints on what still stands in the way while call sound is not ready.
        if (!ready && !perms) {
            lines.add(p.s(R.string.dm_steps_perms_first))
        }
        // The developer-options hint appears only when the helper would begin or the page reports
        // DEBUGGING.
        if (!ready && !devOpts && (
                helperAction == DiagnosticFlow.HelperAction.BEGIN ||
                    page == CallSoundPage.State.DEBUGGING
                )
        ) {
            lines.add(p.s(R.string.dm_steps_devopts))
        }
        if (perms && helperAction == DiagnosticFlow.HelperAction.BEGIN && !ready && !pairNotices) {
            lines.add(p.s(R.string.pw_notices_off))
        }
        if (tryAgain && perms) {
            lines.add(p.s(R.string.ck_retry_line))
        }
        if (calling && !ready && page != CallSoundPage.State.UNAVAILABLE) {
            lines.add(p.s(R.string.st_available_after_call))
        }
        // With no lines the footer text is empty, but its visibility still follows show.
        footer.text = lines.joinToString("\n")
        return true
    }

    fun hide() {
        show(false)
    }

    private fun show(on: Boolean) {
        val want = if (on) View.VISIBLE else View.GONE
        // Returns early when nothing changes, so the header and footer are only touched on a real
        // switch.
        if (group.visibility == want) return
        group.visibility = want
        header?.visibility = want
        footer.visibility = want
    }

    /** One step row: a ✓ once done, otherwise the value; only the next step is tappable,
     *  and it spins while busy. */
    private fun holdRow(step: DiagnosticFlow.Step, symbol: String, tile: String, title: Int, ok: Boolean, value: String?, action: Runnable?, busy: Boolean) {
        // For example, with next equal to HELPER, the finished permissions row gets no action,
        // while the unfinished helper row gets the action passed in.
        val tappable = if (!ok && next == step) action else null
        val row = p.ui.valueRow(group, symbol, p.ui.tileColor(tile), p.s(title), null, tappable)
        row.value(if (ok) check() else value)
        // The label names the step; the ✓ is a graphic — speak what it looks like.
        if (ok) row.spoken(p.s(title) + ", " + p.s(R.string.dm_done))
        row.busy(busy && !ok)
    }

    private fun check(): CharSequence {
        val icon = p.ui.symbol("checkmark", p.activity.getColor(R.color.ok))
        // ImageSpan draws the drawable at its bounds, so the icon is given a 20 dp square here.
        icon.setBounds(0, 0, p.ui.dp(20f), p.ui.dp(20f))
        // The span covers the single check character, so the text keeps a ✓ while the icon is what
        // is drawn.
        return SpannableString("\u2713").also {
            it.setSpan(ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
