/*
 * Lists past call sound test runs in settings, with an empty-state card that opens the hold test
 * when there are none. onShown reads the runs on a background thread into the volatile runs field,
 * then calls host.changed on the UI thread. Once runs is loaded, update shows either the card or
 * the run section and footer. Rows are rebuilt only when the runs' timestamps change, and tapping
 * a row pushes a detail page for that run's time.
 */
package com.ralvotec.relio.settings

import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.HoldTestActivity
import com.ralvotec.relio.callsound.SoundResult

/** Past call sound test runs, read through [SoundRuns]; when there are none, a card offers to start a test. */
class SoundResultsPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "sound-results"
    override fun title() = s(R.string.ht_results)

    private lateinit var empty: HeaderCard
    private lateinit var foot: TextView
    private lateinit var group: LinearLayout
    private var drawn = ""

    /**
     * Written by the loader thread and read by update on the UI thread; null means not loaded yet,
     * so update leaves the page as built.
     */
    @Volatile private var runs: List<SoundResult.Run>? = null

    override fun build() {
        // Empty-state card, hidden until the runs have loaded.
        empty = HeaderCard(ui, { HoldTestActivity.open(activity) })
        ui.body.addView(empty.view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) })
        show(false, empty.view)
        group = ui.section(null)
        foot = footer(s(R.string.rd_results_footer))
    }

    override fun onShown() {
        Thread {
            // Any read failure becomes an empty list, so the empty-state card shows rather than
            // nothing.
            runs = try { SoundRuns.read(app) } catch (_: Throwable) { emptyList() }
            activity.runOnUiThread { try { host.changed() } catch (_: Throwable) {} }
        }.start()
    }

    override fun update() {
        super.update()
        val r = runs ?: return
        show(r.isEmpty(), empty.view)
        show(r.isNotEmpty(), group, foot)
        // The card's test button is disabled while a call is in progress.
        if (r.isEmpty()) empty.update(HeaderCard.State(
            symbol = "waveform", color = ui.secondary,
            title = s(R.string.rd_no_tests), sentence = s(R.string.rd_no_tests_sentence),
            button = s(R.string.cs_test_row), enabled = !inCall()))
        // Run times joined with ", ", so runs at 1000 and 2000 give "1000, 2000". An unchanged
        // signature skips the rebuild.
        val sig = r.joinToString { "${it.at}" }
        if (sig == drawn) return
        drawn = sig
        group.removeAllViews()
        for (run in r) {
            val v = SoundText.result(run)
            ui.subtitleRow(
                group,
                SoundText.symbol(v.verdict),
                activity.getColor(SoundText.color(v.verdict)),
                s(SoundText.title(v.verdict)),
                "${SoundText.dayAndTime(activity, run.at)} · ${s(SoundText.mode(run))}",
            ) { push(SoundResultPage(host, run.at)) }
        }
    }
}
