package com.ralvotec.relio.phone

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import kotlin.math.min

/**
 * The message bubble: rounded everywhere, with an optional tail on one bottom corner.
 *
 * The tail sits on the end side when [atEnd] is set; in RTL the canvas is mirrored so the
 * tail follows the layout direction.
 *
 * [dashed] draws a dashed outline of the body instead of filling it.
 */
class BubbleDrawable(
    private val ctx: Context,
    private val color: Int,
    private val tail: Boolean,
    private val atEnd: Boolean,
    private val dashed: Boolean = false
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var alphaLevel = 255
    private val path = Path()
    private val density = ctx.resources.displayMetrics.density

    override fun draw(c: Canvas) {
        val r: Rect = bounds
        val w = r.width().toFloat()
        val h = r.height().toFloat()

        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The tail is drawn on the right, so it is mirrored for atEnd in RTL and for start in LTR.
        val endAnchored = atEnd != rtl // false: mirror so the tail lands on the left

        val tailW = TAIL_DP * density
        // The radius is capped at half the height, so a short bubble becomes a pill.
        val radius = min(18f * density, h / 2f)

        c.save()
        c.translate(r.left.toFloat(), r.top.toFloat()) // honour the bounds start, not just the size
        if (!endAnchored) {
            // Mirroring about w/2 after the translate keeps the result inside the bounds.
            c.scale(-1f, 1f, w / 2f, 0f) // mirror the tail to the other corner
        }

        path.reset()
        // Reserve a band on the right for the tail.
        val body = w - tailW
        // The band is reserved even when `tail` is false, so bubbles with and without a tail keep
        // the same body width.
        path.addRoundRect(RectF(0f, 0f, body, h), radius, radius, Path.Direction.CW)

        if (tail) {
            // Two quadratic curves from the body's edge out to the bottom corner and back.
            val tx = body
            // The tail starts 17dp above the bottom on the body's edge, curves out to the corner
            // (w, h), and comes back 8dp inside the body.
            path.moveTo(tx, h - 17f * density)
            path.quadTo(tx, h - 2f * density, w, h)
            path.quadTo(tx - 3f * density, h - 0.5f * density, tx - 8f * density, h - 5f * density)
            path.close()
        }

        if (dashed) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f * density
            paint.color = color
            paint.pathEffect = DashPathEffect(floatArrayOf(5f * density, 4f * density), 0f)
            // Re-trace the body *inset* by half the width: a stroke straddles its path, so an
            // on-edge 1.5dp ring would show only half its width.
            path.reset()
            // The reset also drops the tail, so a dashed bubble never has one, even when `tail` is
            // set.
            val i = 0.75f * density
            path.addRoundRect(RectF(i, i, body - i, h - i), radius, radius, Path.Direction.CW)
        } else {
            paint.style = Paint.Style.FILL
            paint.color = color
            paint.pathEffect = null
        }
        paint.alpha = paint.alpha * alphaLevel / 255
        c.drawPath(path, paint)
        c.restore()
    }

    override fun setAlpha(alpha: Int) { alphaLevel = alpha }
    override fun setColorFilter(f: ColorFilter?) { paint.colorFilter = f }
    /**
     * Rounded corners leave transparent pixels, so the bubble is never opaque.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    /**
     * Width, in dp, of the band kept free beside the body, whether a tail is drawn or not.
     */
    companion object { const val TAIL_DP = 6f }
}
