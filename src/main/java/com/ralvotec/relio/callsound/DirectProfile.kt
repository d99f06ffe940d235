package com.ralvotec.relio.callsound

import app.tether.helper.DirectPath
import app.tether.helper.MethodOrder

/**
 * Chooses between the direct-path profile and the classic one, and which route leads the
 * method order. Pure functions.
 */
object DirectProfile {

    const val ROUTE = "direct"

    /** The decision and the line the report quotes. `lead` is the route put first (null when
     *  none was chosen), `choppy` the hold rounds the evidence counted and `over` the route it
     *  was preferred over. */
    data class Choice(
        val profile: DirectPath.Profile,
        val why: String,
        val lead: String? = null,
        val choppy: Int = 0,
        val over: String? = null
    ) { val line get() = "profile ${profile.wire} ($why)" }

    /** A lead is usable when it is not `direct` and its route is PROVEN here, or it has choppy
     *  rounds against its rival and its route has not FAILED here. */
    private fun chooseUsable(classes: Map<String, MethodOrder.Klass>, lead: HoldProbe.Lead?) =
        lead != null && lead.route != ROUTE &&
            (classes[lead.route] == MethodOrder.Klass.PROVEN || (lead.choppy > 0 && classes[lead.route] != MethodOrder.Klass.FAILED))

    /** The classic profile; with the `auto` pin and a usable lead that has choppy rounds, that
     *  lead is named to go first. */
    private fun chooseClassic(
        lead: HoldProbe.Lead?,
        pin: String,
        classes: Map<String, MethodOrder.Klass>,
        why: String
    ): Choice {
        if (lead != null) {
            // Only a lead with choppy rounds goes first here: a PROVEN lead with zero choppy
            // rounds still gets the plain classic choice.
            val l = lead.takeIf { pin == "auto" && chooseUsable(classes, it) && it.choppy > 0 }
            if (l != null) return Choice(
                DirectPath.Profile.CLASSIC,
                "$why; ${l.route} first: the hold test heard it in full, ${l.over} choppy in ${l.choppy} hold rounds",
                l.route, l.choppy, l.over
            )
        }
        return Choice(DirectPath.Profile.CLASSIC, why)
    }

    /** direct is the first leg and the carrier. */
    private fun chooseDirect(why: String) = Choice(DirectPath.Profile.DIRECT, why)

    /**
     * This overload always passes a null classicLead, so its classic fallbacks never name a lead.
     */
    fun choose(
        sdk: Int,
        telephonyOut: Boolean?,
        classes: Map<String, MethodOrder.Klass>,
        prior: AudioProfilesFeed.Prior?,
        pin: String,
        holdLead: String? = null
    ): Choice = choose(sdk, telephonyOut, classes, prior, pin, holdLead?.let { HoldProbe.Lead(it, ROUTE) }, null)

