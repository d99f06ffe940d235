package com.ralvotec.relio

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator
import android.widget.Button
import app.tether.R

/**
 * The hold test's central control: a circle showing a `listen` or `speak` glyph that is
 * pressed and held to begin a hold.
 *
 *  - **Press:** the fill eases toward solid tint and the circle scales to 0.94; on release the
 *    fill eases back and the scale overshoots back to 1.0.
 *  - **Halo:** a soft tint halo around the rim follows `pressed`.
 *  - **Haptics:** feedback when a hold starts and again when it ends.
 *
 * Input:
 *  - **Touch:** `ACTION_DOWN` within the circle (radius + [margin]) begins a hold;
 *    `ACTION_UP`/`ACTION_CANCEL`, or the holding pointer lifting, ends it.
 *  - **Key:** D-pad center / Space / Enter / numpad Enter down begins, key-up ends.
 *  - **Accessibility:** the click action toggles the hold.
 *
 * When animators are disabled, every state change is applied instantly.
 */
class HoldCircleView(context: Context) : View(context) {

    /** Fired with `isHolding` whenever the hold begins (`true`) or ends (`false`) — from
     *  touch, key, or accessibility. */
    var onHold: ((isHolding: Boolean, atMs: Long, fromA11y: Boolean) -> Unit)? = null

    /** Whether THIS view currently has the hold (touch / key / accessibility). */
    var holding = false
        private set

    /** The glyph + colors to draw. Switches the icon (listen/speak) and redraws. */
    var look: HoldTestFlow.Circle = HoldTestFlow.Circle.DISABLED
        set(value) {
            if (field == value) return
            field = value
            // Every `look` other than SPEAK shows the listen glyph.
            icon = if (value == HoldTestFlow.Circle.SPEAK) speak else listen
            // The speak and hidden states are removed from the accessibility tree.
            importantForAccessibility = if (value == HoldTestFlow.Circle.SPEAK ||
                value == HoldTestFlow.Circle.HIDDEN
            ) {
                IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            } else {
                IMPORTANT_FOR_ACCESSIBILITY_YES
            }
            // Focusable only while the control is usable, or while a hold is in progress.
            isFocusable = HoldTestFlow.control(field) || holding
            invalidate()
        }

