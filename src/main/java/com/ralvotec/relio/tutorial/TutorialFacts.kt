package com.ralvotec.relio.tutorial

import android.os.Build
import android.os.SystemClock
import android.provider.Settings

import app.tether.TetherApp
import app.tether.adb.Adb

import com.ralvotec.relio.PairWatch
import com.ralvotec.relio.RelioHealth
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioSetup
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.UssdAccessibility
import com.ralvotec.relio.settings.RootPage

/** Readings about the app and the phone that a guide may branch on.
 *  A reading that cannot be made is left out. */
object TutorialFacts {
    /**
     * One instance for the process, so every read updates the same state.
     */
    private val justOn = JustOn()

    fun read(app: TetherApp): Map<String, String> {
        val map = HashMap<String, String>()

        // "true" and "false" are both real answers; absent means this could not be read.
        fun yes(key: String, value: Boolean?) { if (value != null) map.put(key, value.toString()) }

        // Developer options, and whether they were just switched on.
        val on = runCatching { RelioSetup.developerOptionsOn(app) }.getOrNull()
        yes("dev", on)
        // Updated only when the dev reading succeeded. Elapsed realtime is used because it is not
        // moved by wall-clock changes.
        yes("devJustOn", on?.let { justOn.update(it, SystemClock.elapsedRealtime()) })

        // Wireless debugging.
        yes("wifi", runCatching { Adb.onWifi(app) }.getOrNull())
        // A missing setting reads as 0, which counts as off.
        yes("adbWifi", runCatching {
            Settings.Global.getInt(app.contentResolver, "adb_wifi_enabled", 0) == 1
        }.getOrNull())

        yes("window", runCatching { RelioSetup.window.current() != null }.getOrNull())
        runCatching { RelioSetup.callSound(app) }.getOrNull()?.let { map.put("callSound", it) }
        yes("qr", runCatching { PairWatch.qrOpen() }.getOrNull())
        yes("xiaomiSecurity", runCatching { RelioSetup.xiaomiNeeded(app) }.getOrNull())
        yes("paired", runCatching { app.keys.isPaired() }.getOrNull())
        yes("connected", runCatching { app.hub.conn?.isUp == true }.getOrNull())
        yes("iphone", runCatching { RelioSetup.agreedPeers(app).isNotEmpty() }.getOrNull())
        yes("ussd", runCatching { UssdAccessibility.enabled(app) }.getOrNull())
        // Reported true only while the accessibility service has not been chosen.
        yes("restricted", runCatching {
            !UssdAccessibility.chosen(app) && RelioSetup.missingItems(app).contains("restricted")
        }.getOrNull())
        yes("inCall", runCatching { RelioSetup.inCall() }.getOrNull())

        // Autostart, and whether any fix rows are shown.
        runCatching {
            val inputs = RelioHealthLive.inputs(app)
            val codes = RelioHealth.codes(inputs)
            // True means no autostart problem code was raised.
            map.put("autostart", (!codes.contains("autostart")).toString())
            val shown = RootPage.shownRows(
                RelioHealth.display(inputs, codes).rows ?: emptyList(),
                inputs.paired && inputs.paused,
            )
            map.put("fixes", shown.isNotEmpty().toString())
        }

        // Not guarded, so an exception here escapes read rather than leaving the key out. True
        // when tileRows is false.
        map.put("tiles", (!SettingsUi.tileRows(app)).toString())

        // Maker and sdk are always present.
        map.put("maker", TutorialMakers.current())
        map.put("sdk", Build.VERSION.SDK_INT.toString())
        return map
    }
}
