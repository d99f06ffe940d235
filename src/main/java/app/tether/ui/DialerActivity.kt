package app.tether.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import app.tether.R

import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.RelioLocale
import com.ralvotec.relio.RelioScreens
import com.ralvotec.relio.TermsSheet
import com.ralvotec.relio.phone.CallsTab
import com.ralvotec.relio.phone.ContactsTab
import com.ralvotec.relio.phone.KeypadTab
import com.ralvotec.relio.phone.PhoneBadges
import com.ralvotec.relio.phone.PhoneInsets
import com.ralvotec.relio.phone.PhoneRoleWatch
import com.ralvotec.relio.phone.PhoneRoles
import com.ralvotec.relio.phone.PhoneTabRule
import com.ralvotec.relio.settings.RelioTabBar

// The root dialer: Calls · Keypad · Contacts are three views in one
// FrameLayout sharing one tab bar. Tabs hosted by another Activity are
// opened through RelioTabBar.open(...).
class DialerActivity : Activity() {

    private lateinit var frame: FrameLayout
    private lateinit var tabBar: RelioTabBar
    private lateinit var keypad: KeypadTab
    private lateinit var calls: CallsTab
    private lateinit var contacts: ContactsTab

    // The roles are re-read from the system on every resume and whenever the
    // role watch reports a change while resumed.
    private var roles = PhoneRoles(dialer = false, sms = false)
    /**
     * Created on first use in onResume; a change reported while paused is ignored because onResume
     * re-reads the roles anyway.
     */
    private val roleWatch: PhoneRoleWatch by lazy { PhoneRoleWatch(this) { if (resumed) applyRoles() } }

    // Set when the visit came in through a tab of another host; back at the
    // root then moves the task to the back instead of finishing.
    private var viaTab = false
    private var rootBack: OnBackInvokedCallback? = null
    private var langAtCreate: String? = null
    private var resumed = false

    // Marks the Calls tab as looked at on the next resume when the visit asked
    // for the call history.
    private var lookOnResume = false

