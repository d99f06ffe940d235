package com.ralvotec.relio.callsound

import app.tether.TetherApp
import app.tether.link.SavedVolume
import app.tether.link.StreamVolumeCtl
import app.tether.link.TestCallVolume

/**
 * Turns the call volume to its lowest while the far person checks this phone's microphone, so
 * the earpiece does not reach it, and [back] gives the earlier level back.
 */
class CallLow(app: TetherApp) {
    @Volatile private var saved = -1

    private val volume: TestCallVolume? = runCatching {
        TestCallVolume(SavedVolume({ saved }, { saved = it }), StreamVolumeCtl(app.hub.audio))
    }.getOrNull()

    init {
        // Best effort: a failure leaves the volume as it was.
        runCatching { volume?.lowest() }
    }

    fun back() {
        runCatching { volume?.back() }
    }
}
