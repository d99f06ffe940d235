package app.tether.adb

/**
 * What stands behind offering "Keep adbd going".
 *
 * Nothing in here calls Shizuku. Everything is told in from outside, and here is
 * only the thinking.
 */
object AdbdKeep {

    /** What has to hold for Relio to do anything here. */
    @Suppress("SpellCheckingInspection")
    fun available(s: State): Boolean =
        s.sdk >= MIN_SDK && s.secure && s.paired

    /** Keep is available, switched on, and the person has been told about it. */
    private fun active(s: State): Boolean =
        available(s) && s.on && s.told

    fun keep(s: State): Keep = when {
        !available(s) -> Keep.NOT_OFFERED
        !s.on || !s.told -> Keep.OFF
        // Over USB, neither a block nor the person's off is reported, so keep shows ON.
        !s.usb && s.blocked -> Keep.BLOCKED
        // The person's off is only reported while Wi-Fi is down. With Wi-Fi up, keep shows ON.
        !s.usb && s.personOff && !s.wifi -> Keep.PERSON_OFF
        else -> Keep.ON
    }

    /**
     * Whether Relio may write the wireless-debugging setting for [why]. Never over
     * USB, while blocked, with the helper up during a call, or for the reasons that
     * [leaves] keeps away from a pairing.
     */
    fun mayWrite(why: Why, s: State): Boolean {
        if (!active(s) || s.usb || s.blocked) return false
        if (s.helperUp && s.callGoing) return false
        // While pairing, only LAUNCH, CALL and PERSON can still get past this point, the same
        // reasons that leaves lets through.
        if (s.pairing && (why == Why.KEEP || why == Why.WIFI_LOST || why == Why.STOPPED)) return false
        return when (why) {
            // After the person's off, a launch may only write while a call is going.
            Why.LAUNCH -> !s.personOff || s.callGoing
            Why.STOPPED, Why.WIFI_LOST -> s.tcpSet && !s.personOff
            Why.CALL -> s.tcpSet
            Why.PERSON -> s.tcpSet || s.wifi || !s.helperUp
            Why.KEEP -> !s.personOff && !s.callGoing && (s.tcpSet || s.wifi || !s.helperUp)
        }
    }

    /** Reasons that hold off while the person is pairing. */
    private fun leaves(why: Why, s: State): Boolean =
        s.pairing && (why == Why.KEEP || why == Why.WIFI_LOST || why == Why.STOPPED)

    /** Keep is active, neither blocked nor failed, and the TCP port is set. */
    fun canRestart(s: State): Boolean = active(s) && !s.blocked && s.tcpSet && !s.failed

    /** Whether keep would write on its own, leaving a call and a pairing aside. */
    fun turnsOnItself(s: State): Boolean =
        canRestart(s) && !s.usb && mayWrite(Why.KEEP, s.copy(callGoing = false, pairing = false))

    /** Keep is held off by the person and could restart, with neither the helper nor a call going. */
    fun standby(s: State): Boolean =
        keep(s) == Keep.PERSON_OFF && canRestart(s) && !s.helperUp && !s.callGoing

    /** Whether adbd may be brought back for [why]. */
    fun mayRecover(why: Why, s: State): Boolean =
        canRestart(s) && !s.helperUp && !leaves(why, s) && (s.usb || mayWrite(why, s))

    /** The port property decides when it is known; otherwise our own mark does. */
    fun tcpSet(property: Int?, marked: Boolean, port: Int): Boolean =
        if (property != null) property == port else marked

    /**
     * Whether an off counts as the person's: marked by Relio, not over USB, and
     * written on this boot or on one that cannot be told apart from it.
     */
    @Suppress("SpellCheckingInspection")
    fun offWasPersons(byRelio: Boolean, usb: Boolean, onBoot: String?, now: TcpModeBoot.Boot): Boolean =
        byRelio && !usb && (!now.known || onBoot == null || TcpModeBoot.matches(onBoot, now))

    /** What the port did while the radio was away; null while it is too early to tell. */
    fun wifiLoss(pidBefore: Int, pidNow: Int, wifi: Boolean, elapsedMs: Long): WifiLoss? {
        // With no earlier port process, or with Wi-Fi back, nothing can be told about the loss.
        if (pidBefore <= 0 || wifi) return WifiLoss.UNKNOWN
        // A different live pid means adbd came back on its own while the radio was away.
        if (pidNow > 0 && pidNow != pidBefore) return WifiLoss.RETURNED
        // Null asks the caller to look again. With the same pid this returns null at 20_000 ms and
        // SURVIVED at 35_000 ms. With pid 0 it returns LOST at 35_000 ms.
        if (elapsedMs < 35_000L) return null
        return if (pidNow == pidBefore) WifiLoss.SURVIVED else WifiLoss.LOST
    }

    /** How long to leave a broken keep alone: ten minutes the first time, an hour after that. */
    fun failedFor(failures: Int): Long = if (failures > 1) FAILED_AGAIN_MS else FAILED_MS

    /** True only when asked again, marked by Relio and over USB. */
    fun mineAfterApproval(again: Boolean, byRelio: Boolean, usb: Boolean): Boolean =
        again && byRelio && usb

