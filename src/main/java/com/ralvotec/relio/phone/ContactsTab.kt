/*
 * Builds and shows the contacts list screen, with an add-contact button, a search field and a fast
 * scroller. Contacts load asynchronously into `book`, and `show` flattens them into `items`, a
 * mixed list of a favourites header, letter headers (plain strings) and `ContactEntry` rows. The
 * inner `Rows` adapter renders that list and derives its scroller sections from it. `onShown` and
 * `onHidden` pair up to register and unregister the change listener, and each load bumps `ticket`
 * so that only the newest result is applied.
 */
package com.ralvotec.relio.phone

import android.app.Activity
import android.icu.text.AlphabeticIndex
import android.icu.text.Collator
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.SectionIndexer
import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.SettingsUi

import java.util.Locale

// The Contacts tab: every contact alphabetized, with an A-Z fast scroller; reloads when contacts change.
class ContactsTab(private val activity: Activity) {
    val screen = PhoneListScreen(activity, formatString(R.string.relio_contacts), 100f)
    private val contacts = ContactSource.get(activity)
    private var book: ContactBook = ContactBook.EMPTY
    private var query = ""
    /**
     * Holds `Favourites`, `String` section labels and `ContactEntry` objects in display order.
     * `Rows` reads it directly.
     */
    private var items: List<Any> = emptyList()
    private val adapter = Rows()
    private val search: SearchField
    private var shown = false
    /**
     * Generation counter: only the callback of the most recent `load` may apply its result.
     */
    private var ticket = 0
    /**
     * Kept as one instance so `removeListener` gets the same lambda that `addListener` registered.
     */
    private val reload: () -> Unit = { load() }

