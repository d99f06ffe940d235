/*
 * Runs the Settings side of the call sound test as a chain of dialogs, where each step opens the
 * next. Blocking work runs on a plain background Thread: resolving the SIM, running the gates,
 * looking up the number and starting a test. Each result returns to the UI thread through
 * runOnUiThread before any dialog is shown. The lab path goes start, check, consent and then
 * CallSoundTest.start. The field path goes start, startField, pickNumber, optionally typed, then
 * fieldCheck, fieldConsent and fieldConsentGo. Refusals become text through refusalText or
 * fieldRefusal and are shown by refusalAlert; after each start attempt the host page is told to
 * refresh.
 */
package com.ralvotec.relio.settings

import android.app.Dialog
import android.text.InputType
import android.widget.EditText
import app.tether.R
import com.ralvotec.relio.HoldTestActivity
import com.ralvotec.relio.HoldTestFlow
import com.ralvotec.relio.RelioActionSheet
import com.ralvotec.relio.RelioAlert
import com.ralvotec.relio.callsound.CallSoundTest
import com.ralvotec.relio.callsound.CallSoundTestGate
import com.ralvotec.relio.callsound.FieldTest
import com.ralvotec.relio.callsound.ServiceLines

/**
 * The call sound test sheets opened from Settings: the number chooser, the consent sheets and
 * the refusals shown when a test cannot run.
 */
object CallSoundTestUi {

    /** A [CallSoundTestGate.Refusal] in words, never a wire code. */
    fun refusalText(p: SettingsPage, r: CallSoundTestGate.Refusal): String = when (r) {
        // Some refusals share one message: RUNNING and LIMIT share one, HELPER, ANDROID and
        // CONSENT share the helper text, and ROLE and CALL_CONTROL share the control text. Because
        // the when is an expression over the enum, a new Refusal entry will not compile until it
        // is mapped here.
        CallSoundTestGate.Refusal.CALL -> p.s(R.string.cs_test_refused_call)
        CallSoundTestGate.Refusal.ROAMING -> p.s(R.string.cs_test_refused_roaming)
        // The battery message takes MIN_BATTERY as its format argument, so the text always matches
        // the threshold the gate uses.
        CallSoundTestGate.Refusal.BATTERY -> p.s(R.string.cs_test_refused_battery, CallSoundTestGate.MIN_BATTERY)
        CallSoundTestGate.Refusal.NO_LINE -> p.s(R.string.cs_test_refused_no_line)
        CallSoundTestGate.Refusal.UPDATE -> p.s(R.string.cs_test_refused_update)
        CallSoundTestGate.Refusal.EMERGENCY -> p.s(R.string.cs_test_refused_emergency)
        CallSoundTestGate.Refusal.NO_SERVICE -> p.s(R.string.cs_test_refused_no_service)
        CallSoundTestGate.Refusal.RUNNING,
        CallSoundTestGate.Refusal.LIMIT -> p.s(R.string.cs_test_refused_running)
        CallSoundTestGate.Refusal.HELPER,
        CallSoundTestGate.Refusal.ANDROID,
        CallSoundTestGate.Refusal.CONSENT -> p.s(R.string.cs_test_refused_helper)
        CallSoundTestGate.Refusal.ROLE,
        CallSoundTestGate.Refusal.CALL_CONTROL -> p.s(R.string.ts_refused_control)
    }

    /** A plain alert with a single Done button. */
    private fun alert(p: SettingsPage, text: String): Dialog =
        RelioAlert.show(p.activity, p.s(R.string.cs_test_row), text,
            RelioAlert.Button(p.s(R.string.st_done), 1, null))

    /** Shows a refusal, with a restart or set-up button where [HoldTestFlow] knows a fix for [wire]. */
    private fun refusalAlert(p: SettingsPage, text: String, wire: String?) {
        // The restart check comes first, so a wire code that both helpers accept gets the restart
        // button and not the set-up button.
        if (HoldTestFlow.restartFixes(wire)) {
            RelioAlert.show(
                p.activity, p.s(R.string.cs_test_row), text,
                RelioAlert.Button(p.s(R.string.st_cancel), 1, null),
                RelioAlert.Button(p.s(R.string.st_fix_restart_call_sound), 0) {
                    // The fix opens CallSoundPage on the same host, passing true.
                    p.push(CallSoundPage(p.host, true))
                },
            )
            return
        }
        // When neither helper knows a fix, only the Done alert is shown.
        if (!HoldTestFlow.setUpFixes(wire)) {
            alert(p, text)
            return
        }
        RelioAlert.show(
            p.activity, p.s(R.string.cs_test_row), text,
            RelioAlert.Button(p.s(R.string.st_done), 1, null),
            RelioAlert.Button(p.s(R.string.ht_set_up), 0) {
                HoldTestActivity.open(p.activity)
            },
        )
    }

