package com.ralvotec.relio

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The message types and rules of the PC↔phone setup window.
 *
 * Every rule here is a pure function over plain data: parsing incoming
 * setup orders, deciding whether an open or prompt is refused, naming the
 * call-sound state, and shaping the status and result documents sent back
 * to the PC.
 */
object SetupProtocol {
    const val ID = "x.com.ralvotec.relio.setup"
    const val OPEN = "x.com.ralvotec.relio.setup.open"
    const val CODE = "x.com.ralvotec.relio.setup.code"
    const val RESULT = "x.com.ralvotec.relio.setup.result"
    const val CANCEL = "x.com.ralvotec.relio.setup.cancel"
    const val PROMPT = "x.com.ralvotec.relio.setup.prompt"
    const val ACTIONS = "x.com.ralvotec.relio.setup.actions"
    const val RING = "x.com.ralvotec.relio.setup.ring"
    const val QR = "x.com.ralvotec.relio.setup.qr"

    const val READY = "ready"
    const val UNSUPPORTED = "unsupported"
    const val PAIRING = "pairing"
    const val NEEDS_PAIRING = "needs-pairing"
    const val NEEDS_WIFI = "needs-wifi"
    const val STARTING = "starting"
    const val NEED_XIAOMI = "xiaomi-security-settings"

    /**
     * ID is the window's own name, not a message type, so it is left out.
     */
    val TYPES = setOf(OPEN, CODE, RESULT, CANCEL, PROMPT, ACTIONS, RING, QR)

    /** Settings pages the panel may ask to open. A page is a semantic name,
     * never a URI or package chosen by the sender. */
    val PAGES = listOf(
        "permissions", "phone-app", "battery", "wifi",
        "call-sound", "xiaomi", "ussd", "autostart", "wifi-trust", "adb-key",
        "usb-debugging")

    /** MIUI-only pages, left out of the open set on other devices. */
    private val XIAOMI_ONLY = setOf("xiaomi", "autostart")

    /** The pages a status document may offer: all of them on MIUI, the
     * MIUI-only ones removed elsewhere. */
    fun openPages(
        miui: Boolean): List<String> = PAGES - if (miui) emptySet() else XIAOMI_ONLY

    /** Copies the status document and adds `open` and up to eight `health`
     * entries, dropping entries from the end until the document fits
     * MAX_STATUS_BYTES. */
    @Throws(JSONException::class)
    fun withHealth(
        v1: JSONObject,
        health: List<Pair<String, Long>>,
        open: List<String>): JSONObject {
        // Round-tripping through text gives a separate object, so the caller's v1 never gains
        // `open` or `health`.
        val out = JSONObject(v1.toString())
        out.put("open", JSONArray(open))
        // each health code is clipped to 24 characters
        var h = health.take(8)
        while (true) {
            out.put("health", JSONArray(h.map { (code, since) ->
                JSONObject().put("code", code.take(24)).put("since", since) }))
            // The loop also stops once every health entry is gone, so a status already over
            // MAX_STATUS_BYTES without health still goes out oversized. The size counts UTF-8
            // bytes, not characters.
            if (out.toString().toByteArray().size <= MAX_STATUS_BYTES || h.isEmpty()) return out
            h = h.dropLast(1) // over the budget: drop the last entry and try again
        }
    }

    /** Advertises what this phone can do, plus the ring state when given. */
    @Throws(JSONException::class)
    fun withCan(body: JSONObject, ring: JSONObject?): JSONObject =
        body.put("can", JSONArray(listOf(CAN_ACTIONS, CAN_RING, CAN_PAIR))).apply {
            // put returns the same object, so this adds to the caller's body rather than a copy.
            if (ring != null) put("ring", ring)
        }

    /** PROMPT is admitted only when every gate says yes. The body must be
     * exactly `{"page": ...}` naming one of the open pages.
     * Order: dry > in-call > needed > cooldown > notifications. */
    fun promptRefusal(
        body: JSONObject, version: Int?, open: List<String>, dry: Boolean, inCall: Boolean,
        needed: (String) -> Boolean, lastAt: Long?, now: Long, notificationsOn: Boolean,
    ): String? = when {
        version == null || version < 2
            || body.keys().asSequence().toSet() != setOf("page")
            || body.opt("page") as? String !in open -> "bad-request"
        dry -> "dry"
        inCall -> "in-call"
        // The cast cannot fail: the first branch already proved page is a string.
        !needed(body.opt("page") as String) -> "not-needed"
        // A negative gap, from a clock step back or a future lastAt, is not too-soon. With lastAt
        // 100_000, now 129_999 is refused and now 130_000 passes.
        lastAt != null && now - lastAt in 0 until PROMPT_EVERY_MS -> "too-soon"
        // offering is a notification, so with notifications off it is refused
        !notificationsOn -> "notifications-off"
        else -> null
    }

