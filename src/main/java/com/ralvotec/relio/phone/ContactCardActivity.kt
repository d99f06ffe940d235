/*
 * Shows a card for a phone number, a contact id or a set of call-log ids taken from the launching
 * intent, and rebuilds its whole view tree whenever the data changes. onCreate paints at once from
 * the cached contact book with no history. onResume then registers listeners that call load, which
 * gathers contacts, filtered call history, SIM lines and block state through PhoneState.load and
 * passes a Loaded snapshot to render. A ticket counter drops stale results, and a signature of the
 * shown data skips repaints that would change nothing. Phone roles are re-read on create, on
 * resume and on role changes; holding neither the dialer nor the SMS role sends the user to the
 * keypad tab and closes the card.
 */
package com.ralvotec.relio.phone

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.provider.CallLog
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import app.tether.R
import app.tether.TetherApp
import app.tether.ui.displayNumber

import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.RelioActionSheet
import com.ralvotec.relio.RelioAlert
import com.ralvotec.relio.RelioLocale
import com.ralvotec.relio.RelioScreens
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.settings.RelioTabBar

/** Card for one contact or number: heading, quick actions, call history, the contact's numbers and
 * further actions. */
class ContactCardActivity : Activity() {

    /**
     * Set in onCreate; load passes it to SimLines.read.
     */
    private lateinit var app: TetherApp
    private val state by lazy { PhoneState.get(this) }
    private val contacts by lazy { ContactSource.get(this) }
    private val calls by lazy { CallSource.get(this) }

    /**
     * Empty when the card is opened by contact id; render then uses the contact's first number for
     * the title.
     */
    private var number = ""
    /**
     * Zero means no contact; only positive ids are looked up in the book.
     */
    private var contactId = 0L
    /**
     * Ids passed by forCalls. They pick the history rows only when number is empty, and they feed
     * CallRows.detailsToHide either way.
     */
    private var callIds: Set<Long> = emptySet()
    /**
     * Address of the thread that opened the card; message() finishes back to it instead of opening
     * that thread a second time.
     */
    private var fromConversation: String? = null
    /**
     * True once the user asks for the full history instead of the first HISTORY rows; kept in the
     * instance-state bundle across recreation.
     */
    private var showAll = false
    /**
     * Language stored at creation; onResume compares against it to decide whether to recreate.
     */
    private var langAtCreate: String? = null
    /**
     * Raised on each load. A result is rendered only while its ticket is still the latest: if
     * loads 3 and 4 are issued and 3 finishes last, ask 3 differs from ticket 4 and that result is
     * dropped.
     */
    private var ticket = 0
    /**
     * Signature of what the screen last rendered, null before the first render.
     */
    private var shownSig: List<Any?>? = null
    /**
     * Scroll view of the current frame, read on the next repaint to keep the reading position.
     */
    private var page: ScrollView? = null

    /**
     * One stable lambda instance, so removeListener in onPause removes exactly the object added in
     * onResume.
     */
    private val reload: () -> Unit = { load() }
    /**
     * A single call-bar view that is moved into each new frame rather than rebuilt.
     */
    private val callBar by lazy { CallBar(this) }
    /**
     * Placeholder until onCreate reads the real roles.
     */
    private var roles = PhoneRoles(false, false)
    /**
     * On a role change it reloads only while the card may stay open; applyRoles has already left
     * otherwise.
     */
    private val roleWatch by lazy { PhoneRoleWatch(this) { if (applyRoles()) load() } }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(RelioLocale.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TetherApp
        roles = PhoneRoles.read(this)
        // Without either role the card leaves before reading any extras.
        if (!roles.dialer && !roles.sms) { leave(); return }
        number = intent.getStringExtra(EXTRA_NUMBER) ?: ""
        contactId = intent.getLongExtra(EXTRA_CONTACT, 0L)
        callIds = intent.getLongArrayExtra(EXTRA_CALLS)?.toSet() ?: emptySet()
        fromConversation = intent.getStringExtra(EXTRA_FROM)
        showAll = savedInstanceState?.getBoolean(STATE_ALL) ?: false
        langAtCreate = RelioLocale.stored(this)
        RelioScreens.add(this)

        // First paint uses the cached book with empty history, lines and block state, so the
        // screen has content before the first load result arrives.
        val hint = contacts.cached()
        val entry = when {
            contactId > 0 -> hint.entries.find { it.id == contactId }
            number.isNotEmpty() -> hint.find(number)
            else -> null
        }
        // first = true starts at the top instead of restoring a scroll offset.
        render(Loaded(hint, entry, emptyList(), emptyList(), false, emptySet()), first = true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_ALL, showAll)
    }

