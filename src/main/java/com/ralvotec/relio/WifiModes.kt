/*
 * Works out which Wi-Fi mode the device is in, and what it takes to reach another, using pure
 * functions over an Observed snapshot of tethering, sharing, local-hotspot and tunnel flags.
 * current maps a snapshot to a mode. steps turns a target mode into an ordered list of Step
 * actions. refusal runs steps before its call, capability and helper checks, so a target already
 * reached is always accepted. The remaining predicates compare a stored mode, tunnel state strings
 * and an earlier snapshot with the current one to decide when to restore, follow or treat a tunnel
 * ending as owed.
 */
package com.ralvotec.relio

object WifiModes {
    const val KEY = "wifi_mode"
    const val BOOT_KEY = "wifi_mode_boot"
    const val WHOLE_KEY = "wifi_vpn_whole"
    const val RESTART_KEY = "wifi_restart_pending"
    const val TUNNEL_OWED_KEY = "wifi_tunnel_owed"
    const val OFF = "off"
    const val HOTSPOT = "hotspot"
    const val VPN = "vpn"
    const val LOCAL = "local"
    const val BAD_REQUEST = "bad-request"
    const val DRY = "dry"
    const val IN_CALL = "in-call"
    const val NEEDS_HELPER = "helper"
    const val UNSUPPORTED = "unsupported"
    const val CONCURRENCY = "concurrency"
    /**
     * How long, in milliseconds, a quiet spell must last before owedLook reports true.
     */
    const val OWED_QUIET_MS = 10_000L
    val ALL = listOf(OFF, HOTSPOT, VPN, LOCAL)
    // Tunnel states in which the tunnel still holds the hotspot.
    private val TUNNEL_HOLDING = setOf("probing", "starting", "on", "stopping")

    /**
     * Tethering outranks local. Tethering with sharing or a running tunnel reads as VPN, and
     * tethering alone as HOTSPOT, so tethering=false with local=true gives LOCAL.
     */
    fun current(o: Observed): String = when {
        o.tethering && (o.sharing || o.tunnel) -> VPN
        o.tethering -> HOTSPOT
        o.local -> LOCAL
        else -> OFF
    }

    enum class Step { SHARE_OFF, LOCAL_OFF, TETHER_OFF, TETHER_ON, SHARE_ON, LOCAL_ON, TUNNEL_OFF, TUNNEL_ON }

    data class Observed(
        val tethering: Boolean,
        val sharing: Boolean,
        val local: Boolean,
        val tunnel: Boolean = false,
        val tunnelHolds: Boolean = false,
    ) {
        val holds: Boolean get() = tunnel || tunnelHolds
    }

    /**
     * A held tunnel is always stopped first, then offs run before ons. From plain tethering to VPN
     * without whole the result is just SHARE_ON; from LOCAL to HOTSPOT it is LOCAL_OFF, TETHER_ON.
     */
    fun steps(target: String, o: Observed, whole: Boolean = false): List<Step> {
        // Tethering through a running tunnel already counts as VPN, so nothing is done even when
        // whole is false.
        if (target == VPN && o.tethering && o.tunnel) return emptyList()
        val out = mutableListOf<Step>()
        var s = o
        if (s.holds) {
            out += Step.TUNNEL_OFF
            // Stopping the tunnel takes its tethering down with it.
            s = s.copy(tethering = false, tunnel = false, tunnelHolds = false)
        }
        // With whole, VPN means the tunnel alone: any sharing, local or tethering left is switched
        // off and TUNNEL_ON comes last, with no TETHER_ON or SHARE_ON.
        if (target == VPN && whole) {
            if (s.sharing) out += Step.SHARE_OFF
            if (s.local) out += Step.LOCAL_OFF
            if (s.tethering) out += Step.TETHER_OFF
            out += Step.TUNNEL_ON
            return out
        }
        val wantTetherOn = target == HOTSPOT || target == VPN
        val wantShare = target == VPN
        val wantLocal = target == LOCAL
        if (s.sharing && !wantShare) out += Step.SHARE_OFF
        if (s.local && !wantLocal) out += Step.LOCAL_OFF
        if (s.tethering && !wantTetherOn) out += Step.TETHER_OFF
        if (!s.tethering && wantTetherOn) out += Step.TETHER_ON
        if (!s.sharing && wantShare) out += Step.SHARE_ON
        if (!s.local && wantLocal) out += Step.LOCAL_ON
        return out
    }

    fun refusal(
        target: String?,
        o: Observed,
        dry: Boolean,
        inCall: Boolean,
        helper: Boolean,
        canTether: Boolean?,
        whole: Boolean = false,
        endsHelper: Boolean = false,
    ): String? {
        // The order fixes precedence: dry beats everything, a null or unknown target gives
        // BAD_REQUEST, and an empty path is allowed even during a call or without the helper.
        if (dry) return DRY
        val t = target ?: return BAD_REQUEST
        if (t !in ALL) return BAD_REQUEST
        val path = steps(t, o, whole)
        if (path.isEmpty()) return null
        if (inCall) return IN_CALL
        val enables = path.any { it == Step.TETHER_ON || it == Step.TUNNEL_ON }
        if (enables && canTether == false) return UNSUPPORTED
        if (enables && endsHelper) return CONCURRENCY
        // Switching tethering off also needs the helper, while removing only sharing or local does
        // not.
        val needsHelper = enables || path.any { it == Step.TETHER_OFF }
        if (needsHelper && !helper) return NEEDS_HELPER
        return null
    }

