package com.ralvotec.relio

import app.tether.TetherApp

/**
 * The Android-side hook for the settings mirror. The contract and its storage live in
 * [RelioPrefs]; this is the one wire to the mirror that phone-side code needs — a pairing ended.
 */
object RelioPrefsLive {

    /** Drops the mirror rows of a phone whose pairing was forgotten. */
    fun forgotten(app: TetherApp, key: ByteArray) {
        // Failures are swallowed. A key that hex() returns null for drops nothing.
        runCatching {
            SetupProtocol.hex(key)?.let { RelioPrefs.forgotten(RelioSettingsMirror.db(app), it, System.currentTimeMillis()) }
        }
    }
}
