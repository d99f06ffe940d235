/*
 * Pure functions and constants decide which centrals receive each event kind and how a paused
 * central answers incoming requests. New events go to the centrals picked by the target filters.
 * Before a queued event is sent, expired drops rows that are stale or stamped too far ahead, and
 * keep re-checks the event against fresh Facts. outcome then sorts the response code into sent,
 * refused or retried. While a central is paused, refusedWhilePaused screens message types, and
 * pausedAnswer supplies the reply type and body for those it covers.
 */
package com.ralvotec.relio

import org.json.JSONArray
import org.json.JSONObject

// Pure delivery and pause rules for the backlog relay.
object RelioPushRules {
    const val SMS = "sms"
    const val CALL = "call"
    const val BATTERY = "low_battery"
    const val MMS = "mms"
    const val PAUSED_ERROR = "paused"

    /**
     * MMS stays a kind of its own here even though relayKind sends it on as SMS.
     */
    val KINDS = setOf(SMS, CALL, BATTERY, MMS)

    // MMS events are relayed as SMS.
    fun relayKind(kind: String): String = if (kind == MMS) SMS else kind

    // How long a queued event of each kind stays relayable.
    fun lifetimeMs(kind: String): Long = when (kind) {
        // Worked example for expired: a call created at 0 is still live at now 15_000 and expired
        // at 15_001. Any row created at 200_000 is already expired at now 0, because it lies more
        // than 120_000 ms ahead.
        CALL -> 15_000L
        BATTERY -> 60L * 60L * 1000L
        else -> 24L * 60L * 60L * 1000L
    }

    // Also expires rows stamped more than two minutes in the future.
    fun expired(kind: String, created: Long, now: Long): Boolean =
        now - created > lifetimeMs(kind) || created - now > 2L * 60L * 1000L

    /**
     * isLetterOrDigit alone would accept non-ASCII letters such as 'é', so the code < 128 check
     * limits ids to ASCII letters, digits, '_' and '-'. An empty id is rejected.
     */
    fun validEventId(id: String): Boolean = id.length in 1..100 &&
        id.all { (it.isLetterOrDigit() && it.code < 128) || it == '_' || it == '-' }

    data class Central(
        val key: String,
        val hasSecret: Boolean,
        val messages: Boolean,
        val lowBattery: Boolean,
        val paused: Boolean,
    )

    /**
     * The defaults make an SMS keepable, make a call keepable while ringing, and make a battery
     * event never kept unless episode is given.
     */
    data class Facts(
        val central: Central?,
        val linked: Boolean,
        val smsQuiet: Boolean = false,
        val callRinging: Boolean = true,
        val episode: String? = null,
    )

    /**
     * A central whose key is in linked is skipped, and so is any central without a secret, any
     * paused central and any with messages off.
     */
    fun smsTargets(centrals: List<Central>, linked: Set<String>): List<Central> =
        centrals.filter { it.hasSecret && !it.paused && it.messages && it.key !in linked }

    /**
     * Unlike SMS targets, the messages flag is ignored here.
     */
    fun callTargets(centrals: List<Central>, linked: Set<String>): List<Central> =
        centrals.filter { it.hasSecret && !it.paused && it.key !in linked }

    /**
     * The linked set plays no part in battery targets.
     */
    fun batteryTargets(centrals: List<Central>): List<Central> =
        centrals.filter { it.hasSecret && !it.paused && it.lowBattery }

    // Re-checks whether a queued event should still be relayed to its central.
    fun keep(kind: String, id: String, f: Facts): Boolean {
        // A central that is gone, has no secret or is paused never keeps an event, whatever its
        // kind.
        val central = f.central ?: return false
        if (!central.hasSecret || central.paused) return false
        return when (kind) {
            SMS, MMS -> central.messages && !f.linked && !f.smsQuiet
            CALL -> !f.linked && f.callRinging
            // A battery event is kept only while its id equals the current episode. With episode
            // null this never matches, since id is non-null.
            BATTERY -> central.lowBattery && id == f.episode
            else -> false
        }
    }

