package app.tether.core.ext

import app.tether.core.Message
import org.json.JSONObject

/**
 * A tether extension that rides a peer link.
 */
interface TetherExtension {
    /** Stable namespaced id; also the default wire type this extension receives. */
    val id: String

    /** The wire message types this extension receives; defaults to its [id]. */
    val types: Set<String> get() = setOf(id)

    /** Protocol versions spoken for this extension; defaults to v1. */
    val versions: List<Int> get() = listOf(1)

    /** Link lifecycle for a session: `up` tells whether the link came up or went down. */
    fun onLink(session: ExtensionSession, up: Boolean) {}

    /** Inbound message: match on [Message.t] and read defensively. Replies go
     *  through [ExtensionSession.reply]. */
    fun onMessage(session: ExtensionSession, message: Message)

    /** The extension's status snapshot. Null contributes nothing. */
    fun status(): JSONObject? = null

    /** One-time bring-up. */
    fun start(host: ExtensionHost) {}

    /** Teardown. */
    fun stop() {}
}
