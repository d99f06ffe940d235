/*
 * Shows a stack of settings pages with a full-screen run view layered on top, and the run view is
 * visible only while a hold test or air test is running. Test listeners and the hub call
 * changed(), which merges bursts of calls into one posted render(). render() prefers a running
 * hold state over an air state, follows the run id so it can give haptic feedback when the run
 * ends, and passes both states to RunView.show. While resumed, a 2 s tick updates the top page and
 * the run view polls a level every 100 ms for its meter; onPause clears every main-handler
 * callback. A configuration change either rebuilds the views in place, carrying over the page
 * draft and run-view state, or recreates the activity once no test runs.
 */
package com.ralvotec.relio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import app.tether.R
import app.tether.TetherApp
import app.tether.link.LinkService

import com.ralvotec.relio.callsound.AirTest
import com.ralvotec.relio.callsound.CallSoundScreen
import com.ralvotec.relio.callsound.CallSoundTest
import com.ralvotec.relio.callsound.FieldTest
import com.ralvotec.relio.callsound.HoldTest
import com.ralvotec.relio.callsound.MicCheck
import com.ralvotec.relio.settings.HoldTestPage
import com.ralvotec.relio.settings.SettingsActions
import com.ralvotec.relio.settings.SettingsHost
import com.ralvotec.relio.settings.SettingsNav
import com.ralvotec.relio.settings.SettingsSlide
import com.ralvotec.relio.tutorial.TutorialRunner

/** The hold test screen: the settings page underneath, and the run view on
 * top of it while a test is running. */
