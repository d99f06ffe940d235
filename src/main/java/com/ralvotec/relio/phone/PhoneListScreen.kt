package com.ralvotec.relio.phone

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.phone.PhoneViews.dp
import com.ralvotec.relio.settings.RelioTabBar

import kotlin.math.max

/*
 * A grouped list page with a collapsing large title: a pinned bar with leading and trailing
 * button slots and an inline title, over a list whose header column (holding the large title)
 * is drawn on top of the list and scrolls away with its first row. As the large title leaves,
 * the inline title in the bar fades in.
 */
class PhoneListScreen(val activity: Activity, title: String, bottomClearanceDp: Float) {

    /**
     * The page's outermost view. It holds one column: the call bar, the button bar, then the list
     * with the header drawn over it.
     */
    val root = FrameLayout(activity)

    /** The call bar pinned at the top of the page. */
    val callBar = CallBar(activity)

    // The pinned bar: leading and trailing button slots around the inline title.
    private val bar = FrameLayout(activity)
    private val start = LinearLayout(activity)
    private val end = LinearLayout(activity)
    val list = ListView(activity)
    val header: LinearLayout = HeaderColumn(activity, list)
    private val spacer = View(activity)
    private val footer = FrameLayout(activity)
    /**
     * The minimum outer inset, 16dp, for the bar slots, the list and the header. The layout
     * listener widens it on wide screens.
     */
    private val side = dp(activity, 16f)

    /** Bottom padding the list keeps clear while no keyboard is up. */
    private var clearance = dp(activity, bottomClearanceDp)

    /** Current keyboard height in px, 0 when hidden. */
    private var keyboard = 0

