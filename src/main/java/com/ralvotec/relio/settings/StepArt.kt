/*
 * Draws a decorative picture of one step entirely in onDraw. It draws a translucent tinted disc
 * first, then a picture for the kind made from drawable glyphs or plain shapes, then a filled
 * badge holding number. The glyph drawables are loaded and mutated once, at construction, and are
 * tinted and given bounds again on every draw. Sizing is left to the parent layout, and every
 * shape is placed relative to the view's centre.
 */
package com.ralvotec.relio.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View

import app.tether.R

import com.ralvotec.relio.PhoneUi

// A small picture of one step, drawn from glyphs on a canvas, with the step number in a corner.
internal class StepArt(
    ctx: Context, private val kind: Kind, private val number: String
) : View(ctx) {
    enum class Kind { NEXT_TO, SPEAKER, WAIT, EAR, ANSWER, HOLD }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Mutated so that the setTint and setBounds calls below do not change other users of the same
     * drawable resource.
     */
    private val sign = ctx.getDrawable(
        when (kind) {
            Kind.EAR -> R.drawable.relio_hold_listen
            Kind.ANSWER -> R.drawable.relio_settings_handset
            Kind.WAIT -> R.drawable.relio_settings_clock
            else -> R.drawable.relio_settings_android_phone
        }
    )!!.mutate()
    private val second: Drawable =
        ctx.getDrawable(R.drawable.relio_settings_iphone)!!.mutate()

    init {
        // decorative; screen readers skip it
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Turns a dp count into pixels as a Float; for example, 26.dp() is the disc radius in pixels
     * at the current density.
     */
    private fun Number.dp() = PhoneUi.dp(context, toFloat()).toFloat()

    /**
     * One Paint serves every shape and every frame, so each step sets its style and colour before
     * drawing, and the badge resets the style to FILL after the stroke branches.
     */
    override fun onDraw(c: Canvas) {
        val tint = context.getColor(R.color.relio_tint)
        val mx = width / 2f
        val my = height / 2f + 2.dp()
        // the medallion behind everything
        paint.style = Paint.Style.FILL
        // Keeps the tint's RGB and replaces its alpha with 0x1F, which is 31 of 255, about 12%
        // opacity.
        paint.color = (tint and 0x00FFFFFF) or 0x1F000000
        c.drawCircle(mx, my, 26.dp(), paint)
        sign.setTint(tint)
        paint.strokeCap = Paint.Cap.ROUND
        when (kind) {
            Kind.NEXT_TO -> {
                second.setTint(tint)
                drawCentered(c, sign, mx - 9.dp(), my, 24.dp())
                drawCentered(c, second, mx + 9.dp(), my, 24.dp())
            }
            Kind.SPEAKER -> {
                drawCentered(c, sign, mx - 6.dp(), my, 26.dp())
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.8f.dp()
                paint.color = tint
                // Two arcs, of radius 4dp and 8dp, around a point 5dp right of centre; each runs
                // from -50 to +50 degrees, so they open to the right of the glyph.
                for (radius in floatArrayOf(4.dp(), 8.dp()))
                    c.drawArc(
                        mx + 5.dp() - radius, my - radius,
                        mx + 5.dp() + radius, my + radius, -50f, 100f, false, paint
                    )
            }
            Kind.HOLD -> {
                // style is still FILL from the disc at this point, so the 10dp circle is solid;
                // the switch to STROKE comes before the 15dp ring.
                paint.color = tint
                c.drawCircle(mx, my, 10.dp(), paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2.dp()
                c.drawCircle(mx, my, 15.dp(), paint)
            }
            else -> drawCentered(c, sign, mx, my, 28.dp())
        }
        // the step number, in the leading top corner
        val cx = if (layoutDirection == LAYOUT_DIRECTION_RTL) mx + 22.dp() else mx - 22.dp()
        paint.style = Paint.Style.FILL
        paint.color = tint
        // A 9dp radius at a height of 11dp leaves the badge 2dp below the top edge.
        c.drawCircle(cx, 11.dp(), 9.dp(), paint)
        paint.color = Color.WHITE
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 12.dp()
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Subtracting the mean of ascent and descent centres the text on 11dp: an ascent of -11
        // and a descent of 3 move the baseline down by 4.
        c.drawText(number, cx, 11.dp() - (paint.ascent() + paint.descent()) / 2, paint)
    }

    private fun drawCentered(
        canvas: Canvas, drawable: Drawable, x: Float, y: Float, size: Float
    ) {
        // toInt truncates toward zero, so a fractional centre can shift the glyph by less than one
        // pixel.
        drawable.setBounds(
            (x - size / 2).toInt(), (y - size / 2).toInt(),
            (x + size / 2).toInt(), (y + size / 2).toInt()
        )
        drawable.draw(canvas)
    }
}
