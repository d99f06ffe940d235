package com.ralvotec.relio.phone

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.View
import app.tether.R
import kotlin.math.min

/**
 * Circular avatar: the contact photo once it has loaded, otherwise the initials on a
 * gradient, shrinking a little for two letters, or the person glyph when there are none.
 */
class AvatarView(ctx: Context) : View(ctx) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val letters = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = PhoneViews.medium()
    }
    /**
     * `mutate()` gives this view its own drawable state, so the tint does not spread to other
     * users of the same resource.
     */
    private val person: Drawable = ctx.getDrawable(R.drawable.relio_settings_person)!!
        .mutate().apply { setTint(Color.WHITE) }
    private val matrix = Matrix()
    private var initials = ""

    // The decode happens off the main thread and finishes later. `waiting` is what stops that
    // answer landing on a view that has been rebound to somebody else since.
    private var waiting: String? = null
    private var photo: Bitmap? = null

    init {
        // The avatar is skipped by accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun show(name: String?, photoUri: String? = null) {
        initials = PhoneText.initials(name)
        // The previous person's photo is cleared at once, so it never shows while the new one
        // loads.
        photo = null
        // `waiting` must be set before `load`, because a cache hit calls back synchronously inside
        // it.
        waiting = photoUri
        invalidate()
        if (photoUri == null) return
        AvatarPhotos.load(context, photoUri) { uri, bmp ->
            if (waiting != uri || bmp == null) return@load
            photo = bmp
            invalidate()
        }
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val r = min(w, h) / 2f
        photo?.let { bmp ->
            // Centre crop: scale to cover the whole circle, then push the spare edge off.
            val k = maxOf(w / bmp.width, h / bmp.height)
            matrix.reset()
            matrix.setScale(k, k)
            matrix.postTranslate((w - bmp.width * k) / 2f, (h - bmp.height * k) / 2f)
            fill.shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                .apply { setLocalMatrix(matrix) }
            c.drawCircle(w / 2f, h / 2f, r, fill)
            return
        }
        fill.shader = LinearGradient(
            0f, 0f, 0f, h,
            context.getColor(R.color.relio_avatar_top), context.getColor(R.color.relio_avatar_bottom),
            Shader.TileMode.CLAMP
        )
        c.drawCircle(w / 2f, h / 2f, r, fill)
        if (initials.isNotEmpty()) {
            // Two letters use 0.82 of the radius, one letter 0.96.
            letters.textSize = r * if (initials.length > 1) 0.82f else 0.96f
            val fm = letters.fontMetrics
            // Ascent is negative, so this puts the middle of the glyphs on the vertical centre.
            val y = h / 2f - (fm.ascent + fm.descent) / 2f
            c.drawText(initials, w / 2f, y, letters)
        } else {
            // The glyph scales with the circle, nudged slightly below centre.
            val size = (r * 1.16f).toInt()
            val x = ((w - size) / 2f).toInt()
            val y = ((h - size) / 2f + r * 0.04f).toInt()
            person.setBounds(x, y, x + size, y + size)
            person.draw(c)
        }
    }
}
