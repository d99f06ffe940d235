package com.ralvotec.relio.settings

import android.app.Activity
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R
import app.tether.TetherApp
import app.tether.telecom.CallRegistry

import com.ralvotec.relio.CallWatch
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.SettingsUi

/**
 * One settings page. Owns its UI and its live updates.
 */
abstract class SettingsPage(val host: SettingsHost) {

    val activity: Activity get() = host.activity
    val app: TetherApp get() = host.app

    lateinit var ui: SettingsUi
        private set
    lateinit var view: FrameLayout
        private set

    private lateinit var callBar: TextView
    private lateinit var navTitle: TextView

    /** Rows that must be switched off while a call is live. */
    protected val callLocked = ArrayList<SettingsUi.Row>()

    /** Create the page content inside this view's column, below the shared navigation bar. */
    protected abstract fun build()

    /** The page's stable identity. */
    abstract val key: String

    open fun needed(): Boolean = true

    /** The title drawn in the shared top bar. */
    abstract fun title(): String

    /** Root pages have no back button and show a large title. */
    open fun isRoot(): Boolean = false

    open fun onShown() {}
    open fun onHidden() {}
    open fun onResult(request: Int) {}

    fun create(): View {
        ui = SettingsUi(activity, false)
        // Root pages and FinishSetupPage use 54 dp rows; every other page uses 55.
        ui.rowHeight = if (isRoot() || this is FinishSetupPage) 54 else 55
        view = FrameLayout(activity).apply {
            setBackgroundColor(ui.page)
            // A clickable root consumes touches, so taps on empty areas never reach a page stacked
            // underneath in the same container.
            isClickable = true
            PhoneUi.bidi(this)
        }
        val chrome = PhoneUi.column(activity)
        view.addView(chrome, FrameLayout.LayoutParams(-1, -1))

        callBar = PhoneUi.label(activity, "", 15f, false).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            setBackgroundColor(activity.getColor(R.color.relio_green))
            visibility = View.GONE
            isFocusable = true
            setOnClickListener { CallWatch.openCallScreen(activity) }
        }
        chrome.addView(callBar, LinearLayout.LayoutParams(-1, ui.dp(44f)))

        // Top bar: centred title, plus a back button on non-root pages.
        val topBar = FrameLayout(activity)
        navTitle = PhoneUi.label(activity, title(), 17f, false).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(ui.label)
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(ui.dp(68f), 0, ui.dp(68f), 0)
        }
        topBar.addView(navTitle, FrameLayout.LayoutParams(-1, -1))

        if (!isRoot()) {
            // If the navigation stack has nothing left to pop, leaving goes through the host
            // instead.
            val back = ui.backButton(s(R.string.st_back), { if (!host.nav.pop()) host.leaveRoot() })
            topBar.addView(back, FrameLayout.LayoutParams(ui.dp(44f), ui.dp(44f)).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                marginStart = ui.dp(16f)
            })
        }
        chrome.addView(topBar, LinearLayout.LayoutParams(-1, ui.dp(54f)))

        // Page content fills the remaining height.
        chrome.addView(ui.frame, LinearLayout.LayoutParams(-1, 0, 1f))
        bottomBar()?.let { chrome.addView(it, LinearLayout.LayoutParams(-1, -2)) }

        // Only root pages show a large heading.
        if (isRoot()) ui.title(title())
        // clearance() does nothing until ui exists, so it has to run after ui is created here; the
        // host can call it again later.
        clearance(host.nav.clearance)
        build()
        val anchor = titleAnchor()
        if (anchor != null) {
            // With an anchor, the scroller controls the bar title's alpha. Without one, the title
            // stays fully visible.
            LargeTitleScroller(ui.scroll, anchor, navTitle).attach()
        } else {
            navTitle.alpha = 1f
        }
        // Runs after build() so the call banner and any rows added to callLocked match the current
        // call state.
        update()
        return view
    }

    /**
     * Reserve space for the tab bar below the content; a non-positive [px] falls back to 84 dp.
     */
    fun clearance(px: Int) {
        // Returns early on untabbed hosts, or before create() has made ui, so the host may call
        // this at any time.
        if (!host.tabbed || !::ui.isInitialized) return
        // A px of 0 or below becomes 84 dp.
        val inset = px.takeIf { it > 0 } ?: ui.dp(RelioTabBar.CLEARANCE_DP)
        val compactBorder = RelioTabBar.compactHeight(activity)
        ui.scroll.clipToPadding = true
        // With the compact tab bar, the inset pads the scroll view. Otherwise it is added to the
        // body's 32 dp bottom padding, so it is never applied twice.
        ui.scroll.setPadding(0, 0, 0, if (compactBorder) inset else 0)
        ui.body.setPaddingRelative(
            ui.dp(16f),
            0,
            ui.dp(16f),
            ui.dp(32f) + if (compactBorder) 0 else inset,
        )
    }

    /** Root pages scroll their large title from the body's first child; other pages have none. */
    protected open fun titleAnchor(): View? = if (isRoot()) ui.body.getChildAt(0) else null

    /** Optional view placed below the page content. */
    protected open fun bottomBar(): View? = null

    /** Refreshes live state: the call banner and the rows locked during calls. */
    open fun update() {
        // Any call whose state is not "ended" counts as live.
        val liveCalls = CallRegistry.list().filter { it.state != "ended" }
        val linesLive = liveCalls.isNotEmpty()
        callBar.visibility = if (linesLive) View.VISIBLE else View.GONE
        if (linesLive) {
            // The timer uses the first live call that has a start time. If none has one, the
            // banner shows the plain text.
            val start = liveCalls.firstNotNullOfOrNull { it.since }
            val elapsed = start?.let { HealthText.clock(activity, System.currentTimeMillis() - it) }
            callBar.text = elapsed?.let { s(R.string.st_return_to_call, it) }
                ?: s(R.string.st_return_to_call_plain)
        }
        // Locked rows are enabled only while no call is live.
        callLocked.forEach { it.enabled(!linesLive) }
    }

    fun close() = host.nav.close(this)
    fun retitle() { navTitle.text = title() }
    fun inCall() = CallRegistry.active().isNotEmpty()

    fun footer(text: String): TextView = ui.footnote(ui.body, text)

    fun push(page: SettingsPage) = host.nav.push(page)

    fun s(id: Int, vararg args: Any): String = activity.getString(id, *args)
}

/** The caption view directly above [group] in the page body, if there is one. */
fun SettingsPage.headerOf(group: View): View? {
    // indexOfChild gives -1 when group is not in the body. Both that and index 0 yield no header.
    val target = ui.body.indexOfChild(group)
    val header = if (target > 0) ui.body.getChildAt(target - 1) else null
    return header?.takeIf { it is TextView && it !== group }
}

fun elapsed(): Long = SystemClock.elapsedRealtime()

/** Show or hide many views from one condition. */
fun show(on: Boolean, vararg views: View?) {
    val v = if (on) View.VISIBLE else View.GONE
    // Null entries are skipped, and visibility is only written when it changes.
    views.forEach { if (it != null && it.visibility != v) it.visibility = v }
}
