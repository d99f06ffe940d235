package com.ralvotec.relio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import com.ralvotec.relio.callsound.HoldTest
import com.ralvotec.relio.callsound.TwinTest
import com.ralvotec.relio.settings.SettingsSlide
import com.ralvotec.relio.settings.SoundText

/**
 * The twin test: pick the number of the other phone, which listens for the call, and start.
 * The setup is hidden while the test runs; the run panel shows its step and stop, then the
 * result.
 */
class TwinTestActivity : Activity() {
    private val app get() = application as TetherApp
    private lateinit var ui: SettingsUi
    private lateinit var number: EditText
    private lateinit var setup: List<View>
    private lateinit var runViews: List<View>
    private lateinit var startRow: SettingsUi.Row
    private lateinit var needsFoot: TextView
    private lateinit var resultFoot: TextView
    private lateinit var stateRow: SettingsUi.Row
    private var starting = false

    /**
     * Listeners may fire off the main thread, so the views are only touched via runOnUiThread.
     */
    private val listener: () -> Unit = { runOnUiThread { update() } }

    override fun attachBaseContext(base: Context) = super.attachBaseContext(RelioLocale.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = SettingsUi(this)
        setContentView(ui.frame)
        ui.navBar(getString(R.string.twin_title)) { finish() }

        // setup, hidden while running
        val numberG = ui.section(getString(R.string.twin_listen_caller))
        number = ui.numberField(getString(R.string.ht_number_hint))
        numberG.addView(number, LinearLayout.LayoutParams(-1, -2))
        ui.textButtonRow(numberG, getString(R.string.rd_choose_contact)) {
            runCatching {
                startActivityForResult(Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/phone_v2"), PICK)
            }
        }
        ui.tidyDividers(numberG)
        val startG = ui.section(null)
        startRow = ui.textButtonRow(startG, getString(R.string.ht_start)) { start() }
        needsFoot = ui.footnote(ui.body, getString(R.string.auto_needs_setup))
        val footer = ui.footnote(ui.body, getString(R.string.twin_footer))
        resultFoot = ui.footnote(ui.body, "")
        setup = listOf(numberG, startG, needsFoot, footer)

        // run panel
        val st = ui.section(null)
        stateRow = ui.valueRow(st, getString(R.string.auto_status), "", null)
        val ops = ui.section(null)
        ui.destructiveRow(ops, getString(R.string.cs_test_stop)) { Thread { TwinTest.stop() }.start() }
        ui.tidyDividers(ops)
        runViews = listOf(st, ops)

        update()
    }

    override fun onResume() {
        super.onResume()
        CallSoundTest.listeners.addIfAbsent(listener)
        update()
    }

    override fun onPause() {
        super.onPause()
        CallSoundTest.listeners.remove(listener)
    }

    override fun finish() {
        super.finish()
        SettingsSlide.pop(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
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
        val s = TwinTest.state
        val running = s?.running == true
        setup.forEach { it.visibility = if (running) View.GONE else View.VISIBLE }
        runViews.forEach { it.visibility = if (running) View.VISIBLE else View.GONE }
        if (!running) {
            val shown = CallSoundTest.shownWhy(app, TwinTest.unavailable(app))
            needsFoot.visibility = if (shown == null) View.GONE else View.VISIBLE
            needsFoot.text = getString(if (shown == "helper-too-old") R.string.auto_needs_update else R.string.auto_needs_setup)
            startRow.enabled(shown == null && !starting && !CallSoundTest.running())
            resultFoot.text = s?.result?.let { result(it, s.passed) } ?: ""
            resultFoot.visibility = if (resultFoot.text.isEmpty()) View.GONE else View.VISIBLE
            return
        }
        s!!
        resultFoot.visibility = View.GONE
        val phase = getString(
            when (s.phase) {
                "dial", "ringing" -> R.string.ht_ph_ringing
                "waiting" -> R.string.twin_ph_waiting
                "listen" -> R.string.twin_ph_listen
                "ack" -> R.string.twin_ph_ack
                else -> R.string.ht_ph_prepare
            },
        )
        stateRow.value(if (s.step > 0 && s.methods.isNotEmpty()) phase + " " + getString(R.string.ht_progress, s.step, s.methods.size) else phase)
    }

    private fun result(r: String, passed: String?): String = when (r) {
        "passed" -> getString(R.string.ht_result_passed_uplink, SoundText.method(this, passed))
        "no-answer" -> getString(R.string.ht_result_no_answer)
        "no-listener" -> getString(R.string.twin_no_listener)
        "nothing-to-test" -> getString(R.string.ht_result_nothing)
        "aborted" -> getString(R.string.ht_result_aborted)
        else -> getString(R.string.twin_may_not_hear)
    }

    private fun start() {
        val n = number.text.toString()
        if (starting) return
        starting = true
        update()
        Thread {
            CallSoundTest.wake(app)
            val picked = CallSoundTest.resolveSim(app, null)
            val (choice, why) = HoldTest.choose(app, picked.sim, n)
            val refused = picked.refusal ?: if (choice == null) why ?: "bad-number" else TwinTest.start(
                app, picked.sim, choice, System.currentTimeMillis(), "android", false,
                picked.by?.let { CallSoundTest.SimPick(it.wire, CallSoundTest.sims(app).size) },
            )
            runOnUiThread {
                starting = false
                if (refused != null) RelioAlert.show(
                    this, getString(R.string.twin_title), refusal(refused),
                    RelioAlert.Button(getString(R.string.st_done), 1, null),
                )
                update()
            }
        }.start()
    }

    private fun refusal(why: String): String = when (why) {
        "bad-number" -> getString(R.string.ft_refused_bad_number)
        "own-number" -> getString(R.string.ft_refused_own_number)
        "no-sim" -> getString(R.string.ft_refused_no_sim)
        "helper-too-old" -> getString(R.string.auto_needs_update)
        CallSoundTestGate.Refusal.CALL.wire -> getString(R.string.cs_test_refused_call)
        CallSoundTestGate.Refusal.BATTERY.wire -> getString(R.string.cs_test_refused_battery, CallSoundTestGate.MIN_BATTERY)
        CallSoundTestGate.Refusal.UPDATE.wire -> getString(R.string.cs_test_refused_update)
        CallSoundTestGate.Refusal.EMERGENCY.wire -> getString(R.string.cs_test_refused_emergency)
        CallSoundTestGate.Refusal.NO_SERVICE.wire -> getString(R.string.cs_test_refused_no_service)
        CallSoundTestGate.Refusal.ROAMING.wire -> getString(R.string.cs_test_refused_roaming)
        CallSoundTestGate.Refusal.RUNNING.wire -> getString(R.string.cs_test_refused_running)
        else -> getString(R.string.cs_test_refused_helper)
    }

    companion object {
        /** Request code matching the contact pick in onActivityResult. */
        private const val PICK = 16498
    }
}
