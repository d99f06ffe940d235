package app.tether.core

/** BLE link rules.
 *  Constants ending in _MS are milliseconds, those ending in _S seconds. */
object LinkPolicy {
    /** How long after a wake the peer may stay silent before the link is closed. */
    const val WAKE_ANSWER_MS = 45_000L

    const val PULSE_EVERY_S = 30L

    const val PULSE_SOON_EVERY_S = 5L

    const val PULSE_SOON_FOR_S = 60L

    const val PULSE_UP_MS = 3_000L

    /** How long the link may carry nothing before a wake is sent. */
    const val IDLE_WAKE_MS = 15 * 60_000L

    /** Minimum time since the last wake before an unlinked peer is woken again. */
    const val WAKE_UNLINKED_MS = 3 * 60_000L

    /**
     * The bound is inclusive, so exactly three minutes since the last wake allows another.
     */
    fun wakeUnlinked(sinceLastMs: Long) = sinceLastMs >= WAKE_UNLINKED_MS

    /** Idle policy: keep serving, wake the peer, or close the link once a
     *  wake went unanswered. */
    enum class Idle { KEEP, WAKE, CLOSE }
    /**
     * For example, 20 minutes of silence with no wake gives WAKE. A wake 10 s ago gives KEEP, and
     * one 50 s ago gives CLOSE.
     */
    fun idle(silentMs: Long, sinceWakeMs: Long?): Idle = when {
        silentMs < IDLE_WAKE_MS -> Idle.KEEP
        sinceWakeMs == null -> Idle.WAKE
        sinceWakeMs >= WAKE_ANSWER_MS -> Idle.CLOSE
        else -> Idle.KEEP
    }

    /** The LE link is held only while a session is up. */
    fun holdLeLink(sessionUp: Boolean): Boolean = sessionUp

    /** Pulse only a paired peer with no session and no open link. */
    fun pulseLeLink(paired: Boolean, sessionUp: Boolean,
                    linkOpen: Boolean): Boolean =
        paired && !sessionUp && !linkOpen

    /** Whether the GATT pipe ends, given the pipe's transport and the ACL's
     *  transport and state. */
    fun gattPipeEnds(
        pipeOnLe: Boolean,
        aclIsLe: Boolean,
        aclUp: Boolean,
    ): Boolean {
        if (aclIsLe) {
            // On an LE ACL, the pipe ends when the ACL is up but the pipe is not on LE, or when
            // the ACL is down and the pipe is on LE.
            return aclUp && !pipeOnLe || !aclUp && pipeOnLe
        }
        // On a non-LE ACL, the pipe ends only when the ACL is down and the pipe is not on LE.
        return !aclUp && !pipeOnLe
    }
}
