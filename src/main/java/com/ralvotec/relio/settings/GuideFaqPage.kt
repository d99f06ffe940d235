/*
 * Lists the FAQ with one section per group, filled from guide.questions. Groups without questions
 * get no section, and tapping a question pushes its GuideQuestionPage.
 */
package com.ralvotec.relio.settings

/** Frequently asked questions, grouped; each question opens its own page. */
class GuideFaqPage(host: SettingsHost) : GuidePage(host) {
    override val key = "guides:faq"
    override fun title(): String = guide.faq.title

    override fun build() {
        intro(guide.faq.intro)
        for (group in guide.faq.groups) {
            val questions = guide.questions(group.id)
            if (questions.isEmpty()) continue
            val section = ui.section(group.title)
            for (q in questions) {
                ui.valueRow(section, q.question, null) { push(GuideQuestionPage(host, q.id)) }
            }
        }
    }
}
