package com.ralvotec.relio.settings

import android.view.View
import android.widget.TextView
import app.tether.R
import com.ralvotec.relio.PhoneUi

/** Common base for the guide pages, carrying the guide they render and the rows they share. */
abstract class GuidePage(host: SettingsHost) : SettingsPage(host) {
    /**
     * Throws when no guide is stored; reach this only after needed() has seen `present`.
     */
    protected val guide: Guide by lazy {
        GuideStore.current(activity) ?: error("no guide")
    }

    private val present by lazy { GuideStore.current(activity) != null }

    /**
     * `present` is checked first so that an exists() override which reads `guide` is never called
     * without a guide, where `guide` would throw.
     */
    override fun needed(): Boolean = present && exists()

    protected open fun exists(): Boolean = true

    /** A local text view, aligned to the view's start. */
    protected fun text(
        value: String,
        size: Float,
        color: Int,
        medium: Boolean = false
    ): TextView = PhoneUi.label(activity, value, size, false).apply {
        setTextColor(color)
        if (medium) typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }

    /** The colour a feature is shown in, by status. */
    protected fun statusColor(id: String): Int = when (id) {
        "verified" -> activity.getColor(R.color.relio_green)
        "partial" -> activity.getColor(R.color.relio_orange)
        "planned" -> activity.getColor(R.color.relio_indigo)
        else -> ui.secondary
    }

    /** A status badge beside its name, or the raw id when the status is unknown. */
    protected fun statusLine(id: String): String =
        guide.status(id)?.let { "${it.badge} ${it.label}" } ?: id

    /** Joins [label] and [value] through the localised template, or returns [value] alone when [label] is empty. */
    protected fun labelled(label: String, value: String): String =
        if (label.isEmpty()) value else activity.getString(R.string.gd_label_value, label, value)

    /** Strips a leading status badge off a line so a screen reader does not read the symbol. */
    protected fun spoken(line: CharSequence): String {
        val full = line.toString()
        // Empty badges are skipped because every line starts with the empty string. With no
        // matching badge, the line comes back unchanged.
        val badge = guide.statuses.map { it.badge }
            .firstOrNull { it.isNotEmpty() && full.startsWith(it) } ?: return full
        // trimStart drops the space that statusLine and coloredStatus put after the badge, so
        // "<badge> Label" is spoken as "Label".
        return full.removePrefix(badge).trimStart().toString()
    }

    /**
     * A heading for the page itself: its title drawn large and marked as an accessibility heading,
     * followed by any identifying lines smaller beneath.
     */
    protected fun header(title: String, lines: List<CharSequence>): View {
        val section = ui.section(null)
        section.addView(
            text(title, 22f, ui.label, medium = true).apply {
                isAccessibilityHeading = true
                lineHeight = ui.sp(28f)
                // The title closes the section with 16dp when it stands alone, or with 6dp so the
                // lines beneath sit close to it.
                setPaddingRelative(ui.dp(20f), ui.dp(16f), ui.dp(20f), ui.dp(if (lines.isEmpty()) 16f else 6f))
            },
            android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
        )
        lines.forEachIndexed { i, line ->
            section.addView(
                text("", 15f, ui.secondary).apply {
                    this.text = line
                    // Only lines that start with a badge get a separate spoken form.
                    val plain = spoken(line)
                    // A description is set only when a badge was stripped, so other lines are read
                    // from their own text.
                    if (plain != line.toString()) contentDescription = plain
                    // Only the last line gets the 16dp bottom gap that closes the section. The
                    // lines before it are spaced 2dp apart.
                    setPaddingRelative(ui.dp(20f), ui.dp(2f), ui.dp(20f), ui.dp(if (i == lines.size - 1) 16f else 2f))
                },
                android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
            )
        }
        return section
    }

