/*
 * Builds a settings page that explains one topic, chosen by its id. The companion's TITLES map
 * supplies the title and decides whether the page is needed at all. For the shared topic, build
 * records the disclosures when sharing is allowed and then shows a headed section for each pair in
 * SHARED_TEXT. Every other topic shows texts() as untitled sections, one for each non-blank
 * string.
 */
package com.ralvotec.relio.settings

import app.tether.R
import com.ralvotec.relio.RelioCallReports
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.RelioTerms

/** A short explanation page for one topic, chosen by [id]. */
class LearnPage(host: SettingsHost, private val id: String) : SettingsPage(host) {
    /**
     * The id is part of the key, so each topic is a separate page.
     */
    override val key = "learn:$id"

    /**
     * An id missing from TITLES falls back to the generic learn-more title.
     */
    override fun title(): String = s(TITLES[id] ?: R.string.rd_learn_more)

    /**
     * Ids not in TITLES also get an empty list from texts().
     */
    override fun needed(): Boolean = id in TITLES

    override fun build() {
        if (id == SHARED) {
            // Opening this page counts as showing what is shared, when sharing is allowed.
            if (RelioTerms.mayShare(app)) {
                // The disclosures are recorded on every build of the shared page while sharing is
                // allowed.
                RelioCallReports.disclosed(app)
                RelioDiagBundles.disclosed(app)
            }
            SHARED_TEXT.forEach { (heading, body) ->
                ui.paragraph(ui.section(s(heading)), s(body))
            }
        } else texts().filter(String::isNotBlank).forEach { ui.paragraph(ui.section(null), it) }
    }

    private fun texts(): List<String> = when (id) {
        TEST_MANUAL -> listOf(
            s(R.string.ht_step1),
            s(R.string.ht_step2),
            s(R.string.ht_step3),
            // The footer depends on whether diagnostic bundles are enabled.
            s(
                if (RelioDiagBundles.enabled(app.prefs)) R.string.ht_footer
                else R.string.ht_footer_off,
                minutes(),
            ),
        )
        TEST_AUTO -> listOf(
            s(R.string.air_step1),
            s(R.string.air_step2),
            s(R.string.air_step3),
            s(R.string.air_footer),
            s(R.string.rd_by_ear_note),
        )
        // distinct() keeps only one copy of any note that repeats. The mic problem text is added
        // only when it differs from the auto note, so that note never appears twice.
        MIC -> listOf(
            s(CallSoundPage.autoNote(app.hub.audio.micWhy())),
            s(MicText.mute()),
            s(R.string.mn_mic_open),
        ).distinct() + listOfNotNull(CallSoundPage.micProblem(this)
            ?.let { s(it) }
            ?.takeIf { it != s(CallSoundPage.autoNote(app.hub.audio.micWhy())) })
        SOUND -> CallSoundPage.notes(this)
        FEEDBACK -> listOf(
            s(R.string.pv_feedback_footer),
            s(R.string.pv_feedback_mute),
        )
        // Each line of the note becomes its own paragraph, and build drops the blank ones.
        DEBUGGING -> UseComputerPage.debuggingNote(this).split("\n")
        else -> emptyList()
    }

    /** Minutes quoted in the manual test's footer. */
    private fun minutes(): Int = 3

    companion object {
        const val MIC = "mic"
        const val FEEDBACK = "feedback"
        const val SOUND = "sound"
        const val TEST_MANUAL = "test-manual"
        const val TEST_AUTO = "test-auto"
        const val SHARED = "shared"
        const val DEBUGGING = "debugging"

        /** Page titles by topic, as resource ids. */
        val TITLES = mapOf(
            MIC to R.string.st_mic_header,
            FEEDBACK to R.string.rd_ask_heard,
            SOUND to R.string.st_call_sound,
            TEST_AUTO to R.string.rd_how_it_works,
            TEST_MANUAL to R.string.rd_how_it_works,
            SHARED to R.string.rd_what_is_shared,
            DEBUGGING to R.string.rd_debugging_title,
        )

        /** Heading and body of each section on the shared page. */
        val SHARED_TEXT = listOf(
            R.string.tm_why_title to R.string.tm_why,
            R.string.pv_share_reports to R.string.pv_reports_footer,
            R.string.pv_share_diag to R.string.pv_diag_footer,
            R.string.tm_never_title to R.string.tm_never,
            R.string.tm_choice_title to R.string.tm_choice,
        )
    }
}