    /** The needs that still block setup: once call sound is ready, the
     * Xiaomi security setting no longer does. */
    fun blockers(needs: List<String>, callSound: String): List<String> =
        if (callSound == READY) needs - NEED_XIAOMI else needs

    const val MAX_STATUS_BYTES = 1024
    const val LAST_FOR_MS = 600_000L  // how long a result stays in the status
    const val OPEN_EVERY_MS = 10_000L // between two opens
    const val PROMPT_EVERY_MS = 30_000L // between two prompts

    // --- incoming orders -----------------------------------------------

    fun validWindowId(s: String?): Boolean = s != null && UUID_RE.matches(s)

    /** Dotted-quad IPv4 without leading zeros, each part 0..255. */
    fun validIpv4(s: String?): Boolean {
        val match = s?.let { IPV4_RE.matchEntire(it) } ?: return false
        // The regex allows at most three digits per part, so toInt cannot overflow. 256..999 is
        // rejected only here.
        return match.groupValues.drop(1).all { it.toInt() in 0..255 }
    }

    /**
     * Only lowercase hex is accepted, so an uppercase UUID is refused.
     */
    private val UUID_RE =
        Regex("""^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$""")
    private val CODE_RE = Regex("""^[0-9]{6}$""")
    private val IPV4_RE = Regex(
        """^(0|[1-9][0-9]{0,2})\.(0|[1-9][0-9]{0,2})\.(0|[1-9][0-9]{0,2})\.(0|[1-9][0-9]{0,2})$""")
    private val CODE_KEYS = setOf("window", "code", "ip", "port")

    /** What a well-formed setup.code carries. */
    data class CodeRequest(
        val window: String?, val code: String, val ip: String?, val port: Int?) {
        // The code is the live secret of the wireless debugging dialog.
        // It must never be printed.
        override fun toString() =
            "CodeRequest(window=$window, code=******, hint=${ip != null})"
    }

    /** Strict grammar for setup.code: the pairing code is required, the
     * window id is optional, and the helper-port hint is optional but never
     * half-present. `null` means the whole document is refused — unknown
     * keys are refused too. */
    fun parseCode(b: JSONObject): CodeRequest? {
        val keys = b.keys().asSequence().toSet()
        if (!keys.contains("code") || !CODE_KEYS.containsAll(keys)) return null
        // The hint is all or nothing: ip without port, or port without ip, refuses the document.
        if (keys.contains("ip") != keys.contains("port")) return null
        val window = if (keys.contains("window")) {
            (b.opt("window") as? String)?.takeIf(::validWindowId) ?: return null
        } else null
        val code = (b.opt("code") as? String)?.takeUnless { !CODE_RE.matches(it) }
            ?: return null
        if (!keys.contains("ip")) return CodeRequest(window, code, null, null)
        val ip = (b.opt("ip") as? String)?.takeUnless { !validIpv4(it) } ?: return null
        // org.json hands small numbers back as Int and larger ones as Long. The Long range check
        // comes before toInt so an out-of-range value cannot wrap into range. Doubles such as
        // 8080.0 are refused.
        val port = when (val p = b.opt("port")) {
            is Int -> p
            is Long -> if (p in 1024L..65535L) p.toInt() else return null
            else -> return null
        }
        if (port !in 1024..65535) return null
        return CodeRequest(window, code, ip, port)
    }

    /** The pairing target hint, accepted only when it names one of this
     * phone's own IPv4 addresses and a port in 1024..65535. */
    fun pairTarget(hint: Pair<String, Int>?, own: Set<String>): Pair<String, Int>? =
        if (hint != null && validIpv4(hint.first) && own.contains(hint.first)
            && hint.second in 1024..65535) hint else null

    const val CAN_ACTIONS = "actions"
    const val CAN_RING = "ring"
    const val CAN_PAIR = "pair"

    /** Pure read of `{"start": bool}`. An empty body means stop; any other
     * key set or a non-boolean value is refused (null). */
    fun parseQr(b: JSONObject): Boolean? {
        val keys = b.keys().asSequence().toSet()
        // An empty body is a stop order, not a refusal.
        if (keys == emptySet<String>()) return false
        // A non-boolean value fails the cast and gives null.
        return if (keys == setOf("start")) b.opt("start") as? Boolean else null
    }

