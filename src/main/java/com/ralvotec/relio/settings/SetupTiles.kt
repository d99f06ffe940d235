package com.ralvotec.relio.settings

/**
 * Presentation map for setup findings: code → tile glyph + tile color.
 * Unknown codes fall back to the generic diagnostic glyph.
 */
internal object SetupTiles {
    /**
     * Glyph and color() list the same codes; codes absent from both get "waveform" and "teal", and
     * "autostart" shares the battery glyph.
     */
    fun of(code: String): String = when (code) {
        "permissions" -> "hand"
        "link-lost" -> "route"
        "autostart" -> "battery"
        "not-paired" -> "qr"
        "bt-off-android" -> "bluetooth"
        "battery" -> "battery"
        "license-expired", "license-unverified" -> "seal"
        else -> "waveform"
    }

    fun color(code: String): String = when (code) {
        "permissions" -> "blue"
        "link-lost" -> "gray"
        "autostart" -> "green"
        "not-paired" -> "blue"
        "bt-off-android" -> "blue"
        "battery" -> "green"
        "license-expired", "license-unverified" -> "indigo"
        else -> "teal"
    }
}
