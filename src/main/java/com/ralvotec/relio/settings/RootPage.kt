package com.ralvotec.relio.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.widget.LinearLayout
import app.tether.R
import com.ralvotec.relio.CallWatch
import com.ralvotec.relio.RelioFiles
import com.ralvotec.relio.RelioHealth
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioSetup
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.SharedFilesActivity
import com.ralvotec.relio.SoundVerdictLive
import com.ralvotec.relio.callsound.CallSoundTest
import kotlin.concurrent.thread

/** The Settings window's front page, hosted inside a [SettingsHost]: the status card (or the pair
 *  card on an unpaired phone), the things needing attention, the status tiles and the menu rows
 *  that push the remaining pages. Built once and rewritten by [update].
 */
class RootPage(host: SettingsHost) : SettingsPage(host) {

    override val key = "root"
    override fun isRoot() = true
    override fun title() = s(R.string.st_settings)   // "Settings"

    private lateinit var card: StatusCard
    private lateinit var needs: NeedsYou
    private lateinit var tiles: StatusTiles;  private lateinit var calls: StatusTiles.Cell
    private lateinit var texts: StatusTiles.Cell

    private lateinit var sound: StatusTiles.Cell
    private lateinit var files: StatusTiles.Cell;  @Volatile private var transfers = 0;  private var transfersAt = 0L
    private lateinit var internet: SettingsUi.Row; private lateinit var contacts: SettingsUi.Row
    private lateinit var permissions: SettingsUi.Row; private lateinit var language: SettingsUi.Row
    private lateinit var about: SettingsUi.Row;   private lateinit var pairCard: PairCard