    /** Circle diameter in px. */
    var diameter: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
            invalidate()
        }

    // ── paints ───────────────────────────────────────────────────────────────────────────────
    private val listen = context.getDrawable(R.drawable.relio_hold_listen)!!.mutate()
    private val speak = context.getDrawable(R.drawable.relio_hold_speak)!!.mutate()
    private var icon = listen
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    private val density: Float get() = resources.displayMetrics.density
    private fun dp(v: Float) = v * density

    /** Extra touch slop around the circle, also reserved around it when measuring. */
    val margin: Float get() = dp(12f)

    // ── press state (0 = resting, 1 = held) ──────────────────────────────────────────────────
    /** 0→1 press fill. Drives the fill alpha, glyph color and halo. */
    private var pressed = 0f

    /** Current scale (1.0 resting → 0.94 while held). */
    private var scale = 1f

    private var fillAnim: ValueAnimator? = null
    private var scaleAnim: ValueAnimator? = null

    // ── hold bookkeeping ─────────────────────────────────────────────────────────────────────
    /** What initiated the current hold (only one at a time). */
    private enum class By { NONE, TOUCH, KEY, A11Y }
    private var by = By.NONE
    private var pointer = MotionEvent.INVALID_POINTER_ID

    // The system high-text-contrast setting, read once; treated as off if it can't be read.
    private val highContrast: Boolean by lazy {
        // Reading the setting can fail; any failure counts as high contrast off.
        runCatching {
            Settings.Secure.getInt(context.contentResolver, "high_text_contrast_enabled", 0) == 1
        }.getOrDefault(false)
    }

    init {
        isClickable = true
        isLongClickable = false
        isFocusable = false
        isHapticFeedbackEnabled = true
        contentDescription = context.getString(R.string.ht_hold_a11y)
        stateDescription = context.getString(R.string.ht_hold_off)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The margin is reserved on both sides; diameter 100 with a 24 px margin at density 2
        // measures 148 px.
        val side = (diameter + margin * 2).toInt()
        setMeasuredDimension(
            resolveSize(side, widthMeasureSpec),
            resolveSize(side, heightMeasureSpec)
        )
    }

    // ── drawing ───────────────────────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        // A hidden circle draws nothing but still takes its measured space.
        if (look == HoldTestFlow.Circle.HIDDEN || diameter <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        val r = diameter / 2f

        canvas.save()
        canvas.scale(scale, scale, cx, cy)

        // While held, the active drawing stays even if `look` no longer allows control, so the
        // user still sees what to release.
        val holdable = HoldTestFlow.control(look) || holding
        val content: Int
        if (holdable) {
            val tint = context.getColor(R.color.relio_tint)
            // soft fill that ramps to solid tint with the press; high contrast uses stronger alphas
            val fillAlpha = if (highContrast) {
                (if (PhoneUi.dark(context)) 0.28f else 0.20f).let { it + (1f - it) * pressed }
            } else {
                (if (PhoneUi.dark(context)) 0.20f else 0.12f).let { it + (1f - it) * pressed }
            }
            // The base alpha ramps linearly to 1 with `pressed`; light mode without high contrast
            // at pressed 0.5 gives 0.12 + 0.88 × 0.5 = 0.56.
            fill.color = tint.alpha(fillAlpha)
            canvas.drawCircle(cx, cy, r, fill)

            val ringW = dp(if (highContrast) 4f else 3f)
            ring.strokeWidth = ringW
            ring.color = tint
            // inset-stroke: keep the full width inside the circle
            canvas.drawCircle(cx, cy, r - ringW / 2f, ring)

            // Held-state outer glow makes the active target unmistakable.
            if (pressed > 0f) {
                halo.strokeWidth = dp(10f)
                halo.color = tint.alpha(0.22f * pressed)
                // A 10 dp stroke centred at r + 5 dp covers r to r + 10 dp, inside the 12 dp
                // `margin` reserved around the circle.
                canvas.drawCircle(cx, cy, r + dp(5f), halo)
            }

            // The glyph shifts from tint to white as the fill turns solid.
            content = mix(tint, Color.WHITE, pressed)
        } else {
            // Disabled control: visible and clearly not actionable.
            content = context.getColor(R.color.relio_label_tertiary)
            fill.color = content.alpha(0.35f)
            canvas.drawCircle(cx, cy, r, fill)
            val ringW = dp(2f)
            ring.strokeWidth = ringW
            ring.color = context.getColor(R.color.relio_gray).alpha(0.45f)
            canvas.drawCircle(cx, cy, r - ringW / 2f, ring)
        }

        // glyph — the listen/speak vector, centered at 34% of the diameter and tinted to `content`
        val glyph = (diameter * 0.34f).toInt()
        val l = (cx - glyph / 2f).toInt()
        val t = (cy - glyph / 2f).toInt()
        icon.setBounds(l, t, l + glyph, t + glyph)
        icon.setTint(content)
        icon.layoutDirection = layoutDirection
        icon.draw(canvas)

        canvas.restore()
    }

    // ── animation ─────────────────────────────────────────────────────────────────────────────

    /** Ease the fill toward 1f on press-down or 0f on release, and the scale toward 0.94 on
     *  down or 1.0 on release. Cancels any in-flight ramp. On down both ease over 120 ms; on
     *  up the fill retracts over 150 ms and the scale overshoots back over 220 ms. With
     *  animators disabled the target state is applied instantly at scale 1.0. */
    private fun animateTo(down: Boolean) {
        val targetPressed = if (down) 1f else 0f
        val animatorsEnabled = ValueAnimator.areAnimatorsEnabled()
        // The shrink to 0.94 applies only while animators run; with them disabled a held circle
        // stays at full size, so only the fill shows the press.
        val targetScale = if (down && animatorsEnabled) 0.94f else 1f
        // Both animators are cancelled first so an older ramp cannot keep writing `pressed` or
        // `scale` after the new target is set.
        fillAnim?.cancel()
        scaleAnim?.cancel()
        if (!animatorsEnabled) {
            pressed = targetPressed
            scale = targetScale
            invalidate()
            return
        }
        // The ramp starts from the current value, so a reversal mid-animation continues smoothly:
        // releasing at pressed 0.4 runs 0.4→0 over 150 ms instead of jumping.
        val fromPressed = pressed
        fillAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = if (down) 120L else 150L
            interpolator = if (down) PathInterpolator(0.3f, 0f, 0.2f, 1f) else LinearInterpolator()
            addUpdateListener {
                val f = it.animatedValue as Float
                pressed = fromPressed + (targetPressed - fromPressed) * f
                invalidate()
            }
            start()
        }

        val fromScale = scale
        scaleAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = if (down) 120L else 220L
            interpolator = if (down) PathInterpolator(0.3f, 0f, 0.2f, 1f) else OvershootInterpolator(1.2f)
            addUpdateListener {
                val f = it.animatedValue as Float
                scale = fromScale + (targetScale - fromScale) * f
                invalidate()
            }
            start()
        }
    }

    // ── hold control ──────────────────────────────────────────────────────────────────────────

    private fun begin(eventTime: Long, how: By) {
        // A second begin from another input path is dropped, so `onHold` and haptics fire once per
        // hold.
        if (holding) return    // already held via another path; no double feedback
        holding = true
        by = how
        onHold?.invoke(true, eventTime, how == By.A11Y)
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        stateDescription = context.getString(R.string.ht_hold_on)
        animateTo(true)
    }

    private fun end(eventTime: Long) {
        if (!holding) return
        // Read before `by` is reset, so the end callback reports the same source as the begin.
        val fromA11y = by == By.A11Y
        holding = false
        by = By.NONE
        pointer = MotionEvent.INVALID_POINTER_ID
        onHold?.invoke(false, eventTime, fromA11y)
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY_RELEASE)
        stateDescription = context.getString(R.string.ht_hold_off)
        // Back to readiness-only focusability now that the hold is over.
        isFocusable = HoldTestFlow.control(look)
        animateTo(false)
    }

    /**
     * End any in-flight hold, timestamped "now". For paths where no touch/key event exists.
     */
    fun release() = end(SystemClock.uptimeMillis())

    // ── touch ─────────────────────────────────────────────────────────────────────────────────

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only a down on a usable, not-yet-held circle may start a hold.
                if (!HoldTestFlow.control(look) || holding) return false
                // The hit radius follows the drawn scale, so a down during the release overshoot
                // matches what is on screen: diameter 200 at scale 0.94 gives radius 94.
                val r = diameter / 2f * scale
                val dx = e.x - width / 2f
                val dy = e.y - height / 2f
                if (!HoldTestFlow.hit(dx, dy, r, margin)) return false
                // On ACTION_DOWN the only pointer is at index 0; its id is kept so a later
                // ACTION_POINTER_UP can tell whether the holding finger lifted.
                pointer = e.getPointerId(0)
                // Keeps ancestors from intercepting the rest of this gesture, so a parent scroll
                // does not take over while the hold is in progress.
                parent?.requestDisallowInterceptTouchEvent(true)
                begin(e.eventTime, By.TOUCH)
                return true
            }
            // Only a touch-started hold ends on touch up or cancel; a key or accessibility hold
            // survives stray touches.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (by == By.TOUCH) end(e.eventTime)
            // Other fingers lifting are ignored; only the pointer recorded on ACTION_DOWN ends the
            // hold.
            MotionEvent.ACTION_POINTER_UP -> if (by == By.TOUCH &&
                    e.getPointerId(e.actionIndex) == pointer
                ) {
                end(e.eventTime)
            }
            else -> Unit
        }
        // Claims every non-down event so this view keeps receiving the gesture until it ends.
        return true
    }

    // ── hold via a physical key ──────────────────────────────────────────────────────────────

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (!holdKey(keyCode)) return super.onKeyDown(keyCode, event)
        // Ignore key-repeat; one DOWN begins, one UP ends.
        if (event.repeatCount == 0 && !holding && HoldTestFlow.control(look)) {
            begin(event.eventTime, By.KEY)
        }
        // Hold keys are always consumed, including repeats and presses while unusable, so super's
        // handling of these keys is never reached.
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (!holdKey(keyCode)) return super.onKeyUp(keyCode, event)
        // A key up ends only a hold the key started.
        if (by == By.KEY) end(event.eventTime)
        return true
    }

    private fun holdKey(code: Int): Boolean =
        code == KeyEvent.KEYCODE_SPACE || code == KeyEvent.KEYCODE_ENTER ||
                code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER

    // ── accessibility: a labelled button whose click toggles the hold ────────────────────────

    /**
     * Role Button; enabled only while usable or held. The click action is relabelled as
     * start or stop hold depending on the current state.
     */
    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Enabled while held even when `look` disallows control, so an accessibility user can
        // always stop a hold.
        val enabled = HoldTestFlow.control(look) || holding
        info.isEnabled = enabled
        info.hintText = context.getString(R.string.ht_hold_hint)
        // Replace the inherited click/long-click actions with a labelled start/stop click.
        info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
        info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK)
        info.isClickable = enabled
        info.isLongClickable = false
        if (enabled) {
            info.addAction(
                AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_CLICK,
                    context.getString(
                        if (holding) R.string.ht_hold_stop_action else R.string.ht_hold_start_action
                    )
                )
            )
        }
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean =
        when (action) {
            // Long click is refused because the click action already toggles the hold.
            AccessibilityNodeInfo.ACTION_LONG_CLICK -> false
            AccessibilityNodeInfo.ACTION_CLICK -> {
                val now = SystemClock.uptimeMillis()
                // Stopping is always allowed; starting needs a usable `look`.
                if (holding) {
                    end(now)
                    true
                } else if (HoldTestFlow.control(look)) {
                    begin(now, By.A11Y)
                    true
                } else {
                    false
                }
            }
            else -> super.performAccessibilityAction(action, arguments)
        }

    /**
     * The animators are stopped so they do not keep invalidating a detached view.
     */
    override fun onDetachedFromWindow() {
        fillAnim?.cancel()
        scaleAnim?.cancel()
        super.onDetachedFromWindow()
    }
}

/**
 * Scales the existing alpha rather than replacing it; an opaque colour with 0.22 becomes alpha 56.
 */
private fun Int.alpha(a: Float): Int =
    Color.argb(
        (Color.alpha(this) * a).toInt().coerceIn(0, 255),
        Color.red(this), Color.green(this), Color.blue(this)
    )

/**
 * Blends each ARGB channel linearly; t = 0 gives a, t = 1 gives b, and values in between are
 * truncated.
 */
private fun mix(a: Int, b: Int, t: Float): Int {
    fun ch(x: Int, y: Int) = (x + (y - x) * t).toInt().coerceIn(0, 255)
    return Color.argb(
        ch(Color.alpha(a), Color.alpha(b)),
        ch(Color.red(a), Color.red(b)),
        ch(Color.green(a), Color.green(b)),
        ch(Color.blue(a), Color.blue(b))
    )
}
