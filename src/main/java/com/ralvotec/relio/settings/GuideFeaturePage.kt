/*
 * Renders one guide feature: a header card with its status and platform, the status description,
 * then labelled paragraphs and lists, and finally the related entries.
 */
package com.ralvotec.relio.settings

import android.view.View

/** Everything the guide knows about one feature. */
class GuideFeaturePage(host: SettingsHost, private val id: String) : GuidePage(host) {
    override val key = "guides:feature:$id"
    override fun title(): String = guide.feature(id)?.title ?: ""
    override fun exists(): Boolean = guide.feature(id) != null

    private var card: View? = null
    /**
     * This stays null until build() runs, and also when the feature is unknown.
     */
    override fun titleAnchor(): View? = card

    override fun build() {
        // An unknown id builds nothing, which matches exists() returning false.
        val feature = guide.feature(id) ?: return
        val scope = labelled(guide.ui("works_on"), guide.platformName(feature.platform))

        // Status first, then where it runs.
        card = header(feature.title, listOf(coloredStatus(feature.status), scope))
        guide.status(feature.status)?.description?.let { footer(it) }

        paragraph(guide.ui("what"), feature.summary)
        paragraph(guide.ui("who"), feature.audience)
        paragraph(guide.ui("where"), feature.where)
        list(guide.ui("how"), feature.steps, true)
        paragraph(guide.ui("req"), feature.requires)
        list(guide.ui("lim"), feature.limits, false)

        related(feature.related)
    }
}
