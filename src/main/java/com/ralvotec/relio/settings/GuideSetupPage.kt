package com.ralvotec.relio.settings

/**
 * The Setup & Permissions overview: an intro followed by one row per setup
 * section, each opening its [GuideSectionPage].
 */
class GuideSetupPage(host: SettingsHost) : GuidePage(host) {

    override val key: String = "guides:setup"
    override fun title(): String = guide.setup.title

    override fun build() {
        intro(guide.setup.intro)

        val rows = ui.section(null)
        for (section in guide.setup.sections) {
            // The row passes only the id; the section page looks the section up again when it
            // builds.
            ui.valueRow(rows, section.title, null) {
                push(GuideSectionPage(host, section.id))
            }
        }
    }
}
