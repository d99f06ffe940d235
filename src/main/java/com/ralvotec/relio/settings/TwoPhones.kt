package com.ralvotec.relio.settings

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import app.tether.R
import kotlin.math.cos
import kotlin.math.sin

/** "Two phones": two phone pictograms with the link between them. The upper mark shows the
 *  connection state (green when connected, tinted while searchable, grey otherwise); when
 *  connected, a lower line and mark show the accessory transport and whether it is usable. */
class TwoPhones(ctx: Context, private val small: Boolean = false) : View(ctx) {

  // geometry in a 72-unit-high design space: two 33.12 x 66.24 phones,
  // the gap between them capped at 82 (small) or 120
  class Geometry(val width: Float, gapMax: Float) {
    val phoneH = 66.24f
    val phoneW = 0.5f * phoneH
    /**
     * Capped gap, e.g. width 200, cap 120: min(200 - 66.24, 120) = 120, so left = (200 - 186.24) /
     * 2 = 6.88. Below 66.24 wide the gap goes negative.
     */
    private val gap = minOf(width - 2 * phoneW, gapMax)
    val left = (width - (2 * phoneW + gap)) / 2f
    val right = left + phoneW + gap
    /**
     * (72 - 66.24) / 2 = 2.88, centring the phones vertically.
     */
    val top = (UNITS - phoneH) / 2f
    /**
     * The lines start and end 6 units inside the inner phone edges.
     */
    val from = left + phoneW + 6f
    val to = right - 6f
    val markX = (from + to) / 2f
    val middle = UNITS / 2f          // disconnected: the dashed line
    val upper = middle - 15f         // connected: green line up top
    val lower = middle + 18f         // connected: accessory line below
  }
  private val p = Paint(Paint.ANTI_ALIAS_FLAG)
  private val bt = ctx.getDrawable(R.drawable.relio_settings_bluetooth)!!.mutate()
  private val qr = ctx.getDrawable(R.drawable.relio_settings_qr)!!.mutate()
  // decorative: hidden from accessibility
  init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

  /**
   * Both connected states count, so the Wi-Fi variant also gets the lower accessory line.
   */
  val connected: Boolean get() = state == "connected" || state == "connected_wifi"
  private val search: Boolean get() = searchable && state == "looking"

  var state: String = "connected"
    set(v) { if (field != v) { field = v; invalidate() } }
  // whether the link is usable: when not, the lower line is dashed and its mark crossed
  var ready: Boolean = false
    set(v) { if (field != v) { field = v; invalidate() } }
  // while looking, the mark shows a refresh button only when searchable
  var searchable: Boolean = false
    set(v) { if (field != v) { field = v; invalidate() } }
  // an in-flight search replaces the refresh glyph with a spinner
  var searching: Boolean = false
    set(v) { if (field != v) { field = v; invalidate() } }
  var markPressed: Boolean = false
    set(v) { if (field != v) { field = v; invalidate() } }

  /**
   * Width is converted to design units, so Geometry never sees pixels.
   */
  fun geometry() = Geometry(width.toFloat() / unit(), if (small) SMALL_GAP else GAP)
  // uniform scale factor from design units to pixels
  private fun unit() = (height.toFloat() / UNITS).coerceAtLeast(0.01f)
  /** the mark's centre and radius in view coordinates */
  fun mark(second: Boolean): Triple<Float, Float, Float> {
    // Centres and radii must match what draw() uses (13 for the upper or only mark, 10 for the
    // lower) or hit areas drift from the picture.
    val g = geometry(); val u = unit()
    return Triple(g.markX * u, (if (!connected) g.middle else if (second) g.lower else g.upper) * u,
      (if (connected && second) 10f else 13f) * u)
  }

  override fun onDraw(c: Canvas) {
    val u = unit()
    // All drawing below is in 72-unit design space. Restore undoes the scale for the rest of the
    // canvas.
    c.save(); c.scale(u, u); draw(c, geometry()); c.restore()
  }

