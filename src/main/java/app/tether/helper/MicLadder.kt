package app.tether.helper

import app.tether.helper.CallAudio.Silence
import org.json.JSONException
import org.json.JSONObject

// The mic-mute escalation, as data and a pure picker: which layer to close for a call, given the
// platform, the route and the remembered probe verdicts.
object MicLadder {

    /**
     * The Telecom basis on Qualcomm comes from the route; unlisted routes give UNKNOWN.
     */
    private fun qualcommTelecom(route: String): Basis {
        return when (route) {
            "telephony_tx", "direct", "qcom_incall" -> Basis.SOURCE
            "redirect_track", "intercept" -> Basis.KILLS
            else -> Basis.UNKNOWN
        }
    }

    // The ladder's cells for this platform and route, lowest rung first; no route means no cells.
    fun cells(silence: Silence, mediatekSoc: Boolean, route: String?): List<Cell> {
        if (route == null) return emptyList()
        // MediaTek and Samsung platforms handle a MediaTek SoC in their own branches below.
        if (mediatekSoc && silence != Silence.MEDIATEK && silence != Silence.SAMSUNG) {
            // A MediaTek SoC on any other platform: only the Telecom mute, which kills the uplink.
            return listOf(Cell(Rung.TELECOM, Basis.KILLS))
        }
        return when (silence) {
            // The vendor cell only where the platform has vendor mic keys; its basis is unknown on
            // the mtk_bgs route.
            Silence.MEDIATEK -> listOfNotNull(
                Cell(Rung.VENDOR, if (route == "mtk_bgs") Basis.UNKNOWN else Basis.SOURCE)
                    .takeIf { silence.vendorMicKeys },
                Cell(Rung.TELECOM, Basis.KILLS),
            )
            Silence.SAMSUNG -> if (mediatekSoc) listOf(
                // On a MediaTek SoC the vendor key is proven on call-forwarding routes.
                Cell(Rung.VENDOR, if (CallFwd.isMethod(route)) Basis.PROVEN else Basis.SOURCE),
                Cell(Rung.TELECOM, Basis.KILLS),
            ) else listOf(
                // Otherwise the vendor key is proven on every route but direct and call forwarding.
                Cell(Rung.VENDOR, if (route != "direct" && !CallFwd.isMethod(route)) Basis.PROVEN else Basis.SOURCE),
                Cell(Rung.TELECOM, Basis.UNKNOWN),
            )
            // No vendor mic cell on Qualcomm; the Telecom mute's basis depends on the route.
            Silence.QUALCOMM,
            Silence.SAMSUNG_QUALCOMM -> listOf(Cell(Rung.TELECOM, qualcommTelecom(route)))
            // An unrecognized platform: only the Telecom mute, with no known basis.
            Silence.OTHER -> listOf(Cell(Rung.TELECOM, Basis.UNKNOWN))
        }
    }

    // Cells known to kill the uplink are dropped unless memory proved them; a forced rung is taken if
    // it is open or on the ladder, else the best-ranked rung memory doesn't skip, else the mic stays open.
    fun pick(silence: Silence, mediatekSoc: Boolean, route: String?,
             memory: Map<Rung, State>, forced: Rung? = null,
             facts: Map<String, MicFact> = emptyMap(),
             checkable: Boolean = false): Pick {
        val ladder = cells(silence, mediatekSoc, route)
        // The full ladder is kept apart from this filtered list, so a forced or picked rung still
        // reports its basis even after its cell was dropped here.
        val cells = ladder.filterNot { it.basis == Basis.KILLS && memory[it.rung] != State.PROVEN }
        val rungOrder = cells.map { it.rung } + Rung.OPEN
        // A forced rung that was filtered out of the order is placed past its end.
        if (forced != null && (forced == Rung.OPEN || ladder.any { it.rung == forced })) {
            // OPEN is always in the order, so only a forced mute rung that was filtered out can
            // get an index equal to the size.
            val index = rungOrder.indexOf(forced).takeIf { it >= 0 } ?: rungOrder.size
            return Pick(forced, index, memory[forced] == State.PROVEN, null,
                ladder.find { it.rung == forced }?.basis, rungOrder, pickFact(facts, forced))
        }
        // The lowest-ranked rung memory doesn't skip; the first one wins a tie.
        cells.filter { memory[it.rung]?.skipped != true }
            .minByOrNull { MicFacts.rank(memory[it.rung] == State.PROVEN, pickFact(facts, it.rung), checkable) }
            ?.let { return pickAt(rungOrder, memory, ladder, facts, it.rung,
                if (pickFact(facts, it.rung) == MicFact.HEARD) Why.MIC_HEARD else null) }
        // With no route there is nothing to probe, so OPEN is picked with no reason and probeRung
        // returns null.
        if (route == null) return pickAt(rungOrder, memory, ladder, facts, Rung.OPEN, reason = null)
        // A non-null route always gives at least one cell, so an empty filtered list means every
        // cell was dropped as KILLS; otherwise the surviving cells were all skipped by memory.
        val reason = if (cells.isEmpty() && ladder.isNotEmpty()) Why.MUTE_SILENCES else Why.MUTE_FAILED
        return pickAt(rungOrder, memory, ladder, facts, Rung.OPEN, reason = reason)
    }

