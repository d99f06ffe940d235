package app.tether.core.ext

import app.tether.core.Message
import org.json.JSONObject

/**
 * An extension's view of one link: its peer, sends and correlation, all
 * plumbed through the registry under the extension's identity.
 */
class ExtensionSession internal constructor(
    private val registry: ExtensionRegistry,
    val extension: TetherExtension,
    val link: ExtensionLink,
) {
    /**
     * These read through to the link on every access.
     */
    val peerName get() = link.peerName
    val peerKind get() = link.peerKind
    val transport get() = link.transport
    val dry get() = link.dry

    /** The protocol version for this extension on this link. */
    val version get() = registry.version(extension, link)

    /** Fire-and-forget. False if nothing was sent. */
    fun send(t: String, b: JSONObject = JSONObject()): Boolean =
        registry.out(this, t, b, request = false, re = null) != null

    /** Returns the id the caller matches a reply against. */
    fun request(t: String, b: JSONObject = JSONObject()): Int? =
        registry.out(this, t, b, request = true, re = null)

    /** Reply to an inbound message. `false` if the inbound carries no id or
     *  nothing was sent. */
    fun reply(to: Message, b: JSONObject, t: String = to.t): Boolean {
        // Only an inbound message that carried an id can be answered; that id goes out as re for
        // correlation.
        val re = to.id ?: return false
        return registry.out(this, t, b, request = false, re = re) != null
    }

    /**
     * Equal only for the same extension instance on the same link object; hashCode uses identity
     * hashes to match.
     */
    override fun equals(other: Any?): Boolean =
        other is ExtensionSession && other.extension === extension && other.link === link

    override fun hashCode(): Int = System.identityHashCode(extension) * 31 +
        System.identityHashCode(link)
}
