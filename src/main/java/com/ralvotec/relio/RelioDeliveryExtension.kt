package com.ralvotec.relio

import app.tether.TetherApp
import app.tether.core.Message
import app.tether.core.ext.ExtensionHost
import app.tether.core.ext.ExtensionLink
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension
import com.ralvotec.relio.phone.DeliveryLedger
import com.ralvotec.relio.phone.SmsDelivery
import org.json.JSONObject

/**
 * `x.com.ralvotec.relio.delivery`: answers delivery ledger
 * requests from a paired central.
 */
internal class RelioDeliveryExtension(
    private val backend: () -> Backend?
) : TetherExtension {
    @Volatile
    private var host: ExtensionHost? = null
    override val id: String = ID
    override val versions: List<Int> = listOf(VERSION)
    override val types: Set<String> = setOf(GET)

    override fun onLink(session: ExtensionSession, added: Boolean) {
        super.onLink(session, added)
    }

    override fun start(host: ExtensionHost) {
        this.host = host
    }

    override fun stop() {
        host = null
    }

    override fun onMessage(session: ExtensionSession, message: Message) {
        // A message with no id cannot be replied to, and one carrying re is skipped, so replies
        // are never answered back.
        if (message.id == null || message.re != null) return
        /**
         * Every request gets an answer: a failure while answering
         * is logged and refused as unavailable.
         */
        val body = try {
            answer(session, message)
        } catch (e: Exception) {
            // Only the request type and exception class are logged. With no backend nothing is
            // logged, but the refusal is still sent.
            backend()?.log("delivery: ${message.t} failed: ${e.javaClass.simpleName}")
            DeliveryLedger.refusal("unavailable")
        }
        session.reply(message, body)
    }

    /**
     * Checks run in this order, so the refusal names the first one that fails. A test client
     * during a call gets "test-client", not "busy".
     */
    private fun answer(session: ExtensionSession, m: Message): JSONObject {
        // A test client is refused.
        if (session.dry)
            return DeliveryLedger.refusal("test-client")
        // Nothing is answered during a call.
        if (session.link.inCall)
            return DeliveryLedger.refusal("busy")
        // A missing "v" counts as 1; any other value is refused.
        if (m.b.optInt("v", 1) != 1)
            return DeliveryLedger.refusal("bad-request")
        // Only a link whose peer is a known, paired central is answered.
        val b = backend() ?: return DeliveryLedger.refusal("unavailable")
        if (b.central(session.link) == null)
            return DeliveryLedger.refusal("unpaired")
        return when (m.t) {
            GET -> b.ledger.get(m.b)
            else -> DeliveryLedger.refusal("bad-request")
        }
    }

    /** The ledger's revision, or null when it cannot be read. */
    override fun status(): JSONObject? = try {
        // Null both when there is no backend and when reading rev throws.
        backend()?.let { JSONObject().put("rev", it.ledger.rev()) }
    } catch (_: Throwable) { null }

    /** Tells the host that [status] has changed. */
    fun statusChanged() {
        host?.statusChanged()
    }

    interface Backend {
        fun log(line: String) {}

        /** The central id of the paired phone behind this link, or null. */
        fun central(link: ExtensionLink): String?

        val ledger: DeliveryLedger
    }

    companion object {
        const val ID = "x.com.ralvotec.relio.delivery"
        const val GET = "$ID.get"
        const val VERSION = 1

        fun forApp(app: TetherApp): RelioDeliveryExtension =
            RelioDeliveryExtension {
                // A throw while building the backend makes the supplier return null. Requests then
                // get "unavailable" and status is null.
                try {
                object : RelioDeliveryExtension.Backend {
                    override fun central(link: ExtensionLink): String? {
                        // A peer key counts only when app.keys knows it. Otherwise central is null
                        // and the request is refused as "unpaired".
                        val k = app.hub.peerKey(link)?.takeIf { app.keys.isKnown(it) }
                        return k?.let { FileKeys.centralId(it) }
                    }

                    override val ledger: DeliveryLedger
                        get() = SmsDelivery.ledger(app)
                } } catch (_: Throwable) { null }
            }.also { ext ->
                // The central hears of each receipt that advances through the extension's status.
                runCatching { SmsDelivery.ledger(app).onChanged = ext::statusChanged }
            }
    }
}