    // An open rung always counts as heard; a muted one takes its fact from the map.
    private fun pickFact(facts: Map<String, MicFact>, rung: Rung): MicFact =
        if (rung.muted) facts[rung.wire] ?: MicFact.UNKNOWN else MicFact.HEARD

    /**
     * OPEN is the last entry of the order, so an open pick has index equal to the order's size
     * minus one.
     */
    private fun pickAt(ladder: List<Rung>, memory: Map<Rung, State>, cells: List<Cell>,
                       facts: Map<String, MicFact>, rung: Rung, reason: Why?): Pick =
        Pick(rung, ladder.indexOf(rung), memory[rung] == State.PROVEN, reason,
            basis = cells.find { it.rung == rung }?.basis, ladder = ladder, fact = pickFact(facts, rung))

    // Only an open pick with a reason probes, and it probes the first rung of the ladder.
    fun probeRung(silence: Silence, mediatekSoc: Boolean, route: String?, pick: Pick): Rung? =
        if (route != null && pick.rung == Rung.OPEN && pick.why != null)
            /**
             * This probes the lowest rung of the unfiltered ladder, even when that cell was
             * dropped as KILLS.
             */
            cells(silence, mediatekSoc, route).firstOrNull()?.rung else null

    // Whether a check can prove a close on this rung; never on a MediaTek SoC.
    fun checkProves(silence: Silence, mediatekSoc: Boolean, rung: Rung?): Boolean =
        !mediatekSoc && when (rung) {
            // Only platforms with vendor mic keys can prove a vendor close.
            Rung.VENDOR -> silence.vendorMicKeys
            // A Telecom mute that kills the uplink silences the voice, so a check cannot prove it.
            Rung.TELECOM -> !silence.telecomMuteKillsUplink
            Rung.OPEN, null -> false
        }

    /**
     * Only an unproven mute is worth checking, and never in a test run.
     */
    fun wantsCheck(pick: Pick, route: String?, mediatekSoc: Boolean, blind: Boolean, test: Boolean): Boolean =
        pick.rung.muted && !pick.proven && checkable(route, mediatekSoc, blind) && !test

    // A check needs a non-MediaTek SoC, a route that isn't call forwarding, and not being blind.
    fun checkable(route: String?, mediatekSoc: Boolean, blind: Boolean): Boolean =
        !mediatekSoc && !CallFwd.isMethod(route) && !blind

    // The pre-memory default: the vendor mic key if there is one, else the Telecom mute.
    fun legacyRung(silence: Silence): Rung =
        if (CallAudio.micKey(silence, true) != null) Rung.VENDOR else Rung.TELECOM

    // Memory serializes as {conv: {rung: state}}; only muted rungs with a known state are kept.
    fun memoryOf(o: JSONObject?): Map<String, Map<Rung, State>> {
        if (o == null) return emptyMap()
        val out = LinkedHashMap<String, Map<Rung, State>>()
        for (conv in o.keys()) {
            val cells = o.optJSONObject(conv) ?: continue
            val tiers = LinkedHashMap<Rung, State>()
            for (wire in cells.keys()) {
                val rung = Rung.of(wire) ?: continue
                // OPEN is never remembered; only mute rungs carry a verdict.
                if (!rung.muted) continue
                // A missing or unrecognized state string leaves this rung out instead of failing
                // the whole map.
                tiers[rung] = State.of(cells.optString(wire)) ?: continue
            }
            // Conversations with no usable rung are dropped, matching memoryJson, which writes no
            // empty objects.
            if (tiers.isNotEmpty()) out[conv] = tiers
        }
        return out
    }