    /** A status badge in its colour, shown beside its labelled descriptor. */
    protected fun coloredStatus(id: String): CharSequence {
        val status = guide.status(id) ?: return id
        // When the "status" template label is empty, labelled() yields the bare status label after
        // the badge.
        val full = "${status.badge} ${labelled(guide.ui("status"), status.label)}"
        return android.text.SpannableString(full).apply {
            // Only the badge is coloured and the label keeps the text colour. An empty badge gives
            // a zero-length span.
            setSpan(
                android.text.style.ForegroundColorSpan(statusColor(id)),
                0,
                status.badge.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /** A reading block, omitted when there is nothing to read. */
    protected fun paragraph(label: String?, body: String) {
        // A blank body creates no section at all, so no heading is left without content.
        if (body.isBlank()) return
        ui.paragraph(ui.section(label?.let { Guide.heading(it) }), body)
    }

    /** Steps or facts as text rows under a heading, numbered or bulleted. */
    protected fun list(label: String?, items: List<String>, numbered: Boolean) {
        if (items.isEmpty()) return
        val section = ui.section(label?.let { Guide.heading(it) })
        // Numbers are formatted with the first configured locale, so "%d" uses that locale's
        // digits.
        val digits = activity.resources.configuration.locales[0]
        items.forEachIndexed { index, line ->
            if (index > 0) {
                section.addView(
                    android.view.View(activity).apply { setBackgroundColor(ui.separatorColor) },
                    android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(1f)).apply {
                        marginStart = ui.dp(48f)
                        marginEnd = ui.dp(20f)
                    }
                )
            }
            section.addView(
                android.widget.LinearLayout(activity).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    setPaddingRelative(ui.dp(20f), ui.dp(13f), ui.dp(20f), ui.dp(13f))
                    // The whole row is one screen-reader stop, so the number and text are read
                    // together.
                    isFocusable = true
                    isScreenReaderFocusable = true
                    addView(
                        text(
                            if (numbered) String.format(digits, "%d.", index + 1) else "•",
                            17f,
                            ui.secondary,
                            medium = numbered
                        ).apply {
                            // The number is read aloud, but the bullet is hidden from the screen
                            // reader.
                            importantForAccessibility =
                                if (numbered) android.view.View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                                else android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            minWidth = ui.dp(28f)
                            maxLines = 1
                            setPaddingRelative(0, 0, ui.dp(4f), 0)
                        },
                        android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
                    )
                    // Zero width with weight 1 gives the text all the width left after the marker,
                    // so long items wrap beside it.
                    addView(
                        text(line, 17f, ui.label).apply { lineHeight = ui.sp(24f) },
                        android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    )
                },
                android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
            )
        }
    }

    /** The shared list row for any feature, opening its page when tapped. */
    protected fun featureRows(group: android.widget.LinearLayout, features: List<Guide.Feature>) {
        for (feature in features) {
            ui.subtitleRow(
                group,
                null,
                0,
                feature.title,
                statusLine(feature.status)
            ) { push(GuideFeaturePage(host, feature.id)) }
                .spoken("${feature.title}, ${spoken(statusLine(feature.status))}")
        }
    }

    /** Links to the related features this guide shows, omitted when there are none. */
    protected fun related(ids: List<String>) {
        val features = guide.shownFeatures(ids)
        if (features.isEmpty()) return
        featureRows(ui.section(s(R.string.gd_see_also)), features)
    }

    /** The intro a hub or a list leads with, omitted when blank. */
    protected fun intro(text: String) {
        if (text.isBlank()) return
        ui.paragraph(ui.section(null), text)
    }

    companion object {
        /** The guide page for [key], or null when [key] names no guide page. */
        fun page(host: SettingsHost, key: String): SettingsPage? {
            // limit = 3 keeps any further ':' inside the id, so "guides:faq:a:b" gives id "a:b".
            val parts = key.split(':', limit = 3)
            if (parts.getOrNull(0) != "guides") return null
            val id = parts.getOrNull(2)
            return when (parts.getOrNull(1)) {
                // "guides" alone opens the hub. "feature" and "area" need an id and return null
                // without one.
                null -> GuidesPage(host)
                "setup" -> id?.let { GuideSectionPage(host, it) } ?: GuideSetupPage(host)
                "trouble" -> id?.let { GuideProblemPage(host, it) } ?: GuideTroublePage(host)
                "feature" -> id?.let { GuideFeaturePage(host, it) }
                "faq" -> id?.let { GuideQuestionPage(host, it) } ?: GuideFaqPage(host)
                "area" -> id?.let { GuideAreaPage(host, it) }
                else -> null
            }
        }
    }
}
