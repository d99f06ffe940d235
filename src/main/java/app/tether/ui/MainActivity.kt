package app.tether.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout

import app.tether.R
import app.tether.TetherApp
import app.tether.link.LinkService

import com.ralvotec.relio.CallSoundKeeper
import com.ralvotec.relio.CallWatch
import com.ralvotec.relio.CrashLog
import com.ralvotec.relio.CrashReportActivity
import com.ralvotec.relio.DiagNotice
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioLocale
import com.ralvotec.relio.RelioScreens
import com.ralvotec.relio.RelioSetup
import com.ralvotec.relio.SetupActivity
import com.ralvotec.relio.TermsSheet
import com.ralvotec.relio.phone.PhoneBadges
import com.ralvotec.relio.phone.PhoneRoles
import com.ralvotec.relio.settings.PairSheet
import com.ralvotec.relio.settings.PhoneTabs
import com.ralvotec.relio.settings.PrivacyPage
import com.ralvotec.relio.settings.RelioTabBar
import com.ralvotec.relio.settings.RootPage
import com.ralvotec.relio.settings.SettingsActions
import com.ralvotec.relio.settings.SettingsHost
import com.ralvotec.relio.settings.SettingsNav
import com.ralvotec.relio.settings.SettingsRoutes
import com.ralvotec.relio.tutorial.TutorialOffer
import com.ralvotec.relio.tutorial.TutorialRunner

/**
 * The launcher: the Settings tab, with [RootPage] at the bottom of its own [SettingsNav] and the
 * tab bar over it. Until the first run is done it hands over to [SetupActivity].
 *
 * It takes the setup actions ([ACTION_FIX] with the `page` extra, [ACTION_PAIR]), trusting a
 * page's action only when the intent carries RELIO's nonce; the diagnostics notice's
 * [DiagNotice.ACTION], which opens Privacy; and the `tutorial` extra.
 */
class MainActivity : Activity(), SettingsHost {
    override lateinit var app: TetherApp
    override lateinit var nav: SettingsNav

    override val activity: Activity get() = this

    override val tabbed: Boolean get() = PhoneTabs.ENABLED

