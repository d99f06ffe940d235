package com.ralvotec.relio.settings

import android.widget.LinearLayout
import android.widget.TextView
import app.tether.R
import com.ralvotec.relio.TwinListenActivity
import com.ralvotec.relio.TwinTestActivity

/**
 * ▸ More tests.  The twin test and twin listen rows, with the line test in its
 * own group below them.
 */
class MoreTestsPage(host: SettingsHost) : com.ralvotec.relio.settings.SettingsPage(host) {
    override val key = "sound-more"

    /**
     * Written by the background thread in onShown and read by update() on the UI thread. Volatile
     * makes the finished Info visible there.
     */
    @Volatile
    private var info: com.ralvotec.relio.settings.MoreTestsPage.Info? = null  // null until the background read lands

    private lateinit var lineGroup: LinearLayout
    private lateinit var partner: com.ralvotec.relio.SettingsUi.Row
    private lateinit var listen: com.ralvotec.relio.SettingsUi.Row

    private lateinit var line: com.ralvotec.relio.SettingsUi.Row
    private lateinit var foot: TextView

/** Repaint this page when a sound test's state changes. */
    private val testListener = { activity.runOnUiThread { host.changed() } }

    override fun title(): String = s(R.string.rd_more_tests)

    override fun build() {
        val layout = ui.section(null)
        partner = ui.subtitleRow(layout, null, 0, s(R.string.twin_title), s(R.string.rd_partner_sub)) { open(TwinTestActivity::class.java) }
        listen = ui.subtitleRow(layout, null, 0, s(R.string.twin_listen_title), s(R.string.rd_listen_sub)) { open(TwinListenActivity::class.java) }
        lineGroup = ui.section(null)
        line = ui.subtitleRow(lineGroup, null, 0, s(R.string.ht_line_row), s(R.string.rd_line_sub)) { push(com.ralvotec.relio.settings.LineTestPage(host)) }
        foot = footer("")
    }

    private fun open(c: Class<*>) {
        runCatching { com.ralvotec.relio.settings.SettingsSlide.open(activity, android.content.Intent(activity, c)) }
    }

    override fun onShown() {
        // addIfAbsent keeps a repeated onShown from registering the listener twice. onHidden
        // removes it again.
        com.ralvotec.relio.callsound.CallSoundTest.listeners.addIfAbsent(testListener)
        // The verdicts are read off the main thread, then the page repaints.
        Thread {
            val t = com.ralvotec.relio.callsound.CallSoundTest.shownWhy(
                app, com.ralvotec.relio.callsound.TwinTest.unavailable(app))
            val l = com.ralvotec.relio.callsound.CallSoundTest.shownWhy(
                app, com.ralvotec.relio.callsound.TwinListen.unavailable(app))
            // If the line check fails, it counts as no line, so the line group stays hidden.
            val hp = kotlin.runCatching { com.ralvotec.relio.settings.LineTestPage.hasLine(app) }
                .getOrDefault(false)

            info = Info(t, l, hp)
            // A late repaint that throws is dropped rather than crashing the UI thread.
            activity.runOnUiThread { runCatching { host.changed() } }
        }.start()
    }

    override fun onHidden() {
        com.ralvotec.relio.callsound.CallSoundTest.listeners.remove(testListener)
    }

    override fun update() {
        super.update()
        val i = info
        val idle = !com.ralvotec.relio.callsound.CallSoundTest.running()
        val lineRunning = com.ralvotec.relio.settings.LineTestPage.running()
        // The row stays enabled while its own test runs. Otherwise it needs no test running, no
        // call, and a verdict with no reason against it. Before the first read lands, i is null,
        // so the row is disabled.
        partner.enabled(com.ralvotec.relio.callsound.TwinTest.running()
            || (idle && !inCall() && i != null && i.twinWhy == null))
        partner.value(if (com.ralvotec.relio.callsound.TwinTest.running())
            s(R.string.cs_test_starting) else null)
        // Same rule as the twin row, with armed listening in place of a running test.
        listen.enabled(com.ralvotec.relio.callsound.TwinListen.armed()
            || (idle && !inCall() && i != null && i.listenWhy == null))
        listen.value(if (com.ralvotec.relio.callsound.TwinListen.armed())
            s(R.string.rd_listening) else null)
        // The line test is offered from API 31 on, while it runs or when a line is there.
        show(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
            (lineRunning || (i?.hasLine == true)), lineGroup)
        // Unlike the rows above, the line row does not wait for the background read or for a call
        // to end.
        line.enabled(lineRunning || idle)
        line.value(if (lineRunning) s(R.string.cs_test_starting) else null)
        val parts = ArrayList<String>()
        when {
            // During a call with no test running, the after-call note replaces the reasons.
            inCall() && idle -> parts.add(s(R.string.st_available_after_call))
            i != null -> {
                i.twinWhy?.let {
                    parts.add(if (it == "helper-too-old") s(R.string.auto_needs_update)
                              else s(R.string.auto_needs_setup)) }
                // The listen note shows only when the twin row has no reason, so the footer holds
                // at most one line.
                if (i.twinWhy == null && i.listenWhy == "listen-calls")
                    parts.add(s(R.string.twin_listen_calls))
            }
        }
        val text = parts.joinToString("\n")
        // On change only, so TalkBack does not re-read an unchanged footer.
        if (foot.text.toString() != text) foot.text = text
        show(text.isNotEmpty(), foot)
    }

    /** Background-read verdicts, classified off the main thread each time the page is shown. */
    private class Info(val twinWhy: String?, val listenWhy: String?, val hasLine: Boolean)
}
