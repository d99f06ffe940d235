/*
 * Draws a dimming overlay with a rounded hole and pulsing ring around a tagged target view, plus a
 * floating callout card, for one tutorial step at a time. show() stores a Content, rebuilds the
 * card with buildCallout() and either reveals it at once or hides it and polls with seek() until
 * findTarget() locates the target. reveal() and the layout and scroll listeners call place(),
 * which gets the card frame and arrow from CoachPlacement.make and lays the card out by hand.
 * onDraw() paints the dim, ring and arrow from the drawn rect, which trails cut while the morph
 * animation runs. dispatchTouchEvent() decides, per step mode, which touches reach the app
 * underneath. With touch exploration on, no hole is drawn and the other views are hidden from
 * accessibility instead.
 */
package com.ralvotec.relio.tutorial

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.PathInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import app.tether.R

import com.ralvotec.relio.PhoneUi

import kotlin.math.max
import kotlin.math.min

/**
 * Full-size overlay meant to sit above the app's views. The listeners and back callback exist only
 * while it is attached, so a step shown before attachment is placed only once layout runs.
 */
class CoachMarkLayer(private val activity: Activity) : FrameLayout(activity) {

    /**
     * Everything one step needs. advance picks the touch mode: "free" passes touches outside the
     * card to the app and drops the dim and progress row, "tap" passes touches inside the hole,
     * and any other value blocks outside touches. ui maps keys such as "skip", "back", "why",
     * "showMe" and "goTo" to display text.
     */
    data class Content(
        val tutorialTitle: String,
        val progress: String,
        val step: Int,
        val of: Int,
        val title: String,
        val text: String,
        val why: String?,
        val cond: String?,
        val notChecked: String?,
        val capsule: String?,
        val asks: Boolean,
        val scene: Scene?,
        val targetId: String?,
        val advance: String,
        val missingNote: String?,
        val ui: (String) -> String,
        val openTitle: String?,
        val onOpen: (() -> Unit)?,
        val onShow: (() -> Unit)?,
        val nextTitle: String,
        val canBack: Boolean,
        val onNext: () -> Unit,
        val onBack: () -> Unit,
        val onSkip: () -> Unit,
    ) {
        val free get() = advance == "free"
        val tap get() = advance == "tap"
    }

    /**
     * Null until the first show(); most methods return early on null.
     */
    private var content: Content? = null
    private var target: View? = null
    private var callout: LinearLayout? = null
    private var sceneView: View? = null
    private var plan: CoachPlacement.Plan? = null
    /**
     * True while the target is being searched for: the card is invisible, all touches are
     * swallowed and scroll-driven placement is skipped.
     */
    private var holding = false
    /**
     * Collapsed card showing only the title and the next button; set by a touch outside the card
     * in free mode and cleared by tapping the title.
     */
    private var folded = false
    private var whyOpen = false
    /**
     * Set when the search timed out and onMissing did not handle it; buildCallout then adds the
     * missing note.
     */
    private var missing = false
    /**
     * Uptime at which show() started the search; seek() gives up SEARCH_MS after it.
     */
    private var searchFrom = 0L
    /**
     * Pending poll, kept so a new seek() can cancel it and only one polling chain runs.
     */
    private var retry: Runnable? = null
    /**
     * Set when a step replaces an earlier one with animations enabled, so the next reveal()
     * animates.
     */
    private var morphNext = false
    private var backCallback: OnBackInvokedCallback? = null
    /**
     * Called on ACTION_DOWN inside the hole in tap mode; the touch then goes on to the view below.
     */
    var onUse: (() -> Unit)? = null

    // Returns true when the missing target was handled elsewhere.
    var onMissing: (() -> Boolean)? = null

    /**
     * Target rect in this layer's coordinates from the last place(); empty when there is no hole.
     */
    private val cut = RectF()
    /**
     * Rect actually painted; equals cut except while animateMorph() is moving it.
     */
    private val drawn = RectF()
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var pulseValue = 0f
    private var pulse: ValueAnimator? = null
    private var morph: ValueAnimator? = null
    /**
     * Card heights keyed by integer width and whether the scene is shown; cleared whenever the
     * card content changes.
     */
    private val heights = HashMap<Pair<Int, Boolean>, Float>()
    /**
     * Returns false when no step is shown so the caller can handle back itself; otherwise goes
     * back, or skips when the step allows no going back.
     */
    fun back(): Boolean {
        val c = content ?: return false
        if (c.canBack) c.onBack() else c.onSkip()
        return true
    }

    private fun dp(value: Float): Float = PhoneUi.dp(activity, value).toFloat()
    private val dark get() = PhoneUi.dark(activity)
    /**
     * True when the system animation scale turns animators off; the pulse, morph and nudge motion
     * are then skipped.
     */
    private val reduced get() = !ValueAnimator.areAnimatorsEnabled()
    private val talkBack get() = activity.getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true

