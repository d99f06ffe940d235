/*
 * Builds the pairing empty-state card once, in the constructor, and exposes it as `view` for the
 * caller to place. The card is a centered vertical column on a rounded surface background. Its
 * children are added in a fixed order, which is also their top-to-bottom order: the phone art in
 * its unpaired state, the title, the sentence, and a filled button that runs `onButton`. Each
 * child after the art gets a top margin that sets the spacing.
 */
package com.ralvotec.relio.settings

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.SettingsUi

/** The empty-state hero: the two-phone art inside a soft card, the title, the sentence, and the button. */
class PairCard(
    ui: SettingsUi,
    title: String,
    sentence: String,
    button: String,
    onButton: Runnable,
) {
    private val activity = ui.activity

    val view: LinearLayout = PhoneUi.column(activity).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        setPaddingRelative(ui.dp(20f), ui.dp(16f), ui.dp(20f), ui.dp(18f))
        // The surface color comes from `ui`, so the card follows whatever palette that
        // `SettingsUi` was built with.
        background = PhoneUi.shape(ui.surface, 26f, activity)
    }.also { card ->
        card.addView(TwoPhones(activity).apply { state = "unpaired" },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(72f)))
        // Marking the title as a heading lets screen-reader users jump straight to it.
        card.addView(label(title, 22f, true, ui.label).apply { isAccessibilityHeading = true },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ui.dp(12f) })
        card.addView(label(sentence, 15f, false, ui.secondary),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ui.dp(4f) })
        card.addView(ui.filledButton(button, onButton),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ui.dp(16f) })
    }

    /**
     * Shared styling for the title and the sentence: centered text in the caller's color.
     */
    private fun label(s: String, size: Float, bold: Boolean, color: Int) =
        PhoneUi.label(activity, s, size, bold).apply {
            setTextColor(color)
            gravity = Gravity.CENTER
            // Gravity centers the text inside the label's box, and the alignment centers each
            // wrapped line of it.
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
}
