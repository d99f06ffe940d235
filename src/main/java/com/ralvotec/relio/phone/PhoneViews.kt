package com.ralvotec.relio.phone

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.tether.R
import com.ralvotec.relio.PhoneUi

/** The phone screens' small shared views and measures, in the look of [PhoneUi] and the settings pages. */
object PhoneViews {

    fun dp(ctx: Context, v: Float): Int = PhoneUi.dp(ctx, v)

    /** Scaled pixels, so a line height follows the user's font size. */
    fun sp(ctx: Context, v: Float): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, ctx.resources.displayMetrics))

    /** The medium weight the bars, titles and marks use. */
    fun medium(): Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    /** Announce [view] as the widget [className] names; a radio button is checked while the view is selected. */
    fun role(view: View, className: String) {
        view.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = className
                if (className == RadioButton::class.java.name) {
                    info.isCheckable = true
                    info.isChecked = host.isSelected
                }
            }
        }
    }

    /** A drawable resource in its own tinted copy, so other users keep their tint. */
    fun glyph(ctx: Context, id: Int, tint: Int): Drawable =
        ctx.getDrawable(id)!!.mutate().apply { setTint(tint) }

    /** A number kept left to right inside text of either direction. */
    fun ltr(s: String): String = "\u2066$s\u2069"

    /** The bar's round 44dp button: a tinted glyph on the tertiary fill. */
    fun circleButton(a: Activity, icon: Int, description: String, onClick: () -> Unit): View =
        ImageView(a).apply {
            background = ripple(a, oval(a.getColor(R.color.relio_fill_tertiary)), oval(0xFF000000.toInt()))
            setImageDrawable(glyph(a, icon, a.getColor(R.color.relio_tint)))
            val pad = dp(a, 11f)
            setPadding(pad, pad, pad, pad)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = description
            isFocusable = true
            setOnClickListener { onClick() }
            role(this, Button::class.java.name)
        }

    /** A row's trailing button: the tinted glyph alone, with a round press wash. */
    fun rowButton(ctx: Context, icon: Int, description: String, onClick: () -> Unit): View =
        ImageView(ctx).apply {
            background = RippleDrawable(ColorStateList.valueOf(ctx.getColor(R.color.relio_cell_pressed)), null, oval(0xFF000000.toInt()))
            setImageDrawable(glyph(ctx, icon, ctx.getColor(R.color.relio_tint)))
            val pad = dp(ctx, 11f)
            setPadding(pad, pad, pad, pad)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = description
            setOnClickListener { onClick() }
            role(this, Button::class.java.name)
        }

    /** The small outlined badge that names a SIM, such as "1". */
    fun simMark(ctx: Context, mark: String): View =
        PhoneUi.label(ctx, mark, 11f, false).apply {
            typeface = medium()
            val ink = ctx.getColor(R.color.relio_label_secondary)
            setTextColor(ink)
            gravity = Gravity.CENTER
            minWidth = dp(ctx, 16f)
            setPadding(dp(ctx, 3f), dp(ctx, 1f), dp(ctx, 3f), dp(ctx, 1f))
            background = GradientDrawable().apply {
                cornerRadius = dp(ctx, 4f).toFloat()
                setStroke(dp(ctx, 1f).coerceAtLeast(1), ink)
            }
            // Spoken by the row, which names the SIM in words.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    /** A list's section heading over its group, in the page-text tone. */
    fun sectionHeader(ctx: Context, text: String): TextView =
        PhoneUi.label(ctx, text, 17f, false).apply {
            typeface = medium()
            setTextColor(ctx.getColor(R.color.relio_label_page))
            setPaddingRelative(dp(ctx, 20f), dp(ctx, 14f), dp(ctx, 20f), dp(ctx, 9f))
            gravity = Gravity.BOTTOM or Gravity.START
            minHeight = dp(ctx, 38f)
            isAccessibilityHeading = true
        }

    /** The tint-coloured dot of an unread conversation. */
    fun unreadDot(ctx: Context): View = View(ctx).apply {
        background = oval(ctx.getColor(R.color.relio_tint))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** The pieces that are there, read as one sentence. */
    fun spoken(ctx: Context, parts: List<CharSequence?>): String =
        parts.filterNot { it.isNullOrBlank() }.joinToString(if (PhoneUi.rtl(ctx)) "، " else ", ")

    /** [content] with a press ripple kept inside [mask]. */
    fun ripple(ctx: Context, content: Drawable, mask: Drawable): Drawable =
        RippleDrawable(ColorStateList.valueOf(ctx.getColor(R.color.relio_cell_pressed)), content, mask)

    /** The centred grey line a list shows when it has nothing, or nothing matches. */
    fun emptyLine(a: Activity, text: String): View =
        PhoneUi.label(a, text, 15f, false).apply {
            setTextColor(a.getColor(R.color.relio_label_secondary))
            gravity = Gravity.CENTER
            setPadding(dp(a, 24f), dp(a, 28f), dp(a, 24f), dp(a, 28f))
        }

    private fun oval(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }
}
