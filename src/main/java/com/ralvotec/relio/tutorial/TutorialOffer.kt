package com.ralvotec.relio.tutorial

import android.app.Activity
import android.content.Context
import com.ralvotec.relio.RelioAlert
import com.ralvotec.relio.settings.GuideStore

/** Offers the glance tour, once. */
object TutorialOffer {
    const val GLANCE = "status-glance"    // the tour this offers

    /** There is a tour to offer on Android, and it has not been offered before. */
    fun due(a: Activity): Boolean {
        // Checked first, so once the tour has been offered, nothing else is read.
        if (TutorialState.glanceOffered(a)) return false
        val t = GuideStore.current(a)?.tutorials ?: return false
        val item = t.item(GLANCE) ?: return false
        // Only a tour whose runsOn lists "android" is offered.
        return "android" in item.runsOn
    }

    /**
     * Offer the tour once and mark it offered. [answer] reads the decision: true starts the tour, false
     * declines it. Returns whether the offer was actually shown.
     */
    fun askGlance(a: Activity, answer: (Boolean) -> Unit): Boolean {
        if (!due(a)) return false
        val t = GuideStore.current(a)?.tutorials ?: return false
        // The tour is marked offered before the alert is shown. If showing fails, it still counts
        // as offered and is never asked again, and the call returns false.
        TutorialState.offerGlance(a)
        return runCatching {
            RelioAlert.show(a,
                t.ui("offerTitle"), t.ui("offerBody"),
                RelioAlert.Button(t.ui("notNow"), 1, { answer(false) }),
                RelioAlert.Button(t.ui("startTour"), 0, { answer(true) }),
            )
            true
        }.getOrElse { false }
    }

    /** The extra that says which tour an activity was opened for. */
    const val EXTRA_TUTORIAL = "tutorial"
}