    override fun onResume() {
        super.onResume()
        // Below API 33 a changed stored language is applied by recreating the activity, so every
        // string is resolved again through attachBaseContext.
        if (Build.VERSION.SDK_INT < 33 && RelioLocale.stored(this) !=
            langAtCreate) { recreate(); return }
        // applyRoles has already called leave when it returns false.
        if (!applyRoles()) return
        // Listeners live only between onResume and onPause, so only a visible card reloads.
        roleWatch.start(); callBar.start(); state.addListener(reload)
        contacts.addListener(reload); calls.addListener(reload)
        // Loads at once to pick up anything that changed while the card was paused.
        load()
    }

    /** Re-reads the phone roles; leaves and returns false when neither the dialer nor the SMS role
     * is held. */
    private fun applyRoles(): Boolean {
        roles = PhoneRoles.read(this)
        if (!roles.dialer && !roles.sms) { leave(); return false }
        return true
    }

    /** Opens the keypad tab and closes the card. */
    private fun leave() {
        // A second leave while finishing must not open the keypad tab again.
        if (isFinishing) return
        RelioTabBar.open(this, RelioTabBar.Tab.KEYPAD)
        finish()
    }

    override fun onPause() {
        roleWatch.stop(); callBar.stop()
        state.removeListener(reload); contacts.removeListener(reload); calls.removeListener(reload)
        super.onPause()
    }

    override fun onDestroy() { RelioScreens.remove(this); super.onDestroy() }

    private fun load() {
        // Captured before the load starts; the result callback renders only if ask still equals
        // ticket, the activity is not finishing and the signature differs from the one shown.
        val ask = ++ticket
        PhoneState.load({
            val book = contacts.load()
            val entry = when {
                contactId > 0 -> book.entries.find { it.id == contactId }
                number.isNotEmpty() -> book.find(number)
                else -> null
            }
            val hidden = state.hiddenCalls()
            // History for the number itself, or else for the call ids the card was opened with.
            val haystack = when {
                // A number is queried, with a limit of 200, only when its match key is non-empty;
                // otherwise no history is shown.
                number.isNotEmpty() ->
                    if (AddressKeys.matchKey(number).isNotEmpty()) calls.calls(200, number) ?: emptyList()
                    else emptyList()
                // Ids are matched only among the calls returned by calls(400); a null result from
                // either query counts as no calls.
                callIds.isNotEmpty() -> (calls.calls(400) ?: emptyList()).filter { it.id in callIds }
                else -> emptyList()
            }
            // The hidden call ids from the shared state are applied through CallRows.visible.
            val history = CallRows.visible(haystack, hidden)
            val lines = SimLines.read(app)
            // Never blocked when the card has no number.
            val blocked = number.isNotEmpty() && state.isBlocked(number)
            Loaded(book, entry, history, lines, blocked, hidden)
        }, { r -> if (ask == ticket && !isFinishing && !same(r)) render(r, first = false) })
    }

    private fun text(resId: Int, vararg args: Any) = getString(resId, *args)

    /** What the screen shows; an equal signature means no repaint is needed. */
    private fun signature(r: Loaded): List<Any?> {
        val who = r.entry
        // Call rows compare only by id, type, duration and SIM. Including showAll and
        // roles.messages forces a repaint when either changes, even if the data is the same.
        return listOf(who, r.history.map { listOf(it.id, it.type, it.duration, it.sub) },
            r.lines, r.blocked, showAll, roles.messages)
    }

