/*
 * Shows the guides hub: a search field above a browse list of entries that push the setup,
 * troubleshooting, FAQ, feature-area and section pages, plus a status legend. build records which
 * body children form the browse list and the child index where results begin. Each changed query
 * then runs showResults, which hides or restores the browse views and rebuilds the result sections
 * after that index. The keyboard is dismissed on the editor action, on a drag while the field has
 * focus, and when the page is hidden.
 */
package com.ralvotec.relio.settings

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import app.tether.R
import com.ralvotec.relio.phone.SearchField

class GuidesPage(host: SettingsHost) : GuidePage(host) {
    override val key = "guides"
    override fun title() = s(R.string.gd_guides)

    private val browse = mutableListOf<View>()
    /**
     * Body child index where result views begin; every child at or after it belongs to the current
     * results.
     */
    private var resultsFrom = 0
    private var query = ""
    private lateinit var search: SearchField

    override fun build() {
        // The callback returns early when the text equals the last query, so results are rebuilt
        // only on a real change.
        search = SearchField(activity, s(R.string.relio_search)) { q ->
            if (q == query) return@SearchField
            query = q
            showResults()
        }
        ui.body.addView(search.view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) })
        ui.afterGroup()
        search.edit.setOnEditorActionListener { _, _, _ -> hideKeyboard(); true }
        // Returning false leaves the touch unconsumed, so the scroll view still scrolls while the
        // keyboard goes away.
        ui.scroll.setOnTouchListener { _, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_MOVE && search.edit.hasFocus()) hideKeyboard()
            false
        }

        // Child count taken before the sections are built, so the loop at the end collects exactly
        // the browse views.
        val from = ui.body.childCount

        val menu = ui.section(null)
        ui.valueRow(menu, guide.setup.title, null) { push(GuideSetupPage(host)) }
        ui.valueRow(menu, guide.troubleshooting.title, null) { push(GuideTroublePage(host)) }
        ui.valueRow(menu, guide.faq.title, null) { push(GuideFaqPage(host)) }

        val features = ui.section(s(R.string.gd_features))
        for (area in guide.shownAreas) ui.valueRow(features, area.title, null) { push(GuideAreaPage(host, area.id)) }

        // An empty status_legend string becomes null, so the legend section is built with a null
        // title, as the menu section is.
        val legend = ui.section(guide.ui("status_legend").ifEmpty { null })
        for (status in guide.statuses)
            ui.subtitleRow(legend, null, 0, "${status.badge} ${status.label}", status.description, null)
                .spoken("${status.label}, ${status.description}")

        for (i in from until ui.body.childCount) browse += ui.body.getChildAt(i)
        resultsFrom = ui.body.childCount
    }

    private fun hideKeyboard() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(search.edit.windowToken, 0)
        search.edit.clearFocus()
    }

    /** Shows matches below the browse list. The browse list is hidden rather
     *  than removed, so it comes back as soon as the query is emptied. */
    private fun showResults() {
        // Removes from the end down to resultsFrom: with resultsFrom 5 and 8 children it drops
        // indices 7, 6 and 5, leaving the search field and browse list.
        while (ui.body.childCount > resultsFrom) ui.body.removeViewAt(ui.body.childCount - 1)
        // A query of only spaces trims to empty and counts as no query.
        val q = query.trim()
        for (view in browse) view.visibility = if (q.isEmpty()) View.VISIBLE else View.GONE
        if (q.isEmpty()) return

        val hits = GuideSearch.search(q, guide)
        if (hits.isEmpty) {
            val none = text(s(R.string.pa_no_results), 17f, ui.secondary)
            none.gravity = Gravity.CENTER
            none.textAlignment = View.TEXT_ALIGNMENT_CENTER
            ui.body.addView(none, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(48f) })
            none.announceForAccessibility(none.text)
            return
        }

        if (hits.features.isNotEmpty()) {
            val layout = ui.section(s(R.string.gd_features))
            featureRows(layout, hits.features.mapNotNull { guide.feature(it) })
        }
        if (hits.setup.isNotEmpty()) {
            val layout = ui.section(guide.setup.title)
            // Ids that guide.section cannot resolve are skipped, though the section header is
            // still added.
            for (id in hits.setup) guide.section(id)?.let {
                ui.valueRow(layout, it.title, null) { push(GuideSectionPage(host, it.id)) }
            }
        }
        if (hits.problems.isNotEmpty()) {
            val layout = ui.section(guide.troubleshooting.title)
            for (id in hits.problems) guide.problem(id)?.let {
                ui.valueRow(layout, it.problem, null) { push(GuideProblemPage(host, it.id)) }
            }
        }
        if (hits.questions.isNotEmpty()) {
            val layout = ui.section(guide.faq.title)
            for (id in hits.questions) guide.question(id)?.let {
                ui.valueRow(layout, it.question, null) { push(GuideQuestionPage(host, it.id)) }
            }
        }
    }

    override fun onHidden() {
        // search is lateinit, so the keyboard call is skipped if build never ran.
        if (::search.isInitialized) hideKeyboard()
    }
}