    /** What the rules are told about the device and the setting. */
    data class State(
        val sdk: Int = 34,
        val on: Boolean = true,
        val told: Boolean = true,
        val secure: Boolean = true,
        val paired: Boolean = true,
        val usb: Boolean = false,
        /** The TCP port is set. */
        val tcpSet: Boolean = true,
        val wifi: Boolean = false,
        val helperUp: Boolean = false,
        val callGoing: Boolean = false,
        /** The person turned wireless debugging off. */
        val personOff: Boolean = false,
        /** Keep kept coming off and has been blocked. */
        val blocked: Boolean = false,
        /** The last write failed. */
        val failed: Boolean = false,
        /** The person is pairing. */
        val pairing: Boolean = false,
    )

    @Suppress("SpellCheckingInspection")
    enum class Keep(val wire: String?) {
        /**
         * NOT_OFFERED has no wire value.
         */
        NOT_OFFERED(null), OFF("off"), ON("on"), PERSON_OFF("person-off"), BLOCKED("blocked")
    }

    enum class WifiLoss { SURVIVED, RETURNED, LOST, UNKNOWN }

    /** What asked for the write. */
    @Suppress("SpellCheckingInspection")
    enum class Why { LAUNCH, STOPPED, WIFI_LOST, CALL, PERSON, KEEP }

    /** One attempt at bringing adbd back: write, launch, wait for the helper, or give up. */
    class Recovery(val startedAt: Long, @Volatile var why: Why) {
        @Volatile private var ready = false
        private var writes = 0
        private var wroteAt = 0L
        private var lastLaunch = 0L
        private val settle = Settle(startedAt)

        /** True until the port has settled. */
        val holds get() = !ready

        enum class Step { WAIT, WRITE, LAUNCH, UP, GIVE_UP, STAND_DOWN }

        fun step(now: Long, helperUp: Boolean, launching: Boolean, open: Boolean, usb: Boolean, mayWrite: Boolean, tls: Boolean = false): Step {
            // A running helper ends the attempt before any timer or write is looked at.
            if (helperUp) return Step.UP
            // Ready once the port has settled, or over TLS after fifteen seconds regardless.
            ready = settle.feed(now, open) || (tls && now - startedAt >= 15_000L)
            // Stands down after 1_200 ms when nothing can move: no USB, no write allowed, the port
            // closed and no launch running.
            if (!usb && !mayWrite && !open && !launching && now - startedAt >= STAND_DOWN_MS) return Step.STAND_DOWN
            // A launch still going gets until WAKE_MS before giving up.
            if (now - startedAt >= RECOVER_MS && !(launching && now - startedAt < WAKE_MS)) return Step.GIVE_UP
            if (mayWrite && when (writes) {
                    // STOPPED and WIFI_LOST wait 700 ms before the first write, and other reasons
                    // write at once. The second write comes RETRY_MS after the first, and there is
                    // never a third.
                    0 -> now - startedAt >= if (why == Why.STOPPED || why == Why.WIFI_LOST) WRITE_AFTER_MS else 0L
                    1 -> now - wroteAt >= RETRY_MS
                    else -> false
                }
            ) {
                writes++
                wroteAt = now
                // After a write, the port has to stay open a full SETTLE_MS again before a launch
                // is allowed.
                settle.restart()
                ready = false
                return Step.WRITE
            }
            // Launches come only once the port is ready, at most once every RETRY_MS (1_500 ms).
            if (!launching && ready && (lastLaunch <= 0L || now - lastLaunch >= RETRY_MS)) {
                // Kept at 1 or more so that 0 still means never launched.
                lastLaunch = now.coerceAtLeast(1)
                return Step.LAUNCH
            }
            return Step.WAIT
        }
    }

    /** Counts adbd coming back, within a call and outside calls, and caps how often it may. */
    class Returns {
        private val idle = ArrayDeque<Long>()

        private var call: String? = null
        private var inCall = 0

        private var pending = false
        private var cappedAt = 0L

        @get:Synchronized var caps = 0
            private set

        /** adbd came back; it is counted once it goes again. */
        @Synchronized fun came() { pending = true }

        /**
         * adbd went. Returns false once three returns on one call, or six outside
         * calls within [RETURNS_MS], have been reached. A life of [RETURNS_MS] or
         * more clears the counts.
         */
        @Synchronized fun went(now: Long, livedMs: Long, call: String?): Boolean {
            // Clears the counts and caps but keeps the current call id and any pending return.
            if (livedMs >= RETURNS_MS) {
                caps = 0
                idle.clear()
                inCall = 0
            }
            // Returns outside calls that are RETURNS_MS (ten minutes) old or older drop out of the
            // count.
            while (idle.isNotEmpty() && now - idle.first() >= RETURNS_MS) idle.removeFirst()
            // A new call id starts its own count. A null call keeps the last call's id.
            if (call != null && call != this.call) {
                this.call = call
                inCall = 0
            }
            // A return is counted only when the next went arrives. A came with no went after it is
            // never counted.
            if (pending) {
                pending = false
                if (call != null) inCall++ else idle.addLast(now)
            }
            // Outside calls, the sixth return within ten minutes caps and returns false. On one
            // call, the third does.
            val capped = if (call != null) inCall >= MAX_RETURNS_IN_CALL else idle.size >= MAX_RETURNS
            // The first cap counts at once; after that at most one more per stretch.
            if (capped && (caps == 0 || now - cappedAt >= RETURNS_MS)) {
                caps++
                cappedAt = now
            }
            return !capped
        }

