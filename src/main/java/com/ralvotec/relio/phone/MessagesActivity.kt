/*
 * Runs the messages tab, which lists conversations with pinned tiles above them, searches them,
 * and filters them. Data reaches the screen in three steps. onResume registers the one `reload`
 * lambda with the message, state and contact sources, then calls load. load reads everything on a
 * background thread through PhoneState.load and hands a Loaded result back to the main thread.
 * show turns `all`, `marks`, `query` and `filter` into `items` for the Rows adapter and into the
 * pinned grid. The row actions write through PhoneState.run and never call load themselves, so the
 * screen refreshes only through those listeners. Back handling unwinds the search first, then the
 * filter, then tab mode.
 */
package com.ralvotec.relio.phone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.window.OnBackInvokedCallback
import app.tether.R
import app.tether.TetherApp
import app.tether.ui.displayNumber
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.RelioActionSheet
import com.ralvotec.relio.RelioAlert
import com.ralvotec.relio.RelioLocale
import com.ralvotec.relio.RelioScreens
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.TermsSheet
import com.ralvotec.relio.settings.RelioTabBar

/**
 * The Relio messages tab: the conversation list with pinned tiles above it, a search
 * over conversations and message bodies, and the All / Unread / Recently Deleted
 * filters.
 *
 * Everything that touches Android's message store goes through [PhoneState] on a
 * background thread, then renders here on the main thread.
 */
class MessagesActivity : Activity() {

    /**
     * Assigned first thing in onCreate. load later reads SIM lines through it.
     */
    private lateinit var app: TetherApp
    /**
     * Built on first use. Its callback re-reads the roles, and it runs only between onResume's
     * start and onPause's stop.
     */
    private val roleWatch: PhoneRoleWatch by lazy { PhoneRoleWatch(this) { rolesChanged() } }
    /**
     * Each of these three sources gets `reload` added in onResume and removed in onPause, so the
     * list refreshes only while the activity is in the foreground.
     */
    private val source: MessageSource by lazy { MessageSource.get(this) }
    private val state: PhoneState by lazy { PhoneState.get(this) }
    private val contacts: ContactSource by lazy { ContactSource.get(this) }

    /**
     * These views are set in onCreate only after the role check passes. If the check fails they
     * stay unset, which is why onPause tests `::screen.isInitialized`.
     */
    private lateinit var screen: PhoneListScreen
    private lateinit var search: SearchField
    private lateinit var pinnedBox: LinearLayout

    /**
     * This field is saved and restored through STATE_FILTER. Any value other than ALL makes back()
     * take the gesture.
     */
    private var filter = Conversations.Filter.ALL
    /**
     * The raw text from the search field. show tests it with isNotBlank while back() tests
     * isNotEmpty, so a query of only spaces renders the unsearched list but the first back still
     * clears it.
     */
    private var query = ""
    /**
     * Holds every row from the last load, deleted ones included. Filtering happens in show, so
     * changing the filter needs no reload.
     */
    private var all: List<ConversationRow> = emptyList()
    /**
     * Holds the pins and the hidden-at times. searchTexts reads the hidden-at times to drop
     * message hits older than a hide.
     */
    private var marks = ThreadMarks()
    /**
     * A placeholder with an empty contact book and an identity number formatter. It is used until
     * the first load builds the real context.
     */
    private var rc = RowContext(ContactBook.EMPTY, emptyList(), emptySet(), { it })
    /** What the adapter currently renders: the filtered rows, then message hits. */
    private var items: List<Item> = emptyList()
    /** Message bodies matching the query, across every thread. Recomputed async. */
    private var hits: List<Msg> = emptyList()
    /**
     * Set to false when the provider read returns null. show then draws the permission row in
     * place of the list.
     */
    private var canRead = true
    /**
     * Each load takes the next number. A background result is applied only if its number is still
     * the latest, so a slower older read can never overwrite a newer one.
     */
    private var ticket = 0
    /**
     * Kept separate from `ticket` so that typing does not discard a conversation load, and a
     * reload does not discard a body search.
     */
    private var searchTicket = 0
    /** Raised when this activity was opened from the tab bar. */
    private var viaTab = false
    /** Where the language stood when this activity was built, checked on resume below
     *  API 33: an activity already on the back stack is not rebuilt when the user
     *  changes it, so it would keep the old words. */
    private var langAtCreate: String? = null
    /**
     * Created in onCreate. The badge and clearance hooks attach to it.
     */
    private var tabBar: RelioTabBar? = null
    /** Registered on API 33+ while [back] has something to handle, so a back gesture
     *  is handed here instead of destroying the activity. */
    private var rootBack: OnBackInvokedCallback? = null
    /**
     * The only adapter instance. It reads `items` directly, so every change to `items` must be
     * followed by notifyDataSetChanged.
     */
    private val adapter = Rows()
    /**
     * Held as one instance so that removeListener receives the very object that addListener got. A
     * fresh lambda at each call would never match.
     */
    private val reload: () -> Unit = { load() }

