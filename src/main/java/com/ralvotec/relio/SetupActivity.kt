/*
 * Runs onboarding as one activity that rebuilds its whole content for a single screen at a time.
 * screen() chooses that screen from stored state: the language choice, the terms and permission
 * timestamps, pairing, the call-sound status and the flags that handle() sets from the intent.
 * render() empties the body and the button column and calls that screen's builder. Hub changes, a
 * one-second tick while resumed, permission and activity results, and button taps all end in
 * render(). The question chain steps through permissions and then the battery exemption with
 * runChain() and next(), and its index survives rotation.
 */
package com.ralvotec.relio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R
import app.tether.TetherApp
import app.tether.adb.AdbPairing
import app.tether.link.LinkService
import app.tether.ui.MainActivity

import com.ralvotec.relio.settings.MainPermissions
import com.ralvotec.relio.settings.SettingsSlide
import com.ralvotec.relio.tutorial.SetupStepCard
import com.ralvotec.relio.tutorial.TutorialNotice
import com.ralvotec.relio.tutorial.TutorialOffer
import com.ralvotec.relio.tutorial.TutorialRunner
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Onboarding, one screen at a time: language, welcome, questions, scan, call sound and done. */
class SetupActivity : Activity() {
    private lateinit var app: TetherApp
    private lateinit var ui: SettingsUi
    private lateinit var buttons: LinearLayout
    private lateinit var help: View
    /**
     * Every delayed or posted job in this class goes through this handler, so onPause's
     * removeCallbacksAndMessages ends the tick loop and any queued render or runChain at once.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set on each startCallSound when there are no agreed peers; only the fallback branch of
     * line() reads it.
     */
    private var noIphone = false
    /**
     * Set by ACTION_LANGUAGE and cleared only in choose(), so the language screen stays forced
     * until a tag is picked.
     */
    private var languageOnly = false
    /**
     * Narrows screen() to the call-sound and done screens; startCallSound reassigns it from
     * firstRunDone.
     */
    private var callSoundOnly = false
    /**
     * Set when the keep-on note is drawn, so the next startCallSound marks that note as told.
     */
    private var keepSaid = false
    /**
     * Set by an ACTION_CALL_SOUND intent and used once in onResume; the peer may be null, which
     * beginCallSound replaces with the local start peer.
     */
    private var pendingStart = false
    private var pendingStartPeer: String? = null
    /**
     * The last screen rendered; null before the first render, so that render always counts as a
     * screen change.
     */
    private var shown: DiagnosticFlow.SetupScreen? = null
    /**
     * Hub callbacks may arrive off the main thread; posting keeps render() on the main thread and
     * skips it once the activity is finishing.
     */
    private val listener: () -> Unit = { main.post { if (!isFinishing) render() } }

    /**
     * Wraps the base context so resources resolve in the stored app language before any string is
     * read.
     */
    override fun attachBaseContext(base: Context) = super.attachBaseContext(RelioLocale.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TetherApp
        // Records the start of the first run only while a first run is still needed.
        if (RelioSetup.firstRunNeeded(app)) RelioSetup.markFirstRunStarted(this)
        ui = SettingsUi(this)
        buttons = PhoneUi.column(this).apply {
            setPaddingRelative(ui.dp(24f), ui.dp(8f), ui.dp(24f), ui.dp(16f))
        }
        ui.frame.addView(buttons, LinearLayout.LayoutParams(MATCH, WRAP))
        help = helpButton()
        // Index 0 places the help row above every child the frame already holds, including the
        // button column added just before.
        ui.frame.addView(help, 0, LinearLayout.LayoutParams(MATCH, ui.dp(48f)))
        setContentView(ui.frame)
        // The chain position survives rotation; -1 means no question is being asked.
        chain = savedInstanceState?.getInt(KEY, -1) ?: -1
        // handle() only sets flags; the first render happens in onResume.
        handle(intent)
    }