    /**
     * Returns silently, with no dialog, while a test is running or the page reports a call.
     * Non-lab runs go to the field flow.
     */
    fun start(p: SettingsPage, lab: Boolean) {
        if (CallSoundTest.running() || p.inCall()) return
        if (!lab) {
            startField(p)
            return
        }
        Thread {
            // The SIM is resolved off the main thread with no preference passed. It is only read
            // on the UI thread once resolved.
            val sim = CallSoundTest.resolveSim(p.app, null).sim
            p.activity.runOnUiThread {
                // A missing SIM uses the plain alert, so this refusal never gets a fix button.
                if (sim == null) alert(p, p.s(R.string.cs_test_refused_no_service)) else check(p, sim, lab)
            }
        }.start()
    }

    /** Resolves the SIM off the main thread, then opens the number chooser. */
    private fun startField(p: SettingsPage) {
        Thread {
            // Only the size of this list is used, to record how many SIMs the pick was made among.
            val sims = CallSoundTest.sims(p.app)
            val result = CallSoundTest.resolveSim(p.app, null)
            // Records how the SIM was picked and among how many.
            val pick = result.by?.let { CallSoundTest.SimPick(it.wire, sims.size) }
            p.activity.runOnUiThread { pickNumber(p, result.sim, pick) }
        }.start()
    }

    /** The number chooser: the SIM's carrier line (or the internal line when there is no SIM), or a
     *  typed number. */
    private fun pickNumber(p: SettingsPage, sim: CallSoundTest.Sim?, pick: CallSoundTest.SimPick?) {
        // The carrier line is looked up by the SIM's mccmnc.
        val carrier = sim?.let { FieldTest.CARRIER_LINES[it.mccmnc] }
        // Which first button appears depends on the SIM. No SIM gives the internal line. A SIM
        // with a known carrier line gives that line. A SIM without one gives no first button, so
        // only the typed option remains.
        val ownButton = if (sim == null) {
            RelioAlert.Button(p.s(R.string.ft_internal), 0) { fieldCheck(p, null, null, pick) }
        } else if (carrier != null) {
            // The display name falls back to the SIM's own carrier name. The number is wrapped in
            // Unicode directional isolates so it keeps its left-to-right order inside
            // right-to-left text.
            RelioAlert.Button(p.s(R.string.ft_carrier_line, FieldTest.CARRIER_NAMES[sim.mccmnc] ?: sim.carrier,
                "\u2068$carrier\u2069"), 0) { fieldCheck(p, sim, null, pick) }
        } else null
        // listOfNotNull drops the missing first button before the list is spread into the vararg.
        RelioActionSheet.show(p.activity, p.s(R.string.ft_choose_number), null, p.s(R.string.st_cancel),
            *listOfNotNull(ownButton,
                RelioAlert.Button(p.s(R.string.ft_typed), 0) { typed(p, sim, pick) },
            ).toTypedArray())
    }

    /** Type the number yourself; the last one saved is filled in. */
    private fun typed(p: SettingsPage, sim: CallSoundTest.Sim?, pick: CallSoundTest.SimPick?) {
        val field = EditText(p.activity).apply { inputType = InputType.TYPE_CLASS_PHONE; setSingleLine() }
        // Any failure or null while reading the saved number leaves the field empty.
        field.setText(runCatching { CallSoundTest.db(p.app).fieldNumber() }.getOrNull() ?: "")
        RelioAlert.show(p.activity, p.s(R.string.ft_typed_title), p.s(R.string.ft_typed_text), field,
            RelioAlert.Button(p.s(R.string.st_cancel), 1, null),
            RelioAlert.Button(p.s(R.string.ft_next), 0) {
                // The raw text goes to fieldCheck, while the normalized form is saved. The save
                // runs on its own thread, its failures are swallowed, and fieldCheck does not wait
                // for it.
                val number = field.text.toString()
                Thread { runCatching { CallSoundTest.db(p.app).setFieldNumber(FieldTest.normalize(number)) } }.start()
                fieldCheck(p, sim, number, pick)
            })
    }

