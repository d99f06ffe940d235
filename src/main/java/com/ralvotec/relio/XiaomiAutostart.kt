/*
 * Reads the autostart permission as true for allowed, false for denied or null for unknown, taken
 * either from text listing app-op modes or from an AppOpsManager mode, and converts that value to
 * and from the words allow, deny and unknown.
 */
package com.ralvotec.relio

import android.app.AppOpsManager

object XiaomiAutostart {
    // MIUI app-op code for autostart.
    const val OP = 10008

    private val MODE = Regex("""(?:MIUIOP\(10008\)|AUTO_START)\s*:\s*([a-z]+)""")
    private val REJECT = Regex("""reject\w*(\[[^\]]*])?=""", RegexOption.IGNORE_CASE)
    /**
     * The lookbehind lets time= or time[...]= match only when no letter comes right before it.
     */
    private val ACCESS = Regex("""(?<![A-Za-z])time(\[[^\]]*])?=""")

    fun parse(output: String): Boolean? {
        // Only the first line that mentions the op is read, and no such line gives null.
        val line = output.lineSequence().firstOrNull { MODE.containsMatchIn(it) } ?: return null
        return when (MODE.find(line)!!.groupValues[1]) {
            "allow" -> true
            "deny", "ignore", "errored" -> false
            // A default mode counts as denied only when rejections were logged and no access was.
            "default" ->
                if (!REJECT.containsMatchIn(line) || ACCESS.containsMatchIn(line)) null else false
            else -> null
        }
    }

    fun fromMode(mode: Int?): Boolean? = when (mode) {
        AppOpsManager.MODE_ALLOWED -> true
        AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_IGNORED -> false
        else -> null
    }

    fun word(v: Boolean?): String = when (v) {
        true -> "allow"
        false -> "deny"
        null -> "unknown"
    }

    /**
     * Reverses word, so unknown and any other text come back as null.
     */
    fun of(word: String?): Boolean? = when (word) {
        "allow" -> true
        "deny" -> false
        else -> null
    }
}