    override fun finish() {
        super.finish()
        // Runs the slide's back step after every finish, including those from choose, the scan's
        // not-now and the done button.
        SettingsSlide.back(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later intent reads see this one. handle() only sets flags to true, so
        // flags from an earlier intent stay set.
        setIntent(intent)
        handle(intent)
        render()
    }

    private fun handle(intent: Intent?) {
        when (intent?.action) {
            // Language-only mode: screen() shows the language list until choose() clears this
            // flag.
            ACTION_LANGUAGE -> languageOnly = true
            ACTION_CALL_SOUND -> {
                // The start itself waits for onResume, which runs it once no call is going on.
                callSoundOnly = true
                pendingStart = true
                pendingStartPeer = intent?.getStringExtra(EXTRA_PEER)
                // A pending call-sound notice is cleared as soon as its action opens this screen.
                RelioSetup.clearCallSoundNotice(this)
            }
        }
        // A tour after the first run only walks the call-sound part.
        if (intent?.getBooleanExtra(EXTRA_TOUR, false) == true && RelioSetup.firstRunDone(this)) {
            callSoundOnly = true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves -1 when no chain is running, which onCreate reads back as no question.
        outState.putInt(KEY, chain)
    }

    override fun onResume() {
        super.onResume()
        // The static handle other code reads while this screen is in front; onPause clears it
        // again.
        current = this
        CallWatch.resumed(app)
        app.hub.addListener(listener)
        render()
        // Each resume starts one tick loop; onPause removes it, so at most one loop runs.
        tick()
        // A start requested by the intent runs once the screen is resumed and no call is going on.
        if (pendingStart && !RelioSetup.inCall()) {
            // The flag is cleared before the start runs so that re-entry cannot start twice.
            // During a call it stays set until a later resume finds the line free.
            pendingStart = false
            startCallSound(pendingStartPeer)
            pendingStartPeer = null
        }
        // Returning to the call-sound screen, for example from system settings, wakes the pair
        // watcher.
        if (shown == DiagnosticFlow.SetupScreen.CALL_SOUND) PairWatch.wake(app)
        CallSoundKeeper.resumed(this, app)
        TutorialRunner.onResume(this)
    }

    @Deprecated("Android 12 and older, and where the back callback is not enabled")
    override fun onBackPressed() {
        // The tutorial gets the first chance to use the back press; a true result stops the
        // default back.
        if (TutorialRunner.onBack(this)) return
        super.onBackPressed()
    }

    override fun onPause() {
        // Clears the handle only if it still points here, so a newer instance that resumed first
        // keeps it.
        if (current === this) current = null
        TutorialRunner.onPause(this)
        app.hub.removeListener(listener)
        main.removeCallbacksAndMessages(null)
        super.onPause()
    }

    // Leaving the scan closes a pairing code that was never used; a finished pairing stays.
    override fun onStop() {
        // Runs only when the scan screen was the last one drawn.
        if (shown == DiagnosticFlow.SetupScreen.SCAN) closeUnpairedCode()
        super.onStop()
    }

    private fun closeUnpairedCode() {
        // A finished pairing keeps its window; only an unused code is closed.
        if (app.keys.isPaired()) return
        app.keys.closePairing()
        // Dropping the image makes scan() open and draw a new code next time.
        qr = null
    }

    // Redraws the live screens once a second.
    private fun tick() {
        // Reschedules itself every second whatever the screen. The scan and call-sound screens
        // redraw on each tick for the countdown and status, and the done screen redraws only when
        // doneKey() differs from what was drawn.
        main.postDelayed({
            val s = shown
            if (s == DiagnosticFlow.SetupScreen.SCAN || s == DiagnosticFlow.SetupScreen.CALL_SOUND ||
                (s == DiagnosticFlow.SetupScreen.DONE && doneKey() != doneDrawn)
            ) {
                render()
            }
            tick()
        }, 1_000L)
    }

    // Everything the done checkmarks read; the done card only redraws when this moves.
    private var doneDrawn = ""
    /**
     * For example "ready/false/true"; a change in any of the three parts makes the next tick
     * redraw the done screen.
     */
    private fun doneKey() = "${callSound()}/${RelioSetup.xiaomiNeeded(this)}/${ignoringBattery()}"

    /** The chain takes one question at a time; the position survives rotation. */
    private var chain = -1

    private fun prefs() = RelioSetup.prefs(this)
    /**
     * A zero timestamp means the chain never finished; runChain stores the time when it ends.
     */
    private fun asked() = prefs().getLong("permissions_asked_at", 0L) != 0L

    /** The permissions the questions ask for. */
    private val perms: Array<String> = buildList {
        // Built once per instance: the Bluetooth pair from API 31 and notifications from API 33;
        // the rest are always listed.
        if (Build.VERSION.SDK_INT >= 31) {
            add(Manifest.permission.BLUETOOTH_CONNECT); add(Manifest.permission.BLUETOOTH_ADVERTISE)
        }
        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        add(Manifest.permission.READ_SMS); add(Manifest.permission.RECEIVE_SMS); add(Manifest.permission.SEND_SMS)
        add(Manifest.permission.READ_CONTACTS)
        add(Manifest.permission.READ_CALL_LOG)
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_PHONE_NUMBERS)
        add(Manifest.permission.CALL_PHONE); add(Manifest.permission.ANSWER_PHONE_CALLS)
    }.toTypedArray()

    /**
     * Empty means every listed permission is granted; the chain, the service start and the
     * questions row all test it.
     */
    private fun missingPerms() = perms.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
    /**
     * False when the power manager is unavailable, so the battery step counts as open.
     */
    private fun ignoringBattery() = getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true

    // Called from observers; never recreates anything the user can see.
    private fun callSound() = RelioSetup.callSoundForScreen(app) { main.post { if (!isFinishing && !isDestroyed) render() } }

    /** States in which the call-sound setup is still open. */
    private fun callSoundPending(cs: String) =
        cs == "needs-pairing" || cs == "needs-wifi" || cs == "pairing" || cs == "starting"

    /**
     * The last drawn pairing image; null makes scan() open a new code.
     */
    private var qr: Bitmap? = null
    /**
     * The pairing expiry the image was drawn for; a different expiry makes scan() draw a new code.
     */
    private var qrFor = 0L

    /** The screen to show for the current state. */
    private fun screen(): DiagnosticFlow.SetupScreen {
        // Precedence: language first, then the call-sound-only narrowing, then a running chain,
        // then welcome, scan, call sound and done. For example, when paired with status
        // "needs-wifi" and a nonzero call_sound_later_at, the result is DONE.
        if (SetupFlow.showsLanguage(languageOnly, RelioSetup.firstRunDone(this), RelioLocale.stored(this)))
            return DiagnosticFlow.SetupScreen.LANGUAGE
        val cs = callSound()
        if (callSoundOnly) return when {
            callSoundPending(cs) -> DiagnosticFlow.SetupScreen.CALL_SOUND
            else -> DiagnosticFlow.SetupScreen.DONE
        }
        // While a chain runs the questions stay on screen, even behind a system dialog.
        if (chain >= 0) return DiagnosticFlow.SetupScreen.QUESTIONS
        return when {
            TermsRules.welcome(asked(), RelioTerms.accepted(this), RelioSetup.firstRunDone(this)) ->
                DiagnosticFlow.SetupScreen.WELCOME
            // An unpaired phone always goes to scan, whatever the call-sound status.
            !app.keys.isPaired() -> DiagnosticFlow.SetupScreen.SCAN
            // A stored "later" time skips the call-sound screen; beginCallSound removes that key,
            // so the screen can come back.
            callSoundPending(cs) && prefs().getLong("call_sound_later_at", 0L) == 0L ->
                DiagnosticFlow.SetupScreen.CALL_SOUND
            else -> DiagnosticFlow.SetupScreen.DONE
        }
    }

    private fun render() {
        val next = screen()
        // Once-a-second redraws keep the scroll position; only a change of screen scrolls back to
        // the top.
        if (next != shown) ui.scroll.scrollTo(0, 0)
        // Leaving the scan once paired closes the pairing window.
        if (shown == DiagnosticFlow.SetupScreen.SCAN && next != DiagnosticFlow.SetupScreen.SCAN) {
            // An unpaired scan left for another screen keeps its window here; onStop and the
            // not-now button close it.
            if (app.keys.isPaired()) app.keys.closePairing()
        }
        // Keeps the pairing code out of screenshots and the recents preview.
        if (next == DiagnosticFlow.SetupScreen.SCAN) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE) else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Set before the builders run, because tick and onStop read it to decide what to do.
        shown = next
        ui.restart()
        // Every builder adds its own buttons again, and diagnosticEntry reads the child count for
        // its top margin.
        buttons.removeAllViews()
        when (next) {
            DiagnosticFlow.SetupScreen.LANGUAGE -> language()
            DiagnosticFlow.SetupScreen.WELCOME -> welcome()
            DiagnosticFlow.SetupScreen.QUESTIONS -> questions()
            DiagnosticFlow.SetupScreen.SCAN -> scan()
            DiagnosticFlow.SetupScreen.CALL_SOUND -> callSoundScreen()
            DiagnosticFlow.SetupScreen.DONE -> done()
        }
        // The help row and the diagnostic entry follow the same condition.
        help.visibility = if (DiagnosticFlow.entryShown(next, RelioSetup.firstRunDone(this), languageOnly, callSoundOnly))
            View.VISIBLE else View.GONE
        if (DiagnosticFlow.entryShown(next, RelioSetup.firstRunDone(this), languageOnly, callSoundOnly)) {
            // Added last, so the entry sits below the screen's own buttons; the test link joins it
            // only when HoldTestFlow allows it.
            diagnosticEntry(HoldTestFlow.setupLinkShown(
                next, RelioSetup.firstRunDone(this), languageOnly, callSoundOnly, Build.VERSION.SDK_INT))
        }
    }

