/*
 * Draws the two-phone connection art and overlays it with invisible touch targets for each side's
 * line, plus a re-scan mark between the phones. Callers push a State through update, which
 * refreshes the drawing on every call but rebuilds target sides, lines, descriptions and mark
 * visibility only when the State differs from the last one. Layout then splits the area into upper
 * and lower halves at the midpoint of the two marks when connected, or into left and right halves
 * around the mark otherwise. Each target opens the shared bubble for its own side, or for both
 * sides while disconnected.
 */
package com.ralvotec.relio.settings

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.FrameLayout

import app.tether.R

import com.ralvotec.relio.PhoneUi

/**
 * The two-phone art. Two full-height targets carry each side's line and open
 * its details; when disconnected and searchable, the mark between the phones
 * re-scans.
 */
class PhonesArt(
    ctx: Context,
    small: Boolean,
    private val artHeight: Int,
    private val bubble: LineBubble,
    private val onTap: (() -> Unit)?,
    private val onSearch: (() -> Unit)? = null,
) : FrameLayout(ctx) {
    val phones = TwoPhones(ctx, small)

    // The mark between the phones doubles as the re-scan control. It only shows
    // while searchable and is disabled while searching.
    private val mark = object : View(ctx) {
        override fun drawableStateChanged() {
            super.drawableStateChanged()
            // Forwards the mark's pressed state to the drawing, so the art shows the press
            // feedback.
            phones.markPressed = isPressed
        }

        // Reported as a button so accessibility services announce the mark as a control.
        override fun getAccessibilityClassName() = Button::class.java.name
    }

    // The two halves carry the per-side descriptions and the details tap.
    private val first = Target(LinkTokens.Side.BLUETOOTH)
    private val second = Target(LinkTokens.Side.WIFI)
    /**
     * The last State applied by update; data-class equality against it lets an identical state
     * skip the target and mark rework.
     */
    private var shown: State? = null

    init {
        clipChildren = false
        addView(phones)
        // Added after the art so the targets and mark sit above it and receive touches; the mark
        // comes last and is topmost.
        listOf(first, second, mark).forEach(::addView)
        mark.contentDescription = ctx.getString(R.string.st_search_again)
        // Without onSearch the mark takes neither clicks nor focus, and update also keeps it GONE
        // in that case.
        mark.isClickable = onSearch != null
        mark.isFocusable = onSearch != null
        if (onSearch != null) mark.setOnClickListener { onSearch() }
        // A long press on the mark opens the broad reading.
        mark.setOnLongClickListener {
            bubble.show(this, LineDetails.Which.BOTH)
            true
        }
        mark.isHapticFeedbackEnabled = false
        // Only the frame itself is hidden from accessibility; its targets and mark stay reachable.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * The four drawing fields are assigned before the equality check, so the art always shows the
     * latest values even when the rest is skipped.
     */
    fun update(s: State) {
        phones.state = s.art
        phones.ready = s.ready
        phones.searchable = s.searchable
        phones.searching = s.searching
        if (s == shown) return
        shown = s
        // The art name "connected_wifi" puts Wi-Fi on the first (upper) target; every other art
        // keeps Bluetooth first.
        val wifiTop = s.art == "connected_wifi"
        first.side = if (wifiTop) LinkTokens.Side.WIFI else LinkTokens.Side.BLUETOOTH
        second.side = if (wifiTop) LinkTokens.Side.BLUETOOTH else LinkTokens.Side.WIFI
        listOf(first, second).forEach { target ->
            val line = s.lines.firstOrNull { it.side == target.side }
            // A side with no matching line hides its target, so that side takes no taps; if
            // several lines share a side, the first one wins.
            target.line = line
            val vis = if (line != null) VISIBLE else GONE
            if (target.visibility != vis) target.visibility = vis
            if (target.contentDescription != line?.spoken) target.contentDescription = line?.spoken
        }
        // The mark shows only when the state is searchable and a search callback exists; while
        // searching it stays visible but disabled.
        val markVis = if (s.searchable && onSearch != null) VISIBLE else GONE
        if (mark.visibility != markVis) mark.visibility = markVis
        mark.isEnabled = !s.searching
        // Side and visibility changes move the split, so a new layout pass is needed.
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // With an exact height the view fills it; otherwise it asks for exactly artHeight.
        val h = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            MeasureSpec.getSize(heightMeasureSpec)
        } else {
            artHeight
        }
        // Every child is measured to the full frame; their real bounds come from onLayout.
        for (i in 0 until childCount) {
            getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
            )
        }
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        // Centres the art vertically: h 300 and artHeight 200 give phoneTop 50, and a height below
        // artHeight gives a negative offset.
        val phoneTop = (h - artHeight) / 2
        phones.layout(0, phoneTop, w, phoneTop + artHeight)

        // Mark points are relative to the art, so y is shifted by phoneTop; x needs no shift
        // because the art starts at 0.
        val (markX, markY) = phones.mark(false)
        val connected = phones.connected
        if (connected) {
            // Split halfway between the two mark centres.
            val splitY = (phoneTop + (markY + phones.mark(true).second) / 2).toInt()
            first.layout(0, 0, w, splitY)
            second.layout(0, splitY, w, h)
        } else {
            // The halves stop at the mark, so a tap never lands on two targets at once.
            val markSize = if (mark.visibility == VISIBLE) PhoneUi.dp(context, 24f) else 0
            val cuX = markX.toInt()
            val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
            // In right-to-left layouts the targets swap, so first takes the right half.
            val leftHalf = if (rtl) second else first
            val rightHalf = if (rtl) first else second
            leftHalf.layout(0, 0, cuX - markSize, h)
            rightHalf.layout(cuX + markSize, 0, w, h)
            val cy = (markY + phoneTop).toInt()
            mark.layout(
                cuX - markSize,
                cy - markSize,
                cuX + markSize,
                cy + markSize,
            )
        }
        // The connected branch never positions the mark, so it is collapsed to zero size here,
        // leaving no hit area from an earlier disconnected layout.
        if (phones.connected) mark.layout(0, 0, 0, 0)
    }

    /**
     * True only for a one-side reading while connected whose side is on the second, lower target;
     * BOTH is tested before sides.single() is called.
     */
    fun opensBelow(which: LineDetails.Which) =
        which != LineDetails.Which.BOTH && phones.connected && which.sides.single() == second.side

    /**
     * Screen position of the mark for [which], with the mark's third value.
     */
    fun markOnScreen(which: LineDetails.Which): Triple<Int, Int, Int> {
        val locs = IntArray(2)
        phones.getLocationOnScreen(locs)
        // A one-side request for the second target's side uses mark(true); BOTH and the first
        // target's side use mark(false).
        val single = which != LineDetails.Which.BOTH && which.sides.single() == second.side
        val (x, y, radius) = phones.mark(single)
        // Adds the art's screen origin to the art-relative point; all three values are truncated
        // to Int.
        return Triple(locs[0] + x.toInt(), locs[1] + y.toInt(), radius.toInt())
    }

    /**
     * Equality over all five fields, the lines list included, decides whether update reworks the
     * targets.
     */
    data class State(
        val art: String,
        val ready: Boolean,
        val searchable: Boolean,
        val searching: Boolean,
        val lines: List<LineDetails.Line>,
    )

    private inner class Target(var side: LinkTokens.Side) : View(context) {
        var line: LineDetails.Line? = null

        init {
            isHapticFeedbackEnabled = false
            isFocusable = true
            // A tap calls onTap when one is given and opens the details only when onTap is null; a
            // long press always opens them.
            setOnClickListener { onTap?.invoke() ?: open() }
            setOnLongClickListener {
                open()
                true
            }
            if (onTap != null) {
                // Mirror the card's press highlight while this half holds the tap.
                setOnTouchListener { _, e ->
                    when (e.actionMasked) {
                        MotionEvent.ACTION_DOWN -> card()?.isPressed = true
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> card()?.isPressed = false
                    }
                    // Returning false lets the touch still reach the click and long-click
                    // listeners.
                    false
                }
            }
        }

        // The nearest clickable ancestor, which shows the press highlight.
        private fun card(): View? {
            // Walks up from the parent and returns null when an ancestor is not a View or none is
            // clickable.
            var p = parent as? View ?: return null
            while (!p.isClickable) p = p.parent as? View ?: return null
            return p
        }

        fun open() {
            // Clears the highlight set on ACTION_DOWN so it does not stay on while the bubble
            // opens.
            if (onTap != null) card()?.isPressed = false
            bubble.show(this@PhonesArt, which())
        }

        private fun which() = when {
            // While disconnected either half opens the combined reading; when connected the
            // target's current side picks it.
            !phones.connected -> LineDetails.Which.BOTH
            side == LinkTokens.Side.BLUETOOTH -> LineDetails.Which.BLUETOOTH
            else -> LineDetails.Which.WIFI
        }

        override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(info)
            info.className = Button::class.java.name
            val l = line
            if (l != null) {
                info.contentDescription = l.spoken
                info.isLongClickable = false
                // Long click is withdrawn from accessibility, and click is re-added with a
                // show-details label.
                info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK)
                // Click is announced as showing the details; the line's own action
                // is offered separately.
                info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
                info.addAction(
                    AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.ACTION_CLICK,
                        context.getString(R.string.rd_show_details),
                    ),
                )
                // The line's own action is offered only when it has a title.
                l.actionTitle?.let {
                    info.addAction(
                        AccessibilityNodeInfo.AccessibilityAction(R.id.relio_line_action, it),
                    )
                }
            }
        }

        override fun performAccessibilityAction(action: Int, args: Bundle?): Boolean =
            when (action) {
                // An accessibility click always opens the details, even where a touch tap would
                // call onTap.
                AccessibilityNodeInfo.ACTION_CLICK -> {
                    open(); true
                }
                // Reports the action as not handled when the target holds no line.
                R.id.relio_line_action -> line?.let {
                    bubble.perform(it.action)
                    true
                } ?: false
                else -> super.performAccessibilityAction(action, args)
            }
    }
}
