package com.ralvotec.relio

import app.tether.core.Message
import app.tether.core.ext.ExtensionHost
import app.tether.core.ext.ExtensionLink
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension
import org.json.JSONObject

/**
 * The Records extension (`x.com.ralvotec.relio.records`) over TETHER: the
 * phone half of central-remembers records. The `GET`/`PUT`/`DELETE` verbs are
 * answered inline. `backend` is a late-binding lambda; the book answers only
 * for a real (non-dry) session, while no call is in progress, and when the link
 * names its paired central.
 */
internal class RelioRecordsExtension(
    private val backend: () -> Backend?,
) : TetherExtension {
    /** What the extension needs from the live backend. */
    internal interface Backend {
        val book: RecordsBook

        /** The paired central for this link, or null when it may not speak records. */
        fun central(link: ExtensionLink): String?

        fun log(line: String) {}
    }

    override val id = ID

    override val versions = listOf(VERSION)

    override val types = setOf(GET, PUT, DELETE)

    /**
     * Volatile, so statusChanged on another thread sees the latest start or stop.
     */
    @Volatile
    private var host: ExtensionHost? = null

    override fun start(host: ExtensionHost) {
        this.host = host
    }

    override fun stop() {
        host = null
    }

    override fun onMessage(session: ExtensionSession, message: Message) {
        // Only requests get an answer. A message with no id cannot be replied to, and one carrying
        // re is itself a reply.
        if (message.id == null || message.re != null) return
        val body =
            try {
                answer(session, message)
            } catch (e: Exception) {
                // A failure answers as a refusal rather than no answer.
                backend()?.log("records: ${message.t} failed: ${e.javaClass.simpleName}")
                RecordsBook.refusal("unavailable")
            }
        session.reply(message, body)
    }

    private fun answer(
        session: ExtensionSession,
        message: Message,
    ): JSONObject {
        // A dry (test) session never touches storage.
        if (session.dry) return RecordsBook.refusal("test-client")
        // No records traffic, read or write, while a call is in progress.
        if (session.link.inCall) return RecordsBook.refusal("busy")
        // A body without "v" counts as version 1, so it is accepted.
        if (message.b.optInt("v", 1) != VERSION) return RecordsBook.refusal("bad-request")
        val live = backend() ?: return RecordsBook.refusal("unavailable")
        // Gated per call: refuse the instant the link stops naming the paired
        // central, so an unpaired phone or a forged link never reads another
        // central's records.
        val central = live.central(session.link) ?: return RecordsBook.refusal("unpaired")
        // Deletion goes through put with delete = true, so a delete shares the write path and
        // its checks.
        return when (message.t) {
            GET -> live.book.get(central, message.b)
            PUT -> live.book.put(central, message.b, delete = false)
            DELETE -> live.book.put(central, message.b, delete = true)
            else -> RecordsBook.refusal("bad-request")
        }
    }

    /**
     * Null while no backend is bound; otherwise it carries the book's current rev.
     */
    override fun status(): JSONObject? =
        backend()?.let { JSONObject().put("rev", it.book.rev()) }

    /** The book's rev moved: ask the host to push a fresh status. */
    fun statusChanged() {
        host?.statusChanged()
    }

    companion object {
        const val ID = "x.com.ralvotec.relio.records"
        const val VERSION = 1

        /** Message types: the extension id plus a verb. */
        const val GET = "x.com.ralvotec.relio.records.get"
        const val PUT = "x.com.ralvotec.relio.records.put"
        const val DELETE = "x.com.ralvotec.relio.records.delete"
    }
}