    /**
     * Every resource lookup in this activity goes through the wrapped context, so strings follow
     * the language RelioLocale stores.
     */
    override fun attachBaseContext(base: Context) =
        super.attachBaseContext(RelioLocale.wrap(base))

    /**
     * The order matters: the role check comes first, then the views, then the saved filter, and
     * last the intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TetherApp
        val roles = PhoneRoles.read(this)
        // Leaving here, before any view exists, is why onPause must check whether `screen` was
        // initialized.
        if (!roles.messages) { leave(); return }

        PhoneUi.chrome(this)
        // The window draws under the system bars. PhoneInsets.apply later passes the keyboard
        // height back to the screen and the tab bar.
        window.setDecorFitsSystemWindows(false)
        val bg = getColor(R.color.relio_bg_grouped)
        window.statusBarColor = bg
        window.navigationBarColor = bg

        screen = PhoneListScreen(this, getString(R.string.relio_messages), 100f)
        screen.addEnd(PhoneViews.circleButton(
            this, R.drawable.relio_phone_filter, getString(R.string.pa_filter_messages)) {
            filterMenu() })
        screen.addEnd(PhoneViews.circleButton(
            this, R.drawable.relio_phone_compose, getString(R.string.relio_new_message)) {
            startActivity(ConversationActivity.compose(this, null, null)) })
        search = SearchField(this, getString(R.string.relio_search)) { q ->
            query = q
            // Conversations are matched at once; message bodies are searched in the
            // background and added when they arrive.
            searchTexts()
            show()
        }
        // The search field sits in the list header with a 14dp gap below it.
        screen.header.addView(search.view,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(14f) })
        // Pinned tiles above the list, outside it: a grid, not a row of the table.
        pinnedBox = PhoneUi.column(this)
        screen.header.addView(pinnedBox, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        screen.list.adapter = adapter
        // Positions count the list's header views, so the header count is subtracted. With one
        // header view, position 3 maps to items[2], and a tap on the header itself gives -1, which
        // getOrNull turns into null.
        screen.list.setOnItemClickListener { _, _, i, _ ->
            items.getOrNull(i - screen.list.headerViewsCount)?.let { item -> tapped(item) }
        }
        screen.list.setOnItemLongClickListener { _, _, i, _ ->
            val item = items.getOrNull(i - screen.list.headerViewsCount)
            // Only conversation rows have a long-press sheet. Returning false for hits and headers
            // leaves those long-presses unconsumed.
            if (item is Item.Conv) { actions(item.row); true } else false
        }

        // The tab bar floats over the list: the bottom of the list is given a
        // clearance of the bar's measured height, so the last row still rests clear
        // above it, and the bar is hidden while the soft keyboard is up.
        val frame = android.widget.FrameLayout(this).apply {
            setBackgroundColor(bg)
            addView(screen.root, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT)) }
        // A tab tap hands off to RelioTabBar.open. show(roles.tabs) sets which tabs appear, and it
        // is called again whenever the roles change.
        tabBar = RelioTabBar(this, RelioTabBar.Tab.MESSAGES) { t -> RelioTabBar.open(this, t) }.apply {
            attach(frame)
            show(roles.tabs) }
        // The bar reports its height so the list can reserve that much space at its bottom.
        tabBar!!.onClearance { h -> screen.clearance(h) }
        // A keyboard height above zero hides the bar with INVISIBLE. INVISIBLE still holds the
        // bar's layout space, so the clearance stays correct.
        PhoneInsets.apply(frame) { kb ->
            screen.keyboard(kb)
            tabBar?.view?.visibility = if (kb > 0) View.INVISIBLE else View.VISIBLE }
        setContentView(frame)
        // Records the stored language once the views are built. onResume compares against it below
        // API 33.
        langAtCreate = RelioLocale.stored(this)

        RelioScreens.add(this)
        // The query is not restored, only the filter. runCatching drops a saved name that is not
        // an enum constant, because valueOf throws on one.
        if (savedInstanceState != null) {
            savedInstanceState.getString(STATE_FILTER)?.let { name ->
                runCatching { filter = Conversations.Filter.valueOf(name) } }
        }
        handle(intent)
    }

    /**
     * setIntent keeps getIntent pointing at the latest intent before handle reads it.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); handle(intent) }

    private fun handle(i: Intent?) {
        // The flag is only ever raised. Once the activity has been reached from the tab bar, it
        // stays in tab mode for its whole life.
        if (i?.getBooleanExtra("com.example.relio.extra.VIA_TAB", false) == true) viaTab = true
        // Tab mode alone is enough for back() to take the gesture, so the callback may need
        // registering now.
        updateRootBack()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the filter survives recreation. A recreate caused by a language change therefore
        // keeps the folder but clears the search.
        outState.putString(STATE_FILTER, filter.name)
    }

    override fun onResume() {
        super.onResume()
        // return stops the rest of onResume from running on an instance that is about to be
        // replaced.
        if (Build.VERSION.SDK_INT < 33 && RelioLocale.stored(this) != langAtCreate) { recreate(); return }
        // The roles are read again because they may have changed while the activity was paused,
        // and roleWatch was stopped during that time.
        val roles = PhoneRoles.read(this)
        if (!roles.messages) { leave(); return }
        tabBar?.show(roles.tabs)
        roleWatch.start()
        RelioTabBar.remember(this, RelioTabBar.Tab.MESSAGES)
        screen.callBar.start()
        // These registrations pair one-for-one with the removals in onPause.
        source.addListener(reload)
        state.addListener(reload)
        contacts.addListener(reload)
        tabBar?.let { PhoneBadges.get(this).attach(it) }
        // load runs after the listeners are added, so a change that lands during the read still
        // triggers another load.
        load()
        TermsSheet.showIfDue(this)
    }

    override fun onPause() {
        roleWatch.stop()
        // roleWatch is stopped before this guard. Everything after the guard needs `screen` and
        // the registrations that only onResume makes.
        if (!::screen.isInitialized) { super.onPause(); return }
        screen.callBar.stop()
        source.removeListener(reload)
        state.removeListener(reload)
        contacts.removeListener(reload)
        tabBar?.let { PhoneBadges.get(this).detach(it) }
        super.onPause()
    }

    override fun onDestroy() {
        RelioScreens.remove(this)
        tabBar?.let { PhoneBadges.get(this).detach(it) }
        if (Build.VERSION.SDK_INT >= 33)
            // This drops the callback if updateRootBack left one registered.
            rootBack?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
        super.onDestroy()
    }

    private fun rolesChanged() {
        val roles = PhoneRoles.read(this)
        // The same check as onResume, for role changes that arrive while the activity is running.
        if (!roles.messages) { leave(); return }
        tabBar?.show(roles.tabs)
    }

    /** The capability this tab answered for has gone: switch to the keypad tab. */
    private fun leave() {
        // Both onResume and rolesChanged can call this. The isFinishing guard keeps the keypad
        // from being opened twice.
        if (isFinishing) return
        RelioTabBar.open(this, RelioTabBar.Tab.KEYPAD)
        finish()
    }

