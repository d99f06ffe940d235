package com.ralvotec.relio.settings

import android.widget.LinearLayout

import app.tether.R
import app.tether.TetherApp

import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.callsound.CallSoundTest
import com.ralvotec.relio.callsound.TestSim

/**
 * "Test SIM": which line the fullscreen test places its call on. "On Android's
 * default" is the first row; each real SIM follows, named by carrier.
 */
class TestSimPage(host: SettingsHost) : SettingsPage(host) {
    override val key = "test-sim"
    override fun title() = s(R.string.ts_sim_row)

    class Info(
        val sims: List<CallSoundTest.Sim>,
        val defaultSub: Int?,
        val saved: String,
    ) { val resolved get() = TestSim.resolve(sims, null, saved, defaultSub) }

    private val rows = ArrayList<Pair<String, SettingsUi.Row>>()
    private lateinit var group: LinearLayout
    /**
     * Written by the reader thread and read by update on the main thread.
     */
    @Volatile private var info: Info? = null
    /**
     * Any real shape ends in "|defaultSub", so it never equals this and the first loaded info
     * always draws.
     */
    private var drawn = ""

    /** The SIM list is read off the main thread and painted once it arrives. */
    override fun build() {
        group = ui.section(null)
        footer(s(R.string.ts_footer))
        reload()
    }

    override fun onShown() = reload()

    private fun reload() = Thread {
        // SIM reads can throw; a failed read leaves no info and the page still opens.
        info = runCatching { read(app) }.getOrNull()
        // An exception from the repaint is dropped rather than thrown on the main thread.
        activity.runOnUiThread { runCatching { host.changed() } }
    }.start()

    override fun update() {
        super.update()
        // Before the first read lands, update only does the base work.
        val info = info ?: return
        // Rebuild the rows only when slots, carriers or the default line change.
        val shape = info.sims.joinToString { "${it.slot}/${it.carrier}" } + "|${info.defaultSub}"
        if (shape != drawn) {
            drawn = shape
            // Rows and views are cleared together so each row stays paired with its view.
            group.removeAllViews(); rows.clear()
            // The default row names the SIM holding the default voice sub, or uses the plain label
            // when none matches.
            val def = info.sims.firstOrNull { it.sub == info.defaultSub }
            // Row keys are compared with savedLine, so "android" and TestSim.value(slot) must
            // match the form it stores.
            rows += "android" to ui.choiceRow(
                group,
                def?.let { s(R.string.ts_android_default, name(this, it)) }
                    ?: s(R.string.ts_android_default_plain),
                false,
            ) { choose(null) }
            for (sim in info.sims) {
                rows += TestSim.value(sim.slot) to
                    ui.choiceRow(group, name(this, sim), false) { choose(sim.slot) }
            }
            ui.tidyDividers(group)
        }
        // Selection is refreshed on every update, even when the rows are not rebuilt.
        val current = CallSoundTest.savedLine(app)
        for (p in rows) p.second.selected(p.first == current)
    }

    /** Saves the chosen line off the main thread, then repaints. */
    private fun choose(slot: Int?) = Thread {
        CallSoundTest.saveLine(app, slot)
        activity.runOnUiThread { runCatching { host.changed() } }
    }.start()

    companion object {
        fun read(app: TetherApp) = Info(
            CallSoundTest.sims(app).sortedBy { it.slot },
            CallSoundTest.defaultVoiceSub(),
            CallSoundTest.savedLine(app),
        )

        /** The carrier is wrapped in directional isolates so it reads in its own direction. */
        fun name(p: SettingsPage, sim: CallSoundTest.Sim): String =
            if (sim.carrier.isNotBlank()) p.s(R.string.ts_sim_name, sim.slot + 1, "\u2068${sim.carrier}\u2069")
            else p.s(R.string.ts_sim_name_plain, sim.slot + 1)

        /** A note when the saved slot is missing and another SIM stands in; null otherwise. */
        fun missingNote(p: SettingsPage, i: Info): String? {
            val r = i.resolved
            // No note when nothing saved is missing or no SIM stands in.
            val gone = r.savedMissing ?: return null
            val sim = r.sim ?: return null
            return p.s(R.string.ts_saved_missing, gone + 1, sim.slot + 1)
        }
    }
}
