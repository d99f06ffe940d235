/*
 * Lets the user enter or pick a caller's number and arm a listen through TwinListen, then swaps to
 * a panel with status, countdown, renew and stop while TwinListen.state reports running. onCreate
 * builds two view groups, setup and armedViews, and update() shows one and hides the other,
 * filling in texts from the current state. update runs once at creation, every second through
 * ticker while resumed, and whenever a CallSoundTest listener fires. TwinListen arm/renew/disarm
 * and the contact lookup run on background threads and post back to the UI thread before touching
 * views.
 */
package com.ralvotec.relio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.tether.R
import app.tether.TetherApp
import com.ralvotec.relio.callsound.CallSoundTest
import com.ralvotec.relio.callsound.CallSoundTestGate
import com.ralvotec.relio.callsound.FieldTest
import com.ralvotec.relio.callsound.TwinListen
import com.ralvotec.relio.settings.SettingsSlide

/**
 * Twin listen mode: pick a caller and arm a listen for them. The setup is hidden
 * while armed, and the armed panel shows the state, the time left and renew/stop.
 */
class TwinListenActivity : Activity() {
    private val app get() = application as TetherApp
    /**
     * Bound to the main looper so ticker's update() always runs on the UI thread.
     */
    private val tick = Handler(Looper.getMainLooper())
    private lateinit var ui: SettingsUi
    private lateinit var number: EditText
    private lateinit var setup: List<View>
    private lateinit var armedViews: List<View>
    private lateinit var listenRow: SettingsUi.Row
    private lateinit var needsFoot: TextView
    private lateinit var resultFoot: TextView
    private lateinit var stateRow: SettingsUi.Row
    private lateinit var armedFoot: TextView
    /**
     * True from the listen tap until TwinListen.arm returns; it blocks a second arm and keeps the
     * listen row disabled meanwhile.
     */
    private var arming = false

    /**
     * Re-posts itself each second so the countdown stays current; onPause removes it, so it only
     * runs while the screen is resumed.
     */
    private val ticker = object : Runnable {
        override fun run() {
            update()
            tick.postDelayed(this, 1000)
        }
    }

    /**
     * Kept as a field so the same instance added in onResume is the one removed in onPause;
     * runOnUiThread makes update safe whatever thread invokes it.
     */
    private val listener: () -> Unit = { runOnUiThread { update() } }

    override fun attachBaseContext(base: Context) = super.attachBaseContext(RelioLocale.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = SettingsUi(this)
        setContentView(ui.frame)
        ui.navBar(getString(R.string.twin_listen_title)) { finish() }

        // setup, hidden while armed
        val callerG = ui.section(getString(R.string.twin_listen_caller))
        number = ui.numberField(getString(R.string.ht_number_hint))
        callerG.addView(number, LinearLayout.LayoutParams(-1, -2))
        ui.textButtonRow(callerG, getString(R.string.rd_choose_contact)) {
            runCatching {
                startActivityForResult(
                    Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/phone_v2"), PICK
                )
            }
        }
        ui.tidyDividers(callerG)
        val explain = ui.footnote(ui.body, getString(R.string.twin_listen_hint))
        val startG = ui.section(null)
        listenRow = ui.textButtonRow(startG, getString(R.string.twin_listen_start)) { arm() }
        needsFoot = ui.footnote(ui.body, getString(R.string.auto_needs_setup))
        val footer = ui.footnote(ui.body, getString(R.string.twin_listen_footer))
        resultFoot = ui.footnote(ui.body, "")
        // headerOf looks up callerG's position in ui.body, so this runs after the caller section
        // and its label are already in the body.
        setup = listOf(callerG, explain, startG, needsFoot, footer) + headerOf(callerG)

        // armed panel
        val st = ui.section(null)
        stateRow = ui.valueRow(st, getString(R.string.auto_status), "", null)
        armedFoot = ui.footnote(ui.body, "")
        val ops = ui.section(null)
        ui.textButtonRow(ops, getString(R.string.twin_listen_renew)) {
            Thread {
                // A null result means the renewal was accepted; the "not-armed" refusal gets no
                // alert, and update() redraws from the current state either way.
                val refused = TwinListen.renew(5)
                runOnUiThread {
                    if (refused != null && refused != "not-armed")
                        RelioAlert.show(
                            this, getString(R.string.twin_listen_title), refusal(refused),
                            RelioAlert.Button(getString(R.string.st_done), 1, null)
                        )
                    update()
                }
            }.start()
        }
        ui.destructiveRow(ops, getString(R.string.twin_listen_stop)) {
            // No update() here; the panel switches back when the ticker or a listener next
            // refreshes.
            Thread { TwinListen.disarm() }.start()
        }
        ui.tidyDividers(ops)
        armedViews = listOf(st, armedFoot, ops)

        update()
    }

    /** the label right before a section in the body, if there is one. */
    private fun headerOf(group: View): List<View> {
        // For a body [label, callerG], i is 1 and the label is returned; if callerG is first (i is
        // 0, or -1 if absent) or the previous child is not a TextView, nothing is.
        val i = ui.body.indexOfChild(group)
        val header = if (i > 0) ui.body.getChildAt(i - 1) else null
        return if (header is TextView && header !== group) listOf(header) else emptyList()
    }

    override fun onResume() {
        super.onResume()
        // addIfAbsent stops repeated resumes from registering the listener twice.
        CallSoundTest.listeners.addIfAbsent(listener)
        tick.post(ticker)
    }

