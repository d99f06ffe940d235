package com.ralvotec.relio

/**
 * The first-run setup's choices as pure functions: which screen and question come next,
 * which language is offered first, and whether an install counts as an upgrade.
 */
object SetupFlow {

    /** The language screen: asked for on its own, or a first run that has no language yet. */
    fun showsLanguage(languageOnly: Boolean, firstRunDone: Boolean, stored: String?): Boolean =
        languageOnly || (!firstRunDone && stored == null)

    /** The shipped tag closest to the system's: the same tag, then the same language, else "en". */
    fun systemMatch(supported: List<String>, system: String): String =
        supported.firstOrNull { it.equals(system, ignoreCase = true) }
            ?: supported.firstOrNull { base(it) == base(system) }
            ?: "en"

    /** The shipped languages, the system's match first and the rest in their own order. */
    fun languageOrder(supported: List<String>, system: String): List<String> {
        val first = systemMatch(supported, system)
        return if (first in supported) listOf(first) + (supported - first) else supported
    }

    /** The question after [chain]; the setup screen ends the chain past the last one. */
    fun nextQuestion(chain: Int): Int = chain + 1

    /**
     * Whether the call-sound screen offers its own start for the pairing state: only where the
     * person on this phone has something to do. A call greys the start out rather than hiding it.
     */
    fun androidStartShown(state: String): Boolean = state in START

    private val START = setOf(PairLogic.PAIR, PairLogic.DEV, PairLogic.DEBUGGING, PairLogic.WIFI, PairLogic.IN_CALL)

    /**
     * An install from before the first-run flag: never marked done, no first run started here,
     * yet already paired with a phone or with adb.
     */
    fun isUpgrade(done: Boolean, looksInstalled: Boolean, paired: Boolean, centrals: Int, adbPaired: Boolean): Boolean =
        !done && !looksInstalled && (paired || centrals > 0 || adbPaired)

    /** The language part of a tag: "pt-BR" and "pt_PT" both give "pt". */
    private fun base(tag: String) = tag.lowercase().substringBefore('-').substringBefore('_')
}
