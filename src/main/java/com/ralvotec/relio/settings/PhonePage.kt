/*
 * Shows the current paired iPhone: a header with link status and art, a list of health fixes,
 * read-only detail rows, the other paired iPhones, and Pause and Forget controls. build() creates
 * every view once and keeps references in the lateinit fields, so it must run before update().
 * Each update() call reads live link state, health inputs, prefs and stored keys, then refreshes
 * the views. The fix and other-iPhone lists are rebuilt only when a string signature of their
 * content changes. The page closes itself once the phone is no longer paired.
 */
package com.ralvotec.relio.settings

import android.content.Intent
import android.text.format.DateUtils
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import app.tether.R
import app.tether.link.Keys
import com.ralvotec.relio.ManualSearch
import com.ralvotec.relio.RelioDeviceModel
import com.ralvotec.relio.RelioHealth
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioPush
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.SetupActivity
import com.ralvotec.relio.SetupProtocol
import java.util.Arrays

/** Settings page for the paired iPhone: link status, fixes, details and other paired iPhones. */
class PhonePage(host: SettingsHost) : SettingsPage(host) {
    override val key = "iphone"
    override fun title() = HealthText.iphoneName(activity, app)
    override fun titleAnchor() = header.view
    override fun needed() = app.keys.isPaired()

    private val bubble = LineBubble(this)
    private lateinit var header: PageHeader
    private lateinit var fixes: LinearLayout
    private lateinit var details: LinearLayout
    private var detailsHeader: View? = null
    private lateinit var connectedFor: SettingsUi.Row
    private lateinit var lastConnected: SettingsUi.Row
    private lateinit var pairedOn: SettingsUi.Row
    private lateinit var others: LinearLayout
    private var othersHeader: View? = null
    private lateinit var pause: LinkText.Pause
    private lateinit var forgetGroup: LinearLayout
    private lateinit var forget: SettingsUi.Row
    private lateinit var forgetFooter: TextView
    /**
     * True when the previous update saw a manual search in progress; the next update compares
     * against it to give confirm feedback once a link comes up.
     */
    private var wasLooking = false
    /**
     * Signature of the last built fix list; it starts unequal to the empty-list signature, so the
     * first update always runs the fix branch and sets the group's visibility even when there are
     * no rows.
     */
    private var fixKey = "\u0000"
    /**
     * Signature of the last built other-iPhones list; every real signature ends with the target
     * count, so the first update always builds the list.
     */
    private var othersKey = ""

    /**
     * The iPhone that Pause, Forget and Paired on refer to; a null result hides those controls.
     */
    private fun current(): Keys.Central? = HealthText.lastIphone(app)

    override fun build() {
        header = PageHeader(ui, bubble) {
            // Tapping the header starts a new search when no link is up.
            if (RelioHealthLive.liveConn(app) == null && app.hub.searchAgain()) {
                header.art.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                host.changed()
            }
        }.also { ui.body.addView(it.view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(4f) }) }
        header.view.setTag(R.id.relio_coach_target, "relio.android.connection.header")

