/*
 * Builds the settings page for one tutorial, named by id and an optional step, with a header, a
 * phone-maker chooser for per-maker tutorials, start or resume buttons and one card per step. Each
 * build reads the detected maker and the device facts, and TutorialRun filters the steps down to
 * the visible ones. The starting step is the explicit step, then the saved resume point, then the
 * first visible step. signature() folds the same inputs into one string, so a change in any of
 * them changes it. The companion turns "tutorials…" keys back into pages and picks where an entry
 * point lands.
 */
package com.ralvotec.relio.settings

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.tether.R
import com.ralvotec.relio.tutorial.Condition
import com.ralvotec.relio.tutorial.Step
import com.ralvotec.relio.tutorial.Tutorial
import com.ralvotec.relio.tutorial.TutorialFacts
import com.ralvotec.relio.tutorial.TutorialOpens
import com.ralvotec.relio.tutorial.TutorialPlaces
import com.ralvotec.relio.tutorial.TutorialRun
import com.ralvotec.relio.tutorial.TutorialRunner
import com.ralvotec.relio.tutorial.TutorialSceneView
import com.ralvotec.relio.tutorial.TutorialState
import com.ralvotec.relio.tutorial.TutorialTargets

/** One tutorial: its steps over its scenes, phone-matched, resumable, with Why each step works. */
class TutorialPage(
    host: SettingsHost,
    private val id: String,
    private val at: String? = null
) : TutorialBasePage(host) {
    /**
     * Written in the form that page() splits apart: id "wifi" with at "s2" gives
     * "tutorials:wifi:s2".
     */
    override val key = if (at == null) "tutorials:$id" else "tutorials:$id:$at"
    /**
     * Resolved once and then kept; a tutorial whose runsOn lacks "android" counts as absent, so
     * exists() is false and build() draws nothing.
     */
    private val tutorial: Tutorial? by lazy { data.item(id)?.takeIf { "android" in it.runsOn } }

    override fun title() = tutorial?.title.orEmpty()
    override fun exists() = tutorial != null

    override fun signature(): String {
        val tut = tutorial ?: return ""
        val maker = TutorialRunner.maker(activity, data)
        // If reading the facts throws, an empty map stands in so the page still renders; build()
        // and showMe() do the same.
        val facts = runCatching { TutorialFacts.read(app) }.getOrElse { emptyMap() }
        // Covers every step for the maker, hidden ones included, as entries like "s1:true:false":
        // id, condition result, place check.
        val stepSig = tut.steps(maker).joinToString {
            "${it.id}:${Condition.evaluate(it.whenExpr, facts)}:${TutorialPlaces.has(it, facts)}"
        }
        // orEmpty keeps missing resume or seen state out of the string instead of writing "null".
        return "$maker/$stepSig/${TutorialState.resume(activity, id).orEmpty()}" +
            TutorialState.seen(activity, id)?.result.orEmpty()
    }

    override fun build() {
        val tut = tutorial ?: return
        val maker = TutorialRunner.maker(activity, data)
        val head = header(tut.title, listOf(coloredStatus(tut.status), minutes(tut)))
        intro(tut.summary)

        if (tut.perMaker) {
            val makers = ui.section(data.ui("yourPhone"))
            val detected = data.maker(maker)
            ui.choiceRow(makers, detected?.title ?: data.ui("yourPhone"), true, null)
                .subtitle(if (detected?.checked == false) data.ui("notChecked") else null)
            ui.textButtonRow(makers, data.ui("otherMakers")) { push(TutorialMakerPage(host)) }
        }

        val facts = runCatching { TutorialFacts.read(app) }.getOrElse { emptyMap() }
        val steps = TutorialRun.visible(tut, maker, facts)
        val resume = TutorialState.resume(activity, id)
        // A goal id that is not among the visible steps falls back to the first visible step: with
        // at null and resume "s3" hidden, the tour targets steps[0].
        val target = (at ?: resume)?.let { goal -> steps.firstOrNull { it.id == goal } } ?: steps.firstOrNull()
        if (steps.isNotEmpty()) {
            val start = ui.section(null)
            // The label only reflects whether a resume point exists; the tap starts at target,
            // which an explicit at overrides.
            ui.textButtonRow(
                start, data.ui(if (resume != null) "resume" else "startTour")
            ) { begin(target?.id) }
            if (resume != null) {
                ui.textButtonRow(start, data.ui("startOver")) { begin(null) }
            }
            footer(data.ui("follows"))
        }

        // indexOf returns -1 for steps outside the visible list, and stepCard then leaves out the
        // step-number line for them.
        tut.steps(maker).forEach { step -> stepCard(step, steps.indexOf(step), steps.size, maker, facts) }
        if (tut.features.isNotEmpty()) related(tut.features)
        head.setAccessibilityHeading(true)
    }

    /** Starts the tour at [stepId], or from the top when it is null. */
    private fun begin(stepId: String?) {
        // The flag is true only when a step id is given, so the start-over button's null starts
        // from the top.
        TutorialRunner.start(activity, id, stepId, stepId != null)
    }

    private fun stepCard(step: Step, index: Int, total: Int, maker: String, facts: Map<String, String>) {
        val card = ui.section(null)
        val wrap = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPaddingRelative(ui.dp(20f), ui.dp(14f), ui.dp(20f), ui.dp(14f))
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the column fills the card's width.
        card.addView(wrap, LinearLayout.LayoutParams(-1, -2))

        // Scene preview, when this maker has one.
        step.scene(maker)?.let { scene ->
            wrap.addView(TutorialSceneView(activity, scene), LinearLayout.LayoutParams(-1, ui.dp(140f)).apply {
                bottomMargin = ui.dp(10f)
            })
        }
        if (index >= 0) {
            // Numbering is one-based: index 0 of 4 visible steps shows as step 1 of 4.
            wrap.addView(text(data.ui("stepOf", num(index + 1), num(total)), 13f, ui.secondary))
        }
        val title = text(step.title, 17f, ui.label, medium = true).apply { setAccessibilityHeading(true) }
        wrap.addView(title)
        wrap.addView(text(step.text(maker), 15f, ui.label).apply { setLineSpacing(0f, 1.15f) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) })

        // Notes who has to act on this step, or that it happens on the iPhone.
        val here = when {
            // The branch order matters: an approval on the iPhone wins over a plain approval, and
            // the "on iPhone" note appears only for steps that need no approval.
            step.approval && step.device == "iphone" -> data.ui("iphoneAsksYou")
            step.approval -> data.ui("asksYou")
            step.kindOn("android") == "other" -> data.ui("onIphone")
            else -> null
        }
        here?.let {
            wrap.addView(text(it, 13f, ui.secondary),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) })
        }

        // The condition note is hidden once its condition already holds.
        val note = step.cond?.takeIf { step.whenExpr == null || Condition.evaluate(step.whenExpr, facts) != true }
        note?.let {
            wrap.addView(text(it, 13f, ui.secondary),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) })
        }

        // Why: collapsed by default, tapping the label toggles it.
        step.why?.let { why ->
            val body = text(why, 14f, ui.secondary).apply {
                visibility = View.GONE
                setLineSpacing(0f, 1.12f)
            }
            val toggle = text(data.ui("why"), 15f, activity.getColor(R.color.relio_tint), medium = true).apply {
                // A 48dp minimum height gives the text label a full-size touch target.
                minHeight = ui.dp(48f)
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true; isFocusable = true
                // The body starts GONE, so the first tap shows it and the next tap hides it.
                setOnClickListener { body.visibility = if (body.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
            }
            wrap.addView(toggle)
            wrap.addView(body)
        }

        data.notChecked(step, maker)?.let { warning ->
            wrap.addView(
                text(warning, 13f, ui.secondary),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) }
            )
        }

        // A shortcut into the system settings screen this step points at.
        if (Condition.shown(step.whenExpr, facts) && step.kindOn("android") == "system"
            && step.opens in TutorialTargets.OPENS && step.device != "iphone"
        ) {
            // The button is added to the card itself, below the text column. It appears only for a
            // shown system step on Android whose target is listed in OPENS and whose device is not
            // the iPhone.
            ui.textButtonRow(card, data.ui("openSettings")) { TutorialOpens.open(activity, step.opens!!) }
        }
    }

    companion object {
        fun page(host: SettingsHost, key: String): SettingsPage? {
            // With a limit of 3, any further colons stay inside the step part:
            // "tutorials:wifi:a:b" gives the step "a:b".
            val parts = key.split(':', limit = 3)
            if (parts.getOrNull(0) != "tutorials") return null
            // A bare "tutorials" key opens the list page, and the topic "maker" maps to the maker
            // page before any tutorial id is tried.
            return when (val topic = parts.getOrNull(1)) {
                null -> TutorialsPage(host)
                "maker" -> TutorialMakerPage(host)
                else -> TutorialPage(host, topic, parts.getOrNull(2))
            }
        }

        /** Page for an entry: at the step it names, else at the first unmet step. */
        fun showMe(host: SettingsHost, entry: String): SettingsPage? {
            // An entry that entryStep cannot resolve, or a tutorial missing from the current
            // guide, yields no page.
            val (id, goal) = TutorialRun.entryStep(entry) ?: return null
            val tut = GuideStore.current(host.activity)?.tutorials?.item(id) ?: return null
            val maker = TutorialRunner.maker(host.activity, GuideStore.current(host.activity)!!.tutorials!!)
            // A named goal opens the page at that step directly, without reading the facts.
            if (goal != null) return TutorialPage(host, id, goal)
            val facts = runCatching { TutorialFacts.read(host.app) }.getOrElse { emptyMap() }
            // If no step is unmet, stepId is null and build() falls back to the resume point or
            // the first visible step.
            val stepId = TutorialRun.firstUnmet(tut, maker, facts)?.id
            return TutorialPage(host, id, stepId)
        }

        /** Whether the current guide has any tutorials to show. */
        fun available(host: SettingsHost): Boolean =
            GuideStore.current(host.activity)?.tutorials?.shown?.isNotEmpty() == true

        /**
         * Returns an empty title when there is no current guide or it has no tutorials.
         */
        fun showMeTitle(host: SettingsHost): String =
            GuideStore.current(host.activity)?.tutorials?.ui("showMe").orEmpty()
    }
}
