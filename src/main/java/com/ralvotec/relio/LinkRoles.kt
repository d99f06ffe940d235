package com.ralvotec.relio

/**
 * The pure two-line placement and role rules: where a new session lands (carrier or standby),
 * how a standby session treats each frame type, and the small predicates around call lists,
 * mute and uplink. Android-free (`BLUETOOTH`/`WIFI`/`OTHER` stand in for the transport label).
 */
object LinkRoles {
    /** The two available lines; anything that is neither is [OTHER]. */
    enum class Line { BLUETOOTH, WIFI, OTHER }

    /** The standby's reaction to a frame, see [onStandby]. */
    enum class OnStandby { LINK, NORMAL, USE_THEN_NORMAL, REFUSE }

    const val DUAL_PREFIX = "link_dual/"
    /**
     * Frame types that onStandby treats as link control, like LINES.
     */
    const val USE  = "${RelioLinkExtension.ID}.use"
    const val USED = "${RelioLinkExtension.ID}.used"
    /** The peer's own two-line slot state. */
    const val LINES = "${RelioLinkExtension.ID}.lines"

    /** The capability a peer's `caps` must contain for two lines to be used. */
    const val CAP_DUAL = "${RelioLinkExtension.ID}/2"

    /** How long after a demotion any frame on the standby is still handled normally. */
    const val DEMOTION_GRACE_MS = 5_000L

    const val SETTLE_MS = 15_000L

    /** How long after a promotion a standby may still take the uplink. */
    const val PROMOTION_UPLINK_MS = 2_000L

    /** The closed `why` vocabulary; anything else coerces to `prefer`. */
    fun why(raw: String?): String = raw?.takeIf { it in USE_WHY } ?: "prefer"

    /** Whether this label counts as Bluetooth or WiFi; anything else is [Line.OTHER]. */
    fun line(label: String): Line = when (label) {
        "gatt"  -> Line.BLUETOOTH
        "l2cap" -> Line.BLUETOOTH
        "wifi"  -> Line.WIFI
        else    -> Line.OTHER
    }

    /** One session's row as the rule sees it. `upForMs` is how long this link's current `up` run has held (defaults to "long"). */
    data class Session(val label: String, val up: Boolean, val upForMs: Long = Long.MAX_VALUE)
    /**
     * Where a new session goes: the **carrier** slot (possibly replacing the carrier and/or the
     * standby), the **standby** slot, or closed.
     */
    sealed class Place {
        data class Carrier(val replaceCarrier: Boolean, val replaceStandby: Boolean) : Place()
        data class Standby(val replaceStandby: Boolean) : Place()
        object Close : Place()
    }

    /**
     * How a **standby** session reacts to a frame by [type]: `ping`/`pong` and the link control
     * frames are `link`; `unpair` is `normal`; inside [DEMOTION_GRACE_MS] of the demotion every frame
     * is `normal`, and after a demotion `call.end`/`call.reject` are too; `sync` is `use-then-normal`;
     * anything else is `refuse`.
     */
    fun onStandby(type: String, sinceDemotionMs: Long?): OnStandby = when {
        // Link frames are matched before the grace check, so ping, pong and the link control
        // frames stay link even right after a demotion.
        type == "ping" || type == "pong" -> OnStandby.LINK
        type == USE || type == USED || type == LINES -> OnStandby.LINK
        // Unpair is handled normally whether or not a demotion happened.
        type == "unpair" -> OnStandby.NORMAL
        // The window is half-open and rejects negative elapsed time: 4_999 is normal, but 5_000 or
        // -1 fall through. Inside it even sync is normal rather than use-then-normal.
        sinceDemotionMs != null && sinceDemotionMs in 0L until DEMOTION_GRACE_MS -> OnStandby.NORMAL
        // Past the grace window, only call.end and call.reject still pass, and only if a demotion
        // was recorded at all.
        sinceDemotionMs != null && (type == "call.end" || type == "call.reject") -> OnStandby.NORMAL
        type == "sync"              -> OnStandby.USE_THEN_NORMAL
        else                        -> OnStandby.REFUSE
    }

