package com.ralvotec.relio.settings

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import app.tether.R
import app.tether.adb.Adb
import com.ralvotec.relio.AdbdKeepLive
import com.ralvotec.relio.CallSoundKeeper
import com.ralvotec.relio.GatewayPrereqsLive
import com.ralvotec.relio.MiuiSetup
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioLicenseActivity
import com.ralvotec.relio.RelioSetup
import com.ralvotec.relio.SetupActivity
import com.ralvotec.relio.phone.MessageNotices
import com.ralvotec.relio.phone.SmsRole

/**
 * The actions the Settings pages start: fix buttons for symptom codes, setup pages,
 * permission and default-app requests, and the Android settings screens.
 */

internal object SettingsActions {

    /** Request codes the host hands back with the activity result. */
    internal const val REQ_BLUETOOTH = 11
    internal const val REQ_BATTERY = 12
    internal const val REQ_DIALER = 13
    internal const val REQ_FSI = 14
    /**
     * roleAnswered only acts on REQ_DIALER and REQ_SMS_ROLE, so these values must stay distinct.
     */
    internal const val REQ_SMS_ROLE = 15

    /** Routes a symptom code to the action that fixes it; unknown codes do nothing. */
    fun fix(host: SettingsHost, code: String) {
        // Unknown codes fall through to the else branch and do nothing.
        when (code) {
            "call-sound-stopped" -> host.nav.push(CallSoundPage(host, true))
            "call-sound-off", "call-sound-repair" -> callSound(host)
            "call-sound-network" -> GatewayPrereqsLive.askWifiAgain(host.activity)
            "call-sound-debugging" -> debugging(host)
            "call-sound-usb-off" -> AdbdKeepLive.openSettings(host.activity)
            "call-sound-expiring" -> wifi(host)
            "call-sound-xiaomi" -> host.nav.push(XiaomiPage(host))
            "call-sound-key" -> GatewayPrereqsLive.askKeyAgain(host.activity)
            "call-sound-wifi" -> wifi(host)
            "not-paired" -> PairSheet.show(host)
            // Only refresh when the search was actually started again.
            "link-lost" -> if (host.app.hub.searchAgain()) host.changed()
            "license-expired", "license-unverified" -> license(host)
            "bt-off-android" -> bluetooth(host)
            "battery" -> battery(host)
            "permissions" -> host.requestMissingPermissions()
            "autostart" -> GatewayPrereqsLive.openAutostart(host.activity)
            else -> Unit
        }
    }

    /**
     * Opens a setup page. A trusted request for a page that is still needed runs its action
     * directly, except for call-sound pages while a call is busy; otherwise the page is shown.
     */
    fun page(host: SettingsHost, page: String, trusted: Boolean = true) {
        // Runs before the trusted check, so every request for the page does it.
        RelioSetup.cancelPrompt(host.activity, page)
        // Untrusted requests never run an action directly.
        if (!trusted) return openPage(host, page)
        // If the check throws, the page counts as not needed, so the page opens instead of its
        // action.
        val pending = runCatching { RelioSetup.pageNeeded(host.app, page) }.getOrDefault(false)
        // Never touch the call sound while a call is in progress.
        if (!pending || (page in CALL_SOUND_PAGES && host.app.hub.callBusy())) {
            return openPage(host, page)
        }
        when (page) {
            "adb-key" -> GatewayPrereqsLive.askKeyAgain(host.activity)
            "wifi-trust" -> GatewayPrereqsLive.askWifiAgain(host.activity)
            "xiaomi" -> host.nav.push(XiaomiPage(host))
            "battery" -> battery(host)
            "ussd" -> host.nav.push(UssdPage(host))
            "wifi" -> wifi(host)
            "call-sound" -> host.nav.push(CallSoundPage(host, true))
            "permissions" -> host.requestMissingPermissions()
            "usb-debugging" -> AdbdKeepLive.openSettings(host.activity)
            "autostart" -> GatewayPrereqsLive.openAutostart(host.activity)
            "phone-app" -> openPage(host, page)
        }
    }

    /** Pushes the settings page that holds the given setup page's rows. */
    fun openPage(host: SettingsHost, page: String) {
        // An unknown page pushes nothing.
        when (page) {
            "phone-app", "battery", "permissions", "autostart"
            -> host.nav.push(PermissionsPage(host))
            "call-sound", "adb-key", "wifi-trust", "wifi", "usb-debugging"
            -> host.nav.push(CallSoundPage(host))
            "xiaomi" -> host.nav.push(XiaomiPage(host))
            "ussd" -> host.nav.push(UssdPage(host))
        }
    }

