package com.ralvotec.relio.settings

import com.ralvotec.relio.tutorial.Tutorial
import com.ralvotec.relio.tutorial.TutorialFacts
import com.ralvotec.relio.tutorial.TutorialRun
import com.ralvotec.relio.tutorial.TutorialRunner
import com.ralvotec.relio.tutorial.TutorialState
import com.ralvotec.relio.tutorial.TutorialState.Mark
import com.ralvotec.relio.tutorial.Tutorials

// Machinery shared by the tutorial pages: the catalog, wording with
// counts, and the progress mark for one tutorial.
abstract class TutorialBasePage(host: SettingsHost) : GuidePage(host) {

    protected val data: Tutorials by lazy {
        // The first use throws when the guide has no tutorials.
        guide.tutorials ?: throw IllegalStateException("no tutorials")
    }

    /**
     * The page is offered only when the saved guide lists tutorials to show.
     */
    override fun needed(): Boolean =
        super.needed() && !GuideStore.current(activity)?.tutorials?.shown.isNullOrEmpty()

    // Minutes written in the reader's locale, put into the catalog's
    // wording.
    protected fun minutes(t: Tutorial): String =
        data.ui("minutes", String.format(
            activity.resources.configuration.locales[0], "%d", t.minutes))

    // What to show beside a row on the contents page. The phone's facts
    // are read only for a tutorial in progress.
    protected fun markText(t: Tutorial): String? = when (
        val m = TutorialState.mark(
            t,
            TutorialState.seen(activity, t.id),
            TutorialState.resume(activity, t.id),
        )
    ) {
        is Mark.Done -> data.ui("done")
        is Mark.Resume -> {
            // If the facts cannot be read, the position is worked out from no facts at all.
            val facts = runCatching { TutorialFacts.read(app) } .getOrNull() ?: emptyMap()
            val run = TutorialRun(t, TutorialRunner.maker(activity, data), m.step)
            // Bring the saved step up to date with the facts.
            run.settle(facts)
            // No step left to show means no position to give.
            run.position(facts).takeIf { run.visible(facts).isNotEmpty() }?.let {
                data.ui("stepOf", num(it.first), num(it.second))
            }
        }
        is Mark.New -> data.ui("new")
        is Mark.None -> null
    }

    /**
     * Formatted in the first configured locale, so the digits match the reader's language.
     */
    protected fun num(v: Int): String =
        String.format(activity.resources.configuration.locales[0], "%d", v)

    // Rebuild the page in place whenever its signature changes,
    // keeping the scroll position.
    private var drawn: String? = null

    protected abstract fun signature(): String

    override fun update() {
        super.update()
        val now = signature()
        val before = drawn
        // The first update after build only records the signature, since there is nothing old to
        // redraw.
        if (before == null) {
            drawn = now
            return
        }
        if (now == before) return
        drawn = now
        val y = ui.scroll.scrollY
        ui.restart()
        build()
        // Posted so the scroll is restored after the rebuilt rows have been laid out.
        ui.scroll.post { ui.scroll.scrollTo(0, y) }
    }
}
