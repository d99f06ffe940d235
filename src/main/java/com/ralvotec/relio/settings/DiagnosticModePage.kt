package com.ralvotec.relio.settings

import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.tether.R
import com.ralvotec.relio.CallSoundReport
import com.ralvotec.relio.DiagQueue
import com.ralvotec.relio.DiagnosticBundle
import com.ralvotec.relio.DiagnosticFlow
import com.ralvotec.relio.DiagnosticModeActivity
import com.ralvotec.relio.HoldTestActivity
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.TermsSheet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Diagnostic mode: reads the device facts, shows them, offers to resend
 * the probe, and links to the hold test and the report sender.
 */
class DiagnosticModePage(host: SettingsHost) : SettingsPage(host) {
    override val key = "diagnostic-mode"
    override fun title() = s(R.string.dm_title)

    private lateinit var probeStatus: SettingsUi.Row
    private lateinit var resend: SettingsUi.Row
    private lateinit var probeFooter: TextView
    private lateinit var details: LinearLayout
    private lateinit var detailsHeader: View

    /** Latest probe delivery; its first value gives the case code in the footer. */
    @Volatile private var delivery: Pair<String, DiagQueue.Delivery>? = null

    /** Whether a probe was queued earlier; feeds [DiagnosticFlow.probeLabel]. */
    @Volatile private var queuedEarlier = false

    /** Outcome of the last resend. */
    @Volatile private var lastSend: RelioDiagBundles.ProbeStatus? = null

    /** Whether a read is underway; the status row shows busy while it is. */
    @Volatile private var reading = true

    @Volatile private var part: JSONObject? = null
    /**
     * Touched only on the UI thread, in update.
     */
    private var shownPart: JSONObject? = null

    /** When delivery was last read, so polls stay [POLL_MS] apart. */
    private var polledAt = 0L

    /**
     * True while a background poll is in flight.
     *
     * [update] runs again on every host change, so without this flag a
     * second poll could start before the first returns.
     */
    @Volatile private var polling = false

    override fun build() {
        footer(s(R.string.dm_intro))

        val status = ui.section(s(R.string.fp_title))
        probeStatus = ui.valueRow(status, s(R.string.fp_status), s(R.string.fp_reading), null)
        resend = ui.textButtonRow(status, s(R.string.dm_send_again)) { sendAgain() }
        probeFooter = footer("")

        details = ui.section(s(R.string.fp_details))
        // The section's header sits just before it; hide them together.
        detailsHeader = ui.body.getChildAt(ui.body.indexOfChild(details) - 1)
        // Hidden until fill adds at least one row.
        show(false, details, detailsHeader)

        ui.valueRow(
            ui.section(null),
            "waveform", ui.tileColor("teal"),
            s(R.string.cs_test_row), null,
        ) { HoldTestActivity.open(activity, activity is DiagnosticModeActivity) }

        ui.valueRow(
            ui.section(null), "send", ui.tileColor("blue"),
            s(R.string.rd_send_report), null,
        ) { push(SendReportPage(host)) }
        footer(s(R.string.rd_send_report_footer))

        // The first read only looks; nothing is sent until the user asks.
        read(send = false)
    }

    /**
     * Gathers the probe part in the background and, with [send], installs
     * a probe first; then reads the delivery state.
     */
    private fun read(send: Boolean) {
        // Set and announced before the thread starts so the status row shows busy at once.
        reading = true
        host.changed()
        Thread({
            val app = host.app
            var probe: RelioDiagBundles.ProbeOutcome? = null
            if (send) {
                probe = runCatching {
                    RelioDiagBundles.installProbe(app, "manual", true)
                }.getOrNull()
                // A thrown install or a null outcome both count as FAILED.
                lastSend = probe?.status ?: RelioDiagBundles.ProbeStatus.FAILED
                // A part returned by the resend replaces the old one; otherwise the fresh read
                // below fills it.
                probe?.part?.let { part = it }
            }
            // Without a part from the resend, read a fresh one; a failure leaves it null.
            if (part == null) {
                part = runCatching {
                    RelioDiagBundles.probePart(app, CallSoundReport.newId(), "manual")
                }.getOrNull()
            }
            delivery = RelioDiagBundles.probeDelivery(app)
            queuedEarlier = RelioDiagBundles.probeQueuedEarlier(app)
            // Stamped after the read so the first poll waits a full POLL_MS after it.
            polledAt = SystemClock.elapsedRealtime()
            reading = false
            // Any exception from host.changed is swallowed so this late callback can never crash
            // the UI thread.
            activity.runOnUiThread { runCatching { host.changed() } }
        }, "diag-mode").apply { priority = Thread.MIN_PRIORITY }.start()
    }

    private fun sendAgain() {
        // Ignore taps during a read; the button is also disabled then, but a tap may already be
        // queued.
        if (reading) return
        TermsSheet.whenAccepted(activity) {
            // Drop the old part so the fresh one is shown.
            part = null
            read(send = true)
        }
    }

    /**
     * Re-reads the delivery state in the background until the label
     * settles, at most once every [POLL_MS].
     */
    private fun poll(label: DiagnosticFlow.ProbeLabel) {
        // A running read refreshes delivery itself, so a poll then would duplicate it.
        if (reading || polling) return
        if (DiagnosticFlow.probeSettled(label)) return
        val now = SystemClock.elapsedRealtime()
        // Example: polled at 10_000 ms, now 13_000 ms gives a 3_000 ms gap, under POLL_MS, so this
        // update skips; from 14_000 ms a poll starts.
        if (now - polledAt < POLL_MS) return
        // Set before the thread starts so updates arriving during the poll measure their gap from
        // now.
        polledAt = now
        polling = true
        Thread({
            val app = host.app
            delivery = RelioDiagBundles.probeDelivery(app)
            queuedEarlier = RelioDiagBundles.probeQueuedEarlier(app)
            // Cleared after both reads so the next update may poll again.
            polling = false
            activity.runOnUiThread { runCatching { host.changed() } }
        }, "diag-mode-poll").apply { priority = Thread.MIN_PRIORITY }.start()
    }

