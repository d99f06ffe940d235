package com.ralvotec.relio

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** The texts a screen shows, in view order. */
internal fun texts(root: View): List<String> = when {
    root.visibility != View.VISIBLE -> emptyList()
    root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
    root is TextView -> listOfNotNull(root.text?.toString()?.takeIf { it.isNotBlank() })
    else -> emptyList()
}

/** Taps the row or button that shows [text], as a finger would, and runs what the main thread has due. */
internal fun tap(root: View, text: String) {
    fun find(v: View): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text?.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var v: View? = find(root) ?: error("\"$text\" is not on screen: ${texts(root)}")
    while (v != null && !v.isClickable) v = v.parent as? View
    v!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
