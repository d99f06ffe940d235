package com.ralvotec.relio

import app.tether.TetherApp
import app.tether.core.Message
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension
import com.ralvotec.relio.callsound.CallFeedback
import org.json.JSONArray
import org.json.JSONObject

/**
 * Diagnostics over Tether extensions: a peer either asks for a diagnostic
 * bundle or sends the one-tap feedback on a call.
 */
class RelioDiagExtension(private val backend: Backend) : TetherExtension {

    /** The work behind the two messages. */
    interface Backend {
        /** A request for a bundle, or why it was refused. */
        fun request(case: String, trigger: String): JSONObject

        /**
         * These defaults drop the extra argument, so a backend that overrides only the
         * two-argument form ignores both the named call and the peer.
         */
        fun request(case: String, trigger: String, named: DiagPeerCall.Named?): JSONObject =
            request(case, trigger)

        fun request(case: String, trigger: String, peer: String?): JSONObject =
            request(case, trigger)

        /** A named peer call wins; otherwise the linked peer is used. */
        fun request(case: String, trigger: String, named: DiagPeerCall.Named?, peer: String?): JSONObject {
            // When a named call is given, the peer is not passed on.
            if (named != null) return request(case, trigger, named)
            return request(case, trigger, peer)
        }

        /** Submits the feedback tap and, optionally, an iPhone bundle and the questions asked. */
        fun feedback(case: String, answer: String, afterS: Long, iphone: JSONObject?, asked: List<String>?): JSONObject {
            // Without an override, every feedback is refused as "off".
            return JSONObject().put("ok", false).put("why", "off")
        }

        /** True while busy, in which case a feedback is refused. Defaults to false. */
        fun busy(): Boolean = false

        /** The linked peer's identity, if known. */
        fun peer(session: ExtensionSession): String? = null
    }

    override val id: String = ID
    override val versions: List<Int> = listOf(1, 2)
    override val types: Set<String> = setOf(ID, REQUEST, FEEDBACK)

    override fun onMessage(session: ExtensionSession, message: Message) {
        // Replies, errors and messages without an id get no answer, so an answer is never itself
        // answered.
        if (message.re != null || message.t == "error" || message.id == null) return
        // A failing peer lookup is taken as no linked peer rather than refusing the request.
        val peer = runCatching { backend.peer(session) }.getOrNull()
        session.reply(message, answer(message.t, message.b, session.dry, peer))
    }

    /** The reply to a request or feedback message. */
    fun answer(t: String, b: JSONObject, dry: Boolean, peer: String? = null): JSONObject = when (t) {
        FEEDBACK -> feedback(b, dry)
        REQUEST -> {
            val keys = b.keys().asSequence().toSet()
            val case = b.opt("case") as? String
            val trigger = b.opt("trigger") as? String
            when {
                keys.any { it !in REQUEST_KEYS } -> refusal("bad-request")
                !DiagnosticBundle.validId(case) -> refusal("bad-request")
                trigger !in TRIGGERS -> refusal("bad-request")
                else -> {
                    // A body whose named-call fields do not parse is refused as "bad-request".
                    val named = runCatching { DiagPeerCall.Named.of(b) }
                    when {
                        named.isFailure -> refusal("bad-request")
                        // Dry is checked only after validation, so a dry run still reports a
                        // malformed request as "bad-request".
                        dry -> refusal("dry")
                        else -> runCatching { backend.request(case!!, trigger!!, named.getOrNull(), peer) }
                            .getOrElse { refusal("busy") }
                    }
                }
            }
        }
        else -> refusal("bad-request")
    }