    /** One row's face: a quiet text link that takes the press ripple, centered in its half. */
    private fun setupLink(
        label: Int,
        symbol: String,
        open: () -> Unit,
    ) = HoldTestActivity.TextButton(this).apply {
        text = getString(label)
        textSize = 15f
        gravity = Gravity.CENTER
        // A lighter blue in dark mode, the system blue otherwise.
        setTextColor(if (PhoneUi.dark(this@SetupActivity)) 0xFF78B2FF.toInt() else 0xFF007AFF.toInt())
        minHeight = ui.dp(48f)
        isClickable = true
        isFocusable = true
        setPaddingRelative(ui.dp(8f), 0, ui.dp(8f), 0)
        // Drawn from the label's own color.
        val glyph = ui.symbol(symbol, currentTextColor).apply {
            // An 18dp square icon placed at the text start.
            setBounds(0, 0, ui.dp(18f), ui.dp(18f))
        }
        setCompoundDrawablesRelativeWithIntrinsicBounds(glyph, null, null, null)
        compoundDrawablePadding = ui.dp(6f)
        // With no content layer, the rounded shape serves as the mask, so the press ripple stays
        // inside the 12dp corners.
        background = RippleDrawable(
            ColorStateList.valueOf(getColor(R.color.relio_cell_pressed)),
            null,
            PhoneUi.shape(0xFF000000.toInt(), 12f, this@SetupActivity),
        )
        setOnClickListener { open() }
    }

