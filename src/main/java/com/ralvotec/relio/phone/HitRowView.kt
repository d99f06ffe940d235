package com.ralvotec.relio.phone

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.LinearLayout
import android.widget.TextView
import app.tether.R
import com.ralvotec.relio.PhoneUi

/**
 * One grouped-list row of search results: avatar, name, time, and the snippet
 * of the found message with the match **bolded in full-strength label**.
 *
 * The row is seated on a [CardRowDrawable].
 */
class HitRowView(ctx: Context) : android.widget.LinearLayout(ctx) {
    val card = CardRowDrawable(ctx)
    private val avatar = AvatarView(ctx)
    private val name = PhoneUi.label(ctx, "", 17f, false)
    private val time = PhoneUi.label(ctx, "", 15f, false)
    private val text = PhoneUi.label(ctx, "", 15f, false)

    private fun dp(v: Float) = PhoneViews.dp(context, v)

    init {
        gravity = android.view.Gravity.CENTER_VERTICAL
        setPaddingRelative(dp(16f), dp(10f), dp(16f), dp(10f))
        minimumHeight = dp(68f)
        // 68 = 16 padding + 40 avatar + 12 margin, so the separator starts under the text column.
        card.separatorInset = dp(68f)
        background = card
        addView(avatar, LayoutParams(dp(40f), dp(40f)).apply { marginEnd = dp(12f) })

        val stack = PhoneUi.column(ctx)
        addView(stack, LayoutParams(0, -2, 1f))
        val head = PhoneUi.row(ctx)
        name.setTextColor(ctx.getColor(R.color.relio_label))
        name.maxLines = 1
        name.ellipsize = TextUtils.TruncateAt.END
        name.textAlignment = TEXT_ALIGNMENT_VIEW_START
        // The name takes only the leftover width, so a long name ellipsizes instead of pushing the
        // time out of the row.
        head.addView(name, LayoutParams(0, -2, 1f))
        time.setTextColor(ctx.getColor(R.color.relio_label_secondary))
        head.addView(time, LayoutParams(-2, -2).apply { marginStart = dp(8f) })
        stack.addView(head)
        text.setTextColor(ctx.getColor(R.color.relio_label_secondary))
        text.maxLines = 2
        text.ellipsize = TextUtils.TruncateAt.END
        text.textDirection = TEXT_DIRECTION_FIRST_STRONG_LTR
        text.textAlignment = TEXT_ALIGNMENT_VIEW_START
        text.setPadding(0, dp(2f), 0, 0)
        stack.addView(text)
    }

    /**
     * Bind one hit, resolving the contact by `m.address`.
     */
    fun bind(m: Msg, query: String, rc: RowContext, first: Boolean, last: Boolean, now: Long) {
        card.place(first, last)
        val c = rc.book.find(m.address)
        val who = c?.name ?: rc.display(m.address)
        // A non-contact gets a label only when its address passes hasLetter; otherwise the avatar
        // gets null.
        avatar.show(c?.name ?: m.address.takeIf { AddressKeys.hasLetter(it) }, c?.photo)
        name.text = who
        time.text = PhoneDates.row(context, m.date, now)
        text.text = around(m.body, query)
        // Spoken order is name, snippet, then time.
        contentDescription = listOf(who, text.text, time.text).joinToString(", ")
    }

    /** A short window around the match with it bolded. Built directly around
     * the match rather than a slice of a whole-body preview, so a match deep in
     * a long message is still on screen. */
    private fun around(body: String, query: String): CharSequence {
        // Whitespace runs collapse to single spaces, so line breaks don't use up the two visible
        // lines. All offsets below refer to this flattened text.
        val flat = body.replace(Regex("\\s+"), " ")
        val at = AddressKeys.fold(flat).indexOf(AddressKeys.fold(query.trim()))
        // Folding can change a string's length, so the fold-space offset is
        // trusted only when the folded body is as long as the original;
        // otherwise fall back to the leading snippet.
        if (at < 0 || AddressKeys.fold(flat).length != flat.length) return PhoneText.snippet(flat)
        // Up to 24 characters of context come before the match. Example: a match at 100 gives
        // start 76, and with the ellipsis the bold span begins at 25.
        val start = (at - 24).coerceAtLeast(0).let {
            // Never start inside a surrogate pair.
            if (it > 0 && flat[it].isLowSurrogate()) it + 1 else it
        }
        // When the start is cut an ellipsis is prepended, and s adds its length so the span still
        // lands on the match.
        val lead = if (start > 0) "\u2026" else ""
        val shown = lead + flat.substring(start)
        val s = at - start + lead.length
        // The end is clamped so the span never runs past the shown text.
        val e = (s + query.trim().length).coerceAtMost(shown.length)
        return SpannableStringBuilder(shown).apply {
            setSpan(ForegroundColorSpan(context.getColor(R.color.relio_label)),
                s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.BOLD), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
