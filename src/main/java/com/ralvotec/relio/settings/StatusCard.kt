package com.ralvotec.relio.settings

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.SettingsUi

/**
 * The card at the top of the settings root on a paired phone: the small two-phone art, the
 * iPhone's name, a status line behind its dot and a second line. Tapping it runs [onTap]; the
 * art's halves open the line bubble.
 */
internal class StatusCard(ui: SettingsUi, bubble: LineBubble, onTap: () -> Unit) {
    private val activity = ui.activity

    val view: LinearLayout = PhoneUi.column(activity).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        setPaddingRelative(ui.dp(20f), ui.dp(8f), ui.dp(20f), ui.dp(16f))
        background = PhoneUi.shape(ui.surface, 26f, activity)
        isClickable = true
        isFocusable = true
        setOnClickListener { onTap() }
    }

    private val art = PhonesArt(activity, true, ui.dp(56f), bubble, onTap)

    private val title: TextView = PhoneUi.label(activity, "", 20f, true).apply {
        setTextColor(ui.label)
        gravity = Gravity.CENTER
        isAccessibilityHeading = true
    }

    private val dotShape = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    private val dot = View(activity).apply { background = dotShape }

    private val status: TextView = PhoneUi.label(activity, "", 15f, false).apply {
        setTextColor(activity.getColor(R.color.relio_header_description))
        // A status that changes is announced when it changes.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    private val second: TextView = PhoneUi.label(activity, "", 13f, false).apply {
        setTextColor(ui.secondary)
        gravity = Gravity.CENTER
    }

    init {
        view.addView(art, LinearLayout.LayoutParams(-1, ui.dp(72f)))
        view.addView(title, LinearLayout.LayoutParams(-1, -2))
        val line = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        line.addView(dot, LinearLayout.LayoutParams(ui.dp(8f), ui.dp(8f)).apply { marginEnd = ui.dp(6f) })
        line.addView(status, LinearLayout.LayoutParams(-2, -2))
        view.addView(line, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) })
        view.addView(second, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(2f) })
    }

    /** Draws [s]; texts are set only when they change, the art on every pass. */
    fun update(s: CardState) {
        if (title.text != s.title) title.text = s.title
        if (status.text != s.status) status.text = s.status
        // No dot colour means no dot.
        show(s.dot != null, dot)
        s.dot?.let { dotShape.setColor(it) }
        show(s.second != null, second)
        if (s.second != null && second.text != s.second) second.text = s.second
        art.update(s.art)
    }
}
