package com.ralvotec.relio.settings

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.tether.R

/**
 * ▸ The page header: the phones art, a title and a status line in one card.
 *
 * `update` redraws the art on every pass; the labels set themselves on change
 * only, which keeps TalkBack from re-announcing an unchanged status.
 */
class PageHeader(
    ui: com.ralvotec.relio.SettingsUi,
    bubble: LineBubble,
    onSearch: () -> Unit,
) {
    private val activity: Activity = ui.activity

    val view: LinearLayout = com.ralvotec.relio.PhoneUi.column(activity).apply {
        setPaddingRelative(ui.dp(20f), ui.dp(4f), ui.dp(20f), ui.dp(16f))
        background = com.ralvotec.relio.PhoneUi.shape(ui.surface, 26f, activity)
        gravity = Gravity.CENTER_HORIZONTAL
    }

    val art = PhonesArt(activity, false, ui.dp(72f), bubble, null, onSearch)

    private val name: TextView = com.ralvotec.relio.PhoneUi.label(activity, "", 22f, true).apply {
        setTextColor(ui.label); gravity = Gravity.CENTER
        isAccessibilityHeading = true
    }

    private val status: TextView = com.ralvotec.relio.PhoneUi.label(activity, "", 17f, false).apply {
        setTextColor(activity.getColor(R.color.relio_header_description))
        gravity = Gravity.CENTER
        // A status that changes is announced when it changes.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    init {
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. The art gets a fixed 96dp height.
        view.addView(art, LinearLayout.LayoutParams(-1, ui.dp(96f)))
        view.addView(name, LinearLayout.LayoutParams(-1, -2))
        view.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) })
        name.typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD)
    }

    fun update(title: String, line: String, state: PhonesArt.State) {
        // Set only on change, so the heading is not rewritten needlessly.
        if (name.text != title) name.text = title
        // The status is a polite live region, so each real change is announced. An unchanged line
        // is never reset.
        if (status.text != line) status.text = line
        // The art is redrawn on every pass, unlike the labels.
        art.update(state)
    }
}
