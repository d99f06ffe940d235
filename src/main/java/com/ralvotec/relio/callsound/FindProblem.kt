package com.ralvotec.relio.callsound

import org.json.JSONArray
import org.json.JSONObject

/**
 * "Find the problem": ask the Assistant what is wrong and get a specific
 * answer plus steps that lead to an action inside the app.
 *
 * The request is signed with [ProfileFetch.Signer] over a magic-prefixed
 * line, so a signature over an ask request cannot be reused for anything else.
 */
object FindProblem {

    const val MAGIC = "RELIO-ASK-V1"

    /** Polling timings for a case, in milliseconds. */
    const val KEEP_WAITING_MS = 24 * 60 * 60 * 1000L
    const val GIVE_UP_MS = 150_000L
    const val POLL_MS = 4_000L

    private val CASE = Regex("[0-9a-f]{32}")
    private val TICKET = Regex("[A-Za-z0-9_-]{43}")

    val ACTIONS = setOf(
        "setup", "call-sound", "iphone", "internet",
        "update", "xiaomi", "support", "sound-test"
    )

    val LANGS = listOf(
        "en", "fa", "ar", "tr", "es", "de", "fr", "it", "ur", "zh-Hans"
    )

    // ---- parsing ---------------------------------------------------------

    data class Step(val text: String, val action: String?)

    data class Answer(
        val title: String,
        val explanation: String,
        val cause: String,
        val steps: List<Step>,
        val fixable: Boolean
    ) {
        fun json(): JSONObject {
            val steps = JSONArray()
            for (s in this.steps) {
                // A missing action is written as "none". Parse maps it back to null because "none"
                // is not in ACTIONS, so the answer survives a save and reload.
                steps.put(JSONObject().put("text", s.text).put("action", s.action ?: "none"))
            }
            return JSONObject()
                .put("title", title)
                .put("explanation", explanation)
                .put("cause", cause)
                .put("fixable", fixable)
                .put("steps", steps)
        }

        companion object {
            /** Tolerant: keep what is usable, drop what is not. An answer
             *  without a title or explanation reads as null. */
            fun parse(j: JSONObject?): Answer? {
                val title = j?.optString("title")?.trim().orEmpty()
                val explanation = j?.optString("explanation")?.trim().orEmpty()
                // A null object leaves both strings empty through the safe calls, so this single
                // check covers null, a missing title and a missing explanation.
                if (j == null || title.isEmpty() || explanation.isEmpty()) return null
                val steps = mutableListOf<Step>()
                val arr = j.optJSONArray("steps")
                if (arr != null) {
                    // At most six steps are read, each trimmed and cut to 500 chars. Steps with
                    // empty text are skipped without taking the place of a later step.
                    for (i in 0 until minOf(arr.length(), 6)) {
                        val s = arr.optJSONObject(i) ?: continue
                        val text = s.optString("text").trim().take(500)
                        if (text.isNotEmpty()) {
                            // An unknown or absent action becomes null, so the step is shown as
                            // text with no button.
                            val a = s.optString("action").takeIf { it in ACTIONS }
                            steps.add(Step(text, a))
                        }
                    }
                }
                // A missing cause reads as "unclear" and a missing fixable reads as false.
                return Answer(
                    title = title.take(120),
                    explanation = explanation.take(1200),
                    cause = j.optString("cause", "unclear"),
                    steps = steps,
                    fixable = j.optBoolean("fixable")
                )
            }
        }
    }

    /** The exact bytes signed. */
    fun signedBytes(install: String, nonce: String, case: String, lang: String): ByteArray =
        listOf(MAGIC, install, nonce, case, lang).joinToString("\n").toByteArray()

    fun lang(tag: String?): String {
        val t = tag ?: ""
        // This runs before the two-letter check, since plain "zh" is not in LANGS. "zh-TW" gives
        // "zh-Hans", "fa-IR" gives "fa", and "pt-BR" or null gives "en".
        if (t.startsWith("zh", ignoreCase = true)) return "zh-Hans"
        val l = t.take(2).lowercase()
        return if (l in LANGS) l else "en"
    }

