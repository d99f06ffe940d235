package com.ralvotec.relio.phone

/** In-memory contact lookup. */
class ContactBook(val entries: List<ContactEntry>) {

    /**
     * When several entries share a match key, the first entry keeps it. Numbers whose key is empty
     * are never indexed.
     */
    private val byKey: Map<String, ContactEntry> = buildMap {
        this@ContactBook.entries.forEach { e ->
            e.numbers.forEach { putIfAbsent(AddressKeys.matchKey(it.number).takeIf { k -> k.isNotEmpty() } ?: return@forEach, e) }
        }
    }

    fun find(number: String): ContactEntry? {
        // Alphanumeric sender IDs are never phone numbers; their digits must
        // not match a real contact.
        if (AddressKeys.hasLetter(number)) return null
        val key = AddressKeys.matchKey(number).takeIf { it.isNotEmpty() } ?: return null
        return byKey[key]
    }

    fun name(number: String): String? = find(number)?.name?.takeIf { it.isNotBlank() }

    fun numberOf(e: ContactEntry, number: String): ContactNumber? {
        // With no emptiness guard here, an empty key matches the first number whose key is also
        // empty.
        val key = AddressKeys.matchKey(number)
        return e.numbers.firstOrNull { AddressKeys.matchKey(it.number) == key }
    }

    fun list(query: String = ""): List<ContactEntry> =
        if (query.isBlank()) entries
        else entries.filter { AddressKeys.matches(query, listOf(it.name), it.numbers.map { n -> n.number }) }

    fun favourites(): List<ContactEntry> = entries.filter { it.starred }

    /**
     * Dialer typeahead: entries whose number starts with or contains the typed
     * digits, or whose name is spelled by them on the phone keypad. Number
     * prefix matches come first, then name matches, then matches inside a
     * number; at most [max] results.
     */
    fun keypadMatches(
        typed: String,
        max: Int = 3
    ): List<Pair<ContactEntry, ContactNumber>> {
        val digits = AddressKeys.asciiDigits(typed).filter { it in '0'..'9' }
        // Fewer than two digits would match almost everything, so nothing is suggested.
        if (digits.length < 2) return emptyList()
        // A code in progress ("*21", "#9001") names a feature, not a person.
        if (typed.any { it == '*' || it == '#' }) return emptyList()
        val core = AddressKeys.numberCore(typed)
        // Numbers typed with the 98 country code also match contacts saved in
        // local ("0…") or bare form.
        val variants = listOf(core) + if (core.startsWith("98") && core.length >= 4 && !core.startsWith("0"))
            listOf("0" + core.substring(2), core.substring(2)) else emptyList()
        val byNumber = ArrayList<Pair<ContactEntry, ContactNumber>>()
        val byNumberTail = ArrayList<Pair<ContactEntry, ContactNumber>>()
        val byName = ArrayList<Pair<ContactEntry, ContactNumber>>()
        for (e in entries) {
            var numberHit = false
            // Only the first matching number of an entry counts. Within one number, a prefix match
            // wins over a match inside it.
            for (n in e.numbers) {
                val c = AddressKeys.numberCore(n.number)
                when {
                    variants.any { v -> v.length >= 2 && c.startsWith(v) } -> {
                        byNumber.add(e to n); numberHit = true; break
                    }
                    variants.any { v -> v.length >= 3 && c.contains(v) } -> { // >=3: below that it's noise
                        byNumberTail.add(e to n); numberHit = true; break
                    }
                }
            }
            // Name spelling is tried only without a number hit, so an entry lands in at most one
            // bucket.
            if (!numberHit && PhoneText.spells(e.name, digits)) {
                // An entry with no numbers is dropped, since there is nothing to dial.
                e.numbers.firstOrNull()?.let { byName.add(e to it) }
            }
            // Prefix matches rank first, so once max of them exist, later entries cannot change
            // the result.
            if (byNumber.size >= max) break
        }
        return (byNumber + byName + byNumberTail).take(max)
    }

    companion object {
        val EMPTY = ContactBook(emptyList())

        /**
         * Call/SMS targets for the action card: the address itself when one is
         * given and it accepts replies, else the contact's numbers that accept
         * replies, deduplicated by match key.
         */
        fun cardTargets(number: String, entry: ContactEntry?): List<ContactNumber> {
            if (number.isNotEmpty()) {
                // A given address never falls back to the contact's numbers. If it cannot take
                // replies, the result is empty. It is wrapped with type 0 and no label.
                return if (AddressKeys.acceptsReplies(number)) listOf(ContactNumber(number, 0, null))
                else emptyList()
            }
            return (entry?.numbers ?: emptyList())
                .filter { AddressKeys.acceptsReplies(it.number) }
                .distinctBy { AddressKeys.matchKey(it.number) }
        }
    }
}
