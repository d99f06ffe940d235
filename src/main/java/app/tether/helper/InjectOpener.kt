package app.tether.helper

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

/**
 * Opens the uplink injection: the methods this helper builds, in the order [SocGate] and
 * [UplinkRoutes] give for this phone, each judged by where Android routed its track.
 */
class InjectOpener(private val rate: Int, env: PathOpener.Env, gate: OpenGate) {

    private val opener = PathOpener<Inject>(
        "inject", gate, env,
        open = { open(it, rate) },
        close = Inject::close,
        judge = ::judge,
        describe = CallAudio::describe,
        onlyIfNothingElse = UplinkRoutes.LAST_RESORT,
        lastResortRank = InjectMethods::lastResortRank,
    )

    @Throws(InterruptedException::class)
    fun run(order: List<String>, errors: MutableList<String>): PathOpener.Opened<Inject>? = opener.run(order, errors)

    companion object {
        /** The methods this helper builds; the others of the tables are vendor paths it leaves out. */
        val BUILT = listOf("direct", "intercept", "telephony_tx", "voice_tx")

        const val NOT_BUILT = "not built in this helper"

        /**
         * The order for a start pinned to [pin] ("auto" or a method): the phone's table, without the
         * test-first methods outside a test and without intercept where its uplink goes nowhere. Each
         * method that cannot open here is left out, with its reason in [errors] when this helper builds
         * it or the start asked for it.
         */
        fun order(pin: String, caps: DeviceCaps, sdk: Int, interceptDead: Boolean, test: Boolean,
                  errors: MutableList<String>): List<String> {
            var base = SocGate.table(caps.family, caps.soc, sdk)
            if (!test) base = SocGate.realCall(base, null, SocGate.samsung(caps.family))
            base = UplinkRoutes.injectOrder(base, interceptDead)
            if (pin != "auto" && InjectMethods.known(pin) && pin !in base) base = listOf(pin) + base
            return UplinkRoutes.fixedOrAuto(pin, base).filter { m ->
                val why = if (m !in BUILT) NOT_BUILT else SocGate.notPossible(m, caps)
                if (why != null && (m == pin || m in BUILT)) errors.add("inject:$m $why")
                why == null
            }
        }

        /** Why each method of the phone's table would not open here (null: it may). */
        fun why(caps: DeviceCaps, sdk: Int, interceptDead: Boolean): Map<String, String?> =
            SocGate.table(caps.family, caps.soc, sdk).associateWith { m ->
                when {
                    m !in BUILT -> NOT_BUILT
                    m == "intercept" && interceptDead -> "this phone's audio configuration has no afe-proxy-playback path"
                    else -> SocGate.notPossible(m, caps)
                }
            }

        /** The interception API's track is the call's uplink by definition; any other must be routed to Telephony Tx. */
        fun judge(method: String, inj: Inject): Pair<InjectChoice.Verdict, String> {
            if (method == "intercept") return InjectChoice.Verdict.KEEP to ""
            val type = inj.routedType()
            return when (type) {
                AudioDeviceInfo.TYPE_TELEPHONY -> InjectChoice.Verdict.KEEP to "routed to ${routedName(type)}"
                -1 -> InjectChoice.Verdict.LAST_RESORT to ""
                else -> InjectChoice.Verdict.NEXT to "routed to ${routedName(type)}"
            }
        }

        fun routedName(type: Int): String? = when (type) {
            -1 -> null
            AudioDeviceInfo.TYPE_TELEPHONY -> "telephony_tx"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "headset"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth"
            else -> "device type $type"
        }

        fun open(method: String, rate: Int): Inject {
            val track = when (method) {
                "intercept" -> (AudioManager::class.java
                    .getMethod("getCallUplinkInjectionAudioTrack", AudioFormat::class.java)
                    .invoke(ShellEnv.audioManager, CallAudio.format(rate, out = true)) as AudioTrack).also {
                        if (it.state != AudioTrack.STATE_INITIALIZED) {
                            it.release()
                            error("AudioTrack not initialized")
                        }
                        it.play()
                    }
                "direct", "telephony_tx" -> track(rate, CallAudio.telephony(AudioManager.GET_DEVICES_OUTPUTS)
                    ?: error("no TELEPHONY output device"))
                "voice_tx" -> track(rate, null)
                else -> throw UnsupportedOperationException(NOT_BUILT)
            }
            return Inject(method, track, rate)
        }

        /** A voice track, pinned to [device] when one is given. */
        private fun track(rate: Int, device: AudioDeviceInfo?): AudioTrack {
            val minBuf = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setAudioFormat(CallAudio.format(rate, out = true))
                .setBufferSizeInBytes(maxOf(minBuf, rate / 10 * 2))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                track.release()
                error("AudioTrack not initialized")
            }
            device?.let { track.setPreferredDevice(it) }
            track.play()
            return track
        }
    }
}
