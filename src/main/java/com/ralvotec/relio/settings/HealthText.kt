package com.ralvotec.relio.settings

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import app.tether.R
import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.link.Keys
import com.ralvotec.relio.AdbdKeepLive
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.RelioDeviceModel
import com.ralvotec.relio.RelioHealth
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.SetupProtocol
import java.text.NumberFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Wording for the health screens: turns a health code from [RelioHealth] into the sentences the user reads. */
object HealthText {

    /**
     * Codes with no entry here, including "link-lost", "not-paired" and the empty string, fall
     * back to the not-connected wording. That is why cardStatus words "link-lost" itself instead
     * of calling this.
     */
    fun status(code: String): Int = when (code) {
        "call-sound-stopped" -> R.string.st_h_cs_stopped
        "call-sound-wifi" -> R.string.st_h_cs_wifi
        "call-sound-restart" -> R.string.st_h_cs_restart
        "call-sound-xiaomi" -> R.string.st_h_cs_xiaomi
        "call-sound-key" -> R.string.st_h_cs_key
        "call-sound-off" -> R.string.st_h_cs_off
        "call-sound-network" -> R.string.st_h_cs_network
        "call-sound-expiring" -> R.string.st_h_cs_expiring
        "call-sound-repair" -> R.string.st_h_cs_repair
        "call-sound-debugging" -> R.string.st_h_cs_debugging
        "call-sound-usb-off" -> R.string.st_h_cs_usb_off
        "autostart" -> R.string.st_h_autostart
        "battery" -> R.string.st_h_battery
        "permissions" -> R.string.st_h_permissions
        "bt-off-android" -> R.string.st_h_bt_off
        "license-expired" -> R.string.st_h_license_expired
        "license-unverified" -> R.string.st_h_license_unverified
        else -> R.string.st_v_not_connected
    }

    /**
     * Null means the code has no second line. The wifi and usb-off wordings depend on device state
     * read at call time, so the same code can give different lines on different calls.
     */
    fun secondLine(code: String): Int? = when (code) {
        "call-sound-stopped" -> R.string.st_h_cs_stopped_line
        "call-sound-wifi" -> if (AdbdKeepLive.keepsHere()) R.string.st_h_cs_wifi_line_keep else R.string.st_h_cs_wifi_line
        "call-sound-restart" -> R.string.st_h_cs_restart_line
        "call-sound-xiaomi" -> R.string.st_h_cs_xiaomi_line
        "call-sound-key" -> R.string.st_h_cs_key_line
        "call-sound-off" -> R.string.st_h_cs_off_line
        "call-sound-network" -> R.string.st_h_cs_network_line
        "call-sound-expiring" -> R.string.st_h_cs_expiring_line
        "call-sound-repair" -> R.string.st_h_cs_repair_line
        "call-sound-debugging" -> R.string.st_h_cs_debugging_line
        "call-sound-usb-off" -> if (Adb.samsung) R.string.st_h_cs_usb_off_line_samsung else R.string.st_h_cs_usb_off_line
        "autostart" -> R.string.st_h_autostart_line
        "battery" -> R.string.st_h_battery_line
        "permissions" -> R.string.st_h_permissions_line
        "bt-off-android" -> R.string.st_h_bt_off_line
        "license-expired" -> R.string.st_h_license_expired_line
        "license-unverified" -> R.string.st_h_license_unverified_line
        "link-lost" -> R.string.st_h_link_lost_line
        "not-paired" -> R.string.st_h_pair_line
        else -> null
    }

    /**
     * Several codes share one action title, e.g. "call-sound-expiring" with "call-sound-wifi". Any
     * code not listed gets the restart-call-sound title.
     */
    fun fixTitle(code: String): Int = when (code) {
        "call-sound-key" -> R.string.st_fix_ask_again
        "call-sound-wifi" -> R.string.st_fix_wifi
        "call-sound-restart" -> R.string.st_fix_restart_call_sound
        "call-sound-xiaomi" -> R.string.mn_fix_xiaomi
        "call-sound-off" -> R.string.st_fix_call_sound
        "autostart" -> R.string.st_fix_autostart
        "battery" -> R.string.st_fix_battery
        "permissions" -> R.string.st_fix_permissions
        "bt-off-android" -> R.string.st_fix_bluetooth
        "link-lost" -> R.string.st_search_again
        "not-paired" -> R.string.st_fix_pair
        "call-sound-expiring" -> R.string.st_fix_wifi
        "call-sound-network" -> R.string.st_fix_ask_again
        "call-sound-repair" -> R.string.st_fix_call_sound_again
        "call-sound-debugging" -> R.string.st_fix_debugging
        "call-sound-usb-off" -> R.string.st_open_settings
        "license-expired" -> R.string.st_fix_renew_license
        "license-unverified" -> R.string.st_fix_check_license
        else -> R.string.st_fix_restart_call_sound
    }

