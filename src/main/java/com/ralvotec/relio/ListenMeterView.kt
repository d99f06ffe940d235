package com.ralvotec.relio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import app.tether.R

/**
 * The Listen ring drawn around the hold glyph: a 270° track, and when [level] is set a fill
 * proportional to it. The disc, the fill and the icon take the tint colour; the track is a faint
 * `label.tertiary` arc.
 */
class ListenMeterView(context: Context) : View(context) {

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * mutate() gives this view its own drawable state, so the setTint in onDraw does not tint
     * other users of the same resource.
     */
    private val icon =
        context.getDrawable(R.drawable.relio_hold_listen)!!.mutate()
    private val density get() = resources.displayMetrics.density

    /** null = track only; 0..1 = fill fraction. */
    var level: Float? = null
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /** Dims the whole view while paused. */
    var paused = false
        set(value) {
            if (field == value) return
            field = value
            // View alpha dims disc, track, fill and icon together without a change in onDraw.
            alpha = if (value) 0.45f else 1f
        }

    var diameter = 0f
        set(value) {
            if (field == value) return
            field = value
            // The measured size derives from diameter, so a new value needs a new layout, not only
            // a redraw.
            requestLayout()
            invalidate()
        }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The ring hangs just outside the symbol with a fixed outset — bigger hold, bigger ring.
        val side = (diameter + 24f * density).toInt()
        // With diameter 100 px at density 2, the side is 148 px, still capped by the parent's
        // spec.
        setMeasuredDimension(resolveSize(side, widthMeasureSpec), resolveSize(side, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until a diameter is set.
        if (diameter <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        val r = diameter / 2f
        val tealC = context.getColor(R.color.relio_tint)
        val t = context.getColor(R.color.relio_label_tertiary)

        // The translucent tint disc behind the ring.
        p.style = Paint.Style.FILL
        p.color = Color.argb(if (PhoneUi.dark(context)) 40 else 22,
            Color.red(tealC), Color.green(tealC), Color.blue(tealC))
        canvas.drawCircle(cx, cy, r, p)

        p.style = Paint.Style.STROKE
        // Round ends on every arc the ring draws.
        p.strokeWidth = 6f * density
        p.strokeCap = Paint.Cap.ROUND
        // The stroke is centred on the oval, so a full-width inset keeps the arc inside the disc:
        // with r 50 and stroke 12, the arc runs at radius 38.
        val oval = android.graphics.RectF(cx - r + p.strokeWidth, cy - r + p.strokeWidth,
            cx + r - p.strokeWidth, cy + r - p.strokeWidth)

        // rest track
        p.color = Color.argb(90, Color.red(t), Color.green(t), Color.blue(t))
        // Starting at 135° and sweeping 270° clockwise leaves the 90° gap centred at the bottom.
        canvas.drawArc(oval, 135f, 270f, false, p)

        level?.let { fill ->
            p.color = tealC
            // The floor keeps level 0 visible as a round dot; a level of 0.5 sweeps 135°.
            canvas.drawArc(oval, 135f, fill.coerceIn(0.01f, 1f) * 270f, false, p)
        }

        // The centred symbol, tinted like the fill.
        val iconSide = (diameter * 0.30f).toInt()
        val h = iconSide / 2f
        val left = (cx - h).toInt()
        val top = (cy - h).toInt()
        icon.setBounds(left, top, left + iconSide, top + iconSide)
        icon.setTint(tealC)
        // Without this, an auto-mirrored icon would not flip in right-to-left layouts.
        icon.setLayoutDirection(layoutDirection)
        icon.draw(canvas)
    }
}
