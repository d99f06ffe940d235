package com.ralvotec.relio.settings

import android.view.View

/**
 * One step-by-step Setup & Permissions section, identified by its guide [id].
 */
class GuideSectionPage(
    host: SettingsHost,
    private val id: String,
) : GuidePage(host) {

    /**
     * The id is part of the key, so each section gets its own page key.
     */
    override val key: String = "guides:setup:$id"

    override fun title(): String = guide.section(id)?.title.orEmpty()
    /**
     * This is false when the current guide has no section with this id.
     */
    override fun exists(): Boolean = guide.section(id) != null

    /**
     * card stays null until build runs, and remains null if the section is missing.
     */
    private var card: View? = null
    override fun titleAnchor(): View? = card

    override fun build() {
        // If the section is missing, the page is left empty.
        val section = guide.section(id) ?: return

        // The section name leads the page.
        card = header(section.title, emptyList())
        paragraph(null, section.summary)

        // The steps are always shown as a numbered walkthrough.
        list(null, section.steps, true)

        if (section.note.isNotBlank()) footer(section.note)

        // Links to the features this section relates to.
        related(section.features)
    }
}
