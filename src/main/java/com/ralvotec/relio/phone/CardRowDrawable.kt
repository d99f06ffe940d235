/*
 * Paints a grouped-list cell whose top corners are rounded only when the row is flagged first and
 * whose bottom corners are rounded only when it is flagged last, with a hairline separator along
 * the bottom of every row that is not last. Callers set the row's position through place, which
 * stores the flags and requests a redraw. Press state arrives through onStateChange and switches
 * the fill colour. setAlpha scales both the fill and the separator. Colours are read from
 * resources on every draw.
 */
package com.ralvotec.relio.phone

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

import app.tether.R

/**
 * Grouped-list cell background: top corners rounded on the first row, bottom
 * corners on the last, a hairline separator between rows, filled with
 * [R.color.relio_cell] (or the pressed colour while pressed).
 */
class CardRowDrawable(private val ctx: Context) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val rect = RectF()
    /**
     * Corner radius in pixels, converted once from 26dp when the drawable is built.
     */
    private val radius = PhoneViews.dp(ctx, 26f).toFloat()
    var first = false
    var last = false
    /**
     * Pixel gap on the leading side before the separator starts; the trailing side always stops
     * 20dp from the edge.
     */
    var separatorInset = 0
    /**
     * When false, onStateChange never marks the row pressed.
     */
    var pressable = true
    private var pressed = false
    /**
     * Alpha from setAlpha (0..255), multiplied into each colour's own alpha at draw time instead
     * of replacing it.
     */
    private var drawAlpha = 255

    fun place(first: Boolean, last: Boolean): CardRowDrawable {
        this.first = first
        this.last = last
        invalidateSelf()
        return this
    }

    override fun isStateful(): Boolean = true

    /**
     * Returns true only when the pressed flag actually flips, so state changes that leave it
     * unchanged cause no redraw.
     */
    override fun onStateChange(state: IntArray): Boolean {
        val p = pressable && state.contains(android.R.attr.state_pressed)
        if (p == pressed) return false
        pressed = p
        invalidateSelf()
        return true
    }

    override fun draw(c: Canvas) {
        val b = bounds
        rect.set(b)
        val r = radius
        // The radii array takes an x,y pair per corner in the order top-left, top-right,
        // bottom-right, bottom-left; a middle row gets all zeros, and a row that is both first and
        // last gets all four corners rounded.
        val tl = if (first) r else 0f
        val tr = tl
        val bl = if (last) r else 0f
        val br = bl
        path.reset()
        path.addRoundRect(rect, floatArrayOf(tl, tl, tr, tr, br, br, bl, bl), Path.Direction.CW)
        paint.color = ctx.getColor(if (pressed) R.color.relio_cell_pressed else R.color.relio_cell)
        // For example, a colour alpha of 200 with drawAlpha 128 gives 200 * 128 / 255 = 100.
        paint.alpha = paint.alpha * drawAlpha / 255
        c.drawPath(path, paint)
        if (!last) {
            paint.color = ctx.getColor(R.color.relio_separator)
            paint.alpha = paint.alpha * drawAlpha / 255
            // Kept at least one pixel, because 1dp can round to 0 on low-density screens.
            val hairline = PhoneViews.dp(ctx, 1f).coerceAtLeast(1).toFloat()
            val end = PhoneViews.dp(ctx, 20f)
            // The separator inset sits on the leading side, which is the right in RTL layouts
            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            c.drawRect(
                rect.left + (if (rtl) end else separatorInset),
                rect.bottom - hairline,
                rect.right - (if (rtl) separatorInset else end),
                rect.bottom,
                paint
            )
        }
    }

    override fun setAlpha(alpha: Int) { drawAlpha = alpha; invalidateSelf() }
    /**
     * The filter sits on the shared paint, so it applies to both the fill and the separator.
     */
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