class HoldTestActivity :
    Activity(),
    SettingsHost {
    /**
     * Assigned from the application object in onCreate before build runs, and read by resume,
     * pause and result handling.
     */
    override lateinit var app: TetherApp
    /**
     * Replaced on every build. restyleIfDue releases the old navigator before it builds a new one,
     * so only one navigator owns the settings frame.
     */
    override lateinit var nav: SettingsNav

    override val activity: Activity
        get() = this

    /** The configuration the views were last built for. */
    private var builtFor: Configuration? = null
    /**
     * Set when a configuration change counts as restyling against builtFor. It stays set until
     * restyleIfDue acts on it, so a change that arrives while the circle is held or a test is
     * running is handled on a later render.
     */
    private var restyle = false
    /**
     * Copy of the latest configuration passed to onConfigurationChanged. restyleIfDue compares it
     * with the resources' current configuration to choose between recreating and rebuilding in
     * place.
     */
    private var given: Configuration? = null

    /** True between onResume and onPause. */
    private var resumed = false
    /**
     * Rebuilt by each build. The old instance hands over its state through keep and restore.
     */
    private lateinit var run: RunView
    private lateinit var page: HoldTestPage

    /** Carries the 2 s tick, the meter poll and the queued renders. */
    val main = Handler(Looper.getMainLooper())
    /**
     * True while a render is queued on main, so several changed() calls before the queue runs
     * produce one render.
     */
    private var pending = false

    /** The run seen running at the last render; cleared once it has ended. */
    private var sawRunning: String? = null

    /**
     * A single stored lambda, so onPause removes exactly the object onResume added; addIfAbsent
     * keeps repeated resumes from adding duplicates.
     */
    private val listener: () -> Unit = { changed() }

    override fun attachBaseContext(base: Context) {
        // The locale wrapper has to apply before any resources are read, which is why it sits in
        // attachBaseContext and not in onCreate.
        super.attachBaseContext(RelioLocale.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TetherApp
        // Paired with SetupOverlay.closed in onDestroy.
        SetupOverlay.opened()
        // The screen stays on for as long as this window is showing, so a hold is not cut off by
        // the display timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A null draft means nothing was saved; build then skips the restore.
        build(HoldTestPage.Draft.from(savedInstanceState))
        // The first render shows the run view at once if a test is already running when the screen
        // opens.
        render()
    }

    private fun build(draft: HoldTestPage.Draft?) {
        // A copy is kept, so later diffs compare against the configuration these views were
        // actually built for.
        builtFor = Configuration(resources.configuration)
        PhoneUi.chrome(this)
        val bg = getColor(R.color.relio_bg_grouped)
        window.statusBarColor = bg
        window.navigationBarColor = bg

        val host = FrameLayout(this).apply { setBackgroundColor(bg) }
        val settings = FrameLayout(this)
        // The settings frame is added first and the run view second, so the run view draws on top
        // and takes touches whenever it is visible. Both fill the host.
        host.addView(settings, FrameLayout.LayoutParams(-1, -1))
        run = RunView()
        host.addView(run.view, FrameLayout.LayoutParams(-1, -1))
        PhoneUi.insets(host, true)
        setContentView(host)

        // The navigator owns the settings frame, and the page becomes its root. restore runs after
        // setRoot, so the draft is applied to a page that is already in place.
        nav = SettingsNav(this, settings)
        page = HoldTestPage(this)
        nav.setRoot(page)
        if (draft != null) page.restore(draft)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When the page has no draft, nothing is written to the bundle.
        page.draft()?.into(outState)
    }

    override fun onResume() {
        super.onResume()
        // resumed must be true before render and tick run: restyleIfDue returns early when not
        // resumed, and the tick runnable stops itself when the flag is false.
        resumed = true
        CallSoundTest.listeners.addIfAbsent(listener)
        app.hub.addListener(listener)
        // Reports this screen as showing for "android"; onPause reports false with the same key.
        HoldTest.screen("android", true)
        CallSoundKeeper.resumed(this, app)
        nav.top?.onShown()
        render()
        // Starts a new 2 s chain. The removeCallbacksAndMessages call in onPause ends it.
        tick()
        TutorialRunner.onResume(this)
    }

    override fun onPause() {
        TutorialRunner.onPause(this)
        resumed = false
        CallSoundTest.listeners.remove(listener)
        app.hub.removeListener(listener)
        nav.top?.onHidden()
        main.removeCallbacksAndMessages(null) // takes the tick with it
        // The queued render was just removed. Leaving pending true would make every later
        // changed() return early, and the screen would never render again.
        pending = false
        // Releasing the circle keeps a hold from lasting through the pause when the finger-up
        // event never arrives.
        run.circle.release()
        run.pause() // stops the meter poll
        HoldTest.screen("android", false)
        super.onPause()
    }

    override fun onDestroy() {
        SetupOverlay.closed()
        // Unregisters the back callback if one is still registered.
        askOnBack(false)
        nav.release()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // Undoes the SettingsSlide.push done in open().
        SettingsSlide.pop(this)
    }

    /** Whether the running test was started from this phone. */
    private fun mine(): Boolean =
        HoldTest.state?.let { it.running && it.from == "android" } == true ||
            AirTest.state?.let { it.running && it.from == "android" } == true

    /** Registered while our own run is up, so the back gesture asks before leaving. */
    private var backAsk: OnBackInvokedCallback? = null

    private fun askOnBack(on: Boolean) {
        // Below API 33 there is no dispatcher, and onBackPressed handles back. The second check
        // makes each call act only on a real change: asking for on while backAsk is already set
        // returns, and so does asking for off while it is null.
        if (Build.VERSION.SDK_INT < 33 || on == (backAsk != null)) return
        val d = onBackInvokedDispatcher
        if (on) {
            val c = OnBackInvokedCallback { leave() }
            backAsk = c
            d.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, c)
        } else {
            // Reaching this branch with on false means the early return saw backAsk as non-null.
            d.unregisterOnBackInvokedCallback(backAsk!!).also { backAsk = null }
        }
    }

    /** Not running: gone. Running: asks whether to stop the test first. */
    private fun leave() {
        // A run started from another device is left running when this screen closes.
        if (!mine()) {
            finish(); return
        }
        // Asks before leaving. The keep-testing button has no action, and the stop button stops
        // the test and then closes the screen.
        RelioAlert.show(
            this, getString(R.string.rd_stop_question), null,
            RelioAlert.Button(getString(R.string.rd_keep_testing), 1, null),
            RelioAlert.Button(getString(R.string.cs_test_stop), 2) {
                run.stopTest()
                finish()
            },
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        given = Configuration(newConfig)
        val b = builtFor
        // diff gives the bits that changed since the build. Only changes that
        // HoldTestFlow.restyles accepts mark a restyle; every other change just lays out again.
        if (b != null && HoldTestFlow.restyles(b.diff(newConfig))) restyle = true
        // A new layout lets the size listeners run arrange again for the new window.
        run.view.requestLayout()
        // Goes through a render, which calls restyleIfDue.
        changed()
    }

    /** A restyling change recreates the activity once no test is running; any
     * other change rebuilds the views in place, keeping the page and run state. */
    private fun restyleIfDue() {
        // Waits while the circle is held so a rebuild cannot cut off a touch. onHold calls
        // changed() on release, and onResume renders again, so the pending restyle is retried.
        if (!restyle || !resumed || run.circle.holding) return
        val s = given
        // If the resources still differ from the given configuration in a restyling way, only a
        // recreate can apply the change. Otherwise the views are rebuilt with the current
        // resources.
        if (s != null && HoldTestFlow.restyles(resources.configuration.diff(s))) {
            // A running test blocks the recreate. restyle stays true, so a render after the test
            // ends tries again.
            if (HoldTest.state?.running == true || AirTest.state?.running == true) return
            restyle = false
            recreate()
            return
        }
        restyle = false
        // The draft and the run-view state are taken before build replaces page and run.
        val draft = page.draft()
        val mid = run.keep()
        // The old top page is hidden and the old navigator released before new views replace them.
        nav.top?.onHidden()
        nav.release()
        build(draft)
        run.restore(mid)
    }

    /** Updates the top page every two seconds while resumed. */
    private fun tick() {
        // Each run posts the next one 2 s later. The chain ends when resumed is false or when
        // onPause removes the callbacks.
        main.postDelayed({
            if (resumed) {
                nav.top?.update()
                tick()
            }
        }, 2_000)
    }

    override fun changed() {
        // Three listener calls in one frame post one render. The flag is cleared inside the posted
        // block, so a call made during that render posts a fresh one.
        if (pending) return
        pending = true
        main.post {
            pending = false
            // A render is skipped once the activity is finishing.
            if (!isFinishing) render()
        }
    }

    private fun render() {
        restyleIfDue()
        // A running hold test wins. The air state counts only when no hold test is running.
        val v = HoldTest.state?.takeIf { it.running }
        val a = AirTest.state?.takeIf { it.running && v == null }
        val run = v?.run ?: a?.run
        // The seen run has ended or been replaced: its result is looked up by the id seen while
        // running, since both states may now hold other runs.
        if (sawRunning != null && run != sawRunning) {
            val line = (
                (HoldTest.state?.takeIf { it.run == sawRunning }?.result)
                    ?: AirTest.state?.takeIf { it.run == sawRunning }?.result
                )
            // An "aborted" result gives no feedback, "passed" gives CONFIRM, and any other
            // non-null result gives REJECT. When neither state still holds the seen run id, there
            // is no feedback.
            if (line != null && line != "aborted") {
                this.run.view.performHapticFeedback(
                    if (line == "passed") {
                        HapticFeedbackConstants.CONFIRM
                    } else {
                        HapticFeedbackConstants.REJECT
                    },
                )
            }
            // Cleared even without a result, so the next run starts tracking fresh.
            sawRunning = null
        }
        // Runs once per run: the first render that sees the run notifies the page, pops nested
        // pages and removes focus and the keyboard from the page underneath.
        if (run != null && sawRunning == null) {
            sawRunning = run
            page.ran()
            // Pops nested settings pages, so the screen under the run view is the root page.
            if (nav.depth > 1) nav.popToRoot()
            currentFocus?.let { focused ->
                (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(focused.windowToken, 0)
                focused.clearFocus()
            }
        }
        // Registered only while this phone's own run is up, and unregistered as soon as the run
        // ends or is not ours.
        askOnBack(run != null && mine())
        // The local val run shadows the field, so this.run names the RunView.
        this.run.show(v, a)
        nav.top?.update()
    }

    /**
     * The root page asks to leave, and that closes the activity.
     */
    override fun leaveRoot() {
        finish()
    }

    @Deprecated("Android 12 and older, or when the back callback is not registered (at the root)")
    override fun onBackPressed() {
        // A running tutorial handles back first.
        if (TutorialRunner.onBack(this)) return
        // With the run view up, back goes through leave(), which may ask before stopping.
        if (run.view.visibility == View.VISIBLE) {
            leave(); return
        }
        // At the root, pop returns false and the platform default closes the activity.
        if (!nav.pop()) super.onBackPressed()
    }

    override fun requestMissingPermissions() {
        SettingsActions.requestPermissions(
            this,
            DiagnosticFlow.testPermissions(Build.VERSION.SDK_INT),
        )
    }

    override fun requestDialerRole() {
        SettingsActions.requestDialerRole(this)
    }

    override fun startForResult(intent: Intent, request: Int) {
        startActivityForResult(intent, request)
    }

    fun pickContact() {
        // runCatching drops the exception thrown when no app can handle the phone picker intent,
        // so the tap does nothing.
        runCatching { startActivityForResult(Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/phone_v2"), PICK) }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // The link service starts only once no permission is missing, and a failure to start it is
        // ignored.
        if (RelioHealthLive.missingPermissions(this).isEmpty()) runCatching { LinkService.start(this) }
        CallWatch.allowed(app)
        app.hub.refresh()
        // The top page gets the request code and can react to its own request.
        nav.top?.onResult(requestCode)
        changed()
    }

    @Deprecated("The platform role request and the contact picker use the Activity result API.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picked contact's number is read off the main thread.
        if (requestCode == PICK) {
            if (resultCode == Activity.RESULT_OK) {
                data?.data?.let { uri ->
                    Thread {
                        val number = runCatching {
                            // Reads the first column of the first row. use closes the cursor, and
                            // any query failure becomes null through getOrNull.
                            contentResolver.query(uri, arrayOf("data1"), null, null, null)?.use {
                                if (it.moveToFirst()) it.getString(0) else null
                            }
                        }.getOrNull()
                        // The number is normalized and handed to the page on the UI thread. A
                        // missing number changes nothing.
                        if (number != null) runOnUiThread { page.setNumber(FieldTest.normalize(number)) }
                    }.start()
                }
            }; return
        }
        // Every other request code is treated as an answer to a role request.
        SettingsActions.roleAnswered(this, requestCode, resultCode == Activity.RESULT_OK)
        app.hub.refresh()
        nav.top?.onResult(requestCode)
        changed()
    }

    /** A vertical, horizontally centered column never measured wider than [max]. */
    private class Column(c: Context, val max: Int) : LinearLayout(c) {
        init {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        override fun onMeasure(w: Int, h: Int) {
            // Caps only when the parent offers more than max under EXACTLY or AT_MOST, and the cap
            // is EXACTLY max, so a 1000 px AT_MOST with a 880 px max measures at 880 px. An
            // UNSPECIFIED spec passes through unchanged.
            val cap = if (MeasureSpec.getSize(w) > max && MeasureSpec.getMode(w) != MeasureSpec.UNSPECIFIED) {
                MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY)
            } else {
                w
            }
            super.onMeasure(cap, h)
        }
    }

    /** Does not take the touch away from the circle while it is held. */
    private class HoldScroll(c: Context, val held: () -> Boolean) : ScrollView(c) {
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            // While held, the scroll never intercepts, so a vertical finger drift stays with the
            // circle and does not become a scroll.
            if (held()) return false
            return super.onInterceptTouchEvent(ev)
        }
    }

    /** The run screen: a title bar over a scroll holding the prompt, the
     * circle or meter, and the actions, stacked or side by side. */
    inner class RunView {
        val circle = HoldCircleView(this@HoldTestActivity)
        val meter = ListenMeterView(this@HoldTestActivity)
        private val progress: TextView
        private val instruction: TextView
        private val live: TextView
        private val area: FrameLayout
        private val countdown: TextView
        private val digitsField: EditText
        private val digitsSend: TextButton
        /**
         * Set when an offer button is tapped, which hides the offer at once. offer(null) clears
         * it, so the next offer shows again.
         */
        private var answered = false
        private val stop: TextButton
        /**
         * Set by stopTest and cleared only when the run view hides. keep and restore carry it
         * through a rebuild, so the stop button stays disabled.
         */
        private var stopping = false

        private val ui = SettingsUi(this@HoldTestActivity, false)
        private val top: Column
        private val dots: HoldDotsView
        private val bottom: Column
        private val ear: SettingsUi.FilledButton
        private val finishRun: TextButton
        /**
         * Assigned while the title bar is built in init.
         */
        private lateinit var back: View

        val view: LinearLayout = PhoneUi.column(this@HoldTestActivity)
        private val scroll: HoldScroll
        private val holder: FrameLayout
        private val digits: Column

        init {
            view.apply {
                setBackgroundColor(getColor(R.color.relio_bg_grouped))
                isClickable = true // never hit-through to the list underneath
                visibility = View.GONE
            }
            // The scroll reads the circle's holding flag on every touch.
            scroll = HoldScroll(this@HoldTestActivity) { circle.holding }.apply {
                isFillViewport = true
                isVerticalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
            }
            holder = FrameLayout(this@HoldTestActivity)
            // The top, digits and bottom columns are all capped at 440 dp wide.
            top = Column(this@HoldTestActivity, ui.dp(440f))
            dots = HoldDotsView(this@HoldTestActivity)
            progress = PhoneUi.label(this@HoldTestActivity, "", 13f, false).apply {
                setTextColor(getColor(R.color.relio_label_secondary))
                gravity = Gravity.CENTER
                textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
            instruction = PhoneUi.label(this@HoldTestActivity, "", 22f, false).apply {
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setTextColor(getColor(R.color.relio_label))
                gravity = Gravity.CENTER
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                lineHeight = ui.sp(28f)
                // Instruction changes are announced politely by accessibility services.
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            live = PhoneUi.label(this@HoldTestActivity, "", 15f, false).apply {
                setTextColor(getColor(R.color.relio_label_secondary))
                gravity = Gravity.CENTER
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                lineHeight = ui.sp(20f)
            }
            area = FrameLayout(this@HoldTestActivity)
            digits = Column(this@HoldTestActivity, ui.dp(440f))
            digitsField = EditText(this@HoldTestActivity).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                setSingleLine()
                hint = getString(R.string.ht_digits_hint)
                textSize = 22f
                // Digits keep left-to-right order in right-to-left locales.
                textDirection = View.TEXT_DIRECTION_LTR
                gravity = Gravity.CENTER
                background = PhoneUi.shape(getColor(R.color.relio_cell), 12f, this@HoldTestActivity)
                minHeight = ui.dp(52f)
                setPaddingRelative(ui.dp(16f), ui.dp(10f), ui.dp(16f), ui.dp(10f))
            }
            digitsSend = button(getString(R.string.ht_digits_done), getColor(R.color.relio_tint), bold = true) {
                sendDigits()
            }
            stop = button(getString(R.string.cs_test_stop), getColor(R.color.relio_red), bold = false) {
                stopTest()
            }
            bottom = Column(this@HoldTestActivity, ui.dp(440f))
            ear = ui.filledButton(getString(R.string.rd_check_by_ear)) { answer(listen = true) }
            finishRun = button(getString(R.string.rd_finish), getColor(R.color.relio_tint), bold = false) {
                answer(listen = false)
            }
            countdown = PhoneUi.label(this@HoldTestActivity, "", 13f, false).apply {
                setTextColor(getColor(R.color.relio_label_secondary))
                gravity = Gravity.CENTER
                textAlignment = View.TEXT_ALIGNMENT_CENTER
            }

            // Title bar with the back button.
            view.addView(
                FrameLayout(this@HoldTestActivity).apply {
                    addView(
                        PhoneUi.label(this@HoldTestActivity, getString(R.string.cs_test_row), 17f, false).apply {
                            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                            setTextColor(getColor(R.color.relio_label))
                            gravity = Gravity.CENTER
                            maxLines = 1
                            ellipsize = android.text.TextUtils.TruncateAt.END
                            // Equal padding on both sides keeps the title centered clear of the back button.
                            setPadding(ui.dp(68f), 0, ui.dp(68f), 0)
                            isAccessibilityHeading = true
                        },
                        FrameLayout.LayoutParams(-1, -1),
                    )
                    back = ui.backButton(getString(R.string.st_back)) { leave() }
                    addView(
                        back,
                        FrameLayout.LayoutParams(ui.dp(44f), ui.dp(44f), Gravity.CENTER_VERTICAL or Gravity.START).apply {
                            marginStart = ui.dp(16f)
                        },
                    )
                },
                LinearLayout.LayoutParams(-1, ui.dp(54f)),
            )
            // A height of zero with weight 1 gives the scroll all the height below the 54 dp title
            // bar.
            view.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            scroll.addView(holder, FrameLayout.LayoutParams(-1, -1))
            PhoneUi.bidi(view)

            top.addView(
                dots,
                LinearLayout.LayoutParams(-1, ui.dp(12f)).apply { topMargin = ui.dp(12f) },
            )
            top.addView(
                progress,
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) },
            )
            top.addView(
                instruction,
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(16f) },
            )
            top.addView(
                live,
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8f) },
            )
            // The circle reports press and release with the event time and whether the input came
            // from accessibility.
            circle.onHold = { down, eventTime, a11y -> onHold(down, eventTime, a11y) }
            area.addView(circle, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
            // Same center as the circle; only one of the two is visible at a time.
            area.addView(meter, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
            bottom.addView(
                countdown,
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.dp(8f) },
            )
            bottom.addView(ear, LinearLayout.LayoutParams(-1, -2))
            bottom.addView(
                finishRun,
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.dp(4f) },
            )
            bottom.addView(stop, LinearLayout.LayoutParams(-2, -2))
            digits.addView(digitsField, LinearLayout.LayoutParams(-1, -2))
            digits.addView(
                digitsSend,
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.dp(12f) },
            )
            area.addView(
                digits,
                FrameLayout.LayoutParams(-1, -2, Gravity.CENTER).apply {
                    marginStart = ui.dp(20f)
                    marginEnd = ui.dp(20f)
                },
            )

            // Re-arrange after any size change, outside the layout pass.
            val show = View.OnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
                if (r - l == or - ol && b - t == ob - ot) return@OnLayoutChangeListener
                scroll.post { arrange() }
            }
            scroll.addOnLayoutChangeListener(show)
            top.addOnLayoutChangeListener(show)
            bottom.addOnLayoutChangeListener(show)
        }

        /**
         * Renders again while resumed. offer uses it every 500 ms to refresh the countdown.
         */
        private val recheck = Runnable { if (resumed) changed() }

        /** What a rebuild must carry over: the stopping flag and the typed digits. */
        fun keep() = stopping to digitsField.text.toString()

        /**
         * An empty saved string leaves the new field untouched.
         */
        fun restore(k: Pair<Boolean, String>) {
            stopping = k.first
            if (k.second.isNotEmpty()) digitsField.setText(k.second)
        }

        private fun button(text: String, color: Int, bold: Boolean, action: () -> Unit): TextButton =
            TextButton(this@HoldTestActivity).also { b ->
                b.text = text
                b.textSize = 17f
                b.includeFontPadding = false
                b.typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
                b.setTextColor(color)
                b.gravity = Gravity.CENTER
                b.minHeight = ui.dp(48f)
                b.minWidth = ui.dp(120f)
                b.setPaddingRelative(ui.dp(20f), 0, ui.dp(20f), 0)
                b.background = RippleDrawable(
                    ColorStateList.valueOf(getColor(R.color.relio_cell_pressed)),
                    null,
                    PhoneUi.shape(Color.BLACK, 24f, this@HoldTestActivity),
                )
                b.isClickable = true
                b.isFocusable = true
                // Taps while disabled are ignored, so the stop button cannot fire twice.
                b.setOnClickListener { if (b.isEnabled) action() }
            }

        /**
         * Pixels to dp: 300 px at density 2 gives 150 dp.
         */
        private fun dpOf(px: Int) = px / resources.displayMetrics.density

        /**
         * Width and font-scale key for which reserve last measured. An empty string never matches
         * a real key, so the first call measures.
         */
        private var measuredFor = ""
        /**
         * Null until the first arrange, so the first call always builds an arrangement.
         */
        private var compact: Boolean? = null

        /** Picks the stacked or side-by-side arrangement for the window size,
         * then sizes the circle and the meter to the space left. */
        fun arrange() {
            // Nothing can be sized until the scroll has been laid out. A later size change runs
            // arrange again.
            val w = scroll.width.takeIf { it > 0 } ?: return
            val h = scroll.height.takeIf { it > 0 } ?: return
            val sw = window.decorView.width
            val sh = window.decorView.height
            // 54 dp is the title bar.
            val compact = HoldTestFlow.compact(
                dpOf(sw),
                dpOf(sh) - 54f,
            )
            // A changed arrangement detaches the three groups from their old parents, builds the
            // new tree, and posts another arrange to size the circle once the new layout has
            // measured.
            if (compact != this.compact) {
                this.compact = compact
                (top.parent as? ViewGroup)?.removeView(top)
                (area.parent as? ViewGroup)?.removeView(area)
                (bottom.parent as? ViewGroup)?.removeView(bottom)
                holder.removeAllViews()
                val side = ui.dp(20f)
                // Stacked: top text, then the circle area taking all remaining height through
                // weight 1, then the actions.
                if (!compact) {
                    holder.addView(
                        PhoneUi.column(this@HoldTestActivity).apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                            addView(this@RunView.top, LinearLayout.LayoutParams(-1, -2).apply {
                                marginStart = side
                                marginEnd = side
                            })
                            addView(area, LinearLayout.LayoutParams(-1, 0, 1f).apply {
                                topMargin = ui.dp(8f)
                                bottomMargin = ui.dp(20f)
                            })
                            addView(this@RunView.bottom, LinearLayout.LayoutParams(-1, -2).apply {
                                marginStart = side
                                marginEnd = side
                                bottomMargin = ui.dp(16f)
                            })
                        },
                        FrameLayout.LayoutParams(-1, -1),
                    )
                } else {
                    // Side by side: top text, spacer and actions share the start half, and the
                    // circle area takes the end half.
                    holder.addView(
                        LinearLayout(this@HoldTestActivity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            addView(PhoneUi.column(this@HoldTestActivity).apply {
                                gravity = Gravity.CENTER_HORIZONTAL
                                addView(this@RunView.top, LinearLayout.LayoutParams(-1, -2))
                                addView(View(this@HoldTestActivity),
                                    LinearLayout.LayoutParams(1, 0, 1f))
                                addView(this@RunView.bottom, LinearLayout.LayoutParams(-1, -2).apply {
                                    topMargin = ui.dp(12f)
                                    bottomMargin = ui.dp(16f)
                                })
                            }, LinearLayout.LayoutParams(0, -1, 1f).apply {
                                marginStart = side
                                marginEnd = side
                            })
                            addView(area, LinearLayout.LayoutParams(0, -1, 1f).apply {
                                marginEnd = side
                            })
                        },
                        FrameLayout.LayoutParams(-1, -1),
                    )
                }
                scroll.post { arrange() }
                return
            }
            reserve()
            // The width the circle may use. Compact at density 2 with w 1600 px: 800 px is 400 dp,
            // minus 20 gives 380 dp. Stacked with w 800 px: 400 dp minus 40 gives 360 dp.
            val viewing = dpOf(if (compact) w / 2 else w) - if (compact) 20f else 40f
            val diameter = HoldTestFlow.diameter(
                if (compact) viewing else dpOf(w),
                dpOf(h),
                compact,
            )
            val px = (
                if (!compact) {
                    // Height already taken by the top and bottom columns and their gaps.
                    val spent = dpOf(top.height) + dpOf(bottom.height) + 16f + 8f + 20f + 24f
                    // Height 500 dp, top 150 dp and bottom 120 dp leave 500 − 338 = 162 dp. The
                    // diameter is reduced to that, but never below MIN_D.
                    minOf(diameter, dpOf(h) - spent).coerceAtLeast(HoldTestFlow.MIN_D)
                } else {
                    // Compact keeps 24 dp of the viewing width free, with COMPACT_MIN_D as the
                    // floor.
                    minOf(diameter, viewing - 24f).coerceAtLeast(HoldTestFlow.COMPACT_MIN_D)
                }
                ) * resources.displayMetrics.density
            // Each diameter is assigned only when it differs.
            if (circle.diameter != px) circle.diameter = px
            if (meter.diameter != px) meter.diameter = px
            // The area is at least as tall as the circle plus its margin on both sides.
            area.minimumHeight = (px + 2 * circle.margin).toInt()
        }

        /** Gives the instruction and live lines the height of their tallest
         * possible text, so the circle does not move as the text changes. */
        private fun reserve() {
            // Measuring again only when a width or the font scale changes keeps this work out of
            // each arrange.
            val k = "${instruction.width}/${live.width}/${resources.configuration.fontScale}"
            if (k == measuredFor || instruction.width <= 0) return
            measuredFor = k
            // Takes the tallest height over every instruction, every air line and the listen
            // prompt. Adding R.string.mic_ph_listen appends one more id to the list.
            instruction.minHeight = (HoldTestFlow.INSTRUCTIONS + AirText.LINES + R.string.mic_ph_listen)
                .maxOf { textHeight(instruction, getString(it)) }
            // The live line is reserved the same way over both sets of live texts.
            live.minHeight = (HoldTestFlow.LIVE_TEXTS + AirText.LIVES)
                .maxOf { textHeight(live, getString(it)) }
        }

        /** The height [text] would take in [tv] at its current width. */
        private fun textHeight(tv: TextView, text: String): Int {
            // The width is kept at least 1, so the layout builder always gets a positive width.
            val w = (tv.width - tv.compoundPaddingLeft - tv.compoundPaddingRight).coerceAtLeast(1)
            val layout = android.text.StaticLayout.Builder
                .obtain(text, 0, text.length, tv.paint, w)
                .setAlignment(android.text.Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(tv.lineSpacingExtra, tv.lineSpacingMultiplier)
                .setIncludePad(tv.includeFontPadding)
                .setBreakStrategy(tv.breakStrategy)
                .setHyphenationFrequency(tv.hyphenationFrequency)
                .setTextDirection(android.text.TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .build()
            return layout.height + tv.compoundPaddingTop + tv.compoundPaddingBottom
        }

        fun show(v: HoldTest.HoldState?, a: AirTest.AirState?) {
            val on = v != null || a != null
            // Acts only on a real visibility change. Hiding resets stopping and answered, releases
            // the circle and empties the digits for the next run.
            if (view.visibility != if (on) View.VISIBLE else View.GONE) {
                view.visibility = if (on) View.VISIBLE else View.GONE
                if (!on) {
                    stopping = false
                    answered = false
                    circle.release()
                    if (digitsField.length() > 0) digitsField.setText("")
                }
            }
            // With no run, meter polling stops.
            if (!on) {
                level(false)
                return
            }

            val mine = (v?.from ?: a?.from) == "android"
            // Invisible rather than gone, so the title keeps its place. For this phone's own run,
            // leaving goes through system back and the stop prompt.
            back.visibility = if (mine) View.INVISIBLE else View.VISIBLE
            // on is true and v is null here, so a is set.
            if (v != null) showHold(v, mine) else showAir(a!!, mine)
            stop.isEnabled = !stopping
            stop.alpha = if (stopping) 0.4f else 1f
        }

        private fun showHold(s: HoldTest.HoldState, mine: Boolean) {
            level(false)
            meter.visibility = View.INVISIBLE
            val l = HoldTestFlow.look(s.phase, mine, circle.holding, s.digitsAsk)
            circle.look = l.circle
            circle.visibility = if (l.circle == HoldTestFlow.Circle.HIDDEN) View.INVISIBLE else View.VISIBLE
            // Digits are asked for only on this phone's own run. Otherwise any typed text is
            // cleared.
            val asking = s.digitsAsk && mine
            digits.visibility = if (asking) View.VISIBLE else View.GONE
            if (!asking && digitsField.length() > 0) digitsField.setText("")
            words(
                getString(
                    if (MicCheck.asking) {
                        R.string.mic_ph_listen
                    } else {
                        HoldTestFlow.instruction(s.phase, mine)
                    },
                ),
            )
            // The step is shown only when there are methods and a positive step; 0 gives empty
            // progress text.
            place(if (s.methods.isNotEmpty() && s.step > 0) s.step else 0, s.methods.size)
            drawLive(l.live)
            // A hold test has no offer, so this clears answered as well.
            offer(null)
        }

        private fun showAir(s: AirTest.AirState, mine: Boolean) {
            digits.visibility = View.GONE
            val shown = CallSoundScreen.running(s, HoldTest.clockMs())
            words(
                if (MicCheck.asking && s.phase == "manual") {
                    this@HoldTestActivity.getString(R.string.mic_ph_listen)
                } else {
                    AirText.line(this@HoldTestActivity, shown)
                },
            )
            // Dots [DONE, CURRENT, NEXT] give step 2 of 3. With no current dot indexOf gives −1,
            // so the step is 0 and no progress text shows.
            place(shown.dots.indexOf(CallSoundScreen.Dot.CURRENT) + 1, shown.dots.size)

            val metering = shown.circle == CallSoundScreen.Circle.METER
            meter.visibility = if (metering) View.VISIBLE else View.INVISIBLE
            meter.paused = shown.live == CallSoundScreen.Live.IPHONE_PAUSED
            circle.visibility = if (metering) View.INVISIBLE else View.VISIBLE
            circle.look =
                when (shown.circle) {
                    CallSoundScreen.Circle.HOLD -> {
                        if (circle.holding) HoldTestFlow.Circle.PRESSED else HoldTestFlow.Circle.IDLE
                    }
                    CallSoundScreen.Circle.SPEAK -> HoldTestFlow.Circle.SPEAK
                    else -> HoldTestFlow.Circle.DISABLED
                }
            // The level is polled only while the meter shows and the activity is resumed.
            level(metering && resumed)
            if (shown.live == CallSoundScreen.Live.HOLD_HERE) {
                drawLive(
                    if (circle.holding) HoldTestFlow.Live.HOLDING else HoldTestFlow.Live.IDLE,
                )
            } else {
                live.text = AirText.live(shown.live)?.let { getString(it) }.orEmpty()
                live.setTextColor(getColor(R.color.relio_label_secondary))
            }
            // The offer shows only when it belongs to this phone and so does the run.
            offer(shown.offer?.takeIf { it.mine && mine })
        }

        private fun words(text: String) {
            // Setting equal text again is skipped, so the live region gets no update for an
            // unchanged line.
            if (instruction.text.toString() == text) return
            instruction.text = text
        }

        private fun place(step: Int, of: Int) {
            dots.dots = HoldTestFlow.dots(step, of)
            // Step 2 of 5 fills the progress format. Step 0 gives empty text.
            val text = if (step > 0 && of > 0) getString(R.string.ht_progress, step, of) else ""
            if (progress.text.toString() != text) progress.text = text
        }

        private fun offer(o: CallSoundScreen.Offer?) {
            if (o == null) answered = false
            val show = o != null && !answered
            for (v in listOf(countdown, ear, finishRun)) {
                v.visibility = if (show) View.VISIBLE else View.GONE
            }
            // Stop switches places with the offer.
            stop.visibility = if (show) View.GONE else View.VISIBLE
            if (show) {
                // leftS picks the plural form and also fills the number.
                val left = this@HoldTestActivity.resources.getQuantityString(
                    R.plurals.rd_offer_left, o!!.leftS, o.leftS,
                )
                if (countdown.text.toString() != left) countdown.text = left
                // Removing the callback before posting keeps one recheck queued. It renders every
                // 500 ms while the offer shows, so the countdown stays current.
                main.removeCallbacks(recheck)
                main.postDelayed(recheck, 500)
            }
        }

        private fun answer(listen: Boolean) {
            // The first tap wins. The answer is sent off the main thread, and the screen renders
            // again on the UI thread.
            if (answered) return
            answered = true
            Thread {
                AirTest.answerOffer("android", listen)
                runOnUiThread { changed() }
            }.start()
        }

        /** Starts or stops polling the level for the meter. */
        private fun level(on: Boolean) {
            // A repeated call with the same value does nothing, so the runnable is never queued
            // twice.
            if (on == polling) return
            polling = on
            if (on) {
                main.post(poll)
            } else {
                main.removeCallbacks(poll)
                // A null level clears the meter.
                meter.level = null
            }
        }

        fun pause() = level(false)

        private var polling = false
        private val poll = object : Runnable {
            override fun run() {
                // Checks the flag so a run already dequeued stops when polling was turned off.
                // Otherwise it reschedules every 100 ms.
                if (!polling) return
                meter.level = CallSoundScreen.meter(AirTest.levelDb())
                main.postDelayed(this, 100)
            }
        }

        private fun drawLive(l: HoldTestFlow.Live) {
            live.text = HoldTestFlow.liveText(l)?.let { getString(it) }.orEmpty()
            live.setTextColor(
                getColor(
                    if (l == HoldTestFlow.Live.HOLDING) R.color.relio_tint else R.color.relio_label_secondary,
                ),
            )
        }

        private fun onHold(down: Boolean, eventTime: Long, a11y: Boolean) {
            val v = HoldTest.state?.takeIf { it.running }
            val a = AirTest.state?.takeIf { it.running && v == null }
            // The test clock at the moment of the touch event, not of its delivery.
            val now = HoldTest.clockMs() - (SystemClock.uptimeMillis() - eventTime).coerceAtLeast(0L)
            val from = v?.from ?: a?.from
            // Only a run started from this phone takes the press.
            if (from == "android") HoldTest.press(down, now, a11y)
            if (v != null) {
                drawLive(HoldTestFlow.look(v.phase, v.from == "android", down, v.digitsAsk).live)
            } else if (a != null && a.phase.startsWith("manual")) {
                drawLive(if (down) HoldTestFlow.Live.HOLDING else HoldTestFlow.Live.IDLE)
            }
            // A restyle waits for the circle to be let go.
            if (!down && restyle) changed()
        }

        private fun sendDigits() {
            val d = digitsField.text.toString()
            // Blank input is ignored.
            if (d.isBlank()) return
            digitsField.clearFocus()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(digitsField.windowToken, 0)
            // The digits are sent off the main thread.
            Thread { HoldTest.digitsTyped(d, "android") }.start()
        }

        /** Stops the air test if it is running, else the hold test. */
        fun stopTest() {
            // A second tap does nothing until the run view hides.
            if (stopping) return
            stopping = true
            circle.release()
            stop.isEnabled = false
            stop.alpha = 0.4f
            Thread {
                // The air test is stopped when it runs. Otherwise the hold test is stopped.
                if (AirTest.running()) AirTest.stop() else HoldTest.stop()
            }.start()
        }
    }

    /** A text view that accessibility services announce as a button. */
    class TextButton(c: Context) : TextView(c) {
        /**
         * Accessibility services are given the Button class name.
         */
        override fun getAccessibilityClassName(): CharSequence = Button::class.java.name
    }

    companion object {
        const val EXTRA_FROM_SETUP = "from_setup"

        /**
         * Request code that onActivityResult uses to tell picker results from role answers.
         */
        private const val PICK = 0x4071

        fun open(activity: Activity, fromSetup: Boolean = false) {
            // Opens only after the terms are accepted. If startActivity throws, runCatching drops
            // the error and the slide push is skipped.
            TermsSheet.whenAccepted(activity) {
                runCatching {
                    activity.startActivity(
                        Intent(activity, HoldTestActivity::class.java)
                            .putExtra(EXTRA_FROM_SETUP, fromSetup),
                    )
                    SettingsSlide.push(activity)
                }
            }
        }
    }
}
