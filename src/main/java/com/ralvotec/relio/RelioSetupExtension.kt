/*
 * Routes Relio setup requests arriving over Tether extension links to the matching RelioSetup,
 * PairWatch, RelioShellActions or test-ring calls, and sends each result back as a reply to the
 * request. Every handler first resolves the sending peer's hex key through peerOf, which reads the
 * hub and falls back to a per-link cache. onLink fills that cache when a link comes up and drains
 * it when the link goes down. Malformed input gets an {"ok":false,"why":...} reply built by reply,
 * and dry sessions are handed to RelioSetup or refused.
 */
package com.ralvotec.relio

import app.tether.TetherApp
import app.tether.core.Message
import app.tether.core.ext.ExtensionHost
import app.tether.core.ext.ExtensionLink
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The Tether `TetherExtension` carrying Relio's setup messages.
 *
 * **Peer identity.** The extension works with peer keys, never display IDs;
 * it caches the hex peer-key string per `ExtensionLink` so a link-down can
 * still be attributed to its peer after the link drops.
 */
class RelioSetupExtension(private val app: TetherApp) : TetherExtension {

    override val id: String = "x.com.ralvotec.relio.setup"

    override val types: Set<String> = SetupProtocol.TYPES

    override val versions: List<Int> = listOf(1, 2)

    /**
     * Filled by peerOf on every successful key lookup and emptied per link only by onLink when the
     * link goes down.
     */
    private val peers = ConcurrentHashMap<ExtensionLink, String>()

    override fun start(host: ExtensionHost) {
        RelioSetup.attach(app, host)
    }

    override fun stop() {
        RelioSetup.detach()
    }

    /**
     * A fresh hub lookup wins and refreshes the cache; if it yields null, the last cached key is
     * returned, so the result is null only when neither source knows the link.
     */
    private fun peerOf(session: ExtensionSession): String? {
        val fresh = SetupProtocol.hex(app.hub.peerKey(session.link))
        if (fresh != null) peers[session.link] = fresh
        return fresh ?: peers[session.link]
    }

    /**
     * A down event notifies RelioSetup only if a key was cached for the link, so a link whose key
     * was never resolved produces no onLinkDown call.
     */
    override fun onLink(session: ExtensionSession, up: Boolean) {
        if (up) {
            peerOf(session)
            return
        }
        peers.remove(session.link)?.let { RelioSetup.onLinkDown(app, it) }
    }

    override fun onMessage(session: ExtensionSession, message: Message) {
        // Replies and error messages are dropped, so the extension never answers a response.
        if (message.re != null || message.t == "error") return
        when (message.t) {
            "x.com.ralvotec.relio.setup.qr" -> {
                // Without an id the request cannot be replied to, so it is ignored silently; the
                // other request types follow the same rule.
                if (message.id == null) return
                val start = SetupProtocol.parseQr(message.b)
                if (start == null) {
                    reply(session, message, false, "bad-request")
                    return
                }
                val peer = peerOf(session)
                if (peer == null) {
                    reply(session, message, false, "bad-request")
                    return
                }
                session.reply(message, RelioSetup.qr(app, peer, session.dry, start))
            }
            "x.com.ralvotec.relio.setup.open" -> {
                if (message.id == null) return
                val peer = peerOf(session)
                if (peer == null) {
                    reply(session, message, false, "bad-request")
                    return
                }
                // open hands back its result through the callback, so the reply may be sent after
                // this method returns.
                RelioSetup.open(app, peer, session.dry) { session.reply(message, it) }
            }
            "x.com.ralvotec.relio.setup.ring" -> {
                if (message.id == null) return
                val on = SetupProtocol.parseRing(message.b)
                if (on == null) {
                    reply(session, message, false, "bad-request")
                    return
                }
                // A dry session must not ring; fail it closed with "failed".
                if (session.dry) { reply(session, message, false, "failed"); return }
                // start/stop return an error reason, or null on success.
                val why = runCatching { if (on) app.hub.testRing.start() else app.hub.testRing.stop() }
                    .getOrElse { "failed" }
                if (why == null) reply(session, message, true)
                else reply(session, message, false, why)
            }
            "x.com.ralvotec.relio.setup.prompt" -> {
                if (message.id == null) return
                val peer = peerOf(session)
                if (peer == null) {
                    reply(session, message, false, "bad-request")
                    return
                }
                session.reply(
                    message,
                    RelioSetup.prompt(
                        app, peer, session.peerName,
                        message.b, session.version, session.dry,
                    ),
                )
            }
            "x.com.ralvotec.relio.setup.code" -> {
                if (message.id == null) return
                val body = SetupProtocol.parseCode(message.b)
                if (body == null) {
                    reply(session, message, false, "bad-request")
                    return
                }
                val peer = peerOf(session)
                if (peer == null) {
                    // Here an unresolved peer is reported as "window-closed" rather than
                    // "bad-request".
                    reply(session, message, false, "window-closed")
                    return
                }
                session.reply(message, RelioSetup.code(app, peer, session.dry, body))
            }
            "x.com.ralvotec.relio.setup.actions" -> {
                if (message.id == null) return
                // An actions request carries no body.
                if (message.b.length() > 0) {
                    reply(session, message, false, "bad-request")
                    return
                }
                // The action list is built on its own named thread and replied from there, so
                // onMessage returns without waiting for it.
                Thread({
                    session.reply(
                        message,
                        runCatching { RelioShellActions.json(app) }
                            .getOrElse { JSONObject().put("ok", false).put("why", "failed") },
                    )
                }, "relio-actions").start()
            }
            "x.com.ralvotec.relio.setup.cancel" -> {
                // (1) A valid `offer` cancels this peer's QR watch for that offer.
                (message.b.opt("offer") as? String)
                    ?.takeIf(SetupProtocol::validOffer)?.let { offer ->
                        peerOf(session)?.let { PairWatch.cancelQr(offer, it) }
                    }
                // Only a Boolean true matches here; a string "true" or the number 1 falls through
                // to the window branch. One message may both cancel an offer watch and defer or
                // cancel a window.
                if (message.b.opt("later") == true) {
                    // (2) `later` set to true defers setup for this peer,
                    // unless the session is dry.
                    if (!session.dry) peerOf(session)?.let { RelioSetup.later(app, it) }
                } else {
                    // (3) Otherwise cancel the window named by `window`.
                    val win = message.b.opt("window") as? String
                    // cancel never replies and does not require an id; an absent or invalid window
                    // id is dropped without notice.
                    if (win == null || !SetupProtocol.validWindowId(win)) return
                    peerOf(session)?.let { RelioSetup.cancel(it, win) }
                }
            }
            else -> if (message.id != null) {
                reply(session, message, false, "bad-request")
            }
        }
    }

    /**
     * Builds {"ok":ok} and adds "why" only when a reason is given, for example
     * {"ok":false,"why":"failed"}.
     */
    private fun reply(session: ExtensionSession, m: Message, ok: Boolean, why: String? = null) {
        session.reply(m, JSONObject().put("ok", ok).apply { if (why != null) put("why", why) })
    }

    /**
     * statusV2 is preferred; if it throws or returns null, the older status is tried, and null
     * results when both fail.
     */
    override fun status(): JSONObject?
        = runCatching { RelioSetup.statusV2(app) }.getOrNull()
        ?: runCatching { RelioSetup.status(app) }.getOrNull()
}