    /**
     * Tethering that no tunnel holds counts as exposed when a tunnel is owed or the stored choice
     * is whole-device VPN.
     */
    fun unprotected(stored: String?, o: Observed, whole: Boolean, owed: Boolean = false): Boolean =
        o.tethering && !o.holds && (owed || (whole && stored == VPN))

    fun owedSettled(o: Observed): Boolean = o.tunnel

    /**
     * True when a holding tunnel moved to a non-holding state without a stop request, unless it
     * reports off with reason hotspot-off; on to failed gives true.
     */
    fun owedByEnd(before: String?, state: String?, why: String?, stopAsked: Boolean): Boolean =
        !stopAsked && holding(before) && state != null && !holding(state) &&
            !(state == "off" && why == "hotspot-off")

    fun owedByUnseenEnd(attaching: Boolean, before: String?, state: String?): Boolean =
        attaching && before == null && state == "failed"

    fun owedQuiet(o: Observed, backstop: Boolean): Boolean = !o.tethering && !o.holds && !backstop

    /**
     * The first quiet look stores now, later quiet looks keep that time, and any non-quiet look
     * clears it. With since=1000 and now=11000 the result is (null, true).
     */
    fun owedLook(since: Long?, now: Long, quiet: Boolean): Pair<Long?, Boolean> = when {
        !quiet -> null to false
        since == null -> now to false
        now - since >= OWED_QUIET_MS -> null to true
        else -> since to false
    }

    /**
     * HOTSPOT, or VPN without whole, are positions held by plain tethering rather than by the
     * tunnel.
     */
    fun plainPosition(mode: String?, whole: Boolean): Boolean =
        mode == HOTSPOT || (mode == VPN && !whole)

    fun ownersHotspot(mode: String, o: Observed, whole: Boolean): Boolean =
        o.tethering && !o.holds && plainPosition(mode, whole) && (mode == HOTSPOT || o.sharing)

    fun strandedTunnel(stored: String?, o: Observed): Boolean =
        o.tunnel && !o.tethering && stored != VPN


    fun holding(state: String?): Boolean = state != null && state in TUNNEL_HOLDING

    fun reportAgrees(o: Observed, state: String?): Boolean = o.tunnel == (state == "on")

    enum class TunnelEnd { OWNERS_OFF, ITS_OWN, NOT_YET }

    /**
     * A running tunnel, or any non-holding end other than hotspot-off, is ITS_OWN. A hotspot-off
     * end is OWNERS_OFF only when tethering is down and nothing is owed.
     */
    fun tunnelEnd(o: Observed, state: String?, why: String?, owed: Boolean = false): TunnelEnd = when {
        o.tunnel -> TunnelEnd.ITS_OWN
        holding(state) -> TunnelEnd.NOT_YET
        state == "off" && why == "hotspot-off" ->
            if (o.tethering || owed) TunnelEnd.ITS_OWN else TunnelEnd.OWNERS_OFF
        else -> TunnelEnd.ITS_OWN
    }

    /**
     * With no last snapshot, a tunnel that holds without being on already counts as having left.
     */
    fun tunnelLeft(last: Observed?, o: Observed): Boolean =
        !o.tunnel &&
            (last?.tunnel == true || (o.tunnelHolds && last?.holds != true))

    fun endedUnseen(
        last: Observed?,
        o: Observed,
        stored: String?,
        state: String?,
        why: String?,
    ): Boolean =
        last == null && !o.holds && stored == VPN && state == "off" && why == "hotspot-off"

    fun restartBack(restart: String, o: Observed, whole: Boolean, exposed: Boolean): Boolean {
        // While the tunnel holds but is not yet on, the restart is not treated as back.
        if (o.tunnelHolds && !o.tunnel) return false
        return if (restart == VPN) {
            o.tethering && (o.tunnel || (!whole && o.sharing)) && !exposed
        } else {
            o.tethering && !exposed
        }
    }

    /**
     * Only HOTSPOT or VPN can be returned, and only when the helper is present, no call is active,
     * nothing is owed, no tunnel holds and the live mode differs.
     */
    fun restore(stored: String?, o: Observed, helper: Boolean, inCall: Boolean, owed: Boolean = false): String? {
        if (inCall) return null
        if (owed) return null
        val s = stored ?: return null
        if (s == OFF) return null
        if (s == LOCAL) return null
        if (s !in ALL) return null
        if (current(o) == s) return null
        if (o.tunnelHolds) return null
        if (!helper) return null
        return s
    }

    fun restorePending(stored: String?, o: Observed, rebooted: Boolean): Boolean =
        rebooted && (stored == HOTSPOT || stored == VPN) && current(o) != stored

    /**
     * Needs an earlier snapshot and no tunnel holding in either snapshot. It returns the new live
     * mode when current changed and the new mode differs from the stored one, with unknown stored
     * values treated as OFF.
     */
    fun follow(stored: String?, previous: Observed?, o: Observed): String? {
        val base = previous ?: return null
        if (base.holds || o.holds) return null
        val live = current(o)
        if (current(base) == live) return null
        val s = stored?.takeIf { it in ALL } ?: OFF
        return live.takeIf { it != s }
    }
}
