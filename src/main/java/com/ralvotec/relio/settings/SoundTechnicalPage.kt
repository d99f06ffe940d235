/*
 * Shows technical call sound detail: live helper values, an in-call self-test button with its
 * result, and the stored method order. The live rows and self-test text are refreshed on every
 * update from app.hub. The method section waits for onShown's background thread to fill rows and
 * evidence, which then calls host.changed on the UI thread. The self-test also runs on its own
 * thread and marks its row busy until it finishes. Method rows are rebuilt only when their
 * name=class signature changes.
 */
package com.ralvotec.relio.settings

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R
import app.tether.helper.MethodOrder

import com.ralvotec.relio.HoldTestFlow
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.callsound.CallSoundMethods

/** Technical call sound detail: the helper's live state, an in-call self-test, and the stored method order. */
class SoundTechnicalPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "adv-sound"
    override fun title() = s(R.string.st_call_sound)

    private lateinit var helper: SettingsUi.Row
    private lateinit var capture: SettingsUi.Row
    private lateinit var level: SettingsUi.Row
    private lateinit var micNow: SettingsUi.Row
    private lateinit var voice: SettingsUi.Row
    private lateinit var micNote: SettingsUi.Row
    private lateinit var test: SettingsUi.Row
    private lateinit var testResult: TextView
    private lateinit var methods: LinearLayout
    private var methodsHeader: View? = null
    private lateinit var methodsFooter: TextView
    /**
     * Signature of the method rows last drawn; a matching one skips the rebuild.
     */
    private var drawn = ""

    /**
     * Null until loaded, and also if reading fails, which keeps the method section hidden.
     */
    @Volatile private var rows: List<Pair<String, MethodOrder.Klass>>? = null
    /**
     * Count of stored method entries, shown in the methods footer; 0 if the store can't be read.
     */
    @Volatile private var evidence = 0

    override fun build() {
        // Live helper values.
        val live = ui.section(null)
        helper = ui.subtitleRow(live, null, 0, s(R.string.st_d_helper), null, null)
        capture = ui.valueRow(live, s(R.string.st_d_capture), null, null)
        level = ui.valueRow(live, s(R.string.st_d_audio_level), null, null)
        micNow = ui.valueRow(live, s(R.string.st_d_mic_now), null, null)
        voice = ui.valueRow(live, s(R.string.uplink_title), null, null)
        micNote = ui.subtitleRow(live, null, 0, s(R.string.mn_mic_note), null, null)
        // In-call self-test; its result is shown in the footer below.
        val check = ui.section(null)
        test = ui.textButtonRow(check, s(R.string.rd_check_in_call)) {
            // The click runs on the UI thread, so selftest goes to a worker thread and busy is
            // cleared back on the UI thread.
            test.busy(true)
            Thread {
                app.hub.selftest()
                activity.runOnUiThread { test.busy(false); host.changed() }
            }.start()
        }
        testResult = footer("")

        // Method order, hidden until the rows have loaded.
        methods = ui.section(s(R.string.cs_methods_group))
        methodsHeader = headerOf(methods)
        methodsFooter = footer("")
        show(false, methods, methodsHeader, methodsFooter)
    }

    override fun onShown() {
        Thread {
            // Failure leaves rows null, unlike an empty list, so the section stays hidden.
            rows = try { SoundMethodsPage.read(app) } catch (_: Throwable) { null }
            evidence = try { CallSoundMethods.store(app).all().size } catch (_: Throwable) { 0 }
            activity.runOnUiThread { try { host.changed() } catch (_: Throwable) {} }
        }.start()
    }

    override fun update() {
        super.update()
        // Helper line: state · method · why, leaving out empty parts.
        val p = app.hub.helper.state()
        // Each optional part gets a " · " prefix: state "on", method "x" and an empty why give "on
        // · x".
        val method = p.optString("method").takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""
        val why = p.optString("why").takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""
        helper.subtitle(p.optString("state") + method + why)
        val cap = p.optString("capture")
        capture.value(cap.ifEmpty { none() })
        level.value(app.hub.helper.audioLevel())
        val mode = p.optString("micPath")
        micNow.value(mode.ifEmpty { none() })
        val uplink = p.optString("uplink")
        voice.value(uplink.ifEmpty { none() })
        micNote.subtitle(CallSoundPage.techMicNote(this))

        val last = app.hub.lastSelftest
        // The self-test can only be started during a call.
        test.enabled(inCall())
        testResult.text = if (last != null) {
            // Falls back to "–" when the result names no chosen method.
            val chosen = last.optString("chosen", "–")
            // One line per tried method, such as "✓ name  note"; a result with no methods array
            // lists nothing after the heading.
            val listed = last.optJSONArray("methods")?.let { a ->
                (0 until a.length()).joinToString("\n") { i ->
                    val m = a.getJSONObject(i)
                    "${if (m.optBoolean("ok")) "✓" else "✗"} ${m.optString("name")}  ${m.optString("note")}"
                }
            } ?: ""
            "${s(R.string.selftest_result, chosen)}\n$listed"
        } else s(R.string.st_d_needs_call)

        // Everything above refreshes on each update; the method section waits until rows have
        // loaded.
        val r = rows ?: return
        show(r.isNotEmpty(), methods, methodsHeader, methodsFooter)
        val sig = r.joinToString { "${it.first}=${it.second}" }
        if (sig == drawn) return
        drawn = sig
        methods.removeAllViews()
        for ((name, klass) in r) {
            // U+2068 and U+2069 are Unicode first-strong isolate and pop directional isolate, so
            // the raw name keeps its own text direction inside the label.
            ui.subtitleRow(methods, null, 0, "${SoundText.method(activity, name)} · " +
                    "${HoldTestFlow.methodText(name) { s(it) }} (\u2068$name\u2069)",
                   s(SoundMethodsPage.state(klass)), null)
        }
        // The pin-cleared note is added only while pinCleared holds.
        methodsFooter.text = s(R.string.cs_methods_footer, evidence) +
            if (pinCleared()) "\n" + s(R.string.cs_test_pin_cleared) else ""
    }

    /**
     * True only when a clear time is stored (default 0 means none) and it is under 30 days old,
     * which is 2,592,000,000 ms.
     */
    private fun pinCleared(): Boolean {
        val at = app.prefs.getLong("inject_pin_cleared_at", 0L)
        return at > 0L && System.currentTimeMillis() - at < 30L * 24 * 3600_000
    }
}
