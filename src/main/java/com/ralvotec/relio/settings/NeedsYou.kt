package com.ralvotec.relio.settings

import android.view.View
import android.widget.LinearLayout
import app.tether.R

/**
 * ▸ What needs you.  The queue of fixes, the Finish Setup entry, and a ready
 * update.  It lives in its own class because it carries the page's only stateful
 * row: a manual search whose subtitle changes while it runs, which moves in place
 * without the group being rebuilt.
 *
 * Owned by its page, which calls [update] from its own update().
 */
class NeedsYou(private val page: com.ralvotec.relio.settings.SettingsPage) {
    private lateinit var group: LinearLayout
    private lateinit var header: View

    /** The health code the page's top card already spells out. */
    private var onCard: String? = null

    /** The manual search row, if one was built; its subtitle is updated in place. */
    private var search: com.ralvotec.relio.SettingsUi.Row? = null    /** State the group was last built for. */
    private var key: String = ""

    fun build() {
        group = page.ui.section(page.s(R.string.rd_needs_you))
        // Hidden until the first update has rows to show.
        header = page.headerOf(group)!!
        show(false, group, header)
    }

    /** Rebuilds on a change of state.  [onCard] is the reason already spelled out
     * on the card above: that row does not repeat the same sentence. */
    fun update(
        rows: List<com.ralvotec.relio.RelioHealth.Row>,
        i: com.ralvotec.relio.RelioHealth.Inputs,
        /** The health code the top card spells out — its row drops the repeat. */
        onCard: String? = null,
    ) {
        val inCall = i.inCall != null
        this.onCard = onCard
        // The rows, the call state and the card's reason decide a rebuild.
        val fresh = rows.joinToString { it.wire() } +
            "|" + inCall + "|" + onCard
        if (fresh != key) {
            // Fade in only when the group goes from empty to filled.
            val wasOn = group.childCount > 0
            key = fresh
            group.removeAllViews()
            // Cleared so a row from the previous build is never updated. row() sets it again if a
            // link-lost row is built.
            search = null
            rows.forEach { row(it, inCall) }
            // Only the first row carries the coach tag. An empty group has no child 0, so nothing
            // is tagged.
            group.getChildAt(0)
                ?.setTag(R.id.relio_coach_target, "relio.android.settings.finish")
            val on = group.childCount > 0
            show(on, header, group)
            // The fade is skipped when system animations are off.
            if (on && !wasOn && android.animation.ValueAnimator.areAnimatorsEnabled())
                listOf(header, group).forEach {
                    it.alpha = 0f
                    it.animate().alpha(1f).setDuration(250).start()
                }
            page.ui.afterGroup()
        }
        // The search row follows the manual search without a rebuild.
        if (!inCall) search?.let { row ->
            val s = com.ralvotec.relio.ManualSearch.status(elapsed(),
                page.app.hub.manualSearchAt, page.app.hub.linkUpAt, i.linkUp)
            row.busy(s == com.ralvotec.relio.ManualSearch.Status.LOOKING)
            row.subtitle(when (s) {
                com.ralvotec.relio.ManualSearch.Status.LOOKING -> page.s(R.string.st_v_looking)
                com.ralvotec.relio.ManualSearch.Status.NOT_FOUND -> page.s(R.string.st_not_found)
                else -> reason("link-lost")
            })
        }
    }

    /** The second line of a fix row: the reason, unless [onCard] already wrote
     * this cause on the card above. */
    private fun reason(code: String): String? =
        if (code != onCard) HealthText.secondLine(code)?.let { page.s(it) } else null

    private fun row(r: com.ralvotec.relio.RelioHealth.Row, inCall: Boolean) {
        // During a call, every row's second line is the after-call note instead of its reason.
        val busy = if (inCall) page.s(R.string.st_available_after_call) else null
        val (tile, bg) = when (r) {
            is com.ralvotec.relio.RelioHealth.Row.Fix ->
                SetupTiles.of(r.code) to page.ui.tileColor(
                    when (r.code) {
                        // Bluetooth off and missing permissions show red; the rest orange
                        "bt-off-android", "permissions" -> "red"
                        else -> "orange"
                    })
            is com.ralvotec.relio.RelioHealth.Row.Finish ->
                "checkmark" to page.ui.tileColor("orange")
            is com.ralvotec.relio.RelioHealth.Row.Update ->
                "gears" to page.ui.tileColor("orange")
        }
        val row = when (r) {
            is com.ralvotec.relio.RelioHealth.Row.Fix -> {
                val row = page.ui.subtitleRow(group, tile, bg,
                    page.s(HealthText.fixTitle(r.code)), busy ?: reason(r.code)) {
                    // A tap during a call does nothing. The row is also disabled below.
                    if (!inCall) com.ralvotec.relio.settings.SettingsActions.fix(page.host, r.code)
                }
                // Only the link-lost row becomes the search row.
                if (r.code == "link-lost") search = row
                row
            }
            is com.ralvotec.relio.RelioHealth.Row.Finish ->
                page.ui.valueRow(group, tile, bg,
                    page.s(R.string.st_finish_setup), null) {
                    // An unfinished first run reopens setup itself.
                    if (r.setup) com.ralvotec.relio.settings.SettingsSlide.open(
                        page.activity,
                        android.content.Intent(page.activity,
                            com.ralvotec.relio.SetupActivity::class.java))
                    else page.push(com.ralvotec.relio.settings.FinishSetupPage(page.host))
                }.also { it.badge(r.count) }
            is com.ralvotec.relio.RelioHealth.Row.Update ->
                page.ui.subtitleRow(group, tile, bg,
                    page.s(R.string.st_update_ready, r.version), busy) {
                    page.push(SoftwareUpdatePage(page.host))
                }.also { it.badge(1) }
        }
        // Update rows stay usable during a call.
        if (inCall && r !is com.ralvotec.relio.RelioHealth.Row.Update) row.enabled(false)
    }
}