    /** The diagnostic link, with the call-sound test beside it when asked for. */
    private fun diagnosticEntry(withTest: Boolean) {
        // Opens diagnostic mode with the diagnostic extra set, unlike the help row, which opens it
        // without.
        val open = setupLink(R.string.dm_open, "gears") {
            startActivity(Intent(this, DiagnosticModeActivity::class.java)
                .putExtra(DiagnosticModeActivity.EXTRA_DIAGNOSTIC, true))
            SettingsSlide.push(this)
        }
        val split = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            orientation = LinearLayout.HORIZONTAL
            addView(open, LinearLayout.LayoutParams(WRAP, WRAP))
        }
        // Only when asked for, a divider and the call-sound test link join the row.
        if (withTest) {
            val test = setupLink(R.string.cs_test_row, "waveform") {
                HoldTestActivity.open(this, true)
            }
            val divider = View(this).apply {
                setBackgroundColor(getColor(R.color.relio_separator))
                // The divider is decoration and is hidden from accessibility.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            val dp1 = ui.dp(1f)
            val dpLen = ui.dp(16f)
            split.addView(divider, LinearLayout.LayoutParams(dp1, dpLen).apply {
                marginStart = ui.dp(4f)
                marginEnd = ui.dp(4f)
            })
            split.addView(test, LinearLayout.LayoutParams(WRAP, WRAP))
            // Side by side when both fit; stacked without the divider when they would cramp.
            split.addOnLayoutChangeListener { v, l, _, r, _, _, _, _, _ ->
                val need = diagnosticEntryNatural(open) + diagnosticEntryNatural(test) + ui.dp(9f)
                // Before the first layout the width is 0, which the range starting at 1 keeps from
                // counting as cramped. For example, with labels of 140 and 120 px and 9 px for the
                // divider and its margins, need is 269, so a 250 px row stacks.
                val cramped = (r - l) in 1 until need
                // Switches only when the state differs, and posts the change so the layout is not
                // changed during a layout pass; the next pass then matches and stops.
                if (cramped != (split.orientation == LinearLayout.VERTICAL)) v.post {
                    split.orientation = if (cramped) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                    divider.visibility = if (cramped) View.GONE else View.VISIBLE
                }
            }
        }
        buttons.addView(
            split,
            LinearLayout.LayoutParams(MATCH, WRAP).apply {
                // The first child of the column gets no top margin.
                topMargin = ui.dp(if (buttons.childCount == 0) 0f else 4f)
            },
        )
    }

    /** Width of the label and its icon laid out on one line. */
    private fun diagnosticEntryNatural(button: TextView) =
        (button.paint.measureText(button.text.toString()) +
            button.compoundPaddingStart + button.compoundPaddingEnd).toInt()

    /** The help link above the setup screens; render decides when it shows. */
    private fun helpButton(): View = FrameLayout(this).apply {
        // Opens diagnostic mode without the diagnostic extra, and pushes the slide as the entry
        // does.
        val button = ui.textButton(getString(R.string.st_help), ui.tint) {
            startActivity(Intent(this@SetupActivity, DiagnosticModeActivity::class.java))
            SettingsSlide.push(this@SetupActivity)
        }
        addView(button, FrameLayout.LayoutParams(WRAP, ui.dp(48f), Gravity.END or Gravity.CENTER_VERTICAL).apply {
            marginEnd = ui.dp(8f)
        })
    }

    private fun language() {
        ui.title(getString(R.string.onb_language_title))
        // The tag list comes from RelioLocale; SetupFlow decides the order and the system match.
        val supported = RelioLocale.supported(this)
        val system = RelioLocale.systemTag()
        // "system" and no choice both mean the best match for the system language.
        val current = RelioLocale.stored(this)?.takeIf { it != "system" }
            ?: SetupFlow.systemMatch(supported, system)
        val group = ui.section(null)
        // The chosen row gets a check and the accent blue; the others get a globe in the secondary
        // color.
        SetupFlow.languageOrder(supported, system).forEach { tag ->
            val chosen = tag == current
            val row = ui.row(
                group,
                if (chosen) "check" else "globe",
                if (chosen) 0xFF007AFF.toInt() else PhoneUi.secondary(this),
                RelioLocale.nativeName(tag),
                null,
            ) { choose(tag) }
            row.contentDescription = RelioLocale.nativeName(tag)
            // The selected state lets accessibility services announce which language is active.
            if (chosen) row.isSelected = true
        }
        // A footnote under the list explains the choice.
        ui.footnote(ui.body, getString(R.string.onb_language_footer))
    }