    /**
     * Start (or re-start, for deeper digging) a case. Fetches a nonce, signs,
     * sends. Throws [Refused] on a refusal.
     */
    fun start(
        profile: ProfileFetch.Http,
        ask: ProfileFetch.Http,
        signer: ProfileFetch.Signer,
        install: String,
        case: String,
        lang: String,
        about: String = "help"
    ): String {
        // These checks are local, so a bad case or language is refused before any network call.
        if (!CASE.matches(case) || lang !in LANGS) throw Refused("not-askable")
        if (!signer.hasKey()) throw Refused("attest")

        val (code, body) = profile.post(
            "nonce",
            JSONObject().put("v", 1).put("install", install)
        )
        if (code != 200 || body == null) throw refusal(code, body)
        if (body.optBoolean("attest")) throw Refused("attest")
        // The nonce must be 16 to 64 URL-safe base64 characters, otherwise the reply is treated as
        // malformed.
        val nonce = body.optString("nonce").takeIf { it.matches(Regex("[A-Za-z0-9_-]{16,64}")) }
            ?: throw Refused("bad-answer")

        val sig = ProfileFetch.b64(signer.sign(signedBytes(install, nonce, case, lang)))
        val req = JSONObject()
            .put("v", 1)
            .put("install", install)
            .put("nonce", nonce)
            .put("sig", sig)
            .put("case", case)
            .put("lang", lang)
        // Only a deeper digging names a category: the plain flow sends nothing extra.
        if (about != "help") req.put("about", about)
        val (scode, sbody) = ask.post("start", req)
        if (scode != 200 || sbody == null) throw refusal(scode, sbody)
        return sbody.optString("ticket").takeIf { TICKET.matches(it) }
            ?: throw Refused("bad-answer")
    }

    class Result(val state: String, val answer: Answer?)

    /** One poll. Throws [Refused] when the registry refuses. */
    fun result(ask: ProfileFetch.Http, case: String, ticket: String): Result {
        val (code, body) = ask.post("result", JSONObject().put("v", 1).put("case", case).put("ticket", ticket))
        if (code != 200 || body == null) throw refusal(code, body)
        return when (val state = body.optString("state")) {
            "waiting" -> Result("waiting", null)
            "failed" -> Result("failed", null)
            "done" -> Result("done", Answer.parse(body.optJSONObject("answer")) ?: return Result("failed", null))
            else -> throw Refused("bad-answer:$state".take(32))
        }
    }

    /** Best effort: any error reads as false. */
    fun helped(ask: ProfileFetch.Http, case: String, ticket: String, helped: Boolean): Boolean = runCatching {
        ask.post("helped", JSONObject().put("v", 1).put("case", case).put("ticket", ticket).put("helped", helped)).first == 200
    }.getOrDefault(false)

    class Refused(val code: String) : Exception("ask: $code")

    private fun refusal(code: Int, body: JSONObject?): Refused {
        // The error text is only used when it is 1 to 32 chars of lowercase letters, '_' or '-'.
        // Otherwise the code falls back to the status, as in "http-503".
        val msg = body?.optString("error")?.takeIf { it.matches(Regex("[a-z_-]{1,32}")) }
        return Refused(msg ?: "http-$code")
    }

    // ---- the saved case --------------------------------------------------

    /** What a case leaves on the phone. */
    data class Saved(
        val case: String,
        val ticket: String,
        val state: String,
        val answer: Answer?,
        val helped: Boolean?,
        val at: Long
    ) {
        fun json(): String {
            val j = JSONObject().put("case", case).put("ticket", ticket).put("state", state).put("at", at)
            if (answer != null) j.put("answer", answer.json())
            if (helped != null) j.put("helped", helped)
            return j.toString()
        }

        companion object {
            /**
             * A missing or mistyped key makes getString or getBoolean throw, and the whole save
             * then reads as null.
             */
            fun parse(text: String?): Saved? = runCatching {
                val j = JSONObject(text ?: return null)
                val case = j.getString("case")
                val ticket = j.getString("ticket")
                val state = j.getString("state")
                if (!case.matches(CASE) || !ticket.matches(TICKET)) return null
                if (state !in setOf("waiting", "done", "failed")) return null
                val answer = Answer.parse(j.optJSONObject("answer"))
                // A "done" state with no usable answer cannot show anything: refuse
                // it rather than render an empty "answered" screen.
                if (state == "done" && answer == null) return null
                Saved(
                    case = case,
                    ticket = ticket,
                    state = state,
                    answer = answer,
                    helped = if (j.has("helped")) j.getBoolean("helped") else null,
                    at = j.optLong("at")
                )
            }.getOrNull()
        }
    }

}
