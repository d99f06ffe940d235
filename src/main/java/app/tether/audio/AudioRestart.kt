package app.tether.audio

import app.tether.helper.DirectPath
import org.json.JSONObject

/**
 * Decisions for bringing call audio back during a call on its own.
 * The service asks these pure questions and acts on the answers.
 */
object AudioRestart {
    /** Maximum automatic restarts of a call. */
    const val MAX = 1

    /** The selected mode cannot work in this call and another can:
     *  only for the auto and intercept choices, never over the DIRECT
     *  profile, never while capture and injection both run via
     *  intercept. */
    fun wanted(
        sdk: Int,
        info: JSONObject?,
        choice: String,
        restarts: Int,
        msSinceInfo: Long,
        callActive: Boolean,
        waitMs: Long = 3000,
    ): Boolean {
        // At most MAX (one) automatic restart per call, and only on SDK 33 or later with an info
        // object present.
        if (info == null || sdk < 33 || restarts >= MAX) return false
        // Info younger than waitMs (3000 ms by default) is not trusted yet, because the helper may
        // still be settling its modes.
        if (!callActive || msSinceInfo < waitMs) return false
        if (choice != "auto" && choice != "intercept") return false
        if (info.optString("profile") == DirectPath.Profile.DIRECT.wire) return false
        val capture = info.optString("capture")
        val injection = info.optString("inject")
        // With both capture and injection already on intercept, a restart has nothing left to
        // change.
        if (capture == "intercept" && injection == "intercept") return false
        // With no errors array there is no evidence of a refused mode, so no restart.
        val errors = info.optJSONArray("errors") ?: return false
        // An intercept attempt refused because the audio mode does not allow it.
        for (i in 0 until errors.length()) {
            val e = errors.optString(i)
            // Both fragments must appear in one entry. The space after ":intercept" keeps longer
            // words that start the same way from matching.
            if (e.contains(":intercept ") && e.contains("not available in mode")) return true
        }
        return false
    }

    /** The phone hears nothing although the call is active and no
     *  restart is already going to change anything; a grace period
     *  of waitMs covers the gap right after the info was taken. */
    fun captureNone(
        sdk: Int,
        info: JSONObject?,
        testLine: Boolean,
        callActive: Boolean,
        msSinceInfo: Long,
        restartWanted: Boolean,
        waitMs: Long = 3000,
    ): Boolean {
        // Test lines and SDK levels below 30 never raise this hint.
        if (info == null || testLine || sdk < 30 || !callActive) return false
        // A pending restart suppresses the hint, since the restart may bring capture back.
        if (msSinceInfo < waitMs || restartWanted) return false
        val got = info.optString("capture")
        return got.isEmpty() || got == "null"
    }
}
