package com.ralvotec.relio

import org.json.JSONObject

/**
 * SIM PIN requests: validates a request, hands it to the privileged [helper] and passes back only
 * the listed fields of the helper's answer.
 */
object RelioSimPin {

    private val OPS = setOf("state", "lock", "change")

    /** Returns [v] when it is a PIN of 4 to 8 digits, else null. */
    private fun pin(v: Any?): String? {
        val s = v as? String ?: return null
        // Only a String is accepted, so a PIN sent as a JSON number is refused and leading zeros
        // survive. Digits are ASCII only.
        return s.takeIf { it.length in 4..8 && it.all { c -> c in '0'..'9' } }
    }

    private fun refuse(why: String) = JSONObject().put("ok", false).put("why", why)

    /** Validates a SIM PIN request and runs it through [helper]. `state` needs no PIN; `lock` and
     *  `change` need the current PIN and are refused during a call. */
    fun answer(
        body: JSONObject,
        dry: Boolean,
        inCall: Boolean,
        helper: (JSONObject) -> JSONObject?
    ): JSONObject {
        // A dry run is refused before any validation, so the helper is never reached.
        if (dry) return refuse("dry")
        val op = body.optString("op").takeIf { it in OPS } ?: return refuse("bad-request")
        // Only slots 0 and 1 pass. A non-number such as "1" is refused, and a fraction like 1.7
        // truncates to 1.
        val slot = (body.opt("slot") as? Number)?.toInt()?.takeIf { it in 0..1 }
            ?: return refuse("bad-request")
        val sub = (body.opt("sub") as? Number)?.toInt()?.takeIf { it in 0..99999 }
            ?: return refuse("bad-request")

        val req = JSONObject().put("what", "simpin").put("op", op).put("slot", slot).put("sub", sub)
        if (op != "state") {
            // Changing the lock is refused while a call is up, before the PIN is checked.
            if (inCall) return refuse("in-call")
            // Every refusal inside this block returns before the helper runs. `lock` also needs a
            // Boolean `on`, and `change` needs a valid `new` PIN.
            req.put("pin", pin(body.opt("pin")) ?: return refuse("bad-request")).also {
                if (op == "lock") req.put("on", body.opt("on") as? Boolean ?: return refuse("bad-request"))
                if (op == "change") req.put("new", pin(body.opt("new")) ?: return refuse("bad-request"))
            }
        }

        val r = helper(req) ?: return refuse("helper")
        val out = JSONObject().put("ok", r.optBoolean("ok"))
        // Only these keys are copied from the helper's answer. Anything else it returns is
        // dropped.
        for (k in listOf("why", "slot", "sub", "enabled", "state", "tries")) {
            r.opt(k)?.let { out.put(k, it) }
        }
        // A failure always carries a reason, so the journal never prints an empty "refused ()".
        if (!out.optBoolean("ok") && !out.has("why")) out.put("why", "failed")
        return out
    }

    /** The journal line for a run: the op, the SIM number and the result. The PIN is never
     *  included. */
    fun journal(body: JSONObject, answer: JSONObject): String {
        val op = body.optString("op")
        // Slot 0 is shown as SIM 1.
        val n = body.optInt("slot") + 1
        return "SIM PIN: " + when (op) {
            "lock" -> "lock ${if (body.optBoolean("on")) "on" else "off"}"
            else -> op
        } + " for SIM $n: " + if (answer.optBoolean("ok"))
            "lock is ${if (answer.optBoolean("enabled")) "on" else "off"}"
        else "refused (${answer.optString("why")}${if (answer.has("tries")) ", ${answer.optInt("tries")} tries left" else ""})"
    }
}
