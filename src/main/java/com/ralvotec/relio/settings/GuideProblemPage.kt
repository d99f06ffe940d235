/*
 * Shows one troubleshooting entry found by id: build adds a header with the problem text, then the
 * cause, numbered fix steps and related features, and the base helpers drop each part when empty.
 * An unknown id makes exists() false, so needed() hides the page.
 */
package com.ralvotec.relio.settings

/** One problem, its cause and its fix. */
class GuideProblemPage(host: SettingsHost, private val id: String) : GuidePage(host) {
    override val key: String = "guides:trouble:$id"
    override fun title(): String = guide.problem(id)?.problem.orEmpty()
    override fun exists(): Boolean = guide.problem(id) != null
    /**
     * Set only by build, so titleAnchor returns null until the page has been built.
     */
    private var card: android.view.View? = null
    override fun titleAnchor(): android.view.View? = card

    override fun build() {
        val problem = guide.problem(id) ?: return
        card = header(problem.problem, emptyList())
        paragraph(guide.ui("cause"), problem.cause)
        list(guide.ui("fix"), problem.fix, numbered = true)
        related(problem.features)
    }
}
