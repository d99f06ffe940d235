package app.tether.adb

import java.util.Locale

/**
 * Judges what a USB unplug did to adb and the audio helper, words the result,
 * and decides when the helper is started again.
 */
object UsbUnplugWatch {

    /** Least time between two attempts to start the helper. */
    const val RETRY_MS = 1_500L

    /** How long after the unplug the helper is still started from here. */
    const val RECOVER_MS = 30_000L

    /**
     * For an unplug at 0, a stop from -5_000 to 10_000 ms reads as STOPS. verdict() stays null
     * until now reaches 10_000.
     */
    enum class Verdict { STOPS, SURVIVES, UNKNOWN, CHARGER }

    /** What was known at the moment of the unplug. */
    data class Unplug(val at: Long, val helperUp: Boolean, val pidBefore: Int, val dataLink: Boolean)

    /** How often the helper was seen to stop or to survive an unplug on this phone. */
    data class Seen(val stops: Int, val survives: Int)

    /**
     * Does this phone restart adb on an unplug? A stop seen says yes, else a
     * survival seen says no, else it is taken to be so on a Samsung.
     */
    fun restartsAdb(samsung: Boolean, seen: Seen?): Boolean =
        if (seen != null && seen.stops > 0) true
        else if (seen != null && seen.survives > 0) false
        else samsung

    /**
     * What the unplug can be read to mean, if anything yet: null while it is
     * still being watched.
     */
    fun verdict(u: Unplug, stoppedAt: Long?, pidNow: Int, now: Long): Verdict? {
        // The helper was not running at the unplug: nothing to judge.
        if (!u.helperUp) return Verdict.UNKNOWN
        // A stop close to the unplug means adb restarted with it.
        if (stoppedAt != null && stoppedAt - u.at in -EARLY_MS..WATCH_MS) return Verdict.STOPS
        // A new helper pid soon after the unplug means it was started again.
        if (pidNow > 0 && u.pidBefore > 0 && pidNow != u.pidBefore && now - u.at <= WATCH_MS)
            // A pid of 0 or less is not known and never counts as a change.
            return Verdict.STOPS
        // Too early to tell.
        if (now - u.at < WATCH_MS) return null
        // A stop outside the watched window says nothing about this unplug.
        if (stoppedAt != null) return Verdict.UNKNOWN
        // Still running after the watch: adb survived, unless the cable carried no data.
        if (u.dataLink) return Verdict.SURVIVES
        // Reached only after the watch, with the helper up, no stop seen, no new pid and no data
        // on the cable.
        return Verdict.CHARGER
    }

    /** Milliseconds as seconds with one decimal. */
    private fun s(ms: Long): String =
        String.format(Locale.ROOT, "%.1f", ms / 1000.0)

    /**
     * The line for the helper stopping around the unplug; a negative afterMs
     * means it stopped before the unplug was reported.
     */
    fun stopLine(afterMs: Long, inCall: Boolean): String {
        // An afterMs of -2_500 reads "2.5 s before the news of the unplug".
        val ts = if (afterMs >= 0) "${s(afterMs)} s after" else "${s(-afterMs)} s before the news of"
        return "USB unplug: the audio helper stopped with adb $ts the unplug (this phone restarts adb when the cable goes): starting it again now" +
            if (inCall) "; this call's audio comes back with it (this phone's microphone stays muted until then)" else ""
    }

    /**
     * pid is shown only for SURVIVES, and for STOPS when the helper is back.
     */
    fun line(verdict: Verdict, pid: Int, backAfterMs: Long?, why: String?, tcp: Boolean?): String? =
        when (verdict) {
            Verdict.SURVIVES -> "USB unplug: the audio helper kept running (pid $pid): adb did not restart on this phone"
            Verdict.CHARGER  -> "USB unplug: the cable carried no USB data (a charger): adb and the audio helper are not affected"
            // Nothing is worth a line when the unplug cannot be judged.
            Verdict.UNKNOWN  -> null
            Verdict.STOPS    -> {
                // With no time back the helper was not seen again. A tcp of null counts as not
                // reachable.
                if (backAfterMs != null)
                    "USB unplug: the audio helper is back ${s(backAfterMs)} s after it stopped (pid $pid)"
                else {
                    val detail = if (why != null) ": $why" else ""
                    "USB unplug: the audio helper is not back 30 s after the unplug$detail" +
                        if (tcp != true) "; adb over TCP is not reachable, so it starts again once the phone is on Wi-Fi for a moment" else ""
                }
            }
        }

    /**
     * Should the helper be started now? Only when it is not connected or being
     * launched, within RECOVER_MS of the unplug and RETRY_MS after the last try.
     */
    fun startNow(connected: Boolean, launching: Boolean, unplugAt: Long, lastTryAt: Long, now: Long): Boolean =
        !connected && !launching &&
            now - unplugAt < RECOVER_MS &&
            now - lastTryAt >= RETRY_MS

    /** How long before the unplug a stop still counts as caused by it. */
    const val EARLY_MS = 5_000L

    /** How long after the unplug a stop or a new pid counts as caused by it,
     *  and how long the verdict is held back. */
    const val WATCH_MS = 10_000L
}
