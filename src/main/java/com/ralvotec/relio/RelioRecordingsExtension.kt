/*
 * Serves list and delete requests for the recordings extension and hands storage to a Backend that
 * is fetched anew for each message. onMessage answers only requests that carry an id and are not
 * replies. It runs answer, turns a SharedFileStore.Failure into a refusal with that failure's
 * code, and turns any other exception into an "unavailable" refusal after logging it. start and
 * stop hold the host so that statusChanged can prompt it to read status again.
 */
package com.ralvotec.relio

import app.tether.core.Message
import app.tether.core.ext.ExtensionHost
import app.tether.core.ext.ExtensionLink
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension
import org.json.JSONObject

/**
 * The lambda may return null, in which case requests are refused as "unavailable" and status is
 * null.
 */
class RelioRecordingsExtension(
    private val backend: () -> Backend?,
) : TetherExtension {
    interface Backend {
        val recordings: RecordingStore
        fun central(link: ExtensionLink): String?
        fun busy(): Boolean
        fun log(line: String) {}
    }

    @Volatile private var host: ExtensionHost? = null
    override val id: String = ID
    override val versions: List<Int> = listOf(VERSION)
    override val types: Set<String> = setOf(LIST, DELETE)

    override fun onLink(session: ExtensionSession, linked: Boolean) =
        super.onLink(session, linked)

    override fun start(host: ExtensionHost) {
        this.host = host
    }

    override fun stop() {
        host = null
    }

    override fun onMessage(session: ExtensionSession, message: Message) {
        // A message without an id gets no reply.
        message.id ?: return
        // A message that has re set is itself a reply, so it is ignored.
        if (message.re != null) return
        val reply = try {
            answer(session, message)
        } catch (e: SharedFileStore.Failure) {
            RecordsBook.refusal(e.code)
        } catch (e: Exception) {
            backend()?.log("recordings: ${message.t} failed: ${e.javaClass.simpleName}")
            RecordsBook.refusal("unavailable")
        }
        session.reply(message, reply)
    }

    private fun answer(
        session: ExtensionSession,
        m: Message,
    ): JSONObject {
        if (session.dry) return RecordsBook.refusal("test-client")
        // A missing "v" defaults to 1, which equals VERSION, so older clients that omit it pass.
        if (m.b.optInt("v", 1) != VERSION) return RecordsBook.refusal("bad-request")
        val backend = backend() ?: return RecordsBook.refusal("unavailable")
        if (session.link.inCall || backend.busy()) return RecordsBook.refusal("busy")
        val central = backend.central(session.link)
            ?: return RecordsBook.refusal("unpaired")
        return when (m.t) {
            // When RecordsRules.long yields null, "after" falls back to 0, and "db" is passed only
            // if it is a string.
            LIST -> backend.recordings.list(
                central,
                RecordsRules.long(m.b.opt("after")) ?: 0L,
                m.b.opt("db") as? String,
            )
            DELETE -> {
                val recordId = m.b.opt("id") as? String
                    ?: return RecordsBook.refusal("bad-request")
                backend.recordings.delete(
                    central,
                    recordId,
                    RecordsRules.long(m.b.opt("at")) ?: 0L,
                )
                // ok true is sent only if delete returns without throwing. A throw becomes a
                // refusal in onMessage.
                JSONObject().put("ok", true)
            }
            else -> RecordsBook.refusal("bad-request")
        }
    }

    // Reports the recordings revision so clients know when to list again.
    override fun status(): JSONObject? = backend()?.let {
        JSONObject().put("rev", it.recordings.rev())
    }
    /**
     * After stop clears host, this call does nothing.
     */
    fun statusChanged() {
        host?.statusChanged()
    }

    companion object {
        const val ID = "x.com.ralvotec.relio.recordings"
        const val VERSION = 1
        const val LIST = "x.com.ralvotec.relio.recordings.list"
        const val DELETE = "x.com.ralvotec.relio.recordings.delete"
    }
}
