package com.ralvotec.relio.phone

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

import app.tether.R

/**
 * Link handling for message text. After a long press on the text, the
 * finger lifting (or the gesture being cancelled) is swallowed, so the
 * long press does not also open a link.
 */
object BubbleLinks : LinkMovementMethod() {
    /** Marks [v] as long-pressed, so the end of this gesture opens no link. */
    fun held(v: TextView) {
        // The mark lives on the view, so it stays put until this gesture's lift or cancel clears
        // it, or the next touch-down does.
        v.setTag(R.id.relio_phone_link_held, true)
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // A new touch starts unmarked, so a mark left by an earlier gesture never swallows
            // this one's lift.
            widget.setTag(R.id.relio_phone_link_held, null)
        }
        if (
            (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) &&
            widget.getTag(R.id.relio_phone_link_held) == true
        ) {
            // The tap that came with the long-press is spent; a tap on
            // the text on its own may still mean what it always meant.
            widget.setTag(R.id.relio_phone_link_held, null)
            Selection.removeSelection(buffer)
            // Consuming the lift here keeps LinkMovementMethod from seeing it, so it opens no
            // link. Clearing the selection leaves no link highlighted.
            return true
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
