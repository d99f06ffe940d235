package com.ralvotec.relio.settings

import com.ralvotec.relio.tutorial.TutorialRunner

/** The list of tutorials, the detected maker, and the status legend. */
class TutorialsPage(host: SettingsHost) : TutorialBasePage(host) {
    override val key = "tutorials"
    override fun title() = data.ui("title")

    /**
     * Changes when the detected maker or any listed tutorial's mark changes.
     */
    override fun signature() =
        TutorialRunner.maker(activity, data) + data.shown.joinToString { "${it.id}:${markText(it)}" }

    override fun build() {
        intro(data.ui("intro"))

        val available = ui.section(null)
        for (tut in data.shown) {
            val flag = markText(tut)
            // The mark is joined with a middle dot only when one exists.
            ui.subtitleRow(available, null, 0, tut.title, "${minutes(tut)}${if (flag != null) " \u00b7 $flag" else ""}") {
                push(TutorialPage(host, tut.id))
            }.spoken("${tut.title}, ${minutes(tut)}${if (flag != null) ", $flag" else ""}")
        }

        // Detected maker, with a way to pick another.
        val yours = ui.section(data.ui("yourPhone"))
        ui.choiceRow(yours, makerTitle(), true, null)
        ui.textButtonRow(yours, data.ui("otherMakers")) { push(TutorialMakerPage(host)) }

        // Status legend; the section goes untitled when the guide has no heading for it.
        val legend = guide.ui("status_legend")
        val statuses = ui.section(legend.takeIf { it.isNotEmpty() })
        for (status in guide.statuses) {
            ui.subtitleRow(statuses, null, 0, "${status.badge} ${status.label}", status.description, null).spoken("${status.label}, ${status.description}")
        }
    }

    private fun makerTitle(): String {
        val me = data.maker(TutorialRunner.maker(activity, data))
        // An unrecognised maker gives an empty title.
        return me?.title.orEmpty()
    }
}
