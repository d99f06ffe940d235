package com.ralvotec.relio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import app.tether.R

/**
 * A segmented progress indicator: a centered row of small circles, one per entry of [dots]:
 * [HoldTestFlow.Dot.DONE] (solid tint), [HoldTestFlow.Dot.CURRENT] (larger tint ring),
 * [HoldTestFlow.Dot.NEXT] (solid tertiary label color).
 *
 * RTL flips the drawing order.
 */
class HoldDotsView(context: Context) : View(context) {

    /** Dot states in reading order. */
    var dots: List<HoldTestFlow.Dot> = emptyList()
        set(value) {
            // Assigning an equal list skips the redraw.
            if (field == value) return
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density: Float get() = resources.displayMetrics.density
    private fun dp(v: Float) = v * density

    init {
        // Decorative — not exposed to accessibility.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width comes from the parent; height is tall enough for the (current) dot.
        val h = (dp(12f)).toInt()
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val list = dots
        if (list.isEmpty()) return
        val dot = dp(6f)
        val ring = dp(2f)
        val gap = dp(8f)
        val cur = dp(8f)
        // total span uses the CURRENT dot's size so it stays centered
        val span = list.sumOf { (if (it == HoldTestFlow.Dot.CURRENT) cur else dot).toDouble() }.toFloat() +
                gap * (list.size - 1)
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        // The row is centred on the view width; a span wider than the view starts at a negative x
        // and is clipped on both sides.
        var x = (width - span) / 2f
        val cy = height / 2f
        val tint = context.getColor(R.color.relio_tint)
        // Reversing the list makes the first dot in reading order appear on the right under RTL.
        list.let { if (rtl) it.asReversed() else it }.forEach { s ->
            val d = if (s == HoldTestFlow.Dot.CURRENT) cur else dot
            val cx = x + d / 2f
            when (s) {
                HoldTestFlow.Dot.DONE -> {
                    paint.style = Paint.Style.FILL
                    paint.color = tint
                    canvas.drawCircle(cx, cy, d / 2f, paint)
                }
                HoldTestFlow.Dot.CURRENT -> {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = ring
                    paint.color = tint
                    // The ring is inset by half its stroke so its outer edge matches the 8 dp dot
                    // size used in the span.
                    canvas.drawCircle(cx, cy, d / 2f - ring / 2f, paint)
                }
                HoldTestFlow.Dot.NEXT -> {
                    paint.style = Paint.Style.FILL
                    paint.color = context.getColor(R.color.relio_label_tertiary)
                    canvas.drawCircle(cx, cy, d / 2f, paint)
                }
            }
            x += d + gap
        }
    }
}
