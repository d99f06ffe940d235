package com.ralvotec.relio.tutorial

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

/**
 * Opens a system screen a tutorial step names, by its android:* key. A key with no screen opens nothing.
 */
object TutorialOpens {
    /**
     * A key with no case gives null, and open() then does nothing.
     */
    private fun intent(ctx: Context, key: String): Intent? = when (key) {
        "android:wifi" -> Intent(Settings.ACTION_WIFI_SETTINGS)
        "android:deviceInfo" -> Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
        "android:developerOptions" -> Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).apply {
            // The key is put both as a direct extra and inside the ":settings:show_fragment_args"
            // bundle. Either way of reading it finds "toggle_adb_wireless".
            putExtra(":settings:fragment_args_key", "toggle_adb_wireless")
            val sub = Bundle().apply { putString(":settings:fragment_args_key", "toggle_adb_wireless") }
            putExtra(":settings:show_fragment_args", sub)
        }
        "android:appInfo" -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${ctx.packageName}"))
        "android:accessibility" -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        else -> null
    }

    /** The action behind each intent key. */
    fun actions(): Map<String, String> = mapOf(
        "android:wifi" to Settings.ACTION_WIFI_SETTINGS,
        "android:deviceInfo" to Settings.ACTION_DEVICE_INFO_SETTINGS,
        "android:developerOptions" to Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
        "android:appInfo" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        "android:accessibility" to Settings.ACTION_ACCESSIBILITY_SETTINGS,
    )

    /** Open the screen behind [key]. A screen the device won't start falls back to the plain Settings app. */
    fun open(activity: Activity, key: String) {
        // An unknown key opens nothing, not even the Settings fallback.
        val target = intent(activity, key) ?: return
        // startActivity throws when no activity handles the intent. That throw counts as a failure
        // here.
        val ok = runCatching { activity.startActivity(target); true }.getOrDefault(false)
        // This is guarded too: if plain Settings cannot start either, nothing opens.
        if (!ok) runCatching { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) }
    }
}
