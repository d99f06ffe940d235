/*
 * Builds a status card: a 56dp mark holding a symbol image with a spinner over it, a centered
 * title and sentence grouped as one accessible heading, a filled button and an optional text
 * button. The caller passes a whole State to update, which compares it with the last one applied
 * and returns early when they are equal. Otherwise it sets visibility, text and button state
 * directly. Then it either fades the symbol and words in, optionally turning the symbol, when the
 * symbol or title changed, or sets their alpha at once.
 */
package com.ralvotec.relio.settings

import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.SettingsUi

class HeaderCard(
    private val ui: SettingsUi,
    onButton: Runnable,
    onSecond: Runnable? = null,
) {

    /**
     * Everything the card shows; update relies on data-class equality to skip repeated states, and
     * a null button or second hides that control.
     */
    data class State(
        val symbol: String?,
        val color: Int,
        val title: String,
        val sentence: String?,
        val button: String? = null,
        val enabled: Boolean = true,
        val tinted: Boolean = false,
        val busy: Boolean = false,
        val second: String? = null,
        val dimmed: Boolean = false,
        /** False hides the mark, symbol and spinner alike. */
        val showIcon: Boolean = true,
        /** A new symbol turns in as it fades in. */
        val spin: Boolean = false,
    )

    private val activity: Activity = ui.activity

    val view: LinearLayout = PhoneUi.column(activity).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        setPaddingRelative(ui.dp(20f), ui.dp(20f), ui.dp(20f), ui.dp(20f))
        background = PhoneUi.shape(ui.surface, 26f, activity)
    }

    private val symbol = ImageView(activity)
    private val spinner = ProgressBar(activity)
    private val title = PhoneUi.label(activity, "", 22f, true)
    private val sentence = PhoneUi.label(activity, "", 15f, false)
    /**
     * Ignores accessibility changes reported by its children, so text changes in title and
     * sentence are not passed up through this group; the group's own content description, set in
     * update, is what it exposes.
     */
    private val words = object : LinearLayout(activity) {
        override fun notifySubtreeAccessibilityStateChanged(child: View, source: View, changeType: Int) = Unit
    }.apply {
        orientation = LinearLayout.VERTICAL
    }
    val button: SettingsUi.FilledButton = ui.filledButton("", onButton)
    /**
     * Exists only when onSecond was given; update reaches it through safe calls.
     */
    private val second: TextView? = onSecond?.let { ui.textButton("", ui.tint, it) }

    private val mark = FrameLayout(activity)

    init {
        // The mark is decorative; screen readers get the title and sentence
        // from the words group, announced together as one polite live region.
        symbol.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        spinner.indeterminateTintList = ColorStateList.valueOf(ui.secondary)
        mark.addView(symbol, FrameLayout.LayoutParams(-1, -1))
        mark.addView(spinner, FrameLayout.LayoutParams(ui.dp(36f), ui.dp(36f), Gravity.CENTER))
        view.addView(mark, LinearLayout.LayoutParams(ui.dp(56f), ui.dp(56f)))

        title.setTextColor(ui.label)
        title.gravity = Gravity.CENTER
        sentence.setTextColor(ui.secondary)
        sentence.gravity = Gravity.CENTER
        // Keeps two lines of height even when the sentence is empty.
        sentence.minLines = 2
        sentence.setLineHeight(ui.sp(20f))
        for (v in listOf(title, sentence)) {
            v.textAlignment = View.TEXT_ALIGNMENT_CENTER
            v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }
        words.addView(title, LinearLayout.LayoutParams(-1, -2))
        words.addView(sentence, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) })
        words.isScreenReaderFocusable = true
        words.isAccessibilityHeading = true
        words.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        view.addView(words, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12f) })

        view.addView(button, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(16f) })
        second?.let { view.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) }) }
    }

    /**
     * Last state applied; null until the first update, which is how firstShow is detected.
     */
    private var shown: State? = null

    /** Applies [s]; the symbol and words fade in when the symbol or title
     *  changes, except on the first state shown. */
    fun update(s: State) {
        if (s == shown) return
        val firstShow = shown == null
        // Compared before shown is overwritten; on the first state this is false, so nothing fades
        // in.
        val symbolChanged = shown != null && (shown!!.symbol != s.symbol || shown!!.title != s.title)
        shown = s

        mark.visibility = if (s.showIcon) View.VISIBLE else View.GONE
        // A spinner stands in for the symbol until one is known.
        symbol.visibility = if (s.symbol == null) View.GONE else View.VISIBLE
        // Symbol and spinner are exclusive: a null symbol shows the spinner in its place, unless
        // showIcon hides the whole mark.
        spinner.visibility = if (s.symbol == null) View.VISIBLE else View.GONE
        s.symbol?.let { symbol.setImageDrawable(ui.symbol(it, s.color)) }

        if (title.text != s.title) title.text = s.title
        val sub = s.sentence ?: ""
        if (sentence.text != sub) sentence.text = s.sentence ?: ""
        // Joins the title and a non-empty sentence: "Paired" with "Ready" gives "Paired. Ready",
        // while a null or empty sentence gives just "Paired".
        val desc = listOfNotNull(s.title, s.sentence?.takeIf { it.isNotEmpty() }).joinToString(". ")
        if (words.contentDescription != desc) words.contentDescription = desc

        // A null label hides the button, but enabled, tinted and busy are still applied to it.
        button.visibility = if (s.button == null) View.GONE else View.VISIBLE
        s.button?.let { button.title(it) }
        button.isEnabled = s.enabled
        button.tinted(s.tinted)
        button.busy(s.busy)
        second?.visibility = if (s.second == null) View.GONE else View.VISIBLE
        s.second?.let { second?.text = it }

        // Dimmed states settle at 0.6 alpha instead of full opacity.
        val dest = if (s.dimmed) 0.6f else 1f
        // When system animations are off, or the symbol and title are unchanged, the target alpha
        // is set at once, so a change in dimmed alone never animates.
        if (symbolChanged && !firstShow && ValueAnimator.areAnimatorsEnabled()) {
            for (v in listOf<View>(symbol, words)) {
                v.alpha = 0f
                v.animate().alpha(dest).setDuration(250L).start()
            }
            // The turn runs whenever spin is set and a fade runs, including when only the title
            // changed.
            if (s.spin) {
                symbol.rotation = -180f
                symbol.animate().rotation(0f).setDuration(250L).start()
            }
        } else {
            symbol.alpha = dest
            words.alpha = dest
        }
    }
}