    init {
        screen.addEnd(
            PhoneViews.circleButton(
                activity, R.drawable.relio_phone_plus,
                formatString(R.string.phone_add_contact)
            ) { PhoneNav.newContact(activity) }
        )
        // Typing only rebuilds the list from the current `book`; no reload from the contact
        // source.
        search = SearchField(activity, formatString(R.string.relio_search)) {
            query = it
            show()
        }
        screen.header.addView(
            search.view,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(6f) }
        )
        screen.list.adapter = adapter
        screen.list.isFastScrollEnabled = true
        // List positions include header views, so the offset is subtracted first; headers and
        // out-of-range positions open nothing.
        screen.list.setOnItemClickListener { _, _, pos, _ ->
            (items.getOrNull(pos - screen.list.headerViewsCount) as? ContactEntry)?.let {
                activity.startActivity(ContactCardActivity.forContact(activity, it.id))
            }
        }
    }

    // Section labels for the fast scroller: one per contact group (favourites first),
    // so it jumps group to group instead of row by row.
    private inner class Rows : BaseAdapter(), SectionIndexer {
        private var sections = emptyArray<Any>()
        private var starts = IntArray(0)

        /**
         * Records each header's label and row position, so section g starts at `starts[g]`. It
         * must run after `items` changes.
         */
        fun index() {
            val labels = ArrayList<Any>()
            val positions = ArrayList<Int>()
            items.forEachIndexed { i, item ->
                when (item) {
                    is Favourites -> {
                        labels.add("★")
                        positions.add(i)
                    }
                    is String -> {
                        labels.add(item)
                        positions.add(i)
                    }
                }
            }
            sections = labels.toTypedArray()
            starts = positions.toIntArray()
        }

        override fun getSections(): Array<Any> = sections
        override fun getPositionForSection(s: Int): Int =
            if (starts.isEmpty()) 0 else starts[s.coerceIn(0, starts.size - 1)]
        /**
         * Keeps the last section starting at or before `pos`. With starts [0,4,9] and pos 6 the
         * result is 1; a position before every start gives 0.
         */
        override fun getSectionForPosition(pos: Int): Int {
            var i = 0
            starts.forEachIndexed { g, start -> if (start <= pos) i = g }
            return i
        }

        override fun getCount() = items.size
        override fun getItem(pos: Int) = items[pos]
        override fun getItemId(pos: Int) = pos.toLong()
        override fun getViewTypeCount() = 2
        /**
         * Two view types let the list hand back a recycled view of the matching kind; the `as?`
         * casts below still guard reuse.
         */
        override fun getItemViewType(pos: Int) = if (items[pos] is ContactEntry) 0 else 1
        override fun isEnabled(pos: Int) = items[pos] is ContactEntry
        override fun areAllItemsEnabled() = false

        override fun getView(pos: Int, convert: View?, parent: ViewGroup): View {
            val item = items[pos]
            if (item is ContactEntry) {
                // `first` and `last` mark the edges of each run of contacts between headers. For
                // example, a contact directly after a letter header is `first`.
                val row = convert as? ContactRowView ?: ContactRowView(activity, card = true)
                row.bind(
                    item, null,
                    first = pos == 0 || items[pos - 1] !is ContactEntry,
                    last = pos == items.size - 1 || items[pos + 1] !is ContactEntry
                )
                return row
            }
            val header = convert as? TextView ?: PhoneViews.sectionHeader(activity, "")
            header.text = item.toString()
            return header
        }
    }

    val view: View get() = screen.root
    private fun formatString(id: Int, vararg args: Any?) = activity.getString(id, *args)
    private fun dp(v: Float) = PhoneViews.dp(activity, v)

    /**
     * The `shown` flag stops the listener being registered twice, while every call still reloads.
     */
    fun onShown() {
        if (!shown) {
            shown = true
            contacts.addListener(reload)
        }
        screen.callBar.start()
        load()
    }

    fun onHidden() {
        if (shown) {
            shown = false
            contacts.removeListener(reload)
        }
        screen.callBar.stop()
    }

    /**
     * Returns true when back was consumed by clearing a non-empty search.
     */
    fun back(): Boolean {
        if (query.isNotEmpty()) {
            search.edit.setText("")
            return true
        }
        return false
    }

    val needsBack get() = query.isNotEmpty()

    private fun load() {
        val t = ++ticket
        if (contacts.stale()) AvatarPhotos.clear()
        PhoneState.load({ contacts.load() }) {
            // Drops the result if a newer load started or the activity is finishing.
            if (t != ticket || activity.isFinishing) return@load
            book = it
            show()
        }
    }

    // ICU alphabetic index for the device locale plus English labels; its buckets
    // rank the sort and form the section keys.
    private val index: AlphabeticIndex.ImmutableIndex<String> by lazy {
        val locale = activity.resources.configuration.locales[0]
        @Suppress("DEPRECATION")
        AlphabeticIndex<String>(locale).addLabels(Locale.ENGLISH).buildImmutableIndex()
    }

    private val collator: Collator by lazy {
        Collator.getInstance(activity.resources.configuration.locales[0])
    }

    // Sort bucket: only a normal labelled bucket keeps its index; anything else sorts
    // last, under one `#` section.
    private fun bucket(name: String): Int = runCatching {
        // Leading spaces are trimmed so they do not decide the bucket. Any non-NORMAL bucket, or a
        // failing lookup, sorts last as `Int.MAX_VALUE`.
        val i = index.getBucketIndex(name.trimStart())
        if (index.getBucket(i).labelType == AlphabeticIndex.Bucket.LabelType.NORMAL) i else Int.MAX_VALUE
    }.getOrDefault(Int.MAX_VALUE)

    /**
     * A blank or unreadable bucket label also falls back to `#`.
     */
    private fun letter(bucket: Int): String =
        if (bucket == Int.MAX_VALUE) "#"
        else runCatching { index.getBucket(bucket).label }.getOrNull()?.takeIf { it.isNotBlank() } ?: "#"

    private fun show() {
        // This local list shadows the `shown` field.
        val shown = ArrayList<Any>()
        val all = book.list(query)
        // Favourites and letter headers appear only without a query; search results are shown flat
        // in the order `book.list` returns them.
        if (query.isBlank()) {
            // Starred contacts appear twice: once under favourites and again in their letter
            // group.
            val starred = all.filter { it.starred }
            if (starred.isNotEmpty()) {
                shown.add(Favourites(formatString(R.string.relio_favorites)))
                shown.addAll(starred)
            }
            // Starting at -1 forces a header before the first entry, because real buckets are
            // non-negative or `Int.MAX_VALUE`. For example, names Ann, Bob and "1x" give the
            // headers A, B and #.
            var lastBucket = -1
            all.map { bucket(it.name) to it }
                .sortedWith(compareBy<Pair<Int, ContactEntry>> { it.first }
                    .thenComparator { a, b -> collator.compare(a.second.name, b.second.name) })
                .forEach { (b, entry) ->
                    if (b != lastBucket) {
                        shown.add(letter(b))
                        lastBucket = b
                    }
                    shown.add(entry)
                }
        } else shown.addAll(all)
        // Order matters: the section index must be rebuilt from the new items before the list is
        // told to redraw.
        items = shown
        adapter.index()
        adapter.notifyDataSetChanged()
        // Missing read permission takes precedence over the empty message, and `empty(null)`
        // clears any earlier message.
        if (!contacts.canRead()) screen.emptyView(permissionRow())
        else if (all.isEmpty()) screen.empty(
            formatString(if (query.isBlank()) R.string.pa_no_contacts else R.string.pa_no_results)
        )
        else screen.empty(null)
    }

    private fun permissionRow(): View {
        val ui = SettingsUi(activity, false)
        val group = ui.group()
        ui.textButtonRow(group, formatString(R.string.phone_allow_contacts)) {
            PhoneNav.permissions(activity)
        }
        return PhoneUi.column(activity).apply {
            addView(group, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8f) })
        }
    }

    /**
     * A distinct type lets the indexer label this header ★, while `toString` supplies the shown
     * title.
     */
    private class Favourites(val title: String) {
        override fun toString() = title
    }
}
