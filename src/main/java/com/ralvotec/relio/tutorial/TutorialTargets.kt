package com.ralvotec.relio.tutorial

/**
 * The `targetId`s a lesson may name. A step that names one shows the
 * highlight.
 */
object TutorialTargets {
    // Android's own.
    const val SETUP_START = "relio.android.setup.start"
    /**
     * Ids read as "relio.android.<surface>.<element>".
     */
    const val SETUP_QR = "relio.android.setup.qr"
    const val SETTINGS_CARD = "relio.android.settings.card"
    const val SETTINGS_FINISH = "relio.android.settings.finish"
    const val SETTINGS_TILES = "relio.android.settings.tiles"
    const val CALL_SOUND_BUTTON = "relio.android.callSound.button"
    const val CARRIER_TURN_ON = "relio.android.carrierMenus.turnOn"
    /**
     * A new target must also be listed in ANDROID below, since that set is written out by hand.
     */
    const val CONNECTION_HEADER = "relio.android.connection.header"

    /** Every target identity Android stands behind. */
    val ANDROID = setOf(
        SETUP_START, SETUP_QR, SETTINGS_CARD, SETTINGS_FINISH, SETTINGS_TILES,
        CALL_SOUND_BUTTON, CARRIER_TURN_ON, CONNECTION_HEADER,
    )

    /** Steps that are never automated. */
    val NEVER_AUTOMATED = setOf(
        "allow", "screen-lock", "mi-account", "default-phone-app",
        "accessibility", "restricted-settings",
    )

    /** The Android surfaces the app owns as destinations. */
    val ROUTES = setOf(
        "android:setup.callSound", "android:setup.qr", "android:settings",
        "android:connection", "android:carrierMenus", "android:callSound",
        "android:internet", "android:guides",
    )

    /** Surfaces this app OPENS rather than a destination it owns. */
    val OPENS = setOf(
        "android:wifi", "android:deviceInfo", "android:developerOptions",
        "android:appInfo", "android:accessibility",
    )
}
