package com.ralvotec.relio.settings

import java.text.Normalizer
import java.util.Locale

/**
 * Local search over the guide.
 *
 * Both the query and every indexed field are reduced to plain, case-folded
 * text before they are compared, so differences in case, combining marks,
 * digit scripts, Arabic/Farsi letter variants and zero-width formatting do
 * not prevent a match.
 */
object GuideSearch {

    /** Folds applied beyond the plain Unicode lowercasing that [lowercase] does. */
    private val letters = mapOf(
        // Arabic yeh / alef maksura -> Farsi yeh
        'ي' to "ی", 'ى' to "ی",
        // Arabic kaf -> Farsi kaf
        'ك' to "ک",
        // Arabic teh marbuta / Arabic letter ae -> heh
        'ة' to "ه", 'ە' to "ه",
        // Turkish dotless i folds to plain i
        'ı' to "i",
        // German sharp s compares as ss
        'ß' to "ss"
    )

    /**
     * Characters removed outright: zero-width non-joiner and joiner, the
     * LRM/RLM/ALM marks, tatweel, and the bidi isolate controls.
     */
    private val dropped = setOf(
        '\u200c', '\u200d', '\u200e', '\u200f', '\u0640',
        '\u061c', '\u2066', '\u2067', '\u2068', '\u2069'
    )

    /**
     * Reduces arbitrary query or field text to the canonical searchable form:
     * compatibility-decomposed, lowercased with [locale], with combining marks
     * and the [dropped] characters removed, digits folded to ASCII and the
     * [letters] folds applied.
     */
    fun normalize(text: String, locale: Locale = Locale.ROOT): String {
        // Compatibility-decompose first so presentation forms expand to their
        // base letters before per-character folding.
        val decomposed = Normalizer.normalize(text, Normalizer.Form.NFKD).lowercase(locale)
        // The builder is only a size hint; folds such as 'ß' to "ss" make the output longer than
        // the input.
        val out = StringBuilder(decomposed.length)
        // Decompose again after lowercasing so any character that lowercasing produced is also
        // split into base letter plus marks before marks are stripped.
        val buf = Normalizer.normalize(decomposed, Normalizer.Form.NFKD)
        var i = 0
        // This walks UTF-16 units, so a supplementary character arrives as two surrogate halves,
        // which match no rule here and are kept unchanged.
        while (i < buf.length) {
            val c = buf[i]
            when {
                // Non-spacing and enclosing marks are dropped.
                Character.getType(c).let {
                    // getType returns an Int while the category constants are Bytes, hence the
                    // conversions.
                    it == Character.NON_SPACING_MARK.toInt() || it == Character.ENCLOSING_MARK.toInt()
                } -> Unit
                c in dropped -> Unit
                // Any decimal digit (e.g. Arabic-Indic or Persian) folds to its ASCII digit.
                Character.isDigit(c) && Character.digit(c, 10) >= 0 ->
                    out.append(('0' + Character.digit(c, 10)))
                else -> {
                    // Folds run after lowercasing, so the map keys must be lowercase forms. Under
                    // a Turkish locale "I" lowercases to 'ı', which then folds to 'i', so queries
                    // match whatever the locale.
                    val folded = letters[c]
                    if (folded != null) out.append(folded) else out.append(c)
                }
            }
            i++
        }
        return out.toString()
    }

    /**
     * Only punctuation categories split terms; symbols such as '+' or '$' stay inside a term.
     */
    private fun punctuation(ch: Char): Boolean =
        when (Character.getType(ch).toByte()) {
            // getType returns an Int, and the category constants are Bytes.
            Character.DASH_PUNCTUATION,
            Character.START_PUNCTUATION, Character.END_PUNCTUATION,
            Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION,
            Character.CONNECTOR_PUNCTUATION, Character.OTHER_PUNCTUATION -> true
            else -> false
        }

