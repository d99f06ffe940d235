package com.ralvotec.relio

import android.os.Handler
import android.os.Looper
import app.tether.TetherApp
import app.tether.core.Message
import app.tether.core.ext.ExtensionHost
import app.tether.core.ext.ExtensionLink
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension
import app.tether.helper.MicPath
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Hub side of the [RelioPrefs] mirror extension.
 *
 * The storage/wire logic lives in [RelioPrefs]. This class is only the glue: it implements the
 * [RelioPrefs.Backend] that runs the actual Settings handlers, and listens for local changes so
 * connected phones are told about them.
 */
class RelioPrefsExtension(private val app: TetherApp) : TetherExtension {
    override val id: String = "x.com.ralvotec.relio.prefs"
    override val types: Set<String> = RelioPrefs.TYPES

    private val db: SettingsStore
        get() = RelioSettingsMirror.db(app)

    /** The current host, null until [start]/after [stop]. */
    @Volatile private var host: ExtensionHost? = null

    override fun start(host: ExtensionHost) {
        this.host = host
        // A later instance may have replaced this one; stop() clears running only while it still
        // points here.
        running = this
        // Removing before adding keeps a restarted extension from registering the same listener
        // twice.
        RelioSettingsMirror.installed?.listeners?.run { remove(mirrorListener); add(mirrorListener) }
        // On every hub start, tidy the mirror against the phones this hub still trusts.
        runCatching {
            val accepted = app.keys.centrals().mapNotNull { SetupProtocol.hex(it.key) }.toSet()
            RelioPrefs.tidy(db, accepted, System.currentTimeMillis())
        }
    }

    override fun stop() {
        host = null
        RelioSettingsMirror.installed?.listeners?.remove(mirrorListener)
        if (running == this) running = null
    }

    /** Our durable key for a session's phone, or the last one seen on its link, or null. */
    private fun peer(session: ExtensionSession): String? {
        // The live key can be null once a link is going away, so the last key seen on each link is
        // cached and used as the fallback.
        SetupProtocol.hex(app.hub.peerKey(session.link))?.let { peers[session.link] = it; return it }
        return peers[session.link]
    }

    override fun onLink(session: ExtensionSession, up: Boolean) {
        // On link down nothing is looked up again: the cached key is taken and dropped in one
        // step, so the map holds no entries for closed links.
        val key = if (up) peer(session) else peers.remove(session.link)
        if (key != null) {
            runCatching {
                RelioPrefs.seen(db, key, session.peerName, session.peerKind, System.currentTimeMillis())
            }
            // A known phone just linked: let call reports and diagnostic bundles react to it.
            if (up) runCatching { RelioCallReports.linked(app) }
            if (up) runCatching { RelioDiagBundles.linked(app) }
        }
    }

    /**
     * Keys of the phones currently connected to this extension's host. Passed to [RelioPrefs.get]/
     * [RelioPrefs.adopt].
     */
    private fun linked(): Set<String> = host?.sessions().orEmpty()
        .mapNotNull { SetupProtocol.hex(app.hub.peerKey(it.link)) }.toSet()

    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    override fun onMessage(session: ExtensionSession, message: Message) {
        // Only fresh requests are answered. Replies, errors and messages with no id are dropped
        // without a reply.
        if (message.re != null || message.t == "error" || message.id == null) return
        // A phone without a known key is refused before any request is handled.
        val key = peer(session) ?: return refuse(session, message)
        // Read once so one request carries one timestamp.
        val now = System.currentTimeMillis()
        val result = when (message.t) {
            "x.com.ralvotec.relio.prefs" -> RelioPrefs.get(db, backend, key, session.peerKind, linked())
            "x.com.ralvotec.relio.prefs.put" -> RelioPrefs.put(message.b, key, session.dry, db, now)
            "x.com.ralvotec.relio.prefs.adopt" ->
                RelioPrefs.adopt(message.b, key, session.peerKind, linked(), session.dry, db, now)
            // `client:<key>` names the phone that asked as the origin of the write.
            "x.com.ralvotec.relio.prefs.set" -> RelioPrefs.set(message.b, "client:$key", session.dry, db, backend).also {
                // Connected phones are told only when the write reports ok.
                if (it.optBoolean("ok")) host?.statusChanged()
            }
            else -> JSONObject().put("ok", false).put("why", "bad-request")
        }
        // Every request that gets this far is answered exactly once, unknown types included.
        session.reply(message, result)
    }

    /** A stranger gets the same plain `bad-request` answer as any malformed request. */
    @Throws(JSONException::class)
    private fun refuse(session: ExtensionSession, m: Message) {
        session.reply(m, JSONObject().put("ok", false).put("why", "bad-request"))
    }

    /**
     * A failing status read gives null instead of throwing to the host.
     */
    override fun status(): JSONObject? = runCatching { RelioPrefs.status(db, backend) }.getOrNull()

