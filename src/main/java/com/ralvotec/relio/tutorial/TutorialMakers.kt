package com.ralvotec.relio.tutorial

import android.os.Build
import com.ralvotec.relio.DeviceSpec

/**
 * Which maker a guide serves, derived from the skin seen on this phone. If the skin does not classify, fall
 * back to the manufacturer so a guide still lands on the right brand.
 */
object TutorialMakers {
    // Skin id -> the maker that ships it.
    val SKINS: Map<String, String> = mapOf(
        "hyperos" to "xiaomi", "miui" to "xiaomi",
        "oneui" to "samsung",
        "none" to "aosp", "asus" to "aosp", "unknown" to "aosp",
        "nothing" to "nothing",
        "coloros" to "oplus", "oxygenos" to "oplus", "realmeui" to "oplus",
        "funtouch" to "vivo",
        "magicos" to "honor",
        "emui" to "honor",
        "hios" to "transsion",
    )

    // Cached skin; the probe runs once, in the background.
    @Volatile private var skin: String? = null
    /**
     * Set before the thread starts, so later calls do not start a second probe. It is never
     * cleared: a probe that throws still stores "unknown", so the probe runs at most once.
     */
    @Volatile private var reading = false

    /** This phone's maker id; falls back to the manufacturer until the skin is known. */
    fun current(): String {
        // Until the background probe stores a skin, callers get the manufacturer-based answer. The
        // first calls in a process can therefore differ from later ones.
        if (skin == null && !reading) {
            reading = true
            Thread(
                { skin = runCatching { DeviceSpec.skin() }.getOrDefault("unknown") },
                "relio-maker",
            ).apply { isDaemon = true }.start()
        }
        return group(skin, Build.MANUFACTURER)
    }

    /** The maker whose guide best fits `t` here: the one this skin ships, else the manufacturer's, else the
     *  guide's default. */
    fun group(t: Tutorials): String =
        group(t, skin, Build.MANUFACTURER)

    /** The skin-to-maker mapping on its own, with no guide in scope. "aosp" when neither the skin nor the
     *  manufacturer names a known maker. */
    fun group(skin: String?, manufacturer: String?): String =
        SKINS[skin?.takeIf { it != "unknown" }]
            ?: byManufacturer(manufacturer)
            ?: "aosp"

    /** Just the manufacturer end of [group]; null for a manufacturer with no known maker. */
    fun byManufacturer(manufacturer: String?): String? =
        when (manufacturer?.lowercase().orEmpty()) {
            "xiaomi", "redmi", "poco" -> "xiaomi"
            "samsung" -> "samsung"
            "oppo", "oneplus", "realme" -> "oplus"
            "vivo", "iqoo" -> "vivo"
            "honor", "huawei" -> "honor"
            "itel", "tecno", "infinix" -> "transsion"
            "nothing" -> "nothing"
            else -> null
        }

    /** The maker of `t` that lists this skin, else the manufacturer's maker if `t` has it, else the default. */
    fun group(t: Tutorials, skin: String?, manufacturer: String?): String {
        // "unknown" is what a failed probe stores, so it never matches a guide's skin list.
        t.makers.firstOrNull { skin != null && skin != "unknown" && skin in it.skins }
            ?.let { return it.id }

        // For example, manufacturer "POCO" maps to "xiaomi". It is returned only when this guide
        // has a "xiaomi" maker.
        byManufacturer(manufacturer)
            ?.takeIf { t.maker(it) != null }
            ?.let { return it }

        // Reached when neither the skin nor the manufacturer names a maker this guide carries.
        return t.defaultMaker
    }
}
