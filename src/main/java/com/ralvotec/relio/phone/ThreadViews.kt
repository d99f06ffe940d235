package com.ralvotec.relio.phone

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import app.tether.R
import com.ralvotec.relio.PhoneUi

/** A thread body line: the centered status caption or the left-indented
 *  group-sender label. Secondary label color, full width so the ListView
 *  centers / indents it. */
fun threadLine(ctx: Context, centered: Boolean): TextView = PhoneUi.label(ctx, "", 12f, false).apply {
    setTextColor(ctx.getColor(R.color.relio_label_secondary))
    gravity = if (centered) Gravity.CENTER else Gravity.START or Gravity.CENTER_VERTICAL
    // VIEW_START follows the layout direction, so in right-to-left locales the sender label starts
    // at the right.
    textAlignment = if (centered) View.TEXT_ALIGNMENT_CENTER else View.TEXT_ALIGNMENT_VIEW_START
    setPaddingRelative(
        PhoneViews.dp(ctx, 18f),
        PhoneViews.dp(ctx, if (centered) 12f else 4f),
        PhoneViews.dp(ctx, 18f),
        PhoneViews.dp(ctx, if (centered) 6f else 2f),
    )
    // A ListView row needs AbsListView.LayoutParams, and full width lets the gravity center or
    // indent the text across the row.
    layoutParams = AbsListView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    )
}

/** Full list-row width for a separator / caption / sender header item. */
fun fullWidth(v: View): View {
    v.layoutParams = AbsListView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    )
    return v
}
