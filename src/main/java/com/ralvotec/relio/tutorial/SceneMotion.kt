package com.ralvotec.relio.tutorial

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

/**
 * Timing for each scene: how long one loop runs, where its still poster frame
 * sits and its storyboard's key moments, as fractions of the loop. Ids without
 * a row of their own use the fallback values.
 */
object SceneMotion {

    /** The still frame shown for a scene, as a fraction of its loop. */
    fun poster(id: String): Float = when (id) {
        "pair-code" -> 0.98f
        "code-scan" -> 0.6f
        "line-legend", "dot-legend" -> 1.0f
        "keypad-code" -> 0.75f
        "tap-count" -> 0.95f
        "switch-allow" -> 0.7f
        "wifi-join" -> 1.0f
        "two-phones-link" -> 0.9f
        else -> 0.8f
    }

    /**
     * Three key moments per scene, as loop fractions; unlisted ids use 0.2, 0.6 and 1.0.
     */
    fun storyboard(id: String): FloatArray = when (id) {
        "pair-code" -> floatArrayOf(0.3f, 0.6f, 0.98f)
        "keypad-code" -> floatArrayOf(0.3f, 0.6f, 0.9f)
        "tap-count" -> floatArrayOf(0.2f, 0.6f, 0.95f)
        "switch-allow" -> floatArrayOf(0.1f, 0.45f, 0.75f)
        else -> floatArrayOf(0.2f, 0.6f, 1.0f)
    }

    /** Length of one loop of a scene. */
    fun duration(id: String): Long = when (id) {
        "pair-code" -> 3600L
        "notification-reply" -> 3600L
        "two-phones-link" -> 3200L
        "code-scan", "wifi-join" -> 2200L
        "tap-count" -> 3600L
        else -> 2800L
    }

    /** Number of loops a scene plays. */
    const val LOOPS = 3

    /**
     * Many of these ids have no row in poster, storyboard or duration and take the fallback values
     * there.
     */
    val IDS = setOf(
        "tap-count",
        "settings-path",
        "switch-allow",
        "pair-code",
        "code-scan",
        "notification-tap",
        "notification-reply",
        "qr-scan",
        "two-phones-link",
        "wifi-join",
        "fingerprint-match",
        "keypad-code",
        "share-sheet",
        "share-to-phone",
        "restricted-menu",
        "hold-to-hear",
        "code-bubble",
        "line-legend",
        "dot-legend",
    )

    fun clamp(x: Float): Float = when {
        x < 0f -> 0f
        x > 1f -> 1f
        else -> x
    }

    /** Eased 0 to 1 between a and b, held at 1 after b. */
    fun phase(t: Float, a: Float, b: Float): Float {
        // b must be greater than a; t before a gives 0 and t after b gives 1.
        val x = clamp((t - a) / (b - a))
        // One minus (one minus x) cubed - an ease that arrives.
        val f = 1f - x
        // At x = 0.5 this gives 1 - 0.125 = 0.875, so most of the motion happens early.
        return 1f - f * f * f
    }

    /** How many taps have landed, stamping one at a time rather than trailing on. */
    fun taps(t: Float, count: Int): Int {
        // Taps fall between 0.15 and 0.85 of the loop. With count 4 and t = 0.5, p is 0.5 and 2
        // taps have landed.
        val p = clamp((t - 0.15f) / 0.7f)
        // The tiny offset keeps float error such as 2.9999 from dropping a tap that has just
        // landed.
        return floor(p * count + 1.0E-4f).toInt().coerceIn(0, count)
    }

    /** How many of [n] characters are typed, spread evenly between a and b. */
    fun typed(t: Float, n: Int, a: Float, b: Float): Int {
        val p = clamp((t - a) / (b - a))
        return floor(p * n + 1.0E-4f).toInt().coerceIn(0, n)
    }

    /** A half-sine bump starting at [at] and lasting [width]; 0 outside it. */
    fun pulse(t: Float, at: Float, width: Float = 0.12f): Float {
        val f = (t - at) / width
        // The bump is 0 at both ends and peaks at 1 halfway, at + width / 2; with the default
        // width, at + 0.06.
        return if (f in 0f..1f) sin(f * PI).toFloat() else 0f
    }
}