    /** The name of the iPhone this phone is paired with: the live link's peer if we're up, else the last
     *  known pairing; a missing name falls back to the generic iPhone string. */
    fun iphoneName(ctx: Context, app: TetherApp): String =
        RelioDeviceModel.iphoneName(RelioHealthLive.liveConn(app)?.name ?: lastIphone(app)?.name,
            ctx.getString(R.string.st_iphone))

    /** The iPhone to name: the live link's peer if we're up, else the one last remembered, falling back to
     *  the newest record. */
    fun lastIphone(app: TetherApp): Keys.Central? {
        // Returns null only when there are no stored centrals.
        val all = app.keys.centrals()
        val live = RelioHealthLive.liveConn(app)
        // Keys are byte arrays, so they are compared by content; == on arrays would compare
        // identity.
        val c = live?.let { conn -> all.firstOrNull { Arrays.equals(it.key, conn.peerKey) } }
        if (c != null) {
            // Remember the live iPhone so it can be named before the link comes back up.
            SetupProtocol.hex(c.key)?.takeIf { app.prefs.getString("link_last_iphone", null) != it }
                ?.let { app.prefs.edit().putString("link_last_iphone", it).apply() }
            return c
        }
        // A remembered key whose central has since been removed matches nothing, so the last entry
        // of centrals() is used instead.
        val last = app.prefs.getString("link_last_iphone", null)
        return all.firstOrNull { last != null && SetupProtocol.hex(it.key) == last } ?: all.lastOrNull()
    }

    /** Short, date-aware time for a status line: a bare clock time for today, "yesterday at" for the day before, else a short date + time. */
    fun when_(ctx: Context, at: Long): String {
        // The clock part always uses the user's 12/24-hour setting.
        val time = DateFormat.getTimeFormat(ctx).format(Date(at))
        val today = Calendar.getInstance()
        val wasAt = Calendar.getInstance().apply { timeInMillis = at }
        if (sameDay(today, wasAt)) return time
        // Clone so that today is left unchanged. Calendar.add crosses year ends: Jan 1 steps back
        // to Dec 31 of the previous year, and sameDay also compares YEAR.
        val yesterday = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        if (sameDay(yesterday, wasAt)) return ctx.getString(R.string.st_yesterday_at, time)
        val day = DateUtils.formatDateTime(ctx, at, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH)
        return "$day, $time"
    }

    /**
     * Compares calendar days in each Calendar's own zone, which here is the default zone, not
     * 24-hour spans.
     */
    private fun sameDay(a: Calendar, b: Calendar): Boolean =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    /** Localized duration: days and hours, hours and minutes, or minutes. */
    fun duration(ctx: Context, ms: Long): String {
        // Negative input clamps to 0 minutes. Example: 90,061,000 ms is 1501 min, which is 25 h,
        // which shows as 1 day 1 h. Minutes are dropped once a day is reached. 3,720,000 ms shows
        // as 1 h 2 min.
        val minutes = (ms / 60_000).coerceAtLeast(0)
        val hours = minutes / 60
        val days = hours / 24
        return when {
            days > 0 -> ctx.getString(R.string.st_dur_dh, days.toInt(), (hours % 24).toInt())
            hours > 0 -> ctx.getString(R.string.st_dur_hm, hours.toInt(), (minutes % 60).toInt())
            else -> ctx.getString(R.string.st_dur_m, minutes.toInt())
        }
    }