    /**
     * The locale has to be applied to the base context before the Activity inflates or reads any
     * resources.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(RelioLocale.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PhoneUi.chrome(this)
        // Draw edge to edge; insets are handled through PhoneInsets below.
        window.setDecorFitsSystemWindows(false)

        frame = FrameLayout(this).apply { setBackgroundColor(PhoneUi.background(context)) }
        keypad = KeypadTab(this)
        calls = CallsTab(this) { number ->
            // "Call back" lands on the Keypad with the number loaded; it does
            // not place the call.
            keypad.setNumber(number)
            show(RelioTabBar.Tab.KEYPAD)
        }
        contacts = ContactsTab(this)
        frame.addView(keypad.view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        frame.addView(calls.view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        frame.addView(contacts.view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        tabBar = RelioTabBar(this, RelioTabBar.Tab.KEYPAD) { tab ->
            if (RelioTabBar.host(tab) == DialerActivity::class.java) {
                RelioTabBar.remember(this, tab)
                show(tab)
            } else {
                // The tab belongs to another Activity; open it there.
                RelioTabBar.open(this, tab)
            }
        }.also { it.attach(frame) }
        // Read before the saved or requested tab is chosen, because the landing rule needs
        // roles.tabs.
        roles = PhoneRoles.read(this)
        tabBar.show(roles.tabs)

        // The bar's clearance is passed down so content can scroll behind it.
        tabBar.onClearance { px ->
            val apx = px.toInt()
            calls.screen.clearance(apx)
            contacts.screen.clearance(apx)
            keypad.clearance(apx)
        }

        // The keyboard height moves the Calls and Contacts screens and hides
        // the tab bar while a keyboard is up.
        PhoneInsets.apply(frame) { keyboard ->
            val apx = keyboard.toInt()
            calls.screen.keyboard(apx)
            contacts.screen.keyboard(apx)
            // INVISIBLE keeps the bar's layout space, so the clearance given to content does not
            // change while the keyboard is up.
            tabBar.view.visibility = if (apx > 0) View.INVISIBLE else View.VISIBLE
        }

        setContentView(frame)
        langAtCreate = RelioLocale.stored(this)
        RelioScreens.add(this)

        // Restores the typed number.
        keypad.restore(savedInstanceState)

        // A recreate preserves the tab; otherwise the intent decides.
        val restored = savedInstanceState?.getString(STATE_TAB)
            ?.let { runCatching { RelioTabBar.Tab.valueOf(it) }.getOrNull() }
        if (restored != null) {
            viaTab = savedInstanceState.getBoolean(STATE_VIA_TAB)
            // The saved tab still goes through the landing rule because the roles may have changed
            // since the state was saved.
            show(PhoneTabRule.landing(restored, roles.tabs))
            updateRootBack()
        } else {
            fill(intent)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_TAB, tabBar.selected.name)
        outState.putBoolean(STATE_VIA_TAB, viaTab)
        keypad.save(outState)
    }

    override fun onDestroy() {
        RelioScreens.remove(this)
        PhoneBadges.get(this).detach(tabBar)
        if (Build.VERSION.SDK_INT >= 33) {
            // On Android 13 and newer the callback is unregistered here; older versions rely on
            // onBackPressed.
            rootBack?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
        }
        super.onDestroy()
    }

    private fun show(tab: RelioTabBar.Tab) {
        val leaving = tabBar.selected
        tabBar.select(tab)
        calls.view.visibility = if (tab == RelioTabBar.Tab.CALLS) View.VISIBLE else View.GONE
        contacts.view.visibility = if (tab == RelioTabBar.Tab.CONTACTS) View.VISIBLE else View.GONE
        keypad.view.visibility = if (tab == RelioTabBar.Tab.KEYPAD) View.VISIBLE else View.GONE
        // The Keypad sits on the plain background; Calls and Contacts on the
        // grouped one. System bars and the frame follow.
        val grouped = if (tab == RelioTabBar.Tab.KEYPAD) PhoneUi.background(this)
            else getColor(R.color.relio_bg_grouped)
        window.statusBarColor = grouped
        window.navigationBarColor = grouped
        frame.setBackgroundColor(grouped)
        // Shown/hidden callbacks only fire while resumed; onResume and onPause
        // cover the rest.
        if (resumed) {
            // Re-selecting the current tab skips onHidden but still fires onShown.
            if (leaving != tab) hidden(leaving)
            shown(tab)
        }
        // While not resumed, marking Calls waits for onResume, which only does it when
        // lookOnResume is set or touch exploration is on.
        if (tab == RelioTabBar.Tab.CALLS && resumed) calls.looked()
        // Away from the Keypad the soft keyboard is hidden.
        if (tab != RelioTabBar.Tab.KEYPAD) {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(window.decorView.windowToken, 0)
        }
        updateRootBack()
    }

    private fun shown(tab: RelioTabBar.Tab) {
        when (tab) {
            RelioTabBar.Tab.CALLS -> calls.onShown()
            RelioTabBar.Tab.CONTACTS -> contacts.onShown()
            else -> keypad.onShown()
        }
    }

    private fun hidden(tab: RelioTabBar.Tab) {
        when (tab) {
            RelioTabBar.Tab.CALLS -> calls.onHidden()
            RelioTabBar.Tab.CONTACTS -> contacts.onHidden()
            else -> keypad.onHidden()
        }
    }

    /** True when the gesture was absorbed somewhere meaningful. */
    private fun back(): Boolean {
        val tab = tabBar.selected
        val absorbed = when (tab) {
            RelioTabBar.Tab.CALLS -> calls.back()
            RelioTabBar.Tab.CONTACTS -> contacts.back()
            else -> false
        }
        if (absorbed) {
            updateRootBack()
            return true
        }
        // Back from the root ends up here only when no screen on the selected tab absorbed it.
        if (viaTab) {
            // At the root having come in through another host's tab: step away.
            moveTaskToBack(true)
            return true
        }
        return false
    }

    /** Registers the predictive-back callback once on Android 13 and newer. */
    private fun updateRootBack() {
        if (Build.VERSION.SDK_INT < 33) return
        val dispatcher = onBackInvokedDispatcher
        // Registered once; the callback asks back() at invocation time, so later tab or viaTab
        // changes need no re-registration.
        if (rootBack == null) {
            val callback = OnBackInvokedCallback { if (!back()) finish() }
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
            rootBack = callback
        }
    }