    private fun same(r: Loaded) = signature(r) == shownSig

    private fun render(r: Loaded, first: Boolean) {
        // A fresh SettingsUi per render: the whole tree is rebuilt and then swapped in by
        // setContentView.
        val ui = SettingsUi(this)
        val who = r.entry
        // The card's own number, else the contact's first number, else empty.
        val whoNumber = if (number.isEmpty()) who?.numbers?.firstOrNull()?.number ?: "" else number
        // Without a contact name, fall back to the name the call log cached for this number.
        val numberFilter = CallRows.numberFilter(if (number.isEmpty()) null else number)
        // Contact name first, else the cached name of the newest history row, but only if that row
        // passes the number filter.
        val name = who?.name
            ?: r.history.firstOrNull()?.takeIf { CallRows.matches(it, numberFilter) }?.cachedName
        // No name and no number gives the unknown-caller text; no name with a number gives the
        // formatted number.
        val title = name
            ?: if (whoNumber.isEmpty()) text(R.string.unknown_caller)
               else displayNumber(this, whoNumber)

        ui.navBar("") { finish() }
        // The shared call bar moves into this frame on every repaint.
        (callBar.view.parent as? ViewGroup)?.removeView(callBar.view)
        ui.frame.addView(callBar.view, 0, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(44f)))
        // Keep the reading position across repaints.
        val saved = if (first) 0 else page?.scrollY ?: 0