    private fun choose(tag: String) {
        RelioLocale.choose(this, tag)
        // Before Android 13 the new language needs a fresh activity.
        val fromOnboarding = languageOnly
        languageOnly = false
        when {
            // From the language action on older Android, the task restarts at the main screen so
            // every activity rebuilds in the new language.
            fromOnboarding && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> {
                startActivity(Intent(this, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
            fromOnboarding -> finish()
            // Inside onboarding on older Android only this activity is recreated; from API 33 a
            // render is enough.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> recreate()
            else -> render()
        }
    }

    private fun welcome() {
        hero("antenna", 0xFF34C759.toInt(), getString(R.string.onb_welcome_title), getString(R.string.onb_welcome_body))
        TermsSheet.helpRow(ui, app)
        primary(getString(R.string.onb_set_up)) {
            // Read before accepting: when the questions were answered before, the flow just moves
            // on. Otherwise the chain starts at 0, draws the questions and asks the first one.
            val returning = asked()
            RelioTerms.accept(app, "welcome")
            if (returning) render() else {
                // Set before render so that screen() already returns QUESTIONS.
                chain = 0
                render()
                runChain()
            }
        }
        // The terms line sits under the buttons, 6dp below them.
        TermsSheet.line(this).also {
            buttons.addView(it, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = ui.dp(6f) })
        }
    }

    private fun questions() {
        hero("help", 0xFF007AFF.toInt(), getString(R.string.onb_questions_title), getString(R.string.onb_questions_body))
        // Each row shows a check once its condition holds and a clock while it is still open.
        val permsOk = missingPerms().isEmpty()
        val batteryOk = ignoringBattery()
        val group = ui.section(null)
        check(group, getString(R.string.onb_row_permissions), permsOk)
        check(group, getString(R.string.onb_row_battery), batteryOk)
        // Continue skips whatever is being asked and moves the chain on.
        secondary(getString(R.string.onb_continue)) { next() }
    }

    /** Asks the question the chain stands on, or ends the chain. */
    private fun runChain() {
        // Step 0 asks for the missing permissions, and onRequestPermissionsResult advances. Step 2
        // opens a battery page, and onActivityResult advances. A step with nothing to ask advances
        // at once.
        when (chain) {
            0 -> {
                val missing = missingPerms()
                if (missing.isEmpty()) next()
                else {
                    // Records which permissions were asked before the system dialog appears.
                    MainPermissions.markAsked(this, missing.asList())
                    requestPermissions(missing, PERMISSION_REQUEST)
                }
            }
            2 -> when {
                ignoringBattery() -> next()
                else ->
                    try {
                        // startFirst is false when no page was opened, which moves straight on.
                        // When it opens a page, the result comes back as BATTERY_REQUEST.
                        if (!MiuiSetup.startFirst(MiuiSetup.batteryRequestTargets(packageName)) {
                                startActivityForResult(it, BATTERY_REQUEST)
                            }) next()
                    } catch (_: RuntimeException) {
                        next()
                    }
            }
            // Nothing to ask at this step.
            in 0..1 -> next()
            else -> {
                // The chain is over: remember it and start the service if it may run.
                chain = -1
                // The stored time makes asked() true from now on.
                prefs().edit().putLong("permissions_asked_at", System.currentTimeMillis()).apply()
                // The service starts only when every listed permission is granted; a failure to
                // start is ignored.
                if (missingPerms().isEmpty()) runCatching { LinkService.start(this) }
                render()
            }
        }
    }

    private fun next() {
        // Ignored outside a chain, for example when a late result arrives after the chain ended.
        if (chain < 0) return
        chain = SetupFlow.nextQuestion(chain)
        render()
        // Posted so that the new step is drawn before its question is asked, and dropped once the
        // activity is finishing.
        main.post { if (!isFinishing) runChain() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Other request codes are ignored.
        if (requestCode != PERMISSION_REQUEST) return
        // Any answer, granted or not, tries to start the service and moves the chain on.
        runCatching { LinkService.start(this) }
        CallWatch.allowed(app)
        next()
    }

    @Deprecated("The platform battery request uses the Activity result API.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The battery result moves a running chain on; from the done screen's fix row it only
        // redraws.
        if (chain >= 0 && requestCode == BATTERY_REQUEST) next() else render()
    }

    private fun scan() {
        // Starts the service when it is not running and every permission is granted; a failure is
        // ignored.
        if (missingPerms().isEmpty() && LinkService.running == null) runCatching { LinkService.start(this) }
        hero(null, 0, getString(R.string.onb_scan_title), getString(R.string.st_pair_instruction))
        // A new code when there is none, no image yet, or the pairing window has moved on.
        if (app.keys.currentToken() == null || qr == null || qrFor != app.keys.pairingExpiry) {
            // Opens a fresh pairing window and returns its code, which goes into the link together
            // with the expiry.
            val code = app.keys.openPairing()
            drawQr(RelioPairLink.build(code, app.keys.pairingExpiry))
            qrFor = app.keys.pairingExpiry
        }
        ui.body.addView(ImageView(this).apply {
            setImageBitmap(qr)
            adjustViewBounds = true
            // The coach target tag lets the tutorial point at the code.
            setTag(R.id.relio_coach_target, "relio.android.setup.qr")
            contentDescription = getString(R.string.onb_scan_title)
            background = PhoneUi.shape(0xFFFFFFFF.toInt(), 18f, this@SetupActivity)
            setPadding(ui.dp(12f), ui.dp(12f), ui.dp(12f), ui.dp(12f))
        }, LinearLayout.LayoutParams(ui.dp(264f), ui.dp(264f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = ui.dp(20f)
        })
        // Redrawn on each tick; tabular digits keep the countdown the same width as it changes.
        centered(getString(R.string.pair_code_expires, RelioPairLink.remaining(app.keys.pairingExpiry, System.currentTimeMillis())),
            ui.secondary, 15f, 12f).also { it.fontFeatureSettings = "tnum" }
        // The warning shows only while the running service reports its Bluetooth peripheral as
        // disabled.
        LinkService.running?.peripheral?.takeIf { !it.enabled }?.let {
            centered(getString(R.string.state_bt_off), getColor(R.color.warn), 15f, 16f)
        }
        // The nearby-device permissions exist only from Android 12; earlier versions never show
        // the denied note.
        val denied = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
        ).any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED } else false
        if (denied) {
            // Over its button, where the code's height can't push it out of view.
            centered(getString(R.string.onb_nearby_denied), getColor(R.color.warn), 15f, 0f, buttons)
                .also { (it.layoutParams as LinearLayout.LayoutParams).bottomMargin = ui.dp(8f) }
            // The app info page is where the denied permissions can be granted by hand.
            primary(getString(R.string.onb_open_app_info)) { openAppInfo() }
        }
        secondary(getString(R.string.onb_not_now)) {
            // Skipping the scan leaves no unpaired code open.
            closeUnpairedCode()
            // Skipping ends the first run and returns to the main screen through CLEAR_TOP.
            RelioSetup.finishFirstRun(this)
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }

    private fun openAppInfo() {
        // A failure to open the page is ignored.
        runCatching {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")),
            )
        }
    }

    private fun drawQr(link: String) {
        // The link is drawn as a 720 by 720 bitmap with a one-module quiet zone.
        val size = 720
        val byteMatrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        // Index i maps to x = i % size and y = i / size in row order, as createBitmap expects. For
        // example, i = 721 gives pixel (1, 1).
        qr = Bitmap.createBitmap(IntArray(size * size) { i ->
            if (byteMatrix.get(i % size, i / size)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }, size, size, Bitmap.Config.ARGB_8888)
    }

    private fun callSoundScreen() {
        val cs = callSound()
        // A green line names the connected peer while the hub connection is up.
        app.hub.conn?.takeIf { it.isUp }
            ?.let { centered(getString(R.string.onb_connected_to, it.name), getColor(R.color.ok), 15f, 24f) }
        hero("speaker", 0xFF30B0C7.toInt(), getString(R.string.onb_call_sound_title), getString(R.string.onb_call_sound_body))
        // line() returns null when there is nothing to say, and then no status line is drawn.
        line(cs)?.let { (text, warn) ->
            centered(text, if (warn) getColor(R.color.warn) else ui.secondary, 15f, 18f)
        }
        // The step card is drawn by SetupStepCard from the app state.
        SetupStepCard.add(this, ui, app)
        // The notices warning is hidden while pairing is running.
        if (cs != "pairing" && !PairNotice.allowed(this)) {
            centered(getString(R.string.pw_notices_off), getColor(R.color.warn), 15f, 16f)
            // Opens the app's notification page; if that fails, app info instead.
            secondary(getString(R.string.pw_notices_on)) {
                runCatching {
                    startActivity(
                        Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                    )
                }.onFailure { openAppInfo() }
            }
        }
        when {
            // When the watcher sees a code and no pairing is running, the primary button asks for
            // it. Otherwise the start button shows when SetupFlow allows it.
            PairWatch.sees() == PairLogic.Sees.CODE && cs != "pairing" ->
                primary(getString(R.string.adb_notif_action)) { askCode() }
            SetupFlow.androidStartShown(PairWatch.state(app)) -> {
                // A call going on now greys out the start.
                val active = RelioSetup.inCall()
                // The tap checks again for a call, because the screen may be older than the call.
                primary(getString(R.string.onb_start)) { if (!RelioSetup.inCall()) startCallSound(null) }
                // The last child is the primary button just added; the tag lets the tutorial find
                // it.
                buttons.getChildAt(buttons.childCount - 1)?.setTag(R.id.relio_coach_target, "relio.android.setup.start")
                if (active) {
                    // Disabled and dimmed while a call is going on; the next render after the call
                    // restores it.
                    buttons.getChildAt(buttons.childCount - 1)?.apply { isEnabled = false; alpha = 0.4f }
                    centered(getString(R.string.st_available_after_call), ui.secondary, 15f, 12f)
                }
            }
        }
        // Said once; starting the call sound marks it as told.
        if (AdbdKeepLive.toldAt(this) == 0L && AdbdKeepLive.on(this)) {
            // Remembered so that startCallSound marks the note as told.
            keepSaid = true
            centered(getString(R.string.st_usb_keep_on_text), ui.secondary, 13f, 18f)
        }
        // Not-now is hidden while pairing, and while starting without the start button shown.
        if (cs != "pairing" && !(cs == "starting" && !SetupFlow.androidStartShown(PairWatch.state(app)))) {
            secondary(getString(R.string.onb_not_now)) {
                // Stores the later choice. From the call-sound action this closes the screen;
                // otherwise screen() moves on to done.
                RelioSetup.later(app)
                if (callSoundOnly) finish() else render()
            }
        }
    }

    // The status line under the call-sound title, and whether it is a warning.
    private fun line(cs: String): Pair<String, Boolean>? = when {
        // The first matching case wins: running states first, then Wi-Fi, then the recent result,
        // then the watcher's line.
        cs == "pairing" -> getString(R.string.onb_pairing_now) to false
        cs == "starting" && !SetupFlow.androidStartShown(PairWatch.state(app)) ->
            getString(R.string.onb_starting) to false
        cs == "needs-wifi" -> getString(R.string.mn_onb_needs_wifi) to true
        // Only a result from the last ten minutes counts.
        RelioSetup.last?.takeIf { (System.currentTimeMillis() - it.at) in 0L until SetupProtocol.LAST_FOR_MS }?.result == "no-wifi" ->
            getString(R.string.mn_onb_needs_wifi) to true
        else -> when (PairWatch.line(app)) {
            // Each failure from the watcher maps to a warning; CALL and QR are plain status.
            PairNoticeRules.Line.WRONG -> getString(R.string.pw_wrong) to true
            PairNoticeRules.Line.CLOSED -> getString(R.string.pw_closed) to true
            PairNoticeRules.Line.NOT_FOUND -> getString(R.string.pw_not_found) to true
            PairNoticeRules.Line.TOO_MANY -> getString(R.string.pw_too_many) to true
            PairNoticeRules.Line.FAILED -> getString(R.string.pw_failed) to true
            PairNoticeRules.Line.LATER -> getString(R.string.pw_later) to true
            PairNoticeRules.Line.CALL -> getString(R.string.pw_call) to false
            PairNoticeRules.Line.QR -> getString(R.string.pw_qr) to false
            else -> if (noIphone) getString(R.string.onb_no_iphone) to false else null
        }
    }

    /**
     * The default note asks for the number; a rejected entry opens again with the format note and
     * the typed text.
     */
    private fun askCode(note: Int = R.string.pw_number, typed: String = "") {
        val view = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setSingleLine()
            // Digits read left to right in any layout.
            textDirection = View.TEXT_DIRECTION_LTR
            // Autofill is turned off for the code field.
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            setText(typed)
            // The cursor starts after any kept text.
            setSelection(typed.length)
        }
        RelioAlert.show(
            this,
            getString(R.string.onb_call_sound_title),
            getString(note),
            view,
            RelioAlert.Button(getString(R.string.st_cancel), 1, null),
            RelioAlert.Button(getString(R.string.adb_notif_action), 0) {
                // A rejected code asks again with the typed text kept.
                if (!AdbPairing.typed(app, view.text.toString(), PairLogic.Way.ANDROID)) askCode(R.string.pw_format, view.text.toString())
                // Redraws after every submit, accepted or not.
                render()
            },
        )
    }

    /** Starts the call-sound setup, addressed to the given peer when it is a known one. */
    fun startCallSound(peer: String?) {
        // After the first run this narrows the flow to call sound and done; during the first run
        // the normal order stays.
        callSoundOnly = RelioSetup.firstRunDone(this)
        // With no agreed peers, line() can fall back to the no-peer note.
        noIphone = RelioSetup.agreedPeers(app).isEmpty()
        if (keepSaid) AdbdKeepLive.markTold(this)
        // Shared with callers outside this screen; render then shows the new state.
        beginCallSound(this, app, peer)
        render()
    }

    private fun done() {
        val cs = callSound()
        // The key is recorded when drawing, so tick redraws only after it changes.
        doneDrawn = doneKey()
        hero("check", 0xFF34C759.toInt(), getString(R.string.onb_done_title), null)
        val group = ui.section(null)
        // The fix row opens the battery page; its result comes back through onActivityResult and
        // redraws.
        item(group, getString(R.string.onb_row_battery), ignoringBattery(), getString(R.string.onb_fix_battery)) {
            MiuiSetup.startFirst(MiuiSetup.batteryRequestTargets(packageName)) {
                startActivityForResult(it, BATTERY_REQUEST)
            }
        }
        // An unsupported status gets a warning row with no action; otherwise the row is ready or
        // offers a start.
        if (cs == "unsupported") {
            item(group, getString(R.string.onb_row_call_sound), false, getString(R.string.onb_audio_unsupported), null)
        } else item(group, getString(R.string.onb_row_call_sound), cs == "ready", getString(R.string.onb_fix_call_sound)) { startCallSound(null) }
        // An extra row appears only when RelioSetup asks for it; it opens developer settings, or
        // app info if that fails.
        if (RelioSetup.xiaomiNeeded(this)) ui.row(group, "lock", PhoneUi.secondary(this), getString(R.string.onb_row_xiaomi), getString(R.string.ck_xiaomi_adds)) {
            runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)) }
                .onFailure { openAppInfo() }
        }
        // The note shows only while the accessibility service is on and the setup recorded turning
        // it on.
        if (UssdAccessibility.enabled(this) && prefs().getLong("ussd_by_setup_at", 0L) > 0L) {
            ui.footnote(ui.body, getString(R.string.onb_note_ussd))
        }
        when (cs) {
            "ready" -> ui.footnote(ui.body, getString(R.string.mn_cs_ready_footer))
            "unsupported" -> Unit
            else -> ui.footnote(ui.body, getString(R.string.onb_later_note))
        }
        // A first setup goes on to the main screen, offering the glance tutorial first.
        primary(getString(R.string.onb_done)) {
            // Read before finishFirstRun, which changes the answer.
            val wasFirstRun = RelioSetup.firstRunDone(this).not()
            RelioSetup.finishFirstRun(this)
            val leave = {
                if (wasFirstRun) startActivity(
                    Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                )
                finish()
            }
            // After the first run the button only finishes. On a first run askGlance returning
            // false means no question was asked, so leave runs; otherwise its callback decides.
            if (!wasFirstRun || !TutorialOffer.askGlance(this) { showGlance ->
                    if (showGlance) {
                        startActivity(Intent(this, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("tutorial", "status-glance"))
                        finish()
                    } else leave()
                }) leave()
        }
        // Once the call sound is ready, a test link follows.
        if (cs == "ready") secondary(getString(R.string.cs_test_row)) { HoldTestActivity.open(this, true) }
    }

