/*
 * Runs the QR pairing flow as a sheet that polls once a second on the main looper. `show` records
 * the keys of the centrals already known and opens a secure sheet. It then builds the card, labels
 * and Bluetooth row, and starts the `tick` runnable, which reposts itself. Each tick shows one of
 * three states. A central that was not in the snapshot switches the sheet to a checkmark, closes
 * pairing and dismisses after 1.5 s. Bluetooth off hides the QR and offers the shortcut. Otherwise
 * the tick redraws the QR through `draw` whenever the pairing token or its expiry changes.
 * Dismissing the sheet stops the polling and closes pairing unless a pair succeeded.
 */
package com.ralvotec.relio.settings

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import app.tether.R
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.RelioDeviceModel
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioPairLink
import com.ralvotec.relio.RelioSheet
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.SetupProtocol
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * The QR pairing sheet: a QR on a white card, a countdown, the instruction, a footer, and a Bluetooth shortcut
 * shown while Bluetooth is off.
 */
object PairSheet {

    fun show(host: SettingsHost) {
        val activity = host.activity
        val app = host.app
        val ui = SettingsUi(activity, false)
        val handler = Handler(Looper.getMainLooper())
        // Snapshot at open, so a new link means one that paired while this sheet is open.
        val beforePair = app.keys.centrals()
        // Keys are compared as hex strings, so a central counts as new only by key content.
        val beforeSet = beforePair.map { SetupProtocol.hex(it.key) }.toSet()
        var paired = false
        // Starts at 0, so the first tick that finds a token normally renders a QR.
        var lastExpires = 0L
        // Declared before assignment because the close callback, the dismiss listener and the
        // runnable itself all refer to it.
        lateinit var tick: Runnable

        val sheet = RelioSheet.show(activity, activity.getString(R.string.st_fix_pair), activity.getString(R.string.st_done)) {
            handler.removeCallbacks(tick)
        }
        // The secure flag keeps the QR out of screenshots, screen recordings and the recents
        // thumbnail.
        sheet.dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        sheet.dialog.setOnDismissListener {
            handler.removeCallbacks(tick)
            // Pairing is closed here only when no pair happened; after a successful pair, the tick
            // has already closed it.
            if (!paired) app.keys.closePairing()
            host.changed()
        }

        // The QR sits on a white card.
        val card = PhoneUi.column(activity).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            background = PhoneUi.shape(Color.WHITE, 26f, activity)
            setPadding(ui.dp(18f), ui.dp(18f), ui.dp(18f), ui.dp(18f))
        }
        val qr = ImageView(activity).apply {
            adjustViewBounds = true
            contentDescription = activity.getString(R.string.st_pair_qr)
        }
        // A 264 dp view shows the 720-pixel bitmap scaled down.
        card.addView(qr, LinearLayout.LayoutParams(ui.dp(264f), ui.dp(264f)))
        // The wrapper centers the wrap-content card within the full-width row.
        val qrWrap = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        sheet.content.addView(qrWrap,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ui.dp(12f) })

        val countdown = PhoneUi.label(activity, "", 15f, false).apply {
            setTextColor(ui.pageText)
            gravity = Gravity.CENTER
            // Tabular digits keep the countdown's width steady as the seconds change.
            setFontFeatureSettings("tnum")
            setPadding(ui.dp(12f), ui.dp(10f), ui.dp(12f), 0)
        }
        sheet.content.addView(countdown)

        val instruction = PhoneUi.label(activity, activity.getString(R.string.st_pair_instruction), 17f, false).apply {
            setTextColor(ui.label); gravity = Gravity.CENTER; setPadding(ui.dp(12f), ui.dp(18f), ui.dp(12f), ui.dp(6f))
        }
        sheet.content.addView(instruction)

        val manual = PhoneUi.label(activity, activity.getString(R.string.st_pair_footer), 13f, false).apply {
            setTextColor(ui.pageText); gravity = Gravity.CENTER; setPadding(ui.dp(12f), ui.dp(4f), ui.dp(12f), 0)
        }
        sheet.content.addView(manual)

        val btRow = ui.group()
        ui.textButtonRow(btRow, activity.getString(R.string.st_fix_bluetooth)) { SettingsActions.bluetooth(host) }
        sheet.content.addView(btRow,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ui.dp(20f) })

        tick = Runnable {
            // Guards against a tick that was already posted before the success branch ran.
            if (paired) return@Runnable
            val bluetoothOn = RelioHealthLive.bluetoothOn()
            // A central that wasn't there when the sheet opened has just paired.
            val newCentral = app.keys.centrals().firstOrNull { SetupProtocol.hex(it.key) !in beforeSet }
            when {
                newCentral != null -> {
                    paired = true
                    app.keys.closePairing()
                    // The QR is replaced in place, so the white card now frames the checkmark.
                    card.removeAllViews()
                    card.addView(ImageView(activity).apply {
                        setImageDrawable(ui.symbol("checkmark", activity.getColor(R.color.relio_green)))
                    }, LinearLayout.LayoutParams(ui.dp(120f), ui.dp(120f)))
                    val iphone = RelioDeviceModel.iphoneName(newCentral.name, activity.getString(R.string.st_iphone))
                    instruction.text = activity.getString(R.string.st_paired_with, iphone)
                    instruction.announceForAccessibility(instruction.text)
                    manual.visibility = View.GONE
                    btRow.visibility = View.GONE
                    countdown.visibility = View.GONE
                    // The success state stays up for 1.5 s before the sheet closes; `runCatching`
                    // swallows any failure from dismissing a dialog that is already gone.
                    handler.postDelayed({ runCatching { sheet.dialog.dismiss() } }, 1500)
                    // Returning here skips the repost, which ends the polling.
                    return@Runnable
                }
                // The footer stays visible, and the QR and countdown return on the next tick once
                // Bluetooth is back on.
                !bluetoothOn -> {
                    qr.visibility = View.GONE
                    countdown.visibility = View.GONE
                    instruction.text = activity.getString(R.string.st_pair_bt_off)
                    btRow.visibility = View.VISIBLE
                }
                else -> {
                    btRow.visibility = View.GONE
                    qr.visibility = View.VISIBLE
                    instruction.text = activity.getString(R.string.st_pair_instruction)
                    // The QR is redrawn only when there is no token or the expiry has moved. For
                    // example, with `lastExpires` = 0 the first tick draws, and later ticks skip
                    // drawing until the expiry changes.
                    if (app.keys.currentToken() == null || lastExpires != app.keys.pairingExpiry) {
                        if (app.keys.currentToken() == null) app.keys.openPairing()
                        val code = app.keys.openPairingCurrent()
                        if (code != null) {
                            qr.setImageBitmap(draw(RelioPairLink.build(code, app.keys.pairingExpiry)))
                        }
                        // The expiry is recorded even when no code came back, so the next attempt
                        // waits for a null token or a new expiry.
                        lastExpires = app.keys.pairingExpiry
                    }
                    countdown.visibility = View.VISIBLE
                    countdown.text = activity.getString(
                        R.string.pair_code_expires,
                        RelioPairLink.remaining(app.keys.pairingExpiry, System.currentTimeMillis()),
                    )
                }
            }
            // Each tick schedules the next, one second later.
            handler.postDelayed(tick, 1000)
        }
        // The first tick runs synchronously, so the sheet opens already showing its state.
        tick.run()
    }

    /** Renders the text as a 720×720 QR bitmap. */
    private fun draw(text: String): Bitmap {
        // A 720-pixel square is rendered, and the view scales it down.
        val size = 720
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.MARGIN to 1),
        )
        // Pixels are filled row by row: index i maps to x = i % size and y = i / size, so i = 721
        // is (1, 1).
        val pixels = IntArray(size * size) { i ->
            if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