    /** Whether a nearby-devices permission is still missing (Android 12 and later). */
    fun nearbyMissing(a: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            NEARBY.any { a.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    /**
     * Either permission missing counts as missing. Only the ungranted ones are requested.
     */
    private val NEARBY = listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)

    /** Asks for the missing nearby-devices permissions. */
    fun nearby(host: SettingsHost) {
        if (nearbyMissing(host.activity)) requestPermissions(host, NEARBY, REQ_BLUETOOTH)
    }

    /** Asks to turn Bluetooth on, falling back to the Bluetooth settings. */
    fun bluetooth(host: SettingsHost) {
        // On Android 12 and later the permissions come first. This call then stops, so enabling
        // Bluetooth takes another call.
        if (nearbyMissing(host.activity)) return nearby(host)
        try {
            host.startForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                REQ_BLUETOOTH,
            )
        } catch (_: Throwable) {
            open(host, Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
    }

    /** Opens the battery saver or battery optimisation screen, falling back to app info. */
    fun battery(host: SettingsHost) {
        val activity = host.activity
        val handled = if (RelioHealthLive.batteryUnrestricted(activity)) {
            MiuiSetup.openBatterySaver(activity) { host.startForResult(it, REQ_BATTERY) }
        } else {
            MiuiSetup.startFirst(MiuiSetup.batteryRequestTargets(activity.packageName)) {
                host.startForResult(it, REQ_BATTERY)
            }
        }
        // Either path reports false when nothing could start, and then app info opens.
        if (!handled) appInfo(host)
    }

    /** Opens the screen that stops Android from revoking unused permissions. */
    fun keepPermissions(host: SettingsHost) {
        try {
            host.activity.startActivity(
                Intent(
                    Intent.ACTION_AUTO_REVOKE_PERMISSIONS,
                    Uri.fromParts("package", host.activity.packageName, null),
                ),
            )
        } catch (_: Throwable) {
            appInfo(host)
        }
    }

    /** Opens the Wi-Fi panel, falling back to the Wi-Fi settings. */
    fun wifi(host: SettingsHost) {
        // If nothing handles the panel, startActivity throws and the full Wi-Fi settings open.
        val panel = Intent(Settings.Panel.ACTION_WIFI)
        try {
            host.activity.startActivity(panel)
        } catch (_: Throwable) {
            open(host, Intent(Settings.ACTION_WIFI_SETTINGS))
        }
    }

    /** Starts the call-sound setup, or the first-run flow when setup was never finished. */
    fun callSound(host: SettingsHost) {
        // Until first run is done, setup starts through the first-run call-sound flow instead of
        // the settings slide.
        if (!RelioSetup.firstRunDone(host.activity)) {
            return SetupActivity.beginCallSound(
                host.activity, host.app, null, R.string.dm_notif,
            )
        }
        SettingsSlide.open(
            host.activity,
            Intent(host.activity, SetupActivity::class.java)
                .setAction(SetupActivity.ACTION_CALL_SOUND),
        )
    }

    /** Retries the call sound when secure settings are granted, else opens its settings. */
    fun debugging(host: SettingsHost) {
        if (Adb.hasSecureSettings(host.activity)) {
            CallSoundKeeper.tryAgain(host.app)
        } else {
            SetupActivity.openCallSoundSettings(host.activity)
        }
    }

    /**
     * Requests the permissions from [wanted] that are not granted yet. Permanently denied
     * ones send the user to app info instead.
     */
    fun requestPermissions(host: SettingsHost, wanted: List<String>, request: Int = 1) {
        val needed = wanted.filter {
            host.activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        // With nothing missing, no dialog is requested at all.
        if (needed.isEmpty()) return
        // Android would not show its dialog for these, so app info opens instead.
        if (MainPermissions.permanentlyDenied(host.activity, needed)) return appInfo(host)
        // Recorded before the request so the next call's permanently-denied check sees these as
        // asked.
        MainPermissions.markAsked(host.activity, needed)
        host.activity.requestPermissions(needed.toTypedArray(), request)
    }

    /** Asks Android to make this app the default phone app. */
    fun requestDialerRole(host: SettingsHost) {
        // A missing RoleManager, an unavailable role or a thrown error all give null, which leads
        // to the default apps screen.
        val role = runCatching {
            host.activity.getSystemService(RoleManager::class.java)
                ?.takeIf { it.isRoleAvailable(RoleManager.ROLE_DIALER) }
                ?.createRequestRoleIntent(RoleManager.ROLE_DIALER)
        }.getOrNull()
        askRole(host, REQ_DIALER, role)
    }

    /** Asks Android to make this app the default messages app. */
    fun requestSmsRole(host: SettingsHost) {
        askRole(host, REQ_SMS_ROLE, SmsRole.request(host.activity))
    }

    private fun askRole(host: SettingsHost, request: Int, intent: Intent?) {
        // Without a role dialog, or once it was refused, go to the default apps screen.
        if (intent == null || roleRefused(host, request)) return SettingsActions.defaultApps(host)
        // Stamped before the dialog starts so roleAnswered measures from this request. A later
        // request for either role overwrites it.
        roleAskedAt = elapsed()
        try {
            host.startForResult(intent, request)
        } catch (e: Throwable) {
            Log.w(
                "Tether",
                "Android's default app dialog did not open: ${e.javaClass.simpleName}",
            )
            SettingsActions.defaultApps(host)
        }
    }

    /** Handles the result of a role request: records a refusal and falls back if no dialog showed. */
    fun roleAnswered(host: SettingsHost, request: Int, resultOk: Boolean) {
        // Other request codes return here, before any logging, notice or stored refusal.
        val held = when (request) {
            REQ_DIALER -> host.app.sims.isDialer()
            REQ_SMS_ROLE -> SmsRole.held(host.activity)
            else -> return
        }
        Log.i("Tether", "default app dialog: request=$request ok=$resultOk held=$held")

        // Runs for every messages-role answer, whether granted or not.
        if (request == REQ_SMS_ROLE) MessageNotices.roleChanged(host.activity)

        // Written on every answer. A refusal makes the next askRole skip the dialog, and a later
        // answer with the role held clears it again.
        noteRole(host, request, refused = !held && !resultOk)

        // Both roles share one timestamp. Asked at 10000 ms and cancelled at 10300 gives 300 ms,
        // under 700, so the dialog counts as never shown and the default apps screen opens. A
        // cancel at 10900 gives 900 ms and is left as the user's own choice.
        if (dialogNotShown(held = held, resultOk = resultOk, tookMs = elapsed() - roleAskedAt)) {
            SettingsActions.defaultApps(host)
        }
    }

    /**
     * Any request other than the messages role shares the phone key.
     */
    private fun roleKey(request: Int) =
        if (request == REQ_SMS_ROLE) "role_refused_messages" else "role_refused_phone"

    /** Whether the user refused this role the last time it was asked. */
    private fun roleRefused(host: SettingsHost, request: Int): Boolean =
        RelioSetup.prefs(host.activity).getBoolean(roleKey(request), false)

    private fun noteRole(host: SettingsHost, request: Int, refused: Boolean) {
        RelioSetup.prefs(host.activity).edit().putBoolean(roleKey(request), refused).apply()
    }

    /**
     * A cancelled role request that came back faster than [ROLE_DIALOG_MS] means Android
     * never showed the dialog.
     */
    internal fun dialogNotShown(held: Boolean, resultOk: Boolean, tookMs: Long): Boolean =
        !held && !resultOk && tookMs in 0 until ROLE_DIALOG_MS

    /** Opens the license page; the empty check means it never opens in this build. */
    fun license(host: SettingsHost) {
        if ("".isEmpty()) return
        SettingsSlide.open(host.activity, Intent(host.activity, RelioLicenseActivity::class.java))
    }

    /** Opens the full-screen intent permission screen on Android 14 and later. */
    fun fsi(host: SettingsHost) {
        // Below Android 14 this does nothing, not even app info.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                host.startForResult(
                    Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:${host.activity.packageName}"),
                    ),
                    REQ_FSI,
                )
            } catch (_: Throwable) {
                appInfo(host)
            }
        }
    }

    /** Opens the accessibility settings, falling back to app info. */
    fun accessibility(host: SettingsHost) {
        try {
            host.activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        } catch (_: Throwable) {
            appInfo(host)
        }
    }

    /** Opens the developer options, falling back to the device info screen. */
    fun developerOptions(host: SettingsHost) {
        try {
            host.activity.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
        } catch (_: Throwable) {
            open(host, Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))
        }
    }

    fun defaultApps(host: SettingsHost) =
        open(host, Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))

    /** Opens Android's app info page for this app. */
    fun appInfo(host: SettingsHost) =
        open(host, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${host.activity.packageName}")))

    /** Opens the install-unknown-apps permission screen for this app. */
    fun installSources(host: SettingsHost) =
        open(host, Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${host.activity.packageName}")))

    /** Starts [intent], falling back to the main settings screen. */
    private fun open(host: SettingsHost, intent: Intent) {
        // If the main settings screen also fails, the failure is swallowed and nothing opens.
        runCatching {
            host.activity.startActivity(intent)
        }.onFailure { runCatching { host.activity.startActivity(Intent(Settings.ACTION_SETTINGS)) } }
    }

    /** Role results faster than this are taken as a dialog that never appeared. */
    private const val ROLE_DIALOG_MS = 700L

    private var roleAskedAt = 0L

    /** Setup pages that must not run their action while a call is busy. */
    private val CALL_SOUND_PAGES = setOf("call-sound", "wifi-trust", "adb-key", "usb-debugging")
}
