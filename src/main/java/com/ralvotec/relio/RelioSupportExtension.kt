/*
 * Answers Support-room requests that arrive over an extension session. onMessage takes only fresh
 * requests, hands them to answer, turns any exception into an "unavailable" refusal and sends the
 * result back as a reply. answer checks in order: dry session, agreed version, backend present,
 * link paired. Only then does GET return the secret hex and started flag, and STARTED mark the
 * chat started.
 */
package com.ralvotec.relio

import app.tether.TetherApp
import app.tether.core.Message
import app.tether.core.ext.ExtensionLink
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension
import org.json.JSONObject

/** Paired one-shot handoff into the Support chat room. Callers with the wrong protocol version,
 *  wrong pairing, wrong room, or an unavailable backend receive a structured refusal. */
class RelioSupportExtension(
    private val backend: () -> Backend?,
) : TetherExtension {

    interface Backend {
        fun state(): SupportState
        fun paired(link: ExtensionLink): Boolean
    }

    override val id = ID
    override val versions = listOf(VERSION)
    override val types = setOf(GET, STARTED)

    override fun onMessage(session: ExtensionSession, message: Message) {
        // A message without an id cannot be answered, and one with re set is itself a reply, so
        // both are dropped without any reply.
        if (message.id == null || message.re != null) return
        val reply = try {
            answer(session, message)
        } catch (_: Exception) {
            refusal("unavailable")
        }
        session.reply(message, reply)
    }

    private fun answer(session: ExtensionSession, m: Message): JSONObject {
        if (session.dry) return refusal("test-client")
        if (session.version != VERSION) return refusal("not-agreed")
        // The backend is looked up again on every request, and a null result is refused as
        // "unavailable".
        val b = backend() ?: return refusal("unavailable")
        if (!b.paired(session.link)) return refusal("unpaired")
        val state = b.state()
        return when (m.t) {
            GET -> {
                val c = state.credentials()
                JSONObject()
                    .put("ok", true)
                    .put("secret", c.secretHex)
                    .put("started", c.started)
            }

            STARTED -> {
                // The caller must name the room derived from the current secret; a different or
                // absent room is refused before anything is marked.
                if (m.b.optString("room") != state.credentials().room) return refusal("other-room")
                state.markStarted()
                JSONObject().put("ok", true).put("started", true)
            }

            else -> refusal("bad-request")
        }
    }

    companion object {
        const val ID = "x.com.example.relio.support"
        const val VERSION = 1
        const val GET = "$ID.get"
        const val STARTED = "$ID.started"

        fun refusal(code: String): JSONObject = JSONObject().put("ok", false).put("err", code)

        fun forApp(app: TetherApp) = RelioSupportExtension {
            object : Backend {
                override fun state(): SupportState = RelioSupport.state(app)
                /**
                 * Pairing counts as true only when the hub holds a peer key for this link.
                 */
                override fun paired(link: ExtensionLink) = app.hub.peerKey(link) != null
            }
        }
    }
}
