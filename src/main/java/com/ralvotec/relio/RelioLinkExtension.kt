package com.ralvotec.relio

import app.tether.core.Message
import app.tether.core.ext.ExtensionHost
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension
import org.json.JSONObject

/**
 * `x.com.ralvotec.relio.link` — the link tile's phone-side half. It reports the status
 * it is given to the host and handles no inbound messages.
 */
class RelioLinkExtension(
    /** Supplies the status reported to the host. */
    private val status: () -> JSONObject?
) : TetherExtension {

    override val id = ID
    override val versions = listOf(1, 2)
    override val types = setOf(
        ID, "$ID.use", "$ID.used", "$ID.lines"
    )

    /**
     * Volatile so a host set in start or cleared in stop is seen by statusChanged on another
     * thread.
     */
    @Volatile
    private var host: ExtensionHost? = null

    override fun start(host: ExtensionHost) {
        this.host = host
    }

    override fun stop() {
        host = null
    }

    override fun onMessage(session: ExtensionSession, msg: Message) {
        // Nothing inbound is handled.
    }

    /**
     * Any throwable from the supplier, Errors included, becomes a null status instead of reaching
     * the host.
     */
    override fun status(): JSONObject? = try {
        status.invoke()
    } catch (_: Throwable) {
        null
    }

    /** Tells the host that our status changed. */
    fun statusChanged() {
        // Before start or after stop this does nothing.
        host?.statusChanged()
    }

    companion object {
        const val ID = "x.com.ralvotec.relio.link"
    }
}