        // Health fixes list.
        fixes = ui.group()
        ui.body.addView(fixes, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(35f) })
        ui.afterGroup()

        // Details: read-only rows.
        details = ui.section(s(R.string.mn_details))
        detailsHeader = headerOf(details)
        connectedFor = ui.valueRow(details, s(R.string.st_connected_for), null, null)
        lastConnected = ui.valueRow(details, s(R.string.st_last_connected), null, null)
        pairedOn = ui.valueRow(details, s(R.string.st_paired_on), null, null)

        // Other paired iPhones.
        others = ui.section(s(R.string.mn_other_iphones))
        othersHeader = headerOf(others)
        val pair = ui.section(null)
        ui.textButtonRow(pair, s(R.string.st_pair_another)) { PairSheet.show(host) }

        // Pause and Forget for the current iPhone.
        pause = LinkText.Pause(this) { current() }
        forgetGroup = ui.section(null)
        forget = ui.destructiveRow(forgetGroup, s(R.string.st_forget_iphone)) {
            // Forget is ignored during a call; when forgetting completes, the page pops itself off
            // the navigation stack.
            if (inCall()) return@destructiveRow
            current()?.let { LinkText.forget(this, it) { host.nav.pop() } }
        }
        // Added to callLocked alongside the inCall() guard above; forgetFooter is shown only while
        // inCall() is true.
        callLocked += forget
        forgetFooter = footer(s(R.string.st_available_after_call))
    }

    override fun onHidden() = bubble.dismiss()

    override fun update() {
        super.update()
        // Once the phone is no longer paired, the page dismisses its bubble and closes instead of
        // refreshing.
        if (!needed()) { bubble.dismiss(); close(); return }
        retitle()
        val s = RelioHealthLive.inputs(app)
        val live = LinkTokens.live(this)
        val manual = ManualSearch.status(elapsed(), app.hub.manualSearchAt, app.hub.linkUpAt, live.connected)
        header.update(
            HealthText.iphoneName(activity, app),
            s(LinkText.status(live, manual)),
            PhonesArt.State(
                LinkTokens.art(live),
                LinkTokens.secondReady(live),
                !live.paused && !live.connected,
                manual == ManualSearch.Status.LOOKING,
                LineDetails.lines(this, live),
            ),
        )
        bubble.update(live)
        // Feedback fires only on the update where a prior manual search has turned into a
        // connection, so wasLooking must be stored after this check.
        if (wasLooking && live.connected) header.art.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        wasLooking = manual == ManualSearch.Status.LOOKING

        // Health rows, without update rows.
        val rows = RootPage.shownRows(RelioHealth.display(s, RelioHealth.codes(s)).rows ?: emptyList(), live.paused)
            .filterNot { it is RelioHealth.Row.Update }
        // The wire() form of each row makes up the signature, so the list is rebuilt only when a
        // row's encoded content or the row order changes.
        val sig = rows.joinToString { it.wire() }
        if (sig != fixKey) {
            fixKey = sig
            fixes.removeAllViews()
            for (r in rows) when (r) {
                is RelioHealth.Row.Finish -> ui.valueRow(fixes, s(R.string.st_finish_setup), null) {
                    // Full setup opens SetupActivity; otherwise the remaining steps get their own page.
                    if (r.setup) SettingsSlide.open(activity, Intent(activity, SetupActivity::class.java))
                    else push(FinishSetupPage(host))
                }.badge(r.count)
                // `link-lost` opens a help article; every other code runs its settings fix.
                is RelioHealth.Row.Fix -> if (r.code == "link-lost") ui.valueRow(fixes, s(R.string.st_fix_get_help), null) {
                    push(HelpArticlePage(host, 2))
                } else ui.valueRow(fixes, s(HealthText.fixTitle(r.code)), null) { SettingsActions.fix(host, r.code) }
                // Update rows are filtered out above.
                is RelioHealth.Row.Update -> Unit
            }
            show(rows.isNotEmpty(), fixes)
        }

        val conn = RelioHealthLive.liveConn(app)
        val since = app.prefs.getLong("connected_since", 0L)
        connectedFor.visible(conn != null && since > 0L)
        // Duration is measured from the connected_since pref, e.g. a value 90000 ms in the past
        // gives a 90-second duration.
        if (conn != null && since > 0L) connectedFor.value(HealthText.duration(activity, System.currentTimeMillis() - since))
        val last = app.prefs.getLong("link_last_seen_at", 0L)
        lastConnected.visible(conn == null && last > 0L)
        if (conn == null && last > 0L) lastConnected.value(HealthText.when_(activity, last))
        val cur = current()
        val paired = cur?.pairedAt ?: 0L
        pairedOn.visible(paired > 0L)
        if (paired > 0L) pairedOn.value(DateUtils.formatDateTime(activity, paired, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR))
        ui.tidyDividers(details)
        // Details show only if at least one of the three rows above is visible; the condition
        // repeats their visibility tests.
        show(conn != null && since > 0L || conn == null && last > 0L || paired > 0L, details, detailsHeader)

        val targets = app.hub.targets(linkTransport = true).filter { it.isUp }
        // Keys are compared by content with Arrays.equals; with no current iPhone, every central
        // counts as an other iPhone.
        val others2 = app.keys.centrals().filter { c -> cur == null || !Arrays.equals(c.key, cur.key) }
        // The key includes pause state and the number of live targets, so the list rebuilds when either changes.
        val osig = others2.joinToString { SetupProtocol.hex(it.key) + it.name + RelioPush.isPaused(app, it.key) } + targets.size
        if (osig != othersKey) {
            othersKey = osig
            others.removeAllViews()
            for (c in others2) {
                // A central counts as connected when some up target on the link transport carries
                // its key.
                val up = targets.any { Arrays.equals(it.peerKey, c.key) }
                val tail = when {
                    // Paused takes precedence over connected: a paused iPhone reads as paused even
                    // with a live target.
                    RelioPush.isPaused(app, c.key) -> R.string.relio_push_paused
                    up -> R.string.st_v_connected
                    else -> R.string.st_v_not_connected
                }
                ui.valueRow(others, RelioDeviceModel.iphoneName(c.name, s(R.string.st_iphone)), s(tail)) {
                    push(IphonePage(host, SetupProtocol.hex(c.key) ?: ""))
                }
            }
        }
        show(others2.isNotEmpty(), others, othersHeader)
        pause.update(cur != null)
        show(cur != null, forgetGroup)
        // The footer appears only for the current iPhone during a call, matching the guard in the
        // Forget handler.
        show(cur != null && inCall(), forgetFooter)
    }
}
