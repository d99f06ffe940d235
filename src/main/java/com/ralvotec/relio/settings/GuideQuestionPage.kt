/*
 * Shows one question found by id: build adds a header with the question, then the answer as an
 * unheaded paragraph, then links to related features.
 */
package com.ralvotec.relio.settings

/** One question and its answer. */
class GuideQuestionPage(host: SettingsHost, private val id: String) : GuidePage(host) {
    override val key: String = "guides:faq:$id"
    override fun title(): String = guide.question(id)?.question.orEmpty()
    override fun exists(): Boolean = guide.question(id) != null
    private var card: android.view.View? = null
    override fun titleAnchor(): android.view.View? = card

    override fun build() {
        // If the id no longer resolves, build adds nothing and card stays null.
        val question = guide.question(id) ?: return
        card = header(question.question, emptyList())
        paragraph(null, question.answer)
        related(question.features)
    }
}