    /** The refusals of the field test in words. */
    private fun fieldRefusal(p: SettingsPage, why: String?): String = when {
        // Field-test wire codes are matched first, then the two literal codes. Any
        // CallSoundTestGate wire code falls through to refusalText. Anything else, including null,
        // gets the helper text.
        why == FieldTest.Refusal.NO_CARRIER_LINE.wire -> p.s(R.string.ft_refused_no_carrier)
        why == FieldTest.Refusal.BAD_NUMBER.wire -> p.s(R.string.ft_refused_bad_number)
        why == FieldTest.Refusal.NO_SIM.wire -> p.s(R.string.ft_refused_no_sim)
        why == FieldTest.Refusal.OWN_NUMBER.wire -> p.s(R.string.ft_refused_own_number)
        why == "sim-gone" -> p.s(R.string.ts_refused_gone)
        why == "wrong-sim" -> p.s(R.string.ts_refused_wrong)
        else -> CallSoundTestGate.Refusal.entries.firstOrNull { it.wire == why }
            ?.let { refusalText(p, it) } ?: p.s(R.string.cs_test_refused_helper)
    }

    /** Resolves the number and runs the gates off the main thread; only then asks for consent. */
    private fun fieldCheck(p: SettingsPage, sim: CallSoundTest.Sim?, typed: String?, pick: CallSoundTest.SimPick?) {
        Thread {
            CallSoundTest.wake(p.app)
            // fieldChoice yields either a resolved choice or the refusal that prevented one.
            val (choice, refusal) = CallSoundTest.fieldChoice(p.app, sim, typed)
            // The gate only runs when there is a choice. A CONSENT refusal is dropped because
            // consent is asked on the very next sheet.
            val gate = if (choice == null) null else
                CallSoundTest.fieldGate(p.app, sim, choice, false)
                    ?.takeIf { it != CallSoundTestGate.Refusal.CONSENT }
            // The phone role is read here, off the main thread, and passed along. The consent
            // sheet adds notes when the role is missing.
            val role = CallSoundTest.phoneRoleNow(p.app)
            p.activity.runOnUiThread {
                if (choice == null || gate != null) {
                    // The choice refusal is preferred over the gate refusal when building the wire
                    // code that selects the message and fix button.
                    val wire = refusal?.wire ?: gate?.wire
                    refusalAlert(p, fieldRefusal(p, wire), wire)
                } else {
                    fieldConsent(p, sim, choice, pick, role)
                }
            }
        }.start()
    }

    /** The consent sheet of the field test. A carrier line takes a second confirmation. */
    private fun fieldConsent(p: SettingsPage, sim: CallSoundTest.Sim?, choice: FieldTest.Choice,
                             pick: CallSoundTest.SimPick?, role: Boolean) {
        // The sound method text comes from the head of CallSoundTest.guess().
        val method = SoundText.method(p.activity, CallSoundTest.guess().head)
        val body = buildString {
            // The slot is shown 1-based, and a missing slot shows as 1; for example, slot 0 or
            // null both appear as 1. OWNER reuses the carrier text and adds the person note.
            when (choice.line) {
                FieldTest.Line.CARRIER -> append(
                    p.s(R.string.ft_consent_carrier, "\u2068${choice.number}\u2069",
                        (choice.slot ?: 0) + 1, method, 4, 4))
                FieldTest.Line.EMERGENCY -> append(p.s(R.string.ft_consent_emergency, "\u2068${choice.number}\u2069"))
                    .append(" ").append(p.s(R.string.ft_emergency_audio))
                FieldTest.Line.OWNER -> append(p.s(R.string.ft_consent_carrier, "\u2068${choice.number}\u2069",
                    (choice.slot ?: 0) + 1, method, 4, 4))
                    .append("\n\n").append(p.s(R.string.ft_consent_person))
                FieldTest.Line.INTERNAL -> append(p.s(R.string.ft_consent_internal))
            }
            // When the role is missing, every non-internal line gets the screen note. Only CARRIER
            // also gets the control-skipped note.
            if (!role && choice.line != FieldTest.Line.INTERNAL)
                append("\n\n").append(p.s(R.string.ts_consent_screen))
            if (!role && choice.line == FieldTest.Line.CARRIER)
                append("\n\n").append(p.s(R.string.ts_control_skipped))
        }
        // A CARRIER line adds a second button that asks again before starting with person set to
        // true. Its plain Start passes false, because person is true only for OWNER.
        RelioAlert.show(
            p.activity, p.s(R.string.ft_consent_title), body,
            *listOfNotNull(
                RelioAlert.Button(p.s(R.string.st_cancel), 1, null),
                if (choice.line == FieldTest.Line.CARRIER) RelioAlert.Button(
                    p.s(R.string.ft_start_person), 0) {
                        RelioAlert.show(p.activity, p.s(R.string.ft_start_person), p.s(R.string.ft_consent_person),
                            RelioAlert.Button(p.s(R.string.st_cancel), 1, null),
                            RelioAlert.Button(p.s(R.string.ft_start), 0) {
                                fieldConsentGo(p, sim, choice, pick, true)
                            })
                    } else null,
                RelioAlert.Button(p.s(R.string.ft_start), 0) {
                    fieldConsentGo(p, sim, choice, pick,
                        choice.line == FieldTest.Line.OWNER)
                },
            ).toTypedArray())
    }

