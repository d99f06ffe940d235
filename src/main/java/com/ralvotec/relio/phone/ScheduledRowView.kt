package com.ralvotec.relio.phone

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.tether.R
import app.tether.data.Scheduled
import com.ralvotec.relio.PhoneUi

/** An outgoing message that is queued but not yet sent: a bubble in the
 * scheduled tint, with its timing (or a failure note) in a caption under it. */
class ScheduledRowView(ctx: Context) : LinearLayout(ctx) {
  private val bubble = PhoneUi.label(ctx, "", 17f, false)
  private val caption = PhoneUi.label(ctx, "", 12f, false)

  init {
    orientation = VERTICAL
    setPaddingRelative(dp(10f), dp(2f), dp(10f), dp(6f))

    // First-strong-LTR keeps a body with no strongly directional characters, such as digits only,
    // reading left to right.
    bubble.textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
    bubble.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
    bubble.setTextColor(ctx.getColor(R.color.relio_bubble_scheduled))
    // Leading padding is the bubble's flat tail.
    bubble.setPaddingRelative(dp(13f), dp(8f), dp(19f), dp(8f))
    bubble.background = BubbleDrawable(
      ctx, ctx.getColor(R.color.relio_bubble_scheduled), false, true, true,
    )
    bubble.isFocusable = true
    // Outgoing rows sit at the end edge, whatever the body text's own direction.
    addView(
      bubble,
      LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .apply { gravity = Gravity.END },
    )

    caption.setPaddingRelative(dp(6f), dp(3f), dp(12f), 0)
    addView(
      caption,
      LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .apply { gravity = Gravity.END },
    )
  }

  private fun dp(v: Float): Int = PhoneViews.dp(context, v)

  fun bind(s: Scheduled, maxWidth: Int, onTap: () -> Unit) {
    bubble.maxWidth = maxWidth
    bubble.text = s.body
    // Any non-null err counts as a failure, whatever it holds, and the caption then shows the
    // failure note instead of the time.
    val failed = s.err != null
    caption.text = if (failed) context.getString(R.string.pa_scheduled_failed)
    else context.getString(R.string.pa_scheduled_for, PhoneDates.header(context, s.at))
    caption.setTextColor(
      context.getColor(if (failed) R.color.relio_red else R.color.relio_label_secondary),
    )
    // The caption is joined into the description so a screen reader announces the body and its
    // timing or failure note together.
    bubble.contentDescription = listOf(s.body, caption.text).joinToString(", ")
    // Setting the listener replaces the previous one, so a rebound row only calls the latest
    // onTap.
    bubble.setOnClickListener { onTap() }
    PhoneViews.role(bubble, Button::class.java.name)
  }
}
