package com.ralvotec.relio.settings

import android.view.View
import android.widget.ScrollView
import android.widget.TextView

/** Fades [title] in while [anchor], the large header, scrolls through the second half
 *  of its height. */
class LargeTitleScroller(
    private val scroll: ScrollView,
    private val anchor: View,
    private val title: TextView,
) {
    fun attach() {
        title.alpha = 0f
        scroll.viewTreeObserver.addOnScrollChangedListener { apply() }
        // Runs once after layout, so the alpha matches the current scroll before the first scroll
        // event.
        anchor.post { apply() }
    }

    private fun apply() {
        val scrolled = scroll.scrollY
        // Height is 0 before layout, so this returns early rather than dividing by zero.
        val height = anchor.height.takeIf { it > 0 } ?: return
        val top = anchor.top
        // With top 0 and height 200, the title stays hidden until scrollY reaches 100 and is fully
        // shown at 200.
        val alpha = ((scrolled - (top + 0.5f * height)) / (0.5f * height)).coerceIn(0f, 1f)
        if (title.alpha != alpha) title.alpha = alpha
        // Left to TalkBack only once the title is more than half visible.
        title.importantForAccessibility =
            if (alpha > 0.5f) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            else View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}
