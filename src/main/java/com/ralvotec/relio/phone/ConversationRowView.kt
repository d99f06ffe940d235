package com.ralvotec.relio.phone

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.tether.R
import com.ralvotec.relio.PhoneUi

/**
 * One conversation of the messages list, seated on a [CardRowDrawable]: the unread dot, the
 * avatar, the title with its marks (failed send, pinned, alerts hidden, SIM) and time, and two
 * lines of the newest message, or of the draft.
 */
class ConversationRowView(ctx: Context) : LinearLayout(ctx) {
    val card = CardRowDrawable(ctx)
    private val dot = PhoneViews.unreadDot(ctx)
    private val avatar = AvatarView(ctx)
    private val name = PhoneUi.label(ctx, "", 17f, false)
    private val marks = PhoneUi.row(ctx)
    private val time = PhoneUi.label(ctx, "", 15f, false)
    private val text = PhoneUi.label(ctx, "", 15f, false)

    private fun dp(v: Float) = PhoneViews.dp(context, v)

    init {
        gravity = Gravity.CENTER_VERTICAL
        setPaddingRelative(dp(6f), dp(10f), dp(16f), dp(10f))
        minimumHeight = dp(76f)
        // 6 padding + 16 dot slot + 44 avatar + 12 margin: the separator starts under the text.
        card.separatorInset = dp(78f)
        background = card
        // The dot is centred in a slot of its own.
        addView(FrameLayout(ctx).apply { addView(dot, FrameLayout.LayoutParams(dp(9f), dp(9f), Gravity.CENTER)) },
            LayoutParams(dp(16f), dp(16f)))
        addView(avatar, LayoutParams(dp(44f), dp(44f)).apply { marginEnd = dp(12f) })

        val stack = PhoneUi.column(ctx)
        addView(stack, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val head = PhoneUi.row(ctx)
        name.typeface = PhoneViews.medium()
        name.setTextColor(ctx.getColor(R.color.relio_label))
        name.maxLines = 1
        name.ellipsize = TextUtils.TruncateAt.END
        name.textDirection = TEXT_DIRECTION_FIRST_STRONG_LTR
        name.textAlignment = TEXT_ALIGNMENT_VIEW_START
        // The title takes what the marks and the time leave, so a long one ellipsizes.
        head.addView(name, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        head.addView(marks, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        time.setTextColor(ctx.getColor(R.color.relio_label_secondary))
        time.maxLines = 1
        head.addView(time, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = dp(6f) })
        stack.addView(head)
        text.setTextColor(ctx.getColor(R.color.relio_label_secondary))
        text.maxLines = 2
        text.ellipsize = TextUtils.TruncateAt.END
        text.textDirection = TEXT_DIRECTION_FIRST_STRONG_LTR
        text.textAlignment = TEXT_ALIGNMENT_VIEW_START
        text.lineHeight = PhoneViews.sp(ctx, 20f)
        text.setPadding(0, dp(3f), 0, 0)
        stack.addView(text)
    }

    fun bind(row: ConversationRow, rc: RowContext, first: Boolean, last: Boolean, now: Long) {
        card.place(first, last)
        val c = row.c
        val title = conversationTitle(c, rc)
        val (initials, photo) = conversationAvatar(c, title, rc.book)
        avatar.show(initials, photo)
        name.text = title
        // INVISIBLE keeps the slot, so read and unread rows line up.
        dot.visibility = if (row.showsUnread) VISIBLE else INVISIBLE
        time.text = PhoneDates.row(context, c.date, now)

        val failed = c.failed || c.key in rc.failed
        val sim = SimLines.mark(c.sub, rc.lines)
        marks.removeAllViews()
        if (failed) mark(R.drawable.relio_phone_alert, R.color.relio_red)
        if (row.pinned) mark(R.drawable.relio_phone_pin, R.color.relio_label_secondary)
        if (row.muted) mark(R.drawable.relio_phone_muted, R.color.relio_label_secondary)
        sim?.let { marks.addView(PhoneViews.simMark(context, it), LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(6f) }) }

        val snippet = c.snippet.ifEmpty {
            if (c.attachment) context.getString(R.string.pa_multimedia_message) else ""
        }
        // A draft stands in for the newest message, its prefix in red.
        text.text = row.draft?.let { draft ->
            val prefix = context.getString(R.string.pa_draft_prefix)
            SpannableStringBuilder("$prefix ${PhoneText.snippet(draft)}").apply {
                setSpan(ForegroundColorSpan(context.getColor(R.color.relio_red)), 0, prefix.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } ?: snippet

        contentDescription = PhoneViews.spoken(context, listOf(
            title,
            if (row.showsUnread) context.getString(R.string.relio_unread) else null,
            if (failed) context.getString(R.string.pa_not_delivered) else null,
            text.text,
            if (row.muted) context.getString(R.string.pa_alerts_hidden) else null,
            sim?.let { context.getString(R.string.pa_sim_spoken, it) },
            time.text,
        ))
    }

    private fun mark(icon: Int, tint: Int) {
        marks.addView(ImageView(context).apply {
            setImageDrawable(PhoneViews.glyph(context, icon, context.getColor(tint)))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(dp(14f), dp(14f)).apply { marginStart = dp(5f) })
    }
}
