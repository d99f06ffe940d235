/*
 * Builds a horizontal row with a 36dp avatar and a weighted text column that holds a single-line
 * name above an optional single-line secondary line. In card mode the background is the
 * CardRowDrawable in fill, and its corner rounding follows the first and last flags passed to
 * bind. Otherwise a StateListDrawable shows the pressed colour, and the row gets AbsListView
 * layout params for placement in a list. bind fills the row from a contact and bindNumber fills it
 * from a raw number. Each of them sets the text, visibility, text direction and description, so
 * the view can be reused from row to row.
 */
package com.ralvotec.relio.phone

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.PhoneUi

/**
 * One address-book row: avatar · name over a secondary line. As a card row it
 * draws a [CardRowDrawable]; otherwise a plain pressed-state background.
 */
internal class ContactRowView(ctx: Context, private val card: Boolean) : LinearLayout(ctx) {

    val fill = CardRowDrawable(ctx)
    private val avatar = AvatarView(ctx)
    private val name = PhoneUi.label(ctx, "", 17f, false)
    private val sub = PhoneUi.label(ctx, "", 15f, false)

    init {
        gravity = Gravity.CENTER_VERTICAL
        setPaddingRelative(dp(16f), dp(8f), dp(16f), dp(8f))
        minimumHeight = dp(56f)
        // 64dp is the 16dp start padding plus the 36dp avatar plus the 12dp margin, which lines
        // the separator up with the start of the text column.
        fill.separatorInset = dp(64f) // hairline starts after the avatar
        if (card) {
            background = fill
        } else {
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(ctx.getColor(R.color.relio_cell_pressed)))
                // An empty state set matches every state, and StateListDrawable picks the first
                // match, so this entry has to come after the pressed entry.
                addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
            }
            layoutParams = AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        addView(avatar, LayoutParams(dp(36f), dp(36f)).apply { marginEnd = dp(12f) })
        val texts = PhoneUi.column(ctx)
        // A width of 0 with weight 1 gives the text column all the remaining width, so long text
        // ellipsizes instead of widening the row.
        addView(texts, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        name.setTextColor(ctx.getColor(R.color.relio_label))
        name.maxLines = 1
        name.ellipsize = TextUtils.TruncateAt.END
        name.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        texts.addView(name)
        sub.setTextColor(ctx.getColor(R.color.relio_label_secondary))
        sub.maxLines = 1
        sub.ellipsize = TextUtils.TruncateAt.END
        sub.setPadding(0, dp(2f), 0, 0)
        sub.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        texts.addView(sub)
    }

    private fun dp(v: Float) = PhoneViews.dp(context, v)

    fun bind(e: ContactEntry, second: String?, first: Boolean, last: Boolean) {
        // The corner flags only become visible when card is true, because otherwise fill is not
        // the background.
        fill.place(first, last)
        avatar.show(e.name, e.photo)
        name.text = e.name
        name.textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR // falls back to LTR when the name has no strong characters
        sub.text = second ?: ""
        // The secondary line is hidden when it is null or empty, so only the name takes up height
        // in the column.
        sub.visibility = if (second.isNullOrEmpty()) View.GONE else View.VISIBLE
        // listOfNotNull drops a null secondary line, so in that case the description is just the
        // name.
        contentDescription = listOfNotNull(e.name, second).joinToString(", ")
    }

    fun bindNumber(number: String, second: String) {
        // A standalone number row is drawn as one card, with all four corners rounded and no
        // separator.
        fill.place(true, true)
        avatar.show(null)
        name.text = number
        name.textDirection = View.TEXT_DIRECTION_LTR // keep the number in order in any UI language
        sub.text = second
        sub.visibility = View.VISIBLE
        contentDescription = "$number, $second"
    }
}
