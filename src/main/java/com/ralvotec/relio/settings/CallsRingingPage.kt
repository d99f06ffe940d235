/*
 * Builds the calls and ringing settings page: build() creates every section once and keeps the
 * rows, headers and footers in fields, and update() re-reads permissions, preferences, paired keys
 * and link state to show, check and relabel them. Switch and choice callbacks write a preference
 * and then call host.changed(). The test ring is the one asynchronous path: startRing() stores the
 * start result in refused on the UI thread, and drawRing() merges that with the hub's ring report
 * into the footer text using ringText() and ringLines().
 */
package com.ralvotec.relio.settings

import android.Manifest
import android.content.pm.PackageManager
import android.widget.LinearLayout
import android.widget.TextView
import android.view.View
import app.tether.R
import app.tether.link.Connection
import com.ralvotec.relio.CallWatch
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioPrefsExtension
import com.ralvotec.relio.RelioTestRing
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.UssdAccessibility

/**
 * Calls & ringing settings: missing call permissions, the no-phone-app switch,
 * who rings, the call screen, carrier menus and the test ring.
 */
class CallsRingingPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "calls"
    override fun title() = s(R.string.mn_calls_ringing)

    private lateinit var needs: LinearLayout;  private var needsHeader: View? = null
    private lateinit var noRole: LinearLayout; private lateinit var noRoleSwitch: SettingsUi.Row
    private lateinit var noRoleFooter: TextView
    private lateinit var who: LinearLayout;    private var whoHeader: View? = null
    private lateinit var iphoneOnly: SettingsUi.Row; private lateinit var both: SettingsUi.Row
    private lateinit var whoFooter: TextView
    private lateinit var carrier: SettingsUi.Row
    private lateinit var screen: SettingsUi.Row
    private lateinit var screenFooter: TextView
    private lateinit var ringGroup: LinearLayout; private var ringHeader: View? = null
    private lateinit var ring: SettingsUi.Row;  private lateinit var hangUp: SettingsUi.Row
    private lateinit var ringFooter: TextView
    /**
     * Result string of the last startRing() call. drawRing() shows it through ringText() only when
     * no recent or live report exists, and a live ring sets it back to null.
     */
    private var refused: String? = null

    override fun build() {
        needs = ui.section(s(R.string.rd_needs_you))
        needsHeader = headerOf(needs)
        ui.subtitleRow(needs, SetupTiles.of("permissions"), ui.tileColor("red"), s(HealthText.fixTitle("permissions")),
            HealthText.secondLine("permissions")?.let { s(it) }) {
            SettingsActions.fix(host, "permissions")
        }

        // Only shown when this app isn't the phone app (see update()).
        noRole = ui.section(null)
        // The switch starts from CallWatch.enabled(app). Toggling it stores calls_no_phone_app and
        // re-runs CallWatch.ensure. Any exception from ensure or from the background pushStatus is
        // discarded by runCatching.
        noRoleSwitch = ui.switchRow(noRole, null, 0, s(R.string.mn_calls_no_phone_app), CallWatch.enabled(app)) { on ->
            app.prefs.edit().putBoolean("calls_no_phone_app", on).apply()
            runCatching { CallWatch.ensure(app) }
            Thread { runCatching { app.hub.pushStatus() } }.start()
            host.changed()
        }
        ui.valueRow(noRole, s(R.string.st_phone_app), s(R.string.st_off)) {
            push(PermissionsPage(host))
        }
        noRoleFooter = footer("")

        who = ui.section(s(R.string.mn_who_rings))
        whoHeader = headerOf(who)
        // Both choices start unselected. update() selects exactly one of them from
        // ring_here_bridged.
        iphoneOnly = ui.choiceRow(who, s(R.string.mn_iphone_only), false) { ring(false) }
        both = ui.choiceRow(who, s(R.string.mn_both_phones), false) { ring(true) }
        whoFooter = footer(s(R.string.mn_who_rings_footer))

        val calls = ui.section(null)
        screen = ui.switchRow(calls, null, 0, s(R.string.mn_show_call_screen_here),
            app.prefs.getBoolean("call_screen_bridged", true)) { on ->
            app.prefs.edit().putBoolean("call_screen_bridged", on).apply()
            RelioPrefsExtension.changed()
            host.changed()
        }
        carrier = ui.valueRow(calls, s(R.string.mn_carrier_menus), null) { push(UssdPage(host)) }
        screenFooter = footer("")

        ringGroup = ui.section(s(R.string.rd_check))
        ringHeader = headerOf(ringGroup)
        ring = ui.textButtonRow(ringGroup, s(R.string.rd_test_ring)) { startRing() }
        hangUp = ui.destructiveRow(ringGroup, s(R.string.rd_hang_up_test)) {
            // stop() runs off the UI thread. The hang-up row stays visible until a later
            // drawRing() sees a report that is no longer live.
            Thread { app.hub.testRing.stop() }.start()
        }
        ringFooter = footer(s(R.string.rd_test_ring_footer))
        ringFooter.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    /**
     * true stores "both phones ring", false stores "iPhone only". RelioPrefsExtension is notified
     * before the host.
     */
    private fun ring(bridged: Boolean) {
        app.prefs.edit().putBoolean("ring_here_bridged", bridged).apply(); RelioPrefsExtension.changed(); host.changed()
    }

    /** Starts the test ring off the UI thread; a failure is recorded as "failed". */
    private fun startRing() {
        ring.busy(true)
        Thread {
            // An exception from start() becomes "failed", which ringText() maps to the generic
            // failure text.
            val result = runCatching { app.hub.testRing.start() }.getOrElse { "failed" }
            // Clears the busy state and records the result on the UI thread, where the views may
            // be touched.
            activity.runOnUiThread { ring.busy(false); refused = result; host.changed() }
        }.start()
    }

    override fun update() {
        super.update()
        // The "needs you" section appears only while at least one permission in
        // PermissionsPage.CALLS is missing.
        val calls = PermissionsPage.missing(activity, PermissionsPage.CALLS).isNotEmpty()
        show(calls, needs, needsHeader)
        // If isDialer() throws, the page treats the app as the phone app. That hides the
        // no-phone-app section and shows the call-screen switch.
        val dialer = runCatching { app.sims.isDialer() }.getOrDefault(true)
        // The who-rings choices need at least one central key and the phone-app role.
        val standBy = app.keys.centrals().isNotEmpty() && dialer
        show(standBy, who, whoHeader, whoFooter)
        val bothRing = app.prefs.getBoolean("ring_here_bridged", false)
        iphoneOnly.selected(!bothRing); both.selected(bothRing)
        val onScreen = app.prefs.getBoolean("call_screen_bridged", true)
        screen.checked(onScreen)
        screen.visible(dialer)
        screenFooter.text = s(if (onScreen) R.string.mn_show_call_screen_footer else R.string.mn_show_call_screen_off_footer)
        show(dialer, screenFooter)
        // Re-runs after the visibility of the screen row changes, so dividers match the rows still
        // shown.
        ui.tidyDividers(screen.parent as LinearLayout)
        carrier.value(s(if (UssdAccessibility.chosen(activity)) R.string.st_on else R.string.st_off))
        val noPhoneApp = CallWatch.enabled(app)
        show(!dialer, noRole, noRoleFooter)
        noRoleSwitch.checked(noPhoneApp)
        noRoleFooter.text = noRoleFooter(noPhoneApp)
        drawRing()
    }

    private fun drawRing() {
        val report = app.hub.testRing.report
        val live = report?.live == true
        if (live) refused = null   // a live ring clears an earlier refusal
        val connection: Connection? = RelioHealthLive.liveConn(app)
        val link = connection != null
        // With a live connection the peer's caps decide; otherwise the last stored reading is used.
        val caps = connection?.let { RelioHealthLive.peerCaps(app, it) }
        // With a live connection, support comes from the peer's caps. Without one, the cached
        // test_ring_iphone_can value is used, and it defaults to false.
        val iphoneCanRing = if (caps != null) RelioTestRing.supported(caps)
            else app.prefs.getBoolean("test_ring_iphone_can", false)
        // Writes the cache only when live caps disagree with it, so the value survives a later
        // disconnect without a write on every refresh.
        if (caps != null && iphoneCanRing != app.prefs.getBoolean("test_ring_iphone_can", false))
            app.prefs.edit().putBoolean("test_ring_iphone_can", iphoneCanRing).apply()
        // A ring that is already live keeps the group visible even if the iPhone is no longer
        // reported as able to ring.
        show(app.keys.isPaired() && (iphoneCanRing || live), ringGroup, ringHeader, ringFooter)
        val paused = RelioHealthLive.inputs(app).paused
        ring.visible(!live)
        hangUp.visible(live)
        ui.tidyDividers(ringGroup)   // only one of ring/hangUp is visible at a time
        // Why the test ring can't start right now, or 0 when it can.
        val reason = when {
            inCall() -> R.string.st_available_after_call
            paused -> R.string.rd_resume_first
            !link -> R.string.rd_connect_to_use
            else -> 0
        }
        ring.enabled(reason == 0)
        val lines = mutableListOf<String>()
        val why = refused
        // Footer precedence is a live report or one under 60 seconds old, then a stored refusal,
        // then the blocking reason, then the default text. For example, a report that ended 30 s
        // ago still shows its lines. At 90 s, with no refusal and no link, the footer shows
        // rd_connect_to_use.
        if (report != null && (live || System.currentTimeMillis() - report.at < 60_000)) {
            lines += ringLines(report).map { s(it) }
        } else if (why != null) lines += s(ringText(why))
        else if (reason != 0) lines += s(reason)
        else lines += s(R.string.rd_test_ring_footer)
        val out = lines.joinToString("\n")
        // The text is set only when it differs, so the polite live region is not re-announced on
        // every refresh.
        if (ringFooter.text.toString() != out) ringFooter.text = out
    }

    /** Footer under the no-phone-app switch; adds a note while any call permission is missing. */
    private fun noRoleFooter(on: Boolean): String {
        // When the switch is off, the footer is a single line and no permission check runs.
        if (!on) return s(R.string.mn_calls_no_phone_app_off_footer)
        val lines = mutableListOf(s(R.string.mn_calls_no_phone_app_footer))
        // These four permissions are checked directly here rather than through
        // PermissionsPage.CALLS.
        val need = listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)
        if (need.any { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED })
            lines += s(R.string.mn_calls_no_phone_app_permission)
        return lines.joinToString("\n\n")
    }

    companion object {
        /** Symbolic, not text — the caller renders it like everything else here. */
        fun ringText(why: String): Int = when (why) {
            "not-connected" -> R.string.rd_connect_to_use
            "paused" -> R.string.rd_resume_first
            "in-call" -> R.string.st_available_after_call
            "not-shown" -> R.string.rd_ring_not_shown
            "no-answer" -> R.string.rd_ring_link_lost
            else -> R.string.rd_ring_failed
        }

        /**
         * Maps a report to footer string ids. For example, ENDED with shown=true and
         * answered=false gives rd_ring_got then rd_ring_ended. ENDED with shown=false and
         * answered=true gives rd_ring_answered then rd_ring_ended_here. FAILED with a null why
         * gives rd_ring_failed.
         */
        fun ringLines(r: RelioTestRing.Report): List<Int> {
            val lines = mutableListOf<Int>()
            when (r.state) {
                // While ringing, the text switches from "calling" to "got" once the report says
                // the ring was shown.
                RelioTestRing.State.RINGING -> lines += if (r.shown) R.string.rd_ring_got else R.string.rd_ring_calling
                RelioTestRing.State.ANSWERED -> { lines += R.string.rd_ring_got; lines += R.string.rd_ring_answered }
                RelioTestRing.State.ENDED -> {
                    if (r.shown) lines += R.string.rd_ring_got
                    if (r.answered) lines += R.string.rd_ring_answered
                    lines += if (r.shown) R.string.rd_ring_ended else R.string.rd_ring_ended_here
                }
                RelioTestRing.State.FAILED -> lines += ringText(r.why ?: "failed")
            }
            return lines
        }
    }
}
