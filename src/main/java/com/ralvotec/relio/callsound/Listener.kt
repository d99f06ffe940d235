package com.ralvotec.relio.callsound

// Which listener ran the capture, with its wire name.
enum class Listener(val wire: String) {
    ANDROID_MIC("android-mic"),
    IPHONE_MIC("iphone-mic"),
    HOLD("hold"),
    ;

    companion object {
        /**
         * Returns null for any name that doesn't exactly match a wire name.
         */
        fun of(s: String?): Listener? = entries.firstOrNull { it.wire == s }
    }
}