    /**
     * org.json's put declares JSONException, so it is passed on to callers.
     */
    @Throws(JSONException::class)
    fun memoryJson(m: Map<String, Map<Rung, State>>): JSONObject = JSONObject().also { root ->
        m.forEach { (conv, tiers) ->
            if (tiers.isNotEmpty()) root.put(conv, JSONObject().apply {
                tiers.forEach { (rung, state) -> put(rung.wire, state.wire) }
            })
        }
    }

    // Panel text for the mic path.
    fun note(pick: Pick, direct: Boolean, route: String?): String = buildString {
        // The direct prefix is added before any mic text, whatever the pick.
        if (direct) append("direct profile: no redirect mode; ")
        append(
            if (route == null) "no uplink injection opened: mic open, " +
                "so the far end hears this phone's own mic rather than nothing"
            else if (pick.rung == Rung.VENDOR) "this phone's microphone asked to be silent by the vendor's mic-source key" + proofText(pick)
            else if (pick.rung == Rung.TELECOM) "this phone's microphone asked to be silent by Android's mic mute (through RELIO's call service)" + proofText(pick)
            else if (pick.why == Why.MUTE_SILENCES)
                "this phone's microphone stays in the call: every mute it has is known to silence the iPhone's voice with " +
                    "$route (a Call Sound test can try one)"
            else "this phone's microphone stays in the call: every mute it has silenced the iPhone's " +
                "voice here with $route (last resort; a Call Sound test can try again)")
    }

    // Whether the picked rung is proven, else its basis and place on the ladder, plus the MicFacts verdict.
    private fun proofText(p: Pick): String {
        val proof = if (p.proven) "heard with it here"
            else "not heard with it here yet: ${p.basis?.wire ?: "unknown"}; " +
                "rung ${p.index + 1} of ${p.ladder.size}"
        return " (the iPhone's voice: $proof; ${MicFacts.text(p.fact)})"
    }

    // Why the pick landed where it did.
    enum class Why(val wire: String) {
        MUTE_FAILED("mute-failed"),        // the mic stays open: the mutes on the ladder were skipped
        MUTE_SILENCES("mute-silences"),    // the mic stays open: every mute is known to silence the voice
        MIC_HEARD("mic-heard"),            // the picked rung's fact is HEARD
    }

    /**
     * The wire strings are the keys in the memory JSON and in the fact map.
     */
    enum class Rung(val wire: String, val layer: MicPath.Layer) {
        VENDOR("vendor-mute", MicPath.Layer.VENDOR_MUTE),
        TELECOM("telecom-mute", MicPath.Layer.TELECOM_MUTE),
        OPEN("open", MicPath.Layer.OPEN);
        val muted: Boolean get() = this != OPEN
        companion object {
            /**
             * Unknown wire strings give null, so callers can skip them.
             */
            fun of(wire: String): Rung? = entries.find { it.wire == wire }
        }
    }

    // A rung's remembered probe verdict; anything but PROVEN is skipped by the picker.
    enum class State(val wire: String) {
        PROVEN("proven"),
        FAILED("failed"),
        SUSPECT("suspect"),
        ;
        /**
         * FAILED and SUSPECT are both skipped; a rung with no memory entry is not skipped.
         */
        val skipped: Boolean get() = this != PROVEN
        companion object {
            fun of(wire: String): State? = entries.find { it.wire == wire }
        }
    }

    data class Cell(val rung: Rung, val basis: Basis)

    // basis is null when the picked rung has no cell on the ladder; ladder is the rung order the
    // index points into.
    data class Pick(val rung: Rung, val index: Int, val proven: Boolean, val why: Why?, val basis: Basis?, val ladder: List<Rung>, val fact: MicFact = MicFact.UNKNOWN) {
        /**
         * Exactly one mute flag is set for a mute rung and none for OPEN; the check flag is never
         * set on OPEN.
         */
        fun plan(check: Boolean): LocalMutes.Plan = LocalMutes.Plan(
            rung == Rung.VENDOR,
            rung == Rung.TELECOM,
            check && rung.muted)

        // The iPhone's voice survives unless the rung is known to kill it and memory hasn't proved it.
        val keepsVoice: Boolean get() = basis != Basis.KILLS || proven
    }

    enum class Basis(val wire: String) {
        PROVEN("proven"),       // known to keep the iPhone's voice
        SOURCE("source"),       // expected to keep it
        UNKNOWN("unknown"),     // nothing known
        KILLS("kills"),         // known to kill the iPhone's voice
    }
}
