package com.ralvotec.relio.settings

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.LocalFileHotspot
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.RelioFiles
import com.ralvotec.relio.RelioState
import com.ralvotec.relio.RelioWifiAndroid
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.TetherInterfaces
import com.ralvotec.relio.WifiModes
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import org.json.JSONObject

// The one place to pick how the phone shares its internet: nothing, a Wi-Fi hotspot,
// a VPN share, or a local network without internet. While a network is up, its name,
// password and a joining QR code are shown as well.
class InternetPage(host: SettingsHost) : SettingsPage(host) {

    override val key = "internet"

    // (mode, row) in display order.
    private val modes = ArrayList<Pair<String, SettingsUi.Row>>()

    // The last Wi-Fi snapshot read from the helper; null until the first read or after
    // a failed one.
    @Volatile private var wifi: JSONObject? = null
    /**
     * Guards against overlapping reads. The flag is written from the helper's thread and read on
     * the UI thread.
     */
    @Volatile private var reading = false
    /**
     * Elapsed milliseconds when the last read started.
     */
    @Volatile private var readAt = 0L

    // The mode being switched to while its request runs.
    private var busy: String? = null

    // Why the last attempt failed, shown under the list until the next tap.
    private var refusal: String? = null

    /**
     * Starts hidden and is flipped by tapping the password row.
     */
    private var shownPassword = false
    // Whether granted permissions should go on to choose the local mode.
    private var pendingLocal = false

    private lateinit var choiceFooter: TextView
    private lateinit var qr: ImageView
    private lateinit var qrFooter: TextView
    private lateinit var network: LinearLayout
    private var networkHeader: View? = null
    private lateinit var name: SettingsUi.Row
    private lateinit var password: SettingsUi.Row
    private lateinit var access: LinearLayout
    private lateinit var vpn: SettingsUi.Row

    /**
     * The payload currently drawn in the QR image. It starts empty, so the first non-empty payload
     * is always drawn.
     */
    private var qrFor = ""

    override fun title() = s(R.string.rd_internet_vpn)

    override fun build() {
        val choice = ui.section(s(R.string.rd_share_with_iphone))
        for ((mode, titleId, detailId) in listOf(
            Triple("off", R.string.st_off, 0),
            Triple("hotspot", R.string.rd_hotspot, R.string.rd_hotspot_sub),
            Triple("vpn", R.string.rd_share_vpn, R.string.rd_share_vpn_sub),
            Triple("local", R.string.rd_no_internet, R.string.rd_no_internet_sub),
        )) {
            modes += mode to ui.choiceRow(choice, s(titleId), false) { choose(mode) }
                .also { if (detailId != 0) it.subtitle(s(detailId)) }
        }
        choiceFooter = footer("")
        // Text changes are announced to accessibility services without interrupting them.
        choiceFooter.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE

        // Shown only while the hotspot permissions are missing (see update).
        access = ui.section(null).also {
            ui.textButtonRow(it, s(R.string.relio_wifi_allow_access)) { askWifiAccess() }
        }

        network = ui.section(s(R.string.rd_network))
        networkHeader = headerOf(network)
        name = ui.valueRow(network, s(R.string.st_name), null, null)
        password = ui.valueRow(network, s(R.string.rd_password), null) {
            shownPassword = !shownPassword
            host.changed()
        }.inPlace()
        qr = ImageView(activity).apply {
            contentDescription = s(R.string.rd_join_code)
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = PhoneUi.shape(Color.WHITE, 14f, activity)
            setPadding(ui.dp(10f), ui.dp(10f), ui.dp(10f), ui.dp(10f))
        }
        network.addView(
            qr,
            LinearLayout.LayoutParams(ui.dp(188f), ui.dp(188f)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = ui.dp(10f)
                bottomMargin = ui.dp(14f)
            },
        )
        qrFooter = footer(s(R.string.rd_join_footer))

        // Doors to the system's own VPN and tethering settings; each tries the most
        // specific screen first.
        val lines = ui.section(null)
        vpn = ui.valueRow(lines, s(R.string.rd_vpn_here), null) {
            openSettings(
                "android.settings.VPN_SETTINGS",
                "android.settings.WIRELESS_SETTINGS",
            )
        }
        ui.valueRow(lines, s(R.string.hotspot_manage), null) {
            openSettings(
                "android.settings.TETHER_SETTINGS",
                "android.settings.WIRELESS_SETTINGS",
                "android.settings.SETTINGS",
            )
        }
        footer(s(R.string.hotspot_proxy_hint))
        // The network section stays hidden until a snapshot with an SSID arrives.
        show(false, network, networkHeader, qrFooter)
    }

    override fun onShown() {
        // The password is shown on this screen, so keep it out of screenshots and the
        // task switcher.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Coming back to the page always reads fresh Wi-Fi state.
        readAt = 0L
        read()
    }

