package com.ralvotec.relio

import android.content.Context
import android.telephony.TelephonyManager
import app.tether.core.CallInfo
import org.json.JSONObject

/**
 * Emergency-number rules for outgoing calls, as pure decisions the call activity runs.
 *
 * Everything takes its environment as an argument, so the rules hold off-device.
 */
object EmergencyDial {

    /** Wire values for an emergency call that was placed on the phone. */
    const val ON_PHONE = "phone"
    const val WHERE = "where"

    /** Wire value telling the caller a tap is still needed on the phone. */
    const val NEEDS_TAP = "needsTap"

    private val PLAIN = Regex("""\+?[0-9]{1,15}""")

    /** Numbers treated as emergency numbers when [isEmergency]'s check throws. */
    private val FALLBACK = setOf("112", "911")

    /**
     * The dialable part of [number]: digits (normalized to ASCII) and `+*#`,
     * up to the first `,`. Everything else is skipped.
     */
    fun networkPortion(number: String): String = buildString {
        for (c in number) when {
            // Any Unicode decimal digit becomes its ASCII form here, so '٣' is kept as '3'.
            c.isDigit() -> append('0' + c.digitToInt())
            // Only the part before the first comma counts: "112,1" gives "112".
            c == ',' -> return@buildString
            c in "+*#" -> append(c)
        }
    }

    /**
     * Is this an emergency number according to [check]?
     *
     * If [check] throws, the number is judged against [FALLBACK] instead.
     */
    fun isEmergency(number: String, check: (String) -> Boolean): Boolean {
        val n = networkPortion(number)
        // Only an optional '+' and 1 to 15 digits get checked. An empty result or one with '*' or
        // '#' is never an emergency, and check is not called for it.
        if (!n.matches(PLAIN)) return false
        return try {
            check(n)
        } catch (e: RuntimeException) {
            n in FALLBACK
        }
    }

    /** The platform's record of the local emergency numbers, against a number. */
    fun check(ctx: Context): (String) -> Boolean {
        val app = ctx.applicationContext
        // The service is looked up inside each check. A missing service then fails within check,
        // where isEmergency catches it and falls back.
        return { n ->
            val tm = app.getSystemService(TelephonyManager::class.java)!!
            tm.isEmergencyNumber(n)
        }
    }

    /**
     * Place an outgoing call, or with [dry] only judge it. Unless dry, an emergency
     * number is kept on the phone via [keepOnPhone], any other number calls [claim].
     * [place] returns an error text, or null on success.
     *
     * A successful emergency call reports `where: "phone"`, plus [NEEDS_TAP] when
     * [needsTap] says so.
     */
    fun dial(
        number: String,
        dry: Boolean,
        check: (String) -> Boolean,
        claim: () -> Unit,
        keepOnPhone: () -> Unit,
        place: () -> String?,
        paused: Boolean = false,
        needsTap: () -> Boolean = { false },
    ): JSONObject {
        val emergency = isEmergency(number, check)
        // While paused, a dial the push rules refuse is answered before anything else,
        // so a dry run gives the same answer as a real one.
        if (paused && RelioPushRules.refusedWhilePaused("call.dial") { emergency }) {
            return JSONObject().put("ok", false).put("err", "paused")
        }
        if (!dry) if (emergency) keepOnPhone() else claim()
        val err = place()
        val out = JSONObject().put("ok", err == null)
        if (err != null) out.put("err", err)
        // This is an exact text match, so any change to that error text stops "why" from being
        // set.
        if (err == "another call is going; a second call from the iPhone needs RELIO as the default phone app on Android")
            out.put("why", "second-call")
        if (err == null && emergency) {
            out.put(WHERE, ON_PHONE)
            // needsTap is consulted only for a successful emergency call.
            if (needsTap()) out.put(NEEDS_TAP, true)
        }
        return out
    }

    /** Did RELIO itself dial an emergency number that is still in progress? */
    fun dialedHere(calls: List<CallInfo>, check: (String) -> Boolean): Boolean =
        calls.any { it.dir == "out" && it.state != "ended" && isEmergency(it.num, check) }

    /** Is any call that has not ended with an emergency number? */
    fun anyLive(calls: List<CallInfo>, check: (String) -> Boolean): Boolean =
        calls.any { it.state != "ended" && isEmergency(it.num, check) }
}
