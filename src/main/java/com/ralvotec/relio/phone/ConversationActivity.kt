/*
 * The thread and compose screen. Opened on a thread it shows the thread's texts and MMS, oldest at
 * the top, with this phone's own open sends merged in by OutboxMerge and the texts scheduled to the
 * address after them; while it is on screen it marks the thread read and keeps its notice away.
 * Opened to compose (compose(), or an sms:, smsto:, mms: or mmsto: link) it first asks for the one
 * recipient, suggesting contacts. What is typed stays as the address's draft in PhoneStore. Data
 * reaches the screen like the list's: load() reads everything on PhoneState's pool and apply()
 * renders it on the main thread, and the message, state and contact sources call load() again.
 */
package com.ralvotec.relio.phone

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.telephony.SmsMessage
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.tether.R
import app.tether.TetherApp
import app.tether.data.Scheduled
import app.tether.ui.displayNumber
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.RelioActionSheet
import com.ralvotec.relio.RelioAlert
import com.ralvotec.relio.RelioLocale
import com.ralvotec.relio.RelioScreens
import java.time.ZoneId
import kotlin.math.abs

class ConversationActivity : Activity(), BubbleActions {

    private lateinit var app: TetherApp
    private val source by lazy { MessageSource.get(this) }
    private val state by lazy { PhoneState.get(this) }
    private val contacts by lazy { ContactSource.get(this) }
    private val outbox by lazy { Outbox.get(this) }
    private val callBar by lazy { CallBar(this) }

    /** The provider's thread; 0 until the address has one. */
    private var thread = 0L
    /** Where replies go; empty while the recipient is still being chosen. */
    private var address = ""
    private var recipients: List<String> = emptyList()
    /** A message to bring into view and flash once, from a search hit. */
    private var target: Long? = null

    private var limit = PAGE
    private var more = false
    private var loading = false
    private var paging = false
    private var ticket = 0
    private var resumed = false
    /** The stored draft is read into the field once per address, and only then written back. */
    private var draftRead = false
    /** A read mark the store refused is not asked for again on this screen. */
    private var readRefused = false
    /** The SIM the next text goes out on; null lets the app choose. */
    private var sub: Int? = null
    private var subChosen = false

    private var messages: List<Msg> = emptyList()
    private var plans: List<Scheduled> = emptyList()
    private var book = ContactBook.EMPTY
    private var lines: List<SimLine> = emptyList()
    private var retried: Set<Long> = emptySet()
    private var rows: List<Row> = emptyList()

    private lateinit var list: ListView
    private lateinit var avatar: AvatarView
    private lateinit var title: TextView
    private lateinit var toBox: LinearLayout
    private lateinit var to: EditText
    private lateinit var note: TextView
    private lateinit var counter: TextView
    private lateinit var bar: LinearLayout
    private lateinit var simChip: TextView
    private lateinit var input: EditText
    private lateinit var send: ImageView

    private val adapter = Rows()
    private val reload: () -> Unit = { load() }

    private val composing get() = address.isEmpty()
    private val group get() = recipients.size > 1
    /** The key the thread's marks are kept under: a group's is its thread, any other its address. */
    private val key get() = AddressKeys.threadKey(if (group) "group:$thread" else address)

