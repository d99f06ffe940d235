package com.ralvotec.relio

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
import com.ralvotec.relio.settings.SettingsActions
import com.ralvotec.relio.settings.SettingsHost
import com.ralvotec.relio.settings.SettingsNav
import com.ralvotec.relio.settings.SettingsPage
import com.ralvotec.relio.settings.SettingsRoutes
import com.ralvotec.relio.settings.SettingsSlide
import com.ralvotec.relio.tutorial.TutorialRunner

/**
 * Base for every screen that shows a settings tree; the whole tree pushes and pops inside this
 * one activity. All the navigation lives in [SettingsNav], the rows and renderers live in
 * [com.ralvotec.relio.settings].
 *
 * The top page is updated on hub change events and on a two-second tick while resumed.
 */
abstract class PageActivity : Activity(), SettingsHost {
    override lateinit var app: TetherApp
    override lateinit var nav: SettingsNav

    override val activity: Activity get() = this

    /** The screen that opens the whole tree. */
    protected abstract fun root(): SettingsPage

    /** True for the screen run over setup. */
    protected open val overSetup: Boolean get() = false

    private val main = Handler(Looper.getMainLooper())
    private var pending = false
    /**
     * Held in one field so onPause removes the same instance that onResume added; a fresh lambda
     * would not match.
     */
    private val listener: () -> Unit = {
        changed()
    }

    private companion object {
        const val STATE_PAGES = "settings_pages"
    }

    override fun attachBaseContext(base: Context) {
        // Swapped before the first view is inflated, so every screen inflates in the chosen
        // language.
        super.attachBaseContext(RelioLocale.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TetherApp
        // Paired with SetupOverlay.closed() in onDestroy, so each screen over setup counts once
        // while it exists.
        if (overSetup) SetupOverlay.opened()
        PhoneUi.chrome(this)
        // The system bars take the screen's own background colour.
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
        // The root goes in first; saved keys only rebuild the pages above it.
        nav.setRoot(root())
        if (savedInstanceState != null) {
            savedInstanceState.getStringArrayList(STATE_PAGES)?.let { keys ->
                nav.restore(keys) { SettingsRoutes.page(this, it) }
            }
        }
    }

    // The open pages are saved by key, so onCreate can rebuild the stack after a restart.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(STATE_PAGES, nav.keys())
    }

    override fun onResume() {
        super.onResume()
        CallWatch.resumed(app)
        app.hub.addListener(listener)
        CallSoundKeeper.resumed(this, app)
        // The top page starts listening before the first update, so that update sees live state.
        nav.top?.onShown()
        changed()
        tick()
        TutorialRunner.onResume(this)
    }

    override fun onPause() {
        TutorialRunner.onPause(this)
        app.hub.removeListener(listener)
        // The top page stops listening while the activity is in the background.
        nav.top?.onHidden()
        // Clears both the two-second tick loop and any coalesced update still queued.
        main.removeCallbacksAndMessages(null)
        // A cleared post never runs its reset, so without this every later changed() would return
        // early.
        pending = false
        super.onPause()
    }

    override fun onDestroy() {
        if (overSetup) SetupOverlay.closed()
        nav.release()
        super.onDestroy()
    }

    /**
     * Reschedules itself every 2000 ms until onPause clears the handler. onResume calls it once
     * per resume, so only one loop runs.
     */
    private fun tick() {
        main.postDelayed({ nav.top?.update(); tick() }, 2000)
    }

    /** Coalesces bursts of change events into one top-screen update. */
    override fun changed() {
        if (pending) return
        pending = true
        main.post {
            pending = false
            // No update once the activity is closing.
            if (isFinishing) return@post
            nav.top?.update()
        }
    }

    // Leaving the root of the tree closes the activity.
    override fun leaveRoot() { finish() }

    // Plays the closing slide once the activity finishes.
    @Suppress("DEPRECATION")
    override fun finish() {
        super.finish()
        SettingsSlide.pop(this)
    }

    @Deprecated("Android 12 and older, or when the back callback is not registered (at the root)")
    override fun onBackPressed() {
        // The tutorial takes back first; otherwise one level pops, and only at the root does
        // the activity close.
        if (TutorialRunner.onBack(this)) return
        // pop() is false only at the root, where the platform closes the activity.
        if (!nav.pop()) super.onBackPressed()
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
        // The link service starts only when no permission is missing; a failed start is ignored so
        // the result handling below still runs.
        val allGranted = RelioHealthLive.missingPermissions(this).isEmpty()
        if (allGranted) runCatching { LinkService.start(this) }
        CallWatch.allowed(app)
        // Whatever the answer, state is reread and the top page sees the request code.
        app.hub.refresh(); nav.top?.onResult(requestCode); changed()
    }

    @Deprecated("The platform role request uses the Activity result API.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        SettingsActions.roleAnswered(this, requestCode, resultCode == RESULT_OK)
        app.hub.refresh(); nav.top?.onResult(requestCode); changed()
    }
}
