package app.tether.helper

import android.os.Build
import java.lang.reflect.InvocationTargetException
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The call audio of this phone: how its own mic is silenced and which audio family it has, the vendor
 * mic keys, the error text of a failed open, and the levels of PCM frames. The engine that captures the
 * call and injects the iPhone's voice builds on these.
 */
object CallAudio {

    // ------------------------------------------------------------------------------ the platform

    /**
     * How this phone's own mic is silenced in a call. [vendorMicKeys]: a vendor key mutes the mic source;
     * [telecomMuteKillsUplink]: Android's mic mute also silences the injected voice; [blindSafe]: a
     * vendor mute may stay without a check.
     */
    enum class Silence(val vendorMicKeys: Boolean, val telecomMuteKillsUplink: Boolean, val blindSafe: Boolean) {
        MEDIATEK(true, true, true),
        SAMSUNG(false, false, false),
        QUALCOMM(false, true, false),
        SAMSUNG_QUALCOMM(false, true, false),
        OTHER(false, false, false),
    }

    /** This phone's audio family, from the maker and the SoC. */
    val family: AudioFamily by lazy { familyOf(Build.MANUFACTURER, Soc.live) }

    /** This phone's silence technique. */
    val silence: Silence by lazy { silenceOf(family) }

    /** Whether this phone keys the mic in the redirect mode: a measured phone whose keys can be set. */
    val measuredKeys: Boolean
        get() = CallKeys.measured(silence, CallKeys.Phone(Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT),
            KeyReach.reach())

    private fun familyOf(maker: String?, soc: Soc): AudioFamily {
        val samsung = maker.equals("samsung", ignoreCase = true)
        return when (soc) {
            Soc.QUALCOMM -> if (samsung) AudioFamily.SAMSUNG_QUALCOMM else AudioFamily.QUALCOMM
            Soc.EXYNOS -> if (samsung) AudioFamily.SAMSUNG_EXYNOS else AudioFamily.OTHER
            else -> when {
                samsung -> AudioFamily.SAMSUNG_OTHER
                soc == Soc.MEDIATEK -> AudioFamily.MEDIATEK
                soc == Soc.UNISOC -> AudioFamily.UNISOC
                else -> AudioFamily.OTHER
            }
        }
    }

    private fun silenceOf(family: AudioFamily): Silence = when (family) {
        AudioFamily.MEDIATEK -> Silence.MEDIATEK
        AudioFamily.QUALCOMM -> Silence.QUALCOMM
        AudioFamily.SAMSUNG_QUALCOMM -> Silence.SAMSUNG_QUALCOMM
        AudioFamily.SAMSUNG_EXYNOS, AudioFamily.SAMSUNG_OTHER -> Silence.SAMSUNG
        AudioFamily.UNISOC, AudioFamily.OTHER -> Silence.OTHER
    }

    /** The setParameters pair that mutes ([mute]) or opens the mic source, or null without vendor keys. */
    fun micKey(silence: Silence, mute: Boolean): String? =
        if (silence.vendorMicKeys) "${CallKeys.MIC}=${if (mute) 1 else 0}" else null

    /** The pairs that put the vendor's call keys back as a call leaves them. */
    fun restoreKeys(silence: Silence): List<String> =
        if (silence.vendorMicKeys) listOf("${CallKeys.MIC}=0", "${CallKeys.EAR}=0") else emptyList()

    // ------------------------------------------------------------------------------ errors

    /** A failure as one line: the real cause of a reflected call, its type and message. */
    fun describe(t: Throwable): String {
        var e = t
        while (e is InvocationTargetException && e.cause != null) e = e.cause!!
        return e.javaClass.simpleName + (e.message?.let { ": $it" } ?: "")
    }

    // ------------------------------------------------------------------------------ levels

    /** The root mean square of the first [n] samples. */
    fun rms(pcm: ShortArray, n: Int): Double {
        val m = minOf(n, pcm.size)
        if (m <= 0) return 0.0
        var sum = 0.0
        for (i in 0 until m) sum += pcm[i].toDouble() * pcm[i]
        return sqrt(sum / m)
    }

    /** The level of [hz] in the first [n] samples: half the amplitude of a sine at that frequency. */
    fun goertzel(pcm: ShortArray, n: Int, hz: Double, rate: Int): Double {
        val m = minOf(n, pcm.size)
        if (m <= 0) return 0.0
        val w = 2 * PI * hz / rate
        val c = 2 * cos(w)
        var s1 = 0.0
        var s2 = 0.0
        for (i in 0 until m) {
            val s0 = pcm[i] + c * s1 - s2
            s2 = s1
            s1 = s0
        }
        val re = s1 - s2 * cos(w)
        val im = s2 * sin(w)
        return sqrt(re * re + im * im) / m
    }
}