    override fun update() {
        super.update()
        val label = DiagnosticFlow.probeLabel(reading, lastSend, delivery?.second, queuedEarlier)
        poll(label)
        probeStatus.value(
            s(
                when (label) {
                    DiagnosticFlow.ProbeLabel.READING -> R.string.fp_reading
                    DiagnosticFlow.ProbeLabel.WAITING -> R.string.dm_probe_waiting
                    DiagnosticFlow.ProbeLabel.SENT -> R.string.dm_probe_sent
                    DiagnosticFlow.ProbeLabel.NOT_QUEUED -> R.string.dm_probe_not_queued
                    DiagnosticFlow.ProbeLabel.NOT_YET -> R.string.dm_probe_not_yet
                    DiagnosticFlow.ProbeLabel.EARLIER -> R.string.dm_probe_earlier
                    DiagnosticFlow.ProbeLabel.OFF -> R.string.fp_off
                    DiagnosticFlow.ProbeLabel.CAPPED -> R.string.fp_capped
                    DiagnosticFlow.ProbeLabel.FAILED -> R.string.fp_failed
                },
            ),
        )
        probeStatus.busy(reading)
        resend.enabled(!reading)

        val footerLines = mutableListOf(s(R.string.fp_footer))
        // The case reference is shown only while the probe is waiting or sent.
        delivery?.takeIf {
            label == DiagnosticFlow.ProbeLabel.WAITING || label == DiagnosticFlow.ProbeLabel.SENT
        }?.let {
            // Isolate the case code so it reads correctly inside RTL text.
            footerLines += s(R.string.dm_case, "\u2068" + DiagnosticBundle.caseCode(it.first) + "\u2069")
        }
        if (!RelioDiagBundles.enabled(app.prefs)) footerLines += s(R.string.dm_sharing_off)
        probeFooter.text = footerLines.joinToString("\n")

        part?.let { fresh ->
            if (fresh !== shownPart) {
                shownPart = fresh
                fill(fresh)
            }
        }
    }

    private fun fill(part: JSONObject) {
        details.removeAllViews()
        val device = part.optJSONObject("device") ?: JSONObject()
        val audio = part.optJSONObject("audio") ?: JSONObject()
        val probe = part.optJSONObject("probe") ?: JSONObject()
        val helper = part.optJSONObject("relio")?.optJSONObject("helper")

        fun row(label: Int, value: String?) {
            if (value.isNullOrBlank()) return
            // Isolate the value so it reads correctly inside RTL text.
            ui.valueRow(details, s(label), "\u2068$value\u2069", null)
        }

        row(R.string.fp_model, listOf(device.optString("maker"), device.optString("model"))
            .filter { it.isNotEmpty() }.joinToString(" "))
        row(R.string.fp_market, device.optString("marketName"))
        // Falls back to the platform name when no SoC model is given.
        val soc = device.optString("socModel").ifEmpty { device.optString("platform") }
        row(
            R.string.fp_chip,
            listOf(device.optString("socMaker"), soc, device.optString("hardware"))
                .filter { it.isNotEmpty() }.distinct().joinToString(" \u00b7 "),
        )
        // Never blank, so always shown; a missing sdk reads 0. Example: release "14", sdk 34, no
        // patch gives "14 (SDK 34)".
        row(
            R.string.fp_android,
            device.optString("release") + " (SDK " + device.optInt("sdk") + ")" +
                device.optString("patch").let { if (it.isEmpty()) "" else " \u00b7 $it" },
        )
        // A missing oem object gives null, which listOfNotNull drops; "none" and "unknown" are
        // hidden too.
        val skin = device.optJSONObject("oem")?.optString("skin")?.takeUnless { it == "none" || it == "unknown" }
        row(R.string.fp_firmware, listOfNotNull(skin, device.optString("firmware")).filter { it.isNotEmpty() }.joinToString(" \u00b7 "))
        row(R.string.fp_outputs, names(audio.optJSONArray("outputs")))
        // Always shown; missing flags read as no.
        row(
            R.string.fp_telephony,
            (if (audio.optBoolean("telephonyTx")) s(R.string.fp_yes) else s(R.string.fp_no)) + " / " +
                (if (audio.optBoolean("telephonyRx")) s(R.string.fp_yes) else s(R.string.fp_no)),
        )
        // An empty props array still shows "0"; a missing one hides the row.
        row(R.string.fp_props, part.optJSONObject("text")?.optJSONArray("props")?.length()?.toString())
        row(R.string.fp_helper, helper?.optString("state")?.let { if (it == "up") s(R.string.fp_helper_up) else s(R.string.fp_helper_later) })
        row(R.string.fp_guess, probe.optString("guess").takeIf { it.isNotEmpty() }?.let { "$it (${probe.optString("family")})" })
        row(R.string.fp_order, names(probe.optJSONArray("order"), " \u203a "))

        ui.tidyDividers(details)
        // With no rows, the section and its header are hidden together.
        details.visibility = if (details.childCount == 0) View.GONE else View.VISIBLE
        detailsHeader.visibility = details.visibility
    }

    private fun names(arr: JSONArray?, sep: String = ", "): String? {
        if (arr == null) return null
        // An empty array gives an empty string, which row skips like null.
        return (0 until arr.length()).joinToString(sep) { arr.optString(it) }
    }

    private companion object {
        /** Minimum gap between background delivery reads. */
        const val POLL_MS = 4_000L
    }
}