    init {
        // FrameLayout skips onDraw() by default; the dim and ring need it.
        setWillNotDraw(false)
        isFocusable = false
        accessibilityPaneTitle = "RELIO"
        id = R.id.relio_coach_layer
    }

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { place() }
    /**
     * Scrolling during the search is ignored; place() would return early anyway.
     */
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener { if (!holding) place() }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        viewTreeObserver.addOnScrollChangedListener(scrollListener)
        // Registers at overlay priority so back reaches this layer before the activity. The null
        // check stops a second registration on reattach; a failed registration is swallowed but
        // the callback is still stored.
        if (Build.VERSION.SDK_INT >= 33 && backCallback == null) {
            val callback = OnBackInvokedCallback { back() }
            runCatching {
                activity.onBackInvokedDispatcher
                    .registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                        callback
                    )
            }
            backCallback = callback
        }
    }

    /**
     * Undoes everything onAttachedToWindow() and show() set up, including restoring the
     * accessibility state of the hidden siblings.
     */
    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        pulse?.cancel()
        morph?.cancel()
        backCallback?.let {
            if (Build.VERSION.SDK_INT >= 33) {
                runCatching {
                    activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it)
                }
            }
        }
        backCallback = null
        showSiblings()
        super.onDetachedFromWindow()
    }

    /**
     * State is reset before buildCallout() because the card's layout reads folded, missing and
     * whyOpen; morphing is true only when another step was already showing.
     */
    fun show(c: Content) {
        val morphing = content != null
        content = c
        whyOpen = false
        folded = false
        missing = false
        target = null
        // Cancelling also ends the old morph, whose end listener snaps drawn back to cut.
        morph?.cancel()
        morph = null
        morphNext = morphing && !reduced
        searchFrom = SystemClock.uptimeMillis()
        if (talkBack) hideSiblings() else showSiblings()
        buildCallout()
        // Without a target, or with touch exploration on, the card shows at once; otherwise it
        // stays hidden until seek() finds the target or gives up.
        if (c.targetId == null || talkBack) reveal() else {
            hold()
            seek()
        }
        startPulse()
        accessibilityPaneTitle = c.tutorialTitle
        announceForAccessibility("${c.progress}. ${c.title}. ${c.text}")
        // Posted so accessibility focus moves after the new card is attached and laid out.
        if (talkBack) callout?.post {
            callout?.performAccessibilityAction(
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                null
            )
        }
    }

    private fun hold() {
        holding = true
        callout?.visibility = INVISIBLE
    }

    private fun reveal() {
        holding = false
        callout?.visibility = VISIBLE
        place()
        // The morph runs once per step, on the first reveal after show().
        if (morphNext) {
            morphNext = false
            animateMorph()
        }
    }

    // Polls for the tagged target until it appears or SEARCH_MS runs out.
    private fun seek() {
        val targetId = content?.targetId ?: return
        // A seek from show() or onSizeChanged takes over the pending retry, so one chain polls.
        removeCallbacks(retry)
        val root = activity.window.decorView
        val found = findTarget(root, targetId)
        // A zero width means the view has not been measured yet, so it keeps polling.
        if (found != null && found.width > 0) {
            target = found
            requestOnScreen(found)
            // Posted so the scroll from requestOnScreen settles before placing; the identity check
            // drops a stale reveal if another target was picked since.
            post {
                if (isAttachedToWindow && target === found) reveal()
            }
            return
        }
        // Polls every 80 ms; with SEARCH_MS at 1500 that is about 19 more tries. Each retry checks
        // that no target was found meanwhile and the step's target id is unchanged.
        if (SystemClock.uptimeMillis() - searchFrom < SEARCH_MS) {
            postDelayed(Runnable {
                if (isAttachedToWindow && target == null &&
                    content?.targetId == targetId
                ) seek()
            }.also { retry = it }, 80)
            return
        }
        target = null
        // When onMissing returns true the layer returns here, still held with the card invisible.
        val relocated = onMissing?.invoke() ?: false
        if (relocated) return
        missing = true
        // Rebuilt so the card includes the missing note and, when set, the show button.
        buildCallout()
        reveal()
    }

    /**
     * The rect reaches 24 dp above and below the view so a scrolling parent leaves a margin;
     * failures are ignored.
     */
    private fun requestOnScreen(v: View) {
        runCatching {
            val rect = Rect(0, -dp(24f).toInt(), v.width, v.height + dp(24f).toInt())
            v.requestRectangleOnScreen(rect, true)
        }
    }

    val hasTarget: Boolean
        get() {
            val t = target ?: return false
            return t.isShown && t.isAttachedToWindow
        }

    /**
     * True when a target was found but has since been hidden or detached, outside the search and
     * missing states.
     */
    val gone: Boolean
        get() = !holding && !missing && content?.targetId != null &&
            target != null && !hasTarget

    /**
     * Re-checks the target from outside. Skipped during touch exploration or the search. When a
     * new match is found after a miss, the note is removed by rebuilding the card; when none is
     * found, nothing changes.
     */
    fun refresh() {
        val targetId = content?.targetId ?: return
        if (talkBack || holding) return
        if (hasTarget) {
            place()
            return
        }
        val found = findTarget(activity.window.decorView, targetId)
        if (found != null) {
            target = found
            if (missing) {
                missing = false
                buildCallout()
            }
            place()
        }
    }

    /**
     * Looks the target up again if the old one is gone, except after a miss. Window positions are
     * subtracted to get layer coordinates: a target at window (100, 300), 200 by 50, over a layer
     * at (0, 80) gives (100, 220, 300, 270) before padding.
     */
    private fun targetRect(): RectF? {
        if (!hasTarget && !missing) {
            val targetId = content?.targetId
            if (targetId != null) {
                val found = findTarget(activity.window.decorView, targetId)
                if (found != null) target = found
            }
        }
        val t = target ?: return null
        if (!t.isShown || !t.isAttachedToWindow || t.width == 0) return null
        val top = IntArray(2)
        val mine = IntArray(2)
        t.getLocationInWindow(top)
        getLocationInWindow(mine)
        val raw = RectF(
            (top[0] - mine[0]).toFloat(),
            (top[1] - mine[1]).toFloat(),
            (top[0] - mine[0] + t.width).toFloat(),
            (top[1] - mine[1] + t.height).toFloat()
        )
        // Skip targets that are mostly scrolled out of this layer.
        val clipped = RectF(raw)
        if (!clipped.intersect(0f, 0f, width.toFloat(), height.toFloat())) return null
        // For example, a 50 px target with only 20 px inside the layer gives null and so no hole.
        if (clipped.height() < raw.height() * 0.5f) return null
        // The returned rect is padded by 6 dp on every side so the ring does not touch the target.
        val pad = dp(6f)
        raw.inset(-pad, -pad)
        return raw
    }

    // Area free of system bars, cutouts, keyboard and gesture zones, in local coordinates.
    private fun safe(): CoachPlacement.Box {
        var l = 0f
        var t = 0f
        var r = 0f
        var b = 0f
        val wi = rootWindowInsets
        if (wi != null) {
            val bars = wi.getInsets(
                WindowInsets.Type.systemBars() or
                    WindowInsets.Type.displayCutout() or
                    WindowInsets.Type.ime()
            )
            l = bars.left.toFloat()
            t = bars.top.toFloat()
            r = bars.right.toFloat()
            // The bottom uses the larger of the bar, cutout and keyboard inset and the gesture
            // inset, so the card stays clear of the gesture area.
            b = max(
                bars.bottom,
                wi.getInsets(WindowInsets.Type.systemGestures()).bottom
            ).toFloat()
        }
        val mine = IntArray(2)
        getLocationInWindow(mine)
        val root = rootView
        var bottomInset = b
        var rightInset = r
        // Insets are for the whole window; the part of the window already outside this layer is
        // subtracted. Root height 2000 with the layer at y 0 and 1900 tall leaves 100 px below, so
        // a 150 px inset becomes 50.
        if (root != null && root.width > 0) {
            rightInset = max(0f, rightInset - (root.width - mine[0] - width))
            bottomInset = max(0f, bottomInset - (root.height - mine[1] - height))
        }
        // Left and top insets shrink by the layer's own offset in the window, never below zero.
        l = max(0f, l - mine[0])
        t = max(0f, t - mine[1])
        val margin = dp(16f)
        return CoachPlacement.Box(
            l + margin,
            t + margin,
            max(l + margin + 1, width - rightInset - margin),
            max(t + margin + 1, height - bottomInset - margin)
        )
    }

    /**
     * Measured at most once per integer width and scene choice until heights is cleared.
     */
    private fun natural(width: Float, picture: Boolean): Float =
        heights.getOrPut(width.toInt() to picture) { measured(width, picture) }

    // Smallest useful height: the text cut to two lines and everything after it dropped.
    private fun least(width: Float): Float {
        // Also sets the card's measured sizes, which the loop below reads from wordsView and its
        // siblings.
        var h = measured(width, false)
        val words = wordsView ?: return h
        val parent = words.parent as? ViewGroup ?: return h
        // Keeps two lines of text: a 5-line text with 20 px lines is 100 px tall, so 60 px is
        // dropped.
        var drop = max(0, words.measuredHeight - 2 * words.lineHeight)
        for (i in parent.indexOfChild(words) + 1 until parent.childCount) {
            val v = parent.getChildAt(i)
            if (v.visibility == GONE) continue
            val lp = v.layoutParams as? MarginLayoutParams
            drop += v.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
        }
        h -= drop
        return h
    }

    /**
     * Side effect: toggles the scene's visibility to measure both forms; place() sets it back to
     * the chosen one.
     */
    private fun measured(width: Float, picture: Boolean): Float {
        sceneView?.visibility = if (picture) VISIBLE else GONE
        val v = callout ?: return 0f
        v.measure(
            MeasureSpec.makeMeasureSpec(width.toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        return v.measuredHeight.toFloat()
    }

    /**
     * Placement is skipped until the layer has a size and while the search is running. With touch
     * exploration on, no target rect is passed.
     */
    private fun place() {
        val c = content ?: return
        if (width == 0 || height == 0 || holding) return
        val v = callout ?: return
        val rect = if (talkBack) null else targetRect()
        // The width cap argument is 400 on screens whose smallest width is at least 600 dp,
        // otherwise 340.
        val chosen = CoachPlacement.make(
            safe(),
            rect?.let { CoachPlacement.Box(it.left, it.top, it.right, it.bottom) },
            c.free,
            sceneView != null,
            dp(1f),
            if (resources.configuration.smallestScreenWidthDp >= 600) 400f else 340f,
            { least(it) },
            { w, picture -> natural(w, picture) }
        )
        plan = chosen
        // The measuring lambdas called by make leave the scene in whatever state they last tried,
        // so it is reset to the plan's choice first.
        sceneView?.visibility = if (chosen.picture) VISIBLE else GONE
        val f = chosen.frame
        v.measure(
            MeasureSpec.makeMeasureSpec(f.width.toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(f.height.toInt(), MeasureSpec.EXACTLY)
        )
        // The card is laid out by hand from the plan; onLayout() calls place() after the
        // FrameLayout pass so this frame wins.
        v.layout(
            f.l.toInt(),
            f.t.toInt(),
            f.l.toInt() + f.width.toInt(),
            f.t.toInt() + f.height.toInt()
        )
        if (rect == null) cut.setEmpty() else cut.set(rect)
        // While a morph runs or is about to start, drawn belongs to the animator.
        if (morph == null && !morphNext) drawn.set(cut)
        invalidate()
    }

    /**
     * Posted so the new size is applied first; a step still searching restarts seek(), otherwise
     * it is just placed again.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post {
            val c = content ?: return@post
            if (c.targetId != null && target == null && !missing && !talkBack) seek() else place()
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        place()
    }

    /**
     * The dim is a full rect with the hole added in the other direction and the even-odd rule, so
     * the hole stays clear. Alpha 0.62 gives 158 in dark mode and 0.50 gives 127 otherwise.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (talkBack) return
        val c = content ?: return
        val alpha = if (dark) 0.62f else 0.50f
        // Corner radius grows with the hole, capped at 16 dp: a 24 dp tall hole gets 8 + 6 = 14
        // dp.
        val radius = min(dp(16f), dp(8f) + drawn.height() * 0.25f)
        val hasHole = !drawn.isEmpty && !holding
        if (!c.free) {
            val path = Path()
            path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            if (hasHole) {
                path.addRoundRect(drawn, radius, radius, Path.Direction.CCW)
                path.fillType = Path.FillType.EVEN_ODD
            }
            dimPaint.color = Color.argb((255 * alpha).toInt(), 0, 0, 0)
            canvas.drawPath(path, dimPaint)
        }
        // No ring or arrow without a hole, including in free mode.
        if (!hasHole) return
        ringPaint.color = activity.getColor(R.color.relio_tint)
        ringPaint.strokeWidth = dp(2.5f)
        // pulseValue 0 to 1 fades the ring from 255 to 127 alpha and grows it by up to 2 dp.
        ringPaint.alpha = (255 * (1f - 0.5f * pulseValue)).toInt()
        val over = dp(2f) * pulseValue
        val ring = RectF(drawn)
        ring.inset(-over, -over)
        canvas.drawRoundRect(ring, radius + over, radius + over, ringPaint)
        val v = callout ?: return
        val arrow = plan?.arrow ?: return
        arrowPaint.color = calloutColor()
        // The arrow takes the card's alpha and translation, so it follows the morph fade-in and
        // the nudge.
        arrowPaint.alpha = (255 * v.alpha).toInt()
        val size = dp(9f)
        val wing = dp(10f)
        val l = v.left + v.translationX
        val t = v.top + v.translationY
        val r = l + v.width
        val b = t + v.height
        val p = Path()
        // arrow.at is measured from the card's left edge for TOP and BOTTOM and from its top for
        // LEFT and RIGHT. The base is 20 dp wide and overlaps the card by 1 px, and the tip
        // reaches 9 dp outside.
        when (arrow.edge) {
            CoachPlacement.Edge.TOP -> {
                p.moveTo(l + arrow.at - wing, t + 1)
                p.lineTo(l + arrow.at, t - size)
                p.lineTo(l + arrow.at + wing, t + 1)
            }

            CoachPlacement.Edge.BOTTOM -> {
                p.moveTo(l + arrow.at - wing, b - 1)
                p.lineTo(l + arrow.at, b + size)
                p.lineTo(l + arrow.at + wing, b - 1)
            }

            CoachPlacement.Edge.LEFT -> {
                p.moveTo(l + 1, t + arrow.at - wing)
                p.lineTo(l - size, t + arrow.at)
                p.lineTo(l + 1, t + arrow.at + wing)
            }

            CoachPlacement.Edge.RIGHT -> {
                p.moveTo(r - 1, t + arrow.at - wing)
                p.lineTo(r + size, t + arrow.at)
                p.lineTo(r - 1, t + arrow.at + wing)
            }
        }
        p.close()
        canvas.drawPath(p, arrowPaint)
    }

    private fun calloutColor(): Int = if (dark) 0xFF2E2E30.toInt() else Color.WHITE

    /**
     * Fades the card in from 8 dp lower and moves the hole from its previous rect to cut over 380
     * ms.
     */
    private fun animateMorph() {
        morph?.cancel()
        morph = null
        val v = callout
        if (v != null) {
            v.alpha = 0f
            v.translationY = dp(8f)
            v.animate().alpha(1f).translationY(0f).setDuration(220)
                .setUpdateListener { invalidate() }.start()
        }
        // Without a new hole the old one disappears at once.
        if (cut.isEmpty) {
            drawn.setEmpty()
            invalidate()
            return
        }
        // With no previous hole, the hole closes in from cut widened by 60 dp on each side.
        val from = if (drawn.isEmpty) {
            RectF(cut).apply { inset(-dp(60f), -dp(60f)) }
        } else {
            RectF(drawn)
        }
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.duration = 380
        anim.interpolator = PathInterpolator(0.2f, 0.8f, 0.2f, 1f)
        anim.addUpdateListener {
            val k = it.animatedValue as Float
            drawn.set(
                from.left + (cut.left - from.left) * k,
                from.top + (cut.top - from.top) * k,
                from.right + (cut.right - from.right) * k,
                from.bottom + (cut.bottom - from.bottom) * k
            )
            invalidate()
        }
        // Also called on cancel; clearing morph lets place() keep drawn equal to cut again.
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(a: Animator) {
                morph = null
                drawn.set(cut)
                invalidate()
            }
        })
        anim.start()
        morph = anim
    }

    /**
     * Restarted for every step; goes 0 to 1 and back to 0 every 2.4 s until cancelled.
     */
    private fun startPulse() {
        pulse?.cancel()
        pulse = null
        pulseValue = 0f
        if (reduced) return
        val anim = ValueAnimator.ofFloat(0f, 1f, 0f)
        anim.duration = 2400
        anim.repeatCount = ValueAnimator.INFINITE
        anim.addUpdateListener {
            pulseValue = it.animatedValue as Float
            invalidate()
        }
        anim.start()
        pulse = anim
    }

    /**
     * Returning false lets the touch reach the views under this layer. With no step everything
     * passes; during the search everything is swallowed. The card test uses its layout bounds,
     * ignoring translation.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val c = content ?: return false
        if (holding) return true
        val v = callout
        if (v != null &&
            ev.x >= v.left && ev.x <= v.right &&
            ev.y >= v.top && ev.y <= v.bottom
        ) return super.dispatchTouchEvent(ev)
        if (c.free) {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN &&
                !folded && !talkBack
            ) post { fold(true) }
            return false
        }
        // Only the ACTION_DOWN is reported, but every event in the hole passes through, so the
        // whole gesture reaches the target.
        if (c.tap && !cut.isEmpty && cut.contains(ev.x, ev.y)) {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) onUse?.invoke()
            return false
        }
        // Blocked touches are consumed; the card shakes once on each press.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) nudge()
        return true
    }

    private fun fold(value: Boolean) {
        if (folded == value || content == null) return
        folded = value
        buildCallout()
        place()
    }

    /**
     * With animations off, the card dims to 60% for 120 ms instead of moving.
     */
    private fun nudge() {
        val v = callout ?: return
        if (reduced) {
            v.alpha = .6f
            v.postDelayed({ v.alpha = 1f }, 120)
            return
        }
        v.animate().translationX(dp(2f)).setDuration(50).withEndAction {
            v.animate().translationX(0f).setDuration(80).start()
        }.start()
    }

    /**
     * The card is rebuilt from scratch on each call, so the scene, text view and height caches are
     * reset first.
     */
    private fun buildCallout() {
        val c = content ?: return
        callout?.let { removeView(it) }
        sceneView = null
        wordsView = null
        heights.clear()
        val v = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(calloutColor())
                cornerRadius = dp(18f)
                setStroke(1, if (dark) 0x33FFFFFF else 0x14000000)
            }
            elevation = dp(12f)
            setPadding(dp(18f).toInt(), dp(4f).toInt(), dp(18f).toInt(), dp(8f).toInt())
            isClickable = true
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        callout = v
        // Folded form: the title with a down mark, which unfolds on tap, and the next button on
        // one row.
        if (folded) {
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val name = button("${c.title}  ⌄", false) { fold(false) }.apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            row.addView(name, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(
                button(c.nextTitle, true) { c.onNext() },
                LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8f).toInt() }
            )
            v.addView(row, LinearLayout.LayoutParams(-1, -2))
            v.setPadding(dp(14f).toInt(), dp(6f).toInt(), dp(12f).toInt(), dp(6f).toInt())
            addView(v, LayoutParams(-2, -2))
            return
        }
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        // Text width is the card width minus its 18 dp side paddings: on a 360 dp layer, min(340,
        // 328) - 36 = 292 dp.
        val innerWidth = min(
            dp(340f),
            (if (width > 0) width else resources.displayMetrics.widthPixels) - dp(32f)
        ) - dp(36f)
        fun line(child: View, topDp: Float = 4f) {
            val lp = LinearLayout.LayoutParams(-1, -2)
            lp.topMargin = dp(topDp).toInt()
            body.addView(child, lp)
        }
        val skip = button(c.ui("skip"), false) { c.onSkip() }
        // The progress row with skip appears only outside free mode; in free mode skip moves to
        // the bottom row.
        if (!c.free) {
            body.addView(
                pair(label(c.progress, 13f, secondaryColor()), skip, innerWidth, true),
                LinearLayout.LayoutParams(-1, -2)
            )
        }
        if (c.free) {
            body.setPadding(0, dp(10f).toInt(), 0, 0)
        } else {
            val bar = ProgressLine(c.step, c.of)
            body.addView(bar, LinearLayout.LayoutParams(-1, dp(4f).toInt()).apply {
                bottomMargin = dp(10f).toInt()
            })
        }
        // The scene is left out at font scales above 1.6 and in free mode; it is 160 dp tall
        // without a target, 140 dp with one.
        if (c.scene != null && !c.free && resources.configuration.fontScale <= 1.6f) {
            val scene = TutorialSceneView(activity, c.scene)
            sceneView = scene
            body.addView(scene, LinearLayout.LayoutParams(
                -1,
                dp(if (c.targetId == null) 160f else 140f).toInt()
            ).apply { bottomMargin = dp(10f).toInt() })
        }
        if (c.capsule != null) {
            body.addView(capsule(c.capsule, c.asks), LinearLayout.LayoutParams(-2, -2).apply {
                bottomMargin = dp(8f).toInt()
            })
        }
        body.addView(
            label(c.title, 17f, textColor(), true).apply {
                setAccessibilityHeading(true)
            },
            LinearLayout.LayoutParams(-1, -2)
        )
        val w = label(c.text, 15f, textColor()).apply {
            setLineSpacing(0f, 1.12f)
        }
        // Kept for least(), which trims this view to two lines.
        wordsView = w
        line(w)
        if (c.cond != null) line(label(c.cond, 13f, secondaryColor()))
        if (c.notChecked != null) line(label(c.notChecked, 13f, secondaryColor()))
        // The note appears only after a miss; the show button only when onShow is set.
        if (missing && c.missingNote != null) {
            val note = label(c.missingNote, 14f, textColor())
            note.setCompoundDrawablesRelativeWithIntrinsicBounds(
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(activity.getColor(R.color.relio_orange))
                    setSize(dp(8f).toInt(), dp(8f).toInt())
                },
                null,
                null,
                null
            )
            note.compoundDrawablePadding = dp(7f).toInt()
            line(note, 8f)
            c.onShow?.let { show -> line(tinted(c.ui("showMe")) { show() }, 6f) }
        }
        if (c.why != null) {
            val wl = label(c.why, 14f, secondaryColor()).apply {
                visibility = if (whyOpen) VISIBLE else GONE
                setLineSpacing(0f, 1.12f)
            }
            val head = button(c.ui("why") + "  ⌄", false) {}
            head.contentDescription = c.ui("why")
            // Toggles in place without a rebuild, but the card height changes, so the height cache
            // is cleared before placing again.
            head.setOnClickListener {
                whyOpen = !whyOpen
                wl.visibility = if (whyOpen) VISIBLE else GONE
                head.text = "${c.ui("why")}  ${if (whyOpen) "⌃" else "⌄"}"
                heights.clear()
                place()
                if (whyOpen) wl.announceForAccessibility(c.why)
            }
            body.addView(head, LinearLayout.LayoutParams(-2, -2).apply {
                gravity = Gravity.START
                marginStart = dp(-8f).toInt()
            })
            body.addView(wl, LinearLayout.LayoutParams(-1, -2))
        }
        if (c.onOpen != null && c.openTitle != null) {
            line(tinted(c.openTitle) { c.onOpen.invoke() }, 6f)
        }
        val scroll = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = true
            addView(body, ViewGroup.LayoutParams(-1, -2))
        }
        // Zero height with weight 1 lets the text scroll when the frame is shorter than the
        // content, while the buttons below stay visible.
        v.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        val advance = button(c.nextTitle, true) { c.onNext() }
        val back = if (c.canBack) button(c.ui("back"), false) { c.onBack() } else null
        // In free mode the skip button moves down next to the back button.
        val lead: View? = when {
            !c.free -> back
            back != null -> LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(back)
                addView(skip, LinearLayout.LayoutParams(-2, -2).apply {
                    marginStart = dp(8f).toInt()
                })
            }

            else -> skip
        }
        // With neither back nor skip for the bottom row, the next button sits alone at the end.
        val nav = if (lead != null) {
            pair(lead, advance, innerWidth, false)
        } else {
            LinearLayout(activity).apply {
                gravity = Gravity.END
                addView(advance)
            }
        }
        v.addView(nav, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(8f).toInt()
        })
        addView(v, LayoutParams(-2, -2))
        // Adds the go-to action only during touch exploration, where the hole is not shown.
        if (talkBack) goToAction(v)
    }

    private var wordsView: TextView? = null

    // Puts two views side by side when they fit, otherwise stacks them.
    private fun pair(a: View, b: View, avail: Float, fill: Boolean): View {
        fun w(v: View): Int {
            v.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            return v.measuredWidth
        }
        // Side by side when both natural widths plus 8 dp fit: 120 + 90 + 8 dp fits in 292 dp.
        // With fill, a takes the spare width; otherwise a spacer pushes b to the end.
        val side = w(a) + w(b) + dp(8f) <= avail
        return LinearLayout(activity).apply {
            orientation = if (side) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            if (side) {
                addView(
                    a,
                    LinearLayout.LayoutParams(if (fill) 0 else -2, -2, if (fill) 1f else 0f)
                )
                if (!fill) addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
                addView(b, LinearLayout.LayoutParams(-2, -2))
            } else {
                // When stacked, fill puts a above b at wrap width; otherwise b goes first at full
                // width and a goes below it.
                addView(if (fill) a else b, LinearLayout.LayoutParams(-1, -2))
                addView(
                    if (fill) b else a,
                    LinearLayout.LayoutParams(if (fill) -2 else -1, -2)
                )
            }
        }
    }

    /**
     * Adds a custom action labelled with the "goTo" text, with "%1$s" replaced by the step title.
     * Running it finds the target, scrolls it into view and moves accessibility focus to it; it
     * returns false when no target is found.
     */
    private fun goToAction(card: View) {
        val c = content ?: return
        val targetId = c.targetId ?: return
        val label = c.ui("goTo").replace("%1\$s", c.title)
        card.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo,
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.addAction(
                    AccessibilityNodeInfo.AccessibilityAction(
                        R.id.relio_coach_go_to,
                        label
                    )
                )
            }

            override fun performAccessibilityAction(
                host: View,
                action: Int,
                args: Bundle?,
            ): Boolean {
                if (action == R.id.relio_coach_go_to) {
                    val found = findTarget(activity.window.decorView, targetId) ?: return false
                    requestOnScreen(found)
                    found.performAccessibilityAction(
                        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                        null
                    )
                    return true
                }
                return super.performAccessibilityAction(host, action, args)
            }
        }
    }

    /**
     * Pill with the capsule text; when asks is set, a small icon drawn on an 18 by 24 grid scaled
     * to the view comes first.
     */
    private fun capsule(text: String, asks: Boolean): View = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply {
            setColor(if (dark) 0xFF444446.toInt() else 0xFFF2F2F7.toInt())
            cornerRadius = dp(12f)
        }
        setPadding(dp(10f).toInt(), dp(4f).toInt(), dp(10f).toInt(), dp(4f).toInt())
        if (asks) addView(
            object : View(activity) {
                private val p = Paint(Paint.ANTI_ALIAS_FLAG)
                override fun onDraw(c: Canvas) {
                    val sx = width / 18f
                    val sy = height / 24f
                    p.color = activity.getColor(R.color.relio_tint)
                    c.drawRoundRect(
                        RectF(3 * sx, 2 * sy, 13 * sx, 22 * sy),
                        6 * sx,
                        6 * sx,
                        p
                    )
                    p.strokeWidth = 1.5f * sx
                    p.style = Paint.Style.STROKE
                    c.drawArc(
                        RectF(7 * sx, 5 * sy, 11 * sx, 9 * sy),
                        0f,
                        -180f,
                        false,
                        p
                    )
                    p.style = Paint.Style.FILL
                }
            },
            LinearLayout.LayoutParams(dp(14f).toInt(), dp(16f).toInt()).apply {
                marginEnd = dp(6f).toInt()
            }
        )
        addView(label(text, 13f, secondaryColor()))
    }

    /**
     * bold switches to the medium sans-serif face; text aligns to the view's start edge.
     */
    private fun label(
        s: String,
        size: Float,
        color: Int,
        bold: Boolean = false,
    ): TextView = PhoneUi.label(activity, s, size, false).apply {
        setTextColor(color)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textAlignment = TEXT_ALIGNMENT_VIEW_START
        PhoneUi.bidi(this)
    }

    /**
     * A plain button on a rounded background of the tint color at alpha 40.
     */
    private fun tinted(text: String, action: () -> Unit): TextView = button(text, false, action)
        .apply {
        val tint = activity.getColor(R.color.relio_tint)
        background = GradientDrawable().apply {
            setColor(Color.argb(40, Color.red(tint), Color.green(tint), Color.blue(tint)))
            cornerRadius = dp(14f)
        }
    }

    /**
     * Filled buttons get a rounded tint background inset 3 dp top and bottom and white text; all
     * get at least a 48 dp touch size.
     */
    private fun button(text: String, filled: Boolean, action: () -> Unit): TextView =
        TextView(activity).apply {
        this.text = text
        textSize = 16f
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(
            if (filled) 0xFFFFFFFF.toInt() else activity.getColor(R.color.relio_tint)
        )
        if (filled) background = InsetDrawable(
            GradientDrawable().apply {
                setColor(activity.getColor(R.color.relio_tint))
                cornerRadius = dp(21f)
            },
            0,
            dp(3f).toInt(),
            0,
            dp(3f).toInt()
        )
        setPadding(
            dp(if (filled) 22f else 8f).toInt(),
            dp(8f).toInt(),
            dp(if (filled) 22f else 8f).toInt(),
            dp(8f).toInt()
        )
        minHeight = dp(48f).toInt()
        minWidth = dp(48f).toInt()
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // Lets accessibility services announce the text view as a button.
        accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo,
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = Button::class.java.name
            }
        }
        setOnClickListener { action() }
    }

    private fun textColor(): Int = activity.getColor(R.color.relio_label)

    private fun secondaryColor(): Int = activity.getColor(R.color.relio_label_secondary)

    /**
     * Each hidden sibling with its earlier accessibility mode, restored by showSiblings().
     */
    private val hiddenSiblings = ArrayList<Pair<View, Int>>()

    // With TalkBack on, hides the rest of the screen so focus stays in the callout.
    private fun hideSiblings() {
        val parent = parent as? ViewGroup ?: return
        for (i in 0 until parent.childCount) {
            val v = parent.getChildAt(i)
            // Already hidden views are skipped, so repeated calls do not record the hidden mode as
            // the one to restore.
            if (v === this || v.importantForAccessibility == IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) {
                continue
            }
            hiddenSiblings.add(v to v.importantForAccessibility)
            v.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
    }

    private fun showSiblings() {
        hiddenSiblings.forEach { (v, mode) -> v.importantForAccessibility = mode }
        hiddenSiblings.clear()
    }

    /**
     * Thin rounded bar filled by step/of: step 2 of 5 fills 40%. of at zero fills it fully, and
     * right-to-left layouts fill from the right.
     */
    inner class ProgressLine(private val step: Int, private val of: Int) :
        View(this@CoachMarkLayer.activity) {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        init {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        override fun onDraw(c: Canvas) {
            val r = height / 2f
            p.color = if (this@CoachMarkLayer.dark) 0xFF48484A.toInt() else 0xFFE5E5EA.toInt()
            c.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, p)
            val filled = width * (if (of > 0) step.toFloat() / of else 1f)
            p.color = activity.getColor(R.color.relio_tint)
            if (layoutDirection == LAYOUT_DIRECTION_RTL) c.drawRoundRect(
                width - filled,
                0f,
                width.toFloat(),
                height.toFloat(),
                r,
                r,
                p
            ) else c.drawRoundRect(
                0f,
                0f,
                filled,
                height.toFloat(),
                r,
                r,
                p
            )
        }
    }

    companion object {
        /**
         * How long seek() keeps polling for a target, in milliseconds.
         */
        private const val SEARCH_MS = 1500L

        /**
         * Depth-first search for the first shown view whose coach tag equals id; subtrees that are
         * not VISIBLE are skipped.
         */
        fun findTarget(root: View, id: String): View? {
            if (root.visibility != VISIBLE) return null
            if (root.getTag(R.id.relio_coach_target) == id && root.isShown) return root
            if (root is ViewGroup) {
                for (i in 0 until root.childCount) {
                    val found = findTarget(root.getChildAt(i), id)
                    if (found != null) return found
                }
            }
            return null
        }
    }
}
