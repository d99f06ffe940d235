package com.ralvotec.relio.phone

import java.text.Normalizer
import java.util.Locale

/**
 * Everything that decides whether two addresses are the same number or the same person.
 * Pure address logic: no Context, no IO.
 *
 * Matching on the raw string is not enough: the same number can arrive with +98, 0098 or
 * a leading 0, in Persian or Latin digits, or as a name instead of a number.
 */
object AddressKeys {

    /** True when the address carries any letter or combining mark. */
    fun hasLetter(s: String): Boolean = s.any { it.isLetterOrMark() }

    private fun Char.isLetterOrMark(): Boolean {
        // Combining marks count as letters: a mark is never part of a number.
        val t = Character.getType(this).toByte()
        return Character.isLetter(this) ||
            t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK ||
            t == Character.ENCLOSING_MARK
    }

    /**
     * Any digit form into `0-9`. `Character.digit` covers Arabic-Indic `٠-٩`, Persian
     * `۰-۹` and the other decimal digit sets, so one rule catches them all.
     */
    fun asciiDigits(s: String): String {
        // Pure-ASCII input has nothing to convert, so it is returned as is without building a
        // copy.
        if (s.all { it.code < 128 }) return s
        val out = StringBuilder(s.length)
        for (c in s) {
            val d = Character.digit(c, 10)
            // Anything that is not a decimal digit, such as letters, spaces or `+`, passes through
            // unchanged.
            out.append(if (d >= 0) ('0' + d) else c)
        }
        return out.toString()
    }

    /**
     * Digits only, in one numbering system, cut to the last nine, so that the
     * international and local spellings of one number share a key.
     */
    fun matchKey(s: String): String = asciiDigits(s).filter { it in '0'..'9' }.takeLast(9)

    /**
     * Folds text for comparison: combining marks and joiners go, Arabic letter variants
     * become their Persian forms, fullwidth forms become ASCII, and the result is lowercased.
     */
    fun fold(s: String): String {
        // NFD splits a precomposed letter into its base plus combining marks, so the next step can
        // drop the marks, e.g. "é" becomes "e".
        val d = Normalizer.normalize(s, Normalizer.Form.NFD)
        val out = StringBuilder(d.length)
        for (c in d) {
            val t = Character.getType(c).toByte()
            // Only non-spacing marks are dropped here; spacing and enclosing marks stay in the
            // folded text.
            if (t == Character.NON_SPACING_MARK) continue // combining marks vanish
            when (c) {
                '\u064a', '\u0649' -> out.append('\u06cc')      // every spelling of ye...
                '\u0643' -> out.append('\u06a9')                // ...and of kaf, becomes the same letter
                '\u0629' -> out.append('\u0647')
                '\u0623', '\u0625', '\u0622' -> out.append('\u0627')
                '\u200c', '\u200f' -> { }                       // ZWNJ, RLM
                in '\uff01' until '\uff5f' -> out.append(c - 0xFEE0) // fullwidth ASCII forms
                '\u3000' -> out.append(' ')                     // ideographic space
                else -> out.append(c)
            }
        }
        // `lowercase()` without a locale uses the invariant locale, so keys do not change with the
        // device language.
        return out.toString().lowercase()
    }

    /**
     * The key a conversation is grouped under: digits when the address is numeric,
     * `name:` plus the folded name when the address is a name.
     */
    fun threadKey(address: String): String {
        // Example: "+98 912 345 6789" and "09123456789" both give "123456789".
        if (!hasLetter(address)) return matchKey(address)
        // Whitespace is removed, so "Ali Reza" and "AliReza" share a key.
        val core = fold(address).filterNot { it.isWhitespace() }
        // Nothing left after folding: fall back to the digits.
        return if (core.isEmpty()) matchKey(address) else "name:$core"
    }