    private var tabBar: RelioTabBar? = null
    private val main = Handler(Looper.getMainLooper())
    private var pending = false
    /** Set when a tab of another screen brought this one up; back at the root then steps away. */
    private var viaTab = false
    /** The same instance is added and removed, so the hub can match it. */
    private val listener: () -> Unit = { changed() }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(RelioLocale.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TetherApp
        // A start after a crash meets the crash screen first; its retry comes back here.
        if (savedInstanceState == null && CrashLog.pending(this)) {
            startActivity(CrashReportActivity.afterCrash(this, intent))
            finish()
            return
        }
        // The first run belongs to setup, which comes back here when it is done.
        if (!RelioSetup.firstRunDone(this)) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }
        PhoneUi.chrome(this)
        val bars = getColor(R.color.relio_bg_grouped)
        window.statusBarColor = bars
        window.navigationBarColor = bars
        val frame = FrameLayout(this).apply { setBackgroundColor(bars) }
        val host = FrameLayout(this)
        frame.addView(host, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        PhoneUi.insets(frame, false)
        setContentView(frame)
        nav = SettingsNav(this, host)
        if (tabbed) tabBar = RelioTabBar(this, RelioTabBar.Tab.SETTINGS) { tab -> RelioTabBar.open(this, tab) }.also {
            it.attach(frame)
            it.show(PhoneRoles.read(this).tabs)
            // The pages keep their last rows clear of the bar.
            it.onClearance { px -> nav.clearance = px }
        }
        nav.setRoot(RootPage(this))
        RelioScreens.add(this)
        if (savedInstanceState != null) {
            viaTab = savedInstanceState.getBoolean(STATE_VIA_TAB)
            savedInstanceState.getStringArrayList(STATE_PAGES)?.let { keys ->
                nav.restore(keys) { SettingsRoutes.page(this, it) }
            }
        } else {
            handle(intent)
            // A plain launch goes on to the tab that was last open.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) RelioTabBar.remembered(this) { tab, _ ->
                if (tab != null && tab != RelioTabBar.Tab.SETTINGS && !isFinishing) RelioTabBar.open(this, tab)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (::nav.isInitialized) handle(intent)
    }

    /** The setup actions, the tab hand-off and a tour, as the senders put them. */
    private fun handle(intent: Intent) {
        if (intent.getBooleanExtra(RelioTabBar.EXTRA_VIA_TAB, false)) viaTab = true
        when (intent.action) {
            ACTION_FIX -> intent.getStringExtra(EXTRA_PAGE)?.let { page ->
                SettingsActions.page(this, page, RelioSetup.fromRelio(this, intent))
            }
            ACTION_PAIR -> PairSheet.show(this)
            // The diagnostics notice: its Privacy page switches the uploads off and marks it seen.
            DiagNotice.ACTION -> nav.push(PrivacyPage(this))
        }
        intent.getStringExtra(TutorialOffer.EXTRA_TUTORIAL)?.let { TutorialRunner.start(this, it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(STATE_PAGES, nav.keys())
        outState.putBoolean(STATE_VIA_TAB, viaTab)
    }

    override fun onResume() {
        super.onResume()
        CallWatch.resumed(app)
        app.hub.addListener(listener)
        CallSoundKeeper.resumed(this, app)
        tabBar?.let { bar ->
            bar.show(PhoneRoles.read(this).tabs)
            RelioTabBar.remember(this, RelioTabBar.Tab.SETTINGS)
            PhoneBadges.get(this).attach(bar)
        }
        nav.top?.onShown()
        changed()
        tick()
        TutorialRunner.onResume(this)
        TermsSheet.showIfDue(this)
    }

    override fun onPause() {
        // onCreate handed over to setup: nothing was started.
        if (!::nav.isInitialized) { super.onPause(); return }
        TutorialRunner.onPause(this)
        app.hub.removeListener(listener)
        tabBar?.let { PhoneBadges.get(this).detach(it) }
        nav.top?.onHidden()
        main.removeCallbacksAndMessages(null)
        pending = false
        super.onPause()
    }

    override fun onDestroy() {
        if (::nav.isInitialized) {
            RelioScreens.remove(this)
            nav.release()
        }
        super.onDestroy()
    }

    /** Updates the top page every two seconds while resumed. */
    private fun tick() {
        main.postDelayed({ nav.top?.update(); tick() }, 2000)
    }

    /** Coalesces bursts of change events into one top-page update. */
    override fun changed() {
        if (pending) return
        pending = true
        main.post {
            pending = false
            if (isFinishing) return@post
            nav.top?.update()
        }
    }

    // The root of the Settings tab: come in through another tab, it steps away; else it closes.
    override fun leaveRoot() {
        if (viaTab) moveTaskToBack(true) else finish()
    }

    @Deprecated("Android 12 and older, or when the back callback is not registered (at the root)")
    override fun onBackPressed() {
        if (TutorialRunner.onBack(this)) return
        if (!nav.pop()) leaveRoot()
    }

    override fun requestMissingPermissions() {
        SettingsActions.requestPermissions(this, RelioHealthLive.permissions())
    }

    override fun requestDialerRole() { SettingsActions.requestDialerRole(this) }

    override fun startForResult(intent: Intent, request: Int) {
        @Suppress("DEPRECATION") startActivityForResult(intent, request)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        // The link service starts once no permission is missing.
        if (RelioHealthLive.missingPermissions(this).isEmpty()) runCatching { LinkService.start(this) }
        CallWatch.allowed(app)
        app.hub.refresh(); nav.top?.onResult(requestCode); changed()
    }

    @Deprecated("The platform role request uses the Activity result API.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        SettingsActions.roleAnswered(this, requestCode, resultCode == RESULT_OK)
        app.hub.refresh(); nav.top?.onResult(requestCode); changed()
    }

    companion object {
        /** Opens a setup page: [EXTRA_PAGE] names it. */
        const val ACTION_FIX = "com.example.relio.action.FIX"
        /** Opens the pairing sheet. */
        const val ACTION_PAIR = "com.example.relio.action.PAIR"
        const val EXTRA_PAGE = "page"
        private const val STATE_PAGES = "settings_pages"
        private const val STATE_VIA_TAB = "relio_via_tab"
    }
}
