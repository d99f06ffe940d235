package com.ralvotec.relio.tutorial

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.tether.TetherApp
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.settings.GuideStore
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * The next unmet step of the Android setup tutorial, shown as a card in the
 * settings body.
 */
object SetupStepCard {

    /** Built cards per activity, reused while their signature is unchanged. */
    private val cache = WeakHashMap<Activity, Pair<String, WeakReference<ViewGroup>>>()

    /**
     * Adds nothing when there is no guide, no "android-setup" tutorial, the call sound is ready or
     * unsupported, or every step is met.
     */
    fun add(a: Activity, ui: SettingsUi, app: TetherApp) {
        val tutorials = GuideStore.current(a)?.tutorials ?: return
        val tutorial = tutorials.item("android-setup") ?: return
        val maker = TutorialRunner.maker(a, tutorials)

        // A failed read falls back to no facts rather than failing the page.
        val facts = runCatching { TutorialFacts.read(app) }.getOrElse { emptyMap() }
        // No card once the call sound is ready or can't be set up.
        if (facts["callSound"] == "ready" || facts["callSound"] == "unsupported") return
        val step = TutorialRun.firstUnmet(tutorial, maker, facts) ?: return
        val together = TutorialRun.together(tutorial, step, maker, facts)
        val shown = listOf(step) + together
        // Everything that can change the card's words or scenes, so rebuilding
        // only ever happens when the card would actually differ.
        val signature = shown.joinToString { it.id } + "/" + maker + "/" + tutorials.ui("stepOf")
        // The cache is keyed weakly by activity, so a card is dropped along with its activity.
        val card = cache[a]?.takeIf { it.first == signature }?.second?.get()
            ?: build(a, ui, tutorials, step, together, maker).also {
                cache[a] = signature to WeakReference(it)
            }
        (card.parent as? ViewGroup)?.removeView(card)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        ui.body.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(16f) })
    }

    private fun build(
        activity: Activity,
        ui: SettingsUi,
        tutorials: Tutorials,
        step: Step,
        together: List<Step>,
        maker: String,
    ): ViewGroup {
        val card = ui.group().apply {
            setPadding(ui.dp(16f), ui.dp(14f), ui.dp(16f), ui.dp(14f))
        }

        // A scene where the step has one.
        step.scene(maker)?.let { scene ->
            card.addView(TutorialSceneView(activity, scene), LinearLayout.LayoutParams(-1, ui.dp(150f)))
        }

        // The step itself, then the steps done together with it.
        for ((index, s) in (listOf(step) + together).withIndex()) {
            val text = PhoneUi.label(activity, s.text(maker), 15f, false).apply {
                setTextColor(ui.label)
                setLineSpacing(0f, 1.15f)
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }
            card.addView(text, LinearLayout.LayoutParams(-1, -2).apply {
                // The first text sits 8dp below the scene; each later one is 10dp below the text
                // before it.
                topMargin = ui.dp(if (index == 0) 8f else 10f)
            })
        }

        // A note when the step can't be checked.
        tutorials.notChecked(step, maker)?.let { note ->
            card.addView(PhoneUi.label(activity, note, 13f, false).apply {
                setTextColor(ui.secondary)
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(4f) })
        }

        card.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        return card
    }
}