    /** A feedback's validation, then its submission. */
    private fun feedback(body: JSONObject, dry: Boolean): JSONObject {
        val keys = body.keys().asSequence().toSet()
        val case = body.opt("case") as? String
        val answer = body.opt("answer") as? String
        // Only a JSON number counts; a missing or non-numeric afterS is taken as 0.
        val afterS = (body.opt("afterS") as? Number)?.toLong() ?: 0L
        val iphone = body.opt("iphone")
        val askedRaw = body.opt("asked")
        // Non-string entries become null, which then fails the QUESTIONS check.
        val asked = (askedRaw as? JSONArray)?.let { array ->
            (0 until array.length()).map { array.opt(it) as? String }
        }
        when {
            keys.any { it !in setOf("case", "answer", "afterS", "iphone", "asked") } -> return refusal("bad-request")
            !DiagnosticBundle.validId(case) -> return refusal("bad-request")
            // Besides the seven answers, "dismissed" is accepted.
            answer !in FEEDBACK_ANSWERS && answer != DISMISSED -> return refusal("bad-request")
            // org.json returns JSONObject.NULL for an explicit null, so "iphone": null is refused
            // rather than treated as absent. The same holds for "asked".
            iphone != null && iphone !is JSONObject -> return refusal("bad-request")
            // At most 86,400 seconds, one day.
            afterS !in 0L..86_400L -> return refusal("bad-request")
            // A present "asked" must be an array of at most two known questions. ["heard",
            // "heard"] passes and reaches the backend as ["heard"].
            askedRaw != null && (asked == null || asked.size > 2 || asked.any { it !in QUESTIONS }) ->
                return refusal("bad-request")
            dry -> return refusal("dry")
        }
        // A failing busy check counts as busy.
        if (runCatching { backend.busy() }.getOrDefault(true)) return refusal("busy")
        return runCatching {
            // A backend failure is reported as "busy", as with a request.
            backend.feedback(case!!, answer!!, afterS, iphone as? JSONObject, asked?.filterNotNull()?.distinct())
        }.getOrElse { refusal("busy") }
    }

    companion object {
        const val ID = "x.com.example.relio.diag"
        const val REQUEST = "x.com.example.relio.diag.request"
        const val FEEDBACK = "x.com.example.relio.diag.feedback"
        const val DISMISSED = "dismissed"

        // The answers' wire names.
        val FEEDBACK_ANSWERS = setOf(
            "clear", "choppy", "up-no", "down-no", "both-no", "one-way", "room")

        /** Questions a feedback may list as asked. */
        val QUESTIONS = setOf("heard", "choppy")

        /** Triggers a request may carry. */
        val TRIGGERS = setOf("manual", "bad-audio")

        /** Keys a request may carry. */
        val REQUEST_KEYS = setOf("case", "trigger") + DiagPeerCall.Named.KEYS

        private fun refusal(why: String): JSONObject = JSONObject().put("ok", false).put("why", why)

        /** A backend over the app's bundle store and call feedback. */
        fun forApp(app: TetherApp): RelioDiagExtension = RelioDiagExtension(object : Backend {
            override fun request(case: String, trigger: String): JSONObject =
                RelioDiagBundles.peerRequest(app, case, trigger)

            override fun request(case: String, trigger: String, named: DiagPeerCall.Named?): JSONObject =
                RelioDiagBundles.peerRequest(app, case, trigger, named)

            override fun request(case: String, trigger: String, peer: String?): JSONObject =
                RelioDiagBundles.peerRequest(app, case, trigger, peer = peer)

            override fun request(case: String, trigger: String, named: DiagPeerCall.Named?, peer: String?): JSONObject =
                RelioDiagBundles.peerRequest(app, case, trigger, named, peer)

            override fun peer(session: ExtensionSession): String? =
                SetupProtocol.hex(app.hub.peerKey(session.link))

            override fun feedback(
                case: String, answer: String, afterS: Long, iphone: JSONObject?, asked: List<String>?
            ): JSONObject =
                RelioCallFeedback.answer(app, case, answer, afterS, CallFeedback.Where.IPHONE, iphone, asked)

            override fun busy(): Boolean = RelioCallReports.busy(app)
        })
    }
}
