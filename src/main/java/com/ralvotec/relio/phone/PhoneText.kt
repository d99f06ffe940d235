package com.ralvotec.relio.phone

/** The dialing and display functions, written once and shared. */
object PhoneText {

    private val KEYS =
        mapOf('2' to "abc", '3' to "def", '4' to "ghi", '5' to "jkl",
              '6' to "mno", '7' to "pqrs", '8' to "tuv", '9' to "wxyz")

    private val LETTER_KEY: Map<Char, Char> =
        KEYS.flatMap { (c, letters) -> letters.map { it to c } }.toMap()

    /** [dialable] never returns more characters than this. */
    const val MAX_DIAL = 64

    /** Keep what a dialer would dial; everything else is display chrome. */
    fun dialable(text: String): String = buildString {
        for (c in text) {
            if (length >= MAX_DIAL) break
            when {
                // '+' is kept only first or right after '*' or '#'. For example, "+1 555 0+2"
                // dials as "+155502".
                c == '+' -> if (isEmpty() || last() == '*' || last() == '#') append(c)
                c == '*' || c == '#' || c == ',' || c == ';' -> append(c)
                c.isDigit() -> {
                    // isDigit also accepts digits of other scripts; Character.digit maps them to
                    // ASCII '0'..'9'.
                    val d = Character.digit(c, 10)
                    if (d >= 0) append('0' + d)
                }
            }
        }
    }

    /** Whether the search string is an address, so a number can be offered. */
    fun looksDialable(text: String): Boolean {
        val dialed = dialable(text)
        val hasDigit = dialed.any { it in '0'..'9' }
        // Letters are counted in the raw text, since dialable() drops them. A name with a digit
        // and five or more letters is not offered as a number.
        val letters = text.count { it.isLetter() }
        return hasDigit && letters <= 4
    }

    /** A letter's printed key ('p' and 's' both 7); digits map to themselves. */
    fun keyOf(c: Char): Char? = when {
        c in '0'..'9' -> c
        else -> LETTER_KEY[AddressKeys.fold(c.toString()).firstOrNull()]
    }

    /**
     * True when [digits] is how [name] is keyed: anchored at the start of a
     * word, or spelled by the initials of a name of two or more words.
     */
    fun spells(name: String, digits: String): Boolean {
        // A single digit never spells a name, and only letter keys (2-9) do.
        if (digits.length < 2) return false
        if (digits.any { it !in '2'..'9' }) return false
        val words = name.split(Regex("[\\s\\-_.]+")).map { word ->
            word.mapNotNull { keyOf(it) }.joinToString("")
        }.filter { it.isNotEmpty() }
        // Each word becomes its key digits: "Ann Lee" keys as "266" and "533", so "53" matches.
        if (words.any { it.startsWith(digits) }) return true
        // Otherwise match the keys of the words' first letters in a row.
        if (words.size < 2) return false
        // These are the keys of the words' first letters. "Ann Lee" gives "25".
        val head = words.joinToString("") { it.take(1) }
        return head.startsWith(digits)
    }

    /** 1–2 letters, uppercase, "" for names without letters. */
    fun initials(name: String?): String {
        val trimmed = name?.trim().orEmpty()
        val words = trimmed.split(Regex("\\s+")).filter { w -> w.any { it.isLetter() } }
        if (words.isEmpty()) return ""
        fun first(s: String): String {
            val at = s.indexOfFirst { it.isLetter() }
            // at is never -1 because every word kept has a letter. codePointAt keeps a letter
            // outside the BMP whole.
            return String(Character.toChars(s.codePointAt(at)))
        }
        val initialOfFirst = first(words.first())
        // A letter without case (Han, for one) stands on its own, unchanged.
        if (!Character.isUpperCase(initialOfFirst.codePointAt(0))
            && !Character.isLowerCase(initialOfFirst.codePointAt(0))) {
            return initialOfFirst
        }
        if (words.size == 1) return initialOfFirst.uppercase()
        val last = first(words.last())
        if (!Character.isUpperCase(last.codePointAt(0)) && !Character.isLowerCase(last.codePointAt(0))) {
            return initialOfFirst.uppercase()
        }
        return "$initialOfFirst$last".uppercase()
    }

    /** A stable palette index from a key; same key → same tint across relayouts. */
    fun tintIndex(key: String, n: Int): Int {
        if (n <= 0) return 0
        var h = 0
        // This is String.hashCode's formula. Overflow wraps, so h and m may be negative; the next
        // line moves m into 0 until n.
        for (c in key) h = 31 * h + c.code
        val m = h % n
        return if (m < 0) m + n else m
    }

    /**
     * One message body flattened to a single line, cut to at most [max]
     * characters without splitting a surrogate pair.
     */
    fun snippet(body: String, max: Int = 160): String {
        val flat = body.replace(Regex("\\s+"), " ").trim()
        if (flat.length <= max) return flat
        val cut = max - 1
        // A high surrogate at index max-1 would be split from its pair, so the result drops to
        // max-1 characters.
        val end = if (flat[cut].isHighSurrogate()) cut else max
        return flat.substring(0, end)
    }
}
