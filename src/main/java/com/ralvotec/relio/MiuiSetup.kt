package com.ralvotec.relio

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Guided setup for Xiaomi HyperOS/MIUI background limits.
 *
 * Detects the firmware and opens its autostart and battery-saver settings screens,
 * trying several targets in order.
 */
object MiuiSetup {

    const val OBS_AUTOSTART = "miui_autostart"

    const val OBS_FIRMWARE = "miui"

    /**
     * Read once per process; later property changes are not seen.
     */
    private val props: Pair<String?, String?> by lazy {
        prop("ro.miui.ui.version.name") to prop("ro.mi.os.version.name")
    }

    /** Human-readable firmware, or null on stock Android. */
    val firmware: String? by lazy {
        val (miui, hyperos) = props
        when {
            // HyperOS wins when both properties are set.
            !hyperos.isNullOrBlank() -> "HyperOS $hyperos"
            !miui.isNullOrBlank() -> "MIUI $miui"
            // Only true when both reads returned null, since any non-null property makes isMiui
            // ignore the manufacturer.
            isMiui(Build.MANUFACTURER, miui, hyperos) -> "MIUI (by manufacturer)"
            else -> null
        }
    }

    /**
     * Reflection on a hidden class; any failure, including a non-String result, becomes null.
     */
    private fun prop(name: String): String? = runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, name) as String
    }.getOrNull()

    // Without any version property, the manufacturer is the only signal left.
    fun isMiui(manufacturer: String, miuiVersion: String?, hyperOsVersion: String?): Boolean =
        if (miuiVersion != null || hyperOsVersion != null) {
            // A blank but present property counts as a definite answer, so the manufacturer is not
            // consulted.
            !miuiVersion.isNullOrBlank() || !hyperOsVersion.isNullOrBlank()
        } else {
            // lowercase() is locale-independent, so "POCO" or "Xiaomi" match.
            manufacturer.lowercase() in setOf("xiaomi", "redmi", "poco")
        }

    /** True only on MIUI/HyperOS firmware. */
    fun applies(): Boolean = firmware != null

    /** A settings screen to launch: explicit component, package, or action. */
    data class Target(
        val action: String?,
        val pkg: String?,
        val cls: String?,
        val extras: Map<String, String> = emptyMap(),
        val data: String? = null,
    )

    /** Where firmware autostart control lives, ordered best first. */
    fun autostartTargets(pkg: String) = listOf(
        Target(null, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        // Fallback: the app's details screen.
        Target(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg = null, cls = null, data = "package:$pkg"),
    )

    /** The firmware battery-saver screen for this app, ordered best first. */
    fun batterySaverTargets(pkg: String, label: String) = listOf(
        Target("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY", null, null, mapOf("package_name" to pkg, "package_label" to label)),
        Target(null, "com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity", mapOf("package_name" to pkg, "package_label" to label)),
    )

    /** The OS ignore-battery-optimization dialog. */
    fun batteryRequestTargets(pkg: String) = listOf(
        Target(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "com.android.settings", null, data = "package:$pkg"),
        Target(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, null, null, data = "package:$pkg"),
    )

    fun intent(t: Target): Intent = Intent().apply {
        t.action?.let { action = it }
        /**
         * A component needs both pkg and cls; a cls without pkg is ignored.
         */
        if (t.cls != null && t.pkg != null) component = ComponentName(t.pkg, t.cls) else t.pkg?.let { setPackage(it) }
        t.data?.let { data = Uri.parse(it) }
        for ((k, v) in t.extras) putExtra(k, v)
    }

    /** Tries each target in order and reports whether one launched without throwing. */
    fun startFirst(targets: List<Target>, start: (Intent) -> Unit): Boolean {
        // Any throw from start, including Errors, moves on to the next target.
        for (t in targets) try {
            start(intent(t))
            return true
        } catch (e: Throwable) {}
        // Also the result for an empty list.
        return false
    }

    /** Opens the firmware battery-saver screen for this app. False when not on MIUI or when unreachable. */
    fun openBatterySaver(activity: Activity, start: (Intent) -> Unit): Boolean {
        // Checked before loadLabel, so non-MIUI devices skip that work.
        if (!applies()) return false
        val pkg = activity.packageName
        val label = activity.applicationInfo.loadLabel(activity.packageManager).toString()
        return startFirst(batterySaverTargets(pkg, label), start)
    }
}