    /** Keeps `#`, `*` and `+`, turns every digit form into `0-9` and drops everything else. */
    fun raw(text: String): String {
        val out = StringBuilder(text.length)
        for (c in text) {
            // `+` is kept so the country-code checks in [lookupKey] still see it; `*` and `#` keep
            // service codes distinct.
            if (c == '#' || c == '*' || c == '+') {
                out.append(c)
            } else {
                // Spaces, dashes, brackets and letters are dropped.
                val d = Character.digit(c, 10)
                if (d >= 0) out.append('0' + d)
            }
        }
        return out.toString()
    }

    /**
     * The canonical local form of a number, used both for deduping spellings and for
     * finding a contact by its number.
     */
    fun lookupKey(number: String): String {
        val raw = raw(number)

        // Iranian prefixes: a ten-digit rest gets the local leading zero back, an
        // eleven-digit rest that already has it is kept, except after a bare `98`.
        for (pre in listOf("+98", "0098", "98")) {
            if (!raw.startsWith(pre)) continue
            val rest = raw.substring(pre.length)
            // A rest with `+`, `*` or `#` in it is never treated as a local number.
            if (!rest.all { it in '0'..'9' }) continue

            // Example: "+989123456789" leaves "9123456789" and becomes "09123456789".
            if (rest.length == 10 && rest[0] != '0') return "0$rest"

            // "00980912…" is kept as "0912…", but "980912…" falls through and stays raw.
            if (rest.length == 11 && rest[0] == '0' && pre != "98") return rest
        }

        // A North American `+1` number loses its country code.
        if (raw.startsWith("+1") && raw.length == 12) return raw.substring(2)

        // Anything else: the raw number is its own key.
        return raw
    }

    /**
     * The form a thread is pinned under. Names pass through unchanged; numbers use
     * [lookupKey], or the address itself when that comes back empty.
     */
    fun pinKey(address: String): String {
        // Names are not folded here, so two spellings of one name pin separately.
        if (hasLetter(address)) return address
        // The key is empty when the address has no digit, `+`, `*` or `#`, e.g. "--".
        return lookupKey(address).ifEmpty { address }
    }

    /**
     * Whether two addresses group into one thread. A name and a number never match, since only
     * name keys carry the `name:` prefix.
     */
    fun same(a: String, b: String): Boolean {
        // Same thread key, and never two empty keys.
        val ka = threadKey(a)
        return ka.isNotEmpty() && ka == threadKey(b)
    }

    /**
     * Can a message sent to this address actually leave the phone? Only numeric
     * addresses with at least one digit can.
     */
    fun acceptsReplies(address: String): Boolean {
        if (address.isBlank()) return false
        // A name has no number to reply to.
        if (hasLetter(address)) return false
        // An address such as "*#" has no digit and gets false.
        return raw(address).any { it in '0'..'9' }
    }

    /**
     * The part of a number that identifies it, for containment search: digits only,
     * without the Iranian country code and without leading zeros.
     */
    fun numberCore(s: String): String {
        val d = asciiDigits(s).filter { it in '0'..'9' }
        // `98` is only taken as the country code when more than ten digits follow it.
        val n = when {
            // "0098" is removed whatever the length.
            d.startsWith("0098") -> d.substring(4)
            // The length counts the `98` itself: 11 or more digits in total, e.g. "989123456789"
            // gives "9123456789", while "9812345" is kept whole.
            d.startsWith("98") && d.length > 10 -> d.substring(2)
            else -> d
        }
        // Example: "09123456789" and "+989123456789" both become "9123456789".
        return n.trimStart('0')
    }

    /**
     * Whether a chat should appear for this search text: an empty query matches all,
     * otherwise a name containing the folded query, or a number containing its digits.
     */
    fun matches(query: String, names: List<String>, numbers: List<String>): Boolean {
        val q = fold(query.trim())
        if (q.isEmpty()) return true
        if (names.any { fold(it).contains(q) }) return true

        // Numbers are only searched when the query has digits, at least two of them left.
        val n = numberCore(query)
        // A query such as "0" trims to nothing, and an empty core would be contained in every
        // number; the length check stops that.
        return n.length >= 2 && query.any(Char::isDigit) &&
            numbers.any { numberCore(it).contains(n) }
    }
}