    /** Pure read of `{"on": bool}`; anything else is refused (null). */
    fun parseRing(b: JSONObject): Boolean? {
        val keys = b.keys().asSequence().toSet()
        return if (keys == setOf("on")) b.opt("on") as? Boolean else null
    }

    /** Why an open request is refused, or null when it may proceed.
     * Order: dry > ready > unsupported > in-call > cooldown. */
    fun openRefusal(
        dry: Boolean, callSound: String, inCall: Boolean, lastOpenAt: Long, now: Long,
    ): String? = when {
        dry -> "dry"
        callSound == READY -> "ready"
        callSound == UNSUPPORTED -> "unsupported"
        inCall -> "in-call"
        // Zero means no open yet. With lastOpenAt 50_000, now 59_999 is too-soon and now 60_000
        // passes.
        lastOpenAt > 0 && now - lastOpenAt in 0 until OPEN_EVERY_MS -> "too-soon"
        else -> null
    }

    // --- truth ---------------------------------------------------------

    /** The call-sound state: unsupported below SDK 30 or without usable
     * audio; otherwise pairing, ready, needs-pairing, needs-wifi or
     * starting. */
    fun callSound(
        sdk: Int, audioLevel: String, adbPaired: Boolean, helperRunning: Boolean,
        helperWhy: String?, pairing: Boolean, forgotten: Boolean,
    ): String = when {
        // Unsupported wins over every other state, even an ongoing pairing.
        sdk < 30 || audioLevel == "unavailable" || audioLevel == "blocked" -> UNSUPPORTED
        pairing -> PAIRING
        // A running helper counts as ready before paired or forgotten is looked at.
        helperRunning -> READY
        !adbPaired || forgotten -> NEEDS_PAIRING
        helperWhy == "wifi" -> NEEDS_WIFI
        else -> STARTING
    }

    /** True only when the phone has been paired but, with Wi-Fi and
     * wireless debugging on, the helper is down and the last failure says
     * ADB is not connected. */
    fun forgotten(
        adbPaired: Boolean, helperRunning: Boolean, wifi: Boolean, adbWifiOn: Boolean,
        failure: String?): Boolean =
        adbPaired && !helperRunning && wifi && adbWifiOn
            && failure?.contains("adb not connected") == true

    // --- what the PC may see ---------------------------------------------

    /** The setup status document sent to the PC. */
    @Throws(JSONException::class)
    fun status(
        callSound: String, dev: Boolean, window: SetupWindow.Open?, last: Last?,
        grants: Map<String, Boolean>, needs: List<String>, now: Long,
    ): JSONObject = JSONObject().put("v", 1).put("callSound", callSound)
        .put("dev", dev)
        .apply { // window and until always travel together
            if (window != null) {
                put("window", window.id); put("until", window.until) }
        }
        .apply {
            // A result shows for ten minutes after it happened. A result stamped in the future is
            // not shown.
            if (last != null && now - last.at in 0 until LAST_FOR_MS)
                put("last", JSONObject().put("result", last.result).put("at", last.at)
                    .apply {
                        last.why?.let { put("why", it) }
                        last.way?.let { put("way", it) }
                    })
        }
        // at most 16 grants, names clipped to 16 characters
        .put("grants", JSONObject().apply {
            grants.entries.take(16).forEach { (k, v) -> put(k.take(16), v) }
        })
        // at most four needs, each clipped to 40 characters
        .put("needs", JSONArray(needs.take(4).map { it.take(40) }))

    fun resultBody(
        window: String?, result: String, helperRunning: Boolean,
        why: String? = null, way: String? = null, offer: String? = null,
    ): JSONObject =
        JSONObject().put("window", window ?: JSONObject.NULL)
            .put("result", result)
            .put("helper", if (helperRunning) "running" else "stopped")
            .apply {
                if (why != null) put("why", why)
                if (way != null) put("way", way)
                if (offer != null) put("offer", offer)
            }

    /**
     * An offer is exactly eight lowercase hex characters.
     */
    fun validOffer(s: String?): Boolean = s != null && OFFER_RE.matches(s)
    private val OFFER_RE = Regex("""^[0-9a-f]{8}$""")

    /** The last setup result: what happened, when, and optionally why and
     * which way. */
    data class Last(val result: String, val at: Long,
        val why: String? = null, val way: String? = null)

    /**
     * Every byte becomes two lowercase hex digits, so [0x0a, 0xff] gives "0aff". A null key gives
     * null.
     */
    fun hex(key: ByteArray?) = key?.joinToString("") { "%02x".format(it) }
}