    /**
     * Normalizes and splits [query] into terms, breaking at whitespace and
     * punctuation, which are dropped.
     */
    fun words(query: String, locale: Locale = Locale.ROOT): List<String> {
        // The query gets the same normalization as the indexed fields so that plain substring
        // checks can match.
        val plain = normalize(query, locale)
        val out = ArrayList<String>()
        val cur = StringBuilder()
        for (ch in plain) {
            when {
                ch.isWhitespace() || punctuation(ch) -> {
                    if (cur.isNotEmpty()) { out.add(cur.toString()); cur.clear() }
                }
                else -> cur.append(ch)
            }
        }
        // Flush the final term. "Wi-Fi setup" gives ["wi", "fi", "setup"].
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    /**
     * Splits [text] into tokens at every character for which [at] returns true;
     * the separators themselves are dropped and empty tokens are skipped.
     */
    private fun splitWhere(text: String, at: (Char) -> Boolean): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        for (ch in text) {
            if (at(ch)) {
                if (cur.isNotEmpty()) { out.add(cur.toString()); cur.clear() }
            } else {
                cur.append(ch)
            }
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    /** A searchable item: its id, its normalized title, and its normalized body text. */
    class Entry(val id: String, val head: String, val rest: String)

    /** The flattened, normalized search index over a loaded [Guide]. */
    class Index(
        val features: List<Entry>,
        val setup: List<Entry>,
        val problems: List<Entry>,
        val questions: List<Entry>,
    )

    /** Builds the flattened index across every searchable section of [g]. */
    internal fun index(g: Guide): Index {
        /**
         * The guide's own language is used here and in search, so both sides are folded the same
         * way.
         */
        val loc = Locale.forLanguageTag(g.language)
        /**
         * Terms never contain whitespace, so joining fields with "\n" keeps a term from matching
         * across two fields.
         */
        fun entry(id: String, title: String, related: List<String>): Entry =
            Entry(
                id,
                normalize(title, loc),
                normalize(related.joinToString("\n"), loc),
            )

        return Index(
            features = g.shownFeatures.map {
                // Only shownFeatures are indexed.
                entry(it.id, it.title, listOf(it.summary, it.audience, it.where, it.requires) + it.steps + it.limits)
            },
            setup = g.setup.sections.map { entry(it.id, it.title, listOf(it.summary, it.note) + it.steps) },
            problems = g.troubleshooting.items.map { entry(it.id, it.problem, listOf(it.cause) + it.fix) },
            questions = g.faq.items.map { entry(it.id, it.question, listOf(it.answer)) },
        )
    }

    /** The ids that match a query, ordered best-match-first, per section. */
    data class Results(
        val features: List<String> = emptyList(),
        val setup: List<String> = emptyList(),
        val problems: List<String> = emptyList(),
        val questions: List<String> = emptyList(),
    ) {
        val isEmpty: Boolean
            get() = features.isEmpty() && setup.isEmpty() && problems.isEmpty() && questions.isEmpty()
    }

    /**
     * Searches [guide] for [query]. A query with no terms yields no results.
     *
     * Every query term must appear in the entry's title or body, so a
     * multi-word query narrows rather than unions. Entries whose title holds
     * every term rank ahead of the rest; ties keep the guide's own order.
     */
    fun search(query: String, guide: Guide): Results {
        val loc = Locale.forLanguageTag(guide.language)
        val terms = words(query, loc)
        // This guard is needed because all() over no terms is true and would match every entry. A
        // query made only of punctuation also lands here.
        if (terms.isEmpty()) return Results()
        val idx = guide.searchIndex

        // Returns null when the entry does not match, 0 when the title holds every term, and 1
        // otherwise. contains is a substring test, so "wi" also matches "wifi".
        fun rank(e: Entry): Int? {
            // Every term must hit somewhere (title or body).
            if (!terms.all { t -> e.head.contains(t) || e.rest.contains(t) }) return null
            return if (terms.all { e.head.contains(it) }) 0 else 1
        }

        // Sorting by rank and then by original position gives, for A(1), B(0), C(1), the order B,
        // A, C.
        fun ordered(entries: List<Entry>): List<String> =
            entries.mapIndexedNotNull { i, e -> rank(e)?.let { Triple(it, i, e.id) } }
                .sortedWith(compareBy({ it.first }, { it.second }))
                .map { it.third }

        return Results(
            features = ordered(idx.features),
            setup = ordered(idx.setup),
            problems = ordered(idx.problems),
            questions = ordered(idx.questions),
        )
    }
}
