package com.ralvotec.relio

import app.tether.core.Message
import app.tether.core.ext.ExtensionHost
import app.tether.core.ext.ExtensionLink
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension
import org.json.JSONObject
import java.util.Base64

/**
 * Relio's MMS extension: answers list, part and read requests from a linked peer.
 *
 * Every request is treated as hostile even though it arrives with a valid token:
 *  - fields are read with `opt` and validated by hand, because `org.json`'s `getX` throws on the
 *    wrong type;
 *  - MMS ids arrive negated; only a negative id is accepted, and it is turned back into the row id;
 *  - `before` and `off` are bounds-checked here;
 *  - a read request is refused outright unless every id in it is valid.
 */
class RelioMmsExtension(private val backend: Backend) : TetherExtension {

    /** Everything the extension needs to touch Android. */
    interface Backend {
        val source: MmsSource
        fun selfNumbers(): Set<String>

        /** Whether requests from this link are currently paused. */
        fun paused(link: ExtensionLink): Boolean = false
        fun log(line: String) {}

        fun grantWrite() {}

        /** Whether this process may read the store at all. */
        fun canRead(): Boolean = true

        /** A store revision that changes whenever the visible conversation set might. */
        fun rev(): Long?

        /** Start telling the host when the store changes. */
        fun watch(onChange: () -> Unit) {}
        fun unwatch() {}
    }

    @Volatile private var host: ExtensionHost? = null

    override val id: String = ID
    override val versions: List<Int> = listOf(VERSION)

    override val types: Set<String> = setOf(LIST, PART, READ)

    override fun onLink(session: ExtensionSession, resumed: Boolean) = super.onLink(session, resumed)

    override fun start(host: ExtensionHost) {
        this.host = host
        // Tell the host when the archive changes and let it decide who to tell.
        backend.watch { this.host?.statusChanged() }
    }

    override fun stop() {
        backend.unwatch()
        host = null
    }

    override fun onMessage(session: ExtensionSession, message: Message) {
        // An unsolicited message has no home for an error. Dropping one request costs a timeout;
        // answering an error to something the client did not ask for invites an error loop.
        if (message.id == null || message.re != null || message.t == "error") return

        // Never let a throw escape this function.
        val response = try {
            answer(session, message)
        } catch (e: Exception) {
            // Only the exception's class is logged, never its message.
            backend.log("mms: ${message.t} failed: ${e.javaClass.simpleName}")
            refusal("unavailable")
        }
        session.reply(message, response)
    }

    // The shape: validate, act, reply. Never trust an id, a count, a PDU path, or a MIME type.
    private fun answer(session: ExtensionSession, request: Message): JSONObject = when {
        // A dry session gets nothing to read.
        session.dry -> refusal("test-client")

        request.t == LIST -> list(session, request.b)
        request.t == PART -> part(session, request.b)
        request.t == READ -> read(request.b)
        else -> refusal("bad-request")
    }

    // -- mms.list --------------------------------------------------------------------------------

    private fun list(session: ExtensionSession, body: JSONObject): JSONObject {
        if (backend.paused(session.link)) return refusal("paused")
        if (session.link.inCall) return refusal("busy")

        // Malformed paging is refused rather than silently replaced by the newest page.
        val before = if (body.has("before")) {
            // `optLong` would collapse "absent" and "0" and "999999999999999999999". `getLong`
            // throws. Only a JSON number is acceptable, and only a positive one is a real date.
            val n = body.opt("before") as? Number ?: return refusal("bad-request")
            n.toLong().takeIf { it > 0 } ?: return refusal("bad-request")
        } else null

        // Rows, not conversations, paged over the merged date order.
        val limit = (body.opt("limit") as? Number)?.toInt() ?: RelioMms.PAGE_ITEMS
        val page = RelioMms.page(backend.source, before, limit, backend.selfNumbers())
        backend.rev()?.let { page.put("rev", it) }
        if (page.optBoolean("ok")) {
            backend.log("mms: list page of ${page.getJSONArray("items").length()} (more=${page.optBoolean("more")})")
        }
        return page
    }