    // -------- local change plumbing --------

    /** Notify the host when one of this hub's mirrored settings changes locally. */
    private val mirrorListener: (String, String) -> Unit = { store, pref ->
        if (RelioPrefs.ANDROID.any { it.store == store && it.pref == pref }) host?.statusChanged()
    }

    /**
     * Written from onLink and onMessage; the concurrent map needs no outside locking.
     */
    private val peers = ConcurrentHashMap<ExtensionLink, String>()

    /**
     * Runs the hub's real Settings handlers: exposes the values and makes the same state writes
     * the in-app toggles make.
     */
    private val backend = object : RelioPrefs.Backend {
        // Names without a case fall back to the raw stored value in the key's store.
        override fun read(key: RelioPrefs.Key): Any? = when (key.name) {
            "keepSound" -> AdbdKeepLive.on(app)
            "autoUpdate" -> RelioHealthLive.updater(app).daily
            "diagLogs" -> RelioDiagBundles.enabled(app.prefs)
            "callFeedback" -> RelioCallFeedback.enabled(app.prefs)
            "mic" -> app.hub.audio.mic.wire
            "callReports" -> RelioCallReports.enabled(app.prefs)
            // Contacts sharing: both values are read through ContactsAccess.
            "contactsShare" -> ContactsAccess.read(app.prefs).share
            "contactsWrite" -> ContactsAccess.read(app.prefs).write
            else -> RelioState.prefs(app, key.store).all[key.pref]
        }

        // A value of the wrong type throws at its cast before refresh runs. Unknown names write
        // nothing but still refresh.
        override fun apply(key: RelioPrefs.Key, v: Any) {
            when (key.name) {
                "lang" -> {
                    // Apply locally and re-render open screens on the main thread.
                    RelioLocale.choose(app, v as String)
                    // Screens can only be recreated on the main thread, whichever thread apply
                    // runs on.
                    Handler(Looper.getMainLooper()).post {
                        RelioScreens.recreateAll()
                    }
                }
                // Only an acceptance is applied; any other value is ignored.
                "terms" -> if (v == true) RelioTerms.accept(app, "restore")
                "saveGallery" -> app.prefs.edit().putBoolean(key.pref, v as Boolean).apply()
                "keepSound" -> {
                    // The pref is stored at once; the keepalive change follows on its own thread.
                    app.prefs.edit().putBoolean(key.pref, v as Boolean).apply()
                    // Apply the keepalive change off the calling thread.
                    Thread({ AdbdKeepLive.setOn(app, v as Boolean) }, "keep-sound-set").start()
                }
                "autoUpdate" -> RelioHealthLive.updater(app).daily = v as Boolean
                "diagLogs" -> RelioDiagBundles.setEnabled(app, v as Boolean)
                "callFeedback" -> RelioCallFeedback.setEnabled(app, v as Boolean)
                "mic" -> app.hub.audio.setMic(MicPath.Setting.of(v as String))
                "callReports" -> RelioCallReports.setEnabled(app, v as Boolean)
                "ringHere" -> app.prefs.edit().putBoolean(key.pref, v as Boolean).apply()
                "testLine" -> app.prefs.edit().putString(key.pref, v as String).apply()
                "callVoice" -> app.prefs.edit().putString(key.pref, v as String).apply()
                "callScreen" -> app.prefs.edit().putBoolean(key.pref, v as Boolean).apply()
                "contactsShare" -> {
                    // Every change to contacts access is followed by a notice to the hub.
                    ContactsAccess.set(app.prefs, share = v as Boolean)
                    app.hub.contactsAccessChanged()
                }
                "contactsWrite" -> {
                    ContactsAccess.set(app.prefs, write = v as Boolean)
                    app.hub.contactsAccessChanged()
                }
            }
            // A failing refresh is swallowed; the write above stays in place.
            runCatching { app.hub.refresh() }  // re-assert the hub's state on top of the edit
        }

        override fun inCall(): Boolean = RelioSetup.inCall()

        override fun now(): Long = System.currentTimeMillis()

        // Only callReports reacts. For example, origin "client:ab12" passes "ab12", while
        // "restore" passes null.
        override fun delivered(key: RelioPrefs.Key, v: Boolean, origin: String) {
            // The iPhone wrote this record down. For call reports, a "client:<key>" origin names
            // the phone the write came from; any other origin passes no key.
            when (key.name) {
                "callReports" -> RelioCallReports.iphoneDelivered(
                    app, v, if (origin.startsWith("client:")) origin.removePrefix("client:") else null)
            }
        }
    }

    companion object {
        /**
         * Changed only by start() and stop().
         */
        @Volatile var running: RelioPrefsExtension? = null
            private set

        /** Something outside the contract just changed one of our settings. */
        fun changed() { running?.host?.statusChanged() }
    }
}