  private fun draw(c: Canvas, g: Geometry) {
    val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL  // flip the phones in RTL
    val label = context.getColor(R.color.relio_label_secondary)
    val fill = context.getColor(R.color.relio_cell)
    val green = context.getColor(R.color.relio_green)
    val grey = context.getColor(R.color.relio_gray)
    // The small view is drawn at a smaller scale, so its strokes are thickened to keep similar
    // pixel weight.
    val sw = if (small) 1.35f else 1f  // strokes scale with the small relation
    val bX = if (rtl) g.right else g.left  // first phone: left in LTR
    val aX = if (rtl) g.left else g.right  // second phone: right in LTR
    // pictographic phones: the second gets a notch, the first a camera dot
    fun phone(x: Float, corner: Float, notch: Boolean) {
      val r = RectF(x, g.top, x + g.phoneW, g.top + g.phoneH)
      // The paint is shared by every step, so a dash left on it from a line would leak into the
      // phone outline.
      p.pathEffect = null; p.style = Paint.Style.FILL
      p.color = fill; c.drawRoundRect(r, corner, corner, p)
      p.style = Paint.Style.STROKE; p.strokeWidth = 2f * sw; p.color = label
      c.drawRoundRect(r, corner, corner, p)
      p.style = Paint.Style.FILL
      if (notch) c.drawRoundRect(RectF(x + g.phoneW * 0.36f, g.top + 4f, x + g.phoneW * 0.64f,
        g.top + 7f), 2f, 2f, p)
      else c.drawCircle(x + g.phoneW / 2f, g.top + 6f, 1.6f, p)
    }
    phone(bX, g.phoneW * 0.16f, false)
    phone(aX, g.phoneW * 0.26f, true)

    val mx = g.markX
    if (connected) {
      val gy = g.lower
      // accessory line + mark
      p.style = Paint.Style.STROKE; p.strokeWidth = 1.6f * sw; p.strokeCap = Paint.Cap.ROUND
      // Dash pattern is 4 on, 5 off in design units.
      p.color = label; p.pathEffect = if (ready) null else DashPathEffect(floatArrayOf(4f, 5f), 0f)
      c.drawPath(Path().apply { moveTo(g.from, gy); lineTo(g.to, gy) }, p)
      // Cleared before the disc so the shared paint carries no dash into later draws.
      p.pathEffect = null
      p.style = Paint.Style.FILL; p.color = grey
      c.drawCircle(mx, gy, 10f, p)
      // the lower mark shows the other transport than the upper one
      c.save()
      // Shrinks the glyph about the mark centre to fit the 10-radius disc instead of the 13-radius
      // one.
      c.scale(0.72f, 0.72f, mx, gy)
      p.color = Color.WHITE
      if (state == "connected_wifi") bluetooth(c, mx, gy) else wifi(c, mx, gy)
      c.restore()
      // not usable: a cross through the mark
      if (!ready) cross(c, mx, gy, 5.5f, grey)
    }

    // the green phone-phone line (connected) or dashed disconnected line
    val y = if (connected) g.upper else g.middle
    p.style = Paint.Style.STROKE; p.strokeWidth = 2f * sw; p.strokeCap = Paint.Cap.ROUND
    p.color = if (connected) green else label
    p.pathEffect = if (connected) null else DashPathEffect(floatArrayOf(4f, 5f), 0f)
    c.drawPath(Path().apply { moveTo(g.from, y); lineTo(g.to, y) }, p)
    p.pathEffect = null
    // the mark: green when connected, tinted while searchable, grey otherwise
    p.style = Paint.Style.FILL
    p.color = if (connected) green else if (search) context.getColor(R.color.relio_tint) else grey
    // a press dims the searchable mark; the glyph on it stays white
    if (search && markPressed) p.alpha = 90
    c.drawCircle(mx, y, 13f, p)
    p.alpha = 255
    p.color = Color.WHITE
    // Searchable looking takes precedence over every state glyph.
    if (search && searching) spinner(c, mx, y)
    else if (search) refresh(c, mx, y)
    else if (state == "connected_wifi") wifi(c, mx, y)
    // paused: a pause glyph of two bars
    else if (state == "paused") {
      // Two 2.6-wide bars at -4.5..-1.9 and 1.9..4.5, symmetric about the centre.
      for (sx in floatArrayOf(mx - 4.5f, mx + 1.9f))
        c.drawRoundRect(RectF(sx, y - 5f, sx + 2.6f, y + 5f), 1f, 1f, p)
    } else if (state == "unpaired") glyph(c, qr, mx, y)
    else bluetooth(c, mx, y)
  }