    override fun attachBaseContext(base: Context) =
        super.attachBaseContext(RelioLocale.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TetherApp
        PhoneUi.chrome(this)
        window.setDecorFitsSystemWindows(false)
        build()
        RelioScreens.add(this)
        take(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        keepDraft()
        setIntent(intent)
        take(intent)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        callBar.start()
        source.addListener(reload)
        state.addListener(reload)
        contacts.addListener(reload)
        // Arrivals in the thread on screen don't alert, and its notice goes.
        MessageNotices.showing = thread
        if (thread > 0) MessageNotices.cancel(this, thread)
        if (!composing) {
            val k = key
            PhoneState.run { state.store.setMarkedUnread(k, false) }
        }
        load()
    }

    override fun onPause() {
        resumed = false
        MessageNotices.showing = 0L
        callBar.stop()
        source.removeListener(reload)
        state.removeListener(reload)
        contacts.removeListener(reload)
        keepDraft()
        super.onPause()
    }

    override fun onDestroy() {
        RelioScreens.remove(this)
        super.onDestroy()
    }

    // ────────────────────────────── the views ──────────────────────────────

    private fun build() {
        val bg = PhoneUi.background(this)
        window.statusBarColor = bg
        window.navigationBarColor = bg
        val secondary = getColor(R.color.relio_label_secondary)
        val root = FrameLayout(this).apply { setBackgroundColor(bg) }
        val column = PhoneUi.column(this)
        root.addView(column, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        column.addView(callBar.view, LinearLayout.LayoutParams(MATCH_PARENT, dp(44f)))

        // Back, and the thread's avatar and name, which open its contact card.
        val head = PhoneUi.row(this).apply { setPaddingRelative(dp(6f), dp(2f), dp(6f), dp(6f)) }
        head.addView(PhoneUi.iconButton(this, "back", getColor(R.color.relio_tint), Color.TRANSPARENT) { finish() },
            LinearLayout.LayoutParams(dp(44f), dp(44f)))
        val who = PhoneUi.column(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            isFocusable = true
            setOnClickListener { card() }
        }
        avatar = AvatarView(this)
        who.addView(avatar, LinearLayout.LayoutParams(dp(38f), dp(38f)))
        title = PhoneUi.label(this, "", 13f, false).apply {
            setTextColor(getColor(R.color.relio_label))
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(3f), 0, 0)
        }
        who.addView(title, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        head.addView(who, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // As wide as the back button, so the name sits in the middle.
        head.addView(View(this), LinearLayout.LayoutParams(dp(44f), dp(44f)))
        column.addView(head)
        column.addView(PhoneUi.separator(this))

        // The recipient, while composing.
        toBox = PhoneUi.column(this)
        val toRow = PhoneUi.row(this).apply { setPaddingRelative(dp(16f), 0, dp(16f), 0) }
        toRow.addView(PhoneUi.label(this, getString(R.string.pa_to), 17f, false).apply { setTextColor(secondary) })
        to = EditText(this).apply {
            hint = getString(R.string.sms_recipient)
            textSize = 17f
            background = null
            isSingleLine = true
            setTextColor(getColor(R.color.relio_label))
            setHintTextColor(secondary)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            setPaddingRelative(dp(8f), 0, 0, 0)
            addTextChangedListener(changed { if (composing) showRows() })
        }
        toRow.addView(to, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        toBox.addView(toRow, LinearLayout.LayoutParams(MATCH_PARENT, dp(48f)))
        toBox.addView(PhoneUi.separator(this))
        column.addView(toBox)

        list = ListView(this).apply {
            divider = null
            selector = ColorDrawable(Color.TRANSPARENT)
            // The newest message rests at the bottom, and a new one scrolls in while the bottom shows.
            isStackFromBottom = true
            transcriptMode = AbsListView.TRANSCRIPT_MODE_NORMAL
            clipToPadding = false
            setPadding(0, dp(6f), 0, dp(6f))
            adapter = this@ConversationActivity.adapter
            setOnItemClickListener { _, _, i, _ -> (rows.getOrNull(i) as? Row.Pick)?.let { choose(it.number) } }
            setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(v: AbsListView, scrollState: Int) {}
                override fun onScroll(v: AbsListView, first: Int, visible: Int, total: Int) {
                    // At the top of a thread with older messages: the next page.
                    if (first == 0 && total > visible && more && !loading && !composing) {
                        limit += PAGE
                        paging = true
                        load()
                    }
                }
            })
        }
        column.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // In place of the compose bar where the thread takes no reply.
        note = threadLine(this, true).apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) }
        column.addView(note)
        counter = PhoneUi.label(this, "", 12f, false).apply {
            setTextColor(secondary)
            gravity = Gravity.END
            setPaddingRelative(dp(16f), dp(4f), dp(24f), 0)
        }
        column.addView(counter, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        bar = PhoneUi.row(this).apply {
            gravity = Gravity.BOTTOM
            setPaddingRelative(dp(10f), dp(6f), dp(10f), dp(8f))
        }
        simChip = PhoneUi.label(this, "", 13f, false).apply {
            typeface = PhoneViews.medium()
            setTextColor(getColor(R.color.relio_tint))
            gravity = Gravity.CENTER
            maxLines = 1
            setPadding(dp(10f), 0, dp(10f), 0)
            background = PhoneUi.shape(getColor(R.color.relio_fill_tertiary), 17f, this@ConversationActivity)
            isFocusable = true
            setOnClickListener { pickSim() }
            PhoneViews.role(this, Button::class.java.name)
        }
        bar.addView(simChip, LinearLayout.LayoutParams(WRAP_CONTENT, dp(36f)).apply {
            marginEnd = dp(8f); bottomMargin = dp(1f) })
        input = EditText(this).apply {
            hint = getString(R.string.relio_text_message)
            textSize = 17f
            setTextColor(getColor(R.color.relio_label))
            setHintTextColor(secondary)
            background = GradientDrawable().apply {
                cornerRadius = dp(19f).toFloat()
                setStroke(dp(1f).coerceAtLeast(1), getColor(R.color.relio_field_stroke))
            }
            setPaddingRelative(dp(14f), dp(8f), dp(14f), dp(8f))
            minHeight = dp(38f)
            maxLines = 6
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            addTextChangedListener(changed { typed() })
        }
        bar.addView(input, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        send = ImageView(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(getColor(R.color.relio_green))
            }
            setImageDrawable(PhoneViews.glyph(this@ConversationActivity, R.drawable.relio_phone_send, Color.WHITE))
            val pad = dp(8f)
            setPadding(pad, pad, pad, pad)
            contentDescription = getString(R.string.relio_send)
            setOnClickListener { send() }
            PhoneViews.role(this, Button::class.java.name)
        }
        bar.addView(send, LinearLayout.LayoutParams(dp(36f), dp(36f)).apply { marginStart = dp(8f); bottomMargin = dp(1f) })
        column.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // The keyboard lifts the compose bar.
        PhoneInsets.apply(root) { kb -> column.setPadding(0, 0, 0, kb) }
        setContentView(root)
    }

    private fun dp(v: Float) = PhoneViews.dp(this, v)

    private fun changed(then: () -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(e: Editable?) = then()
    }

    /** The title, avatar, recipient field and compose bar for what the screen now holds. */
    private fun heading() {
        val c = Conversation(thread, address, recipients, 0L, "")
        val t = if (composing) getString(R.string.relio_new_message) else conversationTitle(c, rowContext())
        title.text = t
        val (initials, photo) = conversationAvatar(c, t, book)
        avatar.show(initials, photo)
        avatar.visibility = if (composing) View.GONE else View.VISIBLE
        toBox.visibility = if (composing) View.VISIBLE else View.GONE
        // A group, or a sender with no number, can't be answered from here.
        val closed = !composing && (group || !AddressKeys.acceptsReplies(address))
        note.text = getString(if (group) R.string.pa_group_read_only else R.string.pa_no_replies)
        note.visibility = if (closed) View.VISIBLE else View.GONE
        bar.visibility = if (closed) View.GONE else View.VISIBLE
        val line = lines.firstOrNull { it.sub == sub }
        simChip.visibility = if (lines.size > 1 && line != null) View.VISIBLE else View.GONE
        line?.let {
            simChip.text = simTitle(it)
            simChip.contentDescription = getString(R.string.pa_send_using_spoken, simTitle(it))
        }
        typed()
    }

    /** The send button follows the text, and a long text counts its parts and what room is left. */
    private fun typed() {
        val body = input.text.toString()
        send.isEnabled = body.isNotBlank()
        send.alpha = if (send.isEnabled) 1f else 0.4f
        val size = if (body.isEmpty()) null else runCatching { SmsMessage.calculateLength(body, false) }.getOrNull()
        counter.text = size?.let { (parts, _, left) ->
            val room = resources.getQuantityString(R.plurals.pa_chars_left, left, left)
            when {
                parts > 1 -> resources.getQuantityString(R.plurals.pa_texts_count, parts, parts) + " · " + room
                left <= 20 -> room
                else -> null
            }
        } ?: ""
        counter.visibility = if (counter.text.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun rowContext() = RowContext(book, lines, emptySet(), { displayNumber(this, it) },
        if (PhoneUi.rtl(this)) "، " else ", ")

    private fun name(a: String) = book.name(a) ?: displayNumber(this, a)

    private fun simTitle(l: SimLine) = SimLines.title(l) { getString(R.string.st_sim_n, it) }

    // ────────────────────────────── what is shown ──────────────────────────────

    /** Reads the intent: a link's recipient and text, or the thread or address [open] and [compose] name. */
    private fun take(i: Intent) {
        val link = i.data?.takeIf { it.scheme in LINKS }
        val body: String?
        if (link != null) {
            val (all, text) = SmsRoleDuties.link(link, i.extras)
            start(0L, all.firstOrNull().orEmpty(), all.take(1), null)
            body = text
            if (all.size > 1) PhoneUi.alert(this, getString(R.string.pa_one_recipient_title),
                getString(R.string.pa_one_recipient))
        } else {
            val a = i.getStringExtra(EXTRA_ADDRESS).orEmpty()
            start(i.getLongExtra(EXTRA_THREAD, 0L), a, i.getStringArrayListExtra(EXTRA_RECIPIENTS) ?: listOf(a),
                if (i.hasExtra(EXTRA_MESSAGE)) i.getLongExtra(EXTRA_MESSAGE, 0L) else null)
            body = i.getStringExtra(EXTRA_BODY)
        }
        // Text that came with the request stands in for the stored draft.
        if (!body.isNullOrEmpty()) {
            input.setText(body)
            draftRead = true
        }
    }

    private fun start(thread: Long, address: String, recipients: List<String>, target: Long?) {
        this.thread = thread
        this.address = address.trim()
        this.recipients = recipients.filter { it.isNotBlank() }.ifEmpty { listOf(this.address) }
        this.target = target
        limit = PAGE
        more = false
        draftRead = false
        readRefused = false
        subChosen = false
        sub = null
        messages = emptyList()
        plans = emptyList()
        input.setText("")
        to.setText("")
        if (resumed) MessageNotices.showing = thread
        heading()
        showRows()
        load()
    }

    /** A recipient picked or typed: the screen becomes that address's thread, keeping the text. */
    private fun choose(number: String) {
        val body = input.text.toString()
        start(0L, number, listOf(number), null)
        if (body.isNotEmpty()) {
            input.setText(body)
            draftRead = true
        }
        input.requestFocus()
    }

    /** Everything one render needs, read off the main thread. */
    private class Loaded(
        val thread: Long, val size: Int, val more: Boolean, val messages: List<Msg>, val plans: List<Scheduled>,
        val book: ContactBook, val lines: List<SimLine>, val retried: Set<Long>, val draft: String?, val sub: Int?,
    )

    private fun load() {
        val t = ++ticket
        loading = true
        val th0 = thread
        val a = address
        val k = key
        val grp = group
        val want = limit
        val aim = target
        val draftWanted = !draftRead
        PhoneState.load({
            val book = contacts.load()
            val lines = SimLines.read(app)
            val th = if (th0 > 0 || a.isEmpty()) th0 else source.existingThread(a)
            var size = want
            var page = if (a.isEmpty()) MessageSource.Page(emptyList(), false) else source.messages(th, size)
            // A search hit further back is paged in.
            while (aim != null && page.more && page.messages.none { it.id == aim } && size < FIND) {
                size += PAGE
                page = source.messages(th, size)
            }
            // This phone's open sends join the thread; a group gets none, as nothing is sent to one.
            val merged = if (a.isEmpty() || grp) OutboxMerge.Merged(page.messages, emptyMap())
                else OutboxMerge.apply(page.messages, outbox.pending(AddressKeys.threadKey(a)), th, System.currentTimeMillis())
            outbox.settle(merged.links)
            val shown = ThreadLayout.visible(merged.messages, state.hiddenThreads()[k])
            val plans = if (a.isEmpty() || grp) emptyList()
                else app.scheduled.list().filter { AddressKeys.same(it.to, a) }.sortedBy { it.at }
            val draft = if (draftWanted && a.isNotEmpty()) state.store.drafts()[AddressKeys.threadKey(a)]?.second else null
            // The line the thread last went out on, else the app's own choice, else the first.
            val known = { s: Int? -> s?.takeIf { x -> lines.any { it.sub == x } } }
            val newest = shown.sortedByDescending { it.date }
            val sub = if (lines.size < 2) null
                else (newest.filter { it.outgoing } + newest).firstNotNullOfOrNull { known(it.sub) }
                    ?: known(runCatching { app.sims.resolveSub(null, forSms = true) }.getOrNull())
                    ?: lines.first().sub
            Loaded(th, size, page.more, shown, plans, book, lines, outbox.retried(), draft, sub)
        }) { l ->
            if (t != ticket || isFinishing) return@load
            loading = false
            apply(l)
        }
    }

    private fun apply(l: Loaded) {
        if (l.thread > 0 && thread <= 0) {
            thread = l.thread
            if (resumed) MessageNotices.showing = thread
        }
        limit = l.size
        more = l.more
        book = l.book
        lines = l.lines
        retried = l.retried
        messages = l.messages
        plans = l.plans
        // A line the user picked stays while it is there.
        if (!subChosen || lines.none { it.sub == sub }) { sub = l.sub; subChosen = false }
        if (!draftRead) {
            draftRead = true
            if (input.text.isEmpty() && l.draft != null) input.setText(l.draft)
        }
        val before = rows.size
        showRows()
        heading()
        // Older messages came in above: the rows on screen stay where they were.
        if (paging) {
            paging = false
            if (rows.size > before) list.setSelection(rows.size - before)
        }
        val aim = target
        if (aim != null) {
            val at = rows.indexOfFirst { ((it as? Row.Item)?.item as? ThreadItem.Bubble)?.msg?.id == aim }
            if (at >= 0) {
                list.setSelection(at)
                list.postDelayed({ if (target == aim) { target = null; adapter.notifyDataSetChanged() } }, 1500)
            }
        }
        read(l)
    }

    /** Texts on screen are read: the store is told while the screen is in front. */
    private fun read(l: Loaded) {
        if (!resumed || readRefused || thread <= 0 || l.messages.none { it.incoming && !it.read }) return
        val th = thread
        MessageNotices.cancel(this, th)
        PhoneState.run {
            if (!source.markRead(th)) runOnUiThread { readRefused = true }
        }
    }

    private fun showRows() {
        rows = if (composing) picks()
            else ThreadLayout.items(messages, ZoneId.systemDefault()).map { Row.Item(it) } + plans.map { Row.Plan(it) }
        adapter.notifyDataSetChanged()
    }

    /** What the recipient field matches: the typed number itself, then contacts' numbers. */
    private fun picks(): List<Row> {
        val q = to.text.toString().trim()
        if (q.isEmpty()) return emptyList()
        val out = ArrayList<Row>()
        if (PhoneText.looksDialable(q)) out += Row.Pick(null, null, PhoneText.dialable(q))
        for (e in book.list(q)) for (n in e.numbers)
            if (AddressKeys.acceptsReplies(n.number)) out += Row.Pick(e, n, n.number)
        return out.take(PICKS)
    }

    private fun keepDraft() {
        if (!draftRead || group) return
        val body = input.text.toString()
        val a = address.ifEmpty {
            // A recipient only typed keeps a draft too, but never clears one it didn't show.
            to.text.toString().trim().takeIf { AddressKeys.acceptsReplies(it) && body.isNotBlank() } ?: return
        }
        PhoneState.run { state.store.setDraft(a, body) }
    }

    // ────────────────────────────── sending ──────────────────────────────

    private fun send() {
        val body = input.text.toString()
        if (body.isBlank()) return
        if (composing) {
            val typed = to.text.toString().trim()
            when {
                typed.isEmpty() -> {
                    PhoneUi.alert(this, getString(R.string.pa_no_recipient_title), getString(R.string.pa_no_recipient))
                    return
                }
                typed.contains(',') || typed.contains(';') -> {
                    PhoneUi.alert(this, getString(R.string.pa_one_recipient_title), getString(R.string.pa_one_recipient))
                    return
                }
                !AddressKeys.acceptsReplies(typed) -> {
                    PhoneUi.alert(this, getString(R.string.sms_not_sent), getString(R.string.pa_no_replies))
                    return
                }
            }
            choose(typed)
        }
        val a = address
        val s = sub
        val known = thread
        input.setText("")
        PhoneState.load({
            state.store.setDraft(a, null)
            val r = outbox.send(a, body, s)
            // A first text to the address gives it its thread.
            (if (known > 0 || r.row == null) known else source.threadFor(a)) to r
        }) { (th, r) ->
            if (thread <= 0 && th > 0 && address == a) {
                thread = th
                if (resumed) MessageNotices.showing = th
            }
            refused(r, body)
        }
    }

    /** Says why Android took no send; text that got no row goes back into the field. */
    private fun refused(r: Outbox.Result, body: String?) {
        val why = when (r.refusal) {
            Outbox.Refusal.PERMISSION -> R.string.pa_send_refused_permission
            Outbox.Refusal.SIM_GONE, Outbox.Refusal.ANDROID -> R.string.pa_send_refused_sim
            else -> return
        }
        if (isFinishing) return
        if (r.row == null && body != null && input.text.isEmpty()) input.setText(body)
        PhoneUi.alert(this, getString(R.string.sms_not_sent), getString(why))
    }

    /** A failed text of this phone's own that was not sent again yet. */
    private fun retryable(m: Msg) = m.outgoing && m.failed && !(m.id > 0 && m.id in retried)

    private fun failedActions(m: Msg): List<RelioAlert.Button> = listOfNotNull(
        RelioAlert.Button(getString(R.string.pa_try_again), 0) { retry(m) },
        // Only a send that never reached the provider can be taken back.
        m.outbox?.let { id -> RelioAlert.Button(getString(R.string.relio_delete), 2) { PhoneState.run { outbox.discard(id) } } },
    )

    private fun retry(m: Msg) {
        // The text's own line while it is there, else the thread's.
        val s = m.sub?.takeIf { x -> lines.any { it.sub == x } } ?: sub
        PhoneState.load({ outbox.sendAgain(m, s) }) { r -> refused(r, null) }
    }

    private fun pickSim() {
        RelioActionSheet.show(this, null, null, getString(R.string.relio_cancel), *lines.map { l ->
            RelioAlert.Button(getString(R.string.pa_send_using, simTitle(l)), 0) {
                sub = l.sub
                subChosen = true
                heading()
            }
        }.toTypedArray())
    }

    /** A scheduled text: send it now, on another line if its own is gone, or delete it. */
    private fun planMenu(s: Scheduled) {
        val gone = s.sub != null && lines.none { it.sub == s.sub }
        RelioActionSheet.show(this, null, if (gone) getString(R.string.pa_send_now_sim_gone) else null,
            getString(R.string.pa_send_later),
            RelioAlert.Button(getString(R.string.pa_send_now), 0) {
                val line = if (gone) sub else s.sub
                PhoneState.load({
                    outbox.send(s.to, s.body, line).also { if (it.row != null) app.scheduled.remove(s.id) }
                }) { r -> refused(r, null) }
            },
            RelioAlert.Button(getString(R.string.relio_delete), 2) { PhoneState.run { app.scheduled.remove(s.id) } })
    }

    private fun card() {
        if (!composing && !group) startActivity(ContactCardActivity.fromConversation(this, address))
    }

    // ────────────────────────────── bubble gestures ──────────────────────────────

    override fun onTap(m: Msg) {
        if (!retryable(m)) return
        RelioActionSheet.show(this, getString(R.string.pa_not_delivered), null, getString(R.string.relio_cancel),
            *failedActions(m).toTypedArray())
    }

    override fun onLongPress(m: Msg) {
        val items = ArrayList<RelioAlert.Button>()
        if (m.body.isNotEmpty()) items += RelioAlert.Button(getString(R.string.relio_copy), 0) {
            getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText(getString(R.string.relio_message), m.body))
        }
        if (retryable(m)) items += failedActions(m)
        if (items.isEmpty()) return
        RelioActionSheet.show(this, null, null, getString(R.string.relio_cancel), *items.toTypedArray())
    }

    override fun onDownload(m: Msg) {
        // An MMS shows under its provider id negated.
        PhoneState.run { MmsPushReceiver.downloadAgain(this, abs(m.id)) }
    }

    override fun onPicture(m: Msg, part: MsgPart) {
        MmsPictures.showFull(this, part.id, part.name ?: getString(R.string.pa_picture))
    }

    // ────────────────────────────── the list ──────────────────────────────

    private sealed class Row {
        class Item(val item: ThreadItem) : Row()
        class Plan(val s: Scheduled) : Row()
        /** A recipient to choose: a contact's number, or the typed one when [entry] is null. */
        class Pick(val entry: ContactEntry?, val contactNumber: ContactNumber?, val number: String) : Row()
    }

    private inner class Rows : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getViewTypeCount() = 5
        override fun getItemViewType(position: Int) = when (val r = rows[position]) {
            is Row.Item -> when (r.item) {
                is ThreadItem.Time -> 0
                is ThreadItem.Sender -> 1
                is ThreadItem.Bubble -> 2
            }
            is Row.Plan -> 3
            is Row.Pick -> 4
        }
        // Only recipients to choose are rows to tap; bubbles take their own gestures.
        override fun isEnabled(position: Int) = rows[position] is Row.Pick
        override fun areAllItemsEnabled() = false

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A bubble takes at most three quarters of the row.
            val width = ((if (parent.width > 0) parent.width else dp(360f)) * 0.78f).toInt()
            return when (val r = rows[position]) {
                is Row.Item -> when (val item = r.item) {
                    is ThreadItem.Time -> (convertView as? TextView ?: threadLine(this@ConversationActivity, true))
                        .apply { text = PhoneDates.header(this@ConversationActivity, item.at) }
                    is ThreadItem.Sender -> (convertView as? TextView ?: threadLine(this@ConversationActivity, false))
                        .apply { text = name(item.address) }
                    is ThreadItem.Bubble -> (convertView as? BubbleRowView
                        ?: fullWidth(BubbleRowView(this@ConversationActivity, this@ConversationActivity)) as BubbleRowView)
                        .also { v ->
                            val m = item.msg
                            v.bind(item, lines, width, m.id == target)
                            val who = if (m.incoming) name(m.mms?.from ?: m.address.ifEmpty { address })
                                else getString(R.string.relio_from_android)
                            v.describe(who, PhoneViews.spoken(this@ConversationActivity, listOf(
                                PhoneDates.time(this@ConversationActivity, m.date),
                                if (retryable(m)) getString(R.string.pa_not_delivered_note) else null)))
                        }
                }
                is Row.Plan -> (convertView as? ScheduledRowView
                    ?: fullWidth(ScheduledRowView(this@ConversationActivity)) as ScheduledRowView)
                    .also { v -> v.bind(r.s, width) { planMenu(r.s) } }
                is Row.Pick -> (convertView as? ContactRowView ?: ContactRowView(this@ConversationActivity, false))
                    .also { v ->
                        val shown = displayNumber(this@ConversationActivity, r.number)
                        if (r.entry != null && r.contactNumber != null) v.bind(r.entry,
                            NumberKinds.kind(this@ConversationActivity, r.contactNumber) + " · " + PhoneViews.ltr(shown),
                            position == 0, position == rows.size - 1)
                        else v.bindNumber(shown, getString(R.string.pa_send_to_number, PhoneViews.ltr(shown)))
                    }
            }
        }
    }

