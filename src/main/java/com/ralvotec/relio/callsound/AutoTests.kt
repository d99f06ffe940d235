package com.ralvotec.relio.callsound

import org.json.JSONObject

/** The tests run for the iPhone by kind, and the progress of the last automatic one. */
object AutoTests {
    /** The test kinds this phone offers the iPhone. */
    val KINDS: List<String> = listOf("hold", "air", "twin", "listen")

    /** The kind of the test started last ("field", "hold", "air", "twin" or "listen"); null before any. */
    @Volatile var last: String? = null

    /** The last air, twin or listen test, running or done; null when the last test was of another kind. */
    fun progress(): JSONObject? = when (last) {
        "air" -> AirTest.progress()
        "twin" -> TwinTest.progress()
        "listen" -> TwinListen.progress()
        else -> null
    }
}