    private fun hero(icon: String?, tint: Int, title: String, body: String?) {
        // The icon is optional; without it the title gets a larger top margin instead.
        if (icon != null) ui.body.addView(
            ui.icon(icon, tint, 72).apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO },
            LinearLayout.LayoutParams(ui.dp(72f), ui.dp(72f)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = ui.dp(36f)
            },
        )
        ui.body.addView(PhoneUi.label(this, title, 30f, true).apply {
            gravity = Gravity.CENTER
            isAccessibilityHeading = true
            includeFontPadding = true
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply {
            topMargin = ui.dp(if (icon != null) 22f else 28f)
        })
        body?.let { centered(it, ui.secondary, 17f, 12f) }
        // A 20dp spacer follows every hero.
        ui.body.addView(View(this), LinearLayout.LayoutParams(MATCH, ui.dp(20f)))
    }

    /**
     * Returns the label so callers can adjust it; into defaults to the body, and the scan screen
     * passes the button column.
     */
    private fun centered(text: String, color: Int, size: Float, topDp: Float, into: LinearLayout = ui.body) =
        PhoneUi.label(this, text, size, false).apply {
            gravity = Gravity.CENTER
            setTextColor(color)
            setLineSpacing(0f, 1.15f)
            includeFontPadding = true
            into.addView(this, LinearLayout.LayoutParams(MATCH, WRAP).apply {
                topMargin = ui.dp(topDp)
                marginStart = ui.dp(8f)
                marginEnd = ui.dp(8f)
            })
        }