        // The number goes under the heading only once a real name exists.
        val view = PhoneUi.column(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, ui.dp(4f), 0, ui.dp(18f))
            addView(AvatarView(this@ContactCardActivity).apply {
                show(name, who?.photo)
            }, LinearLayout.LayoutParams(ui.dp(96f), ui.dp(96f)))
            addView(PhoneUi.label(this@ContactCardActivity, title, 24f, false).apply {
                typeface = PhoneViews.medium(); setTextColor(ui.label); gravity = Gravity.CENTER
                maxLines = 2; isAccessibilityHeading = true
                // A bare number is forced left-to-right so its digits and plus sign keep their
                // order in right-to-left locales.
                textDirection = if (name == null && whoNumber.isNotEmpty()) View.TEXT_DIRECTION_LTR
                                else View.TEXT_DIRECTION_FIRST_STRONG_LTR
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ui.dp(12f) })
            if (name != null && number.isNotEmpty()) {
                addView(PhoneUi.label(this@ContactCardActivity, displayNumber(this@ContactCardActivity, number), 17f, false).apply {
                    setTextColor(ui.pageText); gravity = Gravity.CENTER
                    textDirection = View.TEXT_DIRECTION_LTR
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = ui.dp(4f) })
            }
            if (r.blocked) {
                addView(PhoneUi.label(this@ContactCardActivity, text(R.string.call_type_blocked), 15f, false).apply {
                    setTextColor(ui.color(R.color.relio_red)); gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = ui.dp(4f) })
            }
        }

        ui.body.addView(view)

        // Quick actions only when there is something to dial or message.
        val targets: List<ContactNumber> = ContactBook.cardTargets(number, who)
        if (targets.isNotEmpty()) {
        val actRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 0, 0, ui.dp(22f))
        }
        // The message button appears only while the messages role is held.
        if (roles.messages) actRow.addView(action(
            ui, R.drawable.relio_tab_messages, text(R.string.relio_message)
        ) { withNumber(title, targets) { message(it) } })
        // With several SIM lines, one call button per line.
        if (r.lines.size > 1) r.lines.forEach { line ->
            val simLabel = SimLines.mark(line.sub, r.lines)
                           ?: SimLines.title(line) { text(R.string.st_sim_n, it) }
            actRow.addView(action(
                ui, R.drawable.relio_settings_handset, simLabel,
                spoken = text(R.string.dial_on_sim, SimLines.title(line) { text(R.string.st_sim_n, it) })
            ) { withNumber(title, targets) { dial(it, line.sub) } })
        } else {
            // With zero or one line there is a single call button; the SIM id is null when no line
            // is known.
            actRow.addView(action(ui, R.drawable.relio_settings_handset, text(R.string.relio_call)) {
                withNumber(title, targets) { dial(it, r.lines.firstOrNull()?.sub) }
            })
        }
        ui.body.addView(actRow)
        ui.afterGroup()
        }

        if (r.history.isNotEmpty()) {
            val rows = ui.section(text(R.string.pa_call_history))
            // For example, 12 calls with showAll false show 5 rows plus a show-all row.
            val shown = if (showAll) r.history else r.history.take(HISTORY)
            for (item in shown) {
                // At large font scales the date moves into the subtitle instead of the value column.
                val large = resources.configuration.fontScale >= 1.3f
                val parts = listOf(
                    if (large) PhoneDates.event(this, item.date) else null,
                    CallWords.outcome(this, item),
                    SimLines.mark(item.sub, r.lines))
                // Null parts are dropped and the rest are joined with " · ", so a row with only an
                // outcome shows just that text.
                val detail = parts.filterNotNull().joinToString(" · ")
                val cell = ui.subtitleRow(rows, null, 0, CallWords.title(this, item), detail, null)
                if (!large) cell.value(PhoneDates.event(this, item.date))
                // Missed calls get a red title.
                if (item.type == CallLog.Calls.MISSED_TYPE) cell.titleColor(ui.color(R.color.relio_red))
            }
            if (!showAll && r.history.size > HISTORY)
                // showAll is part of the signature, so the reload repaints even when the data has
                // not changed.
                ui.textButtonRow(rows, text(R.string.pa_show_all)) { showAll = true; load() }
        }

        val numbers = who?.numbers.orEmpty()
        if (numbers.isNotEmpty()) {
            val details = ui.section(null)
            // Key of the latest call's number, used to mark which of several numbers it came from.
            val recentKey = r.history.firstOrNull()?.number?.let { AddressKeys.matchKey(it) }
            numbers.forEach { contactNumber ->
                val kindLabel = NumberKinds.kind(this, contactNumber)
                val display = PhoneViews.ltr(displayNumber(this, contactNumber.number))
                val row = ui.subtitleRow(details, null, 0, kindLabel, display) {
                    // With several lines a tap asks which SIM to use; otherwise it dials on the
                    // only line, or with no SIM id.
                    if (r.lines.size > 1) pickSim(title, contactNumber.number, r.lines)
                    else dial(contactNumber.number, r.lines.firstOrNull()?.sub)
                }
                // The recent mark is shown only when the contact has more than one number to
                // choose between.
                if (recentKey != null && numbers.size > 1 &&
                    AddressKeys.matchKey(contactNumber.number) == recentKey)
                    row.value(text(R.string.pa_recent))
                // A long press opens the message/copy menu for that number.
                row.setOnLongClickListener { numberMenu(contactNumber.number); true }
            }
        } else if (number.isNotEmpty() && name == null)
            // An unnamed number with no contact numbers still gets a row to copy it.
            ui.valueRow(ui.section(null), text(R.string.pa_copy_number), null) { copy(number) }

        if (number.isNotEmpty() || who != null || callIds.isNotEmpty()) {
            val actions = ui.section(null)
            if (who != null)
                ui.textButtonRow(actions, text(R.string.pa_open_in_contacts)) { PhoneNav.openContact(this, who) }
            else if (number.isNotEmpty() && AddressKeys.acceptsReplies(number)) {
                ui.textButtonRow(actions, text(R.string.pa_add_to_contacts)) {
                    RelioActionSheet.show(this, displayNumber(this, number), null, text(R.string.relio_cancel),
                        RelioAlert.Button(text(R.string.pa_create_contact), 0) {
                            PhoneNav.addToContacts(this, number, false)
                        },
                        RelioAlert.Button(text(R.string.pa_add_to_existing), 0) {
                            PhoneNav.addToContacts(this, number, true)
                        })
                }
            }
            // Blocking is offered only for addresses that accept replies.
            if (number.isNotEmpty() && AddressKeys.acceptsReplies(number)) {
                // Unblocking happens at once; blocking first asks through confirmBlock.
                if (r.blocked) ui.textButtonRow(actions, text(R.string.pa_unblock)) { PhoneState.run { state.setBlocked(number, false) } }
                else ui.destructiveRow(actions, text(R.string.pa_block)) { confirmBlock(title) }
            }
            // Computed from the card's call ids and the already hidden set.
            val logOnly = CallRows.detailsToHide(callIds, r.hidden)
            if (logOnly.isNotEmpty() && r.history.isNotEmpty()) ui.destructiveRow(
                actions, text(R.string.pa_delete_from_calls)
            ) {
                RelioActionSheet.show(this, title, text(R.string.pa_delete_calls_note), text(R.string.relio_cancel),
                    RelioAlert.Button(text(R.string.pa_delete_from_calls), 2) {
                        // Closes the card after hiding the calls.
                        PhoneState.run { state.hideCalls(logOnly) }; finish()
                    })
            }
            // An empty actions section is removed so no blank group is left on the page.
            if (actions.childCount == 0) ui.body.removeView(actions)
        }

        // Replaces the previous tree; the signature is recorded only after the new view is shown.
        setContentView(ui.frame)
        shownSig = signature(r)
        page = ui.scroll
        // Posted so the scroll runs after layout, when the content is tall enough to reach the
        // saved offset.
        if (saved > 0) ui.scroll.post { ui.scroll.scrollTo(0, saved) }
        callBar.update()
    }

    /**
     * A round icon over a one-line label. The whole column is the focusable, clickable target, and
     * its role is reported as a button for accessibility.
     */
    private fun action(ui: SettingsUi, glyph: Int, label: String, spoken: String = label, onClick: () -> Unit): View {
        return PhoneUi.column(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL; isFocusable = true
            contentDescription = spoken
            setOnClickListener { onClick() }; PhoneViews.role(this, Button::class.java.name)
            addView(ImageView(this@ContactCardActivity).apply {
                background = PhoneViews.ripple(this@ContactCardActivity,
                    GradientDrawable().apply { setShape(GradientDrawable.OVAL); setColor(ui.surface) },
                    GradientDrawable().apply { setShape(GradientDrawable.OVAL); setColor(0xFFFFFFFF.toInt()) })
                // The icon mirrors the column's pressed state, so its ripple reacts to taps
                // anywhere on the column.
                isDuplicateParentStateEnabled = true
                setImageDrawable(PhoneViews.glyph(this@ContactCardActivity, glyph, ui.tint))
                val pad = ui.dp(15f); setPadding(pad, pad, pad, pad)
                // The button's own content description speaks for the icon.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(ui.dp(54f), ui.dp(54f)))
            addView(PhoneUi.label(this@ContactCardActivity, label, 12f, false).apply {
                setTextColor(ui.tint)
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // Announced once, through the button above.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(ui.dp(88f), ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(6f) })
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // Only separates neighbouring targets.
                marginStart = ui.dp(6f); marginEnd = ui.dp(6f)
            }
        }
    }

    private fun message(address: String) {
        // Re-check the messaging role at the moment the user commits.
        val current = PhoneRoles.read(this)
        // The role was lost since the last render: store the new roles and reload, and because
        // roles.messages is in the signature the message button disappears.
        if (!current.messages) { roles = current; load(); return }
        // Opened from this very thread: go back to it instead of stacking another.
        val came = fromConversation
        if (came != null && AddressKeys.same(came, address)) { finish(); return }
        startActivity(ConversationActivity.compose(this, address, null))
    }

    /** Runs [act] on the only target, or lets the user pick one of several. */
    private fun withNumber(title: String, targets: List<ContactNumber>, act: (String) -> Unit) =
        targets.singleOrNull()?.let { act(it.number) } ?: run {
            // Each button reads "kind · number" and acts on that number.
            RelioActionSheet.show(this, title, null, text(R.string.relio_cancel),
                *targets.map { t -> RelioAlert.Button(NumberKinds.kind(this, t) + " · " +
                    PhoneViews.ltr(displayNumber(this, t.number)), 0) { act(t.number) } }.toTypedArray())
        }

    /** Asks before blocking; the note depends on whether blocking is enforced. */
    private fun confirmBlock(title: String) = PhoneState.load({ this.state.blockEnforced() }, { effective ->
        if (!isFinishing && !isDestroyed) RelioActionSheet.show(this, title,
            text(if (effective) R.string.pa_block_note else R.string.pa_block_note_texts_only),
            text(R.string.relio_cancel), RelioAlert.Button(text(R.string.pa_block), 2) {
                // Blocks the card's own number field, not the title shown in the sheet.
                PhoneState.run { state.setBlocked(number, true) }
            })
    })

    /**
     * One button per SIM line, each dialing the same number on that line.
     */
    private fun pickSim(title: String, num: String, lines: List<SimLine>) {
        RelioActionSheet.show(this, title, PhoneViews.ltr(displayNumber(this, num)), text(R.string.relio_cancel),
            *lines.map { l ->
                RelioAlert.Button(text(R.string.dial_on_sim, SimLines.title(l) { text(R.string.st_sim_n, it) }), 0) { dial(num, l.sub) }
            }.toTypedArray())
    }

    private fun numberMenu(num: String) {
        // The role is read fresh each time the menu opens; without it the menu offers only the
        // copy action.
        val message = if (PhoneRoles.read(this).messages)
            RelioAlert.Button(text(R.string.pa_send_message), 0) { message(num) } else null
        RelioActionSheet.show(this, PhoneViews.ltr(displayNumber(this, num)), null, text(R.string.relio_cancel),
            *listOfNotNull(message,
                RelioAlert.Button(text(R.string.pa_copy_number), 0) { copy(num) },
            ).toTypedArray())
    }

    private fun copy(num: String) {
        // Without a clipboard service the copy does nothing.
        val manager = getSystemService(ClipboardManager::class.java) ?: return
        manager.setPrimaryClip(ClipData.newPlainText(text(R.string.dialer_hint), num))
    }

    private fun dial(to: String, sub: Int?) = PhoneNav.dial(this, to, sub)

    /**
     * One load result, which render draws and signature compares.
     */
    private class Loaded(
        val book: ContactBook,
        val entry: ContactEntry?,
        val history: List<CallItem>,
        val lines: List<SimLine>,
        val blocked: Boolean,
        val hidden: Set<Long>
    )

    companion object {
        private const val EXTRA_NUMBER = "com.example.relio.extra.NUMBER"
        private const val EXTRA_CONTACT = "com.example.relio.extra.CONTACT"
        private const val EXTRA_CALLS = "com.example.relio.extra.CALLS"
        private const val EXTRA_FROM = "com.example.relio.extra.FROM_CONVERSATION"
        private const val STATE_ALL = "all"
        // History rows shown before the show-all row.
        private const val HISTORY = 5

        // Card for a single number; its call history comes from that number.
        fun forNumber(ctx: Context, number: String): Intent =
            Intent(ctx, ContactCardActivity::class.java).putExtra(EXTRA_NUMBER, number)

        /** Opened from this address's own thread; messaging it returns to that thread. */
        fun fromConversation(ctx: Context, address: String): Intent =
            forNumber(ctx, address).putExtra(EXTRA_FROM, address)

        // Number plus call ids. The history comes from the number when it is non-empty and from
        // the ids only when it is empty.
        fun forCalls(ctx: Context, number: String, ids: List<Long>): Intent =
            Intent(ctx, ContactCardActivity::class.java).putExtra(EXTRA_NUMBER, number)
                .putExtra(EXTRA_CALLS, ids.toLongArray())

        // Card for a contact id; the title number falls back to the contact's first number.
        fun forContact(ctx: Context, id: Long): Intent =
            Intent(ctx, ContactCardActivity::class.java).putExtra(EXTRA_CONTACT, id)
    }
}
