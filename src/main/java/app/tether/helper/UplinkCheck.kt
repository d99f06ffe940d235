package app.tether.helper

/**
 * Checks whether the VOICE_UPLINK capture carries the iPhone's voice while a [Mitigation] is
 * applied. If the uplink stays silent through [SILENT_WINDOWS] windows of speech, the mitigation
 * is undone once and the check starts over; with [keptWhy] set it is kept instead.
 *
 * Pure state, no audio: the helper feeds it one [Window] per captured window and obeys the
 * [Action] it returns.
 */
class UplinkCheck(
    /** windows after which the check ends unverified */
    private val maxWindows: Int = 90,
    val mitigation: Mitigation = Mitigation.MUTE,
    /** if set, the mitigation is kept through silence, for this reason */
    private val keptWhy: String? = null,
) {
    /** What the capture shows at one window, and whether the window is to be ignored. */
    data class Window(
        val speechFrames: Int, val speechRms: Double,
        val uplinkRms: Double, val excused: Boolean = false,
    )

    enum class State(val wire: String) {
        CHECKING("checking"), OK("ok"), FIXED("muted-locally-fixed"), UNVERIFIED("unverified"),
    }

    /** What the helper applies to the uplink. */
    enum class Mitigation(val wire: String, val text: String) {
        MUTE("mute", "the phone's mic muted"),
        REDIRECT("redirect", "the redirect audio mode"),
    }

    /** What the helper does in response to a window. */
    enum class Action { NONE, UNMUTE }

    @Volatile var state = State.CHECKING
        private set

    /** Why this outcome, once it is one. */
    @Volatile var note = ""
        private set

    /**
     * Set once, when the mitigation is undone, and never cleared.
     */
    @Volatile var unmuted = false
        private set

    /** The uplink capture stayed silent with and without the mitigation. */
    @Volatile var blind = false
        private set

    /** The check ended through [fail]. */
    @Volatile var failed = false
        private set

    val done get() = state != State.CHECKING

    private var alive = 0
    private var quiet = 0
    private var windows = 0
    // windows to ignore at the start and after an unmute
    private var skip = 1

    /** One window. Returns [Action.UNMUTE] when the mitigation is to be undone; [state] carries
     * the outcome. */
    fun window(w: Window): Action {
        // Excused windows do not count toward [maxWindows].
        if (done || w.excused) return Action.NONE
        // Every other window counts toward the limit, skipped and speechless ones included, across
        // both phases. The notes read one window as one second.
        if (++windows > maxWindows) {
            finish(
                State.UNVERIFIED,
                if (keptWhy != null && quiet >= SILENT_WINDOWS) "the uplink capture did not show the iPhone's voice " +
                    "in $maxWindows s with ${mitigation.text}: kept, not verified ($keptWhy)"
                else "no clear answer in $maxWindows s (the iPhone said little)",
            )
            return Action.NONE
        }
        if (skip > 0) { skip-- ; return Action.NONE }
        // A window with fewer than 15 speech frames counts neither as alive nor as quiet.
        if (w.speechFrames < SPEAKING_FRAMES) return Action.NONE
        // The bar is the larger of 40 and a tenth of the speech level. Example: speech RMS 800
        // needs uplink RMS 80.
        if (w.uplinkRms >= maxOf(ALIVE_RMS, w.speechRms * ALIVE_SHARE)) alive++ else quiet++
        when {
            // Alive and quiet windows need not be consecutive. Alive is tested first, so 2 alive
            // windows end the check even after 3 quiet ones.
            alive >= ALIVE_WINDOWS -> finish(
                if (unmuted) State.FIXED else State.OK,
                if (unmuted) "the uplink was silent with ${mitigation.text} and hears the iPhone without it"
                else "the uplink hears the iPhone with ${mitigation.text}",
            )
            // With [keptWhy] set, `quiet` keeps growing. The note is written only when it equals
            // 3, so once.
            quiet >= SILENT_WINDOWS -> if (keptWhy != null) {
                // The mitigation is kept: note the silence once and go on.
                if (quiet == SILENT_WINDOWS) note = "the uplink capture stayed silent for 3 s of iPhone " +
                    "speech with ${mitigation.text}: kept ($keptWhy)"
            } else if (!unmuted) {
                // Undo the mitigation and check again from scratch.
                unmuted = true
                // The second phase starts with fresh counts and skips one window, while `windows`
                // keeps running.
                alive = 0 ; quiet = 0 ; skip = 1
                note = "the uplink stayed silent for 3 s of iPhone speech with ${mitigation.text}: undone"
                return Action.UNMUTE
            } else {
                // Silent without the mitigation too: the capture does not show the voice at all.
                blind = true
                finish(State.UNVERIFIED, "the uplink capture stays silent without ${mitigation.text} too: " +
                    "this phone's VOICE_UPLINK does not show the injected voice")
            }
        }
        return Action.NONE
    }

    /** Ends the check unverified and marks it [failed]. */
    fun fail(reason: String) {
        // The first outcome stands, and later calls change nothing.
        if (done) return
        failed = true
        finish(State.UNVERIFIED, reason)
    }

    /** Ends the check unverified: it could not run. */
    fun abandon(reason: String) {
        if (done) return
        finish(State.UNVERIFIED, reason)
    }

    private fun finish(to: State, why: String) {
        state = to
        note = why
    }

    companion object {
        const val ALIVE_RMS = 40.0
        const val ALIVE_SHARE = 0.1
        const val SPEAKING_FRAMES = 15
        const val ALIVE_WINDOWS = 2
        const val SILENT_WINDOWS = 3
        const val SPEECH_RMS = 300.0
    }
}