        @Synchronized fun reset() {
            idle.clear()
            call = null
            inCall = 0
            pending = false
            caps = 0
        }
    }

    /**
     * Whether the port has been open long enough to trust. After a close it has to
     * stay open for [SETTLE_MS]; otherwise [SAME_MS] after the start is enough.
     */
    class Settle(private val startedAt: Long, closed: Boolean = false) {
        private var closedSeen = closed
        private var openSince = 0L

        fun feed(now: Long, open: Boolean): Boolean {
            if (!open) {
                openSince = 0L
                closedSeen = true
                return false
            }
            // Kept at 1 or more so that 0 still means not open.
            if (openSince == 0L) openSince = now.coerceAtLeast(1)
            // Open from the start with no close, this is true at start + 400 ms. After a close,
            // open from t, it is true at t + 1_500 ms.
            return if (closedSeen) now - openSince >= SETTLE_MS else now - startedAt >= SAME_MS
        }

        /** Starts over, as if the port had just closed. */
        fun restart() {
            openSince = 0L
            closedSeen = true
        }
    }

    /** Tells our own writes of the setting apart from the person's changes. */
    class Flips(initial: Boolean) {
        /** What shows within [FLIP_MS] of our write is its echo. */
        private var wroteAt = -6_000L
        private var wroteOn = false
        private var last = initial

        /** Offs seen during the same call. */
        private var call: String? = null
        private var callFlips = 0

        /** Offs in a row that came right after one of our writes. */
        private var flips = 0

        @Synchronized fun wrote(on: Boolean, now: Long, forCall: String? = null) {
            wroteAt = now
            wroteOn = on
            last = on
            // Only a write to on for a different call resets that call's off count.
            if (on && forCall != null && forCall != call) {
                call = forCall
                callFlips = 0
            }
        }

        /**
         * Our echo is a change in the direction of our last write, seen 0 to 3_000 ms after it.
         */
        @Synchronized fun own(on: Boolean, now: Long): Boolean =
            wroteOn == on && now - wroteAt in 0..FLIP_MS

        enum class Seen { NONE, ON, PERSON, FLIP, CALL_FLIP, BLOCKED }

        /**
         * Classifies a change of the setting. An on that is not our echo clears the
         * counts; two quick offs in a row, or two on the same call, block.
         */
        @Synchronized fun changed(on: Boolean, now: Long, inCall: String? = null): Seen {
            if (on == last) return Seen.NONE
            last = on
            // Within 3_000 ms of our last write.
            val instant = now - wroteAt <= FLIP_MS
            if (on) {
                // Our own write to on coming back.
                if (instant && wroteOn) return Seen.NONE
                // An on that is not our echo means the person turned it on, so both counts clear.
                flips = 0
                callFlips = 0
                return Seen.ON
            }
            // Our own write to off coming back.
            if (instant && !wroteOn) return Seen.NONE
            // Only offs on the call of our last on-write count here.
            if (inCall != null && inCall == call) callFlips++
            if (instant) flips++ else flips = 0
            return when {
                // Two offs in a row, each within 3_000 ms of our write, block. A slower off resets
                // the run to 0.
                flips >= 2 || callFlips >= 2 -> Seen.BLOCKED
                instant -> Seen.FLIP
                inCall != null && inCall == call -> Seen.CALL_FLIP
                else -> Seen.PERSON
            }
        }

        @Synchronized fun reset() {
            flips = 0
            call = null
            callFlips = 0
        }
    }

    /** A pause that lasts until a deadline. */
    class Pause {
        /** The deadline. Zero is no pause. */
        private var until = 0L

        @Synchronized fun begin(now: Long, ms: Long) { until = now + ms }

        @Synchronized fun end() { until = 0L }

        /**
         * With until at 0, any positive now reads as no pause.
         */
        @Synchronized fun on(now: Long): Boolean = now < until
    }

    const val FAILED_MS = 600_000L
    const val FAILED_AGAIN_MS = 3_600_000L

    const val MIN_SDK = 30

    const val MAX_SHORT = 3
    const val SHORT_LIFE_MS = 5_000L
    const val FLIP_MS = 3_000L
    const val WAKE_MS = 35_000L
    const val WRITE_AFTER_MS = 700L
    const val SETTLE_MS = 1_500L
    const val WATCH_MS = WAKE_MS
    const val RETRY_MS = SETTLE_MS
    const val STAND_DOWN_MS = 1_200L
    const val RECOVER_MS = 30_000L
    const val SAME_MS = 400L
    const val RETURNS_MS = 600_000L
    const val MAX_RETURNS = 6
    const val MAX_RETURNS_IN_CALL = 3
}
