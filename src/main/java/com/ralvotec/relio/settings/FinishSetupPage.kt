/*
 * Builds the final setup page from two sections, required fixes and optional extras, and rebuilds
 * their rows in update() only when a fingerprint of the current lists plus the test-offer flag
 * changes. onShown() starts a background check that decides whether to offer the call-sound test.
 * That check stores the result, clears the fingerprint and asks the host to refresh on the UI
 * thread. needed() reads the same items() and offer flag. Dismissing the offer writes the
 * preference that later checks read.
 */
package com.ralvotec.relio.settings

import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.tether.R
import com.ralvotec.relio.HoldTestActivity
import com.ralvotec.relio.HoldTestFlow
import com.ralvotec.relio.RelioAlert
import com.ralvotec.relio.RelioHealth
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.callsound.CallSoundTest

/** The last setup step: lists what still needs fixing, plus the optional extras, each with its own row. */
class FinishSetupPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "finish"
    override fun title(): String = s(R.string.st_finish_title)
    private lateinit var required: LinearLayout
    private lateinit var optional: LinearLayout
    private lateinit var optionalHeader: TextView

    override fun build() {
        footer(s(R.string.st_finish_intro))

        required = ui.section(null)
        optional = ui.section(s(R.string.st_optional))
        // The view just before the optional section in ui.body is taken as its header, and the
        // cast throws if that view is not a TextView.
        optionalHeader = ui.body.getChildAt(ui.body.indexOfChild(optional) - 1) as TextView

        footer(s(R.string.rd_finish_footer))
    }

    /** Whether the call-sound test is offered; worked out off the UI thread in `checkTestOffer()`. */
    @Volatile private var testOffered = false
    /**
     * Set once the first background check finishes; update() only closes the page after this, so a
     * page with no items is not closed before the offer is known.
     */
    @Volatile private var testChecked = false
    private val testOfferKey = "call_sound_test_offer_dismissed"

    private fun checkTestOffer() {
        Thread {
            // Any exception while reading the version, state, prefs or test history gives false,
            // meaning no offer.
            val next = runCatching {
                val api = Build.VERSION.SDK_INT
                val setUp = CallSoundPage.state(this) == CallSoundPage.State.READY
                val offered = app.prefs.getBoolean(testOfferKey, false)
                // Any recent hold or air run counts as the test having been tried.
                val tried = CallSoundTest.db(app).recent(20).any {
                    it.kind.startsWith("hold") || it.kind == "air"
                }
                HoldTestFlow.offerTest(api, setUp, offered, tried)
            }.getOrDefault(false)
            // The first finished check always triggers a refresh, even when the result matches the
            // initial false, so update() can then run its close check.
            val first = !testChecked
            testChecked = true
            if (next != testOffered || first) {
                testOffered = next
                // No fingerprint can equal "?", because each one ends in "/true" or "/false", so
                // the next update() is forced to rebuild.
                drawn = "?"
                // Any exception thrown by the host refresh is discarded.
                activity.runOnUiThread { runCatching { host.changed() } }
            }
        }.start()
    }

    private fun askTest() {
        RelioAlert.show(activity, s(R.string.setup_test_call_sound), testSub(),
            RelioAlert.Button(s(R.string.setup_test_later), 1) {
                // Dismissing remembers the choice so the offer is not shown again.
                app.prefs.edit().putBoolean(testOfferKey, true).apply()
                // Clearing the flag and the fingerprint before refreshing removes the test row at
                // once, without waiting for another background check.
                testOffered = false
                drawn = "?"
                host.changed()
            },
            RelioAlert.Button(s(R.string.cs_test_row), 0) {
                HoldTestActivity.open(activity)
            })
    }

    override fun onShown() = checkTestOffer()

    private fun testSub(): String = s(R.string.setup_test_call_sound_sub, 3)

    /**
     * Two fixable codes alone do not make the page needed, because items() has already emptied a
     * fixable list shorter than three.
     */
    override fun needed(): Boolean =
        items().let { (missing, deferred, optional) ->
            missing.isNotEmpty() || deferred.isNotEmpty() || optional.isNotEmpty() || testOffered
        }

    /**
     * Fingerprint of what is on screen; the empty start never matches a real fingerprint, so the
     * first update() always draws.
     */
    private var drawn = ""

    /** Fixable codes, deferred codes and optional extras, read together. */
    private fun items(): Triple<List<String>, List<String>, List<String>> {
        // All three RelioHealth calls share one inputs snapshot, so the lists agree with each
        // other.
        val inputs = RelioHealthLive.inputs(app)
        val missing = RelioHealth.codes(inputs)
        val fixable = RelioHealth.fixable(inputs, missing)
            // Fixable items are listed only once there are at least three.
            .let { if (it.size >= 3) it else emptyList() }
        // The order fixable, deferred, optional must match the destructuring in needed() and
        // update().
        return Triple(fixable, RelioHealth.deferred(inputs, missing), RelioHealth.optional(inputs).toList())
    }

    override fun update() {
        super.update()
        val (missing, deferred, optional) = items()
        // For example, fixable [a, b, c], no deferred, optional [fsi] and no offer give "a, b, c,
        // fsi/false".
        val fp = (missing + deferred + optional).joinToString() + "/" + testOffered
        if (fp == drawn) return
        drawn = fp

        // Rows are rebuilt from scratch, so every click handler captures the current code.
        required.removeAllViews()
        missing.forEach { code ->
            ui.subtitleRow(required, SetupTiles.of(code), ui.tileColor(SetupTiles.color(code)),
                s(HealthText.fixTitle(code)), HealthText.secondLine(code)?.let { s(it) }) {
                SettingsActions.fix(host, code)
            }
        }
        if (deferred.isNotEmpty()) {
            // All deferred codes share this one call-sound row, which is added to callLocked.
            callLocked += ui.subtitleRow(required, "waveform", ui.tileColor("teal"),
                s(R.string.st_fix_call_sound), s(R.string.st_finish_call_sound_sub)) {
                // A tap during a call does nothing.
                if (inCall()) return@subtitleRow
                SettingsActions.callSound(host)
            }
        }
        // An empty required section is hidden rather than shown as a blank group.
        required.visibility = if (required.childCount == 0) View.GONE else View.VISIBLE

        this.optional.removeAllViews()
        // Only the codes "ussd" and "fsi" get a row here.
        if ("ussd" in optional) ui.subtitleRow(this.optional, "number", ui.tileColor("gray"),
            s(R.string.mn_turn_on_carrier_menus), s(R.string.mn_carrier_menus_sub)) { push(UssdPage(host)) }
        if ("fsi" in optional) ui.subtitleRow(this.optional, "lock", ui.tileColor("indigo"),
            s(R.string.st_fsi_row), s(R.string.st_fsi_sub)) { push(FsiPage(host)) }
        if (testOffered) ui.subtitleRow(this.optional, "waveform", ui.tileColor("teal"),
            s(R.string.cs_test_row), testSub()) { askTest() }
        this.optional.visibility = if (this.optional.childCount == 0) View.GONE else View.VISIBLE
        // The header follows the optional section, so it is hidden whenever the section is empty.
        optionalHeader.visibility = this.optional.visibility

        // Nothing left to show: close the page.
        if (missing.isEmpty() && deferred.isEmpty() && optional.isEmpty() && testChecked && !testOffered) close()
    }
}