    companion object {
        private const val EXTRA_THREAD = "com.example.relio.extra.THREAD"
        private const val EXTRA_ADDRESS = "com.example.relio.extra.ADDRESS"
        private const val EXTRA_RECIPIENTS = "com.example.relio.extra.RECIPIENTS"
        private const val EXTRA_MESSAGE = "com.example.relio.extra.MESSAGE"
        private const val EXTRA_BODY = "com.example.relio.extra.BODY"
        /** Messages read a page at a time. */
        private const val PAGE = 50
        /** The most messages paged in looking for a search hit. */
        private const val FIND = 1000
        /** The most recipients suggested. */
        private const val PICKS = 8
        private val LINKS = setOf("sms", "smsto", "mms", "mmsto")

        /** A new text, to [address] when given, with [body] in the field. */
        fun compose(ctx: Context, address: String?, body: String?): Intent =
            Intent(ctx, ConversationActivity::class.java).putExtra(EXTRA_ADDRESS, address).putExtra(EXTRA_BODY, body)

        /** A thread, brought to [messageId] when given. */
        fun open(ctx: Context, thread: Long, address: String, recipients: List<String>, messageId: Long? = null): Intent =
            Intent(ctx, ConversationActivity::class.java).putExtra(EXTRA_THREAD, thread).putExtra(EXTRA_ADDRESS, address)
                .putStringArrayListExtra(EXTRA_RECIPIENTS, ArrayList(recipients))
                .apply { messageId?.let { putExtra(EXTRA_MESSAGE, it) } }
    }
}
