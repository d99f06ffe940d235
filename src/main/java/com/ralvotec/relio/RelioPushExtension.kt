package com.ralvotec.relio

import app.tether.core.Message
import app.tether.core.ext.ExtensionHost
import app.tether.core.ext.ExtensionLink
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension
import org.json.JSONObject

/**
 * Push over the relay for a paired central (RelioPush does the relaying). The central asks for
 * its secret and settings (`push`), chooses what is pushed (`.set {messages?, lowBattery?}`) and
 * pauses or resumes itself (`.pause {on}`). All three stay allowed while paused
 * (RelioPushRules.ALLOWED_WHILE_PAUSED), so a paused central can resume.
 */
class RelioPushExtension(
    private val backend: () -> Backend?,
) : TetherExtension {

    interface Backend {
        /** The central's key (hex) when the link's peer is a known central, else null. */
        fun central(link: ExtensionLink): String?
        fun secret(central: String): ByteArray
        fun set(central: String, messages: Boolean, lowBattery: Boolean)
        fun pause(central: String, on: Boolean)
        fun inCall(): Boolean
        fun state(central: String): RelioPushRules.Central
        fun status(): JSONObject
    }

    override val id = ID
    override val types = setOf(ID, SET, PAUSE)

    @Volatile private var host: ExtensionHost? = null

    override fun start(host: ExtensionHost) {
        this.host = host
        running = this
    }

    override fun stop() {
        // A stop from an older instance must not clear a newer one.
        if (running === this) running = null
        host = null
    }

    /** Ask the host to send a fresh status (battery episode, pause). */
    fun statusChanged() {
        host?.statusChanged()
    }

    override fun status(): JSONObject? = runCatching { backend()?.status() }.getOrNull()

    override fun onMessage(session: ExtensionSession, message: Message) {
        // Only requests are answered, and each exactly once.
        if (message.id == null || message.re != null) return
        val reply = try {
            answer(session, message)
        } catch (_: Exception) {
            refusal("unavailable")
        }
        session.reply(message, reply)
    }

    private fun answer(session: ExtensionSession, m: Message): JSONObject {
        // A dry session never creates a secret or changes a setting.
        if (session.dry) return refusal("test-client")
        val b = backend() ?: return refusal("unavailable")
        val central = b.central(session.link) ?: return refusal("unpaired")
        return when (m.t) {
            // Handing the secret is what turns push on: RelioPush only relays to centrals that
            // hold one.
            ID -> state(b, central).put("secret", RelioPushCrypto.hex(b.secret(central)))
            SET -> {
                // Like the other settings writes, nothing changes during a call.
                if (b.inCall()) return refusal("in-call")
                val now = b.state(central)
                b.set(central, m.b.optBoolean("messages", now.messages),
                    m.b.optBoolean("lowBattery", now.lowBattery))
                state(b, central)
            }
            PAUSE -> {
                val on = m.b.opt("on") as? Boolean ?: return refusal("bad-request")
                if (b.inCall()) return refusal("in-call")
                b.pause(central, on)
                state(b, central)
            }
            else -> refusal("bad-request")
        }
    }

    private fun state(b: Backend, central: String) = b.state(central).let {
        JSONObject().put("ok", true).put("messages", it.messages)
            .put("lowBattery", it.lowBattery).put("paused", it.paused)
    }

    companion object {
        const val ID = "x.com.ralvotec.relio.push"
        const val SET = "$ID.set"
        const val PAUSE = "$ID.pause"

        fun refusal(code: String): JSONObject = JSONObject().put("ok", false).put("err", code)

        /** The started extension, for RelioPush's status changes. */
        @Volatile var running: RelioPushExtension? = null
            private set
    }
}
