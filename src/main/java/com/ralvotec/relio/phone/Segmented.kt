/*
 * Builds a row of text segments over a rounded track, one per label, and keeps which index is
 * selected. Taps go through select, which restyles every segment, and only then call onSelect.
 * Calling select directly restyles the segments without calling back.
 */
package com.ralvotec.relio.phone

import android.app.Activity
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import app.tether.R
import com.ralvotec.relio.PhoneUi

/** A segmented control: a recessed track in the tertiary fill with a raised
 * thumb under the selection, its segments sharing the parent's width equally. */
class Segmented(a: Activity, labels: List<String>, selected: Int, private val onSelect: (Int) -> Unit) {
  val view = LinearLayout(a).apply {
    background = PhoneUi.shape(a.getColor(R.color.relio_fill_tertiary), 9f, a)
    PhoneViews.dp(a, 2f).let { p -> setPadding(p, p, p, p) }
  }
  private val items = ArrayList<TextView>()
  var selected = selected
    private set

  init {
    labels.forEachIndexed { i, label ->
      val tab = PhoneUi.label(a, label, 13f, false).apply {
        typeface = PhoneViews.medium()
        setTextColor(a.getColor(R.color.relio_label))
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        isFocusable = true
        minHeight = PhoneViews.dp(a, 36f)
        // A tap on the segment already selected does nothing, so onSelect fires only on a real
        // change, after selected is updated.
        setOnClickListener { if (i != this@Segmented.selected) { select(i); onSelect(i) } }
      }
      PhoneViews.role(tab, RadioButton::class.java.name)
      items += tab
      view.addView(tab, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    select(selected)
  }

  fun select(index: Int) {
    selected = index
    // An index outside the labels still becomes selected but leaves every segment unhighlighted.
    items.forEachIndexed { i, tab ->
      val on = i == index
      tab.background =
        if (on) PhoneUi.shape(tab.context.getColor(R.color.relio_segment_thumb), 7f, tab.context) else null
      tab.elevation = if (on) PhoneViews.dp(tab.context, 1.5f).toFloat() else 0f
      tab.isSelected = on
    }
  }
}