    /** Consent given: starts the field test and shows a late refusal if there is one. */
    private fun fieldConsentGo(p: SettingsPage, sim: CallSoundTest.Sim?, choice: FieldTest.Choice,
                               pick: CallSoundTest.SimPick?, person: Boolean) {
        // The timestamp is taken on the UI thread at the tap, before the background start.
        val now = System.currentTimeMillis()
        Thread {
            val refusal = CallSoundTest.startField(
                p.app, sim, choice, now, "android", person, pick)
            p.activity.runOnUiThread {
                if (refusal != null) refusalAlert(p, fieldRefusal(p, refusal), refusal)
                // The host is refreshed whether or not the start was refused, and any failure in
                // that call is ignored.
                runCatching { p.host.changed() }
            }
        }.start()
    }

    /** Runs every gate and resolves the line off the main thread; a refusal is shown instead of
     *  the consent sheet. */
    private fun check(p: SettingsPage, sim: CallSoundTest.Sim, lab: Boolean) {
        Thread {
            CallSoundTest.wake(p.app)
            // CONSENT is dropped as in fieldCheck. The line and number are still resolved when a
            // refusal exists.
            val refusal = CallSoundTest.gate(p.app, sim, lab, false)
                ?.takeIf { it != CallSoundTestGate.Refusal.CONSENT }
            val line = CallSoundTest.lineFor(p.app, sim, lab)
            val number = line?.let { CallSoundTest.numberFor(p.app, it, sim) }
            val role = CallSoundTest.phoneRoleNow(p.app)
            p.activity.runOnUiThread {
                if (refusal == null && line != null && number != null) {
                    consent(p, sim, line, number, lab, role)
                } else {
                    // With no gate refusal, a missing line or number is reported as NO_LINE.
                    val r = refusal ?: CallSoundTestGate.Refusal.NO_LINE
                    refusalAlert(p, refusalText(p, r), r.wire)
                }
            }
        }.start()
    }

    /** The consent sheet: what will happen, to which number, the call count and the notes that
     *  apply to this line. */
    private fun consent(p: SettingsPage, sim: CallSoundTest.Sim, line: ServiceLines.Line, number: String,
                        lab: Boolean, role: Boolean) {
        // The carrier label falls back from the line name to the SIM's carrier name, then to its
        // mccmnc.
        val carrier = line.name.ifEmpty { sim.carrier.ifEmpty { sim.mccmnc } }
        // Paragraphs are joined by blank lines, and null entries are left out. A downlink-only
        // line uses its own wording. The cost note appears unless the line is free. The
        // unconfirmed note is left out only when this is not a lab run and the line is confirmed.
        val body = listOfNotNull(
            if (line.downlinkOnly)
                p.s(R.string.cs_test_consent_text_down, carrier, "\u2068$number\u2069", sim.slot + 1, 90)
            else
                p.s(R.string.cs_test_consent_text, carrier, "\u2068$number\u2069", sim.slot + 1, 90),
            p.s(R.string.cs_test_consent_calls, 2),
            if (line.free) null else p.s(R.string.cs_test_consent_cost),
            if (!lab && line.confirmed) null else p.s(R.string.cs_lab_unconfirmed_note),
            if (role) null else p.s(R.string.ts_consent_screen),
            if (role) null else p.s(R.string.ts_control_skipped),
        ).joinToString("\n\n")
        RelioAlert.show(
            p.activity, p.s(R.string.cs_test_consent_title), body,
            RelioAlert.Button(p.s(R.string.st_cancel), 1, null),
            RelioAlert.Button(p.s(R.string.cs_test_run), 0) {
                val now = System.currentTimeMillis()
                Thread {
                    // The start takes the tap time, the line id and the resolved number. A late
                    // refusal is shown before the host is refreshed.
                    val refusal = CallSoundTest.start(p.app, sim, lab, now, line.id, number)
                    p.activity.runOnUiThread {
                        if (refusal != null) refusalAlert(p, refusalText(p, refusal), refusal.wire)
                        runCatching { p.host.changed() }
                    }
                }.start()
            })
    }
}