    /**
     * The live choice. Below Android 12 or without a Telephony Tx output the profile stays
     * classic; otherwise the owner's pin decides, then a usable hold-test lead, then the
     * route's class here and the audio profiles row.
     */
    fun choose(
        sdk: Int,
        telephonyOut: Boolean?,
        classes: Map<String, MethodOrder.Klass>,
        prior: AudioProfilesFeed.Prior?,
        pin: String,
        lead: HoldProbe.Lead?,
        classicLead: HoldProbe.Lead?
    ): Choice {
        val dc = classes[ROUTE]
        // This is -1 with no prior or with direct absent from inject; a prior then falls through
        // to the class checks below.
        val dOrder = prior?.inject?.indexOf(ROUTE) ?: -1
        // dc is non-null whenever it equals FAILED or LIKELY. The note is added only to the
        // hold-lead reasons.
        val dNote = if (dc == MethodOrder.Klass.FAILED || dc == MethodOrder.Klass.LIKELY) "; direct ${dc!!.wire} here" else ""
        return when {
            // SDK 31 is Android 12. On these two paths the owner's pin is read only inside
            // chooseClassic.
            sdk < 31 -> chooseClassic(classicLead, pin, classes, "Android 11: telephony_tx as before")
            // A null telephonyOut (unknown) does not force classic.
            telephonyOut == false -> chooseClassic(classicLead, pin, classes, "no Telephony Tx output on this phone")
            // Any other pin gives classic with no lead.
            pin != "auto" && pin != ROUTE -> Choice(DirectPath.Profile.CLASSIC, "the owner's choice $pin")
            pin == ROUTE -> chooseDirect("the owner's choice")
            // The choppy case must precede the next branch, which would also match it.
            holdLead(lead, classes) && lead!!.choppy > 0 ->
                Choice(
                    DirectPath.Profile.CLASSIC,
                    "the hold test heard ${lead.route} in full, direct choppy in ${lead.choppy} hold rounds$dNote",
                    lead.route, lead.choppy, ROUTE
                )
            holdLead(lead, classes) ->
                Choice(
                    DirectPath.Profile.CLASSIC,
                    "the hold test heard ${lead!!.route}, not direct$dNote",
                    lead.route, over = ROUTE
                )
            dc == MethodOrder.Klass.FAILED || dc == MethodOrder.Klass.LIKELY ->
                chooseClassic(classicLead, pin, classes, "direct ${dc!!.wire} here")
            // An index above 0 means some route precedes direct in the row, so inject.first() is
            // that route.
            prior != null && dOrder > 0 ->
                chooseClassic(classicLead, pin, classes, "audio profiles row ${prior.row} puts ${prior.inject.first()} before direct")
            prior != null && dOrder == 0 -> chooseDirect("audio profiles row ${prior.row} (${prior.level.wire})")
            dc == MethodOrder.Klass.PROVEN || dc == MethodOrder.Klass.PLAYED -> chooseDirect("it ${dc.wire} here")
            else -> chooseDirect("built-in: first where Telephony Tx can be pinned")
        }
    }

    private fun holdLead(lead: HoldProbe.Lead?, classes: Map<String, MethodOrder.Klass>) =
        lead != null && chooseUsable(classes, lead)

    /** The plan with the choice's lead moved to the front of its order, when that lead is
     *  PROVEN in the plan or backed by choppy rounds. */
    fun sent(plan: AppMethodOrder.Plan?, choice: Choice?): AppMethodOrder.Plan? {
        // With no lead, the plan passes through unchanged.
        val l = choice?.lead ?: return plan
        if (plan == null || (plan.classes[l] != MethodOrder.Klass.PROVEN && choice.choppy == 0)) return plan
        // For example, order [a, b, c] with lead c becomes [c, a, b]; a lead absent from the order
        // is still put in front.
        val order = listOf(l) + plan.order.filter { it != l }
        return plan.copy(order = order)
    }

    /** The route to inject first, if the choice named one. */
    fun injectLead(choice: Choice?) = choice?.lead

    /**
     * The route to lead with: the owner's pin, `direct` for the direct profile, the choice's
     * lead, or else the first PROVEN or PLAYED route of the sent order other than `direct`,
     * unless that one is already in [later]. With [helperLeads] false, a lead with choppy
     * rounds or already in [later] gives none.
     */
    fun first(choice: Choice?, sent: AppMethodOrder.Plan?, pin: String, later: Collection<String> = emptyList(), helperLeads: Boolean = true) = when {
        choice == null -> null
        // Any non-auto pin is returned as it stands, including "direct", whatever the choice says.
        pin != "auto" -> pin
        choice.profile == DirectPath.Profile.DIRECT -> ROUTE
        choice.lead != null ->
            if (helperLeads || (choice.choppy == 0 && choice.lead !in later)) choice.lead else null
        else -> sent?.order?.firstOrNull { it != ROUTE && (sent.classes[it] == MethodOrder.Klass.PROVEN || sent.classes[it] == MethodOrder.Klass.PLAYED) }
            ?.takeIf { it !in later }
    }
}