    override fun onPause() {
        super.onPause()
        CallSoundTest.listeners.remove(listener)
        tick.removeCallbacks(ticker)
    }

    override fun finish() {
        super.finish()
        SettingsSlide.pop(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (requestCode != PICK || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        // Query runs off the UI thread; runCatching turns any failure into null, and a null number
        // leaves the field untouched.
        Thread {
            val n = runCatching {
                contentResolver.query(uri, arrayOf(Phone.NUMBER), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            }.getOrNull()
            if (n != null) runOnUiThread { number.setText(FieldTest.normalize(n)) }
        }.start()
    }

    private fun update() {
        val s = TwinListen.state
        // A null state counts as not armed, so the setup views show.
        val armed = s?.running == true
        setup.forEach { it.visibility = if (armed) View.GONE else View.VISIBLE }
        armedViews.forEach { it.visibility = if (armed) View.VISIBLE else View.GONE }
        if (!armed) {
            val why = TwinListen.unavailable(app)
            val shown = CallSoundTest.shownWhy(app, why)
            // needsFoot keeps the auto_needs_setup text from onCreate unless one of the two
            // reasons below replaces it.
            needsFoot.visibility = if (shown == null) View.GONE else View.VISIBLE
            if (shown == "helper-too-old") needsFoot.text = getString(R.string.auto_needs_update)
            if (shown == "listen-calls") needsFoot.text = getString(R.string.twin_listen_calls)
            // Disabled while any reason is shown or an arm call is still in flight.
            listenRow.enabled(shown == null && !arming)
            // Any non-null result other than "passed" or "no-call" reads as unclear; a null result
            // leaves the text empty and the next line hides it.
            resultFoot.text = s?.result?.let {
                when (it) {
                    "passed" -> getString(R.string.twin_ls_result_ack)
                    "no-call" -> getString(R.string.twin_ls_result_none)
                    else -> getString(R.string.twin_ls_result_unclear)
                }
            } ?: ""
            resultFoot.visibility = if (resultFoot.text.isEmpty()) View.GONE else View.VISIBLE
            return
        }
        // Safe to assert here, since armed requires s?.running to be true.
        s!!
        stateRow.value(
            getString(
                when (s.phase) {
                    "answered" -> R.string.twin_ls_answered
                    "replying" -> R.string.twin_ls_replying
                    "done" -> R.string.twin_ls_done
                    else -> R.string.twin_ls_waiting
                }
            )
        )
        // With until 95,500 ms ahead, rem is 95 and left reads "1:35"; past the deadline it clamps
        // to 0 and shows "0:00".
        val rem = ((s.until - System.currentTimeMillis()) / 1000).coerceAtLeast(0L)
        val left = String.format(resources.configuration.locales[0], "%d:%02d", rem / 60, rem % 60)
        // The masked number is shown only if it contains a digit, wrapped in U+2068/U+2069 isolate
        // marks so it keeps its own direction inside right-to-left text.
        val assumed = if (s.masked.any { it.isDigit() })
            getString(R.string.twin_listen_armed, "\u2068" + s.masked + "\u2069", left)
        else getString(R.string.rd_listen_armed, left)
        armedFoot.text = assumed + (if (s.ack) "\n\n" + getString(R.string.twin_ls_result_ack) else "")
    }

    private fun arm() {
        // The raw field text is passed on; a malformed number comes back as the "bad-number"
        // refusal.
        val n = number.text.toString()
        if (arming) return
        arming = true
        // Refresh before starting the thread so the listen row disables at once.
        update()
        Thread {
            CallSoundTest.wake(app)
            val refused = TwinListen.arm(app, n, 5, "android")
            runOnUiThread {
                arming = false
                if (refused != null) RelioAlert.show(
                    this, getString(R.string.twin_listen_title), refusal(refused),
                    RelioAlert.Button(getString(R.string.st_done), 1, null)
                )
                update()
            }
        }.start()
    }

    /**
     * Maps refusal codes from arm or renew to messages; any unlisted code falls through to the
     * generic helper message, and BATTERY inserts MIN_BATTERY into its text.
     */
    private fun refusal(why: String): String = when (why) {
        "bad-number" -> getString(R.string.ft_refused_bad_number)
        "helper" -> getString(R.string.auto_needs_setup)
        "helper-too-old" -> getString(R.string.auto_needs_update)
        "listen-calls" -> getString(R.string.twin_listen_calls)
        CallSoundTestGate.Refusal.CALL.wire -> getString(R.string.cs_test_refused_call)
        CallSoundTestGate.Refusal.BATTERY.wire ->
            getString(R.string.cs_test_refused_battery, CallSoundTestGate.MIN_BATTERY)
        CallSoundTestGate.Refusal.UPDATE.wire -> getString(R.string.cs_test_refused_update)
        CallSoundTestGate.Refusal.EMERGENCY.wire -> getString(R.string.cs_test_refused_emergency)
        CallSoundTestGate.Refusal.NO_SERVICE.wire -> getString(R.string.cs_test_refused_no_service)
        CallSoundTestGate.Refusal.RUNNING.wire -> getString(R.string.cs_test_refused_running)
        else -> getString(R.string.cs_test_refused_helper)
    }

    companion object {
        /**
         * Request code for the contact picker, matched in onActivityResult.
         */
        private const val PICK = 16499
    }
}