    /**
     * Where a new session with label [newLabel] lands among the [carrier] and the [standby].
     * With two lines in use (and not a fresh pairing, and a known line): no live carrier or a
     * carrier on the same line is replaced, an opaque carrier is replaced, and a carrier on the
     * other line keeps its place while the new session becomes the standby. Otherwise the new
     * session is closed if the carrier's link wins, and takes the carrier slot if not.
     */
    fun place(
        dual: Boolean,
        newLabel: String,
        carrier: Session?,
        standby: Session?,
        newlyPaired: Boolean = false,
    ): Place {
        val newLine = line(newLabel)
        // A fresh pairing or an unknown line skips the two-line rules and uses the single-line
        // rule below.
        if (dual && !newlyPaired && newLine != Line.OTHER) {
            // A carrier that is down counts as no carrier.
            val incumbent = carrier?.takeIf(Session::up)
            if (incumbent == null) {
                // Only a standby on the new session's own line is displaced; a standby on the
                // other line is kept.
                return Place.Carrier(replaceCarrier = true, replaceStandby = standby?.let { line(it.label) == newLine } == true)
            }
            if (line(incumbent.label) == newLine) return Place.Carrier(replaceCarrier = true, replaceStandby = standby?.let { line(it.label) == newLine } == true)
            // An opaque carrier goes, and so does any standby.
            if (line(incumbent.label) == Line.OTHER) return Place.Carrier(replaceCarrier = true, replaceStandby = standby != null)
            // The carrier on the other line stays, and any existing standby gives way to the new
            // session.
            return Place.Standby(replaceStandby = standby != null)
        }
        // The carrier's link is kept; the new one is closed.
        if (carrier != null && LinkGate.wifiYields(newLabel, carrier.label, carrier.up, carrier.upForMs)) {
            return Place.Close
        }
        // The single-line rule keeps no standby, so any standby is replaced.
        return Place.Carrier(replaceCarrier = true, replaceStandby = standby != null)
    }

    /**
     * The `why` vocabulary: `bluetooth-lost`/`wifi-lost`/`stall` are triggers naming a lost line,
     * the rest are positive reasons.
     */
    val USE_WHY = setOf(
        "bluetooth-lost", "wifi-lost", "stall", "prefer", "return", "background", "android",
    )

    /**
     * Whether the call list is sent: always when the old link was down, otherwise for every
     * reason but `prefer`/`return`.
     */
    fun sendsCallList(why: String, oldUp: Boolean): Boolean =
        !oldUp || (why != "prefer" && why != "return")

    /** Whether a `why` asks for the call list: only the triggers (`bluetooth-lost`/`wifi-lost`/`stall`). */
    fun asksCallList(why: String): Boolean =
        why == "bluetooth-lost" || why == "wifi-lost" || why == "stall"

    /** Whether the peer's `caps` announce two lines ([CAP_DUAL]). */
    fun announcesDual(caps: List<String>): Boolean = caps.contains(CAP_DUAL)

    /** Whether the mute is kept: only when the call moved, two lines are in use and the old link was up. */
    fun keepsMute(moved: Boolean, dual: Boolean, oldUp: Boolean): Boolean =
        moved && dual && oldUp

    /**
     * Whether the standby should inherit the carrier slot when the carrier closes: two lines, the
     * standby up, and no other carrier up.
     */
    fun promoteOnClose(dual: Boolean, standbyUp: Boolean, otherCarrierUp: Boolean): Boolean =
        dual && standbyUp && !otherCarrierUp

    /** Whether this session takes the mute: always unless it is a standby and the carrier said so. */
    fun takesMute(standby: Boolean, carrierSaid: Boolean): Boolean =
        !standby || !carrierSaid

    /**
     * Whether a session takes the uplink: it must be the target or the same phone; a standby only
     * within [PROMOTION_UPLINK_MS] of its promotion and when the carrier has not delivered.
     */
    fun takesUplink(
        target: Boolean,
        sameIphone: Boolean,
        standby: Boolean,
        sincePromotionMs: Long,
        carrierDelivered: Boolean,
    ): Boolean {
        if (!target && !sameIphone) return false
        if (!standby) return true
        // Half-open window: 1_999 ms after promotion qualifies, but 2_000 ms or a negative value
        // does not.
        return sincePromotionMs in 0L until PROMOTION_UPLINK_MS && !carrierDelivered
    }
}
