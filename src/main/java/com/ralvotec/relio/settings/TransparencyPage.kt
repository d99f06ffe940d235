/*
 * Builds a settings page that lists every shell action by group and shows each action's current
 * state. build makes one row per action and records each group's header and section. onShown and
 * update start a throttled background read that stores the result in items. Once items has been
 * read, update shows only the actions it contains, fills in their states and hides any group left
 * empty.
 */
package com.ralvotec.relio.settings

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R
import app.tether.adb.Adb

import com.ralvotec.relio.RelioShellActions
import com.ralvotec.relio.RelioShellActions.Group
import com.ralvotec.relio.RelioShellActions.Item
import com.ralvotec.relio.RelioShellActions.State
import com.ralvotec.relio.SettingsUi

// "What Relio does": a list of every shell command the phone can run,
// grouped, with each one's current state.
class TransparencyPage(host: SettingsHost) : SettingsPage(host) {

    override val key = "actions"
    override fun title() = s(R.string.rd_what_relio_does)

    private lateinit var pause: LinkText.Pause
    private lateinit var debugging: TextView
    private val rows = HashMap<String, SettingsUi.Row>()
    private val groups = HashMap<Group, List<View>>()
    /**
     * Stays null until the first read finishes, and update draws no action state before then. It
     * is volatile because a worker thread writes it and the UI thread reads it.
     */
    @Volatile
    private var items: List<Item>? = null

    private var readAt = 0L
    @Volatile
    private var reading = false

    override fun build() {
        footer(s(R.string.rd_do_intro))
        for (g in Group.entries) {
            val section = ui.section(s(g.title))
            val head = headerOf(section)
            for (a in RelioShellActions.ALL.filter { it.group == g }) {
                rows[a.id] = ui.subtitleRow(
                    section, a.symbol, ui.tileColor("gray"), s(a.title), null, null,
                )
            }
            // listOfNotNull drops a missing header. The section always comes last, and update
            // relies on that when it tidies dividers.
            groups[g] = listOfNotNull(head, section)
            if (g == Group.CONNECTION) {
                debugging = ui.footnoteMore(ui.body, "") {
                    push(LearnPage(host, "debugging"))
                }
            }
        }
        pause = LinkText.Pause(this) {
            HealthText.lastIphone(app)
        }
    }

    override fun onShown() {
        // Zeroing readAt lets the five-second throttle pass, so each showing starts a fresh read
        // unless one is already running.
        readAt = 0L
        read()
    }

    // Reads the action states off the UI thread, at most once every
    // five seconds, then asks the host to refresh.
    private fun read() {
        val now = elapsed()
        // For example, with readAt 10_000 and now 13_000 the gap is 3_000, which is under 5_000,
        // so no new read starts.
        if (reading || now - readAt < 5_000) return
        reading = true
        readAt = now
        Thread {
            // A failed read leaves items null, so update returns early and no rows change.
            items = runCatching { RelioShellActions.items(app) }.getOrNull()
            reading = false
            activity.runOnUiThread { runCatching { host.changed() } }
        }.start()
    }

    override fun update() {
        super.update()
        read()

        ui.moreText(
            debugging,
            if (Adb.tcpOpen(activity)) s(R.string.rd_debugging_open)
            else s(R.string.rd_key_note),
        )
        pause.update()

        val list = items ?: return
        for (a in RelioShellActions.ALL) {
            val item = list.find { it.action.id == a.id }
            rows[a.id]?.visible(item != null)
            // Rows in the NEVER group are shown or hidden but never given a state subtitle.
            if (item != null && a.group != Group.NEVER)
                rows[a.id]?.subtitle(state(item))
        }
        for ((g, widgets) in groups) {
            // A group stays visible only if at least one of its actions is in the list just read.
            val any = RelioShellActions.ALL.any { a ->
                a.group == g && list.any { it.action.id == a.id }
            }
            show(any, *widgets.toTypedArray())
            (widgets.lastOrNull() as? LinearLayout)?.let { ui.tidyDividers(it) }
        }
    }

    private fun state(item: Item): String = when (item.state) {
        State.ON -> s(R.string.st_on)
        State.OFF -> s(R.string.st_off)
        State.IDLE -> s(R.string.rd_not_now)
        // A USED item with a timestamp shows when it was last used; without one it shows the plain
        // used label.
        State.USED -> item.at
            ?.let { s(R.string.rd_last_used, HealthText.when_(activity, it)) }
            ?: s(R.string.rd_used)
    }
}