    // -- mms.part --------------------------------------------------------------------------------

    private fun part(session: ExtensionSession, body: JSONObject): JSONObject {
        if (backend.paused(session.link)) return refusal("paused")
        if (session.link.inCall) return refusal("busy")

        // `optLong("id", 1)` defaults and truncates; `getLong` throws. A request without a valid part
        // reference is refused instead of quietly substituting something.
        // MMS ids arrive negated: only a negative id is accepted, and its absolute value is the row.
        val id = (body.opt("id") as? Number)?.toLong()?.takeIf { it < 0 }?.let { -it }
            ?: return refusal("bad-request")
        val partId = (body.opt("part") as? Number)?.toLong()?.takeIf { it > 0 }
            ?: return refusal("bad-request")

        // `off` is optional and defaults to the start. A negative value is not "the end"; reject it.
        val off = (body.opt("off") as? Number)?.toInt() ?: 0
        if (off !in 0..RelioMms.PREVIEW_MAX) return refusal("bad-request")

        return when (val preview = RelioMms.preview(backend.source, id, partId)) {
            is RelioMms.Preview.Bytes -> {
                if (off > preview.data.size) return refusal("bad-request")
                // Each reply carries at most 9216 bytes of the part.
                val end = minOf(preview.data.size, off + RelioMms.CHUNK)
                JSONObject()
                    .put("ok", true).put("ct", preview.ct)
                    .put("size", preview.data.size)
                    .put("off", off)
                    .put("data", Base64.getEncoder().encodeToString(preview.data.copyOfRange(off, end)))
                    .put("more", end < preview.data.size)
            }
            RelioMms.Preview.TooLarge -> refusal("too-large")
            RelioMms.Preview.NotAnImage -> refusal("not-image")
            RelioMms.Preview.Missing -> refusal("missing")
        }
    }

    // -- mms.read --------------------------------------------------------------------------------

    private fun read(body: JSONObject): JSONObject {
        val arr = body.optJSONArray("ids") ?: return refusal("bad-request")
        // A larger array is not a legitimate call.
        if (arr.length() > MAX_READ_IDS) return refusal("bad-request")

        // Every id must be a negated MMS id; a single invalid or duplicate id fails the whole
        // request without mutating the store.
        val ids = (0 until arr.length()).mapNotNull { (arr.opt(it) as? Number)?.toLong()?.takeIf { v -> v < 0 }?.let { v -> -v } }.distinct()
        if (ids.size != arr.length()) return refusal("bad-request")
        if (backend.source.unread(ids) == 0) return JSONObject().put("ok", true).put("n", 0)
        var n = backend.source.markRead(ids)
        if (n <= 0) {
            // Nothing was written: ask for write access once and retry.
            backend.grantWrite()
            n = backend.source.markRead(ids)
        }
        backend.log("mms: read ${ids.size} -> $n row(s)")
        return if (n > 0) JSONObject().put("ok", true).put("n", n) else refusal("refused")
    }

    // -- status ----------------------------------------------------------------------------------

    /** Carries the version, and either the permission denial or the rev token. */
    override fun status(): JSONObject = JSONObject().put("v", VERSION).apply {
        when {
            !backend.canRead() -> put("err", "permission")
            else -> backend.rev()?.let { put("rev", it) }
        }
    }

    companion object {
        const val ID = "x.example.relio.mms"
        const val VERSION = 1
        const val LIST = "$ID.list"
        const val PART = "$ID.part"
        const val READ = "$ID.read"
        /** The most ids a single read request may carry. */
        const val MAX_READ_IDS = 200

        /** A refusal. The strings are a vocabulary of error codes. */
        fun refusal(code: String) = JSONObject().put("ok", false).put("err", code)
    }

}
