package com.ralvotec.relio.phone

import android.graphics.Insets
import android.view.View
import android.view.WindowInsets
import kotlin.math.max

/** Window-inset handling shared across screens: system bars and display
 * cutout become root padding, and the keyboard height is reported. */
object PhoneInsets {

    /** Pads [root] for the insets (added to the view's base padding) and reports
     * the IME height above the bottom bar inset. */
    fun apply(root: View, onKeyboard: (Int) -> Unit) {
        // The base padding is captured once, so each insets pass adds to it instead of stacking on
        // earlier padding.
        val base = root.paddingLeft to root.paddingTop to
            (root.paddingRight to root.paddingBottom)
        root.setOnApplyWindowInsetsListener { v, w ->
            val b: Insets = w.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
            )
            val ime: Insets = w.getInsets(WindowInsets.Type.ime())
            v.setPadding(
                base.first.first + b.left, base.first.second + b.top,
                base.second.first + b.right, base.second.second + b.bottom,
            )
            // The IME inset includes the bar area. For example, a 900 IME with a 120 bar reports
            // 780, and 0 when hidden.
            onKeyboard(max(0, ime.bottom - b.bottom))
            // Consuming stops child views from padding for the same insets again.
            WindowInsets.CONSUMED
        }
        root.requestApplyInsets()
    }
}
