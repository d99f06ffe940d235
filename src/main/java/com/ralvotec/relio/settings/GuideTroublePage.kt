package com.ralvotec.relio.settings

/**
 * The Troubleshooting page: an intro followed by the problems grouped into
 * sections, each row opening its [GuideProblemPage]. Empty groups are skipped.
 */
class GuideTroublePage(host: SettingsHost) : GuidePage(host) {

    override val key: String = "guides:trouble"
    override fun title(): String = guide.troubleshooting.title

    override fun build() {
        intro(guide.troubleshooting.intro)

        for (group in guide.troubleshooting.groups) {
            val items = guide.problems(group.id)
            // Skipping empty groups avoids section headers with no rows.
            if (items.isEmpty()) continue
            val section = ui.section(group.title)
            for (item in items) {
                // The problem names the row.
                ui.valueRow(section, item.problem, null) {
                    // The problem page looks the item up again by id.
                    push(GuideProblemPage(host, item.id))
                }
            }
        }
    }
}
