package com.ralvotec.relio.phone

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.ListView
import kotlin.math.abs

/**
 * A vertical column that hands vertical drags over to [list]: once a move
 * passes the touch slop and is more vertical than horizontal, the column
 * replays the down event into the list and forwards the rest of the gesture.
 */
internal class HeaderColumn(ctx: Context, private val list: ListView) : LinearLayout(ctx) {
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L
    private var scrolling = false
    private val at = IntArray(2)

    init { orientation = VERTICAL }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX; downY = e.rawY; downTime = e.downTime; scrolling = false
            }
            MotionEvent.ACTION_MOVE -> if (!scrolling) {
                val dy = abs(e.rawY - downY)
                // Only vertical drags past the slop are claimed; taps and horizontal moves stay
                // with the children.
                if (dy > slop && dy > abs(e.rawX - downX)) {
                    scrolling = true
                    list.getLocationOnScreen(at)
                    // Screen coordinates are converted to the list's own coordinates, which
                    // list.onTouchEvent expects.
                    val x = downX - at[0]
                    val y = downY - at[1]
                    // The synthetic DOWN reuses the original down time and point, so the list
                    // treats the later moves as one gesture that started at the first touch.
                    MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0)
                        .also { list.onTouchEvent(it); it.recycle() }
                    // Returning true steals the gesture. Children then receive a cancel, and the
                    // rest arrives in onTouchEvent.
                    return true
                }
            }
        }
        return false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!scrolling) return false
        list.getLocationOnScreen(at)
        MotionEvent.obtain(e).also {
            it.setLocation(e.rawX - at[0], e.rawY - at[1])
            list.onTouchEvent(it)
            it.recycle()
        }
        // The hand-off lasts until the gesture ends.
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL)
            scrolling = false
        return true
    }
}
