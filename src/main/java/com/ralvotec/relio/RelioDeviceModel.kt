package com.ralvotec.relio

/**
 * The iPhone's model, version, and device name, for what Relio
 * shows. Each field can hold any string, so every one of them is
 * cleaned and clipped here.
 */
internal object RelioDeviceModel {
    const val MODEL_MAX = 60
    const val APP_MAX = 32
    const val ANDROID_MAX = 16

    const val NAME_MAX = 60

    /**
     * Control and directional characters out, whitespace trimmed,
     * then clipped to [max] and trimmed again. Null when nothing
     * is left.
     */
    fun clean(s: String?, max: Int): String? {
        s ?: return null
        val b = StringBuilder()
        for (c in s) {
            // isISOControl also drops tabs and newlines, so "a\nb" becomes "ab" with no space
            // between.
            if (Character.isISOControl(c) || c.isBidi()) continue
            b.append(c)
        }
        // Clipping can leave a trailing space, hence the second trim. "iPhone 15" clipped to 7
        // gives "iPhone " and ends as "iPhone".
        return b.toString().trim().take(max).trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Directional controls can make a software version read in the
     * wrong order.
     */
    private fun Char.isBidi(): Boolean =
        this in '\u202A'..'\u202E' ||
            this in '\u2066'..'\u2069' ||
            this == '\u200E' || this == '\u200F' || this == '\u061C'

    /** Only the fields that are left after [clean] are put in. */
    fun statusExtras(model: String?, release: String?, versionName: String?): Map<String, String> =
        buildMap {
            clean(model, MODEL_MAX)?.let { put("model", it) }
            // The release value is stored under the key "android". A field that cleans to null
            // leaves its key out entirely.
            clean(release, ANDROID_MAX)?.let { put("android", it) }
            clean(versionName, APP_MAX)?.let { put("app", it) }
        }

    /** Names that announce a device without naming it. */
    private val GENERIC = setOf("relio", "relio connect", "iphone")

    /** The cleaned device name, or [fallback] when it is empty or generic. */
    fun iphoneName(name: String?, fallback: String = "iPhone"): String =
        clean(name, NAME_MAX)?.takeUnless { it.lowercase() in GENERIC } ?: fallback
}