    private fun hideKeyboard() {
        // Only a focused EditText is dismissed. Any other focus is left alone.
        val f = activity.currentFocus as? EditText ?: return
        (activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(f.windowToken, 0)
        // Focus is cleared after hiding, so the field does not keep a caret once the keyboard is
        // gone.
        f.clearFocus()
    }

    /**
     * Positions are the list's own, so the spacer header row counts as position 0.
     */
    var onScrolled: ((first: Int, visible: Int, total: Int) -> Unit)? = null
    private val inline: TextView

    /**
     * The large title. It sits in the header column and scrolls away with it; the inline title
     * in the bar fades in as it goes.
     */
    val largeTitle: TextView

    init {
        root.setBackgroundColor(activity.getColor(R.color.relio_bg_grouped))
        PhoneUi.bidi(root)

        val column = PhoneUi.column(activity)
        root.addView(column, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        column.addView(callBar.view, LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 44f)))

        // The inline title, hidden until the large title scrolls under the bar.
        inline = PhoneUi.label(activity, title, 17f, false).apply {
            typeface = PhoneViews.medium()
            setTextColor(activity.getColor(R.color.relio_label))
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // Starts fully transparent. follow() sets the alpha once the large title has a height.
            alpha = 0f
            // Wide side padding keeps the title clear of the bar's buttons.
            val inset = dp(activity, 116f)
            setPadding(inset, 0, inset, 0)
            // Kept out of accessibility because the large title already carries the same text.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        bar.addView(inline, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        start.gravity = Gravity.CENTER_VERTICAL
        end.gravity = Gravity.CENTER_VERTICAL
        bar.addView(
            start,
            FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.START).apply {
                marginStart = side
            }
        )
        bar.addView(
            end,
            FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.END).apply {
                marginEnd = side
            }
        )
        column.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 54f)))

        // The large title is announced as a heading.
        largeTitle = PhoneUi.label(activity, title, 34f, true).apply {
            setTextColor(activity.getColor(R.color.relio_label))
            setPaddingRelative(0, dp(activity, 4f), dp(activity, 2f), dp(activity, 8f))
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            isAccessibilityHeading = true
        }
        header.apply {
            addView(largeTitle, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            setPadding(side, 0, side, 0)   // the header carries the same outer inset as the list.
        }

        list.apply {
            // A real id is needed so that the header's accessibilityTraversalBefore can point at
            // the list.
            id = View.generateViewId()
            // The header is read before the list it is drawn over.
            header.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            header.accessibilityTraversalBefore = id
            overScrollMode = View.OVER_SCROLL_NEVER
            divider = null
            dividerHeight = 0
            selector = ColorDrawable(Color.TRANSPARENT)
            isVerticalScrollBarEnabled = false
            // Rows scroll into the bottom padding instead of being cut off at it.
            clipToPadding = false
            setPadding(side, 0, side, clearance)
            cacheColorHint = 0
            setBackgroundColor(activity.getColor(R.color.relio_bg_grouped))

            // The spacer is the list's first header view, kept as tall as the overlaid header so
            // the first row starts below it.
            spacer.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // The spacer starts at 1px until the header is measured and its height is copied over.
            spacer.layoutParams = AbsListView.LayoutParams(MATCH_PARENT, 1)
            // Not selectable, so the spacer and footer take no clicks or focus as rows.
            addHeaderView(spacer, null, false)
            addFooterView(footer, null, false)
            setHeaderDividersEnabled(false)
            setFooterDividersEnabled(false)

            // Keeps the header following the scroll and reports it to onScrolled.
            setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(v: AbsListView, scrollState: Int) {
                    // Only a drag hides the keyboard, not a fling.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) hideKeyboard()
                }

                override fun onScroll(v: AbsListView, first: Int, visible: Int, total: Int) {
                    follow()
                    onScrolled?.invoke(first, visible, total)
                }
            })

            // Centres the content in a band at most 640dp wide, never inset less than the side
            // margin; re-derived on every layout so it follows rotation.
            addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
                val side = maxOf(side, (right - left - dp(activity, 640f)) / 2)
                // Example: at 1000px wide with 640dp at 640px, the inset is (1000 - 640) / 2 =
                // 180. At 360px it is negative, so the minimum inset applies. The padding change
                // is posted because it is made from inside a layout pass.
                if (getPaddingLeft() != side) post {
                    setPadding(side, 0, side, getPaddingBottom())
                    header.setPadding(side, 0, side, 0)
                }
                follow()
            }
        }

        // Clipping keeps the header from drawing over the bar above while it is translated upward.
        val content = FrameLayout(activity).apply { clipChildren = true }
        // The header is added after the list so it is drawn over it.
        content.addView(list, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        content.addView(
            header, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP)
        )
        // Weight 1 gives this area all height left under the 44dp call bar and the 54dp bar.
        column.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // Keeps the spacer as tall as the header, resizing it only when the height changes.
        header.addOnLayoutChangeListener { _, _, top, _, bot, _, oTop, _, oBot ->
            val h = bot - top
            // The spacer's height is also checked, so it is resized even when the header's height
            // has not changed.
            if (h != oBot - oTop || spacer.layoutParams.height != h) {
                // The spacer never goes below 1px, even for a header of height 0.
                spacer.layoutParams = AbsListView.LayoutParams(MATCH_PARENT, max(1, h))
                spacer.requestLayout()
            }
            follow()
        }
    }

    /**
     * Moves the header with the list's first row, hides it once it has scrolled fully off, and
     * fades in the inline title as the large title passes under the bar.
     */
    private fun follow() {
        val pass: Float
        // Past position 0 the spacer is off screen, so the header is treated as fully scrolled
        // away.
        if (list.firstVisiblePosition <= 0) {
            // With a filled adapter but no child views yet, the header counts as scrolled off;
            // otherwise the spacer's offset is how far the header has moved.
            val adapter = list.adapter
            pass = if (list.childCount == 0 && (adapter?.count ?: 0) > 0) header.height.toFloat()
            else -((list.getChildAt(0)?.takeIf { it === spacer }?.top) ?: 0).toFloat()
        } else pass = header.height.toFloat()

        // follow() runs on every scroll and layout, so properties are written only when they
        // change, to avoid redundant invalidation.
        if (header.translationY != -pass) header.translationY = -pass
        // INVISIBLE rather than GONE, so the header keeps its size.
        val s = if (pass >= header.height && header.height > 0) View.INVISIBLE else View.VISIBLE
        if (header.visibility != s) header.visibility = s

        val range = largeTitle.height
        // Before the large title is laid out there is no range, and the inline alpha is left as it
        // is.
        if (range <= 0) return
        // The inline title fades in while the lower half of the large title scrolls out.
        val t = (pass - largeTitle.top - range * .5f) / (range * .5f)
        val a = t.coerceIn(0f, 1f)
        if (inline.alpha != a) inline.alpha = a
    }

    /*
     * Leading and trailing bar slots; RTL mirrors them through START/END.
     */
    fun addStart(v: View) = start.addView(
        v, LinearLayout.LayoutParams(dp(activity, 44f), dp(activity, 44f)).apply {
            marginEnd = dp(activity, 8f)
        }
    )

    fun addEnd(v: View) = end.addView(
        v, LinearLayout.LayoutParams(dp(activity, 44f), dp(activity, 44f)).apply {
            marginStart = dp(activity, 8f)
        }
    )

    fun title(text: String) {
        // Both titles always change together. Resetting the same text is a no-op.
        if (largeTitle.text.toString() != text) {
            largeTitle.text = text
            inline.text = text
        }
    }

    /** Sets the bottom padding the list keeps clear; applied now unless the keyboard is up. */
    fun clearance(px: Int) {
        clearance = px
        // clipToPadding follows the tab bar's compact height.
        list.setClipToPadding(RelioTabBar.compactHeight(activity))
        // While the keyboard is up, only the stored value changes. keyboard(0) applies it later.
        // The top padding is always reset to 0.
        if (keyboard == 0) list.setPadding(list.paddingLeft, 0, list.paddingRight, px)
    }

    /**
     * Pads the list above the keyboard, or back to the clearance when the keyboard closes.
     */
    fun keyboard(px: Int) {
        // A repeated height does nothing, so the list is not padded again.
        if (keyboard == px) return
        keyboard = px
        // Example: an 800px keyboard gives 800 + 12dp of bottom padding, which keeps the last row
        // a little above it.
        list.setPadding(
            list.paddingLeft, 0, list.paddingRight,
            if (px > 0) px + dp(activity, 12f) else clearance
        )
    }

    /** Shows a text line in the footer, or clears it when text is null. */
    fun empty(text: String?) {
        // Cleared first, so the footer never holds more than one view.
        footer.removeAllViews()
        if (text != null) footer.addView(
            PhoneViews.emptyLine(activity, text), FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
    }

    /** Shows the given view in the footer, or clears it when null. */
    fun emptyView(v: View?) {
        footer.removeAllViews()
        if (v != null) footer.addView(v, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
}
