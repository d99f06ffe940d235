package com.ralvotec.relio.settings

import com.ralvotec.relio.tutorial.TutorialMakers
import com.ralvotec.relio.tutorial.TutorialRunner
import com.ralvotec.relio.tutorial.TutorialState

// Lets the reader choose the phone maker whose names the tutorials use.
class TutorialMakerPage(host: SettingsHost) : TutorialBasePage(host) {

    override val key get() = "tutorials:maker"
    override fun title() = data.ui("yourPhone")

    // The page is rebuilt when the chosen maker changes.
    override fun signature() = TutorialRunner.maker(activity, data)

    override fun build() {
        // Read once per build and passed with whichever maker is chosen.
        val group = TutorialMakers.group(data)
        val current = TutorialRunner.maker(activity, data)
        val card = ui.section(null)
        for (m in data.makers) {
            ui.choiceRow(card, m.title, m.id == current) {
                // Choosing a maker saves it and closes the page.
                TutorialState.chooseMaker(activity, m.id, group)
                host.nav.close(this)
            }.subtitle(if (m.checked) null else data.ui("notChecked"))
                .spoken(m.title + if (m.checked) "" else ", ${data.ui("notChecked")}")
        }
    }
}
