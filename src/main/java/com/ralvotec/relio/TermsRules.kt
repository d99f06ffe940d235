package com.ralvotec.relio

/**
 * The terms gate's domain logic, without Android: the consent state, the URLs
 * it opens and which phrase is a link.
 */
object TermsRules {

    /** What the consent amounts to on a given device. */
    enum class State { ACCEPTED, EXISTING, NOT_YET }

    /**
     * Acceptance wins even when the first run is still needed.
     */
    fun state(accepted: Boolean, firstRunNeeded: Boolean) = when {
        accepted -> State.ACCEPTED
        firstRunNeeded -> State.NOT_YET
        else -> State.EXISTING
    }

    /** Sharing is allowed unless consent is still awaited. */
    fun mayShare(s: State) = s != State.NOT_YET

    /** Only accepted terms allow probing. */
    fun mayProbe(s: State) = s == State.ACCEPTED

    /**
     * Whether to show the sheet: only for an existing install, not in a call,
     * tour or test, while focused, and only once.
     */
    fun sheetDue(s: State, inCall: Boolean, tour: Boolean, test: Boolean, focused: Boolean, shown: Boolean) =
        s == State.EXISTING && !inCall && !tour && !test && focused && !shown

    /** The language part of a tag, lowercased. */
    private fun urlBase(tag: String) = tag.lowercase().substringBefore('-').substringBefore('_')

    /**
     * The page for a document in the user's own language: the whole tag first,
     * then the same language, else English.
     */
    fun url(page: String, tag: String, supported: List<String>): String {
        // An exact tag match is tried first, ignoring case. Then the language part is compared:
        // "pt-BR" matches a supported "pt".
        val lang = supported.firstOrNull { it.equals(tag, ignoreCase = true) }
            ?: supported.firstOrNull { urlBase(it) == urlBase(tag) }
            ?: "en"
        // For example, TERMS with "de" gives SITE + "terms?lang=de".
        return "$SITE$page?lang=$lang"
    }

    /**
     * Fills the %1$s (terms) and %2$s (privacy) specifiers and returns the text
     * with the two names' ranges, however the locale orders the names.
     */
    fun line(format: String, terms: String, privacy: String): Triple<String, IntRange, IntRange> {
        // Only the first occurrence of each specifier is used. The 4 below is the length of
        // "%1$s".
        val termsAt = format.indexOf("%1\$s")
        val privacyAt = format.indexOf("%2\$s")
        require(termsAt >= 0 && privacyAt >= 0) { "both names" }

        val text = if (termsAt < privacyAt) {
            format.substring(0, termsAt) + terms +
                format.substring(termsAt + 4, privacyAt) + privacy +
                format.substring(privacyAt + 4)
        } else {
            format.substring(0, privacyAt) + privacy +
                format.substring(privacyAt + 4, termsAt) + terms +
                format.substring(termsAt + 4)
        }
        // For "See %2$s and %1$s" with "Privacy", termsAt is 13, and terms starts at 13 + 7 - 4 =
        // 16 in "See Privacy and Terms".
        val t = if (termsAt < privacyAt) termsAt else termsAt + privacy.length - 4
        val p = if (termsAt < privacyAt) privacyAt + terms.length - 4 else privacyAt
        return Triple(text, t until t + terms.length, p until p + privacy.length)
    }

    /** Whether to show the welcome: never asked, or neither accepted nor past the first run. */
    fun welcome(asked: Boolean, accepted: Boolean, firstRunDone: Boolean) = !asked || (!accepted && !firstRunDone)

    const val SITE = "https://vendor.example/relio/"
    const val PRIVACY = "privacy"
    const val TERMS = "terms"
}
