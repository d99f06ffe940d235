/*
 * Builds a vertical favorites cell with a 68dp avatar above a centered line that holds an 8dp
 * unread dot and a one-line, end-ellipsized name. bind fills the cell from a ConversationRow and
 * RowContext, setting the title, avatar, dot visibility and spoken description together.
 */
package com.ralvotec.relio.phone

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

import app.tether.R

import com.ralvotec.relio.PhoneUi

/** The favorites strip cell. */
class PinnedTile(ctx: Context) : LinearLayout(ctx) {

    private val avatar = AvatarView(ctx)
    private val dot = PhoneViews.unreadDot(ctx)
    private val name = PhoneUi.label(ctx, "", 13f, false).apply {
        setTextColor(ctx.getColor(R.color.relio_label))
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(4f), dp(8f), dp(4f), dp(8f))
        addView(avatar, LayoutParams(dp(68f), dp(68f)))
        // The dot and the name share one centered row, so the dot sits just before the name; the
        // row spans the full width, 6dp below the avatar.
        val line = PhoneUi.row(ctx).apply {
            gravity = Gravity.CENTER
            addView(dot, LayoutParams(dp(8f), dp(8f)).apply { marginEnd = dp(4f) })
            addView(name, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        addView(line, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6f) })
        isFocusable = true
        background = PhoneUi.shape(0, 16f, ctx)
    }

    private fun dp(v: Float) = PhoneViews.dp(context, v)

    fun bind(r: ConversationRow, rc: RowContext) {
        val conversation = r.c
        val title = conversationTitle(conversation, rc)
        // The avatar is resolved from the same title that the label shows, together with the
        // contact book.
        val pair = conversationAvatar(conversation, title, rc.book)
        avatar.show(pair.first, pair.second)
        name.text = title
        // GONE, not INVISIBLE, lets the row collapse, so names without an unread state stay
        // centered.
        dot.visibility = if (r.showsUnread) VISIBLE else GONE
        // Spoken as a pinned conversation, plus its unread state.
        contentDescription = listOfNotNull(
            context.getString(R.string.pa_pinned_spoken, title),
            if (r.showsUnread) context.getString(R.string.relio_unread) else null
        ).joinToString(", ")
    }
}