    override fun onHidden() {
        // Only drop the flag once another page has replaced this one.
        if (host.nav.top != this) activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    private fun read() {
        val now = elapsed()
        // Skips a read while one is already running, while a mode switch is pending, or when the
        // last one started under 10 s ago (elapsed time). onShown and choose set readAt to 0 so
        // that their next read is not throttled.
        if (reading || busy != null || now - readAt < 10_000) return
        reading = true
        readAt = now
        RelioWifiAndroid.get(app).execute {
            // A failed request or an answer without "wifi" leaves the snapshot null, which hides
            // the network section.
            val answer = runCatching { RelioWifiAndroid.get(app).wifi.request(null, false) }.getOrNull()
            wifi = answer?.optJSONObject("wifi")
            reading = false
            // Runs on the UI thread, and any exception thrown while refreshing is swallowed there.
            activity.runOnUiThread { runCatching { host.changed() } }
        }
    }

    private fun choose(mode: String) {
        if (busy != null || inCall()) return
        refusal = null
        // The local mode needs permissions first. pendingLocal makes onResult resume this choice
        // once they are granted.
        if (mode == "local" && !LocalFileHotspot.permitted(activity)) {
            pendingLocal = true
            askPermission()
            return
        }
        busy = mode
        host.changed()
        RelioWifiAndroid.get(app).execute {
            val result = runCatching { RelioWifiAndroid.get(app).wifi.request(mode, false) }.getOrNull()
            activity.runOnUiThread {
                busy = null
                wifi = result?.optJSONObject("wifi")
                // No result means FAILED, an ok result clears the refusal, and otherwise the given
                // "why" is used, or FAILED if it is empty.
                refusal = when {
                    result == null -> FAILED
                    result.optBoolean("ok") -> null
                    else -> result.optString("why").ifEmpty { FAILED }
                }
                // The switch changes what the helper reports, so the next update reads again at
                // once.
                readAt = 0L
                host.changed()
            }
        }
    }

    private fun askPermission() {
        activity.requestPermissions(LocalFileHotspot.requestedPermissions(), REQ_WIFI)
    }

    fun askWifiAccess() {
        // From the allow-access row: ask for the permissions without going on to choose
        // the local mode afterwards.
        pendingLocal = false
        askPermission()
    }

    override fun onResult(request: Int) {
        if (request != REQ_WIFI) return
        // Cleared before choose runs, so a later permission result cannot start the local mode a
        // second time.
        val requested = pendingLocal
        pendingLocal = false
        if (!LocalFileHotspot.permitted(activity)) {
            // Report the missing permission instead of retrying the same tap.
            refusal = PERMISSION
        } else if (requested) {
            choose("local")
        }
        host.changed()
    }

    // Tries each action in turn, since a launch fails by throwing; an alert if none opens.
    private fun openSettings(vararg actions: String) {
        // any stops at the first action that launches.
        val opened = actions.any { runCatching { activity.startActivity(Intent(it)) }.isSuccess }
        if (!opened) PhoneUi.alert(activity, s(R.string.hotspot_settings_unavailable), s(R.string.hotspot_open_settings))
    }

    override fun update() {
        super.update()
        read()
        // A pending switch takes precedence over the system-reported mode, so the tapped row is
        // selected as soon as it is tapped.
        val busyHere = busy ?: current(this)
        val waiting = if (inCall()) R.string.st_available_after_call else 0

        for ((mode, row) in modes) {
            row.selected(mode == busyHere)
            row.busy(busy == mode)
            // Every row is disabled during a call or while any switch runs. This matches choose,
            // which ignores taps in both cases.
            row.enabled(waiting == 0 && busy == null)
        }
        val line = when {
            waiting != 0 -> s(waiting)
            refusal != null -> refusalText(refusal!!)
            // The file hotspot's own status is shown only when the local mode is settled and there
            // is no network snapshot to show.
            busyHere == "local" && busy == null && wifi == null ->
                localText() ?: s(R.string.rd_share_footer)
            else -> s(R.string.rd_share_footer)
        }
        // Set only on change, so the live region does not announce the same line again.
        if (choiceFooter.text.toString() != line) choiceFooter.text = line

        // The allow-access row appears only while the permissions are missing.
        show(!LocalFileHotspot.permitted(activity), access)

        // While anything is busy, or once sharing is off, the remembered snapshot is stale.
        val remembered = wifi?.takeIf { busy == null && busyHere != "off" }
        val name = remembered?.optString("ssid").orEmpty()
        val password = remembered?.optString("pass").orEmpty()
        val hasRow = name.isNotEmpty()

        show(hasRow, network, networkHeader, qrFooter)
        if (hasRow) {
            // Isolate the SSID and password so their text direction cannot reorder the row.
            this.name.value("\u2068$name\u2069")
            this.password.visible(password.isNotEmpty())
            this.password.value(
                if (shownPassword) "\u2068$password\u2069" else "•".repeat(8),
            )
            this.password.spoken(
                s(R.string.rd_password) + ", " +
                    s(if (shownPassword) R.string.rd_shown else R.string.rd_hidden),
            )
            // SAE when the snapshot says so, nopass when there is no password, otherwise WPA. For
            // example, SSID "a;b" with no password gives "WIFI:T:nopass;S:a\;b;P:;;".
            val security = if (remembered!!.optBoolean("sae")) "SAE"
            else if (password.isEmpty()) "nopass" else "WPA"
            val payload = "WIFI:T:$security;S:${escape(name)};P:${escape(password)};;"
            // update runs on every change, so the QR code is encoded again only when the payload
            // differs. A failed encode leaves the image empty.
            if (payload != qrFor) {
                qrFor = payload
                qr.setImageBitmap(bitmap(payload))
            }
            // The password row may have appeared or gone; refresh the dividers.
            ui.tidyDividers(network)
        }

        vpn.value(
            s(
                when (LocalFileHotspot.usesVpn(activity)) {
                    true -> R.string.st_on
                    false -> R.string.st_off
                    null -> R.string.cx_unknown
                },
            ),
        )
    }

    /** Footer text for the file hotspot's status, or null when it has none. */
    private fun localText(): String? = when (runCatching {
        RelioFiles.known()?.hotspot?.status()
    }.getOrNull()) {
        "permission" -> s(R.string.relio_files_hotspot_needs_permission)
        "concurrency" -> s(R.string.relio_files_hotspot_concurrency)
        "incompatible" -> s(R.string.relio_files_hotspot_incompatible)
        "on" -> s(R.string.relio_files_hotspot_no_internet)
        "starting" -> s(R.string.relio_files_hotspot_starting)
        "retrying" -> s(R.string.relio_files_hotspot_retrying)
        "call" -> s(R.string.relio_files_hotspot_call)
        "location" -> s(R.string.relio_files_hotspot_needs_location)
        else -> null
    }

    private fun refusalText(why: String) = s(when (why) {
        "unsupported" -> R.string.rd_hotspot_unsupported
        "in-call" -> R.string.st_available_after_call
        "helper" -> R.string.rd_needs_call_sound
        // Missing permissions: Nearby devices from Android 13 on, location before it.
        "permission", "permission-app" -> if (Build.VERSION.SDK_INT >= 33) {
            R.string.hotspot_allow_nearby
        } else {
            R.string.hotspot_allow_location
        }
        "location" -> R.string.relio_files_hotspot_needs_location
        "incompatible" -> R.string.relio_files_refused_incompatible
        "concurrency" -> R.string.relio_files_refused_concurrency
        else -> R.string.rd_hotspot_failed
    })

    companion object {
        private const val FAILED = "failed"
        private const val PERMISSION = "permission"
        // Matched in onResult to recognise this page's permission request.
        private const val REQ_WIFI = 43

        // The mode the system currently reports, not the one last tapped.
        fun current(p: SettingsPage): String {
            // Each probe that cannot be read counts as not sharing: unreadable interfaces, a
            // throwing share state, or a throwing file hotspot check.
            val app = p.app
            val interfaces = TetherInterfaces.read(app)
            val network = WifiModes.Observed(
                interfaces != null && TetherInterfaces.wifiTethering(interfaces),
                runCatching { app.hub.share.sharing }.getOrDefault(false),
                runCatching {
                    // With no file hotspot known, the stored "offer_local_file_hotspot" preference
                    // decides.
                    RelioFiles.known()?.hotspot?.enabled()
                        ?: RelioState.prefs(app, "app").getBoolean("offer_local_file_hotspot", false)
                }.getOrDefault(false),
            )
            return WifiModes.current(network)
        }

        fun value(p: SettingsPage): String = p.s(
            when (current(p)) {
                "hotspot" -> R.string.rd_hotspot
                "vpn" -> R.string.rd_share_vpn
                "local" -> R.string.rd_no_internet_short
                else -> R.string.st_off
            },
        )

        // Escapes the characters that are special in a WIFI: QR payload.
        private fun escape(text: String) = text.replace(Regex("([\\\\;,:\"])"), "\\\\$1")

        private fun bitmap(text: String): Bitmap? = runCatching {
            // A 512 px square with a one-module quiet zone. The 188 dp view scales it to fit.
            val size = 512
            val matrix = QRCodeWriter().encode(
                text, BarcodeFormat.QR_CODE, size, size,
                mapOf(EncodeHintType.MARGIN to 1),
            )
            // The row-major index maps to x = index % width, y = index / width. With width 512,
            // index 1030 is (6, 2).
            val pixels = IntArray(matrix.width * matrix.height) { index ->
                if (matrix[index % matrix.width, index / matrix.width]) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        }.getOrNull()
    }
}