    @Deprecated("Android 12 and older")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (back()) return
        super.onBackPressed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        fill(intent)
    }

    /**
     * Honors a launch request: a `tel:` link or a dial action lands on the
     * Keypad with the number loaded, a `vnd.android.cursor.dir/calls` request
     * lands on Calls, and anything else stays on the selected surface.
     */
    private fun fill(intent: Intent?) {
        // Only ever set, never cleared, so a later ordinary launch keeps the step-away back
        // behavior; the flag also survives recreation through STATE_VIA_TAB.
        if (intent?.getBooleanExtra("com.example.relio.extra.VIA_TAB", false) == true) viaTab = true
        // Unknown tab names become null, and tabs hosted by another Activity are dropped so they
        // fall through to the intent's own data.
        val requested = intent?.getStringExtra("com.example.relio.extra.TAB")
            ?.let { runCatching { RelioTabBar.Tab.valueOf(it) }.getOrNull() }
            ?.takeIf { RelioTabBar.host(it) == DialerActivity::class.java }
        val history = intent?.type == "vnd.android.cursor.dir/calls"
        if (history || requested == RelioTabBar.Tab.CALLS) lookOnResume = true
        // PhoneTabRule picks the landing among the tabs the roles allow.
        val tab = PhoneTabRule.landing(
            requested ?: when {
                intent?.data?.scheme == "tel" || intent?.action == "android.intent.action.DIAL" ->
                    RelioTabBar.Tab.KEYPAD
                history -> RelioTabBar.Tab.CALLS
                else -> tabBar.selected.takeIf { RelioTabBar.host(it) == DialerActivity::class.java }
                    ?: RelioTabBar.Tab.KEYPAD
            },
            roles.tabs,
        )
        show(tab)
        updateRootBack()
        // Runs after show(), and only for tel: data, so a bare dial action lands on the Keypad
        // with the current number untouched. For "tel:5550100" the part loaded is "5550100".
        intent?.data?.takeIf { it.scheme == "tel" }?.schemeSpecificPart?.let { keypad.setNumber(it) }
    }

    override fun onResume() {
        super.onResume()
        // Below Android 13 a language change needs a recreate.
        if (Build.VERSION.SDK_INT < 33 && RelioLocale.stored(this) != langAtCreate) {
            recreate()
            return
        }
        applyRoles()
        roleWatch.start()
        // Set only after applyRoles, so a tab switch made there fires no shown/hidden callbacks
        // and remembers nothing; shown and remember follow once below.
        resumed = true
        RelioTabBar.remember(this, tabBar.selected)
        PhoneBadges.get(this).attach(tabBar)
        shown(tabBar.selected)
        // Any failure reading the accessibility state counts as touch exploration being off.
        val touch = runCatching {
            getSystemService(AccessibilityManager::class.java)!!.isTouchExplorationEnabled
        }.getOrDefault(false)
        // With touch exploration on, every resume on Calls marks it looked, not just visits that
        // asked for history.
        if (lookOnResume || touch) {
            lookOnResume = false
            if (tabBar.selected == RelioTabBar.Tab.CALLS) calls.looked()
        }
        TermsSheet.showIfDue(this)
    }

    override fun onPause() {
        // Cleared first so role-watch reports and user interaction stop acting before the tab is
        // hidden.
        resumed = false
        roleWatch.stop()
        PhoneBadges.get(this).detach(tabBar)
        // Pairs with shown() in onResume, so each tab gets one hidden per shown across pause and
        // resume.
        hidden(tabBar.selected)
        super.onPause()
    }

    /** Re-reads both roles and reconciles the bar and the selected surface. */
    private fun applyRoles() {
        roles = PhoneRoles.read(this)
        tabBar.show(roles.tabs)
        // A selected tab the current roles no longer allow falls back to the Keypad; it is
        // remembered only while resumed.
        if (tabBar.selected !in roles.tabs) {
            show(RelioTabBar.Tab.KEYPAD)
            if (resumed) RelioTabBar.remember(this, RelioTabBar.Tab.KEYPAD)
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Any touch while Calls is shown and resumed marks it looked.
        if (resumed && tabBar.selected == RelioTabBar.Tab.CALLS) calls.looked()
    }

    private companion object {
        const val STATE_TAB = "relio_tab"
        const val STATE_VIA_TAB = "relio_via_tab"
    }
}
