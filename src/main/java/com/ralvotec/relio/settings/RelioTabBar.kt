package com.ralvotec.relio.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.tether.R
import app.tether.ui.DialerActivity
import app.tether.ui.MainActivity
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.phone.MessagesActivity
import com.ralvotec.relio.phone.PhoneRoles
import com.ralvotec.relio.phone.PhoneState
import com.ralvotec.relio.phone.PhoneStore
import com.ralvotec.relio.phone.PhoneTabRule
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * The app's navigation: one floating pill of equal-width tabs, pinned to the
 * bottom of the screen that builds it.
 */
class RelioTabBar(
    private val activity: Activity,
    selected: Tab,
    private val onSelect: (Tab) -> Unit,
) {
    /** The tabs a surface can offer. */
    enum class Tab { CALLS, CONTACTS, KEYPAD, MESSAGES, SETTINGS }

    companion object {
        private const val BAR_DP = 62f
        /**
         * Equals BAR_DP + MARGIN_DP + GAP_DP (62 + 10 + 12), the same sum that clearance() falls
         * back to before the bar is measured.
         */
        const val CLEARANCE_DP = 84f
        private const val GAP_DP = 12f
        private const val MARGIN_DP = 10f

        /** Intent extra naming the [Tab] to open. */
        const val EXTRA_TAB = "com.example.relio.extra.TAB"

        /** Marks a start as the bar's own handoff. */
        const val EXTRA_VIA_TAB = "com.example.relio.extra.VIA_TAB"

        /** The screen that hosts a [Tab]. */
        fun host(tab: Tab): Class<out Activity> = when (tab) {
            Tab.SETTINGS -> MainActivity::class.java
            Tab.KEYPAD -> DialerActivity::class.java
            Tab.MESSAGES -> MessagesActivity::class.java
            // Three tabs share DialerActivity, so EXTRA_TAB is what tells that screen which of
            // them to show.
            Tab.CALLS, Tab.CONTACTS -> DialerActivity::class.java
        }

        /**
         * Opens a tab from outside one of its screens, landing on the tab
         * [PhoneTabRule] picks for [asked] rather than on [asked] itself.
         */
        fun open(from: Activity, asked: Tab) {
            // Remembered before the start so the opened screen finds this tab in memory without
            // waiting on the store.
            val tab = PhoneTabRule.landing(asked, PhoneRoles.read(from).tabs)
            remember(from, tab)
            from.startActivity(
                Intent(from, host(tab))
                    .putExtra(EXTRA_TAB, tab.name)
                    .putExtra(EXTRA_VIA_TAB, true)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION
                    )
            )
            // overrideActivityTransition exists from API 34; older releases only have the
            // deprecated call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                from.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0)
            } else {
                @Suppress("DEPRECATION")
                from.overridePendingTransition(0, 0)
            }
        }

        /** True for a window shorter than 500dp. */
        fun compactHeight(ctx: Context): Boolean {
            val h = ctx.resources.configuration.screenHeightDp
            // An undefined height reads as 0, which does not count as compact.
            return h in 1..499
        }

        /**
         * One thread, so store writes land in the order remember() queued them and the last one
         * wins. As a daemon thread it never keeps the process alive.
         */
        private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "relio-tab").apply { isDaemon = true }
        }

        // Read once per process, then authoritative from memory.
        @Volatile private var last: Tab? = null

        /**
         * Set by remember() or by the first warm(); once true, the store is not read again.
         */
        @Volatile private var lastRead = false

        /**
         * Never blocks. [then] runs exactly once with the remembered tab.
         * [fromMemory] is true when the answer was already in memory; otherwise
         * the store is read in the background and [then] runs on the main thread.
         */
        fun remembered(ctx: Context, then: (Tab?, fromMemory: Boolean) -> Unit) {
            if (lastRead) {
                then(last, true)
                return
            }
            val app = ctx.applicationContext
            // If warm() fails, [then] still runs, with whatever is in memory, possibly null.
            io.execute {
                runCatching { warm(app) }
                Handler(Looper.getMainLooper()).post { then(last, false) }
            }
        }

        /** Records [tab] as the last one opened: in memory now, in the store in the background. */
        fun remember(ctx: Context, tab: Tab) {
            val app = ctx.applicationContext
            synchronized(this) {
                last = tab
                lastRead = true
            }
            // A failed write is dropped; the in-memory value still holds for this process.
            io.execute { runCatching { PhoneStore.get(app).setMeta("last_tab", tab.name) } }
        }

        /**
         * Loads the phone state and, unless it is already known, reads the
         * remembered tab from the store. Runs on the calling thread.
         */
        fun warm(ctx: Context) {
            // A failure here is swallowed; later readers take their own fallback.
            runCatching { PhoneState.get(ctx) }
            if (!lastRead) {
                // A stored name that is no longer a Tab makes valueOf throw, which reads as null.
                val tab = runCatching {
                    PhoneStore.get(ctx).meta("last_tab")?.let { Tab.valueOf(it) }
                }.getOrNull()
                // A value remembered while this read ran stands.
                synchronized(this) {
                    if (!lastRead) {
                        last = tab
                        lastRead = true
                    }
                }
            }
        }
    }

    private val ui = SettingsUi(activity, false)

    val view = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val p = ui.dp(4f)
        setPadding(p, p, p, p)
        background = GradientDrawable().apply {
            cornerRadius = ui.dp(31f).toFloat()
            setColor(activity.getColor(R.color.relio_tab_bar))
            // A hairline edge.
            setStroke(max(1, ui.dp(0.5f)), activity.getColor(R.color.relio_tab_bar_edge))
        }
        elevation = ui.dp(8f).toFloat()
        // Swallow the press: a tap on the pill between tabs must never reach the
        // screen behind it.
        isClickable = true
    }

    private val items = LinkedHashMap<Tab, FrameLayout>()
    private val badges = HashMap<Tab, TextView>()
    private val counts = HashMap<Tab, Int>()
    private var holder: FrameLayout? = null
    private val watchers = ArrayList<(Int) -> Unit>()
    /**
     * Starts at -1 so the first real clearance always counts as a change.
     */
    private var told = -1
    /** The current selection. */
    var selected: Tab = selected
        private set
    /** The tabs currently on the bar, in order. */
    var visible: List<Tab> = Tab.values().toList()
        private set

    /**
     * Tabs appear in the order added. select() runs last because it walks every cell.
     */
    init {
        add(Tab.CALLS, R.string.mn_tab_calls)
        add(Tab.CONTACTS, R.string.relio_contacts)
        add(Tab.KEYPAD, R.string.mn_tab_keypad)
        add(Tab.MESSAGES, R.string.relio_messages)
        add(Tab.SETTINGS, R.string.st_settings)
        select(selected)
    }

    private fun add(tab: Tab, label: Int) {
        val cell = FrameLayout(activity).apply {
            isClickable = true
            isFocusable = true
            // Taps on the current tab or on a hidden one do nothing.
            setOnClickListener { if (tab != selected && tab in visible) onSelect(tab) }
        }

        val stack = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        ImageView(activity).apply {
            setImageDrawable(ui.symbol(glyphOf(tab), ui.label))
            // The cell carries the whole announcement.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }.also { stack.addView(it, LinearLayout.LayoutParams(ui.dp(25f), ui.dp(25f))) }
        PhoneUi.label(activity, activity.getString(label), 10.5f, false).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
            maxLines = 1
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setAutoSizeTextTypeUniformWithConfiguration(7, 11, 1, TypedValue.COMPLEX_UNIT_SP)
        }.also {
            stack.addView(
                it,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(15f),
                ).apply {
                    topMargin = ui.dp(1f)
                    leftMargin = ui.dp(2f)
                    rightMargin = ui.dp(2f)
                },
            )
        }
        cell.addView(stack, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Anchored top-centre and offset, so a count stands clear of the icon.
        badges[tab] = ui.badge(0).apply {
            textSize = 11f
            minWidth = ui.dp(17f)
            minHeight = ui.dp(17f)
            setPadding(ui.dp(4.5f), 0, ui.dp(4.5f), 0)
            background = PhoneUi.shape(activity.getColor(R.color.relio_red), 9f, activity)
            visibility = View.GONE
        }.also {
            cell.addView(it, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL or Gravity.TOP,
            ).apply {
                topMargin = ui.dp(3f)
                marginStart = ui.dp(13f)
            })
        }

        // Weighted, so the visible tabs share the pill equally.
        view.addView(cell, LinearLayout.LayoutParams(0, ui.dp(54f), 1f))
        items[tab] = cell
        describe(tab)
    }

    private fun describe(tab: Tab) {
        val n = counts[tab] ?: 0
        val cell = items[tab] ?: return
        cell.contentDescription = when {
            // No number announced for a tab with nothing to look at.
            n <= 0 -> label(tab)
            // n picks the plural form; label and n fill its format arguments.
            tab == Tab.CALLS -> activity.resources.getQuantityString(
                R.plurals.pa_tab_missed, n, label(tab), n,
            )
            tab == Tab.MESSAGES -> activity.resources.getQuantityString(
                R.plurals.pa_tab_unread, n, label(tab), n,
            )
            else -> label(tab)
        }
    }

    private fun label(tab: Tab): String = activity.getString(when (tab) {
        Tab.CALLS -> R.string.mn_tab_calls
        Tab.CONTACTS -> R.string.relio_contacts
        Tab.KEYPAD -> R.string.mn_tab_keypad
        Tab.MESSAGES -> R.string.relio_messages
        Tab.SETTINGS -> R.string.st_settings
    })

    /** A quiet tally; zero hides it. */
    fun badge(tab: Tab, n: Int) {
        // An unchanged count skips the redraw and the new announcement.
        if ((counts[tab] ?: 0) == n) return
        counts[tab] = n
        badges[tab]?.let {
            it.visibility = if (n > 0) View.VISIBLE else View.GONE
            // Counts above 99 show as "99+"; digits follow the first configured locale.
            if (n > 0) it.text = if (n > 99) "99+" else
                "%d".format(activity.resources.configuration.locales[0], n)
        }
        describe(tab)
    }

    /**
     * Shows only [tabs]. The pill narrows in proportion to how many remain, so the
     * tabs keep the width they have with all five.
     */
    fun show(tabs: List<Tab>) {
        // Compared by order as well as content, so a reordered list still reapplies.
        if (tabs == visible) return
        visible = tabs
        items.forEach { (t, v) -> v.visibility = if (t in tabs) View.VISIBLE else View.GONE }
        fit()
    }

    fun select(tab: Tab) {
        selected = tab
        items.forEach { (t, cell) ->
            val on = t == tab
            val tint = if (on) ui.tint else ui.label
            // Relies on the order built in add(): stack first in the cell, icon then label inside
            // it.
            val stack = cell.getChildAt(0) as LinearLayout
            (stack.getChildAt(0) as ImageView).setImageDrawable(ui.symbol(glyphOf(t), tint))
            (stack.getChildAt(1) as TextView).setTextColor(tint)
            // A lozenge behind the selected tab.
            cell.background = if (on) GradientDrawable().apply {
                cornerRadius = ui.dp(27f).toFloat()
                setColor(activity.getColor(R.color.relio_tab_selected))
            } else null
            cell.isSelected = on
        }
    }

    private fun glyphOf(tab: Tab): String = when (tab) {
        Tab.CALLS -> "tab_calls"
        Tab.CONTACTS -> "tab_contacts"
        Tab.KEYPAD -> "tab_keypad"
        Tab.MESSAGES -> "tab_messages"
        Tab.SETTINGS -> "tab_settings"
    }

    /**
     * Pins the bar to the bottom of [frame] and keeps its width and clearance
     * current on every layout.
     */
    fun attach(frame: FrameLayout) {
        holder = frame
        frame.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ui.dp(BAR_DP),
            Gravity.BOTTOM,
        ).apply {
            leftMargin = ui.dp(GAP_DP)
            rightMargin = ui.dp(GAP_DP)
            bottomMargin = ui.dp(MARGIN_DP)
        })
        // fit() runs on every layout; it changes margins only when they differ, so the pass
        // settles.
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            fit()
            // Report only when the answer changes, posted outside the layout pass.
            if (clearance() != told) view.post { tell() }
        }
    }

    /**
     * What a surface must reserve below its content to keep clear of the pill:
     * bar height, its bottom margin and a further gap.
     */
    fun clearance(): Int {
        val lp = view.layoutParams as? FrameLayout.LayoutParams
        // Before the first measure, the declared height stands in, then 62dp.
        val h = view.height.takeIf { it > 0 }
            ?: lp?.height?.takeIf { it > 0 }
            ?: ui.dp(BAR_DP)
        return h + (lp?.bottomMargin ?: ui.dp(MARGIN_DP)) + ui.dp(GAP_DP)
    }

    /**
     * Tracks [clearance] without polling it. Fires immediately, and again
     * after every pass that moved the answer.
     */
    fun onClearance(watch: (Int) -> Unit) {
        watchers += watch
        // Recorded before the callback so the next layout does not repeat the same value.
        told = clearance()
        watch(told)
    }

    private fun tell() {
        // Several posted calls can queue for one change; only the first that sees a new value
        // reports it.
        val c = clearance()
        // An observer may remove or add while they fire; iterate a snapshot.
        if (c != told) {
            told = c
            watchers.toList().forEach { it(c) }
        }
    }

    private fun fit() {
        val frame = holder ?: return
        val room = frame.width - frame.paddingLeft - frame.paddingRight
        // Zero until the frame is laid out; the next layout pass calls back in.
        if (room <= 0) return
        val side = ui.dp(GAP_DP)

        // Narrow the pill in proportion to the visible tabs, capped at 520dp.
        val full = min(room - side * 2, ui.dp(520f))
        val pad = view.paddingLeft + view.paddingRight
        val n = visible.size.coerceIn(1, 5)
        // At density 1 with room 400: full = min(376, 520) = 376, pad = 8, and for three tabs
        // width = 8 + 368 * 3 / 5 = 228, so each margin is (400 - 228) / 2 = 86. Padding is kept
        // whole so each tab keeps its full-bar width.
        val width = if (n < 5) pad + (full - pad) * n / 5 else full

        val lp = view.layoutParams as FrameLayout.LayoutParams
        val m = max(0, (room - width) / 2)
        // With all five tabs and room under 544dp, this gives 12dp, the margin attach() set.
        if (lp.leftMargin != m) {
            lp.leftMargin = m
            lp.rightMargin = m
            // Applied on the next frame, outside the current layout pass.
            view.post { view.layoutParams = lp }
        }
    }
}
