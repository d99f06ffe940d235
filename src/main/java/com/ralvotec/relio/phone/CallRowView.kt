package com.ralvotec.relio.phone

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.LinearLayout
import app.tether.R
import com.ralvotec.relio.PhoneUi

/**
 * One call-log row: avatar, the contact name (or the number), the folded call count, the SIM mark, direction arrow
 * and kind of the call, its time, and a trailing call button.
 */
internal class CallRowView(
    ctx: Context,
    private val onCall: (CallRow) -> Unit,
) : LinearLayout(ctx) {

    /**
     * Kept public. The separator inset set in init assumes this drawable is the row's background.
     */
    val card = CardRowDrawable(ctx)
    private val avatar = AvatarView(ctx)
    private val name = PhoneUi.label(ctx, "", 17f, false)
    private val count = PhoneUi.label(ctx, "", 17f, false)
    private val sub = LinearLayout(ctx)
    private val arrow = ImageView(ctx)
    private val detail = PhoneUi.label(ctx, "", 15f, false)
    private val time = PhoneUi.label(ctx, "", 15f, false)

    // At large system font the time moves to the line under the name instead of riding beside it. Decided once, when
    // the row is built.
    private val large = ctx.resources.configuration.fontScale >= 1.3f

    /**
     * The row last bound. While it is null, the call button and the call action do nothing.
     */
    private var row: CallRow? = null
    /**
     * The click reads row when it fires, so a reused view dials whichever call is bound at that
     * moment.
     */
    private val call = PhoneViews.rowButton(ctx, R.drawable.relio_settings_handset, ctx.getString(R.string.relio_call)) {
        row?.let(onCall)
    }

    init {
        gravity = Gravity.CENTER_VERTICAL
        setPaddingRelative(dp(16f), dp(8f), dp(8f), dp(8f))
        minimumHeight = dp(64f)
        // 68dp is 16 start padding + 40 avatar + 12 margin, so the separator starts under the text
        // rather than under the avatar.
        card.separatorInset = dp(68f)
        background = card

        addView(avatar, LayoutParams(dp(40f), dp(40f)).apply { marginEnd = dp(12f) })

        // The text column takes the leftover width, so the time and the call button keep their
        // natural size.
        val texts = PhoneUi.column(ctx).also { addView(it, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
        name.maxLines = 1
        name.ellipsize = TextUtils.TruncateAt.END
        // Forced to the line start, whatever the text direction.
        name.textAlignment = View.TEXT_ALIGNMENT_VIEW_START

        // Already spoken by the row's contentDescription, so TalkBack is told to leave this piece out.
        count.setTextColor(ctx.getColor(R.color.relio_label_secondary))
        count.maxLines = 1
        count.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO

        val top = PhoneUi.row(ctx)
        // The name carries the weight so that a long name ellipsizes instead of crowding out the
        // count.
        top.addView(name, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(count, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(4f)
        })
        texts.addView(top, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        sub.gravity = Gravity.CENTER_VERTICAL
        sub.setPadding(0, dp(3f), 0, 0)
        // The row's contentDescription already gives the call in words, so the arrow icon is not
        // read aloud.
        arrow.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        detail.setTextColor(ctx.getColor(R.color.relio_label_secondary))
        detail.maxLines = 1
        detail.ellipsize = TextUtils.TruncateAt.END
        texts.addView(sub)
        // Grey, like the rest of the secondary text.
        time.setTextColor(ctx.getColor(R.color.relio_label_secondary))
        time.maxLines = 1
        // At normal font the time sits between the texts and the call button. At large font bind
        // places it in sub instead.
        if (!large) addView(time, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = dp(8f) })

        // 44dp, a full touch target.
        addView(call, LayoutParams(dp(44f), dp(44f)).apply { marginStart = dp(6f) })

        // The row is a single focus stop. The call button is reached through the custom action
        // instead of its own focus.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }

    private fun dp(v: Float) = PhoneViews.dp(context, v)

    // The call button is offered to screen readers as a custom action on the row; its label is the button's own
    // contentDescription.
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        if (call.visibility == VISIBLE) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction(R.id.relio_phone_action_call, call.contentDescription))
        }
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        // Checks visibility again, so a row with no number ignores the action even if the action
        // is requested.
        if (action == R.id.relio_phone_action_call && call.visibility == VISIBLE) {
            row?.let(onCall)
            return true
        }
        return super.performAccessibilityAction(action, arguments)
    }

    fun bind(
        r: CallRow,
        book: ContactBook,
        lines: List<SimLine>,
        display: (String) -> String,
        first: Boolean,
        last: Boolean,
        now: Long,
    ) {
        // Set first, so the button and the accessibility action act on this call.
        row = r
        // A folded row is described by its first call.
        val c = r.first
        card.place(first, last)

        // Empty numbers are never looked up in the book.
        val entry = if (c.number.isEmpty()) null else book.find(c.number)
        // A stored contact, else the name cached in the log, else the number itself; else "Unknown".
        val who = entry?.name ?: c.cachedName
        val nameText = who ?: if (c.number.isEmpty()) context.getString(R.string.unknown_caller) else display(c.number)
        avatar.show(who, entry?.photo)

        // A bare number is forced left-to-right so its digits keep their order inside right-to-left text; names use
        // first-strong detection.
        val missed = c.type == CallRows.MISSED
        name.setTextColor(context.getColor(if (missed) R.color.relio_red else R.color.relio_label))
        name.textDirection = if (who == null && c.number.isNotEmpty()) View.TEXT_DIRECTION_LTR else View.TEXT_DIRECTION_FIRST_STRONG_LTR
        name.text = nameText

        // A count is shown only when calls were folded, e.g. three calls give "(3)".
        count.text = if (r.count > 1) "(${PhoneDates.number(context, r.count)})" else ""
        count.visibility = if (r.count > 1) VISIBLE else GONE

        // sub is rebuilt on every bind because the SIM mark is present on only some rows. Its
        // order is mark, arrow, detail, then the time at large font.
        sub.removeAllViews()
        val secondary = context.getColor(R.color.relio_label_secondary)
        // Which SIM took the call, when the lines give it a mark.
        val mark = SimLines.mark(c.sub, lines)
        mark?.let { sub.addView(PhoneViews.simMark(context, it),
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(6f)
            }) }
        arrow.setImageDrawable(PhoneViews.glyph(context,
            if (CallRows.outgoing(c.type)) R.drawable.relio_phone_arrow_out else R.drawable.relio_phone_arrow_in, secondary))
        sub.addView(arrow, LayoutParams(dp(13f), dp(13f)).apply { marginEnd = dp(4f) })
        // Rejected and blocked calls say so. Otherwise a named call says what kind of number it was: from the contact's
        // own entry when there is one, else from the type the log stored with the call. Anything left gets the call's
        // direction.
        val kind = when {
            c.type == CallRows.REJECTED -> context.getString(R.string.call_type_rejected)
            c.type == CallRows.BLOCKED -> context.getString(R.string.call_type_blocked)
            // If the entry holds no matching number, the type stored in the log is used instead.
            entry != null -> book.numberOf(entry, c.number)?.let { NumberKinds.kind(context, it) }
                ?: NumberKinds.kind(context, c.numberType, c.numberLabel)
            who != null -> NumberKinds.kind(context, c.numberType, c.numberLabel)
            else -> null
        } ?: context.getString(when (c.type) {
            CallRows.OUTGOING -> R.string.call_type_out
            CallRows.MISSED -> R.string.call_type_missed
            else -> R.string.call_type_in
        })
        // A missed named call says so in the detail line too, unless the missed label is already its kind.
        val missedText = context.getString(R.string.call_type_missed)
        detail.text = if (missed && who != null && kind != missedText) missedText + " · " + kind else kind
        (detail.parent as? LinearLayout)?.removeView(detail)
        // Added last with weight, so the detail fills what the mark and arrow leave and
        // ellipsizes.
        sub.addView(detail, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The row's time, moved to the line under the name at large system font (see `large`).
        time.text = PhoneDates.row(context, c.date, now)
        if (large) {
            (time.parent as? LinearLayout)?.removeView(time)
            sub.addView(time, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = dp(6f) })
        }

        // No place to dial when the row was logged without a number.
        call.visibility = if (c.number.isEmpty()) INVISIBLE else VISIBLE
        // Falls back to the shown text, which is the displayed number or "Unknown".
        call.contentDescription = context.getString(R.string.pa_call_name, who ?: nameText)

        // One spoken sentence for the row rather than one focus stop per piece.
        contentDescription = PhoneViews.spoken(context, listOf(
            nameText,
            CallWords.spoken(context, c),
            if (r.count > 1) context.resources.getQuantityString(R.plurals.pa_calls_count, r.count, r.count) else null,
            kind.takeIf { who != null },
            mark?.let { context.getString(R.string.pa_sim_spoken, it) },
            time.text))
    }
}
