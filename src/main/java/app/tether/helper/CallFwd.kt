package app.tether.helper

/**
 * The call-forward methods: the HAL's call-forward switch mixes the iPhone's voice into the call, and
 * the call is then heard through captures of this phone's own microphone.
 */
object CallFwd {
    val METHODS: List<String> = listOf("callfwd", "callfwd_mic", "callfwd_down")

    /** The captures under the call-forward switch, best first. */
    private val CAPTURES = listOf("fwd_mic", "fwd_recognition", "fwd_unprocessed")

    fun isMethod(method: String?): Boolean = method in METHODS

    fun isCapture(capture: String?): Boolean = capture in CAPTURES

    /** The capture order for [method]: a call-forward method puts its captures first. */
    fun captureOrder(method: String, order: List<String>): List<String> =
        if (isMethod(method)) CAPTURES + (order - CAPTURES.toSet()) else order
}
