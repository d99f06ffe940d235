package com.ralvotec.relio.callsound

import app.tether.TetherApp
import app.tether.helper.CallAudio
import app.tether.helper.CallFwd
import app.tether.helper.MicFact
import app.tether.helper.MicLadder
import app.tether.helper.MicPath
import com.ralvotec.relio.RelioCallVerdicts
import org.json.JSONObject

/**
 * Runs microphone checks for candidate methods inside a call, keeps what each
 * check found, and records and reports it afterwards.
 */
class MicCheckRun(
    private val app: TetherApp,
    private val name: String,
    private val log: (String) -> Unit,
) {

    /**
     * One kept check. [on] is the route during the check, or UNKNOWN when the route changed or the
     * device state could not be read.
     */
    private class Checked(
        val method: String,
        val first: String,
        val capture: String,
        val done: MicCheck.Step.Done,
        val person: Boolean,
        val on: CallSoundRoute,
    )

    private val all = ArrayList<Checked>()

    private val found: MicPrivacy.Say?
        get() {
            // The best outcome any check reached, in BEST_FIRST order.
            val ok = all.mapNotNull { MicCheck.say(it.done) }
            /**
             * SILENT ranks first; the result is null when no check produced an outcome.
             */
            return ok.minByOrNull { BEST_FIRST.indexOf(it) }
        }

    /** Sums up every check of this run into one verdict. */
    fun said(
        trusted: Boolean,
        heard: Set<String>,
        net: RelioCallVerdicts.Net?,
    ): MicCheck.Said? {
        val told = all.map { MicCheck.Told(it.method, it.done, it.on) }
        return MicCheck.said(told, trusted, heard, net != null && net.domainKnown)
    }

    /**
     * Checks this phone's microphone for [method] when it can be checked.
     * Returns true when a check was run and kept.
     */
    fun check(
        method: String,
        first: String,
        capture: String,
        net: RelioCallVerdicts.Net?,
        again: Boolean,
        person: Boolean,
        routeInHal: Boolean,
        host: MicCheck.Host,
    ): Boolean {
        if (net == null) return false
        // A route inside the HAL or a forwarding method carries this phone's own sounds, so it is
        // never checked; the log is written only for microphone layers.
        if (routeInHal || CallFwd.isMethod(method)) {
            if (first in MicPrivacy.LAYERS) {
                log("$method: this phone's microphone can't be checked with this method (it carries this phone's own sounds by design)")
            }
            return false
        }
        if (first !in MicPrivacy.LAYERS) return false
        val left = found
        // Once a check found SILENT, nothing better can be found, so no more checks run.
        if (left == MicPrivacy.Say.SILENT) return false
        // Not checked again once this method was checked or any check stayed unknown.
        if (all.any { it.method == method || MicCheck.say(it.done) == MicPrivacy.Say.UNKNOWN }) {
            return false
        }
        if (app.hub.audio.mic == MicPath.Setting.OPEN) return false
        val route = CallSoundRoute.now(app)
        // When the device state can't be read, onDevice answers true and the check is skipped.
        if (route == CallSoundRoute.HEADSET || onDevice()) {
            log("$method: this phone's own microphone is not in a call that is on a headset: not checked")
            return false
        }
        // A forced check ([again]) runs even when the live fact already says SILENT.
        if (
            !again &&
            MicPrivacy.Live.fact(app, net, method, first, route) ==
            MicFact.SILENT
        ) {
            return false
        }

        if (!host.time()) {
            log("$method: this phone's microphone was not checked (no time left in the call)")
            return false
        }
        val order = MicLadder.cells(CallAudio.silence, CallSoundMethods.mediatek(), method)
        val others = MicCheck.others(order, first, CallSoundMethods.rungStates(app, net, method))
        // A tone is needed only when a Telecom rung is in the ladder.
        val needsTone = order.any { it.rung == MicLadder.Rung.TELECOM }

        val flow = MicCheck.Flow(first, others, needsTone)
        val up = MediaUp(app)
        val low = if (person) CallLow(app) else null
        // The finally block undoes CallLow before MediaUp, the reverse of setup, even when the
        // check throws; nothing is kept in that case.
        val done = try {
            MicCheck.run(host, flow, "$name: $method")
        } finally {
            low?.back()
            up.back()
        }
        all.add(
            Checked(
                method, first, capture, done, person,
                // The route is only kept when it did not change during the check.
                on = route.takeIf { it == CallSoundRoute.now(app) && !onDevice() } ?: CallSoundRoute.UNKNOWN,
            ),
        )
        return true
    }

    private fun onDevice(): Boolean = runCatching { AirPlan.onDevice(app) }.getOrDefault(true)

    /** Stores an evidence row for every row each check produced. */
    fun record(
        net: RelioCallVerdicts.Net,
        trusted: Boolean,
        heard: Set<String>,
        at: Long,
        l: Long,
        call: Long,
    ) {
        val store = CallSoundMethods.store(app)
        for (i in all) {
            for ((outcome, rowMethod, activation) in
                MicCheck.rows(i.done, i.first, trusted && heard.contains(i.method), i.person)) {
                val listener = if (i.person) Listener.HOLD else Listener.IPHONE_MIC
                val context = CallSoundMethods.context(net).copy(dir = "out")
                // Rows from the check itself carry the checked-on route and no listener; other
                // rows carry their activation and the listener.
                MethodEvidence.record(
                    store,
                    MicPrivacy.row(at, context, net.rat, i.method, rowMethod, i.capture,
                        outcome,
                        if (activation == "mic-check") MicPrivacy.checkedOn(i.on) else activation,
                        l,
                        call,
                        if (activation == "mic-check") "" else listener.wire),
                )
            }
        }
    }

    /** Attaches what was learned to the last result of each checked method. */
    fun report(
        results: List<FieldTest.Result>,
        trusted: Boolean,
        heard: Set<String>,
        net: RelioCallVerdicts.Net?,
    ): List<FieldTest.Result> {
        // With no checks, the caller's list comes back as is, not copied.
        if (all.isEmpty()) return results
        val list = results.toMutableList()
        for (i in all) {
            // Only the last result of a method takes the evidence; methods without a result are
            // skipped.
            val row = list.indexOfLast { it.method == i.method }
            if (row < 0) continue
            // Older evidence stays first and the list is cut at 8 entries, so new entries past
            // that are lost. Route-backed evidence needs a known domain and an unchanged route.
            list[row] = list[row].copy(
                evidence = (list[row].evidence +
                    MicCheck.evidence(i.done, MicCheck.dropped(trusted, heard.contains(i.method)),
                        net?.domainKnown == true && i.on != CallSoundRoute.UNKNOWN)).take(8),
            )
        }
        return list
    }

    companion object {
        const val CHECK_MS = 70_000L
        const val LAYER_MS = 4_000L
        const val REDIRECT_MS = 12_000L
        const val ROUND_MS = 26_000L

        /**
         * The order used by [found]: earlier means better.
         */
        private val BEST_FIRST =
            listOf(
                MicPrivacy.Say.SILENT,
                MicPrivacy.Say.CANT,
                MicPrivacy.Say.HEARD,
                MicPrivacy.Say.UNKNOWN,
            )

        /** Time left after the reserve and, when given, the downlink need plus its settle time. */
        fun spare(left: Long, reserve: Long, downNeed: Long?): Long =
            left - reserve - (downNeed?.let { it + 12_000L } ?: 0L)

        /**
         * Whether the microphone state [m] shows layer [l]; an empty layer always
         * matches, and the redirect layer must also be on.
         */
        fun isIn(m: JSONObject?, l: String): Boolean =
            m != null && when {
                l == "" -> true
                // Any other layer only needs a matching name; a null state never matches.
                l != MicPrivacy.REDIRECT -> m.optString("layer") == l
                else -> m.optString("layer") == l && m.optString("state") == "on"
            }

        /** Asks for the Telecom uplink mic mute to be turned on or off. */
        fun wantsMute(on: Boolean): JSONObject =
            JSONObject().put("uplink", JSONObject().put("telecomMicMute", on))
    }
}