    /**
     * The fix text and the tap action appear only when the row is not ok and an action is given.
     */
    private fun item(group: LinearLayout, title: String, ok: Boolean, fix: String, action: (() -> Unit)?) {
        ui.row(
            group,
            if (ok) "check" else "alert",
            getColor(if (ok) R.color.ok else R.color.warn),
            title,
            if (ok) null else fix,
            if (!ok && action != null) Runnable { action() } else null,
        )
    }

    /**
     * A read-only status row: a green check once done, a gray clock while open.
     */
    private fun check(group: LinearLayout, title: String, ok: Boolean) {
        ui.row(
            group,
            if (ok) "check" else "clock",
            if (ok) getColor(R.color.ok) else PhoneUi.secondary(this),
            title,
            null,
            null,
        )
    }

    /**
     * The filled blue main button; callers find it as the last child of the column.
     */
    private fun primary(text: String, action: () -> Unit) {
        buttons.addView(TextView(this).apply {
            this.text = text
            textSize = 17f
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            background = PhoneUi.shape(0xFF007AFF.toInt(), 14f, context)
            minHeight = ui.dp(52f)
            isClickable = true
            isFocusable = true
            setOnClickListener { action() }
            // Adds the click action to the accessibility info explicitly.
            accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: android.view.accessibility.AccessibilityNodeInfo,
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.addAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK)
                }
            }
        }, LinearLayout.LayoutParams(MATCH, WRAP))
    }

    /**
     * A text-only button in the link blue, 6dp below the one before.
     */
    private fun secondary(text: String, action: () -> Unit) {
        buttons.addView(TextView(this).apply {
            this.text = text
            textSize = 17f
            gravity = Gravity.CENTER
            setTextColor(if (PhoneUi.dark(context)) 0xFF78B2FF.toInt() else 0xFF007AFF.toInt())
            minHeight = ui.dp(48f)
            isClickable = true
            isFocusable = true
            setOnClickListener { action() }
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = ui.dp(6f) })
    }

    companion object {
        const val ACTION_CALL_SOUND = "com.ralvotec.relio.action.CALL_SOUND"
        const val ACTION_LANGUAGE = "com.ralvotec.relio.action.LANGUAGE"
        const val EXTRA_PEER = "peer"
        const val EXTRA_TOUR = "tour"
        /**
         * Saved-state key for the chain index.
         */
        private const val KEY = "chain"
        /**
         * The request codes tell the permission and battery results apart.
         */
        private const val BATTERY_REQUEST = 13
        private const val PERMISSION_REQUEST = 11
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

        /** The setup screen while it is resumed. */
        @Volatile
        var current: SetupActivity? = null
            /**
             * Written only in onResume and onPause of this class.
             */
            private set

        /** Opens the call-sound window for a known peer, or for the local start peer. */
        fun beginCallSound(activity: Activity, app: TetherApp, peer: String?,
                           notice: Int = R.string.onb_notif_follow) {
            // A peer that is not one of the known centrals is dropped.
            val known = peer
                ?.takeIf { r -> app.keys.centrals().any { SetupProtocol.hex(it.key) == r } }
            // For example, a null or unknown peer falls back to the local start peer, and known
            // stays null. A known peer is used and also passed on.
            val target = known ?: RelioSetup.localStartPeer(app)
            // Removing the later key lets screen() show the call-sound step again.
            RelioSetup.prefs(activity).edit().remove("call_sound_later_at").apply()
            // The follow flag is set only for the default notice text.
            TutorialNotice.follows = notice == R.string.onb_notif_follow
            PairNotice.waitText = notice
            // Any call-sound notice still showing is cleared before the window opens.
            RelioSetup.clearCallSoundNotice(activity)
            CallSoundKeeper.attach(app)
            RelioSetup.openWindow(target, known)
            // The search callback may arrive off the UI thread. It is moved there and skipped once
            // the activity is going away.
            PairWatch.whenSearched(app) { saw ->
                // Nothing on screen to pair with: take the user to the settings page.
                if (saw == PairLogic.Sees.NONE) {
                    activity.runOnUiThread {
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            openCallSoundSettings(activity)
                        }
                    }
                }
            }
        }

        /** Wireless debugging when developer options are on, the device info page otherwise. */
        fun openCallSoundSettings(activity: Activity) {
            // Without developer options the device info page opens; otherwise developer settings
            // open with extras that name the wireless debugging toggle.
            val page = if (!RelioSetup.developerOptionsOn(activity)) {
                Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
            } else {
                Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).apply {
                    putExtra(":settings:fragment_args_key", "toggle_adb_wireless")
                    putExtra(":settings:show_fragment_args", Bundle().apply {
                        putString(":settings:fragment_args_key", "toggle_adb_wireless")
                    })
                }
            }
            // On failure the main settings page opens; a second failure is ignored.
            runCatching { activity.startActivity(page) }
                .onFailure { runCatching { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) } }
        }
    }
}
