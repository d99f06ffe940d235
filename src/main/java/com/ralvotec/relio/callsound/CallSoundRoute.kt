package com.ralvotec.relio.callsound

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.telecom.CallAudioState
import app.tether.telecom.CallRegistry

/**
 * Which output a call's audio is on. Maps the system's CallAudioState routes
 * and, on 31+, AudioManager.communicationDevice onto one of these.
 */
enum class CallSoundRoute(val wire: String) {
    EARPIECE("earpiece"), SPEAKER("speaker"), HEADSET("headset"), UNKNOWN("");

    companion object {
        /**
         * Any wire value that matches no entry maps to UNKNOWN rather than failing.
         */
        fun of(wire: String): CallSoundRoute = entries.firstOrNull { it.wire == wire } ?: UNKNOWN

        fun ofTelecom(route: Int): CallSoundRoute = when (route) {
            CallAudioState.ROUTE_SPEAKER -> SPEAKER
            CallAudioState.ROUTE_EARPIECE -> EARPIECE
            // Wired and Bluetooth both collapse into HEADSET, so the two cannot be told apart
            // afterwards.
            CallAudioState.ROUTE_WIRED_HEADSET,
            CallAudioState.ROUTE_BLUETOOTH -> HEADSET
            else -> UNKNOWN
        }

        /**
         * Only earpiece, speaker and unknown are named; every other device type counts as HEADSET.
         */
        fun ofDevice(type: Int): CallSoundRoute = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> EARPIECE
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> SPEAKER
            AudioDeviceInfo.TYPE_UNKNOWN -> UNKNOWN
            else -> HEADSET  // bt / wired / usb / anything else is the headset leg
        }

        /**
         * Any exception from the registry or the system service yields UNKNOWN instead of
         * propagating.
         */
        fun now(ctx: Context): CallSoundRoute = runCatching {
            // Prefer the route telecom reports for the current call; fall back
            // to what AudioManager says.
            val route = CallRegistry.audioNow()
                ?.let { ofTelecom(it.route) }
                ?.takeIf { it != UNKNOWN }
            // A telecom route that maps to UNKNOWN falls through here, the same as having no
            // current call.
            route ?: run {
                val am = ctx.applicationContext.getSystemService(AudioManager::class.java)!!
                if (Build.VERSION.SDK_INT >= 31)
                    // A null communication device gives UNKNOWN, not EARPIECE.
                    am.communicationDevice?.let { ofDevice(it.type) } ?: UNKNOWN
                else old(am)
            }
        }.getOrDefault(UNKNOWN)

        /** Pre-31 fallback from the deprecated AudioManager flags. */
        @Suppress("DEPRECATION")
        private fun old(am: AudioManager): CallSoundRoute = when {
            // The headset flags are tested before speaker, so a headset wins when both are set.
            am.isBluetoothScoOn || am.isWiredHeadsetOn -> HEADSET
            am.isSpeakerphoneOn -> SPEAKER
            else -> EARPIECE
        }
    }
}
