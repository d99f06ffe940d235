package com.ralvotec.relio.settings

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView

import com.ralvotec.relio.PhoneUi

/**
 * The bubble that opens from the two-phone art: the reading of one side's line (or both), each
 * with the action it offers. It follows the page's live link state while it is open, and sits
 * where [BubblePlace] puts it, pointing at the art's mark.
 */
class LineBubble(private val page: SettingsPage) {

    private var input = LinkTokens.Input()
    private var popup: PopupWindow? = null
    private var which = LineDetails.Which.BOTH
    private var shown: List<LineDetails.Line> = emptyList()
    private var art: PhonesArt? = null

    /** The page's latest link state; an open bubble is redrawn when its lines changed. */
    fun update(i: LinkTokens.Input) {
        input = i
        val a = art ?: return
        if (popup == null) return
        val now = lines()
        // With no lines left (paused or unpaired), there is nothing to read.
        if (now.isEmpty()) dismiss() else if (now != shown) show(a, which)
    }

    fun dismiss() {
        popup?.dismiss()
        popup = null
        art = null
    }

    private fun lines(): List<LineDetails.Line> =
        LineDetails.lines(page, input).filter { it.side in which.sides }

    /** Opens the bubble for [which] at [art]'s mark, in place of any bubble already open. */
    fun show(art: PhonesArt, which: LineDetails.Which) {
        popup?.dismiss()
        popup = null
        this.which = which
        this.art = art
        val list = lines()
        shown = list
        if (list.isEmpty()) return
        val ui = page.ui
        val a = page.activity
        val box = PhoneUi.column(a).apply {
            setPaddingRelative(ui.dp(16f), ui.dp(12f), ui.dp(16f), ui.dp(12f))
            background = PhoneUi.shape(ui.surface, 14f, a)
            elevation = ui.dp(8f).toFloat()
        }
        for (l in list) {
            box.addView(PhoneUi.label(a, l.title, 15f, true).apply { setTextColor(ui.label) })
            box.addView(PhoneUi.label(a, l.state, 15f, false).apply { setTextColor(ui.secondary) })
            l.reason?.let { box.addView(PhoneUi.label(a, it, 13f, false).apply { setTextColor(ui.secondary) }) }
            l.actionTitle?.let { t ->
                box.addView(ui.textButton(t, ui.tint) { perform(l.action) }, LinearLayout.LayoutParams(-2, -2))
            }
        }
        val root = a.window.decorView
        val edge = ui.dp(16f)
        val arrow = ui.dp(8f)
        val width = root.width - 2 * edge
        box.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val origin = IntArray(2).also { root.getLocationOnScreen(it) }
        val (markX, markY, radius) = art.markOnScreen(which)
        val insets = root.rootWindowInsets
        val place = BubblePlace.make(
            width, box.measuredHeight, markX - origin[0], markY - origin[1], radius,
            root.width, root.height, insets?.stableInsetTop ?: 0, insets?.stableInsetBottom ?: 0,
            edge, ui.dp(4f), arrow, art.opensBelow(which),
        )
        // The arrow is a turned square half tucked under the box, on the side facing the mark.
        val point = View(a).apply {
            background = ColorDrawable(ui.surface)
            rotation = 45f
            elevation = ui.dp(8f).toFloat()
        }
        val frame = FrameLayout(a)
        frame.addView(ScrollView(a).apply { addView(box) }, FrameLayout.LayoutParams(-1, place.height).apply {
            topMargin = if (place.below) arrow else 0
        })
        // BubblePlace measures from the left, in either direction.
        frame.addView(point, FrameLayout.LayoutParams(2 * arrow, 2 * arrow, Gravity.LEFT or Gravity.TOP).apply {
            leftMargin = place.arrowX - arrow
            topMargin = if (place.below) 0 else place.height - arrow
        })
        point.translationZ = 1f
        popup = PopupWindow(frame, width, place.height + arrow, true).apply {
            setBackgroundDrawable(ColorDrawable(0))
            isOutsideTouchable = true
            setOnDismissListener { if (popup === this) { popup = null; this@LineBubble.art = null } }
            showAtLocation(root, Gravity.NO_GRAVITY, origin[0] + place.x,
                origin[1] + place.y - if (place.below) arrow else 0)
        }
    }

    /** Runs a line's action from the bubble or from the art's accessibility action. */
    fun perform(action: LinkTokens.Action) {
        dismiss()
        LineDetails.perform(page, action)
    }
}
