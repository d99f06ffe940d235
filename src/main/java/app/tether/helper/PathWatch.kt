package app.tether.helper

/**
 * Watches the call's downlink capture and uplink injection second by
 * second and names, once per call, each path that has gone wrong.
 */
class PathWatch(
    private val testLine: Boolean,
    private val silentSeconds: Int = 60,
    private val silentActiveSeconds: Int = 15,
    private val cutSeconds: Int = 15,
    private val stuckSeconds: Int = 3,
) {
    data class Second(
        /** A call is active. */
        val active: Boolean,
        val downFrames: Int,
        val downNonZero: Int,
        val upWaiting: Boolean,
        val upPlayed: Long,
        /** times the downlink stream ended in this second */
        val downCuts: Int = 0,
        /** how far the downlink capture's clock advanced in this second; -1 if unknown */
        val downAdvanced: Long = -1,
        /** 0, or the downlink capture's read error */
        val downError: Int = 0,
        /** this second does not count towards the silence alarms */
        val excused: Boolean = false,
        /** the uplink injection lost its playback position */
        val upPositionLost: Boolean = false,
        /** uplink writes refused in this second */
        val upWriteErrors: Int = 0,
    )

    enum class Event(val wire: String, val dead: Boolean = false) {
        DOWN_NOTHING("down-nothing", true),
        DOWN_ERROR("down-error", true),
        DOWN_STUCK("down-stuck", true),
        DOWN_SILENT("down-silent", false),
        DOWN_CUT("down-cut", false),
        DOWN_HEARD("down-heard", false),
        DOWN_SILENT_MODE("down-silent-mode", false),
        UP_STUCK("up-stuck", false),
        UP_GONE("up-gone", false),
    }

    private var seconds = 0
    private var activeSeconds = 0
    private var noFrames = 0
    private var stuck = 0
    private var gone = 0
    private var clockStuck = 0
    private var quietSaid = false
    private val said = HashSet<Event>()
    var lastError: Int = 0; private set
    private var cutArmed = false
    private var cutQuiet = 0

    /** Seconds the uplink injection may stay lost or refusing writes before UP_GONE. */
    var goneSeconds = 3

    /** True once the downlink has carried sound in this call. */
    private var activeAudibleDown = false

    @Volatile
    private var switchPending = false
    private var switchArmed = false
    private var switchQuiet = 0

    /** The redirect mode was just set; taken up at the start of the next second. */
    fun modeSwitched() { switchPending = true }

    /**
     * Takes one second's measurements and returns the event to report,
     * or null. Each event except DOWN_HEARD is said at most once.
     */
    fun second(s: Second): Event? {
        seconds++
        if (switchPending) { // before this second's own two branches
            switchPending = false
            switchArmed = true
            switchQuiet = 0
        }
        // enough non-zero frames to count the second as sound
        val audible = s.downNonZero >= RedirectGuard.ALIVE_SAMPLES
        if (audible) {
            activeAudibleDown = true
            cutArmed = false; cutQuiet = 0; switchArmed = false
        } else if (switchArmed && s.active && s.downFrames > 0 && !s.excused) switchQuiet++
        if (s.downCuts > 0 && s.active && !s.excused) {
            cutArmed = true; cutQuiet = 0
        } else if (cutArmed && s.active && !audible && !s.excused
            && s.downFrames > 0
        ) cutQuiet++
        if (s.downError != 0 && say(Event.DOWN_ERROR)) { lastError = s.downError; return Event.DOWN_ERROR }
        // DOWN_HEARD is never put in said, so it comes each time sound returns after any quiet
        // alarm, and clears quietSaid so a later quiet alarm can be said again.
        if (audible && quietSaid) { quietSaid = false; return Event.DOWN_HEARD }
        // Between active stretches only the run counters restart; seconds, activeSeconds and the
        // cut and switch watches carry on.
        if (!s.active) {
            noFrames = 0; stuck = 0; gone = 0; clockStuck = 0
            return null
        }
        activeSeconds++
        noFrames = if (s.downFrames == 0) noFrames + 1 else 0
        stuck = if (s.upWaiting && s.upPlayed == 0L) stuck + 1 else 0
        // A lost position or refused writes only count while the uplink is waiting; one clean
        // second restarts the run.
        gone = if (s.upWaiting && (s.upPositionLost || s.upWriteErrors > 0)) gone + 1 else 0
        // frames arrive but the capture clock does not move
        clockStuck = if (s.downFrames > 0 && s.downAdvanced == 0L && !audible) clockStuck + 1 else 0
        // At most one event is returned per second. A later check whose counter already passed its
        // limit fires on a following second, since the tests use >=.
        if (noFrames >= stuckSeconds && say(Event.DOWN_NOTHING)) return Event.DOWN_NOTHING
        if (clockStuck >= stuckSeconds && say(Event.DOWN_STUCK)) return Event.DOWN_STUCK
        // This needs the call never to have been audible, at least silentSeconds of calls to
        // second() and silentActiveSeconds active seconds; with the defaults, 60 and 15.
        if (!testLine && !activeAudibleDown && !quietSaid
            && seconds >= silentSeconds && activeSeconds >= silentActiveSeconds
            && s.downFrames > 0
            && say(Event.DOWN_SILENT)
        ) {
            quietSaid = true
            return Event.DOWN_SILENT
        }
        // DOWN_CUT and DOWN_SILENT_MODE are gated by quietSaid, not by said. They can come again
        // after DOWN_HEARD, once a new cut or mode switch re-arms them.
        if (!testLine && cutArmed && !quietSaid && cutQuiet >= cutSeconds) {
            cutArmed = false
            quietSaid = true
            return Event.DOWN_CUT
        }
        if (!testLine && switchArmed && !quietSaid && switchQuiet >= silentActiveSeconds) {
            switchArmed = false
            quietSaid = true
            return Event.DOWN_SILENT_MODE
        }
        if (gone >= goneSeconds && say(Event.UP_GONE)) return Event.UP_GONE
        if (stuck >= stuckSeconds && say(Event.UP_STUCK)) return Event.UP_STUCK
        return null
    }

    /**
     * Returns true only the first time, so each event it guards is said once until rearmUplink
     * removes it.
     */
    private fun say(e: Event) = said.add(e)

    /** Re-arm the injection alerts without touching the call's other events. */
    fun rearmUplink() {
        stuck = 0
        gone = 0
        said.remove(Event.UP_STUCK)
        said.remove(Event.UP_GONE)
    }

    companion object {
        fun diagnoses(e: Event) = when (e) {
            // These are the events that silence from the other side can explain, so they diagnose
            // nothing.
            Event.DOWN_SILENT, Event.DOWN_CUT, Event.DOWN_SILENT_MODE, Event.DOWN_HEARD -> false
            else -> true
        }

        fun slowText(inject: String, routed: String, hz: Double, rate: Int): String =
            "the uplink injection ($inject, routed $routed) is taken at about ${Math.round(hz)} Hz instead of $rate Hz: this phone is probably not sending it into the call, so the far end may not hear the iPhone. Send a problem report from the Android phone"

        /**
         * Zero or negative hz gives false. With rate 48000 the limit is 45600, so 45000 Hz counts
         * as slow.
         */
        fun slowInject(hz: Double, rate: Int): Boolean = hz > 0.0 && hz < rate * 0.95

        fun text(
            e: Event, capture: String, inject: String, routed: String,
            error: Int = 0,
        ): String = when (e) {
            // The seconds in these texts are fixed; they match the constructor defaults, not
            // values passed in.
            Event.DOWN_SILENT ->
                "the downlink capture ($capture) has had only exact digital silence since the call's audio started (no ringback or early media either): the other side may be silent, or this phone may give RELIO no call audio. The call stays on the iPhone; nothing is changed"
            Event.DOWN_CUT ->
                "the downlink stopped abruptly and has been exact digital silence for 15 s of the active call: the other side may have gone quiet, or the capture may have stopped. The call stays on the iPhone; nothing is changed"
            Event.DOWN_SILENT_MODE ->
                "the downlink capture ($capture) has had only exact digital silence for 15 s of the active call since the redirect mode was set: the other side may be silent, or the mode may keep the call's audio from RELIO (undone after 30 s without any sound). The call stays on the iPhone"
            Event.DOWN_HEARD ->
                "the downlink has sound again"
            Event.DOWN_NOTHING ->
                "the downlink capture ($capture) delivered nothing for 3 s of the active call: the iPhone hears nothing"
            Event.DOWN_ERROR ->
                "the downlink capture ($capture) failed (read error $error): the iPhone hears nothing"
            Event.DOWN_STUCK ->
                "the downlink capture ($capture) hands out frames but its clock has stood still for 3 s of the active call: it is not recording the call"
            Event.UP_STUCK ->
                "the uplink injection ($inject, routed $routed) is not being taken by the phone: the far end cannot hear the iPhone"
            Event.UP_GONE ->
                "the uplink injection ($inject) was released by Android or refuses every write: the far end cannot hear the iPhone"
        }
    }
}