    override fun build() {
        // The head card; tapping it opens the phone page:
        card = StatusCard(ui, bubble) { push(PhonePage(host)) }
        // The pair card that stands in for it on an unpaired phone:
        pairCard = PairCard(ui, s(R.string.st_pair_title), s(R.string.st_h_pair_line), s(R.string.rd_show_qr)) {
            PairSheet.show(host)
        }
        for (v in listOf(card.view, pairCard.view)) {
            ui.body.addView(v, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(5f) })
            v.setTag(R.id.relio_coach_target, "relio.android.settings.card")
        }
        ui.afterGroup()
        // The things needing attention:
        needs = NeedsYou(this); needs.build()
        // The status tiles:
        tiles = StatusTiles(ui)
        ui.body.addView(tiles.view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(24f) })
        // The tiles get the coach tag only when they are not laid out as rows.
        if (!SettingsUi.tileRows(activity))
            tiles.view.setTag(R.id.relio_coach_target, "relio.android.settings.tiles")
        calls = tiles.add("handset", "green",  s(R.string.mn_calls_ringing)) { push(CallsRingingPage(host)) }
        texts = tiles.add("bubble",  "green",  s(R.string.st_pg_texts))  { push(TextsPage(host)) }
        sound = tiles.add("waveform", "teal", s(R.string.st_call_sound)) { push(CallSoundPage(host)) }
        files = tiles.add("photo", "orange", s(R.string.mn_photos_files)) { SettingsSlide.open(activity, Intent(activity, SharedFilesActivity::class.java)) }
        // All four tiles must be added before this call.
        tiles.layout()   // once, as built
        ui.afterGroup()
        // The menu: Internet, Contacts, Permissions, Privacy, Language, Help, About.
        val net = ui.section(null)
        internet = ui.valueRow(net, "wifi",   ui.tileColor("blue"),   s(R.string.rd_internet_vpn), null) { push(InternetPage(host)) }
        contacts = ui.valueRow(net, "person", ui.tileColor("pink"),   s(R.string.st_contacts_on_iphone), null) { push(ContactsPage(host)) }
        val system = ui.section(null)
        permissions = ui.valueRow(system, "hand", ui.tileColor("blue"), s(R.string.st_permissions), null) { push(PermissionsPage(host)) }
        ui.valueRow(system, "lock", ui.tileColor("blue"), s(R.string.pv_privacy), null) { push(PrivacyPage(host)) }
        // The language can't be changed during a call:
        language = ui.valueRow(system, "globe", ui.tileColor("indigo"), s(R.string.st_language), null) { if (!inCall()) push(LanguagePage(host)) }

        val about2 = ui.section(null)
        ui.valueRow(about2, "help", ui.tileColor("teal"), s(R.string.st_help), null) { push(HelpPage(host)) }
        about = ui.valueRow(about2, "info", ui.tileColor("gray"), s(R.string.st_about), null) { push(AboutPage(host)) }
    }

    private val bubble = LineBubble(this)
    /**
     * The test's listeners may be called off the main thread, so the refresh is posted to the UI
     * thread.
     */
    private val testListener: () -> Unit = { host.activity.runOnUiThread { host.changed() } }
    override fun onShown() {
        // The same stored lambda is added each time, so showing the page again adds no second
        // copy, and onHidden can remove it.
        CallSoundTest.listeners.addIfAbsent(testListener)
        // The shared-files list announces its changes, so the Files tile is re-read when it does:
        val filter = IntentFilter(RelioFiles.CHANGED)
        try {
            if (Build.VERSION.SDK_INT >= 33)
                // From API 33 a flag is required; not exported means only broadcasts from this app
                // arrive.
                activity.registerReceiver(filesChanged, filter, Context.RECEIVER_NOT_EXPORTED)
            else
                @Suppress("UnspecifiedRegisterReceiverFlag") activity.registerReceiver(filesChanged, filter)
        } catch (_: Throwable) {}
    }
    override fun onHidden() { bubble.dismiss(); CallSoundTest.listeners.remove(testListener)
        // Unregistering a receiver that was never registered throws, for instance when registering
        // failed in onShown.
        try { activity.unregisterReceiver(filesChanged) } catch (_: Throwable) {} }
    private val filesChanged = object : BroadcastReceiver() {
        // Clearing transfersAt lifts the one-second gate, so the refresh this triggers reads the
        // count again.
        override fun onReceive(c: Context, i: Intent) { transfersAt = 0; host.changed() } }

    /** Reads the count of files being sent for the Files tile, off the main thread and at most once
     *  a second; the page is refreshed only when the count changed. A failed read counts as 0. */
    private fun readTransfers() {
        // A gap of 0 to 999 ms since the last read skips this one. A negative gap, or the 0 set by
        // the broadcast receiver, lets the read through at once.
        if (elapsed() - transfersAt in 0..999) return; transfersAt = elapsed()
        thread(name = "relio-files-tile") {
            val n = try { RelioFiles.get(activity).sending() } catch (_: Throwable) { 0 }
            // The refresh started here runs update again, which calls this method again. The
            // one-second gate and this change check keep that from looping.
            if (n != transfers) { transfers = n
                activity.runOnUiThread { try { host.changed() } catch (_: Throwable) {} } }
        }
    }

    override fun update() {
        super.update()
        val s = RelioHealthLive.inputs(app)
        val codes = RelioHealth.codes(s); val d = RelioHealth.display(s, codes)
        val h = app.keys.isPaired()
        // Both cards are built once; exactly one of them is visible, chosen by pairing.
        show(h, card.view);  show(!h, pairCard.view)
        val p = LinkTokens.live(this)
        val c = d.card
        if (h && c != null) card.update(CardState(HealthText.iphoneName(activity, app),
            c.dot?.let { dotColor(activity, it) }, HealthText.cardStatus(activity, app, c, s),
            HealthText.cardSecondLine(activity, c),
            PhonesArt.State(LinkTokens.art(p), LinkTokens.secondReady(p), false, false,
                LineDetails.lines(this, p))))
        bubble.update(p)

        // A code is handed down only when paired and the card is in its "code" state; otherwise
        // null.
        needs.update(shownRows(d.rows ?: emptyList(), p.paused), s, if (h && c?.state == "code") c?.code else null)

        // The tile inputs, asked once and handed down to the tiles. A failing CallWatch.inCharge
        // counts as not in charge.
        val inCharge = s.dialer || try { CallWatch.inCharge(app) } catch (_: Throwable) { false }
        val ti = TileStates.Input(
            h, p.connected, p.paused,
            inCharge,
            !s.dialer && !CallWatch.enabled(app),
            PermissionsPage.missing(activity, PermissionsPage.CALLS).isNotEmpty(),
            PermissionsPage.missing(activity, PermissionsPage.TEXTS).isNotEmpty(),
            TileStates.bothRing(app.prefs.getBoolean("ring_here_bridged", false), s.dialer),
            SoundVerdictLive.status(app),
            p.wifiUp || (RelioFiles.known()?.reachedOverWifi() == true),
            LinkTokens.mayShareWifi(p),
            transfers)
        // On an unpaired phone the count is not read and keeps its last value; the Files tile is
        // hidden then anyway.
        if (h) readTransfers()
        upd(ti, calls, TileStates.calls(ti))
        upd(ti, texts, TileStates.texts(ti))
        upd(ti, sound, TileStates.sound(ti))
        upd(ti, files, TileStates.files(ti))
        files.visible(h)

        // The menu values:
        internet.value(InternetPage.value(this))
        contacts.visible(h)   // the row itself, not just its value
        if (h) contacts.value(ContactsPage.value(this))
        // Dividers depend on which rows are present:
        ui.tidyDividers(internet.parent as LinearLayout)
        val miss = PermissionsPage.missingCount(this)
        // With none missing the row shows no value; with 2 missing it shows the plural form for 2.
        permissions.value(if (miss == 0) null
                          else activity.resources.getQuantityString(R.plurals.rd_missing, miss, miss))
        // During a call the language shows "After call" and can't be changed:
        val inCall = inCall()
        language.value(if (inCall) s(R.string.st_after_call) else LanguagePage.valueOf(activity))
        language.enabled(!inCall)
        about.badge(if (SoftwareUpdatePage.waitsForTap(activity)) 1 else 0)
        RelioSetup.clearPrompts(app)
    }

    // Draws one tile from its state.
    private fun upd(s: TileStates.Input,
                    c: StatusTiles.Cell, t: TileStates.Tile) =
        c.update(StatusTiles.text(this, t, s.transfers), t.dot, t.opens)

    companion object {
        // This when lists every Dot; adding a Dot without adding a colour here stops this from
        // compiling.
        fun dotColor(ctx: Context, d: RelioHealth.Dot): Int = ctx.getColor(when (d) {
            RelioHealth.Dot.GREEN -> R.color.relio_green
            RelioHealth.Dot.GRAY -> R.color.relio_gray
            RelioHealth.Dot.ORANGE -> R.color.relio_orange
            RelioHealth.Dot.RED -> R.color.relio_red
        })

        /** While paused, a lost link is not shown as something to fix. */
        fun shownRows(rows: List<RelioHealth.Row>, paused: Boolean): List<RelioHealth.Row> =
            if (paused) rows.filterNot { it is RelioHealth.Row.Fix && it.code == "link-lost" } else rows
    }
}
