package com.ralvotec.relio.phone

object Conversations {

    enum class Filter { ALL, UNREAD, DELETED }

    fun row(c: Conversation, m: ThreadMarks): ConversationRow {
        val hiddenAt = m.hidden[c.key]
        // Hidden at or after its newest message counts as deleted.
        val deleted = hiddenAt != null && c.date <= hiddenAt
        // Messages at or before the hide time stay counted as read, so a hidden thread only counts
        // replies that came after.
        val unread = if (deleted) 0 else
            c.unreadDates.count { hiddenAt == null || it > hiddenAt }
        val marked = !deleted && c.key in m.markedUnread
        val muted = c.thread in m.muted
        val pinned = !deleted && c.pinKey in m.pins
        // Group threads never show a draft, and a blank draft counts as none.
        val draft = if (c.group) null else m.drafts[c.key]?.takeIf { it.isNotBlank() }
        return ConversationRow(c, unread, marked, muted, pinned, draft, deleted)
    }

    /**
     * Newest first, with ties broken by the higher thread number.
     */
    fun rows(all: List<Conversation>, m: ThreadMarks): List<ConversationRow> =
        all.sortedWith(compareByDescending<Conversation> { it.date }.thenByDescending { it.thread })
            .flatMap { c ->
                val row = row(c, m)
                buildList {
                    add(row)
                    // A thread hidden earlier that has since had new messages also gets a deleted
                    // row at the hide time, so the Deleted filter still lists it.
                    m.hidden[c.key]?.let { deletedAt ->
                        if (!row.deleted && c.thread > 0)
                            add(ConversationRow(
                                c.copy(date = deletedAt, snippet = "", unreadDates = emptyList(), failed = false),
                                0, false, row.muted, false, null, true, true))
                    }
                }
            }

    fun list(rows: List<ConversationRow>, filter: Filter, withoutPinned: Boolean): List<ConversationRow> =
        rows.filter { row ->
            when (filter) {
                Filter.DELETED -> row.deleted
                Filter.UNREAD -> !row.deleted && row.showsUnread
                Filter.ALL -> !row.deleted && !(withoutPinned && row.pinned)
            }
        }

    // Indexes pinned rows by pin key (first one wins), then follows the pin order.
    fun pinned(rows: List<ConversationRow>, pins: List<String>): List<ConversationRow> {
        val byKey = HashMap<String, ConversationRow>()
        for (row in rows) if (row.pinned) byKey.putIfAbsent(row.c.pinKey, row)
        return pins.distinct().mapNotNull { byKey[it] }
    }

    /**
     * Unread count, or 1 for a row only marked unread. Example: rows with 3 unread, marked-only,
     * and a muted one with 5 give 4.
     */
    fun badge(rows: List<ConversationRow>) =
        rows.filter { !it.deleted && !it.muted }.sumOf { if (it.unread > 0) it.unread else if (it.markedUnread) 1 else 0 }

    // Pin editing is capped, and the cap counts distinct keys — so adding an
    // already-stored key is an update, never a rejection at the boundary.
    /** The new pin list, or null when a new pin would exceed [max]. */
    fun togglePin(pins: List<String>, key: String, on: Boolean, max: Int = 9): List<String>? {
        // Removing the key first means a re-pin moves it to the end. Example: [a, b, a], pin b
        // gives [a, b].
        val base = pins.filter { it != key }.distinct()
        if (!on) return base
        if (base.size >= max) return null
        return base + key
    }

    // Matches the query against contact names, lettered addresses and the raw recipients.
    fun search(rows: List<ConversationRow>, query: String, name: (String) -> String?): List<ConversationRow> =
        if (query.isBlank()) rows else rows.filter { row ->
            val names = row.c.recipients.mapNotNull(name)
            val letters = row.c.recipients.filter { AddressKeys.hasLetter(it) }
            AddressKeys.matches(query, names + letters, row.c.recipients)
        }

    // The later of the local clock and the newest message.
    fun hideAt(now: Long, newest: Long) = maxOf(now, newest)
}
