package com.ralvotec.relio.callsound

import org.json.JSONObject

/**
 * Switches the microphone to a layer and keeps the Telecom uplink mute in step
 * with the layer that was reached.
 */
class MicLayerSwitch(
    private val send: (String) -> Boolean,
    private val mute: () -> CallSoundMethods.TestMute?,
    private val clear: () -> Unit,
    private val mic: () -> JSONObject?,
    private val wait: (Long, () -> Boolean) -> Boolean,
) {
    /**
     * Sets the layer and returns the layer (or path) the microphone reports.
     * Returns null when the command was not sent, or when the redirect layer
     * was not reached.
     */
    fun set(layer: String): String? {
        if (layer == "telecom-mute") mute()?.follow(MicCheckRun.wantsMute(true))
        clear()
        // The redirect layer is requested with an empty command.
        if (!send(if (layer == MicPrivacy.REDIRECT) "" else layer)) return null
        // The wait's result is not used; after a timeout the state is still read.
        wait(if (layer == MicPrivacy.REDIRECT) MicCheckRun.REDIRECT_MS else MicCheckRun.LAYER_MS) {
            MicCheckRun.isIn(mic(), layer)
        }
        val path = mic()?.let { state -> state.optString("layer").takeIf { it.isNotEmpty() } ?: state.optString("path") }
        // The mute follows the reached path, so leaving telecom-mute turns it off.
        if (layer != "telecom-mute") mute()?.follow(MicCheckRun.wantsMute(path == "telecom-mute"))
        return when {
            // Other layers return whatever the microphone reports, even when it differs from
            // [layer].
            layer != MicPrivacy.REDIRECT -> path
            MicCheckRun.isIn(mic(), layer) -> path
            else -> null
        }
    }
}
