package app.tether.link

import app.tether.core.Message
import app.tether.core.ext.ExtensionLink

/** What an extension sees of one connection: facts about the link and a way to
 *  hand a [Message] to it. */
internal class HubExtensionLink(private val c: Connection, private val hub: Hub) : ExtensionLink {
    override val peerName get() = c.name
    override val peerKind get() = c.kind
    override val transport get() = c.transport.label
    /**
     * Identity check: only this exact connection as the audio target counts as in a call.
     */
    override val inCall get() = hub.audio.running && hub.audio.target === c
    override val dry get() = hub.dry(c)

    override fun send(m: Message): Boolean {
        // A down link reports false and nothing is queued.
        if (!c.isUp) return false
        // A reply may always go back; anything else only to a current target.
        if (m.re == null && c !in hub.targets(wantsCalls = true)) return false
        c.send(m)
        return true
    }
}