    // Any status other than 202 or an explicit refusal is retried.
    enum class Outcome { SENT, REFUSED, RETRY }

    /**
     * For example, 202 gives SENT, 409 gives REFUSED, and 429 or 500 gives RETRY.
     */
    fun outcome(code: Int): Outcome = when (code) {
        202 -> Outcome.SENT
        400, 401, 409, 413 -> Outcome.REFUSED
        else -> Outcome.RETRY
    }

    /**
     * A listed type gets its matching reply type and a new body that carries err "paused". Any
     * other type, including the allowed ones, yields null.
     */
    fun pausedAnswer(t: String): Pair<String, JSONObject>? = when (t) {
        "lists.set" -> "lists" to JSONObject().put("err", PAUSED_ERROR)
        "contact.update" -> "contact.result" to
            JSONObject().put("ok", false).put("err", PAUSED_ERROR)
        "contact.star" -> "contact.result" to
            JSONObject().put("ok", false).put("err", PAUSED_ERROR)
        "contact.add" -> "contact.result" to
            JSONObject().put("ok", false).put("err", PAUSED_ERROR)
        "calls.delete" -> "calls.deleted" to
            JSONObject().put("ok", false).put("ids", JSONArray()).put("err", PAUSED_ERROR)
        "sms.delete" -> "sms.deleted" to
            JSONObject().put("ok", false).put("ids", JSONArray()).put("err", PAUSED_ERROR)
        "sms.send" -> "sms.result" to
            JSONObject().put("ok", false).put("state", "failed").put("err", PAUSED_ERROR)
        "sms.schedule" -> "sms.scheduled" to
            JSONObject().put("items", JSONArray()).put("err", PAUSED_ERROR)
        "sms.unschedule" -> "sms.scheduled" to
            JSONObject().put("items", JSONArray()).put("err", PAUSED_ERROR)
        "ussd.send" -> "ussd.result" to
            JSONObject().put("ok", false).put("err", PAUSED_ERROR)
        "ussd.reply" -> "ussd.result" to
            JSONObject().put("ok", false).put("err", PAUSED_ERROR)
        "ringer.set" -> "ringer.result" to
            JSONObject().put("ok", false).put("err", PAUSED_ERROR)
        "phone.find" -> "phone.finding" to
            JSONObject().put("on", false).put("err", PAUSED_ERROR)
        "net.get" -> "net.state" to JSONObject().put("err", PAUSED_ERROR)
        "net.set" -> "net.state" to JSONObject().put("err", PAUSED_ERROR)
        "selftest" -> "selftest.result" to
            JSONObject().put("methods", JSONArray()).put("err", PAUSED_ERROR)
        else -> null
    }

    // While paused, dialing and these call controls are allowed only for an
    // emergency call.
    val EMERGENCY_CALL_CONTROLS = setOf(
        "call.end", "call.reject", "call.hold", "call.dtmf",
    )

    /**
     * emergency is called only for "call.dial" and the four call controls, and those are refused
     * when it returns false. Any other type passes only if it is in ALLOWED_WHILE_PAUSED, so
     * "ping" passes while "sms.send" is refused.
     */
    fun refusedWhilePaused(t: String, emergency: () -> Boolean): Boolean =
        when (t) {
            "call.dial" -> !emergency()
            in EMERGENCY_CALL_CONTROLS -> !emergency()
            else -> t !in ALLOWED_WHILE_PAUSED
        }

    // Types with the "x." prefix belong to extensions.
    fun extensionType(t: String): Boolean = t.startsWith("x.")
    /**
     * The extension ids and the prefs type listed here let those extension messages through while
     * paused.
     */
    val ALLOWED_WHILE_PAUSED = setOf(
        "ping", "pong", "sync",
        "call.dial", "ussd.cancel", "unpair",
        "error",
        RelioPushExtension.ID, RelioPushExtension.SET,
        RelioPushExtension.PAUSE, "x.com.ralvotec.relio.prefs",
    )
}
