package com.ralvotec.relio

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every decision the Wi-Fi pairing screen makes, and the arithmetic it makes them
 * with, in one place and written so nothing in it touches the OS.
 */
object PairLogic {

    /** The states the screen can be in. */
    const val READY = "ready"
    const val UNSUPPORTED = "unsupported"
    const val IN_CALL = "in-call"
    const val WIFI = "wifi"
    const val DEV = "dev"
    const val DEBUGGING = "debugging"
    const val CONNECTING = "connecting"
    const val PAIR = "pair"
    const val NUMBER = "number"
    const val CHECKING = "checking"
    const val STARTING = "starting"

    /** How long the screen may be held awake after it was opened. */
    const val HOLD_SCREEN_MS = 180_000L

    /** How long after pairing the state reads as starting. */
    const val START_MS = 60_000L

    /** The most the clock is paused while a connection is under way. */
    const val UNDER_WAY_MS = START_MS + 10_000L

    const val CONNECT_MS = 20_000L

    /** How long a search runs before it counts as done. */
    const val SEARCH_MS = 3_000L

    /** How long after being asked this phone keeps looking. */
    const val RESUME_MS = 1_800_000L

    /** The longest single look window. */
    const val WATCH_MS = 600_000L

    /** How long a connection attempt may take before it counts as too long. */
    const val ATTEMPT_MS = 20_000L

    enum class Way(val wire: String) { QR("qr"), IPHONE("iphone"), NOTICE("notice"), ANDROID("android") }

    enum class Sees(val wire: String) { NONE("none"), CODE("code"), QR("qr") }

    /** Everything the state machine constructs its value from, gathered off the OS. */
    data class Facts(
        val supported: Boolean,
        val running: Boolean,
        val inCall: Boolean,
        val wifi: Boolean,
        val dev: Boolean,
        val adbWifi: Boolean,
        val paired: Boolean,
        val refused: Boolean,
        val reachable: Boolean,
        val sees: Sees,
        val checking: Boolean,
        val tryingSince: Long,
        val pairedAt: Long,
    )

    val STATES = listOf(READY, UNSUPPORTED, IN_CALL, WIFI, DEV, DEBUGGING, CONNECTING, PAIR, NUMBER, CHECKING, STARTING)

    /** The screen's state; the first matching branch wins. */
    fun state(f: Facts, now: Long): String =
        when {
            /**
             * A running line wins even over unsupported and in-call.
             */
            f.running -> READY
            !f.supported -> UNSUPPORTED
            f.inCall -> IN_CALL
            f.checking -> CHECKING
            // Right after pairing the state reads as starting.
            f.pairedAt > 0 && now - f.pairedAt in 0 until START_MS -> STARTING
            f.sees == Sees.CODE -> NUMBER
            /**
             * Checked before Wi-Fi and debugging, so a reachable paired phone reads as connecting
             * even with those off. The later connecting branch covers phones that are not
             * reachable.
             */
            f.paired && !f.refused && f.reachable && !tookTooLong(f, now) -> CONNECTING
            !f.wifi -> WIFI
            !f.adbWifi && !f.dev -> DEV
            !f.adbWifi -> DEBUGGING
            f.paired && !f.refused && !tookTooLong(f, now) -> CONNECTING
            else -> PAIR
        }

    /**
     * A tryingSince of 0 means no attempt is being timed, so it never reads as too long.
     */
    private fun tookTooLong(f: Facts, now: Long) =
        f.tryingSince > 0 && now - f.tryingSince >= ATTEMPT_MS

    /** Whether a connection is being tried. */
    fun trying(f: Facts) = f.paired && !f.running && !f.refused && !f.inCall &&
        (f.reachable || (f.wifi && f.adbWifi))

    /**
     * Whether this phone is set up for a line — paired, not having refused it, and
     * not having tried for too long.
     */
    fun setUp(f: Facts, now: Long) = f.paired && !f.refused && !tookTooLong(f, now)

    /** Whether this state may be shown a reading at all. */
    fun offers(state: String) = state == PAIR || state == NUMBER

    /** Whether the phone should be looking right now. */
    fun looks(state: String, adbWifi: Boolean, screenOn: Boolean, now: Long, watchUntil: Long) =
        now < watchUntil && screenOn && adbWifi && state in LOOK

    /**
     * Connecting and checking keep looking too, though neither is offered a reading.
     */
    private val LOOK = setOf(PAIR, NUMBER, CONNECTING, CHECKING)

