/*
 * Drives the Texts settings page: build() adds a header card and a section of rows once, then
 * update() reads link status, pairing and missing text permissions, turns them into a tile through
 * TileStates.texts, and pushes that result into the header and rows. build() has to run before
 * update(), because update() writes to the lateinit views it creates. The companion's sentence()
 * chooses the explanatory line shown under the header title.
 */
package com.ralvotec.relio.settings

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import app.tether.R

import com.ralvotec.relio.SettingsUi

/**
 * Texts.  One line of health, then rows for the phone and for
 * Permissions, plus the guide's "texts not arriving" article when
 * the guide has one.
 */
class TextsPage(host: SettingsHost) : SettingsPage(host) {

    override val key = "texts"

    override fun title(): String = s(R.string.st_pg_texts)

    private lateinit var header: HeaderCard
    private lateinit var links: LinearLayout
    private lateinit var connection: SettingsUi.Row
    private lateinit var permissions: SettingsUi.Row

    override fun build() {
        // The header's button opens the permission request for the TEXTS set, the same set
        // update() checks with PermissionsPage.missing.
        header = HeaderCard(ui, { SettingsActions.requestPermissions(host, PermissionsPage.TEXTS) })
        ui.body.addView(header.view, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = ui.dp(4f) })
        ui.afterGroup()

        links = ui.section(null)
        connection = ui.valueRow(links, "iphone", ui.tileColor("gray"),
            s(R.string.st_iphone), null) { push(PhonePage(host)) }
        permissions = ui.valueRow(links, "hand", ui.tileColor("blue"), s(R.string.st_permissions),
            null) { push(PermissionsPage(host)) }

        // The guide's "texts not arriving" article, shown only when
        // the current guide has it.
        val doc = GuideStore.current(activity)
        // Either the guide or the article can be absent; in both cases no help row is added.
        val article = doc?.problem(HELP)
        if (article != null) {
            ui.valueRow(links, "help", ui.tileColor("teal"), article.problem, null) {
                push(GuideProblemPage(host, article.id))
            }
        }
    }

    override fun update() {
        super.update()
        val live = LinkTokens.live(this)
        val paired = app.keys.isPaired()
        val grantedOk = PermissionsPage.missing(activity, PermissionsPage.TEXTS).isEmpty()
        // Only the four fields texts() reads are set; the call, sound and file fields keep their
        // defaults.
        val tile = TileStates.texts(TileStates.Input(
            paired = paired,
            connected = live.connected,
            paused = live.paused,
            textsNeedYou = !grantedOk
        ))
        header.update(HeaderCard.State(
            symbol = glyph(tile.dot),
            color = ui.color(color(tile.dot)),
            title = s(tile.text),
            sentence = s(sentence(tile.text, paired)),
            button = if (grantedOk) null else s(R.string.st_fix_permissions)
        ))

        // The connection row appears only when permissions are fine
        // and texts still aren't working.
        val list = paired && grantedOk && tile.text != R.string.rd_working
        connection.visible(list)
        connection.value(s(tile.text))
        // While permissions are missing, the row gets no value text.
        permissions.value(if (grantedOk) s(R.string.st_allowed) else null)
        // Runs last, after the connection row's visibility may have changed.
        ui.tidyDividers(links)
    }

    /**
     * TileStates.texts only yields GREEN, ORANGE or GRAY, so GRAY is what reaches the else branch
     * here and in color().
     */
    private fun glyph(d: TileStates.Dot): String = when (d) {
        TileStates.Dot.GREEN -> "status_check"
        TileStates.Dot.ORANGE -> "status_exclaim"
        else -> "bubble"
    }

    private fun color(d: TileStates.Dot): Int = when (d) {
        TileStates.Dot.GREEN -> R.color.relio_green
        TileStates.Dot.ORANGE -> R.color.relio_orange
        else -> R.color.relio_gray
    }

    override fun titleAnchor(): View? = null

    companion object {
        const val HELP = "texts-not-arriving"

        /**
         * Order sets priority: needs-you is checked before pairing, so missing permissions win
         * even on an unpaired phone; paired but not connected (st_v_not_connected) falls to
         * rd_texts_away.
         */
        fun sentence(text: Int, paired: Boolean): Int = when {
            text == R.string.rd_needs_you -> R.string.rd_texts_need
            !paired -> R.string.st_h_pair_line
            text == R.string.relio_push_paused -> R.string.rd_pause_footer
            text == R.string.rd_working -> R.string.rd_texts_working
            else -> R.string.rd_texts_away
        }
    }
}
