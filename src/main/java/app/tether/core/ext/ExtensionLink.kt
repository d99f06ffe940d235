package app.tether.core.ext

import app.tether.core.Message

/**
 * A connection as the registry sees it.
 */
interface ExtensionLink {
    /** The peer end's name. */
    val peerName: String

    /** The kind of peer. */
    val peerKind: String

    /** The route label. */
    val transport: String

    /** True during dry runs. */
    val dry: Boolean get() = false

    /** True while a call is live on this link. */
    val inCall: Boolean get() = false

    /** Raw outbound send. */
    fun send(m: Message): Boolean
}