    /** Undo one level of the tree: search, then the filter back to All. False means
     *  the screen is at its root and has nothing smaller to show. */
    private fun back(): Boolean {
        // Each call undoes one level. For example, with query "ann" under Unread, the first back
        // clears the text and the second returns to All. The third moves the task back in tab
        // mode, and otherwise returns false.
        if (query.isNotEmpty()) { search.edit.setText(""); return true }
        if (filter != Conversations.Filter.ALL) { setFilter(Conversations.Filter.ALL); return true }
        // Opened from the tab bar: the task goes to the background instead of finishing.
        if (viaTab) { moveTaskToBack(true); return true }
        return false
    }

    /** While [back] has something to handle, the back gesture must be handed to it
     *  rather than close the activity; on API 33+ that takes a registered callback.
     *  Below 33 [onBackPressed] does the same. */
    private fun updateRootBack() {
        // Below API 33, onBackPressed calls back() directly, so no callback is needed.
        if (Build.VERSION.SDK_INT < 33) return
        // The same three conditions that back() acts on.
        val takesBack = viaTab || query.isNotEmpty() || filter != Conversations.Filter.ALL
        val dispatcher = onBackInvokedDispatcher
        // The callback is registered at most once and removed as soon as nothing is left to undo.
        // The default back then closes the activity as usual.
        if (takesBack && rootBack == null) {
            // finish() covers the case where the callback fires after back() has already found
            // nothing left to undo.
            val cb = android.window.OnBackInvokedCallback { if (!back()) finish() }
            dispatcher.registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb)
            rootBack = cb
        } else if (!takesBack) rootBack?.let {
            dispatcher.unregisterOnBackInvokedCallback(it); rootBack = null
        }
    }

    @Deprecated("Android 12 and older")
    override fun onBackPressed() {
        // Only when back() returns false does the system's default (finishing) run.
        if (back()) return
        super.onBackPressed()
    }

    // ────────────────────────────── loading ──────────────────────────────

    /** Raw read + every piece of rendering state, built off the main thread. */
    private class Loaded(
        val rows: List<ConversationRow>?, val marks: ThreadMarks, val book: ContactBook,
        val lines: List<SimLine>, val failed: Set<String>)

    private fun load() {
        /**
         * The ticket is captured before the background job starts, so the callback can tell
         * whether a newer load has started since.
         */
        val t = ++ticket
        /**
         * The first lambda runs off the main thread and builds Loaded. The second receives it on
         * the main thread.
         */
        PhoneState.load({
            val marks = state.marks()
            val conversations = source.conversations()
            val book = contacts.load()
            val failed = Outbox.get(this).failedKeys()
            // A null conversation list leaves `rows` null, which later sets canRead to false.
            val rows = conversations?.let { cs ->
                // A drafts-only conversation is not in the provider's list: append a
                // row for each draft whose thread isn't already there, dated at the draft.
                val have = cs.mapTo(HashSet()) { it.key }
                // Drafts are matched by thread key against the listed conversations, so a thread
                // that has both appears only once.
                val drafts = state.store.draftRows().filter { AddressKeys.threadKey(it.first) !in have }
                // Draft-only rows get thread 0. actions() gates Pin, Read and Hide on thread > 0,
                // so these rows offer only Delete, which clears the draft.
                Conversations.rows(cs + drafts.map { (addr, _, date) ->
                    Conversation(0, addr, listOf(addr), date, "") }, marks)
            }
            Loaded(rows, marks, book, SimLines.read(app), failed)
        }) { l ->
            if (t != ticket || isFinishing) return@load
            canRead = l.rows != null
            all = l.rows ?: emptyList()
            marks = l.marks
            // The separator used to join names is an Arabic comma in right-to-left layouts and a
            // Latin comma otherwise.
            rc = RowContext(l.book, l.lines, l.failed,
                { displayNumber(this, it) },
                if (PhoneUi.rtl(this)) "، " else ", ")
            // The unread badge follows the loaded rows.
            PhoneBadges.get(this).set(Conversations.badge(all))
            show()
        }
    }

    /** A second, slower query for the bodies. It only runs once the trimmed query has
     *  at least two characters, and a superseded result is dropped. */
    private fun searchTexts() {
        // Surrounding spaces are dropped both for the length check and for the search itself.
        val q = query.trim()
        // The ticket moves even when the search is skipped. For example, "ab" starts search 5,
        // then backspacing to "a" takes ticket 6, so search 5's late result is ignored.
        val t = ++searchTicket
        // The hits are cleared without calling show, because the search-field callback calls show
        // right after this returns.
        if (q.length < 2) { hits = emptyList(); return }
        PhoneState.load({ source.search(q) }) { found ->
            if (t != searchTicket || isFinishing) return@load
            // A message in a conversation that was hidden after it arrived stays
            // hidden here too.
            hits = found.filter { s ->
                val row = all.firstOrNull { it.c.thread == s.thread }
                val hiddenAt = marks.hidden[row?.c?.key ?: AddressKeys.threadKey(s.address)]
                // A hit is kept if its thread has no hidden time, or if it is newer than that
                // time. With a hide at 1000, a message dated 900 is dropped and one dated 1100 is
                // kept.
                hiddenAt == null || s.date > hiddenAt
            }
            show()
        }
    }

    /**
     * The list is reset to the top so the new folder starts at its first row.
     */
    private fun setFilter(f: Conversations.Filter) { filter = f; screen.list.setSelection(0); show() }

    // ─────────────────────────── rendering ───────────────────────────

    private fun show() {
        // Every change of query or filter ends up here, so this keeps the back callback in step
        // with them.
        updateRootBack()
        screen.title(getString(when (filter) {
            Conversations.Filter.ALL -> R.string.relio_messages
            Conversations.Filter.UNREAD -> R.string.relio_unread_messages
            Conversations.Filter.DELETED -> R.string.relio_recently_deleted
        }))

        // The pinned tiles and the ordinary list are built from the same `all`.
        val searching = query.isNotBlank()
        // Pins are for the inbox, not for another folder or a narrowed search.
        val pinned = if (!searching && filter == Conversations.Filter.ALL)
            Conversations.pinned(all, marks.pins) else emptyList()
        showPinned(pinned)
        val shown = ArrayList<Item>()
        if (!searching) {
            // Whether tiles are drawn above is passed along with the folder.
            val rows = Conversations.list(all, filter, pinned.isNotEmpty())
            for (row in rows) shown.add(Item.Conv(row))
        } else {
            // Conversation matches use the full folder with no pin flag, and names are resolved
            // through the contact book.
            for (row in Conversations.search(Conversations.list(all, filter, false), query) { rc.book.name(it) })
                shown.add(Item.Conv(row))
            // Bodies below the rows that name the contact, on their own section so
            // the two kinds of match are not mistaken for one list of the same thing.
            if (hits.isNotEmpty() && filter == Conversations.Filter.ALL) {
                shown.add(Item.Header(getString(R.string.relio_messages)))
                for (m in hits) shown.add(Item.Hit(m))
            }
        }
        // `items` is replaced before the adapter is notified, since the adapter reads the field
        // directly.
        items = shown
        adapter.notifyDataSetChanged()

        // The branches are checked in order: the permission row comes first, then the empty text,
        // then the deleted-folder footnote, which appears only when rows exist.
        if (!canRead) {
            screen.emptyView(permissionRow())
        } else if (shown.isEmpty() && pinned.isEmpty()) {
            screen.empty(getString(when {
                searching -> R.string.pa_no_results
                filter == Conversations.Filter.UNREAD -> R.string.pa_no_unread_messages
                filter == Conversations.Filter.DELETED -> R.string.pa_no_deleted_messages
                else -> R.string.sms_empty
            }))
        } else if (filter == Conversations.Filter.DELETED) {
            screen.emptyView(footnote(getString(R.string.pa_deleted_footer)))
        } else {
            screen.empty(null)
        }
    }

    /** A small explanatory line under the list, start-aligned and set in the label
     *  colour, so it reads as an annotation rather than a row. */
    private fun footnote(text: String): android.widget.TextView =
        PhoneUi.label(this, text, 13f, false).apply {
            setTextColor(getColor(R.color.relio_label_page))
            setPaddingRelative(dp(20f), dp(8f), dp(20f), dp(8f))
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            lineHeight = PhoneViews.sp(this@MessagesActivity, 20f)
        }

    /** The denial, as a surface of the app rather than a line of text in it, with a
     *  button that goes to where it is granted and says why it is wanted. */
    private fun permissionRow(): View {
        // The button's group comes from SettingsUi, so it matches the settings screens.
        val ui = SettingsUi(this, false)
        val row = ui.group()
        ui.textButtonRow(row, getString(R.string.sms_allow)) {
            PhoneNav.permissions(this)
        }
        // The button's group, with the explanation under it.
        return PhoneUi.column(this).apply {
            addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8f) })
            addView(footnote(getString(R.string.pa_messages_permission_footer)))
        }
    }

    /** A section's entries. The kinds draw very differently, so each is its own
     *  view type with its own recycling slot, instead of one cast to whatever fits. */
    private sealed class Item {
        class Conv(val row: ConversationRow) : Item()
        class Hit(val msg: Msg) : Item()
        class Header(val text: String) : Item()
    }

    /**
     * The pinned tiles, three to a row above the list. Rebuilt in place rather than
     * as adapter rows, so the list's recycling stays one thing.
     */
    private fun showPinned(pinned: List<ConversationRow>) {
        pinnedBox.removeAllViews()
        if (pinned.isEmpty()) return
        // For example, five pins become chunks of 3 and 2. The second row then gets one empty
        // slot.
        for (chunk in pinned.chunked(3)) {
            val row = LinearLayout(this).apply { gravity = Gravity.CENTER_HORIZONTAL }
            for (r in chunk) {
                val tile = PinnedTile(this).apply {
                    bind(r, rc)
                    setOnClickListener { open(r) }
                    setOnLongClickListener { actions(r); true }
                }
                // A zero width with weight 1 gives each of the three slots an equal third.
                row.addView(tile, LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
            // A short row is padded with empty slots so its tiles keep the grid's width.
            repeat(3 - chunk.size) {
                // The spacers take a width share but are only 1px tall.
                row.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
            }
            pinnedBox.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // The 8dp gap below the grid is added only when tiles exist, because an empty list
        // returned earlier.
        pinnedBox.addView(View(this), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(8f)))
    }

    /** A row tapped. A deleted one opens its actions rather than the thread. */
    private fun tapped(item: Item) = when (item) {
        is Item.Conv -> if (item.row.deleted) actions(item.row) else open(item.row)
        // A hit opens its conversation at the message, with the listed row's address
        // and recipients when there is one.
        is Item.Hit -> {
            // The listed row is preferred so the thread opens with its recipients. Without one,
            // the message's own address stands in for both the address and the recipients.
            val row = all.firstOrNull { it.c.thread == item.msg.thread }
            startActivity(ConversationActivity.open(this, item.msg.thread,
                row?.c?.address ?: item.msg.address,
                row?.c?.recipients ?: listOf(item.msg.address), item.msg.id))
        }
        is Item.Header -> Unit
    }

    private fun open(r: ConversationRow) {
        startActivity(ConversationActivity.open(this, r.c.thread, r.c.address, r.c.recipients))
    }

    // ────────────────────────────── the folder menu ──────────────────────────────

    /** The filter sheet: every folder but the current one, and Mark All as Read
     *  while any row shows unread. */
    private fun filterMenu() {
        val items = ArrayList<RelioAlert.Button>()
        fun option(labelRes: Int, f: Conversations.Filter) {
            // The current folder is left out of the sheet.
            if (filter != f) items.add(RelioAlert.Button(getString(labelRes), 0) { setFilter(f) })
        }
        option(R.string.relio_all_messages, Conversations.Filter.ALL)
        option(R.string.relio_unread_messages, Conversations.Filter.UNREAD)
        option(R.string.relio_recently_deleted, Conversations.Filter.DELETED)
        // The same predicate that markAllRead applies, so the option appears only when it has
        // something to act on.
        if (all.any { !it.deleted && it.showsUnread })
            items.add(RelioAlert.Button(getString(R.string.relio_mark_all_as_read), 0) { markAllRead() })
        RelioActionSheet.show(this, null, null, getString(R.string.relio_cancel), *items.toTypedArray())
    }

    private fun markAllRead() {
        // The rows are picked on the main thread, before the job moves to the background.
        val rows = all.filter { !it.deleted && it.showsUnread }
        PhoneState.run {
            var refused = false
            // Each row clears its manual flag and marks its provider messages read where it has
            // any.
            for (r in rows) {
                // The manual unread flag goes too, or the row would stay flagged unread.
                if (r.markedUnread) state.store.setMarkedUnread(r.c.key, false)
                // A refusal is reported once, after the loop, not per row.
                if (r.unread > 0 && !source.markRead(r.c.thread)) refused = true
            }
            // This runs on the background thread, so the alert is posted to the main thread and
            // skipped if the activity is finishing.
            if (refused) runOnUiThread { if (!isFinishing) readRefused() }
        }
    }

    private fun readRefused() {
        PhoneUi.alert(this, getString(R.string.pa_read_refused_title),
            getString(R.string.pa_read_refused_plain))
    }

    /**
     * The actions a row offers, picked by what the row IS — not by which folder is on
     * screen.
     */
    private fun actions(r: ConversationRow) {
        val c = r.c
        // The conversation's name as the header.
        val title = conversationTitle(c, rc)
        val items = ArrayList<RelioAlert.Button>()
        // A deleted row is offered Recover and nothing else.
        if (r.deleted) {
            items += RelioAlert.Button(getString(R.string.relio_recover), 0) {
                PhoneState.run { state.recoverConversation(c.sharedAddress) }
            }
        } else {
            // The label says what a tap will do, not where the row stands.
            if (c.thread > 0) items += RelioAlert.Button(
                getString(if (r.pinned) R.string.relio_unpin else R.string.relio_pin), 0) {
                PhoneState.run {
                    // Pinning fails when the pins are full, and says so.
                    if (!state.setPinned(c.sharedAddress, !r.pinned) && !r.pinned)
                        runOnUiThread {
                            if (!isFinishing) PhoneUi.alert(this,
                                getString(R.string.pa_pins_full_title), getString(R.string.pa_pins_full))
                        }
                }
            }
            if (c.thread > 0) items += RelioAlert.Button(
                getString(if (r.showsUnread) R.string.pa_mark_read else R.string.pa_mark_unread), 0) {
                PhoneState.run {
                    // `r` is the row captured when the sheet opened, so the choice follows what
                    // the label showed then.
                    if (r.showsUnread) {
                        state.store.setMarkedUnread(c.key, false)
                        // Only a row with unread messages is marked read in the store.
                        if (r.unread > 0 && !source.markRead(c.thread))
                            runOnUiThread { if (!isFinishing) readRefused() }
                    } else {
                        state.store.setMarkedUnread(c.key, true)
                    }
                }
            }
            if (c.thread > 0)
                items += RelioAlert.Button(getString(if (r.muted) R.string.sms_show else R.string.sms_hide), 0) {
                    PhoneState.run { state.setMuted(c.thread, !r.muted) }
                }
            // A thread is hidden as of its latest date. A draft-only row instead has its draft
            // cleared.
            items += RelioAlert.Button(getString(R.string.relio_delete), 2) {
                PhoneState.run {
                    if (c.thread > 0) state.hideConversation(c.sharedAddress, c.date)
                    else state.store.setDraft(c.address, null)
                    // Acting on the row acts on its notifications too.
                    MessageNotices.cancel(this, c.thread)
                }
            }
        }
        if (items.isEmpty()) return
        // With no notes, the joined string is empty and ifEmpty turns it into null.
        RelioActionSheet.show(this, title,
            // Notes on what the actions do not reach, each shown only when it applies.
            listOfNotNull(
                if (!r.deleted && c.thread > 0) getString(R.string.pa_delete_note) else null,
                if (!r.deleted && c.thread > 0 && !SmsRole.held(this)) getString(R.string.pa_mute_note) else null,
            ).joinToString("\n\n").ifEmpty { null },
            getString(R.string.relio_cancel), *items.toTypedArray())
    }

    private fun dp(v: Float) = PhoneViews.dp(this, v)

    /**
     * The adapter draws `items` from the activity.
     */
    private inner class Rows : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        // Ids are positions, so they are not stable across a change to `items`.
        override fun getItemId(position: Int) = position.toLong()
        // Three view types, matching the three numbers returned by getItemViewType.
        override fun getViewTypeCount() = 3
        override fun getItemViewType(position: Int) = when (items[position]) {
            is Item.Conv -> 0; is Item.Header -> 1; is Item.Hit -> 2
        }
        // A section's title is not a thread, so it must not count as a selectable row.
        override fun isEnabled(position: Int) = items[position] !is Item.Header
        // This must be false once isEnabled can return false, or the list would not consult
        // isEnabled.
        override fun areAllItemsEnabled() = false
        /** A run of consecutive items of one kind shares one card, like a grouped
         *  table section: where the kind changes, or at either end of the list, one
         *  ends and the next begins. */
        private fun card(position: Int): Pair<Boolean, Boolean> {
            val kind = getItemViewType(position)
            val first = position == 0 || getItemViewType(position - 1) != kind
            val last = position == items.size - 1 || getItemViewType(position + 1) != kind
            return first to last
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The time is read once per view, and the row's relative dates are measured from it.
            val now = System.currentTimeMillis()
            return when (val it = items[position]) {
                is Item.Conv -> (convertView as? ConversationRowView ?: ConversationRowView(this@MessagesActivity))
                    .also { v ->
                        val (first, last) = card(position)
                        // The card edges decide where the rounded section starts and ends.
                        v.bind(it.row, rc, first, last, now) }
                is Item.Header -> (convertView as? android.widget.TextView
                    ?: PhoneViews.sectionHeader(this@MessagesActivity, "")).apply { text = it.text }
                is Item.Hit -> (convertView as? HitRowView ?: HitRowView(this@MessagesActivity))
                    .also { v ->
                        val (first, last) = card(position)
                        // The query is passed in along with the message, its context and the card
                        // edges.
                        v.bind(it.msg, query, rc, first, last, now) }
            }
        }
    }

    private companion object {
        /**
         * The Bundle key under which the filter's enum name is saved.
         */
        const val STATE_FILTER = "filter"
    }
}
