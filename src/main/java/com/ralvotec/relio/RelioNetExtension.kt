package com.ralvotec.relio

import app.tether.TetherApp
import app.tether.core.Message
import app.tether.core.ext.ExtensionHost
import app.tether.core.ext.ExtensionLink
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension
import org.json.JSONObject

/**
 * The network-control extension. Four verbs: `wifi` adjusts Wi-Fi and mobile data,
 * `hotspot-password` handles the hotspot password, and `airplane-settings` and
 * `hotspot-settings` open the phone's own settings panels. Every accepted invoke
 * gets exactly one reply; a malformed one is answered with "bad-request", and a
 * paused peer with "paused". The platform work stays behind [Backend].
 */
class RelioNetExtension(
    private val backend: Backend,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) : TetherExtension {

    // Platform work the extension delegates. Only inCall and offerAirplaneSettings have no
    // default; the other defaults report "unavailable", not paused, or no status.
    interface Backend {
        /** Whether the peer behind [link] is paused; a paused peer's invokes are refused. */
        fun paused(link: ExtensionLink): Boolean = false

        /** True while a call is active; the settings verbs refuse with "in-call" then. */
        fun inCall(): Boolean

        /** Runs [work] off the receive loop. The default runs it inline. */
        fun background(work: () -> Unit) {
            work()
        }

        /** Puts up the phone's airplane-mode settings panel and returns the outcome. */
        fun offerAirplaneSettings(): String

        /** Puts up the phone's hotspot settings panel and returns the outcome. */
        fun offerHotspotSettings(): String = UNAVAILABLE

        /** The Wi-Fi state for [status] — null where it is unavailable. */
        fun wifiStatus(): JSONObject? = null

        /** Handles the hotspot-password verb. */
        fun hotspotPassword(pass: String?, dry: Boolean, queuedMs: Long): JSONObject =
            JSONObject().put("ok", false).put("why", UNAVAILABLE)

        /** Performs the Wi-Fi/mobile-data change and reports the outcome. */
        fun wifi(mode: String?, dry: Boolean, queuedMs: Long, waitMs: Long?): JSONObject =
            JSONObject().put("ok", false).put("why", UNAVAILABLE)

        /** Called when the extension starts. Default: nothing to do. */
        fun started() {}
    }

    override val id: String = ID

    override val types: Set<String> = setOf(ID, AIRPLANE_SETTINGS, HOTSPOT_SETTINGS, WIFI, HOTSPOT_PASSWORD)

    // Volatile because start, stop, statusChanged and onLink may run on different threads and read
    // or write host without a lock.
    @Volatile private var host: ExtensionHost? = null

    override fun start(host: ExtensionHost) {
        this.host = host
        // A throwing started() is swallowed, so the host is recorded either way.
        runCatching { backend.started() }
    }

    override fun stop() { host = null }

    /** The phone's network state changed — tell the host to re-read the status. */
    fun statusChanged() {
        // Does nothing after stop(), or before start().
        host?.statusChanged()
    }

    /** A link came up — tell the host to re-read the status. */
    override fun onLink(session: ExtensionSession, up: Boolean) {
        if (up) host?.statusChanged()
    }

    // Null when the backend has no status or throws. Otherwise the Wi-Fi object is wrapped with
    // format version 1.
    override fun status(): JSONObject? =
        runCatching { backend.wifiStatus() }.getOrNull()?.let {
            JSONObject().put("v", 1).put("wifi", it)
        }

    override fun onMessage(session: ExtensionSession, message: Message) {
        // Replies, error messages and messages without an id are dropped unanswered. Only a
        // message with an id can be answered.
        if (message.re != null || message.t == "error" || message.id == null) return
        when (message.t) {
            AIRPLANE_SETTINGS -> {
                session.reply(message, airplaneSettings(session.dry, paused(session)))
            }

            HOTSPOT_SETTINGS -> {
                session.reply(message, hotspotSettings(session.dry, paused(session)))
            }

            WIFI -> {
                // mode may be absent or a string. Anything else is answered "bad-request" and
                // returns from onMessage before any background work.
                val mode = message.b.opt("mode").let { raw ->
                    if (raw != null && raw !is String) {
                        session.reply(message, refusal("bad-request")); return
                    }
                    raw as String?
                }
                // waitMs must be a number. waitMs() clamps it: 1e9 becomes 600000, -5 becomes 0,
                // and NaN becomes null.
                val wait = message.b.opt("waitMs").let { raw ->
                    if (raw != null && raw !is Number) {
                        session.reply(message, refusal("bad-request")); return
                    }
                    waitMs(raw as Number?)
                }
                // Checked after validation, so a malformed invoke from a paused peer still gets
                // "bad-request".
                if (paused(session)) { session.reply(message, refusal("paused")); return }
                // The receive loop never waits on the change: it runs in the
                // background and answers exactly once from there.
                val dry = session.dry
                val arrived = clock()
                backend.background {
                    // A throwing backend becomes "failed", so the one reply is always sent.
                    session.reply(
                        message,
                        runCatching { backend.wifi(mode, dry, queued(arrived), wait) }
                            .getOrElse { refusal("failed") },
                    )
                }
            }

            HOTSPOT_PASSWORD -> {
                val pass = message.b.opt("pass").let { raw ->
                    if (raw != null && raw !is String) {
                        session.reply(message, refusal("bad-request")); return
                    }
                    raw as String?
                }
                // As with wifi, a bad pass is answered "bad-request" even when the peer is paused.
                if (paused(session)) { session.reply(message, refusal("paused")); return }
                val dry = session.dry
                val arrived = clock()
                backend.background {
                    session.reply(
                        message,
                        runCatching { backend.hotspotPassword(pass, dry, queued(arrived)) }
                            .getOrElse { refusal("failed") },
                    )
                }
            }

            else -> session.reply(message, refusal("bad-request"))
        }
    }

    /** The peer device is marked paused on the phone; a failing check counts as not paused. */
    private fun paused(session: ExtensionSession): Boolean =
        runCatching { backend.paused(session.link) }.getOrDefault(false)

    /** How long this invoke waited before the phone began acting, never negative. */
    private fun queued(arrived: Long): Long = (clock() - arrived).coerceAtLeast(0)

    /**
     * Open the phone's OWN hotspot panel — refused when dry, paused, or during an
     * active call.
     */
    fun hotspotSettings(dry: Boolean, paused: Boolean = false): JSONObject {
        // Dry is checked first, so a dry run never queries the call state or opens a panel.
        if (dry) return refusal("dry")
        if (paused) return refusal("paused")
        if (backend.inCall()) return refusal("in-call")
        // A throwing offer passes null to wire(), and the reply still carries ok=true.
        return JSONObject().put("ok", true)
            .put("result", AirplaneSettings.wire(runCatching { backend.offerHotspotSettings() }.getOrNull()))
    }

    /**
     * Open the phone's OWN airplane-mode panel — refused when dry, paused, or
     * during an active call.
     */
    fun airplaneSettings(dry: Boolean, paused: Boolean = false): JSONObject {
        if (dry) return refusal("dry")
        if (paused) return refusal("paused")
        if (backend.inCall()) return refusal("in-call")
        return JSONObject().put("ok", true)
            .put("result", AirplaneSettings.wire(runCatching { backend.offerAirplaneSettings() }.getOrNull()))
    }

    private fun refusal(why: String) = JSONObject().put("ok", false).put("why", why)

    // waitMs caps at 600000 ms, ten minutes. refusesAirplane lets airplane-off through during a
    // call.
    companion object {
        /** The requested wait, clamped to 0..600000 ms; null when absent or not finite. */
        fun waitMs(value: Number?): Long? =
            value?.toDouble()?.takeIf { it.isFinite() }?.coerceIn(0.0, 600_000.0)?.toLong()

        /** Refuses only the airplane-on command during a call. */
        fun refusesAirplane(what: String, on: Boolean, callBusy: Boolean): Boolean =
            what == "airplane" && on && callBusy

        /** Refuses the network-mode commands ("rat", "dataSub") during a call. */
        fun refusesNetworkMode(what: String, callBusy: Boolean): Boolean =
            (what == "rat" || what == "dataSub") && callBusy

        /** The capability id. */
        const val ID = "x.com.example.relio.net"

        /** The Wi-Fi/mobile-data verb. */
        const val WIFI = "x.com.example.relio.net.wifi"
        const val HOTSPOT_PASSWORD = "x.com.example.relio.net.hotspot-password"
        const val AIRPLANE_SETTINGS = "x.com.example.relio.net.airplane-settings"
        const val HOTSPOT_SETTINGS = "x.com.example.relio.net.hotspot-settings"

        const val NOTIFICATIONS_DISABLED = "notificationsDisabled"
        const val NOTIFIED = "notified"
        /** The refusal reason while a call is active. */
        const val IN_CALL = "in-call"
        /** The answer for a device that cannot do this. */
        const val UNAVAILABLE = "unavailable"

        /** The real backend for [app]. Tests of this file pass their own [Backend]. */
        fun forApp(app: TetherApp): RelioNetExtension = RelioNetExtension(object : Backend {
            // If the call state cannot be read, it counts as not in a call.
            override fun inCall() = runCatching { app.hub.callBusy() }.getOrDefault(false)
            override fun offerAirplaneSettings() = AirplaneSettings.request(app)
            override fun offerHotspotSettings() = AirplaneSettings.hotspot(app)
            // The work runs on RelioWifiAndroid's executor, not inline.
            override fun background(work: () -> Unit) = RelioWifiAndroid.get(app).execute(work)
            override fun wifi(mode: String?, dry: Boolean, queuedMs: Long, waitMs: Long?): JSONObject =
                RelioWifiAndroid.get(app).wifi.request(mode, dry, queuedMs = queuedMs, waitMs = waitMs)
            override fun wifiStatus(): JSONObject? = RelioWifiAndroid.get(app).status()
            override fun hotspotPassword(pass: String?, dry: Boolean, queuedMs: Long): JSONObject =
                RelioWifiAndroid.get(app).wifi.password(pass, dry, queuedMs)
            override fun started() {
                RelioWifiAndroid.get(app).start()
            }
            override fun paused(link: ExtensionLink): Boolean =
                RelioPush.pausedKey(app.hub.peerKey(link))
        })
    }
}