  // bluetooth glyph, white
  private fun bluetooth(c: Canvas, mx: Float, y: Float) = glyph(c, bt, mx, y)
  private fun glyph(c: Canvas, icon: Drawable, mx: Float, y: Float) {
    // Tinting is safe to repeat because the drawables were mutated at load. Bounds ±80 scaled by
    // 0.1 give a 16-unit glyph centred on the mark.
    icon.setTint(Color.WHITE); c.save(); c.translate(mx, y); c.scale(0.1f, 0.1f)
    icon.setBounds(-80, -80, 80, 80); icon.draw(c); c.restore()
  }
  // "not usable": a wide stroke in the disc colour under a thin white one, drawn through the mark
  private fun cross(c: Canvas, mx: Float, y: Float, half: Float, disc: Int) {
    p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND
    // The wide disc-coloured stroke first cuts a gap in the glyph so the white line stays
    // readable.
    p.strokeWidth = 3.4f; p.color = disc
    c.drawLine(mx - half, y - half, mx + half, y + half, p)
    p.strokeWidth = 1.5f; p.color = Color.WHITE
    c.drawLine(mx - half, y - half, mx + half, y + half, p)
  }
  // Looking: a refresh glyph, an open arc with an arrowhead at its end
  private fun refresh(c: Canvas, mx: Float, y: Float) {
    val r = 5.4f
    p.style = Paint.Style.STROKE; p.strokeWidth = 2f; p.strokeCap = Paint.Cap.ROUND
    c.drawArc(RectF(mx - r, y - r, mx + r, y + r), -50f, 290f, false, p)
    // the arc ends at 240deg; the arrowhead sits there, pointing along the tangent (-sin t, cos t)
    val t = Math.toRadians(240.0)
    val x = mx + cos(t).toFloat() * r; val yt = y + sin(t).toFloat() * r
    val ux = cos(t).toFloat(); val uy = sin(t).toFloat()
    // Arrowhead is 3.2 long, with a base half-width of 2.72.
    val h = 3.2f; val th = h * 0.85f
    p.style = Paint.Style.FILL
    c.drawPath(Path().apply {
      moveTo(x - uy * h, yt + ux * h)
      lineTo(x + ux * th + uy * h * 0.35f, yt + uy * th - ux * h * 0.35f)
      lineTo(x - ux * th + uy * h * 0.35f, yt - uy * th - ux * h * 0.35f)
      close()
    }, p)
  }

  // search spinner: a 270deg arc turning once every 900 ms; static when animations are off
  private fun spinner(c: Canvas, mx: Float, y: Float) {
    val animate = ValueAnimator.areAnimatorsEnabled()
    // E.g. uptime 450 ms: 450 % 900 / 900 * 360 = 180 degrees.
    val rot = if (animate) (SystemClock.uptimeMillis() % 900L) / 900f * 360f else 0f
    p.style = Paint.Style.STROKE; p.strokeWidth = 2f; p.strokeCap = Paint.Cap.ROUND
    c.drawArc(RectF(mx - 5.6f, y - 5.6f, mx + 5.6f, y + 5.6f), rot, 270f, false, p)
    // Redraw is only rescheduled while attached and animating, so a detached or static view stops
    // the loop.
    if (animate && isAttachedToWindow) postInvalidateOnAnimation()
  }
  // wifi arcs
  private fun wifi(c: Canvas, mx: Float, y: Float) {
    // Arcs are centred 4.5 below the mark so the fan sits visually centred. Each spans -135 to -45
    // degrees, the upper quarter.
    val cy = y + 4.5f
    p.style = Paint.Style.STROKE; p.strokeWidth = 1.8f; p.strokeCap = Paint.Cap.ROUND
    for (r in floatArrayOf(3.4f, 6.4f, 9.4f)) {
      c.drawArc(RectF(mx - r, cy - r, mx + r, cy + r), -135f, 90f, false, p)
    }
    p.style = Paint.Style.FILL
    c.drawCircle(mx, cy, 1.4f, p)
  }

  companion object {
    // design space height; caps on the gap between the phones
    const val UNITS = 72f
    private const val GAP = 120f
    private const val SMALL_GAP = 82f

    /** width the small relation needs at a given height */
    fun smallWidth(height: Int) = kotlin.math.ceil(height / UNITS * 151.23999f).toInt()
  }
}
