package com.ralvotec.relio.tutorial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.ViewGroup
import android.widget.FrameLayout
import app.tether.TetherApp
import com.ralvotec.relio.RelioSetup
import com.ralvotec.relio.settings.GuideStore
import com.ralvotec.relio.settings.SettingsHost
import java.util.WeakHashMap

/**
 * Runs a tutorial in the app. It holds the one [TutorialRun], shows the coach-mark over the
 * activity in front, and moves that coach-mark along as activities come and go.
 */
object TutorialRunner {

    private var run: TutorialRun? = null
    private var tutorials: Tutorials? = null
    private var visible: Activity? = null
    /**
     * Weak keys keep destroyed activities from being held by their layers.
     */
    private val layers = WeakHashMap<Activity, CoachMarkLayer>()
    /**
     * Direction of the last move, so skipping an absent target keeps going the way the user went.
     */
    private var forward = true

    /** Id of the tap step whose target the user used. */
    private var used: String? = null
    /** Whether the app was left after [used] was set. */
    private var left = false
    /** When the current run started. */
    private var since: Long = 0

    private const val TICK_MS = 700L
    private val main = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            tick()
            // The tick stops once the run ends or no activity is in front; attach starts it again.
            if (run != null && visible != null) main.postDelayed(this, TICK_MS)
        }
    }

    /** The chosen maker when these tutorials know it, else the default from [TutorialMakers]. */
    fun maker(ctx: Context, t: Tutorials): String =
        TutorialState.chosenMaker(ctx)?.takeIf { t.maker(it) != null } ?: TutorialMakers.group(t)

    val active get() = run != null
    val current: TutorialRun? get() = run

    /**
     * Starts a tutorial at [step], or where it was left off when [resume] is set. The tutorial
     * must run on Android. Returns whether it took.
     */
    fun start(activity: Activity, id: String, step: String? = null, resume: Boolean = true): Boolean {
        if (RelioSetup.inCall()) return false
        val pack = GuideStore.current(activity) ?: return false
        val t = pack.tutorials ?: return false
        val tut = t.item(id)?.takeIf { "android" in it.runsOn } ?: return false
        val maker = maker(activity, t)
        // An explicit step wins over the stored resume point.
        val start = step ?: if (resume) TutorialState.resume(activity, id) else null
        val state = facts(activity)
        val s = TutorialRun(tut, maker, start)
        // A tutorial with no step visible for the current facts is refused rather than shown
        // empty.
        if (s.visible(state).isEmpty()) return false
        s.settle(state)
        run = s
        tutorials = t
        forward = true
        used = null
        left = false
        since = System.currentTimeMillis()
        // An activity already in front is kept; this one is used only when none is known.
        if (visible == null) visible = activity
        attach(activity)
        return true
    }

    /**
     * An activity came to the front; re-attach the coach-mark there. A tap step whose target took
     * the user away counts as done on return.
     */
    fun onResume(activity: Activity) {
        visible = activity
        val r = run ?: return
        // A tap step counts as done here only when its target was used, the app was then left, and
        // the step has no done expression to check instead.
        if (left && used == r.current.id && r.current.advance == "tap" && r.current.doneExpr == null) {
            if (!r.next(facts(activity))) {
                finish(activity, skipped = false)
                return
            }
        }
        used = null
        left = false
        attach(activity)
    }

    /** An activity went away; drop its coach-mark. */
    fun onPause(activity: Activity) {
        // Only the activity in front clears this, so a late pause from another activity leaves the
        // current one in place.
        if (visible === activity) visible = null
        // Leaving after a tap target was used is what lets the next resume count that step as
        // done.
        if (used != null) left = true
        layers.remove(activity)
            ?.let { runCatching { (it.parent as? ViewGroup)?.removeView(it) } }
    }

    /** True when the coach-mark handled the Back key. */
    fun onBack(activity: Activity): Boolean =
        run?.let { layers[activity]?.back() } == true

    /**
     * Ends the active run without finishing it. Its current step is stored as stopped, so a later
     * [start] with `resume = true` picks up there.
     */
    fun suspendRun(activity: Activity) {
        val active = run ?: return
        TutorialState.stopped(activity, active.tutorial, active.current.id)
        run = null
        tutorials = null
        used = null
        left = false
        layers.remove(activity)?.let { runCatching { (it.parent as? ViewGroup)?.removeView(it) } }
    }

    private fun attach(activity: Activity) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val layer = layers.getOrPut(activity) { CoachMarkLayer(activity) }
        layer.onMissing = { missing(activity) }
        layer.onUse = {
            // Remember that the target of a tap step was used.
            run?.current?.let { c ->
                if (c.advance == "tap") {
                    // Using a different step's target starts over, so an earlier leave is not
                    // credited to the new step.
                    if (used != c.id) left = false
                    used = c.id
                }
            }
        }
        if (layer.parent == null) root.addView(layer, FrameLayout.LayoutParams(-1, -1))
        // Clearing first keeps repeated attaches from running two tick chains at once.
        main.removeCallbacks(ticker)
        main.postDelayed(ticker, TICK_MS)
        present(activity)
    }

    /**
     * A failed read yields no facts, so conditions are evaluated against an empty map.
     */
    private fun facts(a: Activity): Map<String, String> =
        runCatching { TutorialFacts.read(a.applicationContext as TetherApp) }.getOrDefault(emptyMap())

    private fun present(activity: Activity) {
        val r = run ?: return
        val layer = layers[activity] ?: return
        val state = facts(activity)
        val s = r.current
        val kind = s.kindOn("android")

        // The step on screen is the resume point.
        TutorialState.stopped(activity, r.tutorial, s.id)

        // When the step's target is not on screen and its route leads elsewhere, open the route.
        val route = s.routes["android"]?.takeIf { it in TutorialTargets.ROUTES }
        val targetId = s.targets["android"]?.takeIf {
            // Only coach steps whose place exists get a target to point at.
            kind == "coach" && TutorialPlaces.has(s, state)
        }
        if (targetId != null && route != null) {
            val view = activity.window?.decorView?.let { CoachMarkLayer.findTarget(it, targetId) }
            // The route is opened only when the target is missing and the route is not already in
            // front.
            if (view == null && routeElsewhere(activity, route)) {
                TutorialRoutes.open(activity, route)
            }
        }

        val (num, total) = r.position(state)
        val locale = activity.resources.configuration.locales[0]
        val t = tutorials ?: return
        // Formatting with the locale makes the digits follow the user's language.
        val n = String.format(locale, "%d", num)
        val of = String.format(locale, "%d", total)
        val applies = s.opens?.takeIf { it in TutorialTargets.OPENS && kind == "system" && s.device != "iphone" }
        val asks = s.approval
        // Tracking belongs to the step on screen; moving to another step drops it.
        if (used != s.id) {
            used = null
            left = false
        }
        layer.show(
            CoachMarkLayer.Content(
                tutorialTitle = r.tutorial.title,
                progress = t.ui("stepOf", n, of),
                step = num,
                of = total,
                title = s.title,
                text = s.text(r.maker),
                why = s.why,
                cond = s.cond?.takeIf { s.whenExpr == null || Condition.evaluate(s.whenExpr, state) == null },
                notChecked = t.notChecked(s, r.maker),
                capsule = if (asks && s.device == "iphone") t.ui("iphoneAsksYou")
                    else if (asks) t.ui("asksYou")
                    else if (kind == "other") t.ui("onIphone") else null,
                asks = asks,
                scene = s.scene(r.maker),
                targetId = targetId,
                advance = s.advance,
                missingNote = targetId?.let { t.ui("notHere") },
                ui = { key -> t.ui(key) },
                openTitle = applies?.let { t.ui("openSettings") },
                onOpen = applies?.let { id -> { TutorialOpens.open(activity, id) } },
                onShow = route?.takeIf { targetId != null && routeElsewhere(activity, it) }
                    ?.let { rt -> { TutorialRoutes.open(activity, rt); present(activity) } },
                nextTitle = t.ui(if (r.isLast(state)) "done" else "next"),
                canBack = r.hasBack(state),
                onNext = { next(activity) },
                onBack = { back(activity) },
                onSkip = { finish(activity, true) }
            )
        )
    }

    /** Whether the route leads somewhere other than the screen in front. */
    private fun routeElsewhere(activity: Activity, route: String): Boolean =
        !TutorialRoutes.inFront(activity, route)

    /**
     * The step's target is not on screen. Unless its route leads elsewhere, the run may skip past
     * it ([TutorialRun.skipAbsent]); returns whether it moved.
     */
    private fun missing(activity: Activity): Boolean {
        val r = run ?: return false
        val route = r.current.routes["android"]
        // The target may still turn up once the route is opened.
        if (route != null && routeElsewhere(activity, route)) return false
        // Skipping goes in the direction of the last next or back.
        val moved = r.skipAbsent(facts(activity), forward)
        if (moved) present(activity)
        return moved
    }

    private fun next(activity: Activity) {
        val r = run ?: return
        forward = true
        if (r.next(facts(activity))) {
            present(activity)
        } else {
            finish(activity, skipped = false)
        }
    }

    private fun back(activity: Activity) {
        val r = run ?: return
        forward = false
        if (r.back(facts(activity))) present(activity) else finish(activity, skipped = true)
    }

    /** Ends the run, recorded as stopped at a step still unmet, or else as finished or skipped. */
    private fun finish(activity: Activity, skipped: Boolean) {
        val r = run ?: return
        // A skipped run is not checked for unmet steps.
        val cause = if (skipped) null else r.unfinished(facts(activity))
        val completed = !skipped && cause == null
        // Stopping at the unmet step makes a later resume start there.
        if (cause != null) TutorialState.stopped(activity, r.tutorial, cause.id) else TutorialState.finished(activity, r.tutorial, skipped)
        run = null
        tutorials = null
        used = null
        left = false
        // The layer belongs to this activity only, and removing it may fail if it was already
        // detached.
        layers.remove(activity)?.let { runCatching { (it.parent as? ViewGroup)?.removeView(it) } }
        // A click when the run was completed.
        if (completed) {
            runCatching {
                val v = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (v?.hasVibrator() == true) v.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
            }
        }
        // Let a settings screen refresh.
        runCatching { (activity as? SettingsHost)?.changed() }
    }

    private fun tick() {
        val a = visible ?: return
        val r = run ?: return
        // A call in progress suspends the run, storing its step, just as start refuses during a
        // call.
        if (RelioSetup.inCall()) {
            suspendRun(a)
            return
        }
        (layers[a])?.refresh()
        val state = facts(a)
        // When the facts move the run to another step, the new step is shown and the tap check
        // waits for the next tick.
        if (r.follow(state)) {
            forward = true
            present(a)
            return
        }
        // A used tap target whose coach-mark is gone moves the run on.
        if (r.current.advance == "tap" && r.current.doneExpr == null && used == r.current.id) {
            (layers[a])?.let { layer ->
                if (layer.gone && r.next(state)) {
                    forward = true
                    present(a)
                }
            }
        }
    }

    /**
     * The notice text for the first unmet step when it is a system step on Android, or null:
     * its position and text, followed by the steps that go together with it.
     */
    fun noticeText(
        ctx: Context,
        t: Tutorials?,
        tutorial: Tutorial,
        maker: String,
        facts: Map<String, String>,
    ): String? {
        t ?: return null
        val s = TutorialRun.firstUnmet(tutorial, maker, facts)?.takeIf { it.kindOn("android") == "system" } ?: return null
        val visible = TutorialRun.visible(tutorial, maker, facts)
        // A step missing from the visible list gives an index of -1; the floor shows it as 1
        // instead of 0.
        val number = (visible.indexOf(s) + 1).coerceAtLeast(1)
        val locale = ctx.resources.configuration.locales[0]
        val at = t.ui("stepOf", String.format(locale, "%d", number), String.format(locale, "%d", visible.size))
        val lines = listOf(at + ": " + s.text(maker)) + TutorialRun.together(tutorial, s, maker, facts).map {
            if (it.kindOn("android") == "other") it.text(maker) else t.ui("noticeType")
        }
        // Steps with blank text are left out, so no empty lines appear.
        return lines.filter { it.isNotBlank() }.joinToString("\n")
    }
}
