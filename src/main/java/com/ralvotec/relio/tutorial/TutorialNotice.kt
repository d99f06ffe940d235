package com.ralvotec.relio.tutorial

import android.content.Context
import app.tether.TetherApp
import com.ralvotec.relio.RelioLocale
import com.ralvotec.relio.settings.GuideStore

/**
 * One running notice that points at the current setup step. It stands down while call sound is ready or
 * pairing, and reads null when anything fails.
 */
object TutorialNotice {
    /** Whether surfaces should carry the notice. */
    @Volatile var follows: Boolean = false

    /** The line for this moment, or null when there is no notice worth showing. */
    fun text(app: TetherApp): String? = runCatching {
        // The context is wrapped so the text comes out in the app's chosen locale. Any exception
        // below yields null through runCatching.
        val ctx = RelioLocale.wrap(app)
        // With no catalogue or no "android-setup" item, there is no notice.
        val t = GuideStore.current(ctx)?.tutorials ?: return null
        val cur = t.item("android-setup") ?: return null
        val f = TutorialFacts.read(app)
        // While call sound is ready or pairing, the notice stands down.
        if (f["callSound"] == "ready" || f["callSound"] == "pairing") return null
        TutorialRunner.noticeText(ctx, t, cur, TutorialRunner.maker(ctx, t), f)
    }.getOrNull()

    /** [text], when [follows] is set; null otherwise. */
    fun line(app: TetherApp): String? = if (follows) text(app) else null
}
