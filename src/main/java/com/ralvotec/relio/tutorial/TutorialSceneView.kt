/*
 * Renders tutorial animations on a fixed 320 by 180 design grid, scaled and centred into whatever
 * size the view has, and the scene id picks which drawing routine runs. A Choreographer callback
 * turns elapsed uptime into a progress fraction within one scene duration. Each drawing routine
 * reads that progress to decide positions, alphas and which elements appear. The mx, my and ms
 * helpers map design units to pixels, so they are valid only after onDraw has set the scale, the
 * offsets and the mirror flag. The Paint and TextPaint are shared and reconfigured by each
 * primitive, so a paint returned by fill or stroke holds its settings only until the next such
 * call.
 */
package com.ralvotec.relio.tutorial

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.PowerManager
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.view.Choreographer
import android.view.View

import app.tether.R

import kotlin.math.floor
import kotlin.math.sin

/**
 * Draws one [Scene] as a 320×180 vector animation: phones, menu rows, a finger and a
 * confirmation mark. The frame loop stops once the scene has played its last loop. Under
 * reduced motion ([SceneMotion.storyboard]) a tap advances one frame instead; otherwise a tap
 * replays.
 */
class TutorialSceneView(
    ctx: Context,
    private val scene: Scene,
    private val maxLoops: Int = SceneMotion.LOOPS,
) : View(ctx) {
    /**
     * Single shared paint; fill and stroke reset its style, colour, alpha and path effect on every
     * call, so callers use the returned paint before asking for another.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared text paint; label sets every property it needs, but some direct drawText calls change
     * only a few properties and rely on ones set earlier in the same routine.
     */
    private val tp = TextPaint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Fraction of one loop being drawn; it starts at the poster value, so the view shows the same
     * still frame before playback that it rests on after the last loop.
     */
    private var progress = SceneMotion.poster(scene.id)
    /**
     * True while a frame callback is pending; clearing it makes the next doFrame return without
     * reposting.
     */
    private var playing = false
    /**
     * Storyboard position under reduced motion; -1 means no tap yet, so the first tap shows board
     * 0.
     */
    private var boardIndex = -1
    /**
     * Pixels per design unit, recomputed at the start of every onDraw.
     */
    private var scale = 1f
    /**
     * Horizontal and vertical letterbox offsets in pixels, also set in onDraw.
     */
    private var ox = 0f
    private var oy = 0f

    /**
     * Colours are resolved from resources on every access rather than cached, so they follow the
     * context's current configuration.
     */
    private val label get() = context.getColor(R.color.relio_label)
    private val secondary get() = context.getColor(R.color.relio_label_secondary)
    private val cell get() = context.getColor(R.color.relio_cell)
    private val line get() = context.getColor(R.color.relio_separator)
    private val tint get() = context.getColor(R.color.relio_tint)
    private val green get() = context.getColor(R.color.relio_green)
    private val red get() = context.getColor(R.color.relio_red)

    /**
     * Reduced motion holds when animators are disabled system-wide or power-save mode is on; it is
     * read on each use, so a change takes effect at the next attach, visibility change or tap.
     */
    private val reduced get() = !ValueAnimator.areAnimatorsEnabled() || powerSave()
    /**
     * Any exception from the service lookup counts as not in power-save mode.
     */
    private fun powerSave() = runCatching {
        context.getSystemService(PowerManager::class.java)?.isPowerSaveMode ?: false
    }.getOrDefault(false)
    /**
     * Set from the layout direction in onDraw; while true, mx mirrors x about the 320-unit width.
     */
    private var rtl = false

    /**
     * Uptime in milliseconds at which the run starts; 0 means it was never scheduled, and for the
     * first play it lies slightly in the future.
     */
    private var began = 0L
    /**
     * Length of the whole run in milliseconds: one scene duration times maxLoops.
     */
    private val total get() = SceneMotion.duration(scene.id) * maxLoops

    // One Choreographer frame loop; it rests on the poster frame once the last loop has played.
    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(t: Long) {
            // Stops when playback was cancelled or the view left its window; playing is cleared so
            // a later start can post again.
            if (!playing || !isAttachedToWindow) { playing = false; return }
            // The frame time argument is ignored; elapsed time comes from the same uptime clock
            // that set began.
            val elapsed = SystemClock.uptimeMillis() - began
            // After the last loop the view rests on the poster frame and posts no further
            // callback.
            if (elapsed >= total) {
                playing = false
                progress = SceneMotion.poster(scene.id)
                invalidate()
                return
            }
            // During the start delay elapsed is negative, so progress stays 0. Otherwise it is the
            // position within the current loop: with a 4000 ms duration and 9000 ms elapsed, 9000
            // % 4000 = 1000, giving progress 0.25.
            progress = if (elapsed < 0L) 0f
                else (elapsed % SceneMotion.duration(scene.id)).toFloat() / SceneMotion.duration(scene.id)
            invalidate()
            // Reposting from inside the callback keeps exactly one callback pending while playing
            // stays true.
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    init {
        // The view is decorative and is hidden from accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = true
        // A tap replays the run, or under reduced motion steps one storyboard frame.
        setOnClickListener { replay() }
    }

    /**
     * Under reduced motion this only advances the storyboard and never starts the frame loop.
     * Otherwise it resets the start time to now, and start posts a callback only if none is
     * running. A tap in mid-play therefore restarts from the first loop without doubling the
     * callbacks.
     */
    fun replay() {
        if (reduced) {
            val boards = SceneMotion.storyboard(scene.id)
            // Wraps back after the last board; with three boards, successive taps show 0, 1, 2, 0
            // and so on.
            boardIndex = (boardIndex + 1) % boards.size
            progress = boards[boardIndex]
            invalidate()
            return
        }
        // Resetting began also resets the loop count, so a replay plays maxLoops full loops again.
        began = SystemClock.uptimeMillis()
        start()
    }

    private fun start() {
        // Guards against posting a second callback while one is already pending.
        if (playing) return
        playing = true
        Choreographer.getInstance().postFrameCallback(frame)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!reduced) {
            // began is set only once, so re-attaching keeps the existing timeline instead of
            // starting over.
            if (began == 0L) began = SystemClock.uptimeMillis() + 250  // first play starts after a short delay
            // Resumes only while the run is unfinished; a finished view stays on the poster until
            // it is tapped.
            if (SystemClock.uptimeMillis() - began < total) start()
        }
    }

    override fun onDetachedFromWindow() {
        // Clearing the flag lets the pending callback end itself at its next frame.
        playing = false
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Hiding the window halts the loop, but time keeps counting against began. On return,
        // playback resumes at the position uptime has reached, or does not resume if the run has
        // ended.
        if (visibility != VISIBLE) { playing = false; return }
        // began > 0 excludes a view that has never been attached and scheduled.
        if (!reduced && began > 0L && SystemClock.uptimeMillis() - began < total) start()
    }

    /**
     * At scale 2 with ox 0, x 40 maps to 80, or to (320 - 40) * 2 = 560 when mirrored.
     */
    private fun mx(v: Float): Float = ox + (if (rtl) (320f - v) else v) * scale

    /**
     * Vertical positions are never mirrored.
     */
    private fun my(v: Float): Float = oy + v * scale

    /**
     * Scales a length without offset or mirroring, for radii, stroke widths and text sizes.
     */
    private fun ms(v: Float): Float = v * scale

    override fun onDraw(canvas: Canvas) {
        // Fits the grid inside the view while keeping its aspect ratio: for a 640 by 480 view,
        // scale is min(2, 2.67) = 2, ox is 0 and oy is (480 - 360) / 2 = 60.
        scale = minOf(width / 320f, height / 180f)
        ox = (width - 320f * scale) / 2f
        oy = (height - 180f * scale) / 2f
        // These fields are set before any routine calls mx, my or ms.
        rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        // An unknown scene id draws nothing.
        when (scene.id) {
            "hold-to-hear" -> holdToHear(canvas)
            "pair-code" -> pairCode(canvas)
            "code-scan" -> codeScan(canvas)
            "line-legend" -> lineLegend(canvas)
            "share-sheet" -> shareSheet(canvas)
            "dot-legend" -> dotLegend(canvas)
            "settings-path" -> settingsPath(canvas)
            "keypad-code" -> keypad(canvas)
            "tap-count" -> tapCount(canvas)
            "switch-allow" -> switchAllow(canvas)
            "qr-scan" -> qrScan(canvas)
            "restricted-menu" -> restrictedMenu(canvas)
            "wifi-join" -> wifiJoin(canvas)
            "notification-reply" -> notice(canvas, reply = true)
            "fingerprint-match" -> fingerprint(canvas)
            "share-to-phone" -> shareToPhone(canvas)
            "notification-tap" -> notice(canvas, reply = false)
            "code-bubble" -> codeBubble(canvas)
            "two-phones-link" -> twoPhones(canvas)
        }
    }

    // ── Primitives ──────────────────────────────────────────────────

    private fun fill(color: Int, alpha: Float = 1f): Paint {
        // Alpha is set after colour because setting the colour overwrites alpha; alpha 0.5 gives
        // 127.
        p.style = Paint.Style.FILL; p.color = color; p.alpha = (255 * alpha).toInt()
        // Clears any dash left on the shared paint by an earlier caller.
        p.pathEffect = null
        return p
    }

    private fun stroke(color: Int, w: Float, alpha: Float = 1f): Paint {
        // The width is given in design units and scaled here.
        p.style = Paint.Style.STROKE; p.strokeWidth = ms(w); p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND; p.color = color; p.alpha = (255 * alpha).toInt()
        p.pathEffect = null
        return p
    }

    private fun rect(c: Canvas, x: Float, y: Float, x2: Float, y2: Float, r: Float, paint: Paint) {
        // Left and right are sorted after mapping because mirroring swaps them, and sorting keeps
        // the rectangle's width positive.
        val L = mx(x); val R = mx(x2)
        c.drawRoundRect(RectF(minOf(L, R), my(y), maxOf(L, R), my(y2)), ms(r), ms(r), paint)
    }

    private fun panel(c: Canvas, x: Float, y: Float, x2: Float, y2: Float, r: Float) {
        // The fill goes first, then the outline on top.
        rect(c, x, y, x2, y2, r, fill(cell))
        rect(c, x, y, x2, y2, r, stroke(line, 0.6f))
    }

    /** Text with an 11 dp minimum size, ellipsized to [max]. */
    private fun label(
        c: Canvas, str: String, x: Float, baseY: Float, size: Float, color: Int,
        max: Float, bold: Boolean = false, centre: Boolean = false, alpha: Float = 1f,
    ) {
        // Text never drops below 11 dp even when the grid is scaled down, so on small views text
        // can outgrow the shapes around it; the ellipsis still keeps it within max.
        tp.textSize = maxOf(ms(size), context.resources.displayMetrics.density * 11f)
        tp.typeface = Typeface.create("sans-serif-medium", if (bold) Typeface.BOLD else Typeface.NORMAL)
        tp.color = color; tp.alpha = (255 * alpha).toInt()
        // Text mirrors with the layout in right-to-left languages; centring does not.
        tp.textAlign = if (centre) Paint.Align.CENTER
            else if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
        // max is in design units and scaled to pixels; text wider than that is cut with an
        // ellipsis at the end.
        val fit = TextUtils.ellipsize(str, tp, ms(max), TextUtils.TruncateAt.END)
        // x is the start edge; in right-to-left layouts mx mirrors it, and the right alignment
        // makes the text run leftwards from there.
        c.drawText(fit.toString(), mx(x), my(baseY), tp)
    }

    /** Menu list: `rows[hot]` is highlighted; returns the vertical centre of that row. */
    private fun list(
        c: Canvas, rows: List<String>, hot: Int, drawn: Float,
        top: Float = 18f, rh: Float = 34f,
    ): Float {
        // The panel always ends at y 172, whatever the number of rows.
        panel(c, 40f, top - 8f, 280f, 172f, 14f)
        // Stays 0 when hot is outside the rows' range.
        var hotCentre = 0f
        for (i in rows.indices) {
            val y = top + i * rh
            // drawn scales the highlight's alpha, so 0 hides it.
            if (i == hot && drawn > 0f) {
                rect(c, 46f, y, 274f, y + rh - 6f, 8f, fill(tint, 0.16f * drawn))
            }
            label(c, rows[i], 58f, y + 19f, 12f, if (i == hot) label else secondary, 190f, bold = i == hot)
            // Separators sit above every row except the first.
            if (0 < i) c.drawLine(mx(54f), my(y - 3f), mx(268f), my(y - 3f), stroke(line, 0.7f))
            // For row 2 with the default top 18 and rh 34, y is 86 and the centre is 86 + 14 =
            // 100.
            if (i == hot) hotCentre = y + (rh - 6f) / 2f
        }
        return hotCentre
    }

    /** Touch marker: a tinted dot that shrinks when pressed, with an optional expanding ripple. */
    private fun finger(c: Canvas, x: Float, y: Float, press01: Float, ring01: Float = 0f) {
        // The ripple grows from radius 8 to 22 as it fades; at ring01 0.5 the radius is 15 and the
        // alpha is half.
        if (ring01 > 0f) {
            c.drawCircle(mx(x), my(y), ms(8f + 14f * ring01), stroke(tint, 1.6f, 1f - ring01))
        }
        // Fully pressed, the dot shrinks from radius 9 to 7.
        val r = 9f - 2f * press01
        c.drawCircle(mx(x), my(y), ms(r), fill(tint, 0.85f))
        c.drawCircle(mx(x), my(y), ms(r), stroke(Color.WHITE, 1.4f, 0.9f))
    }

    private fun check(c: Canvas, x: Float, y: Float, r: Float, scale01: Float, color: Int? = null) {
        // Nothing is drawn at or below zero, so callers can pass a phase value straight in.
        if (scale01 <= 0f) return
        c.drawCircle(mx(x), my(y), ms(r), fill(color ?: green, scale01))
        // The tick's points are fractions of r, so the tick scales with the badge.
        val path = Path().apply {
            moveTo(mx(x) - ms(0.42f * r), my(y)); lineTo(mx(x) - ms(0.10f * r), my(y) + ms(0.34f * r))
            lineTo(mx(x) + ms(0.46f * r), my(y) - ms(0.34f * r))
        }
        c.drawPath(path, stroke(Color.WHITE, 0.28f * r, scale01))
    }

    private fun ring(c: Canvas, x: Float, y: Float, r: Float, fraction: Float) {
        // A grey full circle forms the track, then a tinted arc starts at the top (-90 degrees)
        // and sweeps clockwise; fraction 0.5 covers 180 degrees.
        c.drawCircle(mx(x), my(y), ms(r), stroke(line, 4f))
        c.drawArc(
            RectF(mx(x) - ms(r), my(y) - ms(r), mx(x) + ms(r), my(y) + ms(r)),
            -90f, 360f * fraction, false, stroke(tint, 4f),
        )
    }

    private fun crumbs(c: Canvas, path: List<String>, y: Float = 16f) {
        if (path.isEmpty()) return
        // The separator arrow points the other way in right-to-left layouts; the line is centred
        // at x 160 and ellipsized at 316 units.
        label(c, path.joinToString(if (rtl) " ‹ " else " › "), 160f, y, 12f, label, 316f, centre = true)
    }

    private fun tapCount(c: Canvas) {
        val path = scene.list("path")
        val row = scene.text("row") ?: ""
        // At least one tap is required, which keeps the ring fraction count / needed from dividing
        // by zero.
        val needed = scene.int("count", 7).coerceAtLeast(1)

        crumbs(c, path)
        panel(c, 30f, 24f, 250f, 172f, 14f)
        // Four placeholder rows, with the named row second.
        for ((i, text) in listOf("···", row, "···", "···").withIndex()) {
            val y = 34f + i * 33f
            if (i == 1) rect(c, 36f, y, 244f, y + 28f, 8f, fill(tint, 0.16f))
            if (text == "···") {
                // Bar length grows 22 units per row index, so row 0 ends at 108 and row 3 at 174.
                rect(c, 48f, y + 9f, 108f + i * 22f, y + 17f, 4f, fill(line))
            } else {
                label(c, text, 48f, y + 18f, 12f, label, 170f, bold = true)
            }
        }

        // The tap count from SceneMotion fills the ring as count / needed.
        val count = SceneMotion.taps(progress, needed)
        // This maps the window 0.15 to 0.85 onto 0 to 1 before clamping; at progress 0.5 it is
        // (0.5 - 0.15) / 0.70 = 0.5.
        val fraction = SceneMotion.clamp((progress - 0.15f) / 0.70f)
        val breathing = 0.15f <= progress && progress <= 0.85f
        ring(c, 284f, 100f, 18f, count / needed.toFloat())
        // The count is formatted with the first configured locale, so its digits follow that
        // locale.
        label(c, "%d".format(context.resources.configuration.locales[0], count), 284f, 104f, 13f, label, 60f, bold = true, centre = true)
        if (breathing) {
            // Splits the window into needed equal taps, and within is the position inside the
            // current tap. With needed 7 and fraction 0.5, insideTap is 3.5 and within is 0.5, so
            // the finger is lifted and the ripple is half grown.
            val insideTap = fraction * needed
            val within = insideTap - floor(insideTap)
            finger(c, 200f, 81f, if (within < 0.4f) 1f else 0f, within)
        }
        check(c, 284f, 100f, 16f, SceneMotion.phase(progress, 0.88f, 0.96f))
    }

    private fun settingsPath(c: Canvas) {
        // The path and the final row form one list; empty entries, including a missing row, are
        // dropped.
        val rows = (scene.list("path") + (scene.text("row") ?: "")).filter { it.isNotEmpty() }
        // Each row is highlighted for an equal share of the loop: with four rows, progress 0.6
        // gives floor(2.4) = 2, and the upper bound keeps progress 1 on the last row.
        val hot = floor(progress * rows.size).toInt().coerceIn(0, rows.size - 1)
        list(c, rows, hot, 1f)
    }

    private fun switchAllow(c: Canvas) {
        val row = scene.text("row") ?: ""
        val dialog = scene.text("dialog")
        val checkLabel = scene.text("check")
        val orange = scene.text("badge")
        // flipped drives the knob position and, once past 0.5, the green track.
        val flipped = SceneMotion.phase(progress, 0.12f, 0.32f)

        panel(c, 30f, 24f, 290f, 172f, 14f)
        // When the scene has a badge value, an orange circle with a short label is drawn, and the
        // row text moves right to make room.
        if (orange != null) {
            c.drawCircle(mx(52f), my(48f), ms(10f), fill(0xFFFF6900.toInt()))
            label(c, "Mi", 52f, 52f, 10f, 0xFFFFFFFF.toInt(), 20f, bold = true, centre = true)
        }
        label(c, row, if (orange != null) 70f else 46f, 56f, 12f, label, 170f, bold = true)

        // The toggle: the track turns green and the knob slides as it flips.
        val track = RectF(mx(if (rtl) 268f else 230f), my(40f), mx(if (rtl) 230f else 268f), my(62f))
        c.drawRoundRect(track, ms(11f), ms(11f), fill(if (flipped > 0.5f) green else line))
        // The track is 38 units wide, so the knob travels 38 - 22 = 16 units; in mirrored layouts
        // it starts at the right end.
        val knobX = if (rtl) track.right - ms(11f) - (track.width() - ms(22f)) * flipped
            else track.left + ms(11f) + (track.width() - ms(22f)) * flipped
        c.drawCircle(knobX, track.centerY(), ms(9f), fill(Color.WHITE))
        c.drawCircle(knobX, track.centerY(), ms(9f), stroke(line, 0.6f))

        // The finger shows only while the switch is being tapped.
        if (0.02f <= progress && progress <= 0.30f) {
            finger(c, 249f, 51f, SceneMotion.pulse(progress, 0.06f, 0.20f), SceneMotion.phase(progress, 0.08f, 0.28f))
        }

        val dialogIn = SceneMotion.phase(progress, 0.36f, 0.52f)
        if (dialogIn > 0f) {
            // The dialog slides up from 30 units lower as it fades in.
            val dy = (1f - dialogIn) * 30f
            rect(c, 46f, 72f + dy, 274f, 166f + dy, 16f, fill(cell, dialogIn))
            rect(c, 46f, 72f + dy, 274f, 166f + dy, 16f, stroke(line, 0.8f, dialogIn))
            // Grey bars stand for the dialog's text.
            rect(c, 62f, 88f + dy, 190f, 94f + dy, 3f, fill(line, dialogIn))
            rect(c, 62f, 100f + dy, 160f, 106f + dy, 3f, fill(line, dialogIn))
            if (checkLabel != null) {
                val marked = SceneMotion.phase(progress, 0.50f, 0.58f)
                rect(c, 62f, 116f + dy, 76f, 130f + dy, 3f, stroke(tint, 1.4f, dialogIn))
                if (marked > 0f) check(c, 69f, 123f + dy, 8f, marked, tint)
                label(c, checkLabel, 84f, 127f + dy, 9.5f, secondary, 170f, alpha = dialogIn)
            }
            if (dialog != null) {
                // The button grows by up to 4 units on each side with the pulse.
                val beat = SceneMotion.pulse(progress, 0.64f, 0.16f)
                rect(c, 196f - 4f * beat, 138f + dy - 2f * beat, 258f + 4f * beat, 156f + dy + 2f * beat, 10f, fill(tint, dialogIn))
                label(c, dialog, 227f, 150f + dy, 11f, 0xFFFFFFFF.toInt(), 54f, bold = true, centre = true, alpha = dialogIn)
            }
        }
    }

    private fun pairCode(c: Canvas) {
        crumbs(c, scene.list("path"))
        val mine = scene.text("row") ?: ""
        // The scene's row sits between two placeholder rows.
        val rows = listOf("···", mine, "···")
        panel(c, 30f, 22f, 290f, 120f, 14f)
        for ((i, text) in rows.withIndex()) {
            val y = 30f + i * 30f
            // The highlight drops to 40% strength once progress reaches 0.4.
            if (i == 1) rect(c, 36f, y, 284f, y + 26f, 8f, fill(tint, 0.14f * if (progress < 0.4f) 1f else 0.4f))
            if (text == "···") {
                rect(c, 48f, y + 8f, 120f + i * 30f, y + 16f, 4f, fill(line))
            } else {
                label(c, text, 48f, y + 17f, 11f, label, 226f, bold = true)
            }
        }
        // The finger disappears just before the entry panel starts sliding in at 0.42.
        if (progress < 0.42f) finger(c, 160f, 74f, SceneMotion.pulse(progress, 0.15f), SceneMotion.phase(progress, 0.15f, 0.40f))

        val entry = SceneMotion.phase(progress, 0.42f, 0.58f)
        if (entry > 0f) {
            val dy = (1f - entry) * 24f
            rect(c, 60f, 92f + dy, 260f, 170f + dy, 14f, fill(cell, entry))
            rect(c, 60f, 92f + dy, 260f, 170f + dy, 14f, stroke(line, 0.8f, entry))
            // typed is how many of the six digits are shown.
            val typed = SceneMotion.typed(progress, 6, 0.60f, 0.92f)
            val six = "482913"
            for (i in 0 until 6) {
                // Digits are 20 units apart around x 160, with an extra 6-unit gap between the two
                // groups of three: digit 0 is at -50 - 6 = -56 units and digit 3 at 10 + 6 = 16.
                // The offsets are added in pixels after mx, so the digit order is not mirrored.
                val x = mx(160f) + ms((i - 2.5f) * 20f + if (i >= 3) 6f else -6f)
                if (i < typed) {
                    // The text paint is set in full here because these digits bypass label.
                    tp.textSize = ms(20f); tp.textAlign = Paint.Align.CENTER
                    tp.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    tp.color = label; tp.alpha = 255
                    c.drawText(six[i].toString(), x, my(140f + dy), tp)
                } else {
                    // Positions not yet typed show a short underscore bar.
                    c.drawRoundRect(RectF(x - ms(6f), my(134f + dy), x + ms(6f), my(138f + dy)), ms(2f), ms(2f), fill(line, entry))
                }
            }
        }
    }

    /** A six-digit code shown on one screen and read with the camera. */
    private fun codeScan(c: Canvas) {
        // The code card; its text is centred on the average of both mapped edges, which stays
        // correct when mirrored.
        rect(c, 176f, 34f, 296f, 146f, 14f, fill(cell))
        rect(c, 176f, 34f, 296f, 146f, 14f, stroke(line, 0.8f))
        tp.textSize = ms(18f); tp.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        tp.textAlign = Paint.Align.CENTER; tp.color = label; tp.alpha = 255
        c.drawText("482 913", (mx(176f) + mx(296f)) / 2f, my(98f), tp)

        // The viewfinder.
        rect(c, 36f, 22f, 132f, 160f, 16f, stroke(secondary, 1.6f))
        rect(c, 46f, 40f, 122f, 130f, 10f, fill(tint, 0.08f))
        // The scan line sweeps down, then the code is read.
        val sweep = SceneMotion.phase(progress, 0.10f, 0.65f)
        // The line moves from y 46 to 124 over the sweep.
        c.drawLine(mx(50f), my(46f + 78f * sweep), mx(118f), my(46f + 78f * sweep), stroke(tint, 1.6f))

        // After the sweep, the read code appears in the viewfinder and a check appears on the
        // card.
        val acquired = SceneMotion.phase(progress, 0.65f, 0.80f)
        if (acquired > 0f) {
            rect(c, 54f, 100f, 114f, 118f, 9f, fill(tint, 0.9f * acquired))
            // Only size, colour and alpha change here, so the centred alignment and typeface set
            // at the top of this routine still apply.
            tp.textSize = ms(10f); tp.color = Color.WHITE; tp.alpha = (255 * acquired).toInt()
            c.drawText("482 913", (mx(54f) + mx(114f)) / 2f, my(113f), tp)
            check(c, 284f, 48f, 10f, acquired)
        }
    }

    /** Two phones and the link between them; the scene's `variant` picks the state shown. */
    private fun twoPhones(c: Canvas) {
        // Defaults to link when the scene has no variant.
        val variant = scene.text("variant") ?: "link"
        // Local helper; s selects the rounder phone with a slot at the top instead of a dot, and
        // the fill and outline use the same radius for either value.
        fun phone(top: Float, h: Float, depth: Float, L: Float, R: Float, s: Boolean) {
            rect(c, L, top, R, top + h, if (s) 14f else 9f, fill(cell))
            rect(c, L, top, R, top + h, if (!s) 9f else 14f, stroke(secondary, 1.6f))
            // The slot is inset 0.36 of depth from each side; with depth 60 that is 21.6 units.
            if (s) rect(c, L + 0.36f * depth, top + 5f, R - 0.36f * depth, top + 8f, 1.5f, fill(secondary, 0.7f))
            else c.drawCircle(mx((L + R) / 2f), my(top + 7f), ms(1.8f), fill(secondary, 0.7f))
        }
        phone(34f, 120f, 60f, 50f, 110f, s = false); phone(34f, 120f, 60f, 210f, 270f, s = true)

        // success, sound and link draw a solid green link; any other variant draws a grey dashed
        // one at full length.
        val close = variant == "success" || variant == "sound" || variant == "link"
        val paint = stroke(if (close) green else secondary, 2.2f)
        // The dash phase moves with progress only for looking, which makes its dashes march; other
        // dashed variants stay still.
        paint.pathEffect = if (close) null else
            DashPathEffect(floatArrayOf(5f * scale, 6f * scale), if (variant == "looking") -progress * 44f * scale else 0f)
        val reach = SceneMotion.phase(progress, 0.05f, 0.30f)
        // A closed link grows over the first 30%, then holds at full length.
        c.drawLine(mx(116f), my(94f), mx(116f + 88f * if (close) reach else 1f), my(94f), paint)
        // Clears the dash so later users of the shared paint start plain.
        paint.pathEffect = null
        // The travelling dots appear only once the link has reached full length.
        if (close && reach >= 1f) for (i in 0 until 3) {
            // Dots travel both ways along the closed link.
            val q = (progress * 1.4f + i * 0.33f) % 1f
            c.drawCircle(mx(116f + q * 88f), my(94f), ms(2.4f), fill(green, 0.7f))
            val r = (progress * 1.4f + i * 0.33f + 0.5f) % 1f
            c.drawCircle(mx(204f - r * 88f), my(94f), ms(1.8f), fill(green, 0.7f))
        }
        when (variant) {
            "success" -> check(c, 160f, 94f, 13f, SceneMotion.phase(progress, 0.35f, 0.50f))
            "sound" -> {
                // Three arcs radiate from each phone.
                for (x in listOf(80f, 240f)) for (i in 0 until 3) {
                    // Each arc grows from radius 6 to 20 while fading; the left phone's arcs span
                    // 110 to 250 degrees and face left, the right phone's span -70 to 70 and face
                    // right.
                    val q = (progress * 2f + i * 0.33f) % 1f
                    c.drawArc(
                        RectF(mx(x) - ms(6f + q * 14f), my(60f) - ms(6f + q * 14f), mx(x) + ms(6f + q * 14f), my(60f) + ms(6f + q * 14f)),
                        if (x < 160f) 110f else -70f, 140f, false, stroke(tint, 1.6f, 1f - q))
                }
            }
            "paused" -> {
                // A pause sign: two white bars on a grey disc.
                c.drawCircle(mx(160f), my(94f), ms(11f), fill(secondary))
                rect(c, 155f, 88f, 158f, 100f, 1f, fill(Color.WHITE))
                rect(c, 162f, 88f, 165f, 100f, 1f, fill(Color.WHITE))
            }
            "looking" -> {
                c.drawCircle(mx(160f), my(94f), ms(11f), fill(secondary))
                // A 250-degree arc that turns two full circles per loop.
                c.drawArc(RectF(mx(160f) - ms(5f), my(94f) - ms(5f), mx(160f) + ms(5f), my(94f) + ms(5f)), progress * 720f, 250f, false, stroke(Color.WHITE, 1.8f))
            }
        }
    }

    /** Items arcing from one phone to the other, then a check. */
    private fun shareToPhone(c: Canvas) {
        twoPhonesPlain(c)
        for (i in 0 until 3) {
            // Three items a third of a cycle apart travel from x 230 to 80, lifting along a half
            // sine by up to 12 units at mid-flight.
            val t = (progress * 1.2f + i * 0.33f) % 1f
            // An item exactly at either end of its path is skipped.
            if (t <= 0f || t >= 1f) continue
            val x = 230f - t * 150f
            rect(c, x, 84f - 12f * sin(Math.PI * t).toFloat(), x + 20f, 100f - 12f * sin(Math.PI * t).toFloat(), 4f, fill(tint, 0.9f))
        }
        // The check appears on the left phone near the end of the loop.
        check(c, 80f, 130f, 9f, SceneMotion.phase(progress, 0.85f, 0.95f))
    }

    private fun twoPhonesPlain(c: Canvas) {
        // The same two phone bodies as in twoPhones, without their top marks or link.
        for ((L, R, s) in listOf(Triple(50f, 110f, false), Triple(210f, 270f, true))) {
            rect(c, L, 34f, R, 154f, if (s) 14f else 9f, fill(cell))
            rect(c, L, 34f, R, 154f, if (s) 14f else 9f, stroke(secondary, 1.6f))
        }
    }

    private fun wifiJoin(c: Canvas) {
        val name = scene.text("row") ?: ""
        for (i in 0 until 3) {
            // Three arcs from 225 to 315 degrees form the upward-facing quarter; each arc's window
            // starts 0.2 later than the one inside it, so they light up from the inside out.
            c.drawArc(
                RectF(mx(160f) - ms(14f + 18f * i), my(96f) - ms(14f + 18f * i), mx(160f) + ms(14f + 18f * i),
                    my(96f) + ms(14f + 18f * i)),
                225f, 90f, false, stroke(if (SceneMotion.phase(progress, 0.15f + i * 0.2f, 0.35f + i * 0.2f) > 0.5f) tint else line, 6f),
            )
        }
        // The centre dot turns tinted once progress passes 0.1.
        c.drawCircle(mx(160f), my(96f), ms(5f), fill(if (progress > 0.1f) tint else line))
        val shut = SceneMotion.phase(progress, 0.8f, 0.95f)
        // A padlock body and semicircular shackle fade in near the end.
        if (shut > 0f) {
            rect(c, 152f, 128f, 168f, 142f, 3f, fill(green, shut))
            c.drawArc(RectF(mx(154f), my(118f), mx(166f), my(130f)), 180f, 180f, false, stroke(green, 2f, shut))
        }
        label(c, name, 160f, 164f, 11f, secondary, 240f, centre = true)
    }

    private fun fingerprint(c: Canvas) {
        val mine = scene.text("title")
        label(c, mine ?: "", 160f, 22f, 10f, secondary, 280f, centre = true)
        // Two identical lines are drawn in two cards; the monospace face keeps their columns
        // aligned.
        for ((i, id) in listOf("SHA-256  7F:2C:91:E0", "SHA-256  7F:2C:91:E0").withIndex()) {
            rect(c, 30f, 44f + i * 52f, 290f, 78f + i * 52f, 8f, fill(cell))
            tp.textSize = ms(13f); tp.typeface = Typeface.MONOSPACE
            tp.textAlign = Paint.Align.CENTER; tp.color = label; tp.alpha = 255
            c.drawText(id, mx(160f), my(65f + i * 52f), tp)
        }
        val twin = SceneMotion.phase(progress, 0.30f, 0.80f)
        // A green line grows outward from the centre between the cards, up to 100 units on each
        // side, and fades in with the same phase.
        c.drawLine(mx(160f) - ms(100f) * twin, my(86f), mx(160f) + ms(100f) * twin, my(86f), stroke(green, 2f, twin))
        check(c, 160f, 148f, 13f, SceneMotion.phase(progress, 0.82f, 0.94f))
    }

    private fun keypad(c: Canvas) {
        // Falls back to a fixed sample code when the scene has none.
        val code = scene.text("code") ?: "*123#"
        val action = scene.text("action") ?: ""
        // Reveals the code one character at a time over the window, scaled to its length.
        val typed = SceneMotion.typed(progress, code.length, 0.12f, 0.50f)
        tp.textSize = ms(22f); tp.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        tp.textAlign = Paint.Align.CENTER; tp.color = label; tp.alpha = 255
        c.drawText(code.take(typed), mx(160f), my(40f), tp)
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#")
        for ((i, key) in keys.withIndex()) {
            // Keys lie on a 3 by 4 grid: column i % 3 is offset -40, 0 or 40 units, and row i / 3
            // steps 26 units down from y 60; key 0 is entry 10, at column 1 and row 3, so y is
            // 138.
            val kx = mx(160f) + ms((i % 3 - 1) * 40f)
            val ky = my(60f + (i / 3) * 26f)
            c.drawCircle(kx, ky, ms(11f), fill(line, 0.6f))
            // Only size and colour change for the keys, keeping the centred alignment set above;
            // the 4.4-unit drop lowers the glyph toward the key's centre.
            tp.textSize = ms(12f); tp.color = label; c.drawText(key, kx, ky + ms(4.4f), tp)
        }
        val beat = SceneMotion.pulse(progress, 0.56f, 0.14f)
        // The call button pulses by up to 2 units of radius.
        c.drawCircle(mx(160f), my(165f), ms(11f + 2f * beat), fill(green))
        label(c, action, 184f, 169f, 10f, secondary, 90f)

        // A confirmation dialog appears after the call.
        if (progress > 0.7f) {
            // Fades in the dialog box, with three grey text bars of increasing length.
            val dialog = SceneMotion.phase(progress, 0.70f, 0.85f)
            rect(c, 30f, 96f, 120f, 150f, 12f, fill(cell, dialog))
            rect(c, 30f, 96f, 120f, 150f, 12f, stroke(line, 0.7f, dialog))
            for (i in 0 until 3) {
                rect(c, 42f, 106f + i * 12f, 84f + i * 10f, 111f + i * 12f, 2f, fill(line, dialog))
            }
        }
    }

    /** A share sheet rising over a picture, with the first target pulsing. */
    private fun shareSheet(c: Canvas) {
        val action = scene.text("action") ?: ""
        rect(c, 60f, 10f, 260f, 176f, 18f, stroke(secondary, 1.6f))
        rect(c, 76f, 26f, 244f, 92f, 10f, fill(tint, 0.2f))
        c.drawCircle(mx(110f), my(48f), ms(9f), fill(tint, 0.6f))
        // A filled triangle inside the picture.
        val hill = Path().apply {
            moveTo(mx(80f), my(90f)); lineTo(mx(130f), my(60f)); lineTo(mx(170f), my(90f)); close()
        }
        c.drawPath(hill, fill(tint, 0.5f))
        val sheet = SceneMotion.phase(progress, 0.15f, 0.38f)
        if (sheet > 0f) {
            // The sheet rises from 70 units lower to rest at y 100.
            val y = 100f + (1f - sheet) * 70f
            rect(c, 64f, y, 256f, 174f, 14f, fill(cell, sheet))
            // Four grey targets, then the first one is drawn again in tint and pulses.
            for (i in 0 until 4) c.drawCircle(mx(92f + i * 42f), my(y + 26f), ms(13f), fill(line, sheet))
            c.drawCircle(mx(92f), my(y + 26f), ms(13f + 2f * SceneMotion.pulse(progress, 0.55f, 0.18f)), fill(tint, sheet))
            label(c, action, 92f, y + 52f, 9f, label, 90f, centre = true, alpha = sheet)
        }
    }

    /** A restricted setting reached through an overflow menu, then a locked dialog. */
    private fun restrictedMenu(c: Canvas) {
        val title = scene.text("title") ?: ""
        val field = scene.text("row") ?: ""
        panel(c, 40f, 14f, 280f, 170f, 14f)
        label(c, title, 60f, 36f, 13f, label, 160f, bold = true)
        // Overflow menu dots.
        c.drawCircle(mx(262f), my(31f), ms(1.6f), fill(secondary))
        c.drawCircle(mx(262f), my(36f), ms(1.6f), fill(secondary))
        c.drawCircle(mx(262f), my(26f), ms(1.6f), fill(secondary))
        // The finger stays on the dots until 0.35, when the menu starts opening.
        if (progress < 0.35f) finger(c, 262f, 31f, SceneMotion.pulse(progress, 0.15f), SceneMotion.phase(progress, 0.12f, 0.30f))

        val sheet = SceneMotion.phase(progress, 0.35f, 0.5f)
        if (sheet > 0f) {
            rect(c, 150f, 40f, 274f, 92f, 10f, fill(cell, sheet))
            rect(c, 150f, 40f, 274f, 92f, 10f, stroke(line, 0.8f, sheet))
            rect(c, 162f, 48f, 210f, 54f, 3f, fill(line, sheet))
            // After the menu is open, its entry is highlighted.
            val fix = SceneMotion.phase(progress, 0.55f, 0.7f)
            // Highlight the menu entry.
            if (fix > 0f) rect(c, 154f, 60f, 270f, 88f, 7f, fill(tint, 0.18f * fix))
            label(c, field, 162f, 78f, 9.5f, label, 104f, bold = true, alpha = sheet)
        }
        // A locked dialog with a padlock and four dots appears last.
        val dialog = SceneMotion.phase(progress, 0.75f, 0.88f)
        if (dialog > 0f) {
            rect(c, 110f, 108f, 210f, 160f, 14f, fill(cell, dialog))
            rect(c, 110f, 108f, 210f, 160f, 14f, stroke(line, 0.8f, dialog))
            c.drawArc(RectF(mx(155f), my(119f), mx(165f), my(131f)), 180f, 180f, false, stroke(secondary, 2f, dialog))
            rect(c, 152f, 128f, 168f, 142f, 3f, fill(secondary, dialog))
            for (i in 0 until 4) c.drawCircle(mx(140f + i * 14f), my(152f), ms(2.4f), fill(secondary, 0.6f * dialog))
        }
    }

    private fun holdToHear(c: Canvas) {
        rect(c, 60f, 30f, 120f, 150f, 12f, stroke(secondary, 1.6f))
        for (i in 0 until 3) {
            // Three arcs beside the phone, a third of a cycle apart, expand and fade twice per
            // loop.
            val t = (progress * 2f + i * 0.33f) % 1f
            c.drawArc(
                RectF(mx(120f) - ms(8f + 18f * t), my(60f) - ms(8f + 18f * t), mx(120f) + ms(8f + 18f * t),
                    my(60f) + ms(8f + 18f * t)),
                -60f, 120f, false, stroke(tint, 1.8f, 1f - t),
            )
        }
        // Between 0.15 and 0.85 the button counts as held: it is tinted and the finger is fully
        // pressed.
        val holding = 0.15f <= progress && progress <= 0.85f
        c.drawCircle(mx(230f), my(100f), ms(34f), fill(if (holding) tint else line))
        if (holding) finger(c, 230f, 100f, 1f)
    }

    private fun lineLegend(c: Canvas) {
        // Only up to three rows are drawn; row 0 is green and the others grey.
        val rows = scene.list("rows")
        for ((i, text) in rows.take(3).withIndex()) {
            val y = 38f + i * 52f
            val paint = stroke(if (i == 0) green else context.getColor(R.color.relio_gray), 3f)
            // The third line is dashed and marches.
            if (i >= 2) paint.pathEffect = DashPathEffect(floatArrayOf(5f * scale, 8f * scale), -progress * 52f * scale)
            c.drawLine(mx(24f), my(y), mx(124f), my(y), paint)
            // The dash is removed right after drawing because the shared paint is reused for the
            // next line.
            paint.pathEffect = null
            // Legend labels use 19 units, larger than other scenes' text.
            label(c, text, 146f, y + 7f, 19f, label, 172f)
        }
    }

    private fun dotLegend(c: Canvas) {
        val rows = scene.list("rows")
        // Four colours for at most four rows, so dots[i] stays in range.
        val dots = intArrayOf(green, context.getColor(R.color.relio_orange), red, context.getColor(R.color.relio_gray))
        for ((i, text) in rows.take(4).withIndex()) {
            val y = 26f + i * 42f
            // Each dot brightens from 30% to full alpha in its own window, staggered by 0.16: dot
            // 2 fades in from 0.32 to 0.52.
            c.drawCircle(mx(54f), my(y), ms(9f), fill(dots[i], 0.3f + 0.7f * SceneMotion.phase(progress, i * 0.16f, 0.2f + i * 0.16f)))
            label(c, text, 84f, y + 7f, 19f, label, 232f)
        }
    }

    /** A notification sliding onto the screen; with [reply] it has an inline field that fills with a code. */
    private fun notice(c: Canvas, reply: Boolean) {
        // The title falls back to the action text, then to an empty string.
        val title = scene.text("title") ?: scene.text("action") ?: ""
        // The screen shades from the top as the notification arrives.
        rect(c, 60f, 10f, 260f, 176f, 18f, stroke(secondary, 1.6f))
        val arrive = SceneMotion.phase(progress, 0.05f, 0.25f)
        // The shade grows to 160 units tall while its alpha rises to 0.35.
        rect(c, 62f, 12f, 258f, 12f + 160f * arrive, 16f, fill(line, 0.35f * arrive))
        // Until the arrival phase reaches 0.3, only the screen and the shade are drawn.
        if (arrive < 0.3f) return
        // The card slides up from 20 units lower to rest at y 34.
        val note = 34f + (1f - arrive) * 20f

        // Reply cards are taller to fit the inline field.
        val height = if (reply) 92f else 66f
        rect(c, 76f, note, 244f, note + height, 14f, fill(cell))
        rect(c, 76f, note, 244f, note + height, 14f, stroke(line, 0.7f))
        c.drawCircle(mx(96f), my(note + 22f), ms(9f), fill(tint))
        label(c, "RELIO", 112f, note + 18f, 9f, secondary, 60f)

        if (!reply) {
            // Tap the notification.
            label(c, title, 92f, note + 42f, 12f, label, 140f, bold = true)
            if (progress > 0.4f) {
                finger(c, 176f, note + 40f, SceneMotion.pulse(progress, 0.50f), SceneMotion.phase(progress, 0.48f, 0.70f))
            }
        } else {
            // Type the code into the inline reply field.
            label(c, title, 92f, note + 40f, 11f, tint, 140f, bold = true)
            val typed = SceneMotion.typed(progress, 6, 0.45f, 0.85f)
            rect(c, 90f, note + 54f, 230f, note + 78f, 8f, fill(line, 0.6f))
            if (typed > 0) {
                tp.textSize = ms(13f); tp.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                tp.textAlign = Paint.Align.CENTER; tp.color = label; tp.alpha = 255
                // Once more than three digits are typed, a space follows the third: with five
                // typed, the first three and the next two are joined by a space.
                c.drawText("482913".take(typed).let { if (it.length > 3) it.take(3) + " " + it.drop(3) else it }, (mx(90f) + mx(230f)) / 2f, my(note + 70f), tp)
            } else if (progress > 0.35f) {
                // The finger rests on the field before typing starts.
                finger(c, 160f, note + 38f, SceneMotion.pulse(progress, 0.38f), 0f)
            }
        }
    }

    /** A QR code on one screen, scanned by a phone sliding over it. */
    private fun qrScan(c: Canvas) {
        rect(c, 170f, 24f, 280f, 156f, 14f, stroke(secondary, 1.6f))
        // Eleven rows of eleven bits; each '1' becomes one filled square.
        val modules = listOf(
            "11101001111", "10101010101", "11100100111", "00010110000",
            "10110011011", "01001101010", "11010010110", "00001110001",
            "11100100111", "10110101101", "11101011111",
        )
        for ((r, bits) in modules.withIndex()) for ((col, b) in bits.withIndex()) {
            if (b == '1') {
                // Module size is 70 / 11 units, so the columns span x 190 to 260; both edges are
                // mapped separately and sorted because mirroring swaps them.
                val left = mx(190f + col * 6.3636365f)
                val right = mx(190f + (col + 1) * 6.3636365f)
                c.drawRect(
                    RectF(minOf(left, right), my(56f + r * 6.3636365f), maxOf(left, right), my(56f + (r + 1) * 6.3636365f)),
                    fill(label, 0.9f),
                )
            }
        }
        // The corner marks close in, then turn green once the code is locked.
        val dress = SceneMotion.phase(progress, 0.10f, 0.60f)
        val locked = SceneMotion.phase(progress, 0.62f, 0.78f)
        // The inset shrinks from 14 to 0 as dress completes, moving each mark 14 units toward its
        // outer corner.
        val inset = 14f * (1f - dress)
        val mark = if (locked > 0.5f) green else tint
        // Each entry holds a corner point and the directions in which its two 16-unit arms extend.
        for ((cx, cy, dx, dy) in listOf(
            floatArrayOf(182f + inset, 48f + inset, 1f, 1f), floatArrayOf(268f - inset, 48f + inset, -1f, 1f),
            floatArrayOf(182f + inset, 134f - inset, 1f, -1f), floatArrayOf(268f - inset, 134f - inset, -1f, -1f),
        )) {
            c.drawLine(mx(cx), my(cy), mx(cx + dx * 16f), my(cy), stroke(mark, 2f))
            c.drawLine(mx(cx), my(cy), mx(cx), my(cy + dy * 16f), stroke(mark, 2f))
        }
        // The scanning phone slides toward the code.
        val sweep = 40f + dress * 18f
        rect(c, sweep, 40f, sweep + 84f, 160f, 14f, stroke(label, 1.8f))
        rect(c, sweep + 8f, 56f, sweep + 76f, 126f, 8f, fill(tint, 0.08f))
        // The check rides on the moving phone and appears once the code is locked.
        check(c, sweep + 42f, 143f, 9f, locked)
    }

    /** A code arriving in a message bubble and entered with one tap. */
    private fun codeBubble(c: Canvas) {
        val prompt = scene.text("action") ?: ""
        // The message bubble, with two grey text bars above the code line.
        rect(c, 40f, 30f, 220f, 96f, 16f, fill(line, 0.7f))
        rect(c, 54f, 44f, 180f, 50f, 3f, fill(secondary, 0.4f))
        rect(c, 54f, 56f, 150f, 62f, 3f, fill(secondary, 0.4f))
        tp.textSize = ms(16f); tp.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        tp.textAlign = Paint.Align.CENTER; tp.color = label; tp.alpha = 255
        c.drawText("482 913", mx(130f), my(86f), tp)
        val slot = SceneMotion.phase(progress, 0.35f, 0.55f)
        // The slot's tint deepens from 0.12 to 0.32 as its phase completes.
        rect(c, 50f, 108f, 180f, 134f, 12f, fill(tint, 0.12f + 0.2f * slot))
        label(c, prompt, 115f, 125f, 12f, tint, 120f, bold = true, centre = true)
        // The finger taps the slot after progress 0.5.
        if (progress > 0.5f) finger(c, 115f, 121f, SceneMotion.pulse(progress, 0.56f), SceneMotion.phase(progress, 0.56f, 0.75f))
        // A check appears beside the slot near the end of the loop.
        check(c, 250f, 120f, 10f, SceneMotion.phase(progress, 0.82f, 0.94f))
    }
}
