/*
 * Shows the device call log as a searchable list with an All/Missed filter, and keeps it current
 * while the tab is visible. Each load() gathers calls, hidden ids, contacts, SIM lines and the
 * seen marker through PhoneState.load, then drops hidden calls. fold() applies the search text and
 * missed filter and groups the calls into rows, which the Rows adapter draws. onShown registers
 * reload on the three sources and onHidden removes it. looked() clears the missed-call badge, and
 * scrolling near the end raises the load limit by PAGE.
 */
package com.ralvotec.relio.phone

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import app.tether.R
import app.tether.TetherApp
import app.tether.ui.displayNumber
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.RelioActionSheet
import com.ralvotec.relio.RelioAlert
import com.ralvotec.relio.SettingsUi

/**
 * The Calls tab.
 */
class CallsTab(
    private val activity: Activity,
    private val editBeforeCalling: (String) -> Unit,
) {
    val screen = PhoneListScreen(activity, activity.getString(R.string.mn_tab_calls), 100f)

    private val app = activity.application as TetherApp
    private val source = CallSource.get(activity)
    private val state = PhoneState.get(activity)
    private val contacts = ContactSource.get(activity)

    /**
     * Only the calls left after hidden ids are removed; search and filtering happen later in
     * fold().
     */
    private var calls: List<CallItem> = emptyList()
    private var book = ContactBook.EMPTY
    private var lines: List<SimLine> = emptyList()
    /**
     * Becomes false when the call source returns null, which makes fold() show the permission row
     * instead of the list.
     */
    private var canRead = true

    /**
     * The only list the adapter reads, and only fold() replaces it.
     */
    private var rows: List<CallRow> = emptyList()
    private val adapter = Rows()

    private var missedOnly = false
    private var query = ""
    private var limit = PAGE
    /**
     * True once a load returned fewer calls than it asked for, so scrolling stops requesting more
     * pages.
     */
    private var full = false
    private var loading = false
    private var shown = false
    /**
     * Each load takes a new token, and a result whose token is no longer current is dropped. If
     * load 3 finishes after load 4 has started, its result is ignored.
     */
    private var ticket = 0

    /** Newest call id the user has seen. */
    private var seenAt = 0L
    /**
     * Set by looked() and cleared by onHidden(); loads mark calls seen only while this is true.
     */
    private var looking = false

    /**
     * Kept as one instance so removeListener gets the same reference that addListener registered.
     */
    private val reload: () -> Unit = { load() }

    private val search = SearchField(activity, formatString(R.string.relio_search)) { q ->
        query = q
        // Filters the calls already loaded without loading again.
        fold()
    }

    private val segmented = Segmented(
        activity,
        listOf(
            formatString(R.string.pa_all),
            formatString(R.string.call_type_missed),
        ),
        0,
    ) { i ->
        missedOnly = i == 1
        screen.list.setSelection(0)
        fold()
    }

    init {
        screen.header.addView(search.view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(12f)
        })
        screen.header.addView(segmented.view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(14f)
        })

        screen.list.adapter = adapter
        // List positions count header views, so they are subtracted; a tap on a header gives a
        // negative index and getOrNull ignores it.
        screen.list.setOnItemClickListener { _, _, pos, _ ->
            rows.getOrNull(pos - screen.list.headerViewsCount)?.let { details(it) }
        }
        screen.list.setOnItemLongClickListener { _, _, pos, _ ->
            rows.getOrNull(pos - screen.list.headerViewsCount)?.let { actions(it); return@setOnItemLongClickListener true }
            false
        }
        screen.onScrolled = { firstVisible, visibleCount, total ->
            if (!full && !loading && total > 0 && firstVisible + visibleCount >= total - 8) {
                limit += PAGE
                load()
            }
        }
    }

    val view: View get() = screen.root

    private fun formatString(id: Int, vararg a: Any): String = activity.getString(id, *a)

    private fun dp(v: Float): Int = PhoneViews.dp(activity, v)

    fun onShown() {
        // Guards against registering reload twice when onShown is called again without onHidden.
        if (!shown) {
            shown = true
            source.addListener(reload)
            state.addListener(reload)
            contacts.addListener(reload)
        }
        screen.callBar.start()
        load()
    }

    fun onHidden() {
        // After hiding, looked() must be called again before calls are marked seen.
        looking = false
        if (shown) {
            shown = false
            source.removeListener(reload)
            state.removeListener(reload)
            contacts.removeListener(reload)
        }
        screen.callBar.stop()
    }

    /** Clears the search, then the missed filter, before the host handles back. */
    fun back(): Boolean = when {
        // Each back press clears one layer: the search first, then the Missed filter on a later
        // press.
        query.isNotEmpty() -> {
            search.edit.setText("")
            true
        }
        missedOnly -> {
            segmented.select(0)
            missedOnly = false
            fold()
            true
        }
        else -> false
    }

    /**
     * True exactly when back() would consume the press.
     */
    val needsBack: Boolean get() = query.isNotEmpty() || missedOnly

    private fun load() {
        val token = ++ticket
        // The limit is captured so full is judged against what this load asked for, even if
        // scrolling raises limit meanwhile.
        val wanted = limit
        loading = true
        PhoneState.load(
            { Loaded(source.calls(wanted), state.hiddenCalls(), contacts.load(), SimLines.read(app), state.seenThrough()) },
        ) { loaded ->
            if (token != ticket || activity.isFinishing) return@load
            loading = false
            canRead = loaded.calls != null
            // Asking for 300 and getting 120 sets full; a null result counts as 0, so it also sets
            // full.
            full = (loaded.calls?.size ?: 0) < wanted
            calls = CallRows.visible(loaded.calls ?: emptyList(), loaded.hidden)
            book = loaded.book
            lines = loaded.lines
            fold()
            seenAt = loaded.seen
            // Marks seen only when the tab is shown and the user is looking; otherwise seenAt
            // waits for looked().
            if (shown && looking) seen(loaded.seen)
        }
    }

    /** The tab came into full view — the user is now reading the log. */
    fun looked() {
        // Runs once per shown period; it uses the marker saved by the last load.
        if (looking || !shown) return
        looking = true
        seen(seenAt)
    }

    /**
     * Reading the call log is what clears the unseen-missed badge, not
     * switching to this tab.
     */
    private fun seen(seenThrough: Long) {
        // The system missed-calls notification is left alone in demo mode, and failures of that
        // call are swallowed.
        if (PhoneDemo.active == null) {
            runCatching {
                activity.getSystemService(TelecomManager::class.java)?.cancelMissedCallsNotification()
            }
        }
        // With no calls, this returns before the badge is reset.
        val newest = calls.maxOfOrNull { it.id } ?: return
        // Writes only when something newer exists: seen through 40 and newest 42 marks 42.
        if (newest > seenThrough) {
            seenAt = newest
            PhoneState.run { state.markCallsSeen(newest) }
        }
        PhoneBadges.get(activity).set(missedUnseen = 0)
    }

    private fun fold() {
        // Empty numbers skip the contact lookup and match on other fields only.
        val matching = CallRows.search(calls, query) { c ->
            if (c.number.isEmpty()) null else book.name(c.number)
        }
        rows = CallRows.fold(matching, missedOnly)
        adapter.notifyDataSetChanged()
        when {
            // A missing permission outranks an empty list; an empty list's message prefers the
            // search case, then the Missed filter.
            !canRead -> screen.emptyView(permissionRow())
            rows.isEmpty() -> screen.empty(
                formatString(
                    when {
                        query.isNotBlank() -> R.string.pa_no_results
                        missedOnly -> R.string.pa_no_missed_calls
                        else -> R.string.mn_no_recent_calls
                    },
                ),
            )
            else -> screen.empty(null)
        }
    }

    private fun permissionRow(): View {
        val column = SettingsUi(activity, false).run {
            val group = group()
            textButtonRow(group, formatString(R.string.phone_allow_history)) { PhoneNav.permissions(activity) }
            group
        }
        return PhoneUi.column(activity).apply {
            addView(column, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8f) })
        }
    }

    /**
     * The name comes from the contact book, then the cached name in the log, then the formatted
     * number, or the unknown-caller text when there is no number.
     */
    private fun title(r: CallRow) =
        (if (r.first.number.isEmpty()) null else book.name(r.first.number))
            ?: r.first.cachedName
            ?: if (r.first.number.isEmpty()) formatString(R.string.unknown_caller) else displayNumber(activity, r.first.number)

    /** Opens the contact card for the calls folded into this row. */
    private fun details(r: CallRow) {
        activity.startActivity(
            ContactCardActivity.forCalls(activity, r.first.number, r.calls.map { it.id }),
        )
    }

    /** Dials back on the call's SIM while that line is still present, else on the default. */
    internal fun callBack(r: CallRow) {
        val number = r.first.number
        if (number.isEmpty()) return
        // The SIM is kept only if a current line has that sub; null lets dial use the default.
        val sub = r.first.sub?.takeIf { s -> lines.any { it.sub == s } }
        dial(number, sub)
    }

    private fun dial(number: String, sub: Int?) = PhoneNav.dial(activity, number, sub)

    private fun actions(r: CallRow) {
        val number = r.first.number
        val buttons = mutableListOf<RelioAlert.Button>()

        if (number.isNotEmpty()) {
            // With several lines, there is one dial button per SIM instead of a single Call
            // button.
            if (lines.count() > 1) {
                lines.forEach { line ->
                    buttons += RelioAlert.Button(
                        formatString(R.string.dial_on_sim, SimLines.title(line) { n -> formatString(R.string.st_sim_n, n) }),
                        0,
                    ) { dial(number, line.sub) }
                }
            } else {
                buttons += RelioAlert.Button(formatString(R.string.relio_call), 0) { dial(number, null) }
            }
            // The message button appears only when PhoneRoles.read reports messages.
            if (PhoneRoles.read(activity).messages) {
                buttons += RelioAlert.Button(formatString(R.string.pa_send_message), 0) {
                    activity.startActivity(ConversationActivity.compose(activity, number, null))
                }
            }
            buttons += RelioAlert.Button(formatString(R.string.pa_copy_number), 0) {
                activity.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText(formatString(R.string.dialer_hint), number))
            }
            buttons += RelioAlert.Button(formatString(R.string.pa_edit_before_calling), 0) {
                editBeforeCalling(number)
            }
        }
        // Deletion asks for confirmation in a second sheet, then passes every call id in the row
        // to state.hideCalls; load() filters hidden ids out.
        buttons += RelioAlert.Button(formatString(R.string.relio_delete), 2) {
            RelioActionSheet.show(
                activity,
                title(r),
                formatString(R.string.pa_delete_calls_note),
                formatString(R.string.relio_cancel),
                RelioAlert.Button(formatString(R.string.pa_delete_from_calls), 2) {
                    PhoneState.run { state.hideCalls(r.calls.map { it.id }) }
                },
            )
        }
        RelioActionSheet.show(
            activity,
            title(r),
            null,
            formatString(R.string.relio_cancel),
            *buttons.toTypedArray(),
        )
    }

    /**
     * Holds the results of one load; calls is null when the log can't be read.
     */
    private class Loaded(
        val calls: List<CallItem>?,
        val hidden: Set<Long>,
        val book: ContactBook,
        val lines: List<SimLine>,
        val seen: Long,
    )

    private inner class Rows : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        /**
         * Uses the row's first call id, which hasStableIds promises stays tied to that row.
         */
        override fun getItemId(position: Int) = rows[position].first.id
        override fun hasStableIds() = true

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled CallRowView is reused; other views are replaced with a new one wired to
            // callBack.
            val row = (convertView as? CallRowView) ?: CallRowView(activity, ::callBack)
            row.bind(
                rows[position],
                book,
                lines,
                { n -> displayNumber(activity, n) },
                position == 0,
                position == rows.size - 1,
                System.currentTimeMillis(),
            )
            return row
        }
    }

    private companion object {
        /** Rows loaded per page; another page loads near the end of the list. */
        const val PAGE = 300
    }
}