    /**
     * When this phone's look window runs out, on the `now` clock, or 0 when there
     * is none.
     */
    fun lookUntil(now: Long, wall: Long, askedAt: Long, stopped: Boolean): Long {
        val left = when {
            stopped || askedAt <= 0L -> 0L
            // Time left is measured on the wall clock, then moved onto the now clock. Asked at
            // wall 1_000_000 and now at wall 1_300_000, this leaves 1_500_000 ms. A wall clock
            // behind the ask leaves none.
            wall >= askedAt -> askedAt + RESUME_MS - wall
            else -> 0L
        }
        // Capped at WATCH_MS, so the 1_500_000 above yields now + 600_000.
        return if (left <= 0L) 0L else now + minOf(WATCH_MS, left)
    }

    /** Whether the search is over: something was found, or it ran out of time. */
    fun searched(sees: Sees, adbWifi: Boolean, since: Long, now: Long, until: Long) =
        sees != Sees.NONE || !adbWifi || now >= until || (since > 0 && now - since >= SEARCH_MS)

    /** Whether the screen should be kept awake. */
    fun holdsScreen(state: String, qrOpen: Boolean, locked: Boolean, now: Long, startedAt: Long) =
        !locked && startedAt > 0 && now - startedAt in 0 until HOLD_SCREEN_MS &&
            (state == NUMBER || (state == PAIR && qrOpen))

    /** The call sound to send, switched to pairing while a reading is offered. */
    fun wireCallSound(base: String, state: String, watching: Boolean): String {
        // Only the starting and needs-wifi sounds are switched; any other base passes through.
        if (watching && offers(state) && base in setOf("starting", "needs-wifi")) {
            return "needs-pairing"
        }
        return base
    }

    /** Whether the window is still open for the state it is in. */
    fun windowNow(state: String, watching: Boolean) = watching && offers(state)

    /** The status reported on the wire; at most four offers are included. */
    fun status(
        state: String,
        sees: Sees,
        offers: List<String>,
        noticesOn: Boolean,
        later: Boolean,
        asked: Boolean
    ): JSONObject =
        JSONObject().put("state", state).put("sees", sees.wire).put("notice", if (noticesOn) "on" else "off")
            .also { if (offers.isNotEmpty()) it.put("offers", JSONArray(offers.take(4))) }
            .also { if (later) it.put("later", true) }
            .also { if (asked) it.put("asked", true) }

    /** Why a QR request is refused, or null when it is not. */
    fun qrRefusal(dry: Boolean, state: String, later: Boolean): String? =
        when {
            // Order matters: a dry request reports dry even when the state would also refuse it.
            dry -> "dry"
            state == READY -> "ready"
            state == UNSUPPORTED -> "unsupported"
            state == IN_CALL -> "in-call"
            later -> "later"
            else -> null
        }

    /**
     * Whether a change should wake the screen; not for this phone's own recent
     * write unless already started.
     */
    fun wakes(ownWriteAt: Long, started: Boolean, now: Long): Boolean =
        started || ownWriteAt == 0L || now - ownWriteAt !in 0..OWN_WRITE_MS

    /**
     * A change within this many ms of this phone's own write, inclusive, wakes only once started.
     * A write time ahead of now wakes.
     */
    const val OWN_WRITE_MS = 10_000L

    /**
     * Tracks when trying began, and how long it was paused while a connection was
     * under way (at most [UNDER_WAY_MS]).
     */
    class TryClock {
        private var since = 0L
        private var under = 0L
        private var underSince = 0L

        /**
         * Closed pauses plus any open one up to now, never more than UNDER_WAY_MS in total.
         */
        private fun held(now: Long) =
            minOf(UNDER_WAY_MS, under + if (underSince > 0L) now - underSince else 0L)

        @Synchronized
        fun feed(trying: Boolean, underWay: Boolean, now: Long): Long {
            // Clears the start and every pause, so the next attempt is timed afresh.
            if (!trying) {
                since = 0L
                underSince = 0L
                under = 0L
                return 0L
            }
            if (since == 0L) since = now
            if (underWay && underSince == 0L) underSince = now
            // Closing a pause folds its length into the total.
            if (!underWay && underSince > 0L) {
                under += now - underSince
                underSince = 0L
            }
            // The start moves forward by the time paused, and the attempt timeout counts from it.
            // Starting at 1_000 and pausing 5_000 gives 6_000, so too long from 26_000.
            return since + held(now)
        }

        /**
         * Returns 0 when not trying or already over. Starting at 1_000 with no pause, at 15_000
         * this is 6_000.
         */
        @Synchronized
        fun left(now: Long) =
            if (since == 0L) 0L else (since + held(now) + ATTEMPT_MS - now).coerceAtLeast(0L)
    }
}
