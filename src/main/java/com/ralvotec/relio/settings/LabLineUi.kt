/*
 * Adds lab rows to a settings section that test unconfirmed call-sound lines and manage the owner
 * line stored for the first SIM's mccmnc. The owner line is loaded on a background thread into a
 * volatile field, then refresh asks the host to redraw, and update reads that field to show or
 * hide the confirm and remove rows. Adding, confirming and removing each write to the database off
 * the UI thread and finish with refresh. build must run first, since it sets the lateinit rows
 * that update uses.
 */
package com.ralvotec.relio.settings

import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import app.tether.R
import com.ralvotec.relio.EmergencyDial
import com.ralvotec.relio.RelioAlert
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.callsound.CallSoundTest
import com.ralvotec.relio.callsound.ServiceLines
import org.json.JSONObject

// Lab controls for call-sound service lines: test unconfirmed lines, and add, confirm or
// remove the owner line for the current SIM.
internal class LabLineUi(private val p: SettingsPage) {
    private lateinit var lab: LinearLayout
    private lateinit var confirm: SettingsUi.Row
    private lateinit var remove: SettingsUi.Row
    /**
     * Written by worker threads and read on the UI thread; null means no SIM, no owner line for
     * its mccmnc, or a failed lookup.
     */
    @Volatile private var owner: ServiceLines.Line? = null

    fun build(group: LinearLayout) {
        lab = group
        p.ui.textButtonRow(lab, p.s(R.string.cs_lab_test_unconfirmed)) { CallSoundTestUi.start(p, true) }
        p.ui.textButtonRow(lab, p.s(R.string.cs_lab_add_line)) { addLine() }
        confirm = p.ui.textButtonRow(lab, p.s(R.string.cs_lab_confirm_line)) { changeOwner(true) }
        remove = p.ui.textButtonRow(lab, p.s(R.string.cs_lab_remove_line)) { changeOwner(false) }
        refresh()
    }

    fun refresh() {
        Thread {
            // Any exception in the SIM or database lookup becomes null, which hides both owner
            // rows.
            owner = runCatching {
                val sim = CallSoundTest.sims(p.app).firstOrNull() ?: return@runCatching null
                CallSoundTest.linesDb(p.app).owner().firstOrNull { it.mccmnc == sim.mccmnc }
            }.getOrNull()
            // The inner runCatching keeps a failure in host.changed from escaping on the UI
            // thread.
            p.activity.runOnUiThread { runCatching { p.host.changed() } }
        }.start()
    }

    fun update() {
        // Read once into a local so the null and confirmed checks see the same value while a
        // background refresh may replace owner.
        val line = owner
        confirm.visible(line != null && !line.confirmed)
        remove.visible(owner != null)
        p.ui.tidyDividers(lab)
    }

    private fun addLine() {
        val input = EditText(p.activity)
        input.inputType = InputType.TYPE_CLASS_PHONE
        input.hint = "700,9"
        input.setSingleLine()
        RelioAlert.show(p.activity, p.s(R.string.cs_lab_add_line), p.s(R.string.cs_lab_add_line_text), input,
            RelioAlert.Button(p.s(R.string.st_cancel), 1, null),
            RelioAlert.Button(p.s(R.string.cs_lab_add), 0) {
                // Splits on commas and trims each part: "700, 9" gives number "700" and digits
                // "9", while "700,9,1" gives three parts and no line is built.
                val parts = input.text.toString().split(',').map { it.trim() }
                Thread {
                    val sim = CallSoundTest.sims(p.app).firstOrNull()
                    // A line is built only with a SIM, a non-empty mccmnc and exactly two parts.
                    // The digits are kept whole, so "700," or "700,12" fails the length
                    // check.
                    val line = if (sim != null && parts.size == 2 && sim.mccmnc.isNotEmpty())
                        // The new line is stored unconfirmed, of kind ivr, named after the SIM
                        // carrier and tagged as owner for ServiceLines.parse.
                        ServiceLines.parse(JSONObject().put("mccmnc", sim.mccmnc).put("kind", "ivr")
                            .put("name", sim.carrier).put("number", parts[0]).put("digits", parts[1])
                            .put("reaction", "either").put("confirmed", false), "owner")
                    else null
                    // Accept only a single digit and a number that passes the emergency-number check.
                    val emergency = EmergencyDial.check(p.app)
                    // digits must be exactly one character, so "12" fails even when the number is
                    // dialable.
                    val ok = line != null && line.digits.length == 1 && ServiceLines.dialable(line.number) {
                        EmergencyDial.isEmergency(it, emergency)
                    }
                    // A database failure here is swallowed, and the refresh below just reloads
                    // whatever owner is stored.
                    if (ok) runCatching { CallSoundTest.linesDb(p.app).putOwner(line!!, System.currentTimeMillis()) }
                    p.activity.runOnUiThread {
                        if (!ok) RelioAlert.show(p.activity, p.s(R.string.cs_lab_add_line),
                            p.s(R.string.cs_lab_bad_line), RelioAlert.Button(p.s(R.string.st_done), 1, null))
                        // refresh runs whether the line was accepted or not, after any error alert
                        // is shown.
                        refresh()
                    }
                }.start()
            })
    }

    private fun changeOwner(confirmIt: Boolean) {
        Thread {
            // owner is read on the worker thread; if it is null by then the action does nothing
            // and no refresh follows.
            val line = owner ?: return@Thread
            runCatching {
                val db = CallSoundTest.linesDb(p.app)
                // Confirming stores a copy with confirmed set, while removing passes only mccmnc
                // and kind.
                if (confirmIt) db.putOwner(line.copy(confirmed = true), System.currentTimeMillis())
                else db.removeOwner(line.mccmnc, line.kind)
            }
            // refresh runs even if the write failed, so the rows follow the database rather than
            // the action attempted.
            refresh()
        }.start()
    }
}
