package com.ralvotec.relio

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * What kind of phone this is: its maker's skin, and how often it has booted.
 */
object DeviceSpec {

    /**
     * The skin id (one of DiagnosticBundle.SKINS), from the first skin property the phone sets,
     * else from the manufacturer; "none" on a plain Android, "unknown" when properties can't be read.
     */
    fun skin(): String {
        val get = runCatching {
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
        }.getOrNull() ?: return "unknown"
        SKINS.firstOrNull { (_, prop) ->
            runCatching { get.invoke(null, prop) as String }.getOrNull()?.isNotBlank() == true
        }?.let { return it.first }
        return when (Build.MANUFACTURER.lowercase()) {
            "nothing" -> "nothing"
            "asus" -> "asus"
            "tecno", "infinix", "itel" -> "hios"
            else -> "none"
        }
    }

    /**
     * Checked in this order: a skin built on another sets that one's property too (HyperOS keeps
     * MIUI's, realme UI and OxygenOS keep ColorOS's, MagicOS keeps EMUI's).
     */
    private val SKINS = listOf(
        "hyperos" to "ro.mi.os.version.name",
        "miui" to "ro.miui.ui.version.name",
        "oneui" to "ro.build.version.oneui",
        "realmeui" to "ro.build.version.realmeui",
        "oxygenos" to "ro.oxygen.version",
        "coloros" to "ro.build.version.opporom",
        "funtouch" to "ro.vivo.os.version",
        "magicos" to "ro.build.version.magic",
        "emui" to "ro.build.version.emui",
    )

    /** The platform's own boot counter; -1 when it can't be read. */
    fun bootCount(ctx: Context): Int =
        runCatching { Settings.Global.getInt(ctx.contentResolver, "boot_count") }.getOrDefault(-1)
}
