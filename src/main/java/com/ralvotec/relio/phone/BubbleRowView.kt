package com.ralvotec.relio.phone

import android.content.Context
import android.graphics.Outline
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.PhoneUi

/**
 * One message bubble, pooled. Created once at full width; [bind] places it on
 * its own side by gravity and fills it each scroll.
 */
class BubbleRowView(ctx: Context, private val actions: BubbleActions) : LinearLayout(ctx) {

    private val bubble = PhoneUi.column(ctx)
    private val text = PhoneUi.label(ctx, "", 17f, false)
    private val media = PhoneUi.column(ctx)
    private val under = PhoneUi.row(ctx)
    private val caption = PhoneUi.label(ctx, "", 12f, false)
    private var shown: Msg? = null

    init {
        orientation = VERTICAL
        setPaddingRelative(dp(10f), 0, dp(10f), 0)
        bubble.addView(media, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        text.textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
        text.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        text.lineHeight = PhoneViews.sp(ctx, 22f)
        // Links take the text's own color.
        text.setLinkTextColor(text.currentTextColor)
        bubble.addView(text, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        addView(bubble, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        // The delivery line sits under the bubble, on the bubble's side.
        under.gravity = Gravity.CENTER_VERTICAL
        caption.maxLines = 1
        // Everything this line says reaches the reader through the
        // bubble's own description below; as its own stop it would only
        // say it again.
        under.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        addView(under, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        // Taps and long presses on the bubble or its text act on the shown message.
        bubble.setOnClickListener { shown?.let { actions.onTap(it) } }
        bubble.setOnLongClickListener { shown?.let { actions.onLongPress(it) }; true }
        // The text is marked before acting, so the lift that ends this press is swallowed by
        // BubbleLinks instead of opening a link under the finger.
        text.setOnLongClickListener { BubbleLinks.held(text); shown?.let { actions.onLongPress(it) }; true }
        text.setOnClickListener { shown?.let { actions.onTap(it) } }
    }

    private fun dp(v: Float) = PhoneViews.dp(context, v)

    fun bind(item: ThreadItem.Bubble, lines: List<SimLine>, maxWidth: Int, highlighted: Boolean) {
        val m = item.msg
        // The listeners set in init read this, so a pooled row always acts on the message it was
        // last bound to.
        shown = m
        val out = m.outgoing
        // Outgoing bubbles sit at the end, incoming ones at the start.
        val grav = if (out) Gravity.END else Gravity.START
        (bubble.layoutParams as LinearLayout.LayoutParams).gravity = grav
        (under.layoutParams as LinearLayout.LayoutParams).gravity = grav
        // A tail bubble gets more room below it.
        setPadding(paddingLeft, dp(1f), paddingRight, dp(if (item.tail) 7f else 1f))
        val fill = context.getColor(if (out) R.color.relio_green else R.color.relio_bubble_in)
        bubble.background = BubbleDrawable(context, fill, item.tail, out)
        bubble.alpha = if (highlighted) 0.55f else 1f
        val slant = dp(6f)
        // The tail side gets 6dp more, so the text stays clear of the slant. An outgoing bubble
        // has 13dp at the start and 19dp at the end, and an incoming one the reverse.
        bubble.setPaddingRelative(
            dp(13f) + if (out) 0 else slant, dp(8f),
            dp(13f) + if (out) slant else 0, dp(8f),
        )
        val body = m.body
        text.visibility = if (body.isEmpty()) View.GONE else View.VISIBLE
        // Only a failed bubble takes taps on itself.
        bubble.isClickable = m.failed
        // A bubble never crowds its own edge.
        text.maxWidth = maxWidth - dp(26f) - slant
        val ink = context.getColor(if (out) R.color.relio_bubble_out_text else R.color.relio_bubble_in_text)
        text.setTextColor(ink)
        text.setLinkTextColor(ink)
        // No automatic linking is done when the text is set. Links come only from the
        // length-limited Linkify call below.
        text.autoLinkMask = 0
        text.text = body
        // Past 4000 characters the body is not scanned for links.
        if (body.isNotEmpty() && body.length < 4_000) {
            Linkify.addLinks(text, Linkify.WEB_URLS or Linkify.PHONE_NUMBERS or Linkify.EMAIL_ADDRESSES)
            // BubbleLinks is used only when links were found. Otherwise the text takes no link
            // handling at all.
            text.movementMethod = if (text.urls.isNotEmpty()) BubbleLinks else null
            // The text keeps taking taps and long presses either way.
            text.isClickable = true
            text.isLongClickable = true
        } else {
            text.movementMethod = null
        }
        // Text without links is left out of accessibility; the bubble describes it.
        text.importantForAccessibility =
            if (text.urls.isEmpty()) IMPORTANT_FOR_ACCESSIBILITY_NO else IMPORTANT_FOR_ACCESSIBILITY_YES
        // Media gets the same width limit as the text. With maxWidth at 300px at density 1, that
        // is 300 - 26 - 6 = 268px.
        bindMedia(m, maxWidth - dp(26f) - slant, ink)
        bindUnder(item, lines)
        // The row itself carries no description. What gets read is the bubble's, set by
        // describe().
        setContentDescription(null)
    }

    private fun bindMedia(m: Msg, width: Int, ink: Int) {
        // The row is pooled, so the last message's media is cleared before this one's is added.
        media.removeAllViews()
        val mms = m.mms ?: return
        // A subject is left out when it only repeats the body.
        mms.subject?.takeIf { it.isNotBlank() && it != m.body }?.let {
            media.addView(PhoneUi.label(context, it, 15f, true).apply {
                setTextColor(ink)
                maxWidth = width; textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
                textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = dp(4f) })
        }
        if (!mms.downloaded) {
            // Not downloaded yet: say so, and offer the download when this
            // app holds the SMS role.
            media.addView(PhoneUi.label(context, context.getString(R.string.pa_mms_not_downloaded), 15f, false).apply {
                setTextColor(ink); maxWidth = width
            })
            // Without the SMS role there is no download button, only a line saying another app
            // handles it.
            if (SmsRole.held(context)) PhoneUi.label(context, context.getString(R.string.pa_mms_download), 15f, false).apply {
                setTypeface(PhoneViews.medium()); setTextColor(ink)
                paint.isUnderlineText = true
                isFocusable = true
                setPadding(0, dp(6f), 0, dp(2f))
                minHeight = dp(44f); gravity = Gravity.CENTER_VERTICAL
                setOnClickListener { actions.onDownload(m) }
                PhoneViews.role(this, Button::class.java.name)
            }.also { media.addView(it) }
            else PhoneUi.label(context, context.getString(R.string.pa_mms_other_app), 13f, false).apply {
                setTextColor(ink); alpha = 0.8f; maxWidth = width
                setPadding(0, dp(2f), 0, 0)
            }.also { media.addView(it) }
            // Parts are listed only once the message is downloaded.
            return
        }
        mms.parts.forEach { part ->
            if (part.isImage) {
                // Pictures are never wider than 240dp or the available width.
                val pictureWidth = minOf(width, dp(240f))
                val pic = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // A faint tint over the reserved space until the picture loads.
                    setBackgroundColor(0x22000000)
                    clipToOutline = true
                    outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(v: View, o: Outline) =
                            o.setRoundRect(0, 0, v.width, v.height, dp(10f).toFloat())
                    }
                    contentDescription = context.getString(R.string.pa_picture)
                    isFocusable = true
                    setOnClickListener { actions.onPicture(m, part) }
                    PhoneViews.role(this, Button::class.java.name)
                    // The tag lets the load callback check that this view still belongs to this
                    // part.
                    tag = part.id
                }
                // Known aspect: the frame arrives with its shape, and the
                // decode just fills it. No aspect yet: 4:3.
                val ratio = MmsPictures.ratio(part.id)
                media.addView(pic, LinearLayout.LayoutParams(
                    pictureWidth, (pictureWidth * (ratio ?: 0.75f)).toInt(),
                ).apply { bottomMargin = dp(4f) })
                MmsPictures.load(context, part.id, 720) { bmp ->
                    if (pic.tag != part.id || bmp == null) return@load
                    pic.setImageBitmap(bmp)
                    // Only a guessed height is corrected, once the real
                    // ratio is known.
                    val afterward = MmsPictures.ratio(part.id) ?: return@load
                    // A height that came from a known ratio is left alone, so the frame never
                    // jumps.
                    if (ratio == null) pic.layoutParams = (pic.layoutParams as LinearLayout.LayoutParams)
                        .apply { height = (pictureWidth * afterward).toInt() }
                }
                return@forEach
            }
            // Other parts show as a line naming their kind.
            val kind = when {
                part.contentType.startsWith("video/") -> R.string.pa_attachment_video
                part.contentType.startsWith("audio/") -> R.string.pa_attachment_audio
                // This runs after the video and audio checks, so only other types containing
                // "vcard" count as contacts.
                part.contentType.contains("vcard") -> R.string.pa_attachment_contact
                else -> R.string.pa_attachment_file
            }
            var label = context.getString(kind)
            part.name?.let { label = "$label · $it" }
            media.addView(PhoneUi.label(context, label, 15f, false).apply {
                setTextColor(ink); maxWidth = width
                setPadding(0, 0, 0, dp(2f))
                alpha = 0.9f
            }, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }
        // Subject and parts held nothing the reader could grasp: say what
        // this is rather than leaving a bubble that looks broken.
        if (mms.parts.isEmpty() && m.body.isEmpty() && mms.subject.isNullOrBlank()) {
            media.addView(PhoneUi.label(context, context.getString(R.string.pa_multimedia_message), 15f, false)
                .apply { setTextColor(ink) })
        }
    }

    private fun bindUnder(item: ThreadItem.Bubble, lines: List<SimLine>) {
        under.removeAllViews()
        val m = item.msg
        val quiet = context.getColor(R.color.relio_label_secondary)
        val mark = if (item.showSim) SimLines.mark(m.sub, lines) else null
        val cap = item.caption
        // With nothing to show, the line is hidden and stays empty.
        if (mark == null && cap == null) { under.visibility = View.GONE; return }
        under.visibility = View.VISIBLE
        under.setPaddingRelative(dp(6f), dp(3f), dp(12f), 0)
        // A failure shows a mark, not only a color — the words are what
        // tells a screen reader, and a color alone tells nobody.
        if (cap == Caption.FAILED) under.addView(ImageView(context).apply {
            setImageDrawable(PhoneViews.glyph(context, R.drawable.relio_phone_alert, context.getColor(R.color.relio_red)))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(14f), dp(14f)).apply { marginEnd = dp(4f) })
        cap?.let {
            val words = when (it) {
                Caption.SENDING -> R.string.support_sending
                Caption.SENT -> R.string.pa_sent
                Caption.DELIVERED -> R.string.relio_delivered
                Caption.FAILED -> R.string.pa_not_delivered
            }
            caption.text = context.getString(words)
            caption.setTextColor(if (it == Caption.FAILED) context.getColor(R.color.relio_red) else quiet)
            (caption.parent as? LinearLayout)?.removeView(caption)
            under.addView(caption, LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(6f) })
        }
        mark?.let { under.addView(PhoneViews.simMark(context, it)) }
    }

    /** Who wrote this, what it said and when — one stop for a user who can
     *  only take a message in one piece. */
    fun describe(who: String, time: String) {
        val m = shown ?: return
        // The caption is read only while it sits in the visible line. Otherwise its text may
        // belong to an earlier bind.
        val sent = caption.takeIf { under.visibility == View.VISIBLE && it.parent === under }?.text
        val body = if (m.body.isEmpty()) context.getString(R.string.pa_multimedia_message) else m.body
        // A missing delivery word is dropped rather than leaving an empty gap between commas.
        bubble.contentDescription = listOfNotNull(who, body, sent, time).joinToString(", ")
    }

}