    /** The status line of a card, worded from its state (or its health code), prefixed with the
     *  connection when the card is connected. */
    fun cardStatus(ctx: Context, app: TetherApp, card: RelioHealth.Card, i: RelioHealth.Inputs): String {
        val name = iphoneName(ctx, app)
        return when (card.state) {
            "looking" -> ctx.getString(R.string.st_looking, name)
            "pair" -> ""
            "paused" -> ctx.getString(R.string.relio_push_card_paused)
            "call" -> ctx.getString(if (card.sound == "iphone") R.string.st_call_on_iphone else R.string.st_call_on_phone)
            "works" -> ctx.getString(R.string.st_works)
            "unavailable" -> ctx.getString(R.string.st_connected_with, ctx.getString(R.string.st_h_cs_unavailable))
            else -> {
                // A null code reads as "", which gives the not-connected wording.
                val stage = card.code ?: ""
                val what = if (stage == "link-lost") {
                    // Say when the iPhone was last seen, if it ever was.
                    val seen = app.prefs.getLong("link_last_seen_at", 0L)
                    // 0 is the default for a missing key and means the iPhone was never seen.
                    if (seen > 0) ctx.getString(R.string.st_h_link_lost, when_(ctx, seen)) else ctx.getString(R.string.st_h_link_lost_never)
                } else ctx.getString(status(stage))
                // The "connected with" prefix applies only to this code-based branch; the named
                // states above carry their own wording.
                if (card.connected) ctx.getString(R.string.st_connected_with, what) else what
            }
        }
    }

    /** An optional second line for a card, under its status; null where there is none. */
    fun cardSecondLine(ctx: Context, card: RelioHealth.Card): String? = when {
        // The "pair" state always shows the pairing line. Only the "code" state looks up a line
        // from its health code.
        card.state == "pair" -> ctx.getString(R.string.st_h_pair_line)
        card.state == "code" -> card.code?.let { secondLine(it) }?.let(ctx::getString)
        else -> null
    }

    /** A notice's (title, second line), [PhoneUi.bidi]-ordered for display on this phone. */
    fun notice(ctx: Context, app: TetherApp, n: RelioHealth.Notice): Pair<String, String?> =
        noticeText(ctx, app, n).let { (title, line) -> PhoneUi.bidi(ctx, title) to line?.let { PhoneUi.bidi(ctx, it) } }

    private fun noticeText(ctx: Context, app: TetherApp, notice: RelioHealth.Notice): Pair<String, String?> {
        val name = iphoneName(ctx, app)
        return when (notice.title) {
            "connected" -> ctx.getString(R.string.st_n_connected, name) to null
            "looking" -> ctx.getString(R.string.st_n_looking, name) to null
            "pair" -> ctx.getString(R.string.st_n_pair) to ctx.getString(R.string.st_h_pair_line)
            "bt-off" -> if (RelioHealthLive.liveConn(app) != null) {
                ctx.getString(R.string.st_n_connected, name) to ctx.getString(R.string.st_h_bt_off)
            } else ctx.getString(R.string.st_h_bt_off) to ctx.getString(R.string.st_h_bt_off_line)
            else -> {
                // A null code gives the generic title and no second line.
                val code = notice.code ?: ""
                ctx.getString(status(code)) to secondLine(code)?.let(ctx::getString)
            }
        }
    }

    // ── Call timer formatting ──────────────────────────────
    // Percentages and call clocks use the current configuration's first locale.

    fun locale(ctx: Context): Locale = ctx.resources.configuration.locales[0]

    /**
     * n is a whole-number percentage, e.g. 42 becomes 0.42, which shows as "42%" in an English
     * locale.
     */
    fun percent(ctx: Context, n: Int): String =
        NumberFormat.getPercentInstance(locale(ctx)).format(n / 100.0)

    /** Call clock: "M:SS", or "H:MM:SS" once a call passes an hour. */
    fun clock(ctx: Context, ms: Long): String {
        // Negative input clamps to 0:00. Example: 3,725,000 ms is 3725 s, which shows as
        // "1:02:05". 125,000 ms shows as "2:05".
        val total = (ms / 1000).coerceAtLeast(0)
        val l = locale(ctx)
        return if (total >= 3600) "%d:%02d:%02d".format(l, total / 3600, total / 60 % 60, total % 60)
        else "%d:%02d".format(l, total / 60, total % 60)
    }
}
