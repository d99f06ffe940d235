/*
 * Drives the phone's Wi-Fi positions (such as "off", "local", "hotspot" and "vpn", with sharing)
 * through the injected Sys and answers as JSON. request plans steps with WifiModes, checks for a
 * refusal, runs the steps in order, stores the asked mode and builds the answer. password reads or
 * changes the hotspot password and restarts a running hotspot. tick runs later checks: it turns
 * off a hotspot running without the tunnel, retries owed restarts and restores, and follows
 * changes made on Android. request, password and tick share the instance monitor; status does not,
 * so the fields it reads are volatile.
 */
package com.ralvotec.relio

import com.ralvotec.relio.tunnel.RelioTunnel
import org.json.JSONArray
import org.json.JSONObject

/**
 * now is a millisecond clock taken from nanoTime, so it only orders times within one run; every
 * deadline, owedAfter and restoreAfter is compared against it, and tests can inject their own.
 */
class RelioWifi(
    private val sys: Sys,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // The tunnel, softap and restart members have defaults: false, null, do nothing, or
    // "unsupported" for setTunnel. An implementation without those features therefore reads as
    // having no tunnel, and any tunnel start fails as a refusal.
    interface Sys {
        fun local(): Boolean
        fun sharing(): Boolean
        fun tethering(): Boolean
        fun store(mode: String)
        fun stored(): String?
        fun vpn(): Boolean?
        fun inCall(): Boolean
        fun canTether(): Boolean?
        fun ensureHelper(waitMs: Long = HELPER_WAIT_MS): Boolean
        fun helperRunning(): Boolean
        fun kickHelper() {}

        fun setLocal(on: Boolean): JSONObject
        fun setSharing(on: Boolean)
        /**
         * Returns an error text, or null on success; every caller treats non-null as failure.
         */
        fun setTethering(on: Boolean): String?
        fun tetherWifi(waitMs: Long = WIFI_READ_MS): JSONObject?
        fun addresses(local: Boolean): JSONArray
        fun proxy(): JSONObject

        /**
         * leftMs is what remains of the request's deadline; a non-null result is an error text.
         */
        fun setTunnel(on: Boolean, leftMs: Long): String? = "unsupported"
        fun tunnelOn(): Boolean = false
        fun tunnelHolds(): Boolean = false
        fun tunnelReport(): JSONObject? = null
        fun wholeVpn(): Boolean = false
        fun hideTunnelReport() {}
        fun cancelTunnelBackstop() {}
        fun tunnelBackstopRunning(): Boolean = false
        /**
         * The owed flag is set around each tunnel start and stop by writeOwed. It is dropped when
         * clearTunnelOwedIfOn returns true, or by clearOwed.
         */
        fun tunnelOwed(): Boolean = false
        fun clearTunnelOwedIfOn(): Boolean = false
        fun setTunnelOwed(owed: Boolean) {}
        fun hotspotEndsHelper(): Boolean = false
        fun tetheringRestricted(): Boolean = false
        fun settle() {}

        fun readSoftap(): JSONObject? = null
        fun setSoftapPassword(pass: String): JSONObject? = null
        fun shellReady(): Boolean = false
        /**
         * Names the mode to bring back after a password change, or null; tick drops any value
         * other than "hotspot" or "vpn".
         */
        fun restartOwed(): String? = null
        fun setRestartOwed(mode: String?) {}

        fun changed()
        fun log(line: String)

        fun rebooted(): Boolean
        fun labParts(): Boolean = false
        fun localNow(): JSONObject
        /**
         * Source of the seq numbers in answers and status.
         */
        fun stamp(): Long = System.nanoTime()
        fun localRefusal(): String? = null
    }

    // Keeps the missing-helper message to one log line per stretch of an unprotected hotspot; it
    // is reset once the helper runs or the hotspot is no longer unprotected.
    private var helperWaitLogged = false
    @Volatile
    private var lastStatus: String? = null
    // owedAfter is the earliest time tick may retry the restart after a password change, and
    // owedTries counts failed retries.
    private var owedAfter = 0L
    private var owedTries = 0
    @Volatile
    private var owedFailed = false
    // Start of a quiet stretch as kept by WifiModes.owedLook; it is reset to null each time the
    // owed flag is written, cleared or settled.
    private var owedQuietSince: Long? = null
    @Volatile
    private var pendingRestore: Boolean? = null
    // The last observation that tick compares against. request and the restart paths update it
    // after they act, so tick compares its next look with the state after that switch.
    private var previous: WifiModes.Observed? = null
    @Volatile
    private var stopFailed = false
    @Volatile
    private var switching = 0
    // Guards the three seq fields below. It is separate from the instance monitor because status
    // takes no monitor lock.
    private val seqLock = Any()

    // seqContent and seqValue are the last status text and its number; seqNewest is the highest
    // stamp handed out by status or answer.
    private var seqContent: String? = null
    private var seqValue: Long = 0
    private var seqNewest = Long.MIN_VALUE

    // Set by tick once the tunnel is seen leaving. It stays set until tunnelEnded decides, or
    // until a request that is not a restore drops it.
    private var tunnelLeft = false
    @Volatile
    private var restoreFailed = false
    private var restoreFailures = 0
    private var restoreAfter = 0L
    @Volatile
    private var restoringMode: String? = null

    // Uses restoringMode first, else the stored mode but only while a restore is pending, and
    // keeps it only if it is a known mode that differs from the current one. Example: stored "vpn"
    // with a restore pending gives "vpn" while the current mode is "off", and null once it is
    // "vpn".
    private fun wanted(mode: String): String? {
        val m = restoringMode ?: sys.stored().takeIf { pendingRestore == true }
        return m?.takeIf { it in WifiModes.ALL && it != mode }
    }

    // An owed restart takes precedence over an earlier failed one.
    private fun restarting(): String? = when {
        sys.restartOwed() != null -> "password"
        owedFailed -> "failed"
        else -> null
    }

    // Each call reads all five flags from Sys afresh.
    private fun observed(): WifiModes.Observed =
        WifiModes.Observed(sys.tethering(), sys.sharing(), sys.local(), sys.tunnelOn(), sys.tunnelHolds())

    // While a switch runs, a hotspot without the tunnel is not reported as unprotected.
    private inline fun <T> switchingWhile(block: () -> T): T {
        switching++
        try {
            return block()
        } finally {
            switching--
        }
    }

    // Example: a deadline 40 s away gives 25 000 ms, one 3 s away gives 3 000, and a past deadline
    // gives 0.
    private fun helperWait(deadline: Long): Long = (deadline - now()).coerceIn(0L, HELPER_WAIT_MS)

    // With no time left, the helper is not asked to start and the result is false.
    private fun ensureHelper(deadline: Long): Boolean {
        val remaining = helperWait(deadline)
        if (remaining <= 0L) return false
        return sys.ensureHelper(remaining)
    }

    @Synchronized
    fun request(mode: String?, dry: Boolean, restoring: Boolean = false, queuedMs: Long = 0, waitMs: Long? = null): JSONObject {
        if (mode == null) return answer(observed(), dry, null, null)
        val deadline = now() + requestMs(waitMs) - queuedMs.coerceAtLeast(0)
        var observed = observed()
        val wholeVpn = sys.wholeVpn()
        val plan = WifiModes.steps(mode, observed, wholeVpn)
        // The backstop is cancelled only for a request that is not a restore, names a plain
        // position, and would pass the refusal check if the helper were ready.
        if (!restoring && WifiModes.plainPosition(mode, wholeVpn) &&
            WifiModes.refusal(mode, observed, dry, sys.inCall(), true, sys.canTether(), wholeVpn, sys.hotspotEndsHelper()) == null
        ) {
            sys.cancelTunnelBackstop()
        }
        val needsHelper =
            WifiModes.Step.TETHER_ON in plan ||
            WifiModes.Step.TETHER_OFF in plan ||
            WifiModes.Step.TUNNEL_ON in plan
        // The helper is only started for a real switch that needs it.
        val helperReady = sys.helperRunning() || (needsHelper && !dry && !sys.inCall() && ensureHelper(deadline))
        // Checked again with the real helper state. Dry refusals are not logged.
        WifiModes.refusal(mode, observed, dry, sys.inCall(), helperReady, sys.canTether(), wholeVpn, sys.hotspotEndsHelper())?.let { why ->
            if (!dry) sys.log("wifi: asked $mode: refused ($why)")
            return refusal(why)
        }
        // Before the hotspot starts, the Wi-Fi details are read within what is left after
        // TETHER_ON_MS is reserved, at most WIFI_READ_MS and skipped under one second. Example: 50
        // s left gives a 10 s read; 35.5 s left gives 500 ms, so no read.
        if (!dry && WifiModes.Step.TETHER_ON in plan && helperReady) {
            val grant = (deadline - now() - TETHER_ON_MS).coerceAtMost(WIFI_READ_MS)
            if (grant >= 1_000) sys.tetherWifi(grant)
        }
        // A "local" request with nothing to do still meets localRefusal while the local network
        // reads "waiting".
        val localLooks =
            mode == "local" && plan.isEmpty() && !dry &&
            sys.localNow().optString("state") == "waiting"
        if (WifiModes.Step.LOCAL_ON in plan || localLooks) {
            sys.localRefusal()?.let { return refusal(it) }
        }
        // Only a request that is not a restore hides the old tunnel report and forgets that the
        // tunnel left.
        if (!restoring) {
            sys.hideTunnelReport()
            tunnelLeft = false
        }
        var acted = false
        var storedNow = false
        var local: JSONObject? = null
        // Null means every step ran; otherwise it is the refusal of the first failing step. Steps
        // already done stay done, and the finally in switchingWhile still lowers the counter.
        val failure = switchingWhile<JSONObject?> {
            // Set once something was turned off, so the next start waits for it to settle.
            var stopped = false
            for (step in plan) {
                // Example: with 30 s left before a hotspot start, the request fails here rather
                // than start a hotspot it cannot wait for.
                if (step == WifiModes.Step.TETHER_ON && deadline - now() < TETHER_ON_MS) {
                    sys.log("wifi: hotspot not started: ${(deadline - now()).coerceAtLeast(0) / 1_000} s left of the request")
                    return@switchingWhile refusal("failed", "no time left of the request to start the hotspot")
                }
                // The settle pause happens only between a stop and a later start in the same plan.
                if ((step == WifiModes.Step.TETHER_ON || step == WifiModes.Step.TUNNEL_ON) && stopped) sys.settle()
                // Set before the step runs, so a failing step still makes previous be refreshed.
                acted = true
                when (step) {
                    WifiModes.Step.SHARE_OFF -> sys.setSharing(false)
                    WifiModes.Step.SHARE_ON -> sys.setSharing(true)
                    WifiModes.Step.LOCAL_OFF -> sys.setLocal(false)
                    WifiModes.Step.LOCAL_ON -> {
                        val result = sys.setLocal(true)
                        local = result
                        if (!result.optBoolean("ok")) {
                            val why = result.optString("err", "failed")
                            val detail = result.optString("detail").ifEmpty { null }
                            return@switchingWhile refusal(why, detail)
                        }
                    }

                    WifiModes.Step.TETHER_OFF, WifiModes.Step.TETHER_ON -> {
                        val on = step == WifiModes.Step.TETHER_ON
                        val err = sys.setTethering(on)
                        if (err != null) {
                            sys.log("wifi: hotspot ${if (on) "on" else "off"} failed: $err")
                            // A failed hotspot start also turns sharing back off, unless the asked
                            // mode is "vpn".
                            if (on && sys.sharing() && mode != "vpn") sys.setSharing(false)
                            return@switchingWhile refusal("failed", err.take(120))
                        }
                        if (!on) stopped = true
                    }
                    WifiModes.Step.TUNNEL_OFF, WifiModes.Step.TUNNEL_ON -> {
                        val on = step == WifiModes.Step.TUNNEL_ON
                        val err = if (on) startTunnel(deadline) else stopTunnel()
                        if (err != null) {
                            sys.log("wifi: whole-hotspot VPN ${if (on) "on" else "off"} failed: $err")
                            return@switchingWhile refusal("failed", err.take(120))
                        }
                        if (!on) stopped = true
                    }
                }
            }
            // Looked at again so that the owed check, the log and previous use the state after the
            // steps.
            observed = observed()
            if (!restoring && WifiModes.ownersHotspot(mode, observed, wholeVpn) && sys.tunnelOwed()) {
                clearOwed()
                sys.log("wifi: the hotspot that ran without RELIO's tunnel is now the owner's own choice ($mode)")
            }
            settleOwed()
            // Any request that reaches here ends a pending restore, including one that had nothing
            // to do.
            val wasPending = pendingRestore == true
            pendingRestore = false
            // Only a request that is not a restore clears the restore and restart failures and
            // drops an owed restart.
            if (!restoring) {
                restoreFailed = false
                restoreFailures = 0
                owedFailed = false
                if (sys.restartOwed() != null) sys.setRestartOwed(null)
            }
            // Store and log are skipped only when nothing had to change, the mode is already
            // stored and no restore was pending. Example: asking "hotspot" again while it runs and
            // is stored does neither.
            if (!(plan.isEmpty() && mode == sys.stored() && !wasPending)) {
                sys.store(mode)
                sys.log("wifi: ${WifiModes.current(observed)} (asked $mode)")
                storedNow = true
            }
            null
        }
        // On success the observation taken after the steps is kept; after a failure a fresh one is
        // taken.
        if (acted) previous = if (failure == null) observed else observed()
        if (failure != null || storedNow) sys.changed()
        return failure ?: answer(observed, dry, local, deadline)
    }

    // The Wi-Fi details are read for the position seen first, then everything is looked at again.
    // The read is kept only if it still fits the same network, the tunnel report agrees and the
    // hotspot is not unprotected. During a call the read gets no time.
    private fun answer(first: WifiModes.Observed, dry: Boolean, localAnswer: JSONObject?, deadline: Long?): JSONObject {
        val readFor = WifiModes.current(first)
        val read = if (!dry && !unchecked(first)) {
            wifi(readFor, localAnswer, if (sys.inCall()) 0L else readMs(deadline))
        } else null
        // Looked at again because the read above can take up to WIFI_READ_MS.
        val (observed, report) = look()
        val seq = answerSeq()
        val mode = WifiModes.current(observed)
        val state = state(mode, localAnswer)
        val out = JSONObject().put("ok", true).put("mode", mode).put("state", state).put("seq", seq)
        // The reason is taken from the switch's own answer first, then from the live local state.
        if (mode == "local" && state == "waiting") {
            val why = localAnswer?.optString("why")?.ifEmpty { null }
                ?: sys.localNow().optString("why").ifEmpty { null }
            if (why != null) out.put("why", why)
        }
        wanted(mode)?.let { out.put("wanted", it) }
        if (restoreFailed) out.put("restore", "failed")
        restarting()?.let { out.put("restarting", it) }
        sys.vpn()?.let { out.put("vpn", it) }
        tunnelFields(out, observed, report)
        out.put("share", observed.sharing)
        if (observed.sharing) out.put("proxy", sys.proxy())
        if (mode != "off") {
            sys.addresses(mode == "local").takeIf { it.length() > 0 }?.let { out.put("addrs", it) }
        }
        // The Wi-Fi details are only trusted while the tunnel report matches what runs.
        val agrees = WifiModes.reportAgrees(observed, reportState(report)) && !out.has("unprotected")
        if (!unchecked(observed) && sameNetwork(readFor, mode) && agrees && read != null) out.put("wifi", read)
        return out
    }

    // Example: 4 s left gives 4 000 ms; a past deadline gives 0; a null deadline, as for a request
    // without a mode, gives the full 10 s.
    private fun readMs(deadline: Long?): Long =
        deadline?.let { (it - now()).coerceIn(0L, WIFI_READ_MS) } ?: WIFI_READ_MS

    // If the report disagrees with the observation, both are read once more, and the second pair
    // is returned without another check.
    private fun look(): Pair<WifiModes.Observed, JSONObject?> {
        val observed = observed()
        val report = sys.tunnelReport()
        if (WifiModes.reportAgrees(observed, reportState(report))) return observed to report
        return observed() to sys.tunnelReport()
    }

    private fun reportState(report: JSONObject?): String? = report?.optString("state")?.ifEmpty { null }

    // True while the tunnel holds but is not on, which is when no Wi-Fi details are read or
    // reported.
    private fun unchecked(o: WifiModes.Observed): Boolean = o.tunnelHolds && !o.tunnel

    // "hotspot" and "vpn" share one network, so a read taken for one still fits the other.
    private fun sameNetwork(readFor: String, mode: String): Boolean = when (readFor) {
        "hotspot", "vpn" -> mode == "hotspot" || mode == "vpn"
        "local" -> mode == "local"
        else -> false
    }

    // For "local", a "waiting" state can come only from the live read; if neither source gives a
    // known state, the answer is "starting".
    private fun state(mode: String, localAnswer: JSONObject?): String = when (mode) {
        "off" -> "off"
        "local" -> localAnswer?.optString("state")?.takeIf { it in setOf("on", "starting") }
            ?: sys.localNow().optString("state", "starting").takeIf { it in setOf("on", "starting", "waiting") }
            ?: "starting"
        else -> "on"
    }

    private fun wifi(mode: String, localAnswer: JSONObject?, readMs: Long): JSONObject? = when (mode) {
        "hotspot", "vpn" -> sys.tetherWifi(readMs)
        "local" -> localAnswer?.optJSONObject("wifi") ?: sys.localNow().optJSONObject("wifi")
        else -> null
    }

    // A null pass reads the current password; any other value is checked and set. The deadline for
    // the restart is 110 s minus the time spent queued. Dry and in-call requests are refused
    // before the shell is used.
    @Synchronized
    fun password(pass: String?, dry: Boolean, queuedMs: Long = 0): JSONObject {
        val deadline = now() + PASSWORD_MS - queuedMs.coerceAtLeast(0)
        if (dry) return refusal("dry")
        if (sys.inCall()) return refusal("in-call")
        if (pass == null) {
            val read = sys.readSoftap()
                ?: return refusal("helper").also {
                    sys.log("wifi: hotspot password not read: RELIO's shell did not answer")
                }
            // Passing true lets an open hotspot read back with an empty password.
            return passwordAnswer(read, true)
                ?: refusal(shellRefusal(read)).also {
                    sys.log("wifi: hotspot password not read: ${ShellWifi.why(read)}")
                }
        }
        if (!ShellWifi.validPass(pass)) return refusal("bad-request")
        // Restricted tethering is checked only after the password is validated.
        if (sys.tetheringRestricted()) return refusal("unsupported")
        val set = sys.setSoftapPassword(pass)
            ?: return refusal("helper").also {
                sys.log("wifi: hotspot password not changed: RELIO's shell did not answer")
            }
        val ok = passwordAnswer(set, false)
            ?: return refusal(shellRefusal(set)).also {
                sys.log("wifi: hotspot password not changed: ${ShellWifi.why(set)}")
            }
        // The hotspot is restarted only if it runs now; otherwise the answer is "later" without a
        // restart.
        val restart = if (sys.tethering()) restartHotspot(deadline) else "later"
        sys.log("wifi: hotspot password changed from the iPhone (restart $restart)")
        sys.changed()
        return ok.put("restart", restart)
    }

    // "whole" is set when the whole-Wi-Fi VPN is chosen, the tunnel runs or holds, or any report
    // exists while "vpn" is stored. A missing helper as unprotectedWhy is reported ahead of a
    // failed stop.
    private fun tunnelFields(out: JSONObject, o: WifiModes.Observed, report: JSONObject?) {
        if (sys.wholeVpn() || o.tunnel || WifiModes.holding(reportState(report)) ||
            report != null && sys.stored() == "vpn"
        ) {
            out.put("whole", true)
        }
        if (report != null) out.put("tunnel", report)
        if (unprotectedNow(o)) {
            out.put("unprotected", true)
            if (!sys.helperRunning()) {
                out.put("unprotectedWhy", "helper")
                return
            }
            if (stopFailed) out.put("unprotectedWhy", "failed")
        }
    }

    // Never true while a switch runs, so a hotspot waiting for its tunnel mid-switch is not
    // flagged.
    private fun unprotectedNow(o: WifiModes.Observed): Boolean =
        switching == 0 && WifiModes.unprotected(sys.stored(), o, sys.wholeVpn(), sys.tunnelOwed())

    // If RelioTunnel.startEnd finds no room in the time left, the start is refused before anything
    // changes. The owed flag is written before the start and stays set unless clearTunnelOwedIfOn
    // reports it cleared.
    private fun startTunnel(deadline: Long): String? {
        val left = deadline - now()
        if (RelioTunnel.startEnd(0L, left) == null) {
            sys.log("wifi: whole-hotspot VPN not started: ${left.coerceAtLeast(0) / 1_000} s left of the request, too little to start and stop in order")
            return "too little time left to start the tunnel"
        }
        writeOwed()
        val err = switchingWhile { sys.setTunnel(true, deadline - now()) }
        settleOwed()
        return err
    }

    // Here the owed flag is written after the stop and then settled.
    private fun stopTunnel(): String? {
        val err = switchingWhile { sys.setTunnel(false, 0L) }
        writeOwed()
        settleOwed()
        return err
    }

    private fun settleOwed() {
        if (sys.tunnelOwed() && sys.clearTunnelOwedIfOn()) owedQuietSince = null
    }

    private fun writeOwed() {
        sys.setTunnelOwed(true)
        owedQuietSince = null
    }

    private fun clearOwed() {
        sys.setTunnelOwed(false)
        owedQuietSince = null
    }

    // With the tunnel on, the tunnel is restarted instead. The restart is left for "later" while
    // the hotspot is unprotected or the tunnel holds. The owed mode is recorded before the stop so
    // tick can finish the job; the start is tried up to RESTORE_TRIES times, stopping at the first
    // success.
    private fun restartHotspot(deadline: Long): String {
        if (sys.tunnelOn()) return restartTunnel(deadline)
        val observed = observed()
        if (unprotectedNow(observed) || observed.tunnelHolds) return "later"
        if (!sys.helperRunning() && !ensureHelper(deadline)) return "failed"
        sys.setRestartOwed(if (sys.sharing()) "vpn" else "hotspot")
        val stopped = sys.setTethering(false) == null
        val back = stopped && (1..RESTORE_TRIES).any {
            sys.settle()
            sys.setTethering(true) == null
        }
        previous = observed()
        // Off but not back on: tick() retries it later.
        if (!back && stopped) {
            owedTries = 0
            owedAfter = now() + 10_000
            owedFailed = false
            return "later"
        }
        // Reached when the hotspot is back on, or when the stop itself failed; either way no
        // restart is owed any more.
        sys.setRestartOwed(null)
        return if (back) "done" else "failed"
    }

    // Unlike restartHotspot, the start is tried only once, and no unprotected check comes first.
    private fun restartTunnel(deadline: Long): String {
        if (!sys.helperRunning() && !ensureHelper(deadline)) return "failed"
        sys.setRestartOwed("vpn")
        val stopped = stopTunnel() == null
        val back = stopped && run {
            sys.settle()
            startTunnel(deadline) == null
        }
        previous = observed()
        if (!back && stopped) {
            owedTries = 0
            owedAfter = now() + 10_000
            owedFailed = false
            return "later"
        }
        sys.setRestartOwed(null)
        return if (back) "done" else "failed"
    }

    // The SSID must be 1 to 32 UTF-8 bytes. Example: 11 two-byte characters make 22 bytes and
    // pass, while 17 make 34 and are rejected. sec is -1 when the shell sends none.
    private fun passwordAnswer(r: JSONObject, read: Boolean): JSONObject? {
        if (!r.optBoolean("ok")) return null
        val ssid = r.optString("ssid")
        val pass = r.optString("pass")
        val sec = r.optInt("sec", -1)
        if (ssid.isEmpty() || ssid.toByteArray(Charsets.UTF_8).size > 32) return null
        // An open hotspot reads back with no password.
        if (!ShellWifi.validPass(pass) && !(read && sec == 0 && pass.isEmpty())) return null
        return JSONObject().put("ok", true).put("ssid", ssid).put("pass", pass).put("sec", sec)
            .put("hidden", r.optBoolean("hidden"))
    }

    // Exception names from the shell map onto the same refusal words as its own codes; anything
    // else is "failed".
    private fun shellRefusal(r: JSONObject): String = when (r.optString("err")) {
        "rejected" -> "rejected"
        "bad-request", "IllegalArgumentException" -> "bad-request"
        "unsupported", "SecurityException", "NoSuchMethodException", "ClassNotFoundException" -> "unsupported"
        else -> "failed"
    }

    // No monitor lock, so it can answer while a switch runs. The stamp is taken before the content
    // is built, and the port is reported only when it is positive.
    fun status(): JSONObject {
        val (observed, report) = look()
        val stamp = sys.stamp()
        val mode = WifiModes.current(observed)
        val out = JSONObject().put("mode", mode).put("share", observed.sharing)
        if (sys.shellReady()) out.put("password", true)
        wanted(mode)?.let { out.put("wanted", it) }
        if (restoreFailed) out.put("restore", "failed")
        restarting()?.let { out.put("restarting", it) }
        sys.vpn()?.let { out.put("vpn", it) }
        tunnelFields(out, observed, report)
        if (mode != "off") {
            sys.addresses(mode == "local").takeIf { it.length() > 0 }?.let { out.put("addrs", it) }
        }
        if (observed.sharing) {
            sys.proxy().optInt("port").takeIf { it > 0 }?.let { out.put("proxyPort", it) }
        }
        return out.put("seq", seqFor(out.toString(), stamp))
    }

    // Keeps the sequence number while the content is unchanged and no newer answer was given.
    private fun seqFor(content: String, stamp: Long): Long = synchronized(seqLock) {
        // Example: status twice with the same text keeps the first stamp. An answer() in between
        // raises seqNewest above seqValue, so the next status gets a new number even with
        // unchanged text.
        if (content != seqContent || seqValue != seqNewest) {
            seqContent = content
            seqValue = stamp
            seqNewest = maxOf(seqNewest, stamp)
        }
        seqValue
    }

    // Every answer gets a fresh stamp and pushes seqNewest up, so the next status cannot repeat an
    // older number.
    private fun answerSeq(): Long = synchronized(seqLock) {
        val stamp = sys.stamp()
        seqNewest = maxOf(seqNewest, stamp)
        stamp
    }

    @Synchronized
    fun tick() {
        // Taken before this tick replaces previous, for the tunnel-left checks.
        val previous = this.previous
        var observed = observed()
        // Decided on the first tick only; when labParts is false, no restore is ever pending.
        if (pendingRestore == null) {
            pendingRestore = sys.labParts() && WifiModes.restorePending(sys.stored(), observed, sys.rebooted())
        }
        // Read before any clearing, so following Android below is skipped for the whole tick when
        // a stop was owed at its start.
        val tunnelOwed = sys.tunnelOwed()
        val report = sys.tunnelReport()
        if (WifiModes.tunnelLeft(previous, observed) ||
            WifiModes.endedUnseen(previous, observed, sys.stored(), reportState(report), report?.optString("why")?.ifEmpty { null })
        ) {
            tunnelLeft = true
        }
        if (tunnelLeft) tunnelEnded(observed, tunnelOwed)
        var owed = if (tunnelOwed && sys.clearTunnelOwedIfOn()) {
            owedQuietSince = null
            false
        } else tunnelOwed
        // The helper is needed to stop the hotspot; without it, the helper is only nudged and a
        // later tick tries again.
        if (WifiModes.unprotected(sys.stored(), observed, sys.wholeVpn(), owed)) {
            if (sys.helperRunning()) {
                helperWaitLogged = false
                sys.log(
                    if (owed) "wifi: Android's hotspot ran without RELIO's tunnel after a tunnel start, a tunnel's end or its stop; turning it off"
                    else "wifi: Android's hotspot ran without RELIO's tunnel while Hotspot with VPN covers the whole Wi-Fi; turning it off"
                )
                val err = sys.setTethering(false)
                if (err == null) {
                    stopFailed = false
                    sys.settle()
                } else {
                    stopFailed = true
                    sys.log("wifi: the hotspot did not go off: $err")
                }
                observed = observed()
                this.previous = observed
                sys.changed()
            } else {
                sys.kickHelper()
                if (!helperWaitLogged) {
                    helperWaitLogged = true
                    sys.log("wifi: Android's hotspot runs without RELIO's tunnel and Call Sound's helper does not run; it is started in the background, and a later check turns the hotspot off")
                }
            }
        } else {
            helperWaitLogged = false
            stopFailed = false
        }
        // WifiModes.owedLook keeps the start of the quiet stretch; the log states two quiet checks
        // in a row.
        if (owed) {
            val (since, quiet) = WifiModes.owedLook(
                owedQuietSince, now(),
                WifiModes.owedQuiet(observed, sys.tunnelBackstopRunning()),
            )
            owedQuietSince = since
            if (quiet) {
                clearOwed()
                sys.log("wifi: no hotspot without RELIO's tunnel at two checks in a row; no stop owed any more")
                owed = false
            }
        } else {
            owedQuietSince = null
        }
        // Computed again with the observation and owed flag as they are now.
        val unprotected = WifiModes.unprotected(sys.stored(), observed, sys.wholeVpn(), owed)
        // The previous state after any stop done above, for follow.
        val before = this.previous
        this.previous = observed
        val owedMode = sys.restartOwed()
        if (owedMode != null) {
            if (owedMode != "hotspot" && owedMode != "vpn") {
                sys.setRestartOwed(null)
            } else if (!observed.tunnelHolds || observed.tunnel) {
                if (WifiModes.restartBack(owedMode, observed, sys.wholeVpn(), unprotected)) {
                    sys.setRestartOwed(null)
                } else if (!owed && now() >= owedAfter && !sys.inCall() && sys.helperRunning()) {
                    sys.log("wifi: turning the hotspot back on after its password changed")
                    val ok = request(owedMode, dry = false, restoring = true).optBoolean("ok")
                    this.previous = observed()
                    if (ok) {
                        sys.setRestartOwed(null)
                        owedTries = 0
                    } else if (++owedTries >= RESTORE_TRIES) {
                        sys.setRestartOwed(null)
                        owedFailed = true
                        sys.log("wifi: the hotspot did not come back after its password changed")
                    } else {
                        owedAfter = now() + owedTries * 30_000L
                    }
                    sys.changed()
                }
            }
        }
        if (!tunnelOwed) {
            WifiModes.follow(sys.stored(), before, observed)?.let { mode ->
                sys.store(mode)
                pendingRestore = false
                restoreFailed = false
                sys.log("wifi: $mode, as changed on Android")
            }
        }
        // Stopped whether or not the stop succeeds; a failure is only logged.
        if (WifiModes.strandedTunnel(sys.stored(), observed)) {
            sys.log("wifi: the whole-hotspot VPN's tunnel runs without its hotspot while another position is chosen; it stops too")
            stopTunnel()?.let { sys.log("wifi: the tunnel did not stop: $it") }
            this.previous = observed()
        }
        // Same backoff as the restart: 30 s after the first failure, 60 s after the second, and
        // restoreFailed on the third. Only a request that is not a restore resets restoreFailures.
        if (pendingRestore == true && now() >= restoreAfter) {
            if (WifiModes.current(observed) == sys.stored()) {
                pendingRestore = false
            } else {
                val mode = WifiModes.restore(sys.stored(), observed, sys.helperRunning(), sys.inCall(), owed)
                if (mode != null) {
                    sys.log("wifi: restoring $mode after a restart")
                    pendingRestore = false
                    restoringMode = mode
                    // The finally clears restoringMode even if the request throws.
                    val ok = try {
                        request(mode, dry = false, restoring = true).optBoolean("ok")
                    } finally {
                        restoringMode = null
                    }
                    this.previous = observed()
                    if (!ok) {
                        if (++restoreFailures < RESTORE_TRIES) {
                            pendingRestore = true
                            restoreAfter = now() + restoreFailures * 30_000L
                        } else {
                            restoreFailed = true
                            sys.log("wifi: the hotspot did not come back after the restart")
                        }
                        sys.changed()
                    }
                }
            }
        }
        // Building the status here also updates its seq fields.
        val status = status().toString()
        if (status != lastStatus) {
            lastStatus = status
            sys.changed()
        }
    }

    private fun tunnelEnded(o: WifiModes.Observed, owed: Boolean) {
        val report = sys.tunnelReport()
        // NOT_YET leaves tunnelLeft set, so the next tick asks again.
        when (WifiModes.tunnelEnd(o, reportState(report), report?.optString("why")?.ifEmpty { null }, owed)) {
            WifiModes.TunnelEnd.NOT_YET -> {}
            WifiModes.TunnelEnd.OWNERS_OFF -> {
                pendingRestore = false
                restoreFailed = false
                if (sys.stored() != "off") {
                    sys.store("off")
                    sys.log("wifi: off, as the hotspot was turned off on Android (the whole-hotspot VPN's tunnel stopped with it)")
                }
                tunnelLeft = false
            }
            WifiModes.TunnelEnd.ITS_OWN -> tunnelLeft = false
        }
    }

    private fun refusal(why: String, detail: String? = null): JSONObject {
        val out = JSONObject().put("ok", false).put("why", why)
        if (detail != null) out.put("detail", detail)
        return out
    }

    companion object {
        const val FAILED = "failed"
        const val HELPER_WAIT_MS = 25_000L
        const val MAX_WAIT_MS = 600_000L
        const val MIN_REQUEST_MS = 20_000L
        const val PASSWORD_MS = 110_000L
        const val REJECTED = "rejected"
        const val REQUEST_MS = 90_000L
        const val RESTORE_TRIES = 3
        const val TETHER_ON_MS = 35_000L
        const val WAIT_MARGIN_MS = 5_000L
        const val WIFI_READ_MS = 10_000L

        /**
         * Example: null gives 90 s. 60 000 gives 55 000. 10 000 gives 5 000, raised to 20 000. 1
         * 000 000 is capped at 600 000, which gives 595 000, then limited to 90 000.
         */
        fun requestMs(waitMs: Long?): Long {
            if (waitMs == null) return REQUEST_MS
            val allowed = waitMs.coerceIn(0L, MAX_WAIT_MS)
            return (allowed - WAIT_MARGIN_MS).coerceIn(MIN_REQUEST_MS, REQUEST_MS)
        }
    }
}
